/*
 * Subclass of SecurIDLibException whose two constructors simply forward to the superclass.
 */
package com.rsa.securidlib.exceptions;

public class TransactionSigningException extends SecurIDLibException {
	public TransactionSigningException(){
		super();
	}
	public TransactionSigningException(String message){
		super(message);
	}
}
