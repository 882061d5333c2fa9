package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;

public final class PkcsKeyFactory
{
  private PkcsKeyFactory() {}
  
  /**
   * The key stays where the module holds it; the returned key only refers to it.
   */
  public static PkcsPrivateKey createKey(String algorithm, PrivateKey key, CryptoModule module)
  {
    return new PkcsPrivateKey(algorithm, key);
  }
}
