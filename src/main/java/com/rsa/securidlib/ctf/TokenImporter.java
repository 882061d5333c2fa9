package com.rsa.securidlib.ctf;

import com.rsa.securidlib.DeviceInfo;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.secret.ProtectedBytes;
import com.rsa.securidlib.secret.provider.CryptoProvider;
import com.rsa.securidlib.tokenstorage.StoredToken;
import com.rsa.securidlib.tokenstorage.TokenStorage;

/**
 * Base of the importers of token text: holds the text, the device, the device's crypto provider and
 * the storage the imported token goes to.
 */
public abstract class TokenImporter
{
	protected String tokenText;
	protected DeviceInfo deviceInfo;
	protected CryptoProvider cryptoProvider;
	protected TokenStorage tokenStorage;

	public TokenImporter(String p_token_text, DeviceInfo p_device_info,
		CryptoProvider p_crypto_provider, TokenStorage p_token_storage) throws InvalidParameterException
	{
		if ((p_token_text == null) || (p_device_info == null) || (p_crypto_provider == null)
			|| (p_token_storage == null))
			throw new InvalidParameterException();

		tokenText = p_token_text;
		deviceInfo = p_device_info;
		cryptoProvider = p_crypto_provider;
		tokenStorage = p_token_storage;
	}

	public abstract StoredToken importToken(String p_passcode, ProtectedBytes p_fingerprint)
		throws SecurIDLibException;
}
