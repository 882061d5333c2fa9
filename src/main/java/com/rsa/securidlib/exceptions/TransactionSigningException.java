package com.rsa.securidlib.exceptions;

/**
 * Checked exception type for failures raised during transaction signing.
 */
public class TransactionSigningException extends SecurIDLibException {
	private String message;
	public TransactionSigningException(){
		super();
	}
	public TransactionSigningException(String message){
		this.message = message;
	}
}
