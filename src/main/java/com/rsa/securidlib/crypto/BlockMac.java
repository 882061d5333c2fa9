package com.rsa.securidlib.crypto;

/**
 * CBC-style MAC built on BlockCipherCore, using each 16-byte input block as the key.
 */
public class BlockMac {
    private BlockCipherCore bcc = new BlockCipherCore();

    /**
     * Starts from an all-0xFF state. Each block is loaded as the key and encrypts the state, and
     * the output is XORed into the state. input length must be a multiple of 16. A fresh core is
     * made for every block.
     */
    private byte[] cbcMac(byte[] input) {
        byte[] curbuff = new byte[16];
        byte[] tmpbuff = new byte[16];
        for (int i = 0; i < 16; i++) {
            curbuff[i] = -1;
        }
        for (int pos = 0; pos < input.length; pos += 16) {
            this.bcc = new BlockCipherCore();
            this.bcc.setBlock(input, pos, 128, true);
            this.bcc.encryptBlock(curbuff, 0, tmpbuff, 0);
            for (int i2 = 0; i2 < 16; i2++) {
                curbuff[i2] = (byte) (curbuff[i2] ^ tmpbuff[i2]);
            }
        }
        return curbuff;
    }

    // Pads the input, appends its bit length, then runs two MAC passes.
    public byte[] computeMac(byte[] input) {
        int rem;
        int lastBlockLen2;
        // The bit length is stored big-endian in the last 16 bytes. For 20 bytes, 160 goes into
        // lenbytes[15].
        int numlenbytes = input.length * 8;
        byte[] lenbytes = new byte[16];
        int indx = 15;
        for (int i = 0; i < 16; i++) {
            lenbytes[i] = 0;
        }
        while (numlenbytes > 0) {
            lenbytes[indx] = (byte) (numlenbytes & 255);
            numlenbytes >>= 8;
            indx--;
        }
        int rem2 = input.length % 16;
        int q2 = (input.length - rem2) / 16;
        // Zero-pads the data to the smallest odd number of 16-byte blocks that holds it (at least
        // one). With the length block the total is even: 20 bytes give 48 + 16 = 64.
        if (rem2 > 0) {
            if (q2 % 2 == 1) {
                rem = (q2 * 16) + 16;
            } else {
                rem = q2 * 16;
            }
            int lastBlockLen = rem + 16;
            lastBlockLen2 = lastBlockLen;
        } else if (q2 % 2 == 1) {
            lastBlockLen2 = rem2 + (q2 * 16);
        } else {
            int lastBlockLen3 = 16 + rem2 + (q2 * 16);
            lastBlockLen2 = lastBlockLen3;
        }
        byte[] newInput = new byte[lastBlockLen2 + 16];
        System.arraycopy(input, 0, newInput, 0, input.length);
        System.arraycopy(lenbytes, 0, newInput, newInput.length - 16, 16);
        byte[] firstStageMac = cbcMac(newInput);
        // Adding the 16-byte first MAC keeps the length a multiple of 16.
        byte[] newNewInput = new byte[newInput.length + firstStageMac.length];
        System.arraycopy(newInput, 0, newNewInput, 0, newInput.length);
        System.arraycopy(firstStageMac, 0, newNewInput, newInput.length, firstStageMac.length);
        return cbcMac(newNewInput);
    }
}
