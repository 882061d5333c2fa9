/*
 * Parses token XML into a namespace-aware DOM and answers lookups by element local name, so one
 * object serves as both a TokenDocument and a ConfigStore. load and write both replace the whole
 * document. Before the first successful parse, value and attribute lookups return null and
 * lookupValues throws InvalidParameterException. getValue and getElement both go through
 * readValue, which trims the text and counts matches in document order.
 */
package com.rsa.securidlib.xml;

import com.rsa.ctkip.client.ConfigStore;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.sdtid.TokenDocument;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Token XML held as a DOM document. Elements are found by their local name, so a namespace
 * prefix does not matter.
 */
public class TokenXmlDocument implements TokenDocument, ConfigStore {
	private Document document = null;

	public void load(byte[] data) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Needed for getElementsByTagNameNS("*", name): without namespace awareness elements have
		// no local name, so no element would match.
		factory.setNamespaceAware(true);
		// Assigned only after parse succeeds, so a failed load keeps the previous document.
		this.document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data));
	}

	public void write(byte[] data) throws Exception {
		load(data);
	}

	public String getEncoding() {
		String encoding = document == null ? null : document.getXmlEncoding();
		// With no document, or no declared encoding (for example a file without an XML
		// declaration), the result is UTF-8.
		return encoding != null ? encoding : "UTF-8";
	}

	private NodeList elements(String name) {
		return document.getElementsByTagNameNS("*", name);
	}

	public String getValue(String name) {
		return readValue(name, 0);
	}

	public String readValue(String name, int index) {
		if (document == null || index < 0) {
			return null;
		}
		NodeList list = elements(name);
		// Matches span the whole tree in document order: with two Seed elements, index 1 is the
		// second and index 2 gives null.
		return index < list.getLength() ? list.item(index).getTextContent().trim() : null;
	}

	public String getElement(String name, int index) {
		return readValue(name, index);
	}

	public String getAttributeValue(String name) {
		if (document == null) {
			return null;
		}
		// Lists every element in document order, root first, so the first element carrying the
		// attribute wins.
		NodeList list = elements("*");
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			if (element.hasAttribute(name)) {
				return element.getAttribute(name);
			}
		}
		return null;
	}

	/**
	 * For the first element with this name, or for each one, the values of the named attributes
	 * (null where one is missing) as a String[].
	 */
	public Vector lookupValues(String tagName, String[] attrNames, boolean allOccurrences)
			throws InvalidParameterException {
		if (document == null) {
			throw new InvalidParameterException();
		}
		Vector<String[]> result = new Vector<String[]>();
		NodeList list = elements(tagName);
		// With allOccurrences false the loop stops after the first match; when nothing matches,
		// the result is an empty Vector.
		for (int i = 0; i < list.getLength() && (allOccurrences || i == 0); i++) {
			Element element = (Element) list.item(i);
			String[] values = new String[attrNames.length];
			for (int j = 0; j < attrNames.length; j++) {
				values[j] = element.hasAttribute(attrNames[j]) ? element.getAttribute(attrNames[j]) : null;
			}
			result.add(values);
		}
		return result;
	}
}
