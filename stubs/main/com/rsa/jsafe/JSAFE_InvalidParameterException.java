/*
 * Stand-in for the toolkit's JSAFE_InvalidParameterException: key or IV data that the algorithm
 * cannot take. Thrown by the JSAFE_* stand-ins in this package.
 */
package com.rsa.jsafe;

public class JSAFE_InvalidParameterException extends Exception {
	public JSAFE_InvalidParameterException(String message) {
		super(message);
	}
}
