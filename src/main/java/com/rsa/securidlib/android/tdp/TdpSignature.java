package com.rsa.securidlib.android.tdp;

import com.rsa.securidlib.core.MacCalculator;
import com.rsa.securidlib.core.SharedOtpKey;
import com.rsa.securidlib.crypto.OtpGenerator;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * The signature of a transaction: the MAC of the decrypted transaction data (padded to blocks as
 * the package is) under the token's key for the package's key time, whose first 8 bytes, read as
 * an unsigned number, give the token's number of digits, as a tokencode does; the generator joins
 * the PIN to it by the token's PIN type.
 */
public class TdpSignature {
	private String shortSignature;

	public TdpSignature(SharedOtpKey key, Date keyDate, byte[] transactionData,
			int digits, OtpGenerator generator, byte[] pin) throws SecurIDLibException {
		byte[] signingKey = key.deriveKey(keyDate);
		Vector blocks = TdpParser.padToBlocks(transactionData);
		byte[] mac = new MacCalculator(key.getCipherProvider(), null)
				.compute(blocks, signingKey);
		shortSignature = generator.withPin(OtpGenerator.toCode(mac, digits), pin);
		key.wipe(blocks);
		Arrays.fill(signingKey, (byte) 0);
		Arrays.fill(mac, (byte) 0);
	}

	public String getShortSignature() {
		return shortSignature;
	}
}
