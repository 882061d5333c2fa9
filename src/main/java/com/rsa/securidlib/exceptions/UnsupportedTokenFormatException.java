/*
 * A SecurIDLibException subtype; its two constructors pass an optional message straight to the
 * superclass.
 */
package com.rsa.securidlib.exceptions;

public class UnsupportedTokenFormatException extends SecurIDLibException {
	public UnsupportedTokenFormatException() {
		super();
	}

	public UnsupportedTokenFormatException(String message) {
		super(message);
	}
}
