/*
 * SecurIDLibException subtype that adds nothing: one constructor takes a message, the other none.
 */
package com.rsa.securidlib.ctf.exceptions;

public class CtfTypoChecksumException extends com.rsa.securidlib.exceptions.SecurIDLibException {
	public CtfTypoChecksumException() {
		super();
	}

	public CtfTypoChecksumException(String message) {
		super(message);
	}
}
