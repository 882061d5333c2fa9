package com.rsa.securidlib.android.storage;

/**
 * The device identifiers a device key can be bound to.
 */
public enum IdentifierType {
	IMEI, MAC, HWSN, AltIMEI;
}
