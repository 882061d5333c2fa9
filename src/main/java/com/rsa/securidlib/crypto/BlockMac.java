/*
 * Computes a 16-byte MAC. The input is padded to whole 16-byte blocks and its bit length is
 * appended, then every block is folded into a running value, with each block serving as a cipher
 * key. A second fold runs over the padded input followed by the first result.
 */
package com.rsa.securidlib.crypto;

public class BlockMac {
    private BlockCipherCore bcc = new BlockCipherCore();

    /**
     * Each 16-byte block keys a fresh cipher that encrypts the running value, and the ciphertext
     * is XORed back into it; the running value starts as sixteen 0xFF bytes. setKey reads 16 bytes
     * at pos, so input.length must be a multiple of 16, which computeMac ensures.
     */
    private byte[] cbcMac(byte[] input) {
        byte[] curbuff = new byte[16];
        byte[] tmpbuff = new byte[16];
        for (int i = 0; i < 16; i++) {
            curbuff[i] = -1;
        }
        for (int pos = 0; pos < input.length; pos += 16) {
            this.bcc = new BlockCipherCore();
            this.bcc.setKey(input, pos, 128, true);
            this.bcc.encryptBlock(curbuff, 0, tmpbuff, 0);
            for (int i2 = 0; i2 < 16; i2++) {
                curbuff[i2] = (byte) (curbuff[i2] ^ tmpbuff[i2]);
            }
        }
        return curbuff;
    }

    // Pads the input, appends its bit length, then runs two MAC passes.
    public byte[] computeMac(byte[] input) {
        int evenLength;
        int paddedLength;
        // The bit length is stored big-endian in the last 16 bytes. For 20 bytes, 160 goes into
        // lengthBlock[15].
        int bitLength = input.length * 8;
        byte[] lengthBlock = new byte[16];
        int indx = 15;
        for (int i = 0; i < 16; i++) {
            lengthBlock[i] = 0;
        }
        while (bitLength > 0) {
            lengthBlock[indx] = (byte) (bitLength & 255);
            bitLength >>= 8;
            indx--;
        }
        // The padded length is always a multiple of 16. For 20 bytes the remainder is 4 and there
        // is one full block, which is odd, so evenLength is 32, paddedLength is 48, and newInput
        // is 64 bytes with the length block at 48-63.
        int remainder = input.length % 16;
        int fullBlocks = (input.length - remainder) / 16;
        if (remainder > 0) {
            if (fullBlocks % 2 == 1) {
                evenLength = (fullBlocks * 16) + 16;
            } else {
                evenLength = fullBlocks * 16;
            }
            paddedLength = evenLength + 16;
        } else if (fullBlocks % 2 == 1) {
            paddedLength = remainder + (fullBlocks * 16);
        } else {
            paddedLength = 16 + remainder + (fullBlocks * 16);
        }
        byte[] newInput = new byte[paddedLength + 16];
        System.arraycopy(input, 0, newInput, 0, input.length);
        System.arraycopy(lengthBlock, 0, newInput, newInput.length - 16, 16);
        byte[] firstStageMac = cbcMac(newInput);
        byte[] secondStageInput = new byte[newInput.length + firstStageMac.length];
        System.arraycopy(newInput, 0, secondStageInput, 0, newInput.length);
        System.arraycopy(firstStageMac, 0, secondStageInput, newInput.length, firstStageMac.length);
        return cbcMac(secondStageInput);
    }
}
