/*
 * A SecurIDLibException subtype for bad input, built with or without a message.
 */
package com.rsa.securidlib.crypto.exceptions;

public class InvalidInputException extends com.rsa.securidlib.exceptions.SecurIDLibException {
	public InvalidInputException() {
		super();
	}

	public InvalidInputException(String message) {
		super(message);
	}
}
