/*
 * SecurIDLibException subtype carrying only an optional message, with no other state.
 */
package com.rsa.securidlib.exceptions;

public class ExpiredTokenException extends SecurIDLibException {
	public ExpiredTokenException() {
		super();
	}

	public ExpiredTokenException(String message) {
		super(message);
	}
}
