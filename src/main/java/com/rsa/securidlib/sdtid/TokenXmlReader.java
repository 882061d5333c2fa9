/*
 * Reads token fields from a TokenDocument after loading raw bytes into it at construction. Most
 * numeric getters look up an element, fall back to the matching Def element when it is missing or
 * empty, and map the parsed integer onto a fixed set of codes, with a default when both are
 * absent; text getters return the element value as is. Integer.parseInt is never guarded, so a
 * non-numeric value surfaces as NumberFormatException, while a date that fails to parse becomes
 * XmlParseException.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;

public class TokenXmlReader {
	/**
	 * Overwritten by the document's encoding once load succeeds.
	 */
	private String encoding = "UTF-8";
	private TokenDocument source = null;

	public TokenXmlReader(byte[] data, TokenDocument source)
			throws InvalidParameterException, XmlParseException {
		if (data != null && source != null) {
			// Any exception from load or getEncoding, checked or unchecked, becomes
			// XmlParseException.
			try {
				this.source = source;
				this.source.load(data);
				this.encoding = this.source.getEncoding();
			} catch (Exception e) {
				throw new XmlParseException();
			}

		} else {
			throw new InvalidParameterException();
		}
	}

	/**
	 * Plain getters like this one return the element text as given, null when absent, with no Def
	 * fallback.
	 */
	public String getNickname() {
		return this.source.getValue("Nickname");
	}

	public String getTokenMac() {
		return this.source.getValue("TokenMAC");
	}

	public int getAlgorithm() {
		String value = this.source.getValue("Alg");
		if (value == null || value.length() == 0) {
			value = this.source.getValue("DefAlg");
		}

		// Only 0, 1 and 4 pass through; any other integer, or no value at all, gives 9, so "7"
		// yields 9.
		int algorithm = 9;
		if (value != null && value.length() > 0) {
			switch (Integer.parseInt(value)) {
			case 0: {
				algorithm = 0;
				break;
			}
			case 1: {
				algorithm = 1;
				break;
			}
			case 4: {
				algorithm = 4;
				break;
			}
			default: {
				algorithm = 9;
			}
			}
		}

		return algorithm;
	}

	/**
	 * Each of AddPIN and PinType falls back to its Def element; if either is still null the result
	 * is 30, and an empty string counts as -1. With PinType -1: AddPIN 0 gives 31, 1 gives 33, -1
	 * gives 32. With PinType 0: AddPIN 0 gives 31, 1 or -1 give 33. PinType 1 always gives 32;
	 * every other combination gives 30. E.g. AddPIN "1" with an empty PinType gives 33.
	 */
	public int getAddPinMode() {
		String addPin = this.source.getValue("AddPIN");
		if (addPin == null || addPin.length() == 0) {
			addPin = this.source.getValue("DefAddPIN");
		}

		String pinType = this.source.getValue("PinType");
		if (pinType == null || pinType.length() == 0) {
			pinType = this.source.getValue("DefPinType");
		}

		int result = 30;
		if (addPin != null && pinType != null) {
			int addPinValue = addPin.length() > 0 ? Integer.parseInt(addPin) : -1;
			int pinTypeValue = pinType.length() > 0 ? Integer.parseInt(pinType) : -1;
			result = 30;
			if (pinTypeValue == -1) {
				switch (addPinValue) {
				case 0: {
					result = 31;
					break;
				}
				case 1: {
					result = 33;
					break;
				}
				case -1: {
					result = 32;
					break;
				}
				default: {
					result = 30;
				}
				}
			} else if (pinTypeValue == 0) {
				switch (addPinValue) {
				case 0: {
					result = 31;
					break;
				}
				case 1:
				case -1: {
					result = 33;
					break;
				}
				default: {
					result = 30;
				}
				}
			} else if (pinTypeValue == 1) {
				result = 32;
			}
		}

		return result;
	}

	public String getSerialNumber() {
		return this.source.getValue("SN");
	}

	public String getDestination() {
		return this.source.getValue("Dest");
	}

	public int getMode() {
		String value = this.source.getValue("Mode");
		if (value == null || value.length() == 0) {
			value = this.source.getValue("DefMode");
		}

		// Codes 0 to 3 are kept, any other integer becomes 9, and a missing value gives 0.
		int mode = 0;
		if (value != null && value.length() > 0) {
			
			switch (Integer.parseInt(value)) {
			case 0: {
				break;
			}
			case 1: {
				mode = 1;
				break;
			}
			case 2: {
				mode = 2;
				break;
			}
			case 3: {
				mode = 3;
				break;
			}
			default: {
				mode = 9;
			}
			}
		}

		return mode;
	}

	public long getBirthTime() throws XmlParseException {
		try {
			String value = this.source.getValue("Birth");
			// A Birth value shorter than 10 characters, the length of a full yyyy/MM/dd date, is
			// replaced by DefBirth.
			if (value == null || value.length() < 10) {
				value = this.source.getValue("DefBirth");
			}

			DateFormat format = new SimpleDateFormat("yyyy/MM/dd");
			format.setTimeZone(TimeZone.getTimeZone("GMT-0"));
			// The date is read as midnight GMT and returned as milliseconds since the epoch.
			return format.parse(value).getTime();

		} catch (ParseException e) {
			throw new XmlParseException();
		}
	}

	public String getEncoding() {
		return this.encoding;
	}

	public Vector getValues(String tagName, String[] attrNames, boolean allOccurrences)
			throws InvalidParameterException {
		// A null tag name or attribute array raises InvalidParameterException instead of reaching
		// the document.
		if (tagName != null && attrNames != null) {
			return this.source.lookupValues(tagName, attrNames, allOccurrences);
		}

		throw new InvalidParameterException();
	}

	public String getOrigin() {
		return this.source.getValue("Origin");
	}

	public String getSecret() {
		return this.source.getValue("Secret");
	}

	public int getMaxTxCounter() throws InvalidParameterException {
		String value = this.source.getValue("MaxTxCounter");
		// No Def fallback here; an empty or non-numeric value throws NumberFormatException from
		// parseInt.
		if (value == null) {
			throw new InvalidParameterException();
		}

		return Integer.parseInt(value);
	}

	public int getDigits() {
		String value = this.source.getValue("Digits");
		if (value == null || value.length() == 0) {
			value = this.source.getValue("DefDigits");
		}

		int digits = 0;
		if (value != null && value.length() > 0) {
			int parsed = Integer.parseInt(value);
			// Only 6 or 8 are kept; any other number, such as 7, gives 0.
			if (parsed == 6 || parsed == 8) {
				digits = parsed;
			}

		}

		return digits;
	}

	public int getFormFactor() {
		String value = this.source.getValue("FormFactor");
		if (value == null || value.length() == 0) {
			value = this.source.getValue("DefFormFactor");
		}

		// Returns 1 only when the value starts with "2", such as "2" or "20"; any other value, or
		// none, gives 2.
		if (value != null && value.length() > 0 && value.startsWith("2")) {
			
		}
		else {
			return 2;
		}
		
		return 1;

	}

	public String getName() {
		return this.source.getValue("Name");
	}

	public long getDeathTime() throws XmlParseException {
		try {
			
			String value = this.source.getValue("Death");
			// Same rules as getBirthTime, using Death and DefDeath.
			if (value == null || value.length() < 10) {
				value = this.source.getValue("DefDeath");
			}

			DateFormat format = new SimpleDateFormat("yyyy/MM/dd");
			format.setTimeZone(TimeZone.getTimeZone("GMT-0"));
			return format.parse(value).getTime();

		} catch (ParseException e) {
			throw new XmlParseException();
		}
	}

	public String getDeviceSerialNumber() {
		return this.source.getValue("DeviceSerialNumber");
	}

	public String getSeed() {
		return this.source.getValue("Seed");
	}

	public String getHeaderMac() {
		return this.source.getValue("HeaderMAC");
	}

	public String getBatchCertificate() {
		return this.source.getValue("BatchCertificate");
	}

	public String getBatchSignature() {
		return this.source.getValue("BatchSignature");
	}

	public int getInterval() {
		String value = this.source.getValue("Interval");
		if (value == null || value.length() == 0) {
			value = this.source.getValue("DefInterval");
		}

		int interval = 0;
		if (value != null && value.length() > 0) {
			int parsed = Integer.parseInt(value);
			// Values from 1 to 86400 are kept; 60 stays 60, while 0 or 90000 give 0.
			if (parsed > 0 && parsed <= 86400) {
				interval = parsed;
			}

		}

		return interval;
	}
}
