package com.rsa.crypto.key;

/**
 * An RSA key, as WrappedKey pairs it with cipher parameters.
 */
public interface RsaKey
{
}
