package com.rsa.crypto.digest;

import com.rsa.crypto.engine.Digest;

/**
 * Base implementation of most of MessageDigest.
 */
public abstract class BlockDigest implements Digest
{
    /**
     * Buffer to collect a 32-bit word.
     */
    private byte[] buffer = new byte[4];

    /**
     * Current position in the buffer.
     */
    private int bufferPos = 0;

    /**
     * Number of bytes sent to the buffer.
     */
    private long byteCount;

    /**
     * Creates an instance of the class.
     */
    protected BlockDigest()
    {
        // Do nothing.
    }

    /**
     * Appends padding bytes and writes the current state.
     */
    public void padAndFinish()
    {
        // Captured before padding, because updateByte also counts the padding bytes; for a 3-byte
        // message this is 24.
        long bitLength = this.byteCount << 3;

        // Write 1 bit followed by 0s.
        for (int i = 0x80; true; i = 0)
        {
            // Writes 0x80 and then zero bytes until the 4-byte word buffer is full, so the length
            // is always appended word-aligned.
            this.updateByte((byte) i);

            if (this.bufferPos == 0)
            {
                break;
            }
        }

        // Write length (the bit length is already in long form).
        this.processLength(bitLength);

        // Execute last compression operation.
        this.compress();
    }

    /**
     * Prepares implementation for a new hash calculation.
     */
    @Override
    public void reset()
    {
        this.byteCount = 0;
        this.bufferPos = 0;

        for (int i = 0; i < this.buffer.length; i++)
        {
            this.buffer[i] = 0;
        }
    }

    /**
     * Compress the contents of the buffer to the specified position.
     */
    protected abstract void compress();

    /**
     * Processes one word of four bytes.
     *
     * @param buffer the buffer that contains the word to be processed.
     * @param pos the offset into buffer of the start of the word.
     */
    protected abstract void processWord(byte[] buffer, int pos);

    /**
     * Adds the length to the end of the buffer.
     *
     * @param length the length to be processed.
     */
    protected abstract void processLength(long length);

    /**
     * Updates the message digest using the specified array of bytes.
     *
     * @param data the byte array of input data.
     * @param offset the start offset into data to use for updating the digest.
     * @param length the number of bytes to use.
     */
    @Override
    public void update(byte[] data, int offset, int length)
    {
        // Process partial remains from last update.
        while (this.bufferPos != 0 && length > 0)
        {
            // Finishes a word left partly filled by an earlier call before whole words are taken
            // from data.
            this.updateByte(data[offset++]);
            --length;
        }

        // Process big remains (if any).
        while (length > this.buffer.length)
        {
            // Whole words go straight to processWord without passing through the buffer; the last
            // whole word still goes through updateByte because of the strict comparison.
            this.processWord(data, offset);
            offset += this.buffer.length;
            length -= this.buffer.length;
            this.byteCount += this.buffer.length;
        }

        // Process left-over partial remains (if any).
        while (length > 0)
        {
            this.updateByte(data[offset++]);
            --length;
        }
    }

    /**
     * Updates the message digest using the specified byte.
     *
     * @param value the input byte.
     */
    public void updateByte(byte value)
    {
        // A full word is handed on and the position wraps to zero; padAndFinish relies on that
        // wrap.
        this.buffer[this.bufferPos++] = value;

        if (this.bufferPos == this.buffer.length)
        {
            this.processWord(this.buffer, 0);
            this.bufferPos = 0;
        }

        this.byteCount++;
    }
}
