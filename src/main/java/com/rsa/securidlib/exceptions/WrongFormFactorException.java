/*
 * Checked exception with no state of its own beyond the optional message it passes up.
 */
package com.rsa.securidlib.exceptions;

public class WrongFormFactorException extends SecurIDLibException {
	public WrongFormFactorException() {
		super();
	}

	public WrongFormFactorException(String message) {
		super(message);
	}
}
