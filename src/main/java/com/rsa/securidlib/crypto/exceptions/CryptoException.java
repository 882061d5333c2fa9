/*
 * A SecurIDLibException subtype for general crypto errors, with or without a message.
 */
package com.rsa.securidlib.crypto.exceptions;

public class CryptoException extends com.rsa.securidlib.exceptions.SecurIDLibException {
	public CryptoException() {
		super();
	}

	public CryptoException(String message) {
		super(message);
	}
}
