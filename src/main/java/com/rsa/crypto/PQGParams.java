package com.rsa.crypto;

/**
 * DSA domain parameters p, q and g, made by {@link KeyBuilder#newPQGParams}.
 */
public interface PQGParams
{
}
