package com.rsa.ctkip.client;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.ctkip.protocol.KipCrypto;
import com.rsa.ctkip.protocol.SchemaConstants;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.math.bigint.BigNumber;

public class CtKipClient {

	/** The RSA Modulus for the server */
	private BigNumber rsaModulusKey;
	
	/** The exponent byte array */
	private byte [] exponentBytes;
	
	/** The RSA Exponent Key*/
	private BigNumber rsaExponentKey;

	/** The Modulus byte array*/
	private byte [] modulusBytes;
	
	/** The XML Parser */
	private ConfigStore xmlParser;


	/* Private Member Variables */
	private byte[] keyId = null,
				   tokenKey = null,
				   tokenId = null,
				   macValue = null,
				   clientNonce = new byte[16],
				   serverNonce = new byte[16];

	private String keyExpiryDate = null,
				   tokenPlatformInformation = null,
				   otpFormat = null,
				   userId = null,
				   serviceId = null,
				   deviceSerialNumber = null,
				   nickname = null;

	private boolean verifyMac = false,
					extensionsEnabled = true,
					extendedMode = true;


	private CryptoProvider cryptoProvider;

	private int otpLength = 0,
				statusCode = -2,
				timeInterval = 0,
				state = -1,
				otpMode = 0,
				pinType = 30;
				
	
	public CtKipClient( CryptoProvider cryptoProvider ) throws InvalidCryptoException {
		this.cryptoProvider = cryptoProvider;
		if(!this.cryptoProvider.isAvailable()){
			throw new InvalidCryptoException();
		}
	}

	/**
	 * Finds the xml tag.
	 * @param param Parameter to be found
	 * @param msg msg to be searched in
	 * @return value of the param if found;
	 */
	private String findXmlValue(String param, String msg) {
		String retVal = null;
		int id;
		if (xmlParser != null) {
			retVal = xmlParser.getAttributeValue(param);
		}

		else if (-1 != (id = msg.indexOf(param))) {
			int beg = msg.indexOf("\"", id) + 1;
			int end = msg.indexOf("\"", beg);
			retVal = msg.substring(beg, end);
		}
		return retVal;
	}

	private String getXmlField(String field, int i) throws Exception {
		if (xmlParser == null)
			throw new Exception("CTKIPClient.getXmlField> Invalid Xml Parser");

		return xmlParser.getElement(field, i - 1);
	}

	/**
	 * Get the stop element name in a particular XML message
	 * 
	 * @param stop Parameter
	 * @param msg Input Message
	 * @return stop Element name, null if stop element not found in the input string
	 */
	private String extractElementName(String stop, String msg) {
		String field = null;
		int idx = 0;

		// Find stop element name in msg
		if (-1 != (idx = msg.indexOf(stop))) {
			int nEnd = idx + stop.length();
			int nBegin = msg.lastIndexOf('<', idx);
			field = msg.substring(nBegin + 1, nEnd);
		}
		return field;
	}

	/**
	 * Get the KIP Time Interval
	 * @throws CTKIPException 
	 */
	public int getTimeInterval() throws CTKIPException {
		if (this.state != 0)
			throw new CTKIPException();

		return timeInterval;
	}

	/**
	 * Get the key ID
	 * @throws CTKIPException 
	 */
	public String getKeyId() throws CTKIPException {
		if (this.state != 0)
			throw new CTKIPException();

		return new String(keyId);
	}

	public void setNickname(String nickname) throws CTKIPException {
		if (this.state != 0)
			throw new CTKIPException();

		this.nickname = nickname;
	}

	public String getKeyExpiryDate() throws CTKIPException {
		if (this.state != 0)
			throw new CTKIPException();

		return keyExpiryDate;
	}

	/**
	 * Parse a CT-KIP message from server.
	 * 
	 * @param msg ServerHello or ServerFinished message
	 * @return the ClientNonce message for a ServerHello, null for a ServerFinished
	 */
	@SuppressWarnings("null")
	protected String parseServerResponse(String msg) throws CTKIPException, InvalidParameterException, EncryptFailException{
		String encryptedNonce = null;
		String xsiNS = null;
		String ns = null;
		String encns = null;
		String newMsg = null;
		String status = null;
		byte[] encNonce = null;
		String version = null;
		String sessionId = null;
		byte[] modulus = null;
		byte[] exponent = null;
		byte[] expectedMac = null;
		String extensions = null;
		byte[] mac = null;
		String macString = null;
		String extensionString = null;
		String prfAlgoURI = SchemaConstants.PRF_ALGORITHM_URI;

		xsiNS = "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";
		ns = "xmlns=\"\"";
		encns = "xmlns=\"\" "
				+ "xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" " + xsiNS + " ";

		if (msg.indexOf("ServerHello") >= 0) {

			// Parse ServerHello
			if (((status = findXmlValue("Status", msg)).compareTo("Continue") >= 0)
					|| (status.compareTo("Success") >= 0)) {

				// Server info
				version = findXmlValue("Version", msg);
				sessionId = findXmlValue("SessionID", msg);
				exponent = getXmlBytes("ds:Exponent", msg);
				modulus = getXmlBytes("ds:Modulus", msg);

				this.rsaModulusKey = new BigNumber(1, modulus);
				this.rsaExponentKey = new BigNumber(1, exponent);

				this.serverNonce = getXmlBytes("Nonce", msg);
				this.exponentBytes = exponent;
				this.modulusBytes = modulus;

				extensionString = new String("");

				try {
					extensionString = getXmlElement(msg, "Extensions", 1);
				} catch (Exception ex) {
					throw new CTKIPException();
				}

				// Validate server MAC
				if (this.verifyMac == true) {
					try {
						macString = getXmlElement(msg, "Mac", 1);
					} catch (Exception ex) {
						throw new CTKIPException();
					}

					mac = KipCrypto.decode(macString);

					expectedMac = CtKipPrf.computeHelloMac(this.clientNonce,
								this.serverNonce, this.tokenKey,
								16,
								prfAlgoURI);
				
						boolean macFlag = true;
						if (mac == null || mac.length < 16) {
							macFlag = false;
						} else {
							for (int count = 0; count < 16; count++) {
								if (expectedMac[count] != mac[count]) {
									macFlag = false;
								}
							}
						}

					if (macFlag == false) {
						throw new CTKIPException();
					}
				}

				// encrypt the client nonce with servers public key
				try {
					this.cryptoProvider.initialize(this.clientNonce);
					encNonce = this.cryptoProvider.encrypt(this.clientNonce,
							this.rsaModulusKey, this.rsaExponentKey);
				} catch (CryptoInitializationException ex) {
					throw new EncryptFailException();
				}

				// Create CTKIP client message
				encryptedNonce = wrapBinaryElement("EncryptedNonce", ns,
						encNonce);

				extensions = wrapXmlElement("Extensions", encns,
						extensionString);

				newMsg = "<ClientNonce xmlns=\""
						+ "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#" + "\" "
						+ xsiNS + " " + "Version=\"" + version + "\" "
						+ "SessionID=\"" + sessionId + "\">" + encryptedNonce
						+ extensions + "</ClientNonce>";
				this.state = 2;
				this.statusCode = 0;


			} else {
				throw new CTKIPException();
			}

		} else if (!(msg.indexOf("ServerFinished") >= 0)) {
			// bad start message
			this.state = -2;
			this.statusCode = -4;

			throw new CTKIPException();
		} else {
			// ServerFinished
			if (((status = findXmlValue("Status", msg)).compareTo("Continue") >= 0)
					|| (status.compareTo("Success") >= 0)) {
				this.macValue = getXmlBytes("Mac", msg);

				this.tokenId = getXmlBytes("TokenID", msg);

				this.keyId = getXmlBytes("KeyID", msg);

				this.keyExpiryDate = extractXmlField("KeyExpiryDate",
						msg);

				this.serviceId = extractXmlField("ServiceID", msg);

				this.userId = extractXmlField("UserID", msg);

				this.otpFormat = extractXmlField(extractElementName(
								"OTPFormat", msg), msg);

				String otpLen = extractXmlField(extractElementName(
								"OTPLength", msg), msg);

				if (otpLen != null)
					this.otpLength = Integer.parseInt(otpLen);

				// Get tokenmode and timeinterval if available
				String tokenMode = extractXmlField(extractElementName(
								"OTPMode", msg), msg);

				// the time interval value follows "TimeInterval=\""
				String strTime = "TimeInterval";
				int ntimeStartOffset = 2;
				int nTimePos = tokenMode.indexOf(strTime);
				if (nTimePos == -1)
					this.otpMode = 1;
				else {
					nTimePos = nTimePos + strTime.length() + ntimeStartOffset;
					int nEndTime = tokenMode.indexOf("\"", nTimePos);
					this.timeInterval = Integer.parseInt(tokenMode
							.substring(nTimePos, nEndTime));
				}

				this.macValue = getXmlBytes("Mac", msg);

				// derive the key and compute the expected server MAC
				this.tokenKey = CtKipPrf.deriveKey(this.clientNonce,
						this.serverNonce, this.modulusBytes,
						16,
						prfAlgoURI);

				expectedMac = CtKipPrf.computeFinishedMac(this.clientNonce,
						this.tokenKey,
						16,
						prfAlgoURI);


				boolean macFlag = (this.macValue != null && this.macValue.length >= 16);
				for (int i = 0; macFlag && i < 16; i++) {
					if (expectedMac[i] != this.macValue[i]) {
						macFlag = false;
						break;
					}
				}


				if (macFlag == true) {
					this.state = 0;
					this.statusCode = 0;
				} else {
					// Inconsistent computation
					this.state = -2;
					this.statusCode = -5;
					this.tokenKey = null;
					throw new CTKIPException();
				}
			} else {
				throw new CTKIPException();
			}
		}

		return newMsg;
	}

	/**
	 * Set whether client should negotiate in extended CT-KIP mode
	 * @param bExtendedMode flag to indicate whether client should work in extended mode
	 * @throws CTKIPException 
	 */
	public void setExtendedMode(boolean bExtendedMode) throws CTKIPException {
		if (this.state != 0)
			throw new CTKIPException();

		this.extendedMode = bExtendedMode;
	}

	/**
	 * Process the server response that has Binary value to fetch from the field.
	 * 
	 * @param strSearchValue
	 * @param msg
	 * @return the decoded value, null if the field is not found
	 */
	protected byte[] getXmlBytes(String strSearchValue, String msg) {

		String strResult = extractXmlField(strSearchValue, msg);
		if (strResult != null) {
			return KipCrypto.decode(strResult);
		}
		return null;
	}

	/**
	 * Get the device serial number
	 * @throws CTKIPException 
	 */
	public String getDeviceSerialNumber() throws CTKIPException {
		if (this.state != 0)
			throw new CTKIPException();

		return deviceSerialNumber;
	}

	/**
	 * Create a CT-KIP client hello message.
	 * 
	 * @param clientExtension - String of XML tag extension
	 * @return the client hello message as an XML string
	 */
	public String buildClientHello(String clientExtension) {
		String clientMessage = "";

		this.verifyMac = false;

		if (this.tokenId != null && verifyMac == true) {

			// Include the known token ID
			clientMessage = "<ClientHello xmlns=\""
					+ "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#" + "\" "
					+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
					+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
					+ "Version=\"" + "1.0"
					+ "\"" + "> ";

			clientMessage += wrapBinaryElement("TokenID", "xmlns=\"\"",
					this.tokenId);

		} else {

			// Starting CT-KIP message
			clientMessage = "<ClientHello xmlns=\""
					+ "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#" + "\" "
					+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" "
					+ "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
					+ "Version=\"" + "1.0"
					+ "\"" + "> ";
		}

		clientMessage += "<SupportedKeyTypes xmlns=\"\"> "
				+ "<Algorithm xsi:type=\"xsd:anyURI\">"
				+ "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/09/otps-wst#SecurID-AES"
				+ "</Algorithm> "
				+ "</SupportedKeyTypes> "

				+ "<SupportedEncryptionAlgorithms xmlns=\"\"> "
				+ "<Algorithm xsi:type=\"xsd:anyURI\">"
				+ "http://www.w3.org/2001/04/xmlenc#rsa-1_5"
				+ "</Algorithm> "
				+ "</SupportedEncryptionAlgorithms> "

				+ "<SupportedMACAlgorithms xmlns=\"\"> "
				+ "<Algorithm xsi:type=\"xsd:anyURI\">"
				+ "http://www.rsasecurity.com/rsalabs/otps/schemas/2005/11/ct-kip#ct-kip-prf-aes"
				+ "</Algorithm> "
				+ "</SupportedMACAlgorithms> "

				+ (clientExtension == null ? "" : clientExtension)
				+ "</ClientHello> ";

		this.statusCode = 0;
		this.state = 1;

		return clientMessage;
	}

	/**
	 * Get the specified XML element using an XML parser if available,
	 * or assuming no embedded prefixes or closely nested instances of label.
	 * 
	 * @param msg - XML message to process
	 * @param label - XML element name to get
	 * @return xmlValue/String from the XML element
	 */
	protected String extractXmlField(String label, String msg) {
		String xmlValue = null;
		try {
			xmlValue = getXmlElement(msg, label, 1);
		} catch (Exception ex) {
			// field not found, null is returned
		}
		return xmlValue;
	}

	/**
	 * Uses parameters to parse the xml string and return the xml element.
	 * Doesn't support embedded prefixes or closely nested "label" instances.
	 * 
	 * @param xmlMsg
	 * @param label
	 * @param occurrence
	 */
	public String getXmlElement(String xmlMsg, String label, int occurrence)
	throws Exception {
		String xmlValue = null;

		// parse message
		if(this.xmlParser != null){
			xmlValue = getXmlField(label, occurrence);
		}else{
			String startTag = "<" + label;
			String endTag = "</" + label + ">";

			int startIndex = 0;
			for (int i = 0; i < occurrence; ) {
				startIndex = xmlMsg.indexOf(startTag, startIndex);
				if (startIndex < 0)
					throw new Exception("ERR_FORMAT");
				
				// count only tags whose name is exactly label
				String strcheckNxt = xmlMsg.substring(startIndex+ startTag.length(),startIndex + startTag.length()+1);
				if((strcheckNxt.compareTo(" ") == 0) ||(strcheckNxt.compareTo(">") == 0))
				{
					i++;
				}

				startIndex += startTag.length();

			}

			startIndex = xmlMsg.indexOf(">", startIndex);
			if (startIndex < 0)
				throw new Exception("ERR_FORMAT");

			int endIndex = xmlMsg.indexOf(endTag, startIndex);
			if (endIndex < 0)
				throw new Exception("ERR_FORMAT");

			++startIndex;
			xmlValue = xmlMsg.substring(startIndex, endIndex);
		}

		return xmlValue;
	}

	/**
	 * Wraps an XML element with the specified string
	 * 
	 * @param tag - Name of the element to wrap
	 * @param namespace - Namespace of freshly wrapped element
	 * @param value - value for XML element
	 * @return String - wrapped element
	 */
	protected String wrapXmlElement(String tag, String namespace, String value) {
		StringBuffer xml = new StringBuffer("<");
		xml.append(tag);

		if (namespace.length() != 0) {
			xml.append(" ");
			xml.append(namespace);
		}

		xml.append(">");
		xml.append(value);
		xml.append("</");
		xml.append(tag);
		xml.append(">");

		return xml.toString();
	}

	/**
	 * Wraps a binary element in an XML element
	 * 
	 * @param element - Name of the element to wrap the encoded binary value in
	 * @param namespace - Namespace of freshly wrapped element
	 * @param binaryValue - value for element to be encoded
	 * @return String - wrapped element
	 */
	protected String wrapBinaryElement(String element, String namespace,
			byte[] binaryValue) {
		String xmlValue = KipCrypto.encode(binaryValue, 8);
		return wrapXmlElement(element, namespace, xmlValue);
	}

	/**
	 * Sets the token's PIN type.
	 * @param pinType - PIN type
	 * @throws CTKIPException 
	 */
	public void setPinType(int pinType) throws CTKIPException {
		if (this.state != 0)
			throw new CTKIPException();

		this.pinType = pinType;
	}

	/**
	 * Whether or not to enable the CTKIP Extensions.
	 * @param bExtensionsEnabled - flag to indicate whether or not to enable extensions
	 * @throws CTKIPException 
	 */
	public void setExtensionsEnabled(boolean bExtensionsEnabled) throws CTKIPException {
		if (this.state != 0)
			throw new CTKIPException();

		this.extensionsEnabled = bExtensionsEnabled;
	}

	/**
	 * Get the Derived tokenKey
	 */
	public byte[] getTokenKey() {
		return this.tokenKey;
	}

	/**
	 * Get the OTP length.
	 * @return OTP length
	 * @throws CTKIPException
	 */
	public int getOtpLength() throws CTKIPException {
		if (this.state != 0)
			throw new CTKIPException();

		return otpLength;
	}

	/**
	 * Sets the device serial number for the KIP request.
	 * @param deviceSerialNumber - device serial number
	 * @throws CTKIPException 
	 */
	public void setDeviceSerialNumber(String deviceSerialNumber) throws CTKIPException {
		if (this.state != 0)
			throw new CTKIPException();

		this.deviceSerialNumber = deviceSerialNumber;

	}

	/**
	 * Get the OTP mode
	 * @throws CTKIPException 
	 */
	public int getOtpMode() throws CTKIPException {
		if (this.state != 0)
			throw new CTKIPException();

		return this.otpMode;
	}

	/**
	 * Get the client specified nickname.
	 * @return nickname - Nickname string
	 * @throws CTKIPException 
	 */
	public String getNickname() throws CTKIPException {
		if (this.state != 0)
			throw new CTKIPException();

		return nickname;
	}

	/**
	 * Get the token's PIN type.
	 * @return PIN type
	 * @throws CTKIPException 
	 */
	public int getPinType() throws CTKIPException {
		if (this.state != 0)
			throw new CTKIPException();

		return pinType;
	}

}
