/*
 * Imports one password-protected token from a byte array of token XML into TokenStorage.
 * importToken loads the data through TokenXmlReader into the TokenDocument given at construction,
 * has TokenDecoder check the password and the data, reads the token fields, decrypts the seed and
 * wraps it in ProtectedBytes. Only algorithm codes 1 and 4 with form factor 1 are accepted; a
 * StoredToken is then built, added to storage and returned. The constructor requires the concrete
 * interfaces that importToken casts to.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.ExpiredTokenException;
import com.rsa.securidlib.exceptions.InvalidDeviceBindingException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.TokenImportFailureException;
import com.rsa.securidlib.exceptions.UnsupportedTokenFormatException;
import com.rsa.securidlib.exceptions.WrongFormFactorException;
import com.rsa.securidlib.exceptions.XmlParseException;
import com.rsa.securidlib.sdtid.exceptions.SdtidFileParseException;
import com.rsa.securidlib.secret.ProtectedBytes;
import com.rsa.securidlib.secret.provider.CryptoMarker;
import com.rsa.securidlib.secret.provider.CryptoProvider;
import com.rsa.securidlib.secret.provider.DefaultCryptoProvider;
import com.rsa.securidlib.tokenstorage.StoredToken;
import com.rsa.securidlib.tokenstorage.TokenStorage;
import com.rsa.securidlib.xml.TokenSource;

public class TokenImporter {
	private TokenSource tokenSource;
	private CryptoMarker cipherProvider;
	private CryptoProvider cryptoProvider;
	private TokenStorage tokenStorage;

	public TokenImporter(TokenSource tokenSource,
			CryptoMarker cipherProvider, CryptoProvider cryptoProvider,
			TokenStorage tokenStorage) throws InvalidParameterException {
		// All four arguments must be non-null, and the providers must also implement
		// CipherProvider and TokenDocument, because importToken casts them; otherwise
		// InvalidParameterException.
		if (tokenSource != null && cipherProvider != null
				&& cryptoProvider != null && tokenStorage != null) {
			if (cipherProvider instanceof CipherProvider
					&& tokenSource instanceof TokenDocument) {
				this.tokenSource = tokenSource;
				this.cipherProvider = cipherProvider;
				this.cryptoProvider = cryptoProvider;
				this.tokenStorage = tokenStorage;
			} else {
				throw new InvalidParameterException();
			}
		} else {
			throw new InvalidParameterException();
		}
	}

	public StoredToken importToken(byte[] tokenData, ProtectedBytes tokenPassword)
			throws InvalidParameterException, TokenImportFailureException,
			UnsupportedTokenFormatException, WrongFormFactorException,
			SdtidFileParseException, DeviceIDInaccessibleException,
			InvalidDeviceBindingException, ExpiredTokenException,
			DecryptFailException {
		try {
			if (tokenData == null || tokenData.length == 0
					|| tokenPassword == null) {
				throw new InvalidParameterException();
			}
			// Every import loads its bytes into the same TokenDocument held by this importer, so
			// all reader getters below see this token's data.
			TokenXmlReader reader = new TokenXmlReader(tokenData,
					(TokenDocument) tokenSource);
			TokenDecoder decoder = new TokenDecoder(reader, (CipherProvider) cipherProvider);
			// Both checks run before any field is read or the seed is decrypted; if either throws,
			// nothing reaches tokenStorage.
			decoder.verifyPassword(tokenPassword);
			decoder.verify();
			String nickname = reader.getNickname();
			if (nickname == null) {
				nickname = "";
			}
			String tokenSerialNumber = reader.getSerialNumber();
			long expirationDate = reader.getDeathTime();
			int digits = reader.getDigits();
			int interval = reader.getInterval();
			int mode = reader.getMode();
			int addPinMode = reader.getAddPinMode();
			int tokenType = reader.getAlgorithm();
			int formFactor = reader.getFormFactor();
			long birthday = reader.getBirthTime();
			// Only algorithm 4 reads MaxTxCounter, which throws InvalidParameterException when
			// absent; every other algorithm gets -1.
			int maxTxCounter = 4 == tokenType ? reader.getMaxTxCounter() : -1;
			String deviceSerialNumber = reader.getDeviceSerialNumber();
			if (deviceSerialNumber == null) {
				deviceSerialNumber = "";
			}
			byte[] seedBytes = decoder.decryptSeed(reader.getSeed(),
					tokenSerialNumber, tokenPassword);
			DefaultCryptoProvider defaultCryptoProvider = DefaultCryptoProvider
					.getInstance();
			// The caller's crypto provider becomes the delegate of the shared default provider
			// only if none is set yet; a CryptoInitializationException from that is ignored and
			// the import goes on.
			if (!defaultCryptoProvider.hasDelegate()) {
				try {
					defaultCryptoProvider.setDelegate(cryptoProvider);
				} catch (CryptoInitializationException e) {
				}
			}
			ProtectedBytes protectedSeed = new ProtectedBytes(seedBytes);
			// The plain seed array is scrubbed right after being wrapped.
			ProtectedBytes.scrub(seedBytes);
			// These checks come after decryption. getAlgorithm yields 0, 1, 4 or 9, so 0 and 9 are
			// rejected; getFormFactor yields 1 only for values starting with "2", so a missing
			// FormFactor ends in WrongFormFactorException.
			if (4 != tokenType && 1 != tokenType) {
				throw new UnsupportedTokenFormatException();
			} else if (formFactor != 1) {
				throw new WrongFormFactorException();
			} else {
				String tokenNickname = nickname;
				// Nicknames longer than 32 characters are cut; a 40-character nickname keeps its
				// first 32.
				if (nickname.length() > 32) {
					tokenNickname = nickname.substring(0, 32);
				}
				StoredToken newlyCreatedToken = new StoredToken(protectedSeed,
						tokenNickname, tokenSerialNumber, birthday,
						expirationDate, digits, interval, mode, addPinMode,
						deviceSerialNumber, tokenType, maxTxCounter, 0,
						birthday);
				// The token is stored before it is returned, so a storage failure leaves the
				// caller with no token.
				tokenStorage.addToken(newlyCreatedToken);
				return newlyCreatedToken;
			}
		} catch (EncryptFailException e) {
			// The original exception is dropped; NumberFormatException from the reader's parsing
			// is not caught here and passes through unchanged.
			throw new TokenImportFailureException();
		} catch (XmlParseException e) {
			throw new SdtidFileParseException();
		}
	}
}
