package com.rsa.ctkip.protocol;

import java.util.Base64;

/**
 * Base64 (xsd:base64Binary) of the binary values that CT-KIP messages carry.
 */
public class KipCrypto {

	/**
	 * Decodes Base64 text; line breaks are skipped.
	 * 
	 * @return the bytes, null if the text is not Base64
	 */
	public static byte[] decode(String text) {
		try {
			return Base64.getMimeDecoder().decode(text);
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}

	/**
	 * Encodes data as Base64 on one line, in the standard alphabet with padding: the one form of
	 * xsd:base64Binary, whatever the caller's options.
	 */
	public static String encode(byte[] data, int options) {
		return Base64.getEncoder().encodeToString(data);
	}
}
