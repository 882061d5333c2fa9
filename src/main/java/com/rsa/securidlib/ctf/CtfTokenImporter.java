/*
 * Imports a CTF-encoded software token into token storage. importToken rejects null arguments,
 * then lets CtfReader parse the text with the passcode, fingerprint and device info. It copies the
 * token attributes, refuses the import when the device binding is invalid, and installs the
 * supplied crypto provider on the shared default provider if none is set. The seed is wrapped in
 * ProtectedBytes and the raw copy is scrubbed. Only format version 1 passes; the resulting
 * StoredToken is added to storage and returned.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.secret.ProtectedBytes;
import com.rsa.securidlib.secret.provider.CryptoProvider;
import com.rsa.securidlib.tokenstorage.StoredToken;
import com.rsa.securidlib.tokenstorage.TokenStorage;

public class CtfTokenImporter extends TokenImporter
{

	public CtfTokenImporter( 
		String p_token_text, 
		com.rsa.securidlib.DeviceInfo p_device_info, 
		CryptoProvider p_crypto_provider,
		TokenStorage p_token_storage) throws InvalidParameterException
	{
		super( p_token_text, p_device_info, p_crypto_provider, p_token_storage);
	}

	/* 
	 * import the token and return a stored token
	 */	
	@Override
	public StoredToken importToken( String p_passcode, ProtectedBytes p_fingerprint )
		throws InvalidParameterException, InvalidCtfFormatException, CtfTypoChecksumException,
		InvalidDeviceBindingException, CtfPasswordIncorrectException, DeviceIDInaccessibleException,
		UnsupportedTokenFormatException, TokenImportFailureException,
		ExpiredTokenException, DecryptFailException  
	{
        
		// Check to see if either argument is null
        if( (null == p_passcode) || (null == p_fingerprint) )
        {
            throw new InvalidParameterException();
        }
  		
		// Read the header and payload of the import string
		CtfReader reader = new CtfReader( p_passcode,  p_fingerprint, tokenText, deviceInfo );
			
		// Copy fields from header into local variables
        String serial_number = reader.getSerial();
        long creation_time = reader.getCreationTime();
        int otp_mode = reader.getOtpMode();
        int pin_mode = reader.getPinMode();
        int interval_seconds = reader.getIntervalSeconds();
        int digits = reader.getDigits();

		int version = reader.getFormatVersion();

		// The binding is checked before the seed is read, so a token bound to another device never
		// has its seed wrapped.
		if(!reader.isBindingValid())
		{
			throw new InvalidDeviceBindingException();
		}
		
        String deviceID = reader.getDeviceId();
        
		com.rsa.securidlib.secret.provider.DefaultCryptoProvider cp = com.rsa.securidlib.secret.provider.DefaultCryptoProvider.getInstance();
		// The delegate is installed only when the shared provider has none. A
		// CryptoInitializationException is ignored and the import continues.
		if(!cp.hasDelegate())
		{
			try
			{
				cp.setDelegate(cryptoProvider);
			}
			catch (CryptoInitializationException e)
			{
			}
		}     
  
		// Copy seed from payload into local variables
		byte[] seed = null;
		ProtectedBytes protectedSeed = null;
		try
		{
			seed = reader.getSeed();
			// The raw seed array is scrubbed in finally whether or not wrapping succeeds. Only
			// protectedSeed carries the seed into the StoredToken.
			protectedSeed = new ProtectedBytes( seed );
		}
		catch(EncryptFailException e)
		{
			// An encryption failure while protecting the seed is reported to callers as a generic
			// import failure.
			throw new TokenImportFailureException();
		}
		finally
		{
			if(seed != null)
			{
				try
				{
					ProtectedBytes.scrub( seed );
				} catch (EncryptFailException e) {}
			}
		}
		
		// Make sure version is supported
         if( 1 != version ){
  	        	// The version is read before the seed is handled but checked only here, so an
  	        	// unsupported format is rejected after the seed has already been wrapped.
  	        	throw new com.rsa.securidlib.exceptions.UnsupportedTokenFormatException();
  	      }

		 
		// Create a stored token from payload contents
		com.rsa.securidlib.tokenstorage.StoredToken token = //
		new com.rsa.securidlib.tokenstorage.StoredToken( //
            				          		                    protectedSeed, //
		                                                        "", //
          										   			serial_number, //
														    creation_time, //
														     digits, //
														interval_seconds, //
												     otp_mode, //
										     pin_mode, //
										     deviceID); //
		            		
	    // The token is saved to storage before it is returned, so a caller receives only tokens
	    // that were handed to addToken.
	    tokenStorage.addToken(token);
   		return token;
	}

}
