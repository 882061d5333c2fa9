/*
 * TokenDecoder.verify throws it when the MAC of the token fields differs from TokenMAC;
 * TokenStorage.addToken declares it.
 */
package com.rsa.securidlib.exceptions;

public class TokenImportFailureException extends SecurIDLibException {
	public TokenImportFailureException() {
		super();
	}

	public TokenImportFailureException(String message) {
		super(message);
	}
}
