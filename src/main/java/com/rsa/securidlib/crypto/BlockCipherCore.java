package com.rsa.securidlib.crypto;

import com.rsa.securidlib.secret.provider.BlockEngine;

/**
 * Wraps BlockEngine. setBlock loads a 16-byte key taken from the data array.
 */
public class BlockCipherCore {
    public static byte[] indexTable = {0, 1, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13, 15, 16, 17, 18};
    public static byte[] keyConstant = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static byte[] ivConstant = {-40, -11, 50, 83, -126, -119, -17, 125, 6, -75, 6, -92, -3, 91, -23, -55};
    private boolean encrypting = true;
    private byte[] block = new byte[16];
    private BlockEngine engine = new BlockEngine();

    /**
     * Zeroes the array in place.
     */
    private void clearBuffer(byte[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = 0;
        }
    }

    public int decryptBlock(byte[] data, int plaintext, byte[] out, int destinationOffset) {
        return this.engine.decryptBlock(data, plaintext, out, destinationOffset);
    }

    public int encryptInPlace(byte[] data) {
        return encryptBlock(data, 0, data, 0);
    }

    public int encryptBlock(byte[] data, int plaintext, byte[] out, int destinationOffset) {
        return this.engine.encryptBlock(data, plaintext, out, destinationOffset);
    }

    public void clearBlock() {
        clearBuffer(this.block);
    }

    /**
     * Copies 16 bytes starting at plaintext. arraycopy throws unless plaintext + 16 <=
     * data.length.
     */
    public void setBlock(byte[] data, int plaintext, int offset, boolean value) {
        if (value) {
            this.encrypting = true;
        } else {
            this.encrypting = false;
        }
        System.arraycopy(data, plaintext, this.block, 0, 16);
        this.engine.init(data, plaintext, value);
    }
}
