package com.rsa.securidlib.android.crypto;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Hashes a string with PBKDF2 (HMAC-SHA1) over the upper-cased input, salted with the
 * SHA-256 of that input; 16 bytes out. Gives null when the platform lacks PBKDF2. */
public class PbkdfHasher implements StringHasher {

    private static final int ITERATIONS = 1000;
    private static final int KEY_BITS = 128;

    @Override
    public byte[] hash (String input) {

        String upper = input.toUpperCase();

        try {
            byte[] salt = MessageDigest.getInstance("SHA-256").digest(upper.getBytes("UTF-8"));

            PBEKeySpec spec = new PBEKeySpec(upper.toCharArray(), salt, ITERATIONS, KEY_BITS);

            byte[] output = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).getEncoded();

            spec.clearPassword();

            return output;

        } catch (GeneralSecurityException e) {
            return null;
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
    }
}
