/*
 * A SecurIDLibException subtype for key errors, built with or without a message.
 */
package com.rsa.securidlib.crypto.exceptions;

public class CipherKeyException extends com.rsa.securidlib.exceptions.SecurIDLibException {
	public CipherKeyException() {
		super();
	}

	public CipherKeyException(String message) {
		super(message);
	}
}
