/*
 * TokenMetadata.write throws it for a null serial number or for an IOException from its stream.
 */
package com.rsa.securidlib.exceptions;

public class SerializationException extends SecurIDLibException {
	public SerializationException() {
		super();
	}

	public SerializationException(String message) {
		super(message);
	}
}
