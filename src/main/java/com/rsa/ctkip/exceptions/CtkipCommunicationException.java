/*
 * CTKIPException subtype with an optional message, catchable apart from other CT-KIP errors.
 */
package com.rsa.ctkip.exceptions;

public class CtkipCommunicationException extends CTKIPException {
	public CtkipCommunicationException() {
		super();
	}

	public CtkipCommunicationException(String message) {
		super(message);
	}
}
