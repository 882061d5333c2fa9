package com.rsa.jsafe.provider;

import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.prng.SP800SecureRandom;
import org.bouncycastle.crypto.prng.SP800SecureRandomBuilder;

/**
 * Stand-in for the toolkit's JCE provider "JsafeJCE" (ProviderHolder creates it). It serves what
 * the code asks of that provider by handing on to BouncyCastle: AES in ECB, CBC and CTR with
 * NoPadding and PKCS5Padding, HmacSHA256, and SecureRandom CTRDRBG128 (an SP 800-90A CTR_DRBG
 * over AES-128).
 */
public final class JsafeJCE extends Provider {

    @SuppressWarnings("deprecation")
    public JsafeJCE() {
        super("JsafeJCE", 1.0, "JsafeJCE stand-in over BouncyCastle");
        put("Cipher.AES", "org.bouncycastle.jcajce.provider.symmetric.AES$ECB");
        put("Cipher.AES SupportedModes", "ECB|CBC|CTR");
        put("Cipher.AES SupportedPaddings", "NOPADDING|PKCS5PADDING");
        put("Mac.HmacSHA256", "org.bouncycastle.jcajce.provider.digest.SHA256$HashMac");
        put("SecureRandom.CTRDRBG128", CtrDrbg128.class.getName());
    }

    /**
     * CTR_DRBG with AES-128, seeded from the platform's default SecureRandom.
     */
    public static final class CtrDrbg128 extends SecureRandomSpi {
        private final SecureRandom entropy = new SecureRandom();
        private final SP800SecureRandom drbg = new SP800SecureRandomBuilder(entropy, false)
                .setSecurityStrength(128).setEntropyBitsRequired(128)
                .buildCTR(AESEngine.newInstance(), 128, entropy.generateSeed(8), false);

        @Override
        protected void engineSetSeed(byte[] seed) {
            drbg.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            drbg.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return entropy.generateSeed(numBytes);
        }
    }
}
