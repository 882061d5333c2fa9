/*
 * CTKIPException subtype; callers may catch it alone or as CTKIPException.
 */
package com.rsa.ctkip.exceptions;

public class CtkipInvalidUrlLengthException extends CTKIPException {
	public CtkipInvalidUrlLengthException() {
		super();
	}

	public CtkipInvalidUrlLengthException(String message) {
		super(message);
	}
}
