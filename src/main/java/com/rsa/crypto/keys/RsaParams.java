package com.rsa.crypto.keys;

import com.rsa.crypto.engine.CipherParams;

/**
 * Base class of the RSA keying materials used to initialize the RSA cipher.
 */
public class RsaParams implements CipherParams
{
    /**
     * Whether the key is public.
     */
    boolean isPublic;

    /**
     * Creates an instance of the class.
     *
     * @param isPublic whether the key is public.
     */
    public RsaParams(boolean isPublic)
    {
        // Fixed at construction; RsaCipher takes its mode from init, not from this flag.
        this.isPublic = isPublic;
    }
}
