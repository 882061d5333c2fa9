/*
 * Runs the two-round SOAP provisioning exchange over an HttpConnection. exchange builds the first
 * ClientRequest through ClientMessage, posts it, passes the reply to parseResponse to get the
 * second request, posts that, parses the final reply, and applies the settings to the ConfigStore.
 * postSoap wraps each body in an envelope, sends the headers, maps HTTP status codes and I/O
 * failures to CTKIP exception types, and reads the reply. A reply read with a known length is also
 * written to storage through responseBuffer, which postSoap, resetBuffer and PersistResponse
 * share. The getters read from the message once exchange has run.
 */
package com.rsa.ctkip.client;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.CtkipCommunicationException;
import com.rsa.ctkip.exceptions.CtkipOpenConnectionException;
import com.rsa.ctkip.exceptions.CtkipServerErrorException;
import com.rsa.ctkip.exceptions.CtkipUntrustedCertException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

public class SoapClient 
{
    private HttpConnection connection;
    private ClientMessage message;
    private ConfigStore storage;
    private ByteArrayOutputStream responseBuffer;

    /**
     * All three arguments are required; a null one throws before any engine is created.
     */
    public SoapClient(HttpConnection conn, CryptoProvider crypto, ConfigStore config_storage) 
    		throws InvalidCryptoException, InvalidParameterException
    {
    	if (conn == null || crypto == null || config_storage == null)
    	{
    		throw new InvalidParameterException();
    	}
    	
        message = new ClientMessage(crypto);
        this.storage = config_storage;

        this.connection = conn;
    }

    private String wrapInEnvelope(String xmlBody) 
    {
        String soap = "";

        // The body is inserted as is, so it must already be well-formed XML.
        soap += "<soapenv:Envelope"
            + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " Version=\"1.0\">"
            + " <soapenv:Body> " + xmlBody + "</soapenv:Body></soapenv:Envelope>";

        return soap;
    }
    
    /**
     * Creates the buffer lazily on first use.
     */
    private void appendResponse(byte[] data) throws IOException 
    {
        if (responseBuffer == null) 
        {
            responseBuffer = new ByteArrayOutputStream();
        }

        responseBuffer.write(data);
    }
    
    private void resetBuffer() 
    {
        if (responseBuffer != null) 
        {
            try { responseBuffer.close(); } catch (IOException e) { }
            responseBuffer = null;
        }
    }
    
    /**
     * Writes only when the buffer holds bytes, which happens only on the known-length read path;
     * write errors are ignored.
     */
    private void PersistResponse()
    {
    	if (storage != null && responseBuffer != null)
    	{
    		if (responseBuffer.size() > 0)
    		{
    			try
    			{
    				storage.write(responseBuffer.toByteArray());
    			}
    			catch (Exception ex) {}    			
    		}
    	}
    	    	
    }

    /**
     * Sends one SOAP request and returns the reply body as a String. The activation code is used
     * directly as the Authorization header value.
     */
    private String postSoap(String serverURL, String activationCode, String action, String xmlBody) 
    																	throws CTKIPException 
    {
        boolean opened = false;
        String response = "";
        InputStream istream = null;
        OutputStream ostream = null;
          
        String soapMessage = wrapInEnvelope(xmlBody);

        try 
		{
        	this.connection.open(serverURL);
        	// Set right after open succeeds, so an IOException from open maps to
        	// CtkipOpenConnectionException and any later one maps to CtkipCommunicationException.
        	opened = true;
        	ostream = null;
			this.connection.beginRequest();
        	
			this.connection.setHeader("SOAPAction", action );
			this.connection.setHeader("Content-Type", "application/vnd.otps.ct-kip");
			this.connection.setHeader("Accept", "application/soap+xml, application/dime, multipart/related, text/xml");
			this.connection.setHeader("Authorization", activationCode );
			this.connection.setHeader("Connection", "close");
			
			ostream = this.connection.openOutputStream();
        	
                
            ostream.write(soapMessage.getBytes());            

            int rc = this.connection.getResponseCode();

            // Status 500 becomes CtkipServerErrorException and any other status except 200 becomes
            // CtkipCommunicationException, so no body is read for them.
            if( 200 != rc ) 
            {
            	if ( rc == 500 )
            	{
	                throw new CtkipServerErrorException();
	            }
            	else
            	{
            		throw new CtkipCommunicationException();
            	}

            }
                  
            istream = this.connection.openInputStream();
        

            // With no length, bytes are read one at a time to the end of the stream and each is
            // cast to a char; these bytes are not added to responseBuffer and so are not
            // persisted.
            int contentLength = this.connection.getContentLength();

            /* Perform blocking read operations on the stream. */
            if (contentLength <= 0)
            {
                int ch;
                while ((ch = istream.read()) != -1) 
                {
                	response += (char)ch;
                }        	
            }
            else
            {
                if (responseBuffer != null) 
                {
                  	// Clears data from an earlier post so the buffer holds only this reply.
                  	responseBuffer.reset();
               	}

                int i = 0;
                int bytesRead = 0;
                int bytesToRead = contentLength;
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];

                while (i < bytesToRead) 
                {
                    // Reads at most 4096 bytes and never past the declared length; for a length of
                    // 10000 the reads ask for 4096, 4096 and 1808 bytes. A short read just loops,
                    // and end of stream stops early with a partial body.
                    bytesRead = istream.read(chunk, 0, Math.min(chunk.length, bytesToRead - i));

                    if (bytesRead == -1)
                    {
                        break;
                    }

                    received.write(chunk, 0, bytesRead);
                    i = i + bytesRead;
                }
                byte[] storedBytes = received.toByteArray();
                appendResponse(storedBytes);

                // Decoded with the platform default charset.
                response = response + (new String(storedBytes));        	
            }
            
            // The read has completed; the response code must still be OK.
            if (200 != rc)
            {
            	throw new CtkipCommunicationException();
            }
        }
        catch (SSLException e) 
        {
            if (e.getCause() != null) 
            {
                // Parse the cause and determine if the certificate was not trusted
                Exception be = (Exception) e.getCause();
                if (be instanceof CertificateException) 
                {
                	throw new CtkipUntrustedCertException();
                }
            }
        }
        catch (IOException e) 
        {
            // Failures after the connection was opened are communication errors.
            if (opened)
            {
            	throw new CtkipCommunicationException();
            }
         	throw new CtkipOpenConnectionException();
        }
        finally 
        {
            // Streams are closed and the connection is disconnected on every path; an IOException
            // here throws CTKIPException from finally, which replaces any exception already in
            // flight.
            try 
            {
                if ( istream != null ) istream.close();
                if ( ostream != null ) ostream.close();
                if ( this.connection != null ) this.connection.disconnect();
            } 
            catch (IOException e) 
            {
            	throw new CTKIPException();
            }
        }

        // Reached only on the success path, so a failed post persists nothing.
        PersistResponse();
        return response;
    }

    /**
     * All four arguments must be non-null. Storage receives each raw reply body persisted by
     * postSoap, and applySettings writes the decoded provisioning data last. resetBuffer runs
     * after each round so one reply's bytes never mix into the next.
     */
    public void exchange( String serverURL, 
   						String activationCode, String deviceDescription, String deviceExtensions ) 
   		throws CTKIPException, InvalidParameterException, EncryptFailException 
    {
 		String clientRequest = null;
        String serverResponse = null;
        ClientMessage clientMessage = null;
        
		if (    serverURL == null || activationCode == null 
				|| deviceDescription == null || deviceExtensions == null)
		{
			throw new InvalidParameterException();
		}

        try 
        {
            message.setAuthInput(activationCode);
            message.setProvisioningInput(deviceDescription);
            message.setHelloExtensions(deviceExtensions);
            clientRequest = message.buildRequest();
            serverResponse = postSoap(serverURL, activationCode, "processClientMessage", clientRequest);
            clientMessage = message;
            clientRequest = clientMessage.parseResponse(serverResponse);
            resetBuffer();
            serverResponse = this.postSoap(serverURL, activationCode, "processClientMessage", clientRequest);

            clientMessage.parseResponse(serverResponse);
            clientMessage.applySettings(this.storage);
            resetBuffer();
        }
        catch (CTKIPException ex)
        {
        	throw (ex);
        }        
    }
    
    /**
     * These getters read the state left by exchange and are meant to be called after it returns.
     */
    public String getNickname() throws CTKIPException
    {
        return message.getNickname();
    }

    public int getOtpMode() throws CTKIPException
    {
        return message.getOtpMode();
    }

    public int getOtpLength() throws CTKIPException
    {
        return message.getOtpLength();
    }

    public byte[] getKeyBytes() throws CTKIPException
    {
       return message.getKeyBytes();
    }
    
    public int getTimeInterval() throws CTKIPException
    {
        return message.getTimeInterval();
    }

    public int getPinType() throws CTKIPException
    {
        return message.getPinType();
    }

    public String getKeyId()
    							throws CTKIPException
    {
        return message.getKeyId();
    }

    public String getKeyExpiryDate() throws CTKIPException 
    {
    	return message.getKeyExpiryDate();
    }
    
	public String getDeviceSerialNumber() throws CTKIPException 
	{
		return this.message.getDeviceSerialNumber();
	}	

}
