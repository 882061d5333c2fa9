package com.rsa.securidlib.android.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps on the device, in the application's shared preferences, the key derivation algorithm
 * ("PBKDF" or "AES128"), the device identifiers first seen, which of them the stored device
 * keys use, and the library's device id.
 */
public class KeyDerivationManager {

	private static final String PREFERENCES = "securidlib.device";
	private static final String KEY_DERIVATION = "keyDerivation";
	private static final String DEVICE_ID = "deviceId";

	private final SharedPreferences preferences;

	private KeyDerivationManager(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	public static KeyDerivationManager getInstance(Context context) {
		return new KeyDerivationManager(context);
	}

	public void setKeyDerivation(String algorithm) {
		preferences.edit().putString(KEY_DERIVATION, algorithm).commit();
	}

	/** The algorithm set last, or null before the database was first created. */
	public String getKeyDerivation() {
		return preferences.getString(KEY_DERIVATION, null);
	}

	/** Records whether the stored device keys use this identifier. */
	public void markIdentifier(IdentifierType type, boolean inUse) {
		preferences.edit().putBoolean("inUse." + type.name(), inUse).commit();
	}

	public String getIdentifier(IdentifierType type) {
		return preferences.getString("id." + type.name(), null);
	}

	public void setIdentifier(IdentifierType type, String value) {
		preferences.edit().putString("id." + type.name(), value).commit();
	}

	public String getDeviceId() {
		return preferences.getString(DEVICE_ID, null);
	}

	public void setDeviceId(String deviceId) {
		preferences.edit().putString(DEVICE_ID, deviceId).commit();
	}
}
