/*
 * Thrown for null importer arguments, a missing file key or a missing document;
 * InvalidTdpLengthException extends it.
 */
package com.rsa.securidlib.exceptions;

public class InvalidParameterException extends SecurIDLibException {
	public InvalidParameterException() {
		super();
	}

	public InvalidParameterException(String message) {
		super(message);
	}
}
