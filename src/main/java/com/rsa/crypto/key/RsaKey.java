package com.rsa.crypto.key;

/**
 * An RSA key, as {@link com.rsa.crypto.keys.WrappedKey} pairs it with cipher parameters.
 */
public interface RsaKey
{
}
