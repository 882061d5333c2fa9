package com.rsa.securidlib.xml;

/**
 * A loaded token XML document: a token file read by the sdtid importer, or the provisioning data
 * and responses that a CT-KIP exchange writes into its ConfigStore. load and write both replace the
 * document with the given bytes.
 */
public interface TokenSource {

	void load(byte[] data) throws Exception;

	void write(byte[] data) throws Exception;

	String getEncoding();

	/**
	 * Text of the first element with this name, or null when there is none.
	 */
	String getValue(String name);

	/**
	 * Text of the element with this name at index (from 0), or null when there is none.
	 */
	String readValue(String name, int index);

	String getElement(String name, int index);

	/**
	 * Value of the first attribute with this name in document order, or null.
	 */
	String getAttributeValue(String name);
}
