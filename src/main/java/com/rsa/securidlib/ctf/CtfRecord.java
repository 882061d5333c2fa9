package com.rsa.securidlib.ctf;

import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.secret.ProtectedBytes;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * Parsed CTF record. Header fields are read from ctfBytes, and payload fields from the decrypted
 * array passed to setPayload.
 */
public class CtfRecord implements CtfSource
{	 
	private String ctfText;
	private com.rsa.securidlib.secret.ProtectedBytes fingerprint;
	private com.rsa.securidlib.DeviceInfo deviceInfo;
	private byte[] ctfBytes;
	private byte[] payload;
	private String boundDeviceId;

	public CtfRecord(String ctf, com.rsa.securidlib.secret.ProtectedBytes p_fingerprint, com.rsa.securidlib.DeviceInfo p_device_info) throws InvalidCtfFormatException, InvalidParameterException, CtfTypoChecksumException, UnsupportedEncodingException, DecryptFailException
	{
		DebugLog.getInstance().log("Start parsing the CTF3 string");
		
		if ((ctf == null) || (p_fingerprint == null) || (p_device_info == null))
			throw new InvalidParameterException();

		// Strings shorter than 275 characters are rejected before any normalization or decoding
		// takes place.
		if (ctf.length() < 275)	{
			DebugLog.getInstance().log("length is too short - " + ctf.length());
			throw new InvalidCtfFormatException();
		}		

		this.ctfText = ctf;
		this.fingerprint = p_fingerprint;
		this.deviceInfo = p_device_info;
		// boundDeviceId stays empty until checkDeviceBinding finds a matching device ID.
		this.boundDeviceId = "";

		// normalize the CTF text
		this.ctfText = CtfCrypto.normalizeText(this.ctfText); 

		// convert from text to byte array
		ctfBytes = CtfCrypto.decodeText(this.ctfText);
		// Every payload getter dereferences this array, so setPayload must run before any of them
		// is called.
		payload = null;
	
		DebugLog.getInstance().log("CTF byte array: ");
		DebugLog.getInstance().logBytes((ctfBytes));
	}

	/*
	* Private helper method used by the checkDeviceBinding() function in
	* order to scrub intermediate arrays containing sensitive data.
	* 
	*/
	private boolean hashMatches( byte[] deviceIdHash, byte[] salt)
	{
		// An exception while hashing makes this return false instead of propagating. Both
		// intermediate arrays are scrubbed whether or not they match.
		byte[] bindingHash = null;
		byte[] deviceHash = null;
		try
		{
			bindingHash = getBindingHash();
			deviceHash = CtfCrypto.hashWithSalt(salt, deviceIdHash);
			// The finally block still runs after this return, so the arrays are scrubbed after the
			// comparison.
			return Arrays.equals(bindingHash, deviceHash);
		}
		catch (Exception e)
		{}
		finally
		{
			try
			{
				if (bindingHash != null)
					ProtectedBytes.scrub(bindingHash);
				if (deviceHash != null)
					ProtectedBytes.scrub(deviceHash);
			}
			catch (Exception excp){}
		}
		
		return false;
	}

	/*
	 * Reads the value of auth hash field.
	 */
	private byte[] getBindingHash()
	{
		byte[] buffer = new byte[32];

		int srcIndex = CtfLayout.getDataOffset(3);
		System.arraycopy(ctfBytes, srcIndex, buffer, 0, 32);

		return buffer;
	}

	/*
	 * Reads the value of the password verification field.
	 */
	private byte[] getPasswordHash()
	{
		byte[] buffer = new byte[32]; 
		int srcIndex = CtfLayout.getDataOffset(4);
		System.arraycopy(ctfBytes, srcIndex, buffer, 0, 32);

		return buffer;
	}

	/*
	 * Reads the 16-byte salt field from the header of the CTF record.
	 */
	public byte[] getSalt()
	{
		int srcIndex = CtfLayout.getDataOffset(5);
		byte[] buffer = new byte[16];
		System.arraycopy(ctfBytes, srcIndex, buffer, 0, 16);

		return buffer;
	}

	/*
	 * Reads a mac value to ensure a match with the calculated hmac from
	 * the header and encrypted blob of the CTF record.
	 */
	byte[] getMacValue()
	{
		byte[] buffer = new byte[32];

		int srcIndex = CtfLayout.getDataOffset(19);
		System.arraycopy(ctfBytes, srcIndex, buffer, 0, 32);

		return buffer;
	}

	/*
	 * Reads the value of the ctf format version.
	 */
    public int getFormatVersion()
    {
	    int value = 0;
	    int index = CtfLayout.getPayloadOffset(8);		

	    // The raw byte is signed. Any value other than 1, including negative bytes, is reported as
	    // 0.
	    value = payload[index];
			
	    if (1 != value)
	    	value = 0;

	    return value;
    }

	/*
	 * Reads the value of the creation time field.
	 */
    public long getCreationTime()
    {       	    	
    	long simpletime = 0;
	    int index = CtfLayout.getPayloadOffset(16);
	    byte[] buffer = new byte[8];
	    System.arraycopy(payload, index, buffer, 0, 8);
	    
	    // Big-endian: buffer[0] is the most significant byte, and each byte is masked with 0xFF so
	    // negative bytes do not sign-extend. Example: bytes 00 00 00 00 00 00 01 00 give 256.
	    simpletime = (((long)buffer[0] & 0xFF) << 56) | (((long) buffer[1] & 0xFF) << 48) | (((long) buffer[2] & 0xFF) << 40 ) |
	    (((long)buffer[3] & 0xFF) << 32) | (((long)buffer[4] & 0xFF) << 24) | (((long)buffer[5] & 0xFF) << 16) | 
	    (((long)buffer[6] & 0xFF) << 8) | ((long)buffer[7] & 0xFF) << 0;

    	return simpletime;
    }

	/*
	* Reads the value of the expiration time field.
	*/
    public long getExpirationTime()
    {
    	long simpletime = 0;
	    int index = CtfLayout.getPayloadOffset(15);
	    byte[] buffer = new byte[8];
	    System.arraycopy(payload, index, buffer, 0, 8);
	    
	    simpletime = (((long)buffer[0] & 0xFF) << 56) | (((long) buffer[1] & 0xFF) << 48) | (((long) buffer[2] & 0xFF) << 40 ) |
	    (((long)buffer[3] & 0xFF) << 32) | (((long)buffer[4] & 0xFF) << 24) | (((long)buffer[5] & 0xFF) << 16) | 
	    (((long)buffer[6] & 0xFF) << 8) | ((long)buffer[7] & 0xFF) << 0;

    	return simpletime;
    }
    
	/*
	 * Reads the value of the issuer time field.
	 */
    public long getIssueTime() throws InvalidCtfFormatException
    {
        long simpletime = 0;
    	int index = CtfLayout.getPayloadOffset(14);
        byte[] buffer = new byte[8];

        System.arraycopy(payload, index, buffer, 0, 8);

        simpletime = ( ((long) buffer[0] & 0xFF) << 56) | ( ((long) buffer[1] & 0xFF) << 48) | (((long) buffer[2] & 0xFF) << 40) | 
        (((long)buffer[3] & 0xFF) << 32) | (((long)buffer[4] & 0xFF) << 24) | (((long) buffer[5] & 0xFF) << 16) | 
        (((long)buffer[6] & 0xFF) << 8) | (((long) buffer[7] & 0xFF) << 0);
       
        return simpletime;
    }

	/*
	 * Reads the 16-byte seed field from the payload.
	 */
	byte[] getSeed() 
	{ 
		byte[] buffer = new byte[16];
		int srcIndex = CtfLayout.getPayloadOffset(7);
		System.arraycopy(payload, srcIndex, buffer, 0, 16);
		
		return(buffer);
	}
	
	/*
	 * Reads the PIN-required flag from the record header.
	 */
	boolean isPinRequired()
	{
		// readDecimalField renders the byte as decimal text, so a byte of 1 gives "1" and true.
		// Any other value, such as "0" or "-1", gives false.
		int pinRequiredFlag = Integer.valueOf( CtfLayout.readDecimalField( ctfBytes, 2, 1 ) );

		if( 1 == pinRequiredFlag )
		{
			return true;
		} 
		else 
		{
			return false;
		}
	}

	/*
	 * Reads the encrypted blob field from the CTF record.
	 */
	byte[] getEncryptedBlob()
	{
		byte[] buffer = new byte[176];

		int srcIndex = CtfLayout.getDataOffset(6);
		System.arraycopy(ctfBytes, srcIndex, buffer, 0, 176);

		return buffer;
	}

	/*
	 * Reads the value of the mode field from the payload message.
	 */
	public int getMode()
	{
		int value = 0;
		int index = CtfLayout.getPayloadOffset(9);		

		value = payload[index];			
		// Only 4 is passed through; every other mode becomes 0.
		if (4 != value)
		{
			value = 0;
		}

		return value;		
	}

	/*
	 * Reads the value of the major version field from the CTF record.
	 */
	int getMajorVersion()
	{
		int value = Integer.valueOf( CtfLayout.readDecimalField( ctfBytes, 1, 1 ) );

		if( 1 != value )
		{
			value = 0;
		} 
		
		return value;
	}

	/*
	* Reads the value of the serial number field from the payload message.
	*/
    public String getSerial()
    {
		String value = "";
		int index = CtfLayout.getPayloadOffset(6);
			
		for( int x = 0; x < 16; x++ )
		{
			// Reading stops at the first zero byte, and a field with no zero byte yields all 16
			// characters. Each byte is cast straight to char, so negative bytes map into U+FF80 to
			// U+FFFF.
			if( 0 != payload[ index + x ] )
				value += (char)payload[ index + x ];
			else
				break;
		}
		
		return value;
    }
	
	/*
	 * Reads the optional description field from the payload message.
	 */
    public String getDescription()
    {		
		String value = "";
		int index = CtfLayout.getPayloadOffset(18);
			
		for( int x = 0; x < 96; x++ )
		{
			if( 0 != payload[ index + x ] )
				value += (char)payload[ index + x ];
			else
				break;
		}

		return value; 
    }

	/*
	 * Reads the value of the digits field from the payload record.
	 */
	public int getDigits()
	{
		int value = 0;
		int index = CtfLayout.getPayloadOffset(11);		

		value = payload[index];			
		// Only 6 and 8 are kept; every other value becomes 0.
		if( (6 != value) && (8 != value) )
		{
			value = 0;
		}

		return value;	
	}

	/*
	* Reads the value of the PIN mode field from the payload record.
	*/
    public int getPinMode()
    {
		int value = 0;
		int index = CtfLayout.getPayloadOffset(12);		

		value = payload[index];			

		// Unlike the other getters, an unrecognized value defaults to 30 rather than 0.
		if( (value != 32) && (value != 31) && (value != 33) )
		{
			value = 30;
		}
		
		return value;
    }

	/*
	 * Reads the interval field from the payload record.
	 */
    public int getIntervalSeconds()
    {
		int value = 0;
		int index = CtfLayout.getPayloadOffset(13);		

		value = payload[index];			

		// Only 30, 60 and 90 are kept; anything else becomes 0.
		if( (value!= 30) && (value != 60) && (value != 90) )
		{
			value = 0;
		}
		
		return value;
    }
   
	/*
	 * Reads the value of the OTP mode field from the payload record.
	 */
    public int getOtpMode()
    {
		int value = 0;
		int index = CtfLayout.getPayloadOffset(10);		

		value = payload[index];			

		// Only 0 is kept; any nonzero byte, negative ones included, is reported as 9.
		if ( 0 != value)
		{
			value = 9;
		}

		return value;
    }  

	/*
	 *  Reads the device ID type byte from the payload.
	 */
    public int getDeviceType() throws InvalidCtfFormatException{
		// Reads the second byte of field 17, not the first.
		return payload[CtfLayout.getPayloadOffset(17) + 1];
    }

	/*
	 * Verify if the supplied passphrase matches the record.
	 */
	void verifyPassword( byte[] p_salt, byte[] p_pass_code, byte[] p_fingerprint )
		throws InvalidParameterException, CtfPasswordIncorrectException 
	{

		byte[] passwordHash = null;
		byte[] storedHash = null;
		
		try
		{
			// The hash derived from the caller's salt, passcode and fingerprint must equal the stored
			// 32-byte verification field. Both arrays are scrubbed in finally, even when the
			// mismatch exception is thrown.
			passwordHash = CtfCrypto.derivePasswordHash( p_salt, p_pass_code, p_fingerprint );
			
			storedHash = getPasswordHash();
	        DebugLog.getInstance().log("passwordHash from ctf string : ");
	        DebugLog.getInstance().logBytes(storedHash);
	        
			if( ! Arrays.equals( storedHash, passwordHash ) )
			{	
				throw new CtfPasswordIncorrectException();
			}
		} 
		finally
		{
			try
			{
				if (passwordHash != null)
					ProtectedBytes.scrub(passwordHash);
					
				if (storedHash != null)
					ProtectedBytes.scrub(storedHash);
			}
			catch (EncryptFailException excp) {}
		}
	}

	/*
		verify the CTF mac value
	*/
	void verifyMac(byte[] p_pass_code, byte[] p_salt, byte[] p_fingerprint) throws CtfTypoChecksumException, DecryptFailException, InvalidParameterException {

		// derive the mac key
		byte[] key = null;     
		byte[] hashValue = null;
		byte[] macValue = null;

		try
		{
			key = CtfCrypto.deriveMacKey(p_pass_code, p_salt, p_fingerprint);

	        // The MAC covers every byte before the MAC field, the header plus the 176-byte blob.
	        // getDataOffset(19) returns the same sum, so the two stay aligned.
	        int macSize = CtfLayout.getHeaderLength() + 176;
			hashValue = CtfCrypto.computeHmac(ctfBytes, 0, macSize, key);
	        DebugLog.getInstance().log("generated mac value is : ");
	        DebugLog.getInstance().logBytes(hashValue);

			macValue = getMacValue();
	        DebugLog.getInstance().log("hmac value is : ");
	        DebugLog.getInstance().logBytes(macValue);

			if(!Arrays.equals(hashValue,macValue))
			{
				throw new CtfTypoChecksumException();
			} 
		}
		finally
		{
			try
			{
				if (key != null)
					ProtectedBytes.scrub(key);
				if (hashValue != null)
					ProtectedBytes.scrub(hashValue);
				if (macValue != null)
					ProtectedBytes.scrub(macValue);
			}
			catch (Exception ex){}
		}
	}

	/*
	 * Checks whether one of the device IDs matches the binding of the record.
	 */
	public boolean checkDeviceBinding( boolean p_use_device_id, byte[] saltBytes ) throws DeviceIDInaccessibleException
	{
		// With binding disabled this returns true without reading deviceInfo, and boundDeviceId
		// stays empty.
		if( !p_use_device_id )
		{
			return true;
		}

		// Candidates are tried in this order: primary, secondary, then the IMEI entry of the map.
		// The first match wins and is recorded.
		String[] deviceIds = {deviceInfo.getDeviceId(),deviceInfo.getSerial(),
				(String) deviceInfo.getDeviceIdentifiers().get(new Integer(com.rsa.securidlib.android.device.DeviceIdType.DEVID_IMEI.ordinal()))};
		
		// Throws only when all three IDs are null; any one available ID is enough to try.
		if (deviceIds[0] == null && deviceIds[1] == null && deviceIds[2] == null)
			throw new DeviceIDInaccessibleException();
		
		for (int i = 0; i < deviceIds.length; i++)
		{
			if (deviceIds[i] != null)
			{
				byte[] digest = null;
				try
				{
					digest = CtfCrypto.hashDeviceId(deviceIds[i]);
					if (this.hashMatches(digest, saltBytes))
					{
						this.boundDeviceId = deviceIds[i];
						return true;
					}
				}
				finally
				{
					try
					{
						if (digest != null)
							ProtectedBytes.scrub(digest);
					}
					catch (Exception e2){}
				}
			}
		}
		
        // No candidate matched, so boundDeviceId keeps its previous value.
        return false;
	
	}

	/*
	 * Returns the device ID which was used to verify the secret binding.
	 */
	public String getDeviceId()
	{
		return this.boundDeviceId;
	}

	/*
	 * Sets the decrypted payload.
	 */
	void setPayload(byte[] p_payload)
	{
		// Stores the caller's array reference itself; later changes by the caller show through the
		// getters.
		payload = p_payload;
	}

	/*
	 * Decrypts the encrypted blob of the record and returns the payload.
	 */
	public final byte[] decryptPayload(byte[] deviceIdHash, byte[] pass, byte[] fingerprint) throws DecryptFailException, InvalidParameterException, CtfPasswordIncorrectException, InvalidDeviceBindingException{

		// 1 - read the encrypted value
        byte[] encryptedValue = null;
        byte[] keyValue = null;
        byte[] decryptValue = null;
        try
        {
	        // The caller's deviceIdHash is scrubbed in finally, so it cannot be reused after
	        // this call. decryptValue is returned and is not scrubbed here.
	        encryptedValue = this.getEncryptedBlob();
	        DebugLog.getInstance().log("Encrypt value is : ");
	        DebugLog.getInstance().logBytes((encryptedValue));
	        // 2 - derive the decryption key
	        keyValue = CtfCrypto.deriveDecryptionKey(deviceIdHash, pass, fingerprint);
	        
	        // 3 - decrypt payload
	        decryptValue = CtfCrypto.decrypt(encryptedValue, deviceIdHash, keyValue);
        }
        finally
        {
    		try
    		{
    			if (encryptedValue != null)
    				ProtectedBytes.scrub(encryptedValue);
    			if (deviceIdHash != null)
    				ProtectedBytes.scrub(deviceIdHash);
    			if (keyValue != null)
    				ProtectedBytes.scrub(keyValue);
    		}
    		catch (Exception ignore){}
        }
		return decryptValue;
	}
}
