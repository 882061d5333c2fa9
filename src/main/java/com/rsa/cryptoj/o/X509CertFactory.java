package com.rsa.cryptoj.o;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Decodes DER-encoded X.509 certificates with the platform's X.509 CertificateFactory.
 */
public final class X509CertFactory
{
  private X509CertFactory() {}
  
  /**
   * Decodes the certificate at the buffer's position.
   */
  public static X509CertWrapper decode(Pkcs11Context context, CertFactoryOptions options, ByteBuffer data)
    throws CertificateException
  {
    byte[] encoded = new byte[data.remaining()];
    data.get(encoded);
    return new X509CertWrapper((X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded)));
  }
  
  /**
   * Every provider's certificates decode alike, with the default options.
   */
  public static X509CertWrapper decode(Pkcs11Context context, List<Pkcs11Provider> providers, ByteBuffer data)
    throws CertificateException
  {
    return decode(context, CertFactoryOptions.DEFAULT, data);
  }
}
