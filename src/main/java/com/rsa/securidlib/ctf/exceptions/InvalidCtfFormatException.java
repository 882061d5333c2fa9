/*
 * Checked exception adding no state to SecurIDLibException; it carries only an optional message.
 */
package com.rsa.securidlib.ctf.exceptions;

public class InvalidCtfFormatException extends com.rsa.securidlib.exceptions.SecurIDLibException {
	public InvalidCtfFormatException() {
		super();
	}

	public InvalidCtfFormatException(String message) {
		super(message);
	}
}
