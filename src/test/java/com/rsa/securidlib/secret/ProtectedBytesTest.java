/*
 * Checks that ProtectedBytes gives back its bytes on every unwrap until close, after which unwrap
 * returns null. The shared DefaultCryptoProvider is given AesDelegate only when it has no
 * delegate. Only in that case is the private delegate field reset afterwards, so the process-wide
 * provider ends as it began.
 */
package com.rsa.securidlib.secret;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.rsa.crypto.jsafe.ProviderHolder;
import com.rsa.securidlib.secret.provider.CryptoProvider;
import com.rsa.securidlib.secret.provider.DefaultCryptoProvider;

import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class ProtectedBytesTest {
    /** A device provider for the test: AES-CBC under the key's first 16 bytes, random fill. */
    private static final class AesDelegate implements CryptoProvider {
        /**
         * The test never relies on these id hashes, so both id methods return null.
         */
        public void fillRandom(byte[] data) {
            new SecureRandom().nextBytes(data);
        }

        public byte[] encrypt(byte[] plainText, byte[] key) {
            return aes(Cipher.ENCRYPT_MODE, plainText, key);
        }

        public byte[] decrypt(byte[] input, byte[] key) {
            return aes(Cipher.DECRYPT_MODE, input, key);
        }

        public Vector getStoredIdHashes() {
            return null;
        }

        public Vector getCurrentIdHashes() {
            return null;
        }

        private static byte[] aes(int mode, byte[] data, byte[] key) {
            try {
                Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding", ProviderHolder.getProvider());
                // Only the key's first 16 bytes are used, so the key must be at least that long;
                // the IV is fixed at zero, so equal inputs encrypt alike.
                c.init(mode, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(new byte[16]));
                return c.doFinal(data);
            } catch (GeneralSecurityException e) {
                // Crypto failures are rethrown unchecked, because these provider methods declare
                // no checked exceptions.
                throw new IllegalStateException(e);
            }
        }
    }

    @Test
    public void givesBackWhatItWasGivenUntilClosed() throws Exception {
        DefaultCryptoProvider provider = DefaultCryptoProvider.getInstance();
        // A delegate already set by other code is left in place and used.
        boolean ours = !provider.hasDelegate();
        if (ours) {
            provider.setDelegate(new AesDelegate());
        }
        try {
            byte[] secret = "0123456789abcdef-seed".getBytes("UTF-8");
            // ProtectedBytes gets a clone, so the original array stays intact for the comparisons.
            ProtectedBytes wrapped = new ProtectedBytes(secret.clone());
            assertArrayEquals(secret, wrapped.unwrap());
            // A second unwrap must give the same bytes, so unwrapping does not use up the value.
            assertArrayEquals(secret, wrapped.unwrap());
            wrapped.close();
            assertNull(wrapped.unwrap());
        } finally {
            if (ours) { // leave the process-wide provider as it was found
                Field delegate = DefaultCryptoProvider.class.getDeclaredField("delegate");
                delegate.setAccessible(true);
                delegate.set(provider, null);
            }
        }
    }
}
