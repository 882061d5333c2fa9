package com.rsa.ctkip.client;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.math.bigint.BigNumber;

/**
 * Provider for CT-KIP cryptographic functions.
 */
public interface CryptoProvider {
    /**
     * Indicates whether this Crypto Provider is available for use.
     *
     * @return True if it is available for use, false otherwise.
     */
    public boolean isAvailable();

    /**
     * Initializes the Crypto Provider with the specified nonce.
     *
     * @param nonce The client nonce.
     * @throws CryptoInitializationException Thrown if the Crypto Provider
     * implementation encounters an error.
     * @throws EncryptFailException
     */
    void initialize(byte[] nonce)
            throws CryptoInitializationException, EncryptFailException;

    /**
     * Encrypts the nonce with the RSA public key given by modulus and exponent.
     *
     * @param nonce   The client nonce.
     * @param modulus RSA Modulus key.
     * @param expKey  RSA Public key exponent.
     * @return The encrypted nonce.
     * @throws CryptoInitializationException Thrown if the implementation
     * cannot correctly encrypt the nonce
     * @throws InvalidParameterException
     */
    byte[] encrypt(byte[] nonce, BigNumber modulus, BigNumber expKey)
            throws InvalidParameterException, CryptoInitializationException;
}
