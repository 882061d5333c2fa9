package com.rsa.math.bigint;

import java.math.BigInteger;

/**
 * An arbitrary-precision integer, as the RSA code uses it.
 */
public class BigNumber extends BigInteger
{
    public BigNumber(int signum, byte[] magnitude)
    {
        super(signum, magnitude);
    }

    @Override
    public BigNumber modPow(BigInteger exponent, BigInteger modulus)
    {
        return new BigNumber(1, super.modPow(exponent, modulus).toByteArray());
    }
}
