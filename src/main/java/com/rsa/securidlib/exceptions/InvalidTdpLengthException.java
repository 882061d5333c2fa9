/*
 * Extends InvalidParameterException, so a catch of that type also catches this one.
 */
package com.rsa.securidlib.exceptions;

public class InvalidTdpLengthException extends InvalidParameterException {
	public InvalidTdpLengthException() {
		super();
	}

	public InvalidTdpLengthException(String message) {
		super(message);
	}
}
