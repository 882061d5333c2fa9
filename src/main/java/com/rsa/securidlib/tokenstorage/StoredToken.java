package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.secret.ProtectedBytes;

/**
 * A token as it is kept: its root seed, still protected, and its metadata.
 */
public class StoredToken {

	private ProtectedBytes rootSeed;
	private TokenMetadata metadata;

	/**
	 * A token without birth date, algorithm or counts: the algorithm is 1, the plain token, and
	 * the rest is 0.
	 */
	public StoredToken(ProtectedBytes rootSeed, String nickname, String serialNumber,
			long expirationDate, int digits, int interval, int otpMode, int pinType,
			String deviceBindingData) {
		this(rootSeed, nickname, serialNumber, 0, expirationDate, digits, interval, otpMode,
				pinType, deviceBindingData, 1, 0, 0, 0);
	}

	public StoredToken(ProtectedBytes rootSeed, String nickname, String serialNumber,
			long birthDate, long expirationDate, int digits, int interval, int otpMode,
			int pinType, String deviceBindingData, int algorithm, int maxTxCount,
			int signatureCount, long lastTxTime) {
		this.rootSeed = rootSeed;
		this.metadata = new TokenMetadata(nickname, serialNumber, birthDate, expirationDate,
				digits, interval, otpMode, pinType, deviceBindingData, algorithm, maxTxCount,
				signatureCount, lastTxTime);
	}

	public TokenMetadata getMetadata() {
		return metadata;
	}

	public ProtectedBytes getRootSeed() {
		return rootSeed;
	}
}
