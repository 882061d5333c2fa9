/*
 * Computes SHA-1 digests. BlockDigest gathers input bytes into 4-byte words and hands each word to
 * processWord, which packs it big-endian into words[0..15] and runs compress once 16 words (one
 * 64-byte block) are filled. compress expands the schedule to 80 words, runs 80 rounds over copies
 * of the five state words, adds the results back into the state and clears the schedule. doFinal
 * pads, writes the bit length into words 14 and 15, compresses the last block, emits the state and
 * resets, so the same instance can hash another message.
 */
package com.rsa.crypto.digest;

/**
 * Implements the SHA-1 message digest.
 * <pre>
 * Sha1Digest digest = new Sha1Digest();
 * digest.update(input1, 0, input1.length);
 * digest.update(input2, 0, input2.length);
 * digest.doFinal(buffer, 0);
 * digest.update(input1, 0, input1.length);
 * digest.doFinal(buffer, 20);
 * </pre>
 */
public class Sha1Digest
        extends BlockDigest
{
    /**
     * The five 32-bit chaining values carried from block to block; reset loads the initial values
     * and each compress adds into them.
     */
    private int stateA;
    private int stateB;
    private int stateC;
    private int stateD;
    private int stateE;
    /**
     * Message schedule: slots 0..15 are filled by processWord and 16..79 by compress; after each
     * block all slots are zeroed, so unfilled slots act as zero padding.
     */
    private int[] words = new int[80];
    /**
     * Number of words filled in the current block, 0 to 16; at 16 processWord compresses and
     * compress sets it back to 0.
     */
    private int wordCount;

    public Sha1Digest()
    {
        this.reset();
    }

    /**
     * Picks each bit from c where b has a 1 and from d where b has a 0; e.g. b=0xFFFF0000,
     * c=0x12345678, d=0x9ABCDEF0 gives 0x1234DEF0.
     */
    private int ch(int b, int c, int d)
    {
        return (~b & d) | (c & b);
    }

    /**
     * Each result bit is set where at least two of the three inputs have it set.
     */
    private int maj(int b, int c, int d)
    {
        return (b & d) | (c & b) | (c & d);
    }

    private int parity(int b, int c, int d)
    {
        return d ^ c ^ b;
    }

    @Override
    protected void compress()
    {
        // Each new word is the XOR of four earlier words rotated left by one bit, which is why
        // slots 0..15 must be complete before this runs.
        for (int i = 16; i <= 79; ++i)
        {
            int value = this.words[i - 3] ^ this.words[i - 8] ^ this.words[i - 14] ^ this.words[i - 16];
            this.words[i] = this.rotl(value, 1);
        }

        int a = this.stateA;
        int b = this.stateB;
        int c = this.stateC;
        int d = this.stateD;
        int e = this.stateE;

        // Step 1.
        for (int i = 0; i <= 19; ++i)
        {
            // temp uses the old value of e, so it must be computed before the values below move
            // one slot down.
            int temp = this.rotl(a, 5) + this.ch(b, c, d) + e + this.words[i] + 0x5A827999;
            e = d;
            d = c;
            c = this.rotl(b, 30);
            b = a;
            a = temp;
        }

        // Step 2.
        for (int i = 20; i <= 39; ++i)
        {
            int temp = this.rotl(a, 5) + this.parity(b, c, d) + e + this.words[i] + 0x6ED9EBA1;
            e = d;
            d = c;
            c = this.rotl(b, 30);
            b = a;
            a = temp;
        }

        // Step 3.
        for (int i = 40; i <= 59; ++i)
        {
            int temp = this.rotl(a, 5) + this.maj(b, c, d) + e + this.words[i] + 0x8F1BBCDC;
            e = d;
            d = c;
            c = this.rotl(b, 30);
            b = a;
            a = temp;
        }

        // Step 4.
        for (int i = 60; i <= 79; ++i)
        {
            int temp = this.rotl(a, 5) + this.parity(b, c, d) + e + this.words[i] + 0xCA62C1D6;
            e = d;
            d = c;
            c = this.rotl(b, 30);
            b = a;
            a = temp;
        }

        // Step 5.
        this.stateA += a;
        // Like stateA, each addition wraps modulo 2^32 through int overflow.
        this.stateB += b;
        this.stateC += c;
        this.stateD += d;
        this.stateE += e;

        // Prepare for the next block.
        this.wordCount = 0;

        // Clearing all 80 slots makes sure processLength finds zeros between the last message word
        // and the length words.
        for (int i = 0; i < this.words.length; i++)
        {
            this.words[i] = 0;
        }
    }

    @Override
    public int getDigestLength()
    {
        // Five 32-bit state words give 20 bytes.
        return 20;
    }

    @Override
    public void reset()
    {
        super.reset();

        // These are the SHA-1 initial hash values; reset loads them so a reset instance starts a
        // new message.
        this.stateA = 0x67452301;
        this.stateB = 0xEFCDAB89;
        this.stateC = 0x98BADCFE;
        this.stateD = 0x10325476;
        this.stateE = 0xC3D2E1F0;
        this.wordCount = 0;

        for (int i = 0; i < this.words.length; i++)
        {
            this.words[i] = 0;
        }
    }

    /**
     * The buffer must have room for 20 bytes from pos.
     */
    @Override
    public int doFinal(byte[] buffer, int pos)
    {
        // Add padding and process it.
        this.padAndFinish();

        // Write the state.
        this.writeInt(this.stateA, buffer, pos);
        this.writeInt(this.stateB, buffer, pos + 4);
        this.writeInt(this.stateC, buffer, pos + 8);
        this.writeInt(this.stateD, buffer, pos + 12);
        this.writeInt(this.stateE, buffer, pos + 16);

        this.reset();
        return getDigestLength();
    }

    @Override
    protected void processWord(byte[] buffer, int pos)
    {
        // The & 0xFF mask keeps negative bytes from sign-extending; bytes 0x61 0x62 0x63 0x80
        // become 0x61626380.
        this.words[this.wordCount++] = ((buffer[pos] & 0xFF) << 24)
                                     | ((buffer[pos + 1] & 0xFF) << 16)
                                     | ((buffer[pos + 2] & 0xFF) << 8)
                                     | (buffer[pos + 3] & 0xFF);

        if (this.wordCount == 16)
        {
            this.compress();
        }
    }

    @Override
    protected void processLength(long length)
    {
        // Padding leaves bufferPos at 0, so wordCount counts whole words. At 15 the length words
        // no longer fit, so the block is compressed first; for "abc", padding fills one word and
        // the length 24 goes into the same block.
        if (this.wordCount > 14)
        {
            this.compress();
        }

        // The high 32 bits of the bit length go into word 14 and the low 32 bits into word 15.
        this.words[14] = (int) (length >>> 32);
        this.words[15] = (int) (length & 0xFFFFFFFF);
    }

    private int rotl(int value, int places)
    {
        // Valid for places 1 to 31, as used here; rotl(0x80000001, 1) gives 0x00000003.
        return (value >>> (32 - places)) | (value << places);
    }

    private void writeInt(int value, byte[] buffer, int pos)
    {
        // Writes the value big-endian; each byte cast keeps only the low 8 bits.
        buffer[pos] = (byte) (value >>> 24);
        buffer[pos + 1] = (byte) (value >>> 16);
        buffer[pos + 2] = (byte) (value >>> 8);
        buffer[pos + 3] = (byte) value;
    }
}
