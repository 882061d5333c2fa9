package com.rsa.cryptoj.o;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

public final class BigIntegerBytes
{
  private BigIntegerBytes() {}
  
  /**
   * The unsigned big-endian bytes of a non-negative value, without a leading sign byte.
   */
  public static byte[] toBytes(BigInteger value)
  {
    return BigIntegers.asUnsignedByteArray(value);
  }
}
