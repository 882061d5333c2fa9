package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;

/**
 * A session with one PKCS #11 device, whose module holds its keys and certificates.
 */
public class Pkcs11Context
{
  private final CryptoModule cryptoModule;
  
  public Pkcs11Context(CryptoModule cryptoModule)
  {
    this.cryptoModule = cryptoModule;
  }
  
  public CryptoModule getCryptoModule()
  {
    return this.cryptoModule;
  }
}
