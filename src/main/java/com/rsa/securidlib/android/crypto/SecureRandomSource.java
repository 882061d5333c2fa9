/*
 * Supplies random bytes through one lazily created, synchronized singleton. Each nextBytes call
 * builds a new SHA1PRNG generator, so no generator output state carries between calls; only the
 * stored seed copy is shared.
 */
package com.rsa.securidlib.android.crypto;

import com.rsa.core.error.RandomGenerationException;
import com.rsa.core.random.RandomSource;
import com.rsa.crypto.CryptoException;

import java.security.SecureRandom;

public class SecureRandomSource implements RandomSource {

    private static SecureRandomSource instance = null;

    // Private constructor ensures a single instance.
    private SecureRandomSource() {}

    // Entropy given to seed(), added to each generator after it has seeded itself.
    private byte[] entropy = null;

    public static synchronized SecureRandomSource getInstance() {
        if (instance == null) instance = new SecureRandomSource();

        return instance;
    }

    @Override
    public void nextBytes(byte[] out) throws RandomGenerationException {

        if (out == null || out.length == 0)
            return;

        try {

            SecureRandom sr = SecureRandom.getInstance("SHA1PRNG");
            if (entropy != null) {
                // Drawing one byte before setSeed forces self-seeding first; seeding earlier would
                // make output depend only on the stored entropy.
                sr.nextBytes(new byte[1]);
                sr.setSeed(entropy);
            }

            sr.nextBytes(out);

        } catch (Exception e) {
            throw new RandomGenerationException();
        }
    }

    @Override
    public void seed(byte[] seedValue) throws CryptoException {
        if (seedValue == null)
            throw new CryptoException();
        // Cloning stops later changes to the caller's array from altering stored entropy; each
        // call replaces the previous value.
        entropy = seedValue.clone();
    }
}
