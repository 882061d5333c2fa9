package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.XmlParseException;
import com.rsa.securidlib.secret.ProtectedBytes;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Base64;

/**
 * Checks and decrypts a token file. Every MAC is a CBC-MAC (ChainingEncryptor, zero iv) under the
 * file key, and MACs and the seed are Base64 in the file:
 * <ul>
 * <li>file key = MAC under a zero key of Secret followed by the password;</li>
 * <li>HeaderMAC = MAC of Origin, Dest, Name and Secret;</li>
 * <li>TokenMAC = MAC of the token's fields as read (see tokenFields);</li>
 * <li>Seed = the seed in AES-CTR (the provider's decryptor) with iv = MAC of the serial number.</li>
 * </ul>
 */
class TokenDecoder {
	private TokenXmlReader reader;
	private CipherProvider provider;
	private byte[] fileKey = null;

	TokenDecoder(TokenXmlReader reader, CipherProvider provider) {
		this.reader = reader;
		this.provider = provider;
	}

	static byte[] mac(CipherProvider provider, byte[] key, byte[] data)
			throws EncryptFailException, InvalidParameterException {
		ChainingEncryptor encryptor = new ChainingEncryptor(provider);
		encryptor.init(key, new byte[provider.getBlockSize()]);
		encryptor.update(data, data.length);
		return encryptor.doFinal().clone();
	}

	private byte[] bytes(String text) throws XmlParseException {
		try {
			return (text == null ? "" : text).getBytes(reader.getEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new XmlParseException();
		}
	}

	private static byte[] decode(String base64) throws XmlParseException {
		try {
			return Base64.getDecoder().decode(base64);
		} catch (RuntimeException e) {
			throw new XmlParseException();
		}
	}

	static String headerFields(TokenXmlReader reader) {
		return reader.getOrigin() + reader.getDestination() + reader.getName() + reader.getSecret();
	}

	static String tokenFields(TokenXmlReader reader) throws XmlParseException {
		return reader.getSerialNumber() + reader.getSeed() + reader.getBirthTime() + reader.getDeathTime()
				+ reader.getDigits() + reader.getInterval() + reader.getAlgorithm() + reader.getMode()
				+ reader.getFormFactor() + reader.getAddPinMode() + reader.getDeviceSerialNumber()
				+ reader.getNickname();
	}

	private byte[] fileKey(ProtectedBytes password) throws EncryptFailException,
			InvalidParameterException, DecryptFailException, XmlParseException {
		byte[] secret = bytes(reader.getSecret());
		byte[] pass = password.unwrap();
		if (pass == null) {
			throw new InvalidParameterException();
		}
		byte[] data = Arrays.copyOf(secret, secret.length + pass.length);
		System.arraycopy(pass, 0, data, secret.length, pass.length);
		try {
			return mac(provider, new byte[provider.getBlockSize()], data);
		} finally {
			ProtectedBytes.scrub(pass);
			ProtectedBytes.scrub(data);
		}
	}

	/**
	 * A wrong password gives another file key, so the header MAC does not match.
	 */
	public void verifyPassword(ProtectedBytes password) throws EncryptFailException,
			InvalidParameterException, DecryptFailException, XmlParseException {
		fileKey = fileKey(password);
		if (!Arrays.equals(mac(provider, fileKey, bytes(headerFields(reader))),
				decode(reader.getHeaderMac()))) {
			throw new DecryptFailException("password does not match the token file");
		}
	}

	/**
	 * Checks the token's fields against TokenMAC; call verifyPassword first.
	 */
	public void verify() throws EncryptFailException, InvalidParameterException,
			TokenImportFailureException, XmlParseException {
		if (fileKey == null) {
			throw new InvalidParameterException();
		}
		if (!Arrays.equals(mac(provider, fileKey, bytes(tokenFields(reader))),
				decode(reader.getTokenMac()))) {
			throw new TokenImportFailureException();
		}
	}

	public byte[] decryptSeed(String seed, String serial, ProtectedBytes password)
			throws EncryptFailException, InvalidParameterException, DecryptFailException,
			XmlParseException {
		byte[] key = fileKey(password);
		try {
			return provider.createDecryptor(key, mac(provider, key, bytes(serial))).decrypt(decode(seed));
		} finally {
			ProtectedBytes.scrub(key);
		}
	}
}
