/*
 * Encrypts data with AES-128, each 16-byte block separately, using a new BlockCipherCore keyed for
 * 128 bits on every call.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.crypto.exceptions.CipherDataException;
import com.rsa.securidlib.crypto.exceptions.CipherKeyException;
import com.rsa.securidlib.crypto.exceptions.CryptoException;
import com.rsa.securidlib.crypto.exceptions.InvalidInputException;

/**
 * AES-128 in ECB over BlockCipherCore.
 */
public final class AesCipher {
    private AesCipher() {
    }

    /**
     * Encrypts data, a multiple of 16 bytes, under the 16-byte key into a new array.
     */
    public static byte[] encrypt(byte[] data, byte[] key) throws CryptoException, CipherKeyException,
            InvalidInputException, CipherDataException {
        // The checks run in order (null data, then the key, then the length), so each fault gives
        // its own exception type.
        if (data == null) {
            throw new InvalidInputException("Null data");
        }
        if (key == null || key.length != 16) {
            throw new CipherKeyException("Null or invalid length key");
        }
        // Zero-length data passes this check and gives an empty array.
        if (data.length % 16 != 0) {
            throw new CipherDataException("Data length not a multiple of 16");
        }
        BlockCipherCore core = new BlockCipherCore();
        core.setKey(key, 0, 128, true);
        byte[] out = new byte[data.length];
        // Each block is encrypted on its own, so equal input blocks give equal output blocks.
        for (int pos = 0; pos < data.length; pos += 16) {
            core.encryptBlock(data, pos, out, pos);
        }
        core.clearKey();
        return out;
    }
}
