package com.rsa.crypto.engine;

/**
 * Thrown by an AsymmetricBlockCipher when it cannot process its input.
 */
public class CipherException extends RuntimeException
{
    public CipherException(String message)
    {
        super(message);
    }
}
