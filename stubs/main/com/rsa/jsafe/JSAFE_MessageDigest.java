/*
 * Stand-in for the toolkit's JSAFE_MessageDigest, handing on to the JDK's MessageDigest.
 */
package com.rsa.jsafe;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class JSAFE_MessageDigest {
	private final MessageDigest digest;

	private JSAFE_MessageDigest(MessageDigest digest) {
		this.digest = digest;
	}

	public static JSAFE_MessageDigest getInstance(String algorithm, String device)
			throws NoSuchAlgorithmException {
		JSAFE_Names.checkDevice(device);
		return new JSAFE_MessageDigest(MessageDigest.getInstance(JSAFE_Names.digest(algorithm)));
	}

	public void digestInit() {
		digest.reset();
	}

	public void digestUpdate(byte[] data, int offset, int length) {
		digest.update(data, offset, length);
	}

	public byte[] digestFinal() {
		return digest.digest();
	}

	public void clearSensitiveData() {
		digest.reset();
	}
}
