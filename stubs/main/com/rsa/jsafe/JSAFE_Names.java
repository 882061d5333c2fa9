/*
 * Part of the JSAFE_* stand-ins: maps the toolkit's algorithm names to the JDK's and accepts only
 * device "Java", the JDK's own providers.
 */
package com.rsa.jsafe;

import java.security.NoSuchAlgorithmException;

final class JSAFE_Names {
	private JSAFE_Names() {
	}

	static void checkDevice(String device) throws NoSuchAlgorithmException {
		if (!"Java".equals(device)) {
			throw new NoSuchAlgorithmException("device " + device);
		}
	}

	/** "SHA256" gives "SHA-256", "HMAC/SHA256" gives "HmacSHA256". */
	static String digest(String name) {
		return name.replaceFirst("^SHA(\\d)", "SHA-$1");
	}

	static String mac(String name) {
		return name.startsWith("HMAC/") ? "Hmac" + name.substring(5) : name;
	}
}
