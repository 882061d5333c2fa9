package com.rsa.securidlib;

import java.util.HashMap;

/**
 * The device the tokens are bound to. The identifier maps are keyed by
 * {@code DeviceIdType.ordinal()} and hold the identifiers as strings, or null.
 */
public interface DeviceInfo extends DeviceIdentity {

	String getPlatformName();

	String getVersion();

	/** The hardware serial number. */
	String getSerial();

	/** The identifiers as first seen and kept on the device. */
	HashMap getStoredIdentifiers();

	/** The identifiers as the device gives them now. */
	HashMap getDeviceIdentifiers();
}
