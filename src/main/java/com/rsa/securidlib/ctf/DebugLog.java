package com.rsa.securidlib.ctf;

import android.util.Log;

/**
 * Debug output of the CTF import, written to the Android log only when the tag is loggable at
 * DEBUG level (e.g. "adb shell setprop log.tag.securidapp DEBUG").
 */
public class DebugLog
{
	private static DebugLog instance = null;
	private static String tag = "securidlib";

	public static synchronized DebugLog getInstance()
	{
		if (instance == null)
			instance = new DebugLog();
		return instance;
	}

	public static void setTag(String p_tag)
	{
		tag = p_tag;
	}

	public void log(String message)
	{
		if (Log.isLoggable(tag, Log.DEBUG))
			Log.d(tag, message);
	}

	public void logBytes(byte[] data)
	{
		if (data == null || !Log.isLoggable(tag, Log.DEBUG))
			return;
		StringBuilder hex = new StringBuilder();
		for (byte b : data)
			hex.append(String.format("%02x", b & 0xFF));
		Log.d(tag, hex.toString());
	}
}
