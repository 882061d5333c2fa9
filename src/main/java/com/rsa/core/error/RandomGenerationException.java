package com.rsa.core.error;

/**
 * Thrown when no random bytes can be had.
 */
public class RandomGenerationException extends Exception {
	public RandomGenerationException() {
		super();
	}
}
