/*
 * Registers one KeyStore service. Its newInstance ignores its parameter and builds a new
 * Pkcs11KeyStore on each call, bound to the given context and its module.
 */
package com.rsa.cryptoj.o;

import java.security.Provider;
import java.util.Collections;
import java.util.List;

/**
 * Serves KeyStore type "PKCS11": a {@link Pkcs11KeyStore} over the context's device.
 */
public class Pkcs11Provider
  extends Provider
{
  public Pkcs11Provider(final Pkcs11Context context)
  {
    super("Pkcs11", 1.0D, "PKCS #11 KeyStore");
    // The provider list handed to every store holds only this provider.
    final List<Pkcs11Provider> providers = Collections.singletonList(this);
    putService(new Provider.Service(this, "KeyStore", "PKCS11", Pkcs11KeyStore.class.getName(), null, null)
    {
      public Object newInstance(Object parameter)
      {
        return new Pkcs11KeyStore(context, providers, context.getCryptoModule());
      }
    });
  }
}
