/*
 * Parses a transaction data payload of at most 4096 bytes and optionally checks its MAC. validate
 * first pulls the version attribute out of the raw text, then runs a SAX parse with this object as
 * the handler. During the parse, startElement sets one in-element flag, characters collects text,
 * and endElement stores the first value seen for key time, IV, serial number, payload name and
 * encrypted data. endElement also builds packageXml, a tag-delimited string of those values that
 * toBytes returns and the MAC covers. With setVerifyMac(true), the key from setKey recomputes the
 * MAC and compares it with the p:MAC text.
 */
package com.rsa.securidlib.android.tdp;

import android.util.Xml;

import com.rsa.securidlib.core.MacCalculator;
import com.rsa.securidlib.core.SharedOtpKey;
import com.rsa.securidlib.crypto.TimeFormat;
import com.rsa.securidlib.core.exception.CoreException;
import com.rsa.securidlib.core.key.OtpKey;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.InvalidTdpLengthException;
import com.rsa.securidlib.txsigning.TransactionPackage;

import common.util.codec.hex.Hexadecimal;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class TdpParser implements TransactionPackage,
		ContentHandler, ErrorHandler {
	private static char[] charBuffer = new char[1024];
	private byte[] data;
	private OtpKey key;
	private String xml;
	private String serialNumber;
	private String keyTime;
	private String initializationVector;
	private String encryptedData;
	private String version;
	private String payloadName;
	private String macText;
	private boolean inKeyTime;
	private boolean inEncryptedData;
	private boolean inInitVector;
	private boolean inSerialNumber;
	private boolean inTransactionPackage;
	private boolean inPayloadName;
	private boolean inMac;
	private StringBuilder text;
	private StringBuilder packageBuffer;
	/**
	 * Text covered by the MAC: element names wrap each value with no angle brackets, so a key time
	 * V adds p:KeyTimeVp:KeyTime, all between a leading and a trailing p:TransactionPackage.
	 */
	private StringBuffer packageXml = new StringBuffer();
	private boolean verifyMac;
	/**
	 * Keeps the closing p:TransactionPackage from being appended twice.
	 */
	boolean packageAdded = false;

	public TdpParser(byte[] tdp) throws InvalidParameterException {
		if (tdp == null) {
			throw new InvalidParameterException();
		}

		// The size limit is checked at construction, before any parsing.
		if (tdp.length > 4096) {
			throw new InvalidTdpLengthException();
		}

		data = tdp;
	}

	private String surround(String start, String body) {
		return start + body + start;
	}

	/**
	 * Finds the first tag text that begins with p:TransactionDataPayload and returns its version
	 * attribute with quotes removed, so version="1.0" gives 1.0; it returns an empty string when
	 * the tag or attribute is absent. It also stores the decoded text in xml, which parseXml then
	 * reuses.
	 */
	private String extractVersion(byte[] tdp) throws CoreException {
		try {
			String version = "";

			xml = new String(tdp, "UTF-8");

			// Splitting on both angle brackets leaves each tag's inner text, the element name
			// followed by its attributes, as its own part.
			String[] parts = xml.split("[<>]");
			int i = 0;
			int j = 0;

			for (i = 0; i < parts.length; i++) {
				if (parts[i].startsWith("p:TransactionDataPayload")) {
					String[] pieces = parts[i].split("\\s");

					for (j = 0; j < pieces.length; j++) {
						if (pieces[j].startsWith("version=")) {
							version = pieces[j].replace("version=", "")
									.replace("\"", "");

							break;
						}
					}
					break;
				}
			}

			return version;
		} catch (UnsupportedEncodingException ex) {
			throw new CoreException(
					"cannot convert TDP to UTF-8");
		}
	}

	/**
	 * Splits data into 16-byte blocks for the MAC. A short final block of len bytes is first
	 * filled with the value 16 minus len and then the data is copied over its start, so 20 bytes
	 * give one full block, then 4 data bytes followed by twelve bytes of 12. When exactly 16 bytes
	 * remain, an extra zero block follows, so 16 bytes give two blocks and 32 give three.
	 */
	protected static Vector padToBlocks(byte[] data) throws CoreException {

		if (data == null || data.length <= 0) {
			throw new CoreException(
					"padNChunk invalid dataInput");
		}

		Vector result = new Vector();

		int currentPos = 0;
		int len = data.length;

		while (len > 0) {
			int dataSize = 0;
			byte[] blockBuffer = new byte[16];

			Arrays.fill(blockBuffer, (byte) 0);
			dataSize = (len > 16) ? 16 : len;

			if (len >= 16) {
				System.arraycopy(data, currentPos, blockBuffer, 0, dataSize);
			} else {
				int padValue = 16 - len;

				Arrays.fill(blockBuffer, (byte) padValue);
				System.arraycopy(data, currentPos, blockBuffer, 0, len);
			}

			result.add(blockBuffer);
			if (len == 16) {
				byte[] extraBlock = new byte[16];

				Arrays.fill(extraBlock, (byte) 0);
				result.add(extraBlock);
			}

			currentPos += 16;
			len -= 16;
		}

		return result;
	}

	private void appendDelimited(String elementName, String text) {
		appendText(elementName);
		appendText(text);
		appendText(elementName);
	}

	@Override
	public byte[] toBytes() throws UnsupportedEncodingException {
		return packageXml.toString().getBytes("UTF-8");
	}

	@Override
	public String getKeyTime() {
		return keyTime;
	}

	/**
	 * Recomputes the MAC over the padded packageXml bytes with a key derived from the key date. It
	 * then compares the result with the decoded p:MAC text using MessageDigest.isEqual.
	 */
	protected boolean computeMacMatch(OtpKey key) {
		boolean good = false;

		try {
			SharedOtpKey sharedKey = (SharedOtpKey) key;
			Vector padded = padToBlocks(toBytes());
			MacCalculator macCalculator = new MacCalculator(
					sharedKey.getCipherProvider(), null);

			byte[] computedMac = macCalculator.compute(padded, key.deriveKey(getKeyDate()));

			byte[] expectedMac = Hexadecimal.decode(macText);

			good = (computedMac != null) && (expectedMac != null)
					&& MessageDigest.isEqual(computedMac, expectedMac);

			sharedKey.wipe(padded);
		} catch (Exception ex) {
		}

		return good;
	}

	@Override
	public String getVersion() {
		return version;
	}

	protected boolean verifyMac(OtpKey key) {
		return computeMacMatch(key);
	}

	@Override
	public String getInitializationVector() {
		return initializationVector;
	}

	protected void parseXml() throws SAXException, IOException {
		if (xml == null)
			xml = new String(data, "UTF-8");

		Xml.parse(xml, this);
	}

	@Override
	public void validate() throws InvalidParameterException {
		try {
			version = extractVersion(data);

			parseXml();

			if ((true == verifyMac) && (!verifyMac(key))) {
				throw new InvalidParameterException();
			}
		} catch (CoreException ex) {
			throw new InvalidParameterException();
		} catch (IOException e) {
			throw new InvalidParameterException();
		} catch (SAXException e) {
			throw new InvalidParameterException();
		}
	}

	@Override
	public void setKey(OtpKey sharedOtpKey) {
		key = sharedOtpKey;
	}

	protected void appendText(String data) {
		if ((packageBuffer != null) && (data != null) && (data.length() > 0)) {
			packageBuffer.append(data);
		}
	}

	@Override
	public void setVerifyMac(boolean flag) {
		verifyMac = flag;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text can arrive in several chunks per element, so it is accumulated until endElement
		// reads it.
		text.append(ch, start, length);
	}

	@Override
	public Date getKeyDate() throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		sdf.setTimeZone(TimeFormat.TIME_ZONE);

		// Returns null when no p:KeyTime was seen; the text must match the second-precision
		// pattern with a literal Z, read in TimeFormat.TIME_ZONE, or ParseException is thrown.
		return (keyTime != null) ? sdf.parse(keyTime) : null;
	}

	@Override
	public void endDocument() throws SAXException {
		return;
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		String value = text.toString();

		// The first element to close, whichever it is, opens packageXml with the package name.
		if (packageXml.length() == 0) {
			packageXml.append("p:TransactionPackage");
		}

		// Each field keeps its first value: a repeated element neither replaces it nor adds to
		// packageXml.
		if (true == inKeyTime) {
			if (keyTime == null) {
				packageXml.append(surround("p:KeyTime", value));
				keyTime = value;
			}

			appendDelimited(name, keyTime);
		} else if (true == inInitVector) {
			if (initializationVector == null) {
				packageXml.append(surround("p:InitializationVector", value));
				initializationVector = value;
			}

			appendDelimited(name, initializationVector);
		} else if (true == inMac) {
			// The MAC text stays out of packageXml, and the last p:MAC element's text is the one
			// kept.
			macText = value;
		} else if (true == inPayloadName) {
			// An empty first payload name adds nothing to packageXml but sets payloadName to the
			// empty string, so every later p:PayloadName is ignored as well.
			if ((payloadName == null) && (value != null) && (value.length() > 0)) {
				packageXml.append(surround("p:PayloadName", value));
			}

			if (payloadName == null) {
				payloadName = value;
			}

			if ((payloadName != null) && (payloadName.length() > 0)) {
				appendDelimited(name, payloadName);
			}
		} else if (true == inSerialNumber) {
			if (serialNumber == null) {
				packageXml.append(surround("p:SerialNumber", value));
				serialNumber = value;
			}

			appendDelimited(name, serialNumber);
		} else if (true == inEncryptedData) {
			if (encryptedData == null) {
				packageXml.append(surround("p:EncryptedTransactionData", value));
				encryptedData = value;
			}

			appendDelimited(name, encryptedData);
		} else if ((true == name.equals("p:TransactionPackage"))
				&& (!packageAdded)) {
			packageXml.append("p:TransactionPackage");
			packageAdded = true;
		}

		// Flags and text reset after every end tag, so a tracked element's value is recorded only
		// when no child element opens or closes inside it.
		inKeyTime = false;
		inEncryptedData = false;
		inInitVector = false;
		inSerialNumber = false;
		inPayloadName = false;
		inMac = false;
		inTransactionPackage = false;
		text.setLength(0);
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		return;
	}

	@Override
	public void error(SAXParseException exception) throws SAXException {
		return;
	}

	@Override
	public String getEncryptedData() {
		return encryptedData;
	}

	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		return;
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
		return;
	}

	@Override
	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
		return;
	}

	@Override
	public void setDocumentLocator(Locator locator) {
		return;
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
		return;
	}

	@Override
	public void startDocument() throws SAXException {
		// The text buffer is created once and kept across parses.
		if (text == null) {
			text = new StringBuilder();
		}
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {
		// At most one flag becomes true, the one naming this element, and clearing text leaves
		// only this element's own characters for endElement.
		inKeyTime = name.equals("p:KeyTime");
		inEncryptedData = name.equals("p:EncryptedTransactionData");
		inInitVector = name.equals("p:InitializationVector");
		inSerialNumber = name.equals("p:SerialNumber");
		inPayloadName = name.equals("p:PayloadName");
		inMac = name.equals("p:MAC");
		inTransactionPackage = name.equals("p:TransactionPackage");

		text.setLength(0);

		if (true == inTransactionPackage) {
			appendText(name);
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
		return;
	}

	@Override
	public void warning(SAXParseException exception) throws SAXException {
		return;
	}

	@Override
	public String getPayloadName() {
		return payloadName;
	}
}
