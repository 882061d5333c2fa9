/*
 * Plain SecurIDLibException subtype; both constructors just pass to the superclass, the message
 * being optional.
 */
package com.rsa.securidlib.exceptions;

public class CryptoInitializationException extends SecurIDLibException {
	public CryptoInitializationException() {
		super();
	}

	public CryptoInitializationException(String message) {
		super(message);
	}
}
