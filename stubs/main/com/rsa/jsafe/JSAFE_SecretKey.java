/*
 * Stand-in for the toolkit's JSAFE_SecretKey: holds secret key bytes for JSAFE_SymmetricCipher and
 * JSAFE_MAC. Device "Java" is the JDK's providers.
 */
package com.rsa.jsafe;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

public class JSAFE_SecretKey {
	private final String algorithm;
	private byte[] keyData;

	JSAFE_SecretKey(String algorithm) {
		this.algorithm = algorithm;
	}

	public static JSAFE_SecretKey getInstance(String algorithm, String device)
			throws NoSuchAlgorithmException {
		JSAFE_Names.checkDevice(device);
		return new JSAFE_SecretKey(algorithm);
	}

	public void setSecretKeyData(byte[] data, int offset, int length)
			throws JSAFE_InvalidParameterException {
		if ("AES".equals(algorithm) && length != 16 && length != 24 && length != 32) {
			throw new JSAFE_InvalidParameterException("AES key of " + length + " bytes");
		}
		keyData = Arrays.copyOfRange(data, offset, offset + length);
	}

	SecretKeySpec toKeySpec(String jdkAlgorithm) {
		return new SecretKeySpec(keyData, jdkAlgorithm);
	}

	public void clearSensitiveData() {
		if (keyData != null) {
			Arrays.fill(keyData, (byte) 0);
		}
	}
}
