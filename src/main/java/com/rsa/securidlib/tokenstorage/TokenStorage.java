package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;

import java.util.Vector;

/**
 * Where tokens are kept, by serial number.
 */
public interface TokenStorage {

	/** Stores a token; one with the same serial number is replaced. */
	void addToken(StoredToken token) throws InvalidParameterException,
			DeviceIDInaccessibleException, TokenImportFailureException;

	/** The token with this serial number; InvalidParameterException when none is installed. */
	StoredToken getToken(String serialNumber) throws SecurIDLibException;

	/** The metadata of every installed token; empty when there is none. */
	Vector<TokenMetadata> getTokenList() throws SecurIDLibException;

	/** Records a token's signature count and the time of its last transaction. */
	void updateToken(String serialNumber, int signatureCount, long lastTxTime)
			throws SecurIDLibException;

	/** Deletes the token; InvalidParameterException when none is installed. */
	void deleteToken(String serialNumber) throws SecurIDLibException;
}
