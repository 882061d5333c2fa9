/*
 * Top-level token import. It checks the URL and activation code, builds the device description and
 * extensions, and runs the SoapClient exchange. It then collects the key and its metadata from the
 * client and converts the expiry date to epoch milliseconds. The key is wrapped in ProtectedBytes,
 * and a StoredToken is built and added to the token store. Before ProtectedBytes is built, it
 * ensures the library's DefaultCryptoProvider singleton has a delegate.
 */
package com.rsa.ctkip.client;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipInvalidActivationCodeLengthException;
import com.rsa.ctkip.exceptions.CtkipInvalidUrlLengthException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.secret.ProtectedBytes;
import com.rsa.securidlib.secret.provider.DefaultCryptoProvider;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.tokenstorage.StoredToken;
import com.rsa.securidlib.tokenstorage.TokenStorage;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TokenImporter
{
	private HttpConnection connection   = null;
    private CryptoProvider crypto       = null;
    private ConfigStore storage         = null;
    private com.rsa.securidlib.secret.provider.CryptoProvider deviceCryptoProvider       = null;
    private DeviceInfo device           = null;
    private TokenStorage tokenStore        = null;

	/**
	 * All six collaborators are required; any null throws InvalidParameterException.
	 */
	public TokenImporter( CryptoProvider client_crypto, ConfigStore client_storage,
			HttpConnection client_connection, com.rsa.securidlib.secret.provider.CryptoProvider deviceCryptoProvider,
		   DeviceInfo device, TokenStorage tokenStore		                  
                      )
		   throws InvalidParameterException
	{
		if (client_crypto == null || client_storage == null || 
	    		client_connection == null|| deviceCryptoProvider == null ||
	    		device == null || tokenStore == null)
		{
			throw new InvalidParameterException();
		}
			
		crypto = client_crypto;
		storage = client_storage;
        connection = client_connection;
        this.deviceCryptoProvider = deviceCryptoProvider;
        this.device = device;
        this.tokenStore = tokenStore;

	}
    /**
     * First unescapes the five predefined XML entities, then escapes the raw characters, so input
     * that is already escaped is not escaped twice. For example, "a&amp;b<c" becomes "a&b<c" and
     * then "a&amp;b&lt;c". "&amp;" is unescaped last so that text such as "&amp;lt;" comes back
     * out unchanged.
     */
    private String escape_xml_string(String s) 
    {
        
        s = s.replaceAll("&lt;", "<");
        s = s.replaceAll("&gt;", ">");
        s = s.replaceAll("&quot;", "\"");
        s = s.replaceAll("&apos;", "'");
        s = s.replaceAll("&amp;", "&");
        
        s = s.replace("&","&amp;");
        s = s.replace("<", "&lt;");
        s = s.replace(">", "&gt;");
        s = s.replace("\"", "&quot;");
        s = s.replace("'",  "&apos;");

        return s;
    }
	
	public StoredToken importToken(String server_url, String activation_code_string) 
						throws InvalidParameterException, 
						CtkipInvalidActivationCodeLengthException,
						CtkipInvalidUrlLengthException,
						CtkipServerErrorException,
						CtkipCommunicationException, 
						CtkipUntrustedCertException, 
						DeviceIDInaccessibleException,
						InvalidDeviceBindingException,
						ExpiredTokenException,
						UnsupportedTokenFormatException,
						CTKIPException,
						TokenImportFailureException 		
	{
		// Null arguments throw InvalidParameterException; empty ones throw the specific length
		// exceptions, and the activation code is checked before the URL.
		if ((null == server_url) || (null == activation_code_string))
		{
			throw new InvalidParameterException();

		}
		
		if (activation_code_string.length() == 0)
		{
			throw new CtkipInvalidActivationCodeLengthException();
		}

		if (server_url.length() == 0) 
		{
			throw new CtkipInvalidUrlLengthException();    
		}

		DeviceDescriptor deviceDesc = new DeviceDescriptor(this, this.device);

        DeviceExtensions deviceExt = new DeviceExtensions(this, this.device);       
		
		SoapClient client;
		
		try
		{
			client = new SoapClient(connection, crypto, storage);
		}
		catch (InvalidCryptoException ex)
		{
			throw new InvalidParameterException();
		}
		
		try
		{
			// The escaped activation code goes both into the AuthData element and into the
			// Authorization header.
			client.exchange(server_url, escape_xml_string(activation_code_string), deviceDesc.toString(), deviceExt.toString());
		
			String nickname = client.getNickname();
			
			if (nickname == null) nickname = "";
		
			String serialNumber = client.getKeyId();

			int digits = client.getOtpLength();
			int interval = client.getTimeInterval();
			int otpMode = client.getOtpMode();
			int pinType = client.getPinType();
			
			String deviceSerialNumber = client.getDeviceSerialNumber();
			if (deviceSerialNumber == null) deviceSerialNumber = "";

			long expiry = 0;
			
			String expiryDate = client.getKeyExpiryDate();

			
            // Only the first ten characters are parsed, as yyyy-MM-dd in GMT, which gives midnight
            // UTC of that day in milliseconds. A missing or shorter value leaves expiry at 0, and
            // an unparseable one ends in CTKIPException.
            if (expiryDate != null && expiryDate.length() >= 10) 
            {
                String expDate = expiryDate.substring(0, 10);

  	        	TimeZone tz = TimeZone.getTimeZone("GMT-0");
	            DateFormat formatter  = new SimpleDateFormat("yyyy-MM-dd");
	            formatter.setTimeZone(tz);
	            expiry = formatter.parse(expDate).getTime();
	        }
			
			
			byte[] key_bytes = client.getKeyBytes();
			
			DefaultCryptoProvider cryptoprovider = DefaultCryptoProvider.getInstance();
			// An existing delegate is kept; one is installed only when none is set yet, and a
			// failure to install it becomes InvalidParameterException.
			if (!cryptoprovider.hasDelegate()) 
			{
				try
				{
					cryptoprovider.setDelegate(this.deviceCryptoProvider);
				}
				catch (CryptoInitializationException ex)
				{
					throw new InvalidParameterException();
				}
			}
			
			// ProtectedBytes is built before scrub is called on the raw array; reversing the two
			// would pass the constructor whatever scrub leaves behind.
			ProtectedBytes secret = new ProtectedBytes(key_bytes);
			
			ProtectedBytes.scrub(key_bytes);
			
			// Nicknames are capped at 32 characters before storing.
			if ( nickname.length() > 32 )
				nickname = nickname.substring(0, 32);
			
			StoredToken new_token = new StoredToken(secret, nickname,
								serialNumber, expiry, digits, interval, otpMode, pinType, 
								deviceSerialNumber);
			
			tokenStore.addToken(new_token);

            return new_token;
		}
	    catch (EncryptFailException ex)
	    {
	    	// Encryption failures from the exchange surface as TokenImportFailureException.
	    	throw new TokenImportFailureException();
	    }
		catch (ParseException ex)
		{
			throw new CTKIPException();
		}
		
	}

	
}
