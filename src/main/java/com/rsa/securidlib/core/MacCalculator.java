package com.rsa.securidlib.core;

import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.sdtid.ChainingEncryptor;
import com.rsa.securidlib.sdtid.CipherProvider;

import common.util.codec.hex.Hexadecimal;

import java.util.Vector;

/**
 * CBC-MAC over a Vector of blocks (byte arrays of the provider's block size) through
 * ChainingEncryptor: the last ciphertext block. The IV is the hex text given, or zeros for null.
 */
public class MacCalculator {
    private final CipherProvider provider;
    private final byte[] iv;

    public MacCalculator(CipherProvider provider, String ivHex) {
        this.provider = provider;
        this.iv = ivHex == null ? new byte[provider.getIvLength()] : Hexadecimal.decode(ivHex);
    }

    public byte[] compute(Vector blocks, byte[] key) throws SecurIDLibException {
        ChainingEncryptor encryptor = new ChainingEncryptor(this.provider);
        encryptor.init(key, this.iv);
        for (Object block : blocks) {
            encryptor.update((byte[]) block, ((byte[]) block).length);
        }
        return encryptor.doFinal().clone();
    }
}
