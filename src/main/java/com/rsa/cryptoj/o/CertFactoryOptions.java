package com.rsa.cryptoj.o;

/**
 * How {@link X509CertFactory} decodes a certificate; DEFAULT decodes one DER certificate.
 */
public final class CertFactoryOptions
{
  public static final CertFactoryOptions DEFAULT = new CertFactoryOptions();
  
  private CertFactoryOptions() {}
}
