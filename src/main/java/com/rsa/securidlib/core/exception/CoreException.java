/*
 * An exception of the SecurIDLibException kind, made with or without a message.
 */
package com.rsa.securidlib.core.exception;

public class CoreException extends com.rsa.securidlib.exceptions.SecurIDLibException {
	public CoreException() {
		super();
	}

	public CoreException(String message) {
		super(message);
	}
}
