package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;

public final class KeyLookup
{
  private KeyLookup() {}
  
  /**
   * Returns the key if the module (or the module it wraps) holds it, else null.
   */
  public static Object lookup(PrivateKey key, CryptoModule module)
  {
    if ((module instanceof CryptoModuleWrapper)) {
      module = ((CryptoModuleWrapper)module).getWrappedModule();
    }
    return (key.getCryptoModule() == module) ? key : null;
  }
}
