package com.rsa.securidlib.ctf;

import com.rsa.crypto.jsafe.AesDecryptor;
import com.rsa.crypto.jsafe.HmacSha256;
import com.rsa.crypto.jsafe.Sha256Digest;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.secret.BitVector;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * The text coding and the cryptography of CTF records. The text is octal digits, 3 bits each, of
 * the record (see CtfSource) followed by 5 digits of typo check (the first 15 bits of BlockMac over
 * the record); spaces and dashes between groups are dropped. Hashes are SHA-256, MACs and key
 * derivations HMAC-SHA256, and the blob is AES-CBC with PKCS #5 padding.
 */
class CtfCrypto
{
	static final int RECORD_LENGTH = CtfLayout.getHeaderLength() + 176 + 32;
	static final int CHECK_BITS = 15;

	static String normalizeText(String p_text)
	{
		return p_text.replaceAll("[\\s-]", "");
	}

	static byte[] decodeText(String p_text)
		throws InvalidCtfFormatException, CtfTypoChecksumException, UnsupportedEncodingException
	{
		int dataBits = RECORD_LENGTH * 8;
		if ((p_text.length() * 3) != (dataBits + CHECK_BITS))
			throw new InvalidCtfFormatException();

		BitVector bits = CtfCodec.unpackBits(p_text.getBytes("US-ASCII"));
		byte[] record = bits.toBytes(0, dataBits);
		if (!CtfCodec.matchesTypoCheck(record, bits.toBytes(dataBits, CHECK_BITS)))
			throw new CtfTypoChecksumException();

		return record;
	}

	static byte[] concat(byte[] first, byte[] second)
	{
		byte[] both = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, both, first.length, second.length);
		return both;
	}

	/**
	 * SHA-256 of the salt followed by the data.
	 */
	static byte[] hashWithSalt(byte[] p_salt, byte[] p_data)
		throws InvalidParameterException, EncryptFailException
	{
		return new Sha256Digest().digest(concat(p_salt, p_data));
	}

	static byte[] derivePasswordHash(byte[] p_salt, byte[] p_pass_code, byte[] p_fingerprint)
		throws InvalidParameterException
	{
		try
		{
			return hashWithSalt(p_salt, concat(p_pass_code, p_fingerprint));
		}
		catch (EncryptFailException e)
		{
			throw new InvalidParameterException();
		}
	}

	static byte[] deriveMacKey(byte[] p_pass_code, byte[] p_salt, byte[] p_fingerprint)
		throws InvalidParameterException, DecryptFailException
	{
		return new HmacSha256().hmac(p_pass_code, concat(p_salt, p_fingerprint));
	}

	static byte[] deriveDecryptionKey(byte[] p_device_id, byte[] p_pass_code, byte[] p_fingerprint)
		throws InvalidParameterException, DecryptFailException
	{
		return new HmacSha256().hmac(p_pass_code, concat(p_device_id, p_fingerprint));
	}

	static byte[] computeHmac(byte[] p_data, int p_offset, int p_length, byte[] p_key)
		throws InvalidParameterException, DecryptFailException
	{
		return new HmacSha256().hmac(Arrays.copyOfRange(p_data, p_offset, p_offset + p_length), p_key);
	}

	/**
	 * SHA-256 of the device id's UTF-8 bytes.
	 */
	static byte[] hashDeviceId(String p_device_id) throws DeviceIDInaccessibleException
	{
		try
		{
			return new Sha256Digest().digest(p_device_id.getBytes("UTF-8"));
		}
		catch (Exception e)
		{
			throw new DeviceIDInaccessibleException(e.toString());
		}
	}

	/**
	 * The iv is the first 16 bytes of p_device_id.
	 */
	static byte[] decrypt(byte[] p_encrypted, byte[] p_device_id, byte[] p_key)
		throws InvalidParameterException, DecryptFailException
	{
		return new AesDecryptor().decrypt(p_encrypted, Arrays.copyOf(p_device_id, 16), p_key);
	}
}
