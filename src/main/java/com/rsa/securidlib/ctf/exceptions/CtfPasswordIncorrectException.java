/*
 * Checked SecurIDLibException subtype with no fields of its own; the optional message is passed up
 * to the superclass.
 */
package com.rsa.securidlib.ctf.exceptions;

public class CtfPasswordIncorrectException extends com.rsa.securidlib.exceptions.SecurIDLibException {
	public CtfPasswordIncorrectException() {
		super();
	}

	public CtfPasswordIncorrectException(String message) {
		super(message);
	}
}
