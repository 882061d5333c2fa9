/*
 * Subtype of SecurIDLibException with no added state, only an optional message.
 */
package com.rsa.securidlib.exceptions;

public class DatabaseException extends SecurIDLibException {
	public DatabaseException() {
		super();
	}

	public DatabaseException(String message) {
		super(message);
	}
}
