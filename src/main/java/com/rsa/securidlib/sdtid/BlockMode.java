/*
 * Constants naming the CBC, CTR and ECB block modes of operation.
 */
package com.rsa.securidlib.sdtid;

public enum BlockMode {
	CBC,
	CTR,
	ECB
}
