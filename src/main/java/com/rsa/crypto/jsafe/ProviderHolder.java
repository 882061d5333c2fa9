/*
 * Creates one JsafeJCE provider when the class loads and returns that same instance from
 * getProvider; the private constructor blocks instances.
 */
package com.rsa.crypto.jsafe;

import com.rsa.jsafe.provider.JsafeJCE;

import java.security.Provider;

public class ProviderHolder
{
    private static Provider provider = createProvider();
    
    private ProviderHolder()
    {
    }
    
    @SuppressWarnings("deprecation")
    private static Provider createProvider()
    {
        return new JsafeJCE();
    }
    
    public static Provider getProvider()
    {
        return provider;
    }
}
