/*
 * Lets a certificate decoded by the platform's X.509 factory travel as this package's type. Each
 * method shown forwards unchanged to the wrapped certificate, so results, nulls and exceptions are
 * the platform's own.
 */
package com.rsa.cryptoj.o;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * An X.509 certificate that {@link X509CertFactory} decoded; the platform's certificate does the work.
 */
public class X509CertWrapper
  extends X509Certificate
{
  /**
   * Set once in the package-private constructor, so only code in this package, such as
   * X509CertFactory, creates wrappers.
   */
  private final X509Certificate certificate;
  
  X509CertWrapper(X509Certificate certificate)
  {
    this.certificate = certificate;
  }
  
  /**
   * Checks against the current time and returns normally while the certificate is valid.
   */
  public void checkValidity()
    throws CertificateExpiredException, CertificateNotYetValidException
  {
    this.certificate.checkValidity();
  }
  
  /**
   * The same check for a caller-chosen instant, for example a signing time.
   */
  public void checkValidity(Date date)
    throws CertificateExpiredException, CertificateNotYetValidException
  {
    this.certificate.checkValidity(date);
  }
  
  public int getVersion()
  {
    // 1, 2 or 3, the X.509 version, not the zero-based value in the encoding.
    return this.certificate.getVersion();
  }
  
  public BigInteger getSerialNumber()
  {
    return this.certificate.getSerialNumber();
  }
  
  public Principal getIssuerDN()
  {
    return this.certificate.getIssuerDN();
  }
  
  /**
   * The X500Principal forms give typed names; the DN getters above return a generic Principal.
   */
  public X500Principal getIssuerX500Principal()
  {
    return this.certificate.getIssuerX500Principal();
  }
  
  public Principal getSubjectDN()
  {
    return this.certificate.getSubjectDN();
  }
  
  public X500Principal getSubjectX500Principal()
  {
    return this.certificate.getSubjectX500Principal();
  }
  
  public Date getNotBefore()
  {
    return this.certificate.getNotBefore();
  }
  
  public Date getNotAfter()
  {
    return this.certificate.getNotAfter();
  }
  
  public byte[] getTBSCertificate()
    throws CertificateEncodingException
  {
    // These are the bytes that the signature covers; verify checks getSignature over them.
    return this.certificate.getTBSCertificate();
  }
  
  public byte[] getSignature()
  {
    return this.certificate.getSignature();
  }
  
  public String getSigAlgName()
  {
    return this.certificate.getSigAlgName();
  }
  
  public String getSigAlgOID()
  {
    return this.certificate.getSigAlgOID();
  }
  
  public byte[] getSigAlgParams()
  {
    return this.certificate.getSigAlgParams();
  }
  
  public boolean[] getIssuerUniqueID()
  {
    return this.certificate.getIssuerUniqueID();
  }
  
  public boolean[] getSubjectUniqueID()
  {
    return this.certificate.getSubjectUniqueID();
  }
  
  public boolean[] getKeyUsage()
  {
    // Null when the certificate has no key usage extension, otherwise one flag per usage bit in
    // order.
    return this.certificate.getKeyUsage();
  }
  
  public int getBasicConstraints()
  {
    // -1 for a non-CA certificate, otherwise the path length limit, with Integer.MAX_VALUE meaning
    // no limit.
    return this.certificate.getBasicConstraints();
  }
  
  public boolean hasUnsupportedCriticalExtension()
  {
    return this.certificate.hasUnsupportedCriticalExtension();
  }
  
  public Set<String> getCriticalExtensionOIDs()
  {
    return this.certificate.getCriticalExtensionOIDs();
  }
  
  public Set<String> getNonCriticalExtensionOIDs()
  {
    return this.certificate.getNonCriticalExtensionOIDs();
  }
  
  public byte[] getExtensionValue(String oid)
  {
    // Takes a dotted OID string and returns the DER-encoded OCTET STRING of that extension, or
    // null if it is absent.
    return this.certificate.getExtensionValue(oid);
  }
  
  public byte[] getEncoded()
    throws CertificateEncodingException
  {
    return this.certificate.getEncoded();
  }
  
  public void verify(PublicKey key)
    throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
  {
    // Returns normally only when the signature checks out under key; otherwise it throws.
    this.certificate.verify(key);
  }
  
  public void verify(PublicKey key, String sigProvider)
    throws CertificateException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException, SignatureException
  {
    // As above, but uses the named provider's signature implementation.
    this.certificate.verify(key, sigProvider);
  }
  
  public PublicKey getPublicKey()
  {
    return this.certificate.getPublicKey();
  }
  
  public String toString()
  {
    return this.certificate.toString();
  }
}
