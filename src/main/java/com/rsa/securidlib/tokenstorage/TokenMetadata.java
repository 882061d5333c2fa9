package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.SerializationException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Everything kept about a token except its seed.
 */
public class TokenMetadata {

	/** The algorithm of a token that signs transactions and carries a transaction limit. */
	public static final int ALGORITHM_TX_SIGNING = 4;

	private String nickname;
	private String serialNumber;
	private long birthDate;
	private long expirationDate;
	private int digits;
	private int interval;
	private int otpMode;
	private int pinType;
	private String deviceBindingData;
	private int algorithm;
	private int maxTxCount;
	private int signatureCount;
	private long lastTxTime;

	TokenMetadata(String nickname, String serialNumber, long birthDate, long expirationDate,
			int digits, int interval, int otpMode, int pinType, String deviceBindingData,
			int algorithm, int maxTxCount, int signatureCount, long lastTxTime) {
		this.nickname = nickname;
		this.serialNumber = serialNumber;
		this.birthDate = birthDate;
		this.expirationDate = expirationDate;
		this.digits = digits;
		this.interval = interval;
		this.otpMode = otpMode;
		this.pinType = pinType;
		this.deviceBindingData = deviceBindingData;
		this.algorithm = algorithm;
		this.maxTxCount = maxTxCount;
		this.signatureCount = signatureCount;
		this.lastTxTime = lastTxTime;
	}

	public String getSerialNumber() { return serialNumber; }
	public String getNickname() { return nickname; }
	public long getBirthDate() { return birthDate; }
	public long getExpirationDate() { return expirationDate; }
	public int getDigits() { return digits; }
	public int getInterval() { return interval; }
	public int getOtpMode() { return otpMode; }
	public int getPinType() { return pinType; }
	public String getDeviceBindingData() { return deviceBindingData; }
	public int getAlgorithm() { return algorithm; }
	public int getMaxTxCount() { return maxTxCount; }
	public int getSignatureCount() { return signatureCount; }
	public long getLastTxTime() { return lastTxTime; }

	/**
	 * The first form: serial, nickname, expiration, digits, interval, mode, PIN type and device
	 * binding. Birth date, algorithm and counts are not in it.
	 */
	public byte[] serialize() throws SerializationException {
		return write(false);
	}

	/**
	 * The second form: version 2, then the first form's fields, then birth date, algorithm,
	 * maximum transactions, signature count and last transaction time.
	 */
	public byte[] serializeV2() throws SerializationException {
		return write(true);
	}

	private byte[] write(boolean v2) throws SerializationException {
		if (serialNumber == null)
			throw new SerializationException();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			if (v2)
				out.writeByte(TokenSerializer.VERSION_2);
			out.writeUTF(serialNumber);
			out.writeUTF(nickname == null ? "" : nickname);
			out.writeLong(expirationDate);
			out.writeInt(digits);
			out.writeInt(interval);
			out.writeInt(otpMode);
			out.writeInt(pinType);
			out.writeUTF(deviceBindingData == null ? "" : deviceBindingData);
			if (v2) {
				out.writeLong(birthDate);
				out.writeInt(algorithm);
				out.writeInt(maxTxCount);
				out.writeInt(signatureCount);
				out.writeLong(lastTxTime);
			}
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new SerializationException();
		}
	}
}
