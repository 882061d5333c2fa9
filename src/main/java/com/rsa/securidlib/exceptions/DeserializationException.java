/*
 * TokenSerializer's constructor throws it for null, empty or non-version-2 data; it adds no state.
 */
package com.rsa.securidlib.exceptions;

public class DeserializationException extends SecurIDLibException {
	public DeserializationException() {
		super();
	}

	public DeserializationException(String message) {
		super(message);
	}
}
