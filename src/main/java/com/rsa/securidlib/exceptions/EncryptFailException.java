/*
 * Declared by BlockCipher.encrypt and by the MAC steps of TokenDecoder; it has no extra state.
 */
package com.rsa.securidlib.exceptions;

public class EncryptFailException extends SecurIDLibException {
	public EncryptFailException() {
		super();
	}

	public EncryptFailException(String message) {
		super(message);
	}
}
