/*
 * CTKIPException subtype with an optional message; adds no state of its own.
 */
package com.rsa.ctkip.exceptions;

public class CtkipOpenConnectionException extends CTKIPException {
	public CtkipOpenConnectionException() {
		super();
	}

	public CtkipOpenConnectionException(String message) {
		super(message);
	}
}
