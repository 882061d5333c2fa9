package com.rsa.crypto.ncm.key;

import com.rsa.crypto.CryptoException;

/**
 * A private key object of a PKCS #11 device.
 */
public interface DevicePrivateKey
{
    byte[] getKeyID();

    void setKeyID(byte[] keyId);

    /**
     * Writes the key, with its ID, to the device.
     */
    void store() throws CryptoException;

    void deleteKeyFromDevice() throws CryptoException;
}
