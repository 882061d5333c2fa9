/*
 * Encrypts a stream of bytes in CBC fashion and keeps only the last ciphertext block, which
 * doFinal returns. Callers construct it with a CipherProvider, call init with a key and IV, feed
 * data through update in chunks of any size, then call doFinal. update holds back up to one full
 * block in buffer, so the final block, even when complete, is encrypted only in doFinal, which
 * zero-fills a partial block first. The iv field carries the chaining value between calls; reset
 * zeroes it and the buffers but keeps the key.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public final class ChainingEncryptor {
	private CipherProvider provider;
	private BlockCipher cipher;
	/**
	 * Chaining value: a copy of the init IV at first, then each block's ciphertext, XORed into the
	 * next block.
	 */
	private byte[] iv = null;
	/**
	 * Block being filled with plaintext; after each encryption it holds that block's ciphertext.
	 */
	private byte[] buffer = null;
	private byte[] output = null;
	/**
	 * Set by init; update and doFinal throw EncryptFailException until then, and reset leaves it
	 * set.
	 */
	private boolean initialized = false;
	/**
	 * Bytes at the start of buffer that hold data not yet encrypted, from 0 up to the block size
	 * inclusive.
	 */
	private int bufferedCount;

	public ChainingEncryptor(CipherProvider provider)
			throws InvalidParameterException {
		int blockSize;
		if (provider == null) {
			throw new InvalidParameterException();
		} else {
			// All three arrays take the provider's block size, which init also requires of the key
			// and IV.
			blockSize = provider.getBlockSize();
			iv = new byte[blockSize];
			buffer = new byte[blockSize];
			output = new byte[blockSize];
			this.provider = provider;
		}
	}

	/**
	 * Copies up to length bytes from src at srcOff into dest at destOff, never past the end of
	 * either array. If src holds fewer than length bytes after srcOff, the target range (capped at
	 * the end of dest) is zeroed first, so the shortfall reads as zeros; e.g. 16-byte dest,
	 * destOff 4, a 3-byte src and length 12 zero bytes 4 to 15, then put src into 4 to 6.
	 */
	private void copyPadded(byte[] dest, int destOff, byte[] src, int srcOff,
			int length) {
		final int destLength = dest.length;
		final int srcLength = src.length;
		int destRemaining = destLength - destOff;
		int srcRemainingData = srcLength - srcOff;
		int maxToCopy = destRemaining;
		if (maxToCopy > srcRemainingData) {
			maxToCopy = srcRemainingData;
		}
		if (maxToCopy > length) {
			maxToCopy = length;
		}
		// zero-fill the destination when the source cannot supply all requested bytes
		if (length > srcRemainingData) {
			if (length > destRemaining) {
				length = destRemaining;
			}

			for (int i = 0; i < length; i++) {
				dest[i + destOff] = 0;
			}
		}
		for (int i = 0; i < maxToCopy; i++) {
			dest[i + destOff] = src[i + srcOff];
		}

	}

	private void xorInto(byte[] dest, byte[] src, int length) {
		for (int idx = 0; idx < length; idx++) {
			dest[idx] ^= src[idx];
		}
	}

	/**
	 * Clears the chaining value, buffers and count, but keeps the cipher and initialized flag, so
	 * later updates chain from an all-zero IV under the same key.
	 */
	public void reset() {
		int blockSize = provider.getBlockSize();

		for (int i = blockSize - 1; i >= 0; --i) {
			iv[i] = 0;
			buffer[i] = 0;
			output[i] = 0;
		}
		bufferedCount = 0;
	}

	public void update(byte[] data, int length) throws EncryptFailException,
			InvalidParameterException {
		if (data == null) {
			throw new InvalidParameterException();
		} else if (!initialized || length < 0) {
			throw new EncryptFailException();
		}
		// remaining counts buffered plus new bytes. With 16-byte blocks, 4 buffered and length 30:
		// remaining is 34; the loop encrypts the 4 buffered bytes plus 12 new ones, then the next
		// 16, leaving 2 bytes buffered at offsets 0 and 1.
		int remaining = length + bufferedCount;
		int blockSize = provider.getBlockSize();
		int index = 0;
		// Strict > leaves an exactly full block buffered for doFinal; 16 bytes into an empty
		// 16-byte buffer end with bufferedCount 16 and no encryption.
		while (remaining > blockSize) {
			int numBytesToEncrypt = blockSize - bufferedCount;
			copyPadded(buffer, bufferedCount, data, index, numBytesToEncrypt);
			// CBC
			xorInto(buffer, iv, blockSize);
			output = cipher.encrypt(buffer);
			System.arraycopy(output, 0, buffer, 0, blockSize);
			// end CBC
			index += numBytesToEncrypt;
			bufferedCount = 0;
			remaining -= blockSize;
			// CBC
			System.arraycopy(buffer, 0, iv, 0, blockSize);
		}
		if (remaining > 0) {
			// remaining is at most one block here; the new bytes go after those already buffered.
			copyPadded(this.buffer, bufferedCount, data, index, remaining - bufferedCount);
			bufferedCount = remaining;
		}
	}

	/**
	 * Key and IV must both be exactly one block long; the IV is copied into the field, and pending
	 * buffered bytes are discarded.
	 */
	public void init(byte[] key, byte[] iv) throws EncryptFailException,
			InvalidParameterException {
		if (key == null || iv == null) {
			throw new InvalidParameterException();
		} else {
			int blockSize = provider.getBlockSize();
			if (key.length != blockSize || iv.length != blockSize) {
				throw new InvalidParameterException();
			}
			bufferedCount = 0;
			System.arraycopy(iv, 0, this.iv, 0, blockSize);
			cipher = provider.createEncryptor(key);
			initialized = true;
		}
	}

	public byte[] doFinal() throws EncryptFailException,
			InvalidParameterException {
		if (!initialized) {
			throw new EncryptFailException();
		}
		int blockSize = provider.getBlockSize();
		// A partial block is padded with zeros before its final CBC step; with nothing buffered,
		// the previous ciphertext in buffer is returned as it stands.
		if (bufferedCount > 0) {
			for (int i = bufferedCount; i < blockSize; i++) {
				this.buffer[i] = 0;
			}
			// CBC
			xorInto(buffer, iv, blockSize);
			// end CBC
			this.output = cipher.encrypt(buffer);
			System.arraycopy(this.output, 0, this.buffer, 0, blockSize);
		}
		// Returns the internal array itself, so a later update, init or reset changes what the
		// caller holds.
		return buffer;
	}
}
