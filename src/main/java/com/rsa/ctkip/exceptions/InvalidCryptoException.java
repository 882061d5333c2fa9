/*
 * CTKIPException subtype; both constructors just defer to the superclass.
 */
package com.rsa.ctkip.exceptions;

public class InvalidCryptoException extends CTKIPException {
	public InvalidCryptoException() {
		super();
	}

	public InvalidCryptoException(String message) {
		super(message);
	}
}
