/*
 * Enum with a single constant, NoPadding.
 */
package com.rsa.securidlib.sdtid;

public enum PaddingMode {
	NoPadding	
}
