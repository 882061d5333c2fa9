/*
 * Thrown by TokenDecoder.verifyPassword when the header MAC does not match; the message is
 * optional.
 */
package com.rsa.securidlib.exceptions;

public class DecryptFailException extends SecurIDLibException {
	public DecryptFailException() {
		super();
	}

	public DecryptFailException(String message) {
		super(message);
	}
}
