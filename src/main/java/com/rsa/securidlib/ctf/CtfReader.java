package com.rsa.securidlib.ctf;

import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.secret.ProtectedBytes;

import java.io.UnsupportedEncodingException;

/**
 * Reads a CTF string: checks its typo check, password and MAC, decrypts its blob and checks the
 * device binding. The password (passcode, UTF-8) and the fingerprint (the bytes of the device
 * class id the string is made for) go into the password hash and the MAC and blob keys; the blob's
 * iv is the first 16 bytes of the fingerprint's SHA-256.
 */
class CtfReader
{
	private CtfRecord record;
	private boolean bindingValid;

	CtfReader(String p_passcode, ProtectedBytes p_fingerprint, String p_text, DeviceInfo p_device_info)
		throws InvalidParameterException, InvalidCtfFormatException, CtfTypoChecksumException,
		CtfPasswordIncorrectException, DecryptFailException, InvalidDeviceBindingException,
		DeviceIDInaccessibleException, UnsupportedTokenFormatException
	{
		byte[] pass = null;
		byte[] fingerprint = p_fingerprint.unwrap();
		try
		{
			record = new CtfRecord(p_text, p_fingerprint, p_device_info);
			if (record.getMajorVersion() != 1)
				throw new UnsupportedTokenFormatException();

			pass = p_passcode.getBytes("UTF-8");
			byte[] salt = record.getSalt();
			record.verifyPassword(salt, pass, fingerprint);
			record.verifyMac(pass, salt, fingerprint);
			record.setPayload(record.decryptPayload(
				CtfCrypto.hashDeviceId(new String(fingerprint, "UTF-8")), pass, fingerprint));
			bindingValid = record.checkDeviceBinding(record.getDeviceType() != 0, salt);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new InvalidCtfFormatException();
		}
		finally
		{
			try
			{
				ProtectedBytes.scrub(pass);
				ProtectedBytes.scrub(fingerprint);
			}
			catch (EncryptFailException e) {}
		}
	}

	String getSerial() { return record.getSerial(); }

	long getCreationTime() { return record.getCreationTime(); }

	int getOtpMode() { return record.getOtpMode(); }

	int getPinMode() { return record.getPinMode(); }

	int getIntervalSeconds() { return record.getIntervalSeconds(); }

	int getDigits() { return record.getDigits(); }

	int getFormatVersion() { return record.getFormatVersion(); }

	boolean isBindingValid() { return bindingValid; }

	String getDeviceId() { return record.getDeviceId(); }

	/**
	 * The token's seed: the record's 16-byte seed field.
	 */
	byte[] getSeed() { return record.getSeed(); }
}
