/*
 * Pads a message to PKCS #1 v1.5 block type 2 and encrypts that one block with RsaCipher under a
 * public key (modulus, exponent). One shared instance comes from getInstance, and encrypt keeps no
 * state between calls. Both an oversized message and a failing random source end as
 * InvalidParameterException.
 */
package com.rsa.crypto;

import com.rsa.core.error.RandomGenerationException;
import com.rsa.core.random.RandomSource;
import com.rsa.crypto.keys.RsaKeyParams;
import com.rsa.crypto.rsa.RsaCipher;
import com.rsa.math.bigint.BigNumber;
import com.rsa.securidlib.exceptions.InvalidParameterException;

/**
 * RSA public key encryption with PKCS #1 v1.5 (block type 2) padding, over RsaCipher.
 */
public class RsaEngine
{
    private static RsaEngine instance = null;

    private RsaEngine() {}

    public static synchronized RsaEngine getInstance()
    {
        if (instance == null) instance = new RsaEngine();

        return instance;
    }

    /**
     * Encrypts data with the public key (modulus, exponent): 0x00 0x02, nonzero random padding,
     * 0x00, then data, as one block of the modulus length.
     */
    public byte[] encrypt(byte[] data, BigNumber modulus, BigNumber exponent, RandomSource random)
            throws InvalidParameterException
    {
        // k is the modulus length in bytes, rounded up: a 1023-bit modulus gives (1023 + 7) / 8 =
        // 128.
        int k = (modulus.bitLength() + 7) / 8;

        // Eleven bytes are reserved: the 0x00 0x02 header, the 0x00 separator and at least eight
        // padding bytes; with k = 128, data may be at most 117 bytes.
        if (data.length > k - 11)
            throw new InvalidParameterException();

        byte[] block = new byte[k];
        // Padding fills what the data and the three fixed bytes leave: k = 128 with 20 data bytes
        // gives 105 padding bytes.
        byte[] padding = new byte[k - data.length - 3];
        byte[] one = new byte[1];

        try {
            random.nextBytes(padding);
            for (int i = 0; i < padding.length; i++) {
                // A zero here would be read as the separator, so each zero byte is redrawn one
                // byte at a time until it is nonzero.
                while (padding[i] == 0) {
                    random.nextBytes(one);
                    padding[i] = one[0];
                }
            }
        } catch (RandomGenerationException e) {
            throw new InvalidParameterException();
        }
        // block[0] stays 0, which keeps the block's value below the modulus.
        block[1] = 2;
        System.arraycopy(padding, 0, block, 2, padding.length);
        // Data fills the last data.length bytes; the byte just before it is never written, so it
        // stays 0 and acts as the separator.
        System.arraycopy(data, 0, block, k - data.length, data.length);

        RsaCipher cipher = new RsaCipher();
        cipher.init(true, new RsaKeyParams(true, modulus, exponent));

        return cipher.processBlock(block, 0, block.length);
    }
}
