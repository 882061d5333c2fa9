package com.rsa.crypto;

/**
 * Elliptic curve domain parameters, made by {@link KeyBuilder#newECParams}.
 */
public interface ECParams
{
}
