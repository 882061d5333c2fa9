package com.rsa.ctkip.protocol;

/**
 * 
 * This class provides the interface for the Key Derivation function
 *
 */
public abstract class KeyDerivation {
	abstract public int getKeyLength();
	abstract public void deriveKey(byte[] input, byte[] output);

}
