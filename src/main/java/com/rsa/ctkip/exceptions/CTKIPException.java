/*
 * Base of the CT-KIP errors, itself a SecurIDLibException for library callers.
 */
package com.rsa.ctkip.exceptions;

public class CTKIPException extends com.rsa.securidlib.exceptions.SecurIDLibException {
	public CTKIPException() {
		super();
	}

	public CTKIPException(String message) {
		super(message);
	}
}
