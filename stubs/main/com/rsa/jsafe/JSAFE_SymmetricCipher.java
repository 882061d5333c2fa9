/*
 * Stand-in for the toolkit's JSAFE_SymmetricCipher ("AES/CBC/PKCS5Padding" and the like), handing on
 * to the JDK's Cipher.
 */
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Hands each call on to one JDK Cipher from the default providers; the device name is only
 * checked, and only decryption is offered.
 */
public class JSAFE_SymmetricCipher {
	private final Cipher cipher;
	private byte[] iv;

	private JSAFE_SymmetricCipher(Cipher cipher) {
		this.cipher = cipher;
	}

	public static JSAFE_SymmetricCipher getInstance(String transformation, String device)
			throws GeneralSecurityException {
		JSAFE_Names.checkDevice(device);
		return new JSAFE_SymmetricCipher(Cipher.getInstance(transformation));
	}

	public void setIV(byte[] data, int offset, int length) throws JSAFE_InvalidParameterException {
		if (length != cipher.getBlockSize()) {
			throw new JSAFE_InvalidParameterException("IV of " + length + " bytes");
		}
		iv = Arrays.copyOfRange(data, offset, offset + length);
	}

	public void decryptInit(JSAFE_SecretKey key) throws GeneralSecurityException {
		String algorithm = cipher.getAlgorithm().split("/")[0];
		if (iv == null) {
			cipher.init(Cipher.DECRYPT_MODE, key.toKeySpec(algorithm));
		} else {
			cipher.init(Cipher.DECRYPT_MODE, key.toKeySpec(algorithm), new IvParameterSpec(iv));
		}
	}

	public int decryptUpdate(byte[] input, int inputOffset, int length, byte[] output,
			int outputOffset) throws GeneralSecurityException {
		return cipher.update(input, inputOffset, length, output, outputOffset);
	}

	public int decryptFinal(byte[] output, int outputOffset) throws GeneralSecurityException {
		return cipher.doFinal(output, outputOffset);
	}

	/**
	 * Zeroes only the copied IV; the Cipher and the key it was started with are left as they are.
	 */
	public void clearSensitiveData() {
		if (iv != null) {
			Arrays.fill(iv, (byte) 0);
		}
	}
}
