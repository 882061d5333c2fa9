package com.rsa.securidlib.android;

import android.content.Context;

import com.rsa.ctkip.client.DefaultCryptoContext;
import com.rsa.securidlib.Otp;
import com.rsa.securidlib.android.crypto.AndroidCryptoProvider;
import com.rsa.securidlib.android.crypto.CipherMode;
import com.rsa.securidlib.android.crypto.CipherPadding;
import com.rsa.securidlib.android.crypto2.AesCipherFactory;
import com.rsa.securidlib.android.device.AndroidDeviceIds;
import com.rsa.securidlib.android.net.HttpsConnection;
import com.rsa.securidlib.android.session.SessionCrypto;
import com.rsa.securidlib.android.storage.DeviceKeyStore;
import com.rsa.securidlib.android.storage.TokenDatabaseHelper;
import com.rsa.securidlib.android.tdp.TdpParser;
import com.rsa.securidlib.android.tdp.TdpSignature;
import com.rsa.securidlib.android.util.Clock;
import com.rsa.securidlib.core.SharedOtpKey;
import com.rsa.securidlib.crypto.OtpGenerator;
import com.rsa.securidlib.ctf.CtfTokenImporter;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.exceptions.TransactionSigningException;
import com.rsa.securidlib.secret.ProtectedBytes;
import com.rsa.securidlib.secret.provider.DefaultCryptoProvider;
import com.rsa.securidlib.tokenstorage.StoredToken;
import com.rsa.securidlib.tokenstorage.TokenMetadata;
import com.rsa.securidlib.tokenstorage.TokenStorage;
import com.rsa.securidlib.xml.TokenXmlDocument;

import common.util.codec.hex.Hexadecimal;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * The library's front. It creates the device's parts and joins them: the device ids, the
 * crypto provider behind DefaultCryptoProvider, the device key store and the token database.
 * A serial number with no token installed gives a SecurIDLibException.
 */
public class AndroidSecurIDLib {

	private final Context context;
	private final AndroidDeviceIds deviceIds;
	private final AndroidCryptoProvider cryptoProvider;
	private final DeviceKeyStore deviceKeyStore;
	private final TokenDatabaseHelper tokenStorage;

	public AndroidSecurIDLib(Context context) throws SecurIDLibException {
		if (context == null)
			throw new InvalidParameterException();
		this.context = context;
		deviceIds = new AndroidDeviceIds(context);
		cryptoProvider = new AndroidCryptoProvider(deviceIds, CipherMode.CBC, CipherPadding.PKCS5Padding);
		DefaultCryptoProvider provider = DefaultCryptoProvider.getInstance();
		if (!provider.hasDelegate())
			provider.setDelegate(cryptoProvider);
		DefaultCryptoContext sessionCrypto = DefaultCryptoContext.getInstance();
		if (!sessionCrypto.isAvailable())
			sessionCrypto.setDelegate(new SessionCrypto());
		// hands itself to the token database before the database is first opened
		deviceKeyStore = new DeviceKeyStore(context);
		tokenStorage = TokenDatabaseHelper.getInstance(context);
	}

	public Context getContext() { return context; }
	public AndroidDeviceIds getDeviceInfo() { return deviceIds; }
	public AndroidCryptoProvider getCryptoProvider() { return cryptoProvider; }
	public TokenStorage getTokenStorage() { return tokenStorage; }

	/** The library's version and platform. */
	public String getLibraryInfo() {
		return "Version " + deviceIds.getVersion() + " (" + deviceIds.getPlatformName() + ")";
	}

	/** The id that tokens are bound to on this device. */
	public String getDeviceId() throws SecurIDLibException {
		return deviceIds.getDeviceId();
	}

	/** The installed tokens; empty, never null, when there is none. */
	public Enumeration<TokenMetadata> getTokenList() throws SecurIDLibException {
		return tokenStorage.getTokenList().elements();
	}

	/** Provisions a token from the CT-KIP server at url with the activation code it issued, and stores it. */
	public void importTokenFromCtkip(String url, String activationCode, boolean allowUntrustedCert)
			throws SecurIDLibException {
		new com.rsa.ctkip.client.TokenImporter(DefaultCryptoContext.getInstance(), new TokenXmlDocument(),
				new HttpsConnection(allowUntrustedCert), cryptoProvider, deviceIds, tokenStorage)
				.importToken(url, activationCode);
	}

	public void deleteToken(String serialNumber) throws SecurIDLibException {
		tokenStorage.deleteToken(serialNumber);
	}

	/** The passcode (PIN and tokencode) of the current interval. */
	public Otp getOtp(String serialNumber, byte[] pin) throws SecurIDLibException {
		return computeOtp(serialNumber, pin, false);
	}

	/** The passcode of the following interval. */
	public Otp getNextOtp(String serialNumber, byte[] pin) throws SecurIDLibException {
		return computeOtp(serialNumber, pin, true);
	}

	private Otp computeOtp(String serialNumber, byte[] pin, boolean next) throws SecurIDLibException {
		StoredToken token = tokenStorage.getToken(serialNumber);
		TokenMetadata metadata = token.getMetadata();
		byte[] seed = token.getRootSeed().unwrap();
		try {
			OtpGenerator generator = new OtpGenerator(seed, metadata.getSerialNumber(),
					metadata.getDigits(), metadata.getInterval(), metadata.getOtpMode(),
					metadata.getPinType());
			return next ? generator.getNextOtp(pin, Clock.now()) : generator.getOtp(pin, Clock.now());
		} finally {
			ProtectedBytes.scrub(seed);
		}
	}

	/** Whether the token signs transactions: its algorithm is the one with a transaction limit. */
	public boolean supportsTransactionSigning(String serialNumber) throws SecurIDLibException {
		return tokenStorage.getToken(serialNumber).getMetadata().getAlgorithm()
				== TokenMetadata.ALGORITHM_TX_SIGNING;
	}

	public int getTokenMaxTxCount(String serialNumber) throws SecurIDLibException {
		return tokenStorage.getToken(serialNumber).getMetadata().getMaxTxCount();
	}

	public int getTokenSignatureCount(String serialNumber) throws SecurIDLibException {
		return tokenStorage.getToken(serialNumber).getMetadata().getSignatureCount();
	}

	/**
	 * Imports a token from its data, a token file's XML (it starts with '<') or a CTF string, with
	 * its password, stores it and answers its serial number. A CTF string is read for this
	 * library's device class.
	 */
	public String importTokenFromData(byte[] tokenData, byte[] password) throws SecurIDLibException {
		if (tokenData == null || password == null)
			throw new InvalidParameterException();
		String text = new String(tokenData, StandardCharsets.UTF_8).trim();
		StoredToken token;
		if (text.startsWith("<")) {
			ProtectedBytes protectedPassword = new ProtectedBytes(password);
			try {
				token = new com.rsa.securidlib.sdtid.TokenImporter(new TokenXmlDocument(),
						new AesCipherFactory(), cryptoProvider, tokenStorage)
						.importToken(tokenData, protectedPassword);
			} finally {
				protectedPassword.close();
			}
		} else {
			token = new CtfTokenImporter(text, deviceIds, cryptoProvider, tokenStorage).importToken(
					new String(password, StandardCharsets.UTF_8),
					new ProtectedBytes(deviceIds.getDeviceClassId().getBytes(StandardCharsets.UTF_8)));
		}
		return token.getMetadata().getSerialNumber();
	}

	/** Imports a token from a token file or a CTF string kept in a file on the device. */
	public String importTokenFromFile(String filePath, byte[] password) throws SecurIDLibException {
		File file = new File(filePath);
		byte[] data = new byte[(int) file.length()];
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			in.readFully(data);
		} catch (IOException e) {
			throw new InvalidParameterException(e.toString());
		}
		return importTokenFromData(data, password);
	}

	/**
	 * Signs a transaction data package with the token that its serial number names, once its MAC
	 * is checked; counts the signature and keeps the time of the transaction. A token that does not
	 * sign transactions, or has made its maximum of signatures, refuses.
	 */
	public TdpSignature generateSignatureForTdp(byte[] pin, byte[] tdp) throws SecurIDLibException {
		StoredToken token = tokenStorage.getToken(readTdp(tdp, null).getSerialNumber());
		TokenMetadata metadata = token.getMetadata();
		if (metadata.getAlgorithm() != TokenMetadata.ALGORITHM_TX_SIGNING
				|| metadata.getSignatureCount() >= metadata.getMaxTxCount())
			throw new TransactionSigningException();
		byte[] seed = token.getRootSeed().unwrap();
		try {
			SharedOtpKey key = new SharedOtpKey(seed, metadata.getSerialNumber());
			TdpParser parser = readTdp(tdp, key);
			TdpSignature signature = new TdpSignature(key, parser.getKeyDate(), decryptTdp(parser, key),
					metadata.getDigits(), new OtpGenerator(seed, metadata.getSerialNumber(), metadata.getDigits(),
							metadata.getInterval(), metadata.getOtpMode(), metadata.getPinType()), pin);
			tokenStorage.updateToken(metadata.getSerialNumber(), metadata.getSignatureCount() + 1, Clock.now());
			return signature;
		} catch (ParseException e) {
			throw new InvalidParameterException();
		} finally {
			ProtectedBytes.scrub(seed);
		}
	}

	/** The decrypted transaction data of a package whose MAC is checked, under its payload name. */
	public HashMap<String, byte[]> getDataFromTdp(byte[] tdp) throws SecurIDLibException {
		StoredToken token = tokenStorage.getToken(readTdp(tdp, null).getSerialNumber());
		byte[] seed = token.getRootSeed().unwrap();
		try {
			SharedOtpKey key = new SharedOtpKey(seed, token.getMetadata().getSerialNumber());
			TdpParser parser = readTdp(tdp, key);
			HashMap<String, byte[]> data = new HashMap<String, byte[]>();
			data.put(parser.getPayloadName(), decryptTdp(parser, key));
			return data;
		} catch (ParseException e) {
			throw new InvalidParameterException();
		} finally {
			ProtectedBytes.scrub(seed);
		}
	}

	/** Reads a package; with a key, its MAC must match under that key. */
	private TdpParser readTdp(byte[] tdp, SharedOtpKey key) throws SecurIDLibException {
		TdpParser parser = new TdpParser(tdp);
		parser.setKey(key);
		parser.setVerifyMac(key != null);
		parser.validate();
		return parser;
	}

	/** The package's transaction data, decrypted (AES-CTR, the package's IV) under the token's key for the key time. */
	private byte[] decryptTdp(TdpParser parser, SharedOtpKey key) throws SecurIDLibException, ParseException {
		byte[] tdk = key.deriveKey(parser.getKeyDate());
		try {
			return key.getCipherProvider().createDecryptor(tdk, Hexadecimal.decode(parser.getInitializationVector()))
					.decrypt(Hexadecimal.decode(parser.getEncryptedData()));
		} finally {
			ProtectedBytes.scrub(tdk);
		}
	}
}
