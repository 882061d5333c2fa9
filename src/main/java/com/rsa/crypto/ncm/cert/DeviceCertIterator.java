package com.rsa.crypto.ncm.cert;

/**
 * The certificates that a device search found.
 */
public interface DeviceCertIterator
{
    boolean hasNext();

    DeviceCertificate next();

    void clearSensitiveData();
}
