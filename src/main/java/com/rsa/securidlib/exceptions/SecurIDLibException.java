/*
 * Root checked exception: every securidlib exception class here extends it, directly or through
 * InvalidParameterException.
 */
package com.rsa.securidlib.exceptions;

public class SecurIDLibException extends Exception {
	public SecurIDLibException() {
		super();
	}

	public SecurIDLibException(String message) {
		super(message);
	}
}
