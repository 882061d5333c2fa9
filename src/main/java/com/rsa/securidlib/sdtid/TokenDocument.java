/*
 * TokenSource that can also look up the named attributes of a tag, for its first occurrence or for
 * all of them, returning a raw Vector.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.xml.TokenSource;

import java.util.Vector;

public interface TokenDocument extends TokenSource {

	Vector lookupValues(String tagName, String[] attrNames, boolean allOccurrences)
			throws InvalidParameterException;

}
