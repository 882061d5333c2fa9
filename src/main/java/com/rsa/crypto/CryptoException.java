/*
 * Checked error of key builders and device calls, optionally carrying a message.
 */
package com.rsa.crypto;

public class CryptoException extends Exception {
	public CryptoException() {
		super();
	}

	public CryptoException(String message) {
		super(message);
	}
}
