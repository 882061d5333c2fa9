package com.rsa.securidlib.android.net;

import com.rsa.ctkip.client.HttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

/**
 * An implementation of the HttpConnection interface.
 */
public class HttpsConnection implements HttpConnection {

    private HttpURLConnection connection;
    private boolean trustAllCerts;

    public HttpsConnection(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    private void configureSsl(boolean trustAllCerts) throws IOException {
        try {
            ((HttpsURLConnection) connection).setSSLSocketFactory(new TlsSocketFactory(trustAllCerts));

        } catch (GeneralSecurityException e) {
            throw new IOException();
        }
    }

    /**
     * Get the HTTP return code for the connection.
     *
     * @return The HTTP response code.
     */
    @Override
    public int getResponseCode() throws IOException {
        if (connection == null)
            throw new IOException();
        return connection.getResponseCode();
    }

    /**
     * Open a connection's OutputStream to write data to the connection.
     * It is the responsibility of the consumer of this interface to close the
     * returned OutputStream.
     *
     * @return The connection's {@link java.io.OutputStream}.
     */
    @Override
    public OutputStream openOutputStream() throws IOException {
        if (connection == null)
            throw new IOException();
        return connection.getOutputStream();
    }

    /**
     * Open a connection's InputStream to read data from the connection.
     * It is the responsibility of the consumer of this interface to close the
     * returned InputStream.
     *
     * @return The connection's {@link java.io.InputStream}.
     */
    @Override
    public InputStream openInputStream() throws IOException {
        if (connection == null)
            throw new IOException();
        return connection.getInputStream();
    }

    /**
     * Open the given URL by calling its openConnection() method.
     *
     * @param url
     *            The URL to be opened.
     */
    @Override
    public void open(String url) throws IOException {
        URLConnection urlConnection = null;
        if (url == null)
            throw new IOException();
        urlConnection = new URL(url).openConnection();
        if (urlConnection instanceof HttpsURLConnection) {
            connection = (HttpsURLConnection) urlConnection;
            connection.setDoOutput(true);
            configureSsl(trustAllCerts);
        } else if (urlConnection instanceof HttpURLConnection) {
            connection = (HttpURLConnection) urlConnection;
            connection.setDoOutput(true);
        } else {
            throw new IOException();
        }
    }

    /**
     * Add an HTTP header attribute to the connection.
     *
     * @param name
     *            The attribute name.
     * @param value
     *            The attribute value.
     */
    @Override
    public void setHeader(String name, String value) throws IOException {
        if (name == null || value == null)
            throw new IOException();
        if (connection == null)
            throw new IOException();
        connection.setRequestProperty(name, value);
    }

    /**
     * Close the connection.
     */
    @Override
    public void disconnect() throws IOException {
        if (connection == null)
            throw new IOException();
        connection.disconnect();
    }

    /**
     * Set the HTTP request method to POST.
     */
    @Override
    public void beginRequest() throws IOException {
        if (connection == null)
            throw new IOException();
        connection.setRequestMethod("POST");
    }

    @Override
    public int getContentLength() throws IOException {
        if (connection == null)
            throw new IOException();
        return -1;
    }
}
