package com.rsa.cryptoj.o;

import com.rsa.crypto.PrivateKey;

/**
 * A private key kept on a module. Its values never leave the module, so it has no encoding.
 */
public class PkcsPrivateKey
  implements java.security.PrivateKey
{
  private final String algorithm;
  private final transient PrivateKey cryptoKey;
  
  PkcsPrivateKey(String algorithm, PrivateKey cryptoKey)
  {
    this.algorithm = algorithm;
    this.cryptoKey = cryptoKey;
  }
  
  public PrivateKey getCryptoKey()
  {
    return this.cryptoKey;
  }
  
  public String getAlgorithm()
  {
    return this.algorithm;
  }
  
  public String getFormat()
  {
    return null;
  }
  
  public byte[] getEncoded()
  {
    return null;
  }
}
