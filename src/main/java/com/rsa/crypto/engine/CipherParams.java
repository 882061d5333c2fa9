package com.rsa.crypto.engine;

/**
 * Keying material that initializes a Cipher2.
 */
public interface CipherParams
{
}
