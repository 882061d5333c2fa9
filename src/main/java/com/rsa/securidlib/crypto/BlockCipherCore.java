/*
 * Thin wrapper that hands a 16-byte slice of a key array to a BlockEngine and forwards
 * single-block encrypt and decrypt calls to it. It also keeps its own copy of the key. setKey is
 * the only place the engine is initialized, so on a fresh instance it comes before encryptBlock,
 * decryptBlock or encryptInPlace.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.secret.provider.BlockEngine;

/**
 * Wraps BlockEngine. setKey loads a 16-byte key taken from the key array.
 */
public class BlockCipherCore {
    public static byte[] indexTable = {0, 1, 2, 3, 5, 6, 7, 8, 10, 11, 12, 13, 15, 16, 17, 18};
    public static byte[] keyConstant = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static byte[] ivConstant = {-40, -11, 50, 83, -126, -119, -17, 125, 6, -75, 6, -92, -3, 91, -23, -55};
    private boolean encrypting = true;
    /**
     * Private copy of the last key loaded by setKey. clearKey zeros this copy and makes no call on
     * the engine.
     */
    private byte[] keyCopy = new byte[16];
    private BlockEngine engine = new BlockEngine();

    private void clearBuffer(byte[] array) {
        for (int i = 0; i < array.length; i++) {
            array[i] = 0;
        }
    }

    public int decryptBlock(byte[] data, int inOffset, byte[] out, int destinationOffset) {
        return this.engine.decryptBlock(data, inOffset, out, destinationOffset);
    }

    /**
     * The same array is both input and output at offset 0, so the first block of data is replaced
     * by its ciphertext.
     */
    public int encryptInPlace(byte[] data) {
        return encryptBlock(data, 0, data, 0);
    }

    public int encryptBlock(byte[] data, int inOffset, byte[] out, int destinationOffset) {
        return this.engine.encryptBlock(data, inOffset, out, destinationOffset);
    }

    public void clearKey() {
        clearBuffer(this.keyCopy);
    }

    /**
     * Copies 16 bytes starting at keyOffset. arraycopy throws unless keyOffset + 16 <=
     * key.length.
     */
    public void setKey(byte[] key, int keyOffset, int keyBits, boolean encrypt) {
        // Records the direction chosen for this key; the same flag goes to the engine's init
        // below.
        if (encrypt) {
            this.encrypting = true;
        } else {
            this.encrypting = false;
        }
        System.arraycopy(key, keyOffset, this.keyCopy, 0, 16);
        this.engine.init(key, keyOffset, encrypt);
    }
}
