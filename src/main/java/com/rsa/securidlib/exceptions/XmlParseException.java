/*
 * TokenDecoder throws it when an encoding is unsupported or a Base64 value does not decode.
 */
package com.rsa.securidlib.exceptions;

public class XmlParseException extends SecurIDLibException {
	public XmlParseException() {
		super();
	}

	public XmlParseException(String message) {
		super(message);
	}
}
