package com.rsa.crypto;

/**
 * A module that holds keys, such as a PKCS #11 device.
 */
public interface CryptoModule
{
    /**
     * Gets the builder of this module's keys.
     *
     * @return the key builder.
     */
    KeyBuilder getKeyBuilder();
}
