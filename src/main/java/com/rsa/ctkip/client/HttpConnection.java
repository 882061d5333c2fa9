/*
 * HTTP transport used by SoapClient, which calls open, beginRequest, setHeader, openOutputStream,
 * getResponseCode, openInputStream, getContentLength and disconnect in that order for each post.
 */
package com.rsa.ctkip.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface HttpConnection {
    /**
     * SoapClient treats zero or a negative value as an unknown length and then reads until the end
     * of the stream.
     */
    public int getContentLength() throws IOException;

    public void beginRequest() throws IOException;

    public void disconnect() throws IOException;

    public void setHeader(String field, String value) throws IOException;

    public void open(String url) throws IOException;

    public InputStream openInputStream() throws IOException;

    public OutputStream openOutputStream() throws IOException;

    public int getResponseCode() throws IOException;

}
