/*
 * Derives a transaction key from the seed and serial at KEY_TIME and encrypts the data under it
 * with a random IV. It then writes the XML elements and computes a MAC over a flattened copy of
 * the same elements. make is the only entry point, and hex formats every binary field.
 */
package com.rsa.securidlib.android.tdp;

import com.rsa.securidlib.core.MacCalculator;
import com.rsa.securidlib.core.SharedOtpKey;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes transaction data packages for tests and tries: the data encrypted (AES-CTR) under the
 * token's key for the key time, and the package MACed as TdpParser checks it (its elements in
 * order, each name around its text, inside p:TransactionPackage, padded to blocks).
 */
public class TdpMaker {
	/**
	 * Used both to derive the key and as the p:KeyTime text, so a reader that derives the key from
	 * that element gets the same key.
	 */
	public static final String KEY_TIME = "2026-12-19T02:00:00Z";

	public static String make(byte[] seed, String serial, String payloadName, String data) throws Exception {
		SharedOtpKey key = new SharedOtpKey(seed, serial);
		Date keyDate = Date.from(java.time.Instant.parse(KEY_TIME));
		byte[] tdk = key.deriveKey(keyDate);
		// A fresh random IV per call means two packages for the same data never share ciphertext.
		byte[] iv = new byte[16];
		new java.security.SecureRandom().nextBytes(iv);
		Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
		ctr.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tdk, "AES"), new IvParameterSpec(iv));
		// The order here is the order of both the XML and the MAC input; changing it on one side
		// alone would break the MAC check.
		String[][] parts = { { "p:SerialNumber", serial }, { "p:KeyTime", KEY_TIME },
				{ "p:InitializationVector", hex(iv) },
				{ "p:EncryptedTransactionData", hex(ctr.doFinal(data.getBytes(StandardCharsets.UTF_8))) },
				{ "p:PayloadName", payloadName } };
		// The MAC input is names and texts run together without brackets, e.g.
		// "p:SerialNumber000123456789p:SerialNumber", wrapped in "p:TransactionPackage" at both
		// ends.
		StringBuilder macked = new StringBuilder("p:TransactionPackage");
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<p:TransactionDataPayload xmlns:p=\"urn:example:tdp\" version=\"1.0\">\n<p:TransactionPackage>\n");
		for (String[] part : parts) {
			macked.append(part[0]).append(part[1]).append(part[0]);
			xml.append('<').append(part[0]).append('>').append(part[1]).append("</").append(part[0]).append(">\n");
		}
		macked.append("p:TransactionPackage");
		// Padding goes through TdpParser.padToBlocks so the MAC is taken over exactly the blocks
		// the parser builds.
		byte[] mac = new MacCalculator(key.getCipherProvider(), null)
				.compute(TdpParser.padToBlocks(macked.toString().getBytes(StandardCharsets.UTF_8)), tdk);
		return xml.append("<p:MAC>").append(hex(mac)).append("</p:MAC>\n</p:TransactionPackage>\n</p:TransactionDataPayload>\n").toString();
	}

	/**
	 * Two lowercase hex digits per byte, negative bytes included: byte -1 gives "ff", so 16 bytes
	 * become 32 characters.
	 */
	public static String hex(byte[] bytes) {
		StringBuilder text = new StringBuilder();
		for (byte b : bytes)
			text.append(String.format("%02x", b));
		return text.toString();
	}
}
