/*
 * CTKIPException subtype; both constructors just pass through, the second with a message.
 */
package com.rsa.ctkip.exceptions;

public class CtkipInvalidActivationCodeLengthException extends CTKIPException {
	public CtkipInvalidActivationCodeLengthException() {
		super();
	}

	public CtkipInvalidActivationCodeLengthException(String message) {
		super(message);
	}
}
