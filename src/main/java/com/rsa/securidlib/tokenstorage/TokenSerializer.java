package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.DeserializationException;

/**
 * Frames a token's second-form metadata (TokenMetadata.serializeV2) for hashing: its length
 * in four bytes, then the bytes. Data that is not of the second form is refused.
 */
public class TokenSerializer {

	static final int VERSION_2 = 2;

	private byte[] data;

	public TokenSerializer(byte[] serializedV2) throws DeserializationException {
		if (serializedV2 == null || serializedV2.length == 0 || serializedV2[0] != VERSION_2)
			throw new DeserializationException();
		data = serializedV2.clone();
	}

	public byte[] serialize() {
		byte[] out = new byte[4 + data.length];
		for (int i = 0; i < 4; i++)
			out[i] = (byte) (data.length >>> (24 - 8 * i));
		System.arraycopy(data, 0, out, 4, data.length);
		return out;
	}
}
