/*
 * Holds a byte array only in encrypted form, using a shared provider for randomness and
 * encryption. The first encryption creates a random 144-byte key and a random 401-byte salt, and
 * stores the key encrypted under mixKey(salt). Later calls recover that key by decrypting it under
 * the same derived value. unwrap decrypts the ciphertext with the recovered key, and close scrubs
 * the stored encrypted data.
 */
package com.rsa.securidlib.secret;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.secret.provider.DefaultCryptoProvider;

/**
 * Keeps the bytes only as ciphertext. Its key and salt are filled by the provider's fillRandom, and
 * the key itself is kept encrypted under mixKey(salt).
 */
public final class ProtectedBytes {
    /**
     * Static, so every instance shares the provider fetched from the singleton on first
     * construction.
     */
    private static DefaultCryptoProvider provider = null;
    private byte[] ciphertext = null;
    private byte[] encryptedKey = null;
    private byte[] salt = null;
    private int length = 0;

    public ProtectedBytes(byte[] plaintext) throws EncryptFailException, InvalidParameterException {
        initialize(plaintext);
    }

    private static void wipe(byte[] data) {
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                data[i] = 0;
            }
        }
    }

    private byte[] decrypt() throws DecryptFailException, InvalidParameterException {
        try {
            // Without a ciphertext this gives null, for example after close, or when the provider
            // had no delegate and its encrypt returned null.
            if (this.ciphertext != null && provider != null) {
                return provider.decrypt(this.ciphertext, deriveKey());
            }
            return null;
        } catch (EncryptFailException ef) {
            throw new DecryptFailException();
        }
    }

    private void initialize(byte[] plaintext) throws EncryptFailException, InvalidParameterException {
        if (provider == null) {
            provider = DefaultCryptoProvider.getInstance();
        }
        // A null plaintext skips encryption and leaves the object with nothing to unwrap.
        if (plaintext != null) {
            this.length = plaintext.length;
            encrypt(plaintext);
        }
    }

    /**
     * Overwrites with zeros, then with 0xFF, then with the provider's fillRandom. null is ignored
     * at every step.
     */
    public static void scrub(byte[] sensitiveData) throws InvalidParameterException, EncryptFailException {
        wipe(sensitiveData);
        fillWithOnes(sensitiveData);
        randomizeWithProvider(sensitiveData);
    }

    private static void fillWithOnes(byte[] data) {
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                data[i] = -1;
            }
        }
    }

    /**
     * Two modes, chosen by encryptedKey. While it is null, this creates the salt and key, stores
     * the wrapped key and returns the plain key. After that, it unwraps the stored key. The salt
     * stays in its field because the same mixKey(salt) value is needed to unwrap the key.
     */
    private byte[] deriveKey() throws EncryptFailException, InvalidParameterException, DecryptFailException {
        byte[] toReturn = null;
        if (this.encryptedKey == null) {
            if (provider != null) {
                this.salt = new byte[saltLength()];
                provider.fillRandom(this.salt);
                toReturn = new byte[144];
                provider.fillRandom(toReturn);
                this.encryptedKey = provider.encrypt(toReturn, provider.mixKey(this.salt));
            }
        } else {
            toReturn = provider.decrypt(this.encryptedKey, provider.mixKey(this.salt));
        }
        return toReturn;
    }

    private int saltLength() {
        return 401;
    }

    private static void randomizeWithProvider(byte[] sensitiveData) throws InvalidParameterException, EncryptFailException {
        if (sensitiveData != null && provider != null) {
            provider.fillRandom(sensitiveData);
        }
    }

    private void encrypt(byte[] plaintext) throws EncryptFailException, InvalidParameterException {
        try {
            if (provider != null && plaintext != null) {
                this.ciphertext = provider.encrypt(plaintext, deriveKey());
            }
        } catch (DecryptFailException df) {
            throw new EncryptFailException();
        }
    }

    public void close() throws InvalidParameterException, EncryptFailException {
        scrub(this.ciphertext);
        scrub(this.encryptedKey);
        // Nulling the fields after scrubbing makes later unwrap calls return null.
        this.ciphertext = null;
        this.encryptedKey = null;
    }

    public byte[] unwrap() throws DecryptFailException, InvalidParameterException {
        return decrypt();
    }
}
