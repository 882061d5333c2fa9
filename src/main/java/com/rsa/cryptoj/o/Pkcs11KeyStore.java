/*
 * Exposes the certificates and private keys held on a PKCS #11 device through the Java KeyStore
 * SPI. engineLoad must run first: it reads every certificate from the device and turns labels into
 * aliases. It then matches each private key, per algorithm, to the certificate with the same PKCS
 * #11 ID, and pulls issuer certificates into that key entry's chain. Reads are served from the
 * in-memory alias map, while writes change both that map and the device objects. A duplicate label
 * or ID seen during load makes every write fail, and all public state access is synchronized on
 * the instance.
 */
package com.rsa.cryptoj.o;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

public class Pkcs11KeyStore
  extends KeyStoreSpi
{
  private static final Charset UTF8 = Charset.forName("UTF-8");
  /**
   * Alias to entry, in insertion order, so aliases enumerate in the order load or a set call added
   * them.
   */
  private final Map<String, CertEntry> entries = new LinkedHashMap();
  /**
   * IDs of device private keys that matched no loaded certificate; kept once each (compared by
   * content) so new entries cannot reuse them.
   */
  private final List<byte[]> keyIdsWithoutCerts = new ArrayList();
  /**
   * Becomes true only when loadFromDevice finishes; every accessor and mutator checks it through
   * checkLoaded.
   */
  private boolean loaded = false;
  /**
   * These three flags are set only during load, and any one of them makes checkReadOnly reject
   * every write until the next load.
   */
  private boolean duplicateLabel = false;
  private boolean duplicateCertId = false;
  private boolean duplicateKeyId = false;
  private final Pkcs11Context context;
  private final List<Pkcs11Provider> providers;
  private final CryptoModule cryptoModule;
  private final com.rsa.crypto.ncm.key.DeviceKeyBuilder keyBuilder;
  
  public Pkcs11KeyStore(Pkcs11Context context, List<Pkcs11Provider> providers, CryptoModule cryptoModule)
  {
    this.context = context;
    this.providers = providers;
    this.cryptoModule = cryptoModule;
    // Device keys and certificates come from the wrapped module's key builder, while the original
    // module is kept for building key objects in toKeyObject and engineSetKeyEntry; the cast fails
    // here if that builder is not a device builder.
    CryptoModule baseModule = cryptoModule;
    if ((baseModule instanceof CryptoModuleWrapper)) {
      baseModule = ((CryptoModuleWrapper)baseModule).getWrappedModule();
    }
    this.keyBuilder = ((com.rsa.crypto.ncm.key.DeviceKeyBuilder)baseModule.getKeyBuilder());
  }
  
  /**
   * The key and leaf certificate share one PKCS #11 ID, and the entry holds the key algorithm.
   * Returns null for a missing entry or a certificate-only entry, and throws for any other
   * algorithm name.
   */
  private com.rsa.crypto.ncm.key.DevicePrivateKey loadPrivateKey(CertEntry entry)
  {
    if (entry == null) {
      return null;
    }
    byte[] keyId = entry.getCertId();
    String algorithm = entry.getKeyAlgorithm();
    if (algorithm == null) {
      return null;
    }
    try
    {
      if ("RSA".equals(algorithm)) {
        return this.keyBuilder.loadRSAPrivateKey(keyId);
      }
      if ("DSA".equals(algorithm)) {
        return this.keyBuilder.loadDSAPrivateKey(keyId);
      }
      if ("EC".equals(algorithm)) {
        return this.keyBuilder.loadECPrivateKey(keyId);
      }
    }
    catch (CryptoException e)
    {
      throw new SecurityException("Error loading PKCS11 key", e);
    }
    throw new SecurityException("Unknown key algorithm: " + algorithm);
  }
  
  /**
   * Linear search comparing ID contents with Arrays.equals; the first entry in alias order wins.
   * With searchChain true any ID in the entry's chain (leaf or issuer) matches, otherwise only the
   * leaf ID; a null id matches nothing.
   */
  private CertEntry findEntry(byte[] id, boolean searchChain)
  {
    if (id == null) {
      return null;
    }
    Iterator iterator = this.entries.values().iterator();
    while (iterator.hasNext())
    {
      CertEntry entry = (CertEntry)iterator.next();
      if (searchChain)
      {
        byte[][] certIds = entry.getCertIds();
        for (byte[] certId : certIds) {
          if (Arrays.equals(certId, id)) {
            return entry;
          }
        }
      }
      else if (Arrays.equals(entry.getCertId(), id))
      {
        return entry;
      }
    }
    return null;
  }
  
  /**
   * Appends issuer DN and serial, e.g. prefix "k", issuer "cn=ca", serial 5 gives "k/cn=ca/5". It
   * serves both for aliases of certificates sharing a label and, with the subject DN as prefix,
   * for the device IDs of issuer certificates stored by engineSetKeyEntry.
   */
  private String makeAlias(String prefix, X509Certificate certificate)
  {
    return prefix + "/" + certificate.getIssuerX500Principal().getName("CANONICAL") + "/" + certificate.getSerialNumber().toString();
  }
  
  /**
   * Runs in three phases: read all certificates grouped by label, turn the groups into aliases,
   * then attach private keys and chains. A SecurityException at any point leaves loaded false, so
   * later calls fail with "Not loaded" instead of seeing a partial store.
   */
  private void loadFromDevice()
  {
    // State is reset first so a reload starts from nothing and the read-only flags reflect only
    // the current device contents.
    this.entries.clear();
    this.keyIdsWithoutCerts.clear();
    this.loaded = false;
    this.duplicateLabel = false;
    this.duplicateCertId = false;
    this.duplicateKeyId = false;
    Map<String, List<CertEntry>> entriesByLabel = new LinkedHashMap();
    try
    {
      com.rsa.crypto.ncm.cert.DeviceCertIterator certIterator = this.keyBuilder.findCertificates(null, null);
      while (certIterator.hasNext())
      {
        com.rsa.crypto.ncm.cert.DeviceCertificate deviceCert = certIterator.next();
        byte[] certId = deviceCert.getCertID();
        String certLabel = deviceCert.getCertLabel();
        byte[] encoded = deviceCert.getEncoded();
        // ID, label and encoding are all read before the device object's sensitive data is
        // cleared.
        deviceCert.clearSensitiveData();
        X509CertWrapper certificate;
        try
        {
          certificate = X509CertFactory.decode(this.context, CertFactoryOptions.DEFAULT, ByteBuffer.wrap(encoded));
        }
        catch (CertificateException e)
        {
          // One undecodable certificate aborts the whole load rather than being skipped.
          throw new SecurityException("Failed to decode a certificate.");
        }
        // A certificate without an ID is skipped whether or not it has a label; one with an ID but
        // no label gets a label made from the ID.
        if (certLabel == null)
        {
          if (certId == null) {
            continue;
          }
          certLabel = describeId(certId);
        }
        if (certId == null) {
          continue;
        }
        // ID uniqueness is checked across every label group found so far; the first certificate
        // with a given ID is kept, later ones are dropped and the store becomes read-only.
        boolean duplicate = false;
        for (List<CertEntry> sameLabel : entriesByLabel.values())
        {
          for (CertEntry existing : sameLabel)
          {
            byte[] existingId = existing.getCertId();
            if ((existingId != null) && (Arrays.equals(existingId, certId)))
            {
              duplicate = true;
              break;
            }
          }
          if (duplicate) {
            break;
          }
        }
        if (duplicate)
        {
          this.duplicateCertId = true;
        }
        else
        {
          List<CertEntry> sameLabel = entriesByLabel.get(certLabel);
          if (sameLabel == null)
          {
            sameLabel = new ArrayList();
            entriesByLabel.put(certLabel, sameLabel);
          }
          sameLabel.add(new CertEntry(certId, certificate));
        }
      }
      certIterator.clearSensitiveData();
    }
    catch (CryptoException e)
    {
      throw new SecurityException("Error searching for PKCS11 certificates", e);
    }
    // Maps each subject DN to the alias of the first entry with that subject; buildChain uses it
    // to find issuers.
    Map<X500Principal, String> aliasBySubject = new HashMap();
    for (Map.Entry<String, List<CertEntry>> labelEntry : entriesByLabel.entrySet())
    {
      String alias = labelEntry.getKey();
      List<CertEntry> sameLabel = labelEntry.getValue();
      // A label used by one certificate becomes its alias unchanged.
      if (sameLabel.size() == 1)
      {
        CertEntry entry = sameLabel.get(0);
        this.entries.put(alias, entry);
        X500Principal subject = entry.getCertificate().getSubjectX500Principal();
        if (!aliasBySubject.containsKey(subject)) {
          aliasBySubject.put(subject, alias);
        }
      }
      else
      {
        // Example: two certificates labelled "a" with issuers "cn=x" and "cn=y" and serials 1 and
        // 2 get "a/cn=x/1" and then "a/cn=x/1/cn=y/2".
        for (CertEntry entry : sameLabel)
        {
          X509Certificate certificate = entry.getCertificate();
          // shared label: each certificate extends the alias built so far
          alias = makeAlias(alias, certificate);
          // A derived alias that equals some label or an alias already taken is not added, so that
          // certificate has no alias at all.
          if ((!entriesByLabel.containsKey(alias)) && (!this.entries.containsKey(alias)))
          {
            this.entries.put(alias, entry);
            X500Principal subject = certificate.getSubjectX500Principal();
            if (!aliasBySubject.containsKey(subject)) {
              aliasBySubject.put(subject, alias);
            }
          }
        }
        // Set even when every certificate of the group got an alias.
        this.duplicateLabel = true;
      }
    }
    // Keys are matched only after all certificate aliases exist, because matching and chain
    // building look up entries and aliasBySubject. Running RSA before DSA before EC means the
    // first algorithm to claim an ID wins.
    loadKeys("RSA", aliasBySubject);
    loadKeys("DSA", aliasBySubject);
    loadKeys("EC", aliasBySubject);
    this.loaded = true;
  }
  
  /**
   * Walks issuer DNs upward, appending each issuer certificate and its ID to the entry's chain and
   * removing the issuer's own alias, so it stops being a standalone entry and can join at most one
   * chain. It stops at a self-signed certificate or an issuer with no alias. Example: leaf issued
   * by "cn=int", int by "cn=root", root self-signed: the chain becomes leaf, int, root, and the
   * aliases of int and root vanish.
   */
  private void buildChain(CertEntry entry, Map<X500Principal, String> aliasBySubject)
  {
    X509Certificate certificate = entry.getCertificate();
    X500Principal issuer = certificate.getIssuerX500Principal();
    ArrayList certIds = new ArrayList();
    ArrayList chain = new ArrayList();
    while ((issuer != null) && (!issuer.equals(certificate.getSubjectX500Principal())))
    {
      String issuerAlias = aliasBySubject.get(issuer);
      if (issuerAlias != null)
      {
        CertEntry issuerEntry = this.entries.get(issuerAlias);
        certificate = issuerEntry.getCertificate();
        certIds.add(issuerEntry.getCertId());
        chain.add(certificate);
        this.entries.remove(issuerAlias);
        aliasBySubject.remove(issuer);
        issuer = certificate.getIssuerX500Principal();
      }
      else
      {
        issuer = null;
      }
    }
    entry.addChain(certIds, chain);
  }
  
  /**
   * An unknown alias is a no-op. The alias leaves the map first; for a key entry the issuer
   * certificates are deleted from the device, then the private key; the leaf certificate, found by
   * the entry's ID, is deleted last for every entry. A device error surfaces as SecurityException.
   */
  private void removeEntry(String alias)
  {
    CertEntry entry = this.entries.get(alias);
    if (entry == null) {
      return;
    }
    this.entries.remove(alias);
    if (entry.getKeyAlgorithm() != null)
    {
      try
      {
        byte[][] certIds = entry.getCertIds();
        // Goes from the chain's end down to index 1; index 0 is the leaf, which is deleted after
        // the key.
        for (int i = certIds.length - 1; i > 0; i--)
        {
          com.rsa.crypto.ncm.cert.DeviceCertificate chainCert = findCertificate(certIds[i]);
          chainCert.deleteCertFromDevice();
          chainCert.clearSensitiveData();
        }
      }
      catch (CryptoException e)
      {
        throw new SecurityException("Error deleting certificate chain", e);
      }
      try
      {
        com.rsa.crypto.ncm.key.DevicePrivateKey deviceKey = loadPrivateKey(entry);
        deviceKey.deleteKeyFromDevice();
        ((PrivateKey)deviceKey).clearSensitiveData();
      }
      catch (CryptoException e)
      {
        throw new SecurityException("Error deleting private key", e);
      }
    }
    try
    {
      com.rsa.crypto.ncm.cert.DeviceCertificate deviceCert = findCertificate(entry.getCertId());
      deviceCert.deleteCertFromDevice();
      deviceCert.clearSensitiveData();
    }
    catch (CryptoException e)
    {
      throw new SecurityException("Error deleting certificate", e);
    }
  }
  
  /**
   * Keys without an ID are ignored. A key whose ID equals an entry's leaf ID turns that entry into
   * a key entry; a second key with the same ID marks the store read-only. Because issuers already
   * pulled into a chain are no longer leaves in entries, a key with such an issuer's ID is
   * recorded as having no certificate.
   */
  private void loadKeys(String algorithm, Map<X500Principal, String> aliasBySubject)
  {
    try
    {
      com.rsa.crypto.ncm.key.DeviceKeyIterator keyIterator = this.keyBuilder.findPrivateKeys(algorithm, null, null);
      while (keyIterator.hasNext())
      {
        com.rsa.crypto.ncm.key.DevicePrivateKey deviceKey = keyIterator.next();
        byte[] keyId = deviceKey.getKeyID();
        ((PrivateKey)deviceKey).clearSensitiveData();
        if (keyId != null)
        {
          CertEntry entry = findEntry(keyId, false);
          if (entry != null)
          {
            if (entry.getKeyAlgorithm() == null)
            {
              entry.setKeyAlgorithm(algorithm);
              // The entry's own subject is removed first so a later buildChain cannot pull this
              // key entry into another chain as an issuer.
              aliasBySubject.remove(entry.getCertificate().getSubjectX500Principal());
              buildChain(entry, aliasBySubject);
            }
            else
            {
              this.duplicateKeyId = true;
            }
          }
          else if (!hasKeyIdWithoutCert(keyId)) {
            this.keyIdsWithoutCerts.add(keyId);
          }
        }
      }
      keyIterator.clearSensitiveData();
    }
    catch (CryptoException e)
    {
      throw new SecurityException("Error searching for PKCS11 keys or certs", e);
    }
  }
  
  /**
   * Passes when the alias being replaced already owns this ID as its leaf ID, since that entry is
   * removed before storing. Otherwise any entry whose chain contains the ID, as leaf or issuer,
   * blocks the write. Example: re-setting alias "a" whose entry has ID "a" passes; setting "b"
   * while another chain holds ID "b" throws.
   */
  private void checkCertIdConflict(byte[] certId, String alias)
    throws KeyStoreException
  {
    CertEntry entry = this.entries.get(alias);
    if ((entry != null) && (Arrays.equals(entry.getCertId(), certId))) {
      return;
    }
    if (findEntry(certId, true) != null) {
      throw new KeyStoreException("Unable to set entry. An existing certificate has the same PKCS #11 ID but a different label");
    }
  }
  
  /**
   * Issuer certificates are stored with a null label, so only leaf certificates carry one on the
   * device.
   */
  private void storeCertificate(byte[] certId, String label, byte[] encoded)
    throws CryptoException
  {
    com.rsa.crypto.ncm.cert.DeviceCertificate deviceCert = this.keyBuilder.newCertificate(encoded, 0, encoded.length);
    deviceCert.setCertID(certId);
    if (label != null) {
      deviceCert.setCertLabel(label);
    }
    deviceCert.store();
    deviceCert.clearSensitiveData();
  }
  
  /**
   * Content comparison is needed because byte arrays use identity equality.
   */
  private boolean hasKeyIdWithoutCert(byte[] keyId)
  {
    Iterator iterator = this.keyIdsWithoutCerts.iterator();
    while (iterator.hasNext())
    {
      byte[] storedId = (byte[])iterator.next();
      if (Arrays.equals(storedId, keyId)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Returns null for a missing or certificate-only entry, since loadPrivateKey does; otherwise it
   * wraps the device key for the module.
   */
  private PkcsPrivateKey toKeyObject(CertEntry entry)
  {
    com.rsa.crypto.ncm.key.DevicePrivateKey deviceKey = loadPrivateKey(entry);
    if (deviceKey != null) {
      return PkcsKeyFactory.createKey(entry.getKeyAlgorithm(), (PrivateKey)deviceKey, this.cryptoModule);
    }
    return null;
  }
  
  /**
   * An ID whose bytes all lie in 0x20 to 0x7E is used as text, so bytes 0x61 0x62 give "ab". Any
   * other byte, including a negative one whose char cast exceeds '~', switches to "0x" followed by
   * the hex encoding.
   */
  private String describeId(byte[] id)
  {
    boolean printable = true;
    for (int i = 0; i < id.length; i++)
    {
      char c = (char)id[i];
      if ((c < ' ') || (c > '~'))
      {
        printable = false;
        break;
      }
    }
    if (printable) {
      return new String(id, UTF8);
    }
    return "0x" + HexEncoder.encode(id);
  }
  
  private void checkLoaded()
  {
    if (!this.loaded) {
      throw new SecurityException("Not loaded");
    }
  }
  
  private com.rsa.crypto.ncm.cert.DeviceCertificate findCertificate(byte[] certId)
  {
    try
    {
      return this.keyBuilder.loadCertificate(certId);
    }
    catch (CryptoException e)
    {
      throw new SecurityException("Error loading PKCS11 certificate", e);
    }
  }
  
  /**
   * Checked in a fixed order, so with several flags set the label message is reported.
   */
  private void checkReadOnly()
    throws KeyStoreException
  {
    if (this.duplicateLabel) {
      throw new KeyStoreException("This KeyStore is readonly: duplicate PKCS #11 certificate label.");
    }
    if (this.duplicateCertId) {
      throw new KeyStoreException("This KeyStore is readonly: duplicate PKCS #11 certificate id.");
    }
    if (this.duplicateKeyId) {
      throw new KeyStoreException("This KeyStore is readonly: duplicate PKCS #11 key id.");
    }
  }
  
  private void checkKeyIdConflict(byte[] keyId)
    throws KeyStoreException
  {
    if (hasKeyIdWithoutCert(keyId)) {
      throw new KeyStoreException("Unable to set entry. An existing private key without a certificate chain has same PKCS #11 ID");
    }
  }
  
  public synchronized Enumeration<String> engineAliases()
  {
    checkLoaded();
    return Collections.enumeration(this.entries.keySet());
  }
  
  public synchronized boolean engineContainsAlias(String alias)
  {
    checkLoaded();
    return this.entries.containsKey(alias);
  }
  
  public synchronized void engineDeleteEntry(String alias)
    throws KeyStoreException
  {
    checkLoaded();
    checkReadOnly();
    removeEntry(alias);
  }
  
  public synchronized Certificate engineGetCertificate(String alias)
  {
    checkLoaded();
    CertEntry entry = this.entries.get(alias);
    if (entry != null) {
      return entry.getCertificate();
    }
    return null;
  }
  
  /**
   * Only leaf certificates are compared, so a certificate that appears only as an issuer inside a
   * chain yields null; the first match in alias order is returned.
   */
  public String engineGetCertificateAlias(Certificate certificate)
  {
    synchronized (this)
    {
      checkLoaded();
      Iterator iterator = this.entries.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry mapEntry = (Map.Entry)iterator.next();
        if (((CertEntry)mapEntry.getValue()).getCertificate().equals(certificate)) {
          return (String)mapEntry.getKey();
        }
      }
      return null;
    }
  }
  
  public synchronized Certificate[] engineGetCertificateChain(String alias)
  {
    checkLoaded();
    CertEntry entry = this.entries.get(alias);
    // Certificate-only entries have no chain here, so null is returned for them as for unknown
    // aliases.
    if ((entry != null) && (entry.getKeyAlgorithm() != null)) {
      return entry.getCertificateChain();
    }
    return null;
  }
  
  /**
   * Device objects carry no creation date through this store, so the call always throws.
   */
  public Date engineGetCreationDate(String alias)
  {
    throw new UnsupportedOperationException();
  }
  
  public synchronized KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection)
    throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException
  {
    checkLoaded();
    // Device keys are not protected per entry here, so any protection parameter is refused.
    if (protection != null) {
      throw new KeyStoreException("ProtectionParameter must be null");
    }
    CertEntry entry = this.entries.get(alias);
    if (entry != null)
    {
      if (entry.getKeyAlgorithm() == null) {
        return new KeyStore.TrustedCertificateEntry(entry.getCertificate());
      }
      // Certificate-only entries become TrustedCertificateEntry; key entries pair the wrapped
      // device key with the full stored chain.
      return new KeyStore.PrivateKeyEntry(toKeyObject(entry), entry.getCertificateChain());
    }
    return null;
  }
  
  public synchronized Key engineGetKey(String alias, char[] password)
    throws NoSuchAlgorithmException, UnrecoverableKeyException
  {
    checkLoaded();
    if (password != null) {
      throw new NoSuchAlgorithmException("Password must be null");
    }
    // A null alias lookup or a certificate-only entry gives null through toKeyObject.
    return toKeyObject(this.entries.get(alias));
  }
  
  public synchronized boolean engineIsCertificateEntry(String alias)
  {
    checkLoaded();
    CertEntry entry = this.entries.get(alias);
    if (entry != null) {
      return entry.getKeyAlgorithm() == null;
    }
    return false;
  }
  
  public synchronized boolean engineIsKeyEntry(String alias)
  {
    checkLoaded();
    CertEntry entry = this.entries.get(alias);
    if (entry != null) {
      return entry.getKeyAlgorithm() != null;
    }
    return false;
  }
  
  /**
   * Neither stream nor password applies, since everything is read from the device; calling load
   * again rebuilds the whole map.
   */
  public synchronized void engineLoad(InputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException
  {
    if (stream != null) {
      throw new IOException("stream must be null");
    }
    if (password != null) {
      throw new IOException("password must be null");
    }
    try
    {
      // A SecurityException from the device is rethrown as IOException, which the KeyStore API
      // declares.
      loadFromDevice();
    }
    catch (SecurityException e)
    {
      throw new IOException("Error initializing KeyStore", e);
    }
  }
  
  public synchronized void engineSetCertificateEntry(String alias, Certificate certificate)
    throws KeyStoreException
  {
    checkLoaded();
    checkReadOnly();
    // The device ID of the certificate is the alias's UTF-8 bytes, so alias and ID stay linked one
    // to one.
    byte[] certId = alias.getBytes(UTF8);
    checkCertIdConflict(certId, alias);
    checkKeyIdConflict(certId);
    byte[] encoded;
    X509CertWrapper decoded;
    try
    {
      // Both conflict checks and decoding come before any device change, so a rejected request
      // leaves the device untouched.
      encoded = certificate.getEncoded();
      decoded = X509CertFactory.decode(this.context, this.providers, 
        ByteBuffer.wrap(encoded));
    }
    catch (CertificateException e)
    {
      throw new KeyStoreException("Bad certificate", e);
    }
    // The old entry under this alias is deleted from the device before the new certificate is
    // stored.
    try
    {
      removeEntry(alias);
    }
    catch (SecurityException e)
    {
      throw new KeyStoreException("Error while deleting current entry", e);
    }
    try
    {
      storeCertificate(certId, alias, encoded);
    }
    catch (CryptoException e)
    {
      throw new KeyStoreException("Error saving certificate", e);
    }
    // The key algorithm stays null, which marks a certificate-only entry.
    this.entries.put(alias, new CertEntry(certId, decoded));
  }
  
  /**
   * Dispatches to the typed setters; any other entry type, such as a secret key entry, is
   * rejected.
   */
  public synchronized void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
    throws KeyStoreException
  {
    checkLoaded();
    checkReadOnly();
    if (protection != null) {
      throw new KeyStoreException("ProtectionParameter must be null");
    }
    if ((entry instanceof KeyStore.TrustedCertificateEntry))
    {
      KeyStore.TrustedCertificateEntry certEntry = (KeyStore.TrustedCertificateEntry)entry;
      engineSetCertificateEntry(alias, certEntry.getTrustedCertificate());
    }
    else if ((entry instanceof KeyStore.PrivateKeyEntry))
    {
      KeyStore.PrivateKeyEntry keyEntry = (KeyStore.PrivateKeyEntry)entry;
      engineSetKeyEntry(alias, keyEntry.getPrivateKey(), null, keyEntry.getCertificateChain());
    }
    else
    {
      throw new KeyStoreException("Unsupported entry type");
    }
  }
  
  public synchronized void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
    throws KeyStoreException
  {
    checkLoaded();
    checkReadOnly();
    if (!(key instanceof java.security.PrivateKey)) {
      throw new KeyStoreException("Only PrivateKey storage is supported.");
    }
    if ((chain == null) || (chain.length < 1)) {
      throw new KeyStoreException("Certificate chain is required");
    }
    if (password != null) {
      throw new KeyStoreException("Password must be null");
    }
    // The leaf certificate and the private key share this ID, which is how loadKeys pairs them on
    // the next load.
    byte[] keyId = alias.getBytes(UTF8);
    checkCertIdConflict(keyId, alias);
    checkKeyIdConflict(keyId);
    byte[][] encodedChain = new byte[chain.length][];
    X509Certificate[] certificates = new X509Certificate[chain.length];
    byte[][] certIds = new byte[chain.length][];
    for (int i = 0; i < chain.length; i++)
    {
      if (!(chain[i] instanceof X509Certificate)) {
        throw new KeyStoreException("Unknown certificate type: " + chain[i].getClass().getName());
      }
      try
      {
        encodedChain[i] = chain[i].getEncoded();
        certificates[i] = X509CertFactory.decode(this.context, this.providers, 
          ByteBuffer.wrap(encodedChain[i]));
        // Index 0 is the leaf and reuses the key ID; each issuer gets an ID built from its subject
        // DN, issuer DN and serial. Example: subject "cn=int", issuer "cn=root", serial 7 gives
        // "cn=int/cn=root/7". Each derived ID goes through the same conflict checks.
        if (i < 1)
        {
          certIds[i] = keyId;
        }
        else
        {
          byte[] chainCertId = makeAlias(certificates[i].getSubjectX500Principal().getName("CANONICAL"), certificates[i]).getBytes(UTF8);
          checkCertIdConflict(chainCertId, alias);
          checkKeyIdConflict(chainCertId);
          certIds[i] = chainCertId;
        }
      }
      catch (CertificateException e)
      {
        throw new KeyStoreException("Failed to encode certificate chain", e);
      }
    }
    // All validation and encoding of the chain happen before this point, so the old entry is
    // deleted only for a request that passed every check.
    try
    {
      removeEntry(alias);
    }
    catch (SecurityException e)
    {
      throw new KeyStoreException("Error while deleting current entry", e);
    }
    String algorithm;
    PrivateKey privateKey = null;
    try
    {
      KeyBuilder builder = this.cryptoModule.getKeyBuilder();
      // A key already from this library is reused when KeyLookup finds it in the module, otherwise
      // a clone of its source key is stored. Other JCA keys are rebuilt through the module's key
      // builder from their BigInteger parts.
      if ((key instanceof PkcsPrivateKey))
      {
        algorithm = key.getAlgorithm();
        PrivateKey sourceKey = ((PkcsPrivateKey)key).getCryptoKey();
        PrivateKey moduleKey = (PrivateKey)KeyLookup.lookup(sourceKey, this.cryptoModule);
        privateKey = (moduleKey == null) ? (PrivateKey)sourceKey.clone() : moduleKey;
      }
      else if ((key instanceof RSAPrivateKey))
      {
        algorithm = "RSA";
        // A CRT key passes all eight components, while a plain RSA key has only modulus and
        // private exponent.
        if ((key instanceof RSAPrivateCrtKey))
        {
          RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey)key;
          privateKey = builder.newRSAPrivateKey(BigIntegerBytes.toBytes(rsaKey.getModulus()), BigIntegerBytes.toBytes(rsaKey.getPublicExponent()), BigIntegerBytes.toBytes(rsaKey.getPrivateExponent()), BigIntegerBytes.toBytes(rsaKey.getPrimeP()), BigIntegerBytes.toBytes(rsaKey.getPrimeQ()), BigIntegerBytes.toBytes(rsaKey.getPrimeExponentP()), BigIntegerBytes.toBytes(rsaKey.getPrimeExponentQ()), BigIntegerBytes.toBytes(rsaKey.getCrtCoefficient()), null);
        }
        else
        {
          RSAPrivateKey rsaKey = (RSAPrivateKey)key;
          privateKey = builder.newRSAPrivateKey(BigIntegerBytes.toBytes(rsaKey.getModulus()), BigIntegerBytes.toBytes(rsaKey.getPrivateExponent()));
        }
      }
      else if ((key instanceof DSAPrivateKey))
      {
        algorithm = "DSA";
        DSAPrivateKey dsaKey = (DSAPrivateKey)key;
        PQGParams pqgParams = builder.newPQGParams(BigIntegerBytes.toBytes(dsaKey.getParams().getP()), BigIntegerBytes.toBytes(dsaKey.getParams().getQ()), BigIntegerBytes.toBytes(dsaKey.getParams().getG()));
        privateKey = builder.newDSAPrivateKey(BigIntegerBytes.toBytes(dsaKey.getX()), pqgParams);
      }
      else if ((key instanceof ECPrivateKey))
      {
        algorithm = "EC";
        ECPrivateKey ecKey = (ECPrivateKey)key;
        // EC domain parameters are converted to the module's form before the private value is
        // imported.
        ECParams ecParams = EcParamsConverter.toECParams(ecKey.getParams(), builder);
        privateKey = builder.newECPrivateKey(BigIntegerBytes.toBytes(ecKey.getS()), ecParams);
      }
      else
      {
        throw new KeyStoreException("Unknown key type");
      }
      // The cast relies on the module producing device keys; the ID is set before store so the
      // stored key carries the leaf's ID.
      com.rsa.crypto.ncm.key.DevicePrivateKey deviceKey = (com.rsa.crypto.ncm.key.DevicePrivateKey)privateKey;
      deviceKey.setKeyID(keyId);
      deviceKey.store();
    }
    catch (CryptoException e)
    {
      throw new KeyStoreException("Failed to save key", e);
    }
    finally
    {
      // The key object is cleared whether storing succeeded or failed.
      if (privateKey != null) {
        privateKey.clearSensitiveData();
      }
    }
    try
    {
      // Only the leaf gets the alias as label; issuers are stored unlabelled under their derived
      // IDs.
      storeCertificate(keyId, alias, encodedChain[0]);
      for (int i = 1; i < chain.length; i++) {
        storeCertificate(certIds[i], null, encodedChain[i]);
      }
    }
    catch (CryptoException e)
    {
      throw new KeyStoreException("Failed to encode certificate", e);
    }
    // Setting the algorithm is what makes this a key entry rather than a certificate-only entry.
    CertEntry entry = new CertEntry(certIds, certificates);
    entry.setKeyAlgorithm(algorithm);
    this.entries.put(alias, entry);
  }
  
  public synchronized void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
    throws KeyStoreException
  {
    // Raw protected key bytes are not accepted; keys must be passed as Key objects.
    throw new UnsupportedOperationException();
  }
  
  public synchronized int engineSize()
  {
    checkLoaded();
    return this.entries.size();
  }
  
  /**
   * Every write already goes straight to the device, so there is nothing to serialize to a stream.
   */
  public void engineStore(OutputStream stream, char[] password)
    throws IOException, NoSuchAlgorithmException, CertificateException
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * Parallel lists where index 0 is the leaf and index i of certIds is the device ID of
   * certificates at index i; the issuer chain follows in order.
   */
  private static class CertEntry
  {
    private List<byte[]> certIds = new ArrayList();
    private List<X509Certificate> certificates = new ArrayList();
    // key algorithm of the entry; null for a trusted certificate entry
    private String keyAlgorithm;
    
    public CertEntry(byte[] certId, X509Certificate certificate)
    {
      this.certIds.add(certId);
      this.certificates.add(certificate);
    }
    
    public CertEntry(byte[][] certIds, X509Certificate[] certificates)
    {
      for (byte[] certId : certIds) {
        this.certIds.add(certId);
      }
        for (X509Certificate certificate : certificates) {
            this.certificates.add(certificate);
        }
    }
    
    public void setKeyAlgorithm(String keyAlgorithm)
    {
      this.keyAlgorithm = keyAlgorithm;
    }
    
    /**
     * Appends issuers after the leaf, keeping the ID and certificate lists aligned.
     */
    public void addChain(List<byte[]> chainIds, List<X509Certificate> chain)
    {
      this.certIds.addAll(chainIds);
      this.certificates.addAll(chain);
    }
    
    public byte[] getCertId()
    {
      return this.certIds.get(0);
    }
    
    public X509Certificate getCertificate()
    {
      return this.certificates.get(0);
    }
    
    /**
     * Builds a new array on each call from the current list.
     */
    public X509Certificate[] getCertificateChain()
    {
      return this.certificates.toArray(new X509Certificate[this.certificates.size()]);
    }
    
    public byte[][] getCertIds()
    {
      return this.certIds.toArray(new byte[this.certIds.size()][]);
    }
    
    public String getKeyAlgorithm()
    {
      return this.keyAlgorithm;
    }
  }
}
