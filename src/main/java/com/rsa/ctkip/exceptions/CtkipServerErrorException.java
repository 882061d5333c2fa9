/*
 * CTKIPException subtype; also caught by any SecurIDLibException handler.
 */
package com.rsa.ctkip.exceptions;

public class CtkipServerErrorException extends CTKIPException {
	public CtkipServerErrorException() {
		super();
	}

	public CtkipServerErrorException(String message) {
		super(message);
	}
}
