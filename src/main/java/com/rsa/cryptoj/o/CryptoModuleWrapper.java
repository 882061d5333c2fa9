package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyBuilder;

/**
 * A module that stands for another; its keys are built by the wrapped module.
 */
public class CryptoModuleWrapper
  implements CryptoModule
{
  private final CryptoModule wrappedModule;
  
  public CryptoModuleWrapper(CryptoModule wrappedModule)
  {
    this.wrappedModule = wrappedModule;
  }
  
  public CryptoModule getWrappedModule()
  {
    return this.wrappedModule;
  }
  
  public KeyBuilder getKeyBuilder()
  {
    return this.wrappedModule.getKeyBuilder();
  }
}
