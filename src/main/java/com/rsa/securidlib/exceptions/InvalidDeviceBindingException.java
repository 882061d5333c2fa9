/*
 * Checked exception that adds nothing to SecurIDLibException beyond an optional message.
 */
package com.rsa.securidlib.exceptions;

public class InvalidDeviceBindingException extends SecurIDLibException {
	public InvalidDeviceBindingException() {
		super();
	}

	public InvalidDeviceBindingException(String message) {
		super(message);
	}
}
