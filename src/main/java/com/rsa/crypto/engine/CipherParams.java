package com.rsa.crypto.engine;

/**
 * Keying material that initializes an AsymmetricBlockCipher.
 */
public interface CipherParams
{
}
