/*
 * Holds one Mac from the JsafeJCE provider, keyed in the constructor; update appends data and
 * finish returns the digest. The constructor turns every setup failure, including a null or empty
 * key, into CryptoInitializationException, so a constructed object always holds an initialised
 * Mac. A standard Mac resets to its keyed starting state after doFinal, so the same object can
 * compute further HMACs with the same key.
 */
package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Allows the calling code
 * to update a running sha256 HMAC with new data and retrieve
 * its current value.
 */
public class HmacSha256 {
    private SecretKeySpec key;
    private Mac mac;

    public HmacSha256 (byte[]keyBytes) throws CryptoInitializationException {

        init (keyBytes, "HmacSHA256");
    }

    private void init (byte[] keyBytes, String desiredAlg)
            throws CryptoInitializationException {

        // An empty key is rejected up front; SecretKeySpec would otherwise throw
        // IllegalArgumentException on it.
        if (keyBytes == null || desiredAlg == null ||
                keyBytes.length == 0)
            throw new CryptoInitializationException();

        try {
            mac = Mac.getInstance(desiredAlg, "JsafeJCE");
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoInitializationException();
        } catch (NoSuchProviderException e) {
            throw new CryptoInitializationException();
        }

        try {
            key = new SecretKeySpec(keyBytes,  desiredAlg);
        } catch (IllegalArgumentException iae) {
            throw new CryptoInitializationException();
        }

        try {
            mac.init(key);
        } catch (Exception e) {
            throw new CryptoInitializationException();
        }

    }

    /** Updates a currently open HMAC calculation with the
     * bytes passed in.
     */
    public void update (byte[] v) throws CryptoInitializationException,
            InvalidParameterException {

        if (v == null)
            throw new InvalidParameterException();

        try {
            // IllegalStateException is thrown only for an uninitialised Mac; it becomes the
            // library's initialization exception.
            mac.update(v);
        } catch (IllegalStateException iex) {
            throw new CryptoInitializationException();
        }

    }

    /**
     * Returns the HMAC of the data passed in so far.
     */
    public byte[] finish() throws CryptoInitializationException {

        try {
            return mac.doFinal();
        } catch (IllegalStateException iex) {
            throw new CryptoInitializationException();
        }

    }

}
