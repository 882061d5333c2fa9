package com.rsa.crypto.ncm.key;

/**
 * The private keys that a device search found.
 */
public interface DeviceKeyIterator
{
    boolean hasNext();

    DevicePrivateKey next();

    /**
     * Overwrites the key values of every key found.
     */
    void clearSensitiveData();
}
