package com.rsa.securidlib.android.crypto;

import com.rsa.core.error.RandomGenerationException;
import com.rsa.core.random.RandomSource;

import java.security.SecureRandom;

public class SecureRandomSource implements RandomSource {

    private static SecureRandomSource instance = null;

    // Private constructor ensures a single instance.
    private SecureRandomSource() {}

    public static synchronized SecureRandomSource getInstance() {
        if (instance == null) instance = new SecureRandomSource();

        return instance;
    }

    @Override
    public void nextBytes(byte[] seedValue) throws RandomGenerationException {

        if (seedValue == null || seedValue.length == 0)
            return;

        try {

            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");

            sr.nextBytes(seedValue);

        } catch (Exception e) {
            throw new RandomGenerationException();
        }
    }
}
