/*
 * Declared by TokenStorage.addToken; a SecurIDLibException subtype with only an optional message.
 */
package com.rsa.securidlib.exceptions;

public class DeviceIDInaccessibleException extends SecurIDLibException {
	public DeviceIDInaccessibleException() {
		super();
	}

	public DeviceIDInaccessibleException(String message) {
		super(message);
	}
}
