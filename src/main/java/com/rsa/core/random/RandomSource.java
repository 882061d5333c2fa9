package com.rsa.core.random;

import com.rsa.core.error.RandomGenerationException;
import com.rsa.crypto.CryptoException;

/**
 * A source of random bytes.
 */
public interface RandomSource {

	void nextBytes(byte[] output) throws RandomGenerationException;

	/** Adds entropy to the source. */
	void seed(byte[] entropy) throws CryptoException;
}
