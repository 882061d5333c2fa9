/*
 * Stand-in for the toolkit's JSAFE_MAC ("HMAC/<digest>"), handing on to the JDK's Mac.
 */
package com.rsa.jsafe;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Mac;

public class JSAFE_MAC {
	private final Mac mac;

	private JSAFE_MAC(Mac mac) {
		this.mac = mac;
	}

	public static JSAFE_MAC getInstance(String algorithm, String device)
			throws NoSuchAlgorithmException {
		JSAFE_Names.checkDevice(device);
		return new JSAFE_MAC(Mac.getInstance(JSAFE_Names.mac(algorithm)));
	}

	public JSAFE_SecretKey getBlankKey() {
		return new JSAFE_SecretKey(mac.getAlgorithm());
	}

	public int getMACSize() {
		return mac.getMacLength();
	}

	/** The random source is not needed by HMAC. */
	public void macInit(JSAFE_SecretKey key, SecureRandom random) throws GeneralSecurityException {
		mac.init(key.toKeySpec(mac.getAlgorithm()));
	}

	public void macUpdate(byte[] data, int offset, int length) {
		mac.update(data, offset, length);
	}

	public int macFinal(byte[] output, int offset) throws GeneralSecurityException {
		mac.doFinal(output, offset);
		return mac.getMacLength();
	}

	public void clearSensitiveData() {
		mac.reset();
	}
}
