package com.rsa.cryptoj.o;

import org.bouncycastle.util.encoders.Hex;

public final class HexEncoder
{
  private HexEncoder() {}
  
  /**
   * For {0x0a, 0xff} this gives "0aff".
   */
  public static String encode(byte[] data)
  {
    return Hex.toHexString(data);
  }
}
