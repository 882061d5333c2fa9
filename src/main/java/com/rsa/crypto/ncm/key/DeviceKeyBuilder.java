package com.rsa.crypto.ncm.key;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.ncm.cert.DeviceCertIterator;
import com.rsa.crypto.ncm.cert.DeviceCertificate;

/**
 * The key builder of a PKCS #11 device: it also finds, loads and makes the keys and certificates that the
 * device holds by their ID (CKA_ID) and label (CKA_LABEL). A null ID or label in a search matches any.
 */
public interface DeviceKeyBuilder extends KeyBuilder
{
    DevicePrivateKey loadRSAPrivateKey(byte[] keyId) throws CryptoException;

    DevicePrivateKey loadDSAPrivateKey(byte[] keyId) throws CryptoException;

    DevicePrivateKey loadECPrivateKey(byte[] keyId) throws CryptoException;

    /**
     * @param algorithm "RSA", "DSA" or "EC".
     */
    DeviceKeyIterator findPrivateKeys(String algorithm, byte[] keyId, String label) throws CryptoException;

    DeviceCertIterator findCertificates(byte[] certId, String label) throws CryptoException;

    DeviceCertificate loadCertificate(byte[] certId) throws CryptoException;

    /**
     * Makes a certificate object from its encoding; it is on the device once stored.
     */
    DeviceCertificate newCertificate(byte[] data, int offset, int length) throws CryptoException;
}
