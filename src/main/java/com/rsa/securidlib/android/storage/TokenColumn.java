package com.rsa.securidlib.android.storage;

/**
 * The columns of the tokens table, in the order onCreate makes them: getIndex() is the
 * column's position in a "select *" cursor.
 */
enum TokenColumn {
	SERIAL_NUMBER("SERIALNUMBER", "text"),
	NICKNAME("NICKNAME", "text"),
	EXPIRATION_DATE("EXPIRATIONDATE", "integer"),
	PIN_TYPE("PINTYPE", "integer"),
	PRN_PERIOD("PRNPERIOD", "integer"),
	PRN_LENGTH("PRNLENGTH", "integer"),
	ROOT_SEED("ROOTSEED", "blob"),
	OTP_MODE("OTPMODE", "integer"),
	DEVICE_BINDING_DATA("DEVICEBINDINGDATA", "text"),
	ALGORITHM("ALGORITHM", "integer"),
	BIRTH_DATE("BIRTHDATE", "integer"),
	MAX_TXCOUNT("MAXTXCOUNT", "integer"),
	SIGNATURE_COUNT("SIGNATURECOUNT", "integer"),
	LAST_TX_TIME("LASTTXTIME", "integer"),
	TOKEN_HASH("TOKENHASH", "blob");

	private final String name;
	private final String type;

	TokenColumn(String name, String type) {
		this.name = name;
		this.type = type;
	}

	String getName() { return name; }
	String getType() { return type; }
	int getIndex() { return ordinal(); }
}
