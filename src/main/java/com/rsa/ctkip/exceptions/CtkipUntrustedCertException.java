/*
 * CTKIPException subtype with an optional message, distinguishable by catching this type.
 */
package com.rsa.ctkip.exceptions;

public class CtkipUntrustedCertException extends CTKIPException {
	public CtkipUntrustedCertException() {
		super();
	}

	public CtkipUntrustedCertException(String message) {
		super(message);
	}
}
