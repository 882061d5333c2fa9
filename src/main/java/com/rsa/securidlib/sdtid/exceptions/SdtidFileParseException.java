/*
 * SecurIDLibException subtype in the sdtid package, holding nothing but an optional message.
 */
package com.rsa.securidlib.sdtid.exceptions;

public class SdtidFileParseException extends com.rsa.securidlib.exceptions.SecurIDLibException {
	public SdtidFileParseException() {
		super();
	}

	public SdtidFileParseException(String message) {
		super(message);
	}
}
