/*
 * Adapts the shared RsaEngine and SecureRandomSource singletons to the ctkip CryptoProvider
 * interface. initialize seeds the random source from caller entropy, and encrypt hands an RSA
 * public-key operation to the engine together with that random source. Seeding is skipped for null
 * or empty entropy, and the provider always reports itself available.
 */
package com.rsa.securidlib.android.session;

import com.rsa.core.error.RandomGenerationException;
import com.rsa.crypto.RsaEngine;
import com.rsa.crypto.CryptoException;
import com.rsa.ctkip.client.CryptoProvider;
import com.rsa.math.bigint.BigNumber;
import com.rsa.securidlib.android.crypto.SecureRandomSource;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public class SessionCrypto implements CryptoProvider {

    private RsaEngine rsaEngine = RsaEngine.getInstance();
    private SecureRandomSource random = SecureRandomSource.getInstance();

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public void initialize(byte[] entropy) throws EncryptFailException {
        if ((entropy != null) && (entropy.length != 0)) {
            try {
                random.seed(entropy);
                // Overwrites the caller's entropy array in place, so after return it holds the
                // generated bytes rather than the seed input.
                random.nextBytes(entropy); // the client nonce: fresh random bytes
            } catch (CryptoException | RandomGenerationException e) {
                // Seeding and generation failures are both reported as EncryptFailException.
                throw new EncryptFailException();
            }
        }
        return;
    }

    @Override
    public byte[] encrypt(byte[] messageHash, BigNumber rsaPublicComponent, BigNumber rsaModulus) throws InvalidParameterException {

        if ((messageHash == null) || (rsaPublicComponent == null) || (rsaModulus == null)) {
            throw new InvalidParameterException();
        }

        return this.rsaEngine.encrypt(messageHash, rsaPublicComponent, rsaModulus, this.random);
    }
}
