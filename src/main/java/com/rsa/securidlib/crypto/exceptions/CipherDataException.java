/*
 * A SecurIDLibException subtype for cipher data errors, built with or without a message.
 */
package com.rsa.securidlib.crypto.exceptions;

public class CipherDataException extends com.rsa.securidlib.exceptions.SecurIDLibException {
	public CipherDataException() {
		super();
	}

	public CipherDataException(String message) {
		super(message);
	}
}
