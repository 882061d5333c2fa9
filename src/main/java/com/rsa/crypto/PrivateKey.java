package com.rsa.crypto;

/**
 * A private key held by a module.
 */
public interface PrivateKey extends Cloneable
{
    /**
     * Gets the module that holds this key.
     *
     * @return the module.
     */
    CryptoModule getCryptoModule();

    /**
     * Overwrites the key values that this object holds.
     */
    void clearSensitiveData();

    /**
     * Copies the key; the copy is not yet stored anywhere.
     *
     * @return the copy.
     */
    Object clone();
}
