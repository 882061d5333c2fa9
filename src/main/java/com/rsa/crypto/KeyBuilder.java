package com.rsa.crypto;

/**
 * Builds a module's keys from their values, each value an unsigned big-endian number.
 */
public interface KeyBuilder
{
    PrivateKey newRSAPrivateKey(byte[] modulus, byte[] publicExponent, byte[] privateExponent, byte[] primeP,
            byte[] primeQ, byte[] primeExponentP, byte[] primeExponentQ, byte[] crtCoefficient,
            byte[][] otherPrimeInfo) throws CryptoException;

    PrivateKey newRSAPrivateKey(byte[] modulus, byte[] privateExponent) throws CryptoException;

    PQGParams newPQGParams(byte[] p, byte[] q, byte[] g) throws CryptoException;

    PrivateKey newDSAPrivateKey(byte[] x, PQGParams params) throws CryptoException;

    /**
     * @param encoded the DER encoding of the X9.62 ECParameters.
     */
    ECParams newECParams(byte[] encoded) throws CryptoException;

    PrivateKey newECPrivateKey(byte[] s, ECParams params) throws CryptoException;
}
