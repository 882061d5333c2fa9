/*
 * A TokenSource used as the client's configuration storage; it adds no members.
 */
package com.rsa.ctkip.client;

import com.rsa.securidlib.xml.TokenSource;

public interface ConfigStore extends TokenSource 
{
}
