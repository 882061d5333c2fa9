package com.rsa.crypto.ncm.cert;

import com.rsa.crypto.CryptoException;

/**
 * A certificate object of a PKCS #11 device.
 */
public interface DeviceCertificate
{
    byte[] getCertID();

    void setCertID(byte[] certId);

    String getCertLabel();

    void setCertLabel(String label);

    /**
     * @return the DER encoding of the certificate.
     */
    byte[] getEncoded();

    /**
     * Writes the certificate, with its ID and label, to the device.
     */
    void store() throws CryptoException;

    void deleteCertFromDevice() throws CryptoException;

    void clearSensitiveData();
}
