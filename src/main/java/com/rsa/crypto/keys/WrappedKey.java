/*
 * Bundles other cipher parameters with an RsaKey as a single CipherParams value; the constructor
 * sets both, neither is checked.
 */
package com.rsa.crypto.keys;

import com.rsa.crypto.engine.CipherParams;
import com.rsa.crypto.key.RsaKey;

public class WrappedKey implements CipherParams {

	private CipherParams params;
	private RsaKey key;
	
	public WrappedKey(CipherParams params, RsaKey key)
	{
		this.key = key;
		this.params = params;
	}

	public RsaKey getKey()
	{
		return key;
	}

	public CipherParams getParams()
	{
		return params;
	}
}
