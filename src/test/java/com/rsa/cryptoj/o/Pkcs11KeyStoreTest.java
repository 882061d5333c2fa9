/*
 * Tests the PKCS11 KeyStore that Pkcs11Provider builds over an InMemoryDevice. What one KeyStore
 * writes must reappear in a fresh one loaded from the same device, an alias set again replaces its
 * entry, and a delete removes it there too. Certificates and keys are made once per class, while
 * each test gets its own device. Other tests cover a store made read-only by two certificates of
 * one label, certificate-only entries, and refused passwords.
 */
package com.rsa.cryptoj.o;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.rsa.crypto.ncm.InMemoryDevice;
import com.rsa.crypto.ncm.cert.DeviceCertificate;
import com.rsa.crypto.ncm.key.DeviceKeyBuilder;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

public class Pkcs11KeyStoreTest {

    private static KeyPair caKeys;
    private static KeyPair leafKeys;
    private static X509Certificate ca;
    private static X509Certificate leaf;
    private static X509Certificate other;

    /**
     * JUnit 4 makes a new instance per test method, so no test sees another's entries.
     */
    private final InMemoryDevice device = new InMemoryDevice();

    @BeforeClass
    public static void makeCertificates() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        caKeys = generator.generateKeyPair();
        leafKeys = generator.generateKeyPair();
        // ca is self-signed; leaf is issued by ca with serial 2; other is self-signed yet carries
        // leafKeys' public key, so leaf and other share a key pair.
        ca = certificate("CN=ca", "CN=ca", 1, caKeys, caKeys);
        leaf = certificate("CN=leaf", "CN=ca", 2, leafKeys, caKeys);
        other = certificate("CN=other", "CN=other", 3, leafKeys, leafKeys);
    }

    private static X509Certificate certificate(String subject, String issuer, long serial, KeyPair subjectKeys,
            KeyPair issuerKeys) throws Exception {
        Date now = new Date();
        // Valid from now for 86400000 ms, one day, and signed SHA256withRSA with the issuer's
        // private key.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                new X500Name(issuer), BigInteger.valueOf(serial), now, new Date(now.getTime() + 86400000L),
                new X500Name(subject), subjectKeys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }

    /** A fresh KeyStore over the device, loaded from what the device holds. */
    private KeyStore load() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS11", new Pkcs11Provider(new Pkcs11Context(device)));
        // No stream and no password; aPasswordIsRefused shows that a non-null password here makes
        // load throw IOException.
        store.load(null, null);
        return store;
    }

    private static Set<String> aliases(KeyStore store) throws KeyStoreException {
        // A set, so tests compare aliases regardless of the order the store lists them in.
        return new HashSet<>(Collections.list(store.aliases()));
    }

    @Test
    public void keyEntryWithChainAndCertificateEntryRoundTripThroughTheDevice() throws Exception {
        KeyStore store = load();
        // Null key password and a chain of leaf then ca; that order must survive the round trip
        // through the device.
        store.setKeyEntry("key", leafKeys.getPrivate(), null, new Certificate[] {leaf, ca});
        store.setCertificateEntry("trusted", other);
        assertEquals(new HashSet<>(Arrays.asList("key", "trusted")), aliases(store));

        // A second KeyStore over the same device, so what follows shows the entries were written
        // out rather than only held in the first store.
        KeyStore reloaded = load();
        assertEquals(new HashSet<>(Arrays.asList("key", "trusted")), aliases(reloaded));
        assertTrue(reloaded.isKeyEntry("key"));
        Key key = reloaded.getKey("key", null);
        assertTrue(key instanceof PrivateKey);
        assertEquals("RSA", key.getAlgorithm());
        assertArrayEquals(new Certificate[] {leaf, ca}, reloaded.getCertificateChain("key"));
        // Found because leaf is the first certificate of the chain stored under key.
        assertEquals("key", reloaded.getCertificateAlias(leaf));

        // Deleted through the reloaded store; the third load shows the device lost it while
        // trusted stayed.
        reloaded.deleteEntry("key");
        assertEquals(Collections.singleton("trusted"), aliases(reloaded));
        assertEquals(Collections.singleton("trusted"), aliases(load()));
    }

    @Test
    public void aliasSetTwiceReplacesItsEntry() throws Exception {
        KeyStore store = load();
        store.setCertificateEntry("a", ca);
        // The second set on a replaces ca with other; the k key and its two-certificate chain give
        // way to caKeys with a chain of ca alone.
        store.setCertificateEntry("a", other);
        store.setKeyEntry("k", leafKeys.getPrivate(), null, new Certificate[] {leaf, ca});
        store.setKeyEntry("k", caKeys.getPrivate(), null, new Certificate[] {ca});

        KeyStore reloaded = load();
        assertEquals(new HashSet<>(Arrays.asList("a", "k")), aliases(reloaded));
        assertEquals(other, reloaded.getCertificate("a"));
        assertArrayEquals(new Certificate[] {ca}, reloaded.getCertificateChain("k"));
    }

    @Test
    public void twoCertificatesOfOneLabelMakeTheStoreReadOnly() throws Exception {
        // Writes to the device directly, bypassing the KeyStore, to give two certificates the
        // label shared.
        DeviceKeyBuilder builder = (DeviceKeyBuilder) device.getKeyBuilder();
        for (X509Certificate certificate : new X509Certificate[] {ca, other}) {
            byte[] encoded = certificate.getEncoded();
            DeviceCertificate deviceCert = builder.newCertificate(encoded, 0, encoded.length);
            // CertID is the UTF-8 bytes of the subject name, for example CN=ca.
            deviceCert.setCertID(certificate.getSubjectX500Principal().getName().getBytes("UTF-8"));
            deviceCert.setCertLabel("shared");
            deviceCert.store();
        }
        KeyStore store = load();
        // The expected aliases are the label with the lowercased name and serial of ca, then that
        // alias extended with other's.
        assertEquals(new HashSet<>(Arrays.asList("shared/cn=ca/1", "shared/cn=ca/1/cn=other/3")), aliases(store));
        // With the duplicate label the store refuses both adding and deleting, and a fresh load
        // still counts 2 entries.
        assertThrows(KeyStoreException.class, () -> store.setCertificateEntry("new", leaf));
        assertThrows(KeyStoreException.class, () -> store.deleteEntry("shared/cn=ca/1"));
        assertEquals(2, load().size());
    }

    @Test
    public void certificateOnlyEntryIsACertificateEntry() throws Exception {
        // Written through one store and read through another, so the entry type comes back from
        // the device.
        load().setCertificateEntry("trusted", other);
        KeyStore store = load();
        assertTrue(store.isCertificateEntry("trusted"));
        assertFalse(store.isKeyEntry("trusted"));
        // A certificate entry has no key and no chain, and getEntry with null protection gives a
        // TrustedCertificateEntry.
        assertNull(store.getKey("trusted", null));
        assertNull(store.getCertificateChain("trusted"));
        assertEquals(other, ((KeyStore.TrustedCertificateEntry) store.getEntry("trusted", null))
                .getTrustedCertificate());
    }

    @Test
    public void aPasswordIsRefused() throws Exception {
        char[] password = "secret".toCharArray();
        KeyStore store = load();
        // Stored with a null password so that key exists when the password lookups below are
        // tried.
        store.setKeyEntry("key", leafKeys.getPrivate(), null, new Certificate[] {leaf});
        // Loading a new store over the same device with a password fails with IOException.
        assertThrows(IOException.class, () -> KeyStore.getInstance("PKCS11",
                new Pkcs11Provider(new Pkcs11Context(device))).load(null, password));
        assertThrows(KeyStoreException.class,
                () -> store.setKeyEntry("other", leafKeys.getPrivate(), password, new Certificate[] {leaf}));
        // Even for an existing key, a password makes getKey throw NoSuchAlgorithmException.
        assertThrows(NoSuchAlgorithmException.class, () -> store.getKey("key", password));
        assertThrows(KeyStoreException.class, () -> store.getEntry("key", new KeyStore.PasswordProtection(password)));
        // The refused setKeyEntry left no other alias behind.
        assertFalse(store.containsAlias("other"));
    }
}
