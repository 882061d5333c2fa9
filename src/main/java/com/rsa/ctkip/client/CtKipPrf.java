package com.rsa.ctkip.client;

import com.rsa.ctkip.exceptions.CTKIPException;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The CT-KIP pseudorandom function CT-KIP-PRF-AES of RFC 4758 (appendix D), and the token key and
 * the MACs of a CT-KIP exchange computed with it.
 */
public class CtKipPrf {

	/**
	 * MAC of a ServerHello: PRF(key, "MAC 1 computation" || R_C || R_S).
	 */
	public static byte[] computeHelloMac(byte[] clientNonce, byte[] serverNonce, byte[] key,
			int length, String algorithm) throws CTKIPException {
		return prf(key, join("MAC 1 computation", clientNonce, serverNonce), length, algorithm);
	}

	/**
	 * Token key: PRF(R_C, "Key generation" || k || R_S), k the server's key that R_C was
	 * encrypted with (its modulus).
	 */
	public static byte[] deriveKey(byte[] clientNonce, byte[] serverNonce, byte[] serverKey,
			int length, String algorithm) throws CTKIPException {
		return prf(clientNonce, join("Key generation", serverKey, serverNonce), length, algorithm);
	}

	/**
	 * MAC of a ServerFinished: PRF(K_TOKEN, "MAC 2 computation" || R_C).
	 */
	public static byte[] computeFinishedMac(byte[] clientNonce, byte[] key, int length,
			String algorithm) throws CTKIPException {
		return prf(key, join("MAC 2 computation", clientNonce), length, algorithm);
	}

	private static byte[] join(String label, byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(label.getBytes(), 0, label.length());
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	/**
	 * CT-KIP-PRF-AES(k, s, dsLen): blocks CT-KIP-MAC(k, s || INT(i)) for i = 1, 2, ..., cut to
	 * dsLen bytes.
	 */
	private static byte[] prf(byte[] key, byte[] s, int dsLen, String algorithm) throws CTKIPException {
		if (!algorithm.endsWith("#ct-kip-prf-aes")) {
			throw new CTKIPException();
		}
		byte[] out = new byte[dsLen];
		byte[] input = new byte[s.length + 4];
		System.arraycopy(s, 0, input, 0, s.length);
		for (int i = 1; (i - 1) * 16 < dsLen; i++) {
			for (int j = 0; j < 4; j++) {
				input[s.length + j] = (byte) (i >>> (24 - 8 * j));
			}
			byte[] block = mac(key, input);
			System.arraycopy(block, 0, out, (i - 1) * 16, Math.min(16, dsLen - (i - 1) * 16));
		}
		return out;
	}

	/**
	 * CT-KIP-MAC(k, M): AES CBC-MAC with a zero IV over M || 1 || 0* || the bit length of M in
	 * 64 bits, padded to whole blocks.
	 */
	private static byte[] mac(byte[] key, byte[] m) throws CTKIPException {
		byte[] padded = new byte[(m.length + 9 + 15) / 16 * 16];
		System.arraycopy(m, 0, padded, 0, m.length);
		padded[m.length] = (byte) 0x80;
		long bits = (long) m.length * 8;
		for (int j = 0; j < 8; j++) {
			padded[padded.length - 1 - j] = (byte) (bits >>> (8 * j));
		}
		try {
			Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
			aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
			byte[] chain = aes.doFinal(padded);
			byte[] result = new byte[16];
			System.arraycopy(chain, chain.length - 16, result, 0, 16);
			return result;
		} catch (GeneralSecurityException ex) {
			throw new CTKIPException();
		}
	}
}
