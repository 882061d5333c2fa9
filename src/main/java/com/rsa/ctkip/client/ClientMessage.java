/*
 * Builds the XML ClientRequest bodies for a two-round key-provisioning exchange and reads back the
 * settings it produces, delegating protocol work to a CtKipClient engine. Callers set the auth,
 * provisioning and hello-extension inputs, then call buildRequest for the first message. Each
 * server reply goes to parseResponse, which stores the reply's ProvisioningData and AuthData
 * fields and builds the next request from the engine's parse of the Response element. After the
 * last reply, applySettings decodes the stored provisioning data, can write it to a ConfigStore,
 * and pushes PIN, nickname and serial settings into the engine. The getters forward to engine
 * state.
 */
package com.rsa.ctkip.client;

import com.rsa.ctkip.exceptions.CTKIPException;
import com.rsa.ctkip.exceptions.InvalidCryptoException;
import com.rsa.ctkip.protocol.KipCrypto;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.UnsupportedEncodingException;

public class ClientMessage 
{
	/**
	 * Holds all protocol state; every getter below only reads from it.
	 */
	private CtKipClient engine;
	private String authInput = null;
	private String provisioningInput = null;
	private String helloExtensions = null;
    /**
     * Set by parseResponse; applySettings calls length() on it, so parseResponse must run before
     * applySettings.
     */
    private String provisioningData = null;
    private String authData = null;

	
	public ClientMessage(CryptoProvider client_crypto) throws InvalidCryptoException
	{
		engine = new CtKipClient(client_crypto);
	}
	
	public int getTimeInterval() throws CTKIPException
	{
		return engine.getTimeInterval();

	}

	public String getKeyExpiryDate() throws CTKIPException
	{
		return engine.getKeyExpiryDate();

	}

	
	public void setProvisioningInput(String input) 
	{
		this.provisioningInput = input;
		return;
	}

	public void setAuthInput(String input) 
	{
		this.authInput = input;
		return;
	}
	

	public byte[] getKeyBytes() throws CTKIPException
	{
		return engine.getTokenKey();
	}

	public String getNickname() throws CTKIPException 
	{
		return engine.getNickname();
	}
	
	public String getDeviceSerialNumber() throws CTKIPException 
	{
		return engine.getDeviceSerialNumber();
	}		

	/**
	 * Returns the PIN type code it also stores in the engine: -2 when the stored provisioning data
	 * is empty, otherwise a code derived from the PinType and AddPIN elements. For example,
	 * PinType "0" with no AddPIN gives 33, no PinType with AddPIN "0" gives 31, and PinType "1"
	 * gives 32 whatever AddPIN holds.
	 */
	public int applySettings(ConfigStore store) throws CTKIPException 
	{
		int PinStatus = -1;
		int AddPinStatus = -1;
		String xmlData = "";
		int pinType = 32;
					
		if ( this.provisioningData.length() == 0 ) 
		{
			pinType = -2;
		}
		else
		{
			// xmlData keeps the decoded text for the element lookups below, while data may be
			// rewritten before it is stored.
			byte[] data = KipCrypto.decode(this.provisioningData);
			xmlData = new String(data);
			
			// Without an encoding declaration, every byte up to and including the first '>' is
			// dropped and a UTF-8 declaration is put in front. For example, "<?xml
			// version=\"1.0\"?><T/>" becomes the UTF-8 header followed by "<T/>".
			if (xmlData.indexOf("encoding") < 0) 
			{
                int i;
                byte header[];

                try 
                {
                    // Every Java platform must support UTF-8, so the fallback to the default
                    // charset is not expected to run.
                    header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes("UTF-8");
                }
                catch (UnsupportedEncodingException ex) 
                {
                    header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes();
                }

                /* Find the first '>' of an XML */
                int offset = -1;
                for (i = 0; i < data.length; i++) 
                {
                    if (data[i] == '>') {
                        offset = i + 1;
                        break;
                    }
                }

                /* Make buffer with the header followed by the rest of the XML after the first '>' */
                byte fixed[] = new byte[header.length + (data.length - offset)];
                System.arraycopy(header, 0, fixed, 0, header.length);

                System.arraycopy(data, offset, fixed, header.length, data.length
                        - offset);

                /* fixed[] holds a fixed XML */
                data = fixed;
			}
			
			// The store gets the possibly rewritten bytes; write failures are ignored so the
			// settings below are still applied.
			if (store  != null)
			{
				try 
				{
					store.write(data);
				}
				catch (Exception e) { }
			}
			
			try 
            {
                // Only the first character counts: '1' sets status 1 and enables extensions, '0'
                // sets 0 and disables them, and anything else or a failed lookup leaves -1.
                String PinTyp = engine.getXmlElement(xmlData, "PinType", 1);
                
                /* If PinType is not empty */
                if (PinTyp.length() != 0) 
                {
                    if (PinTyp.charAt(0) == '1') 
                    {
                    	PinStatus = 1;
                        engine.setExtensionsEnabled(true);
                    	
                    }

                    if (PinTyp.charAt(0) == '0') 
                    {
                    	PinStatus = 0;
                        engine.setExtensionsEnabled(false);
                    }
                }
            } 
            catch (Exception e) {}

            try {
                // Same rule as PinType, but AddPIN drives the engine's extended mode.
                String AddPin = engine.getXmlElement(xmlData, "AddPIN", 1);

                /* If AddPIN is not empty */
                if (AddPin.length() != 0) 
                {
                    if (AddPin.charAt(0) == '1') 
                    {
                    	AddPinStatus = 1;
                        engine.setExtendedMode(true);                        
                    }

                    if (AddPin.charAt(0) == '0') 
                    {
                    	AddPinStatus = 0;
                        engine.setExtendedMode(false);
                    }
                    
                }
            }
            catch (Exception e) {}

            try 
            {
                // When a store is given, the nickname comes from its "Nickname" value, not from
                // the XML; without a store the XML value is trimmed and a blank one becomes "".
                if (store != null)
                {
                    String nickname = store.readValue("Nickname", 0);
                  	this.engine.setNickname(nickname);
                }
                else
                {                
	                String nickname = engine.getXmlElement(xmlData, "Nickname", 1);
	            
	                if (nickname == null || nickname.trim() == "") 
	                	engine.setNickname("");
	                else 
	                	engine.setNickname(nickname.trim());                                    
	            }
            }
            catch (Exception e) { }

            try 
            {
                // The serial number is always taken from the XML and trimmed.
                String deviceSerialNumber = engine.getXmlElement(xmlData, "DeviceSerialNumber", 1);
                
                if (deviceSerialNumber == null || deviceSerialNumber.trim() == "") 
                	engine.setDeviceSerialNumber("");
                else 
                	engine.setDeviceSerialNumber(deviceSerialNumber.trim());
            } 
            catch (Exception e) { }
			
	           
            
            /* Derive the result code from the PinType and AddPIN values. */
            switch (PinStatus) 
            {
            // The statuses can only be -1, 0 or 1, so the combinations map as: -1/-1 gives 32, any
            // status with AddPIN 0 gives 31, PinType 0 with AddPIN -1 or 1 gives 33, and PinType 1
            // gives 32.
            case -1:
                switch (AddPinStatus) 
                {
                case -1:
                	pinType = 32;
                    break;
                case 0:
                	pinType = 31;
                    break;

                case 1:
                	pinType = 33;
                    break;
                default:
                	pinType = -2;
                    break;
                }
                break;
            case 0:
                switch (AddPinStatus) 
                {
                case -1:
                case 1:
                	pinType = 33;
                	break;
                case 0:
                	pinType = 31;
                    break;
                default:
                	pinType = -2;
                    break;
                }
		     break;                    
            case 1:
                pinType = 32;		     
		     break;            
            default:
            	pinType = -2;
		     break;            
            }

		}
		
		try
		{
			// Any failure to store the pin type becomes a plain CTKIPException.
			engine.setPinType(pinType);			
		}
		catch (Exception ex)
		{
			throw new CTKIPException();
		}
		
		return pinType;		
	}
	

    /**
     * Builds the first request: AuthData carries the auth input as text, ProvisioningData carries
     * the provisioning input bytes as a binary element, and Request carries the engine's client
     * hello built from the hello extensions. A null input yields an empty element instead. String
     * bytes use the platform default charset.
     */
    public String buildRequest() 
    {
        String fullRequest = null;

	    if ( this.authInput != null ) 
        	fullRequest = "<ClientRequest xmlns=\"http://ctkipservice.example\">" + 
        		engine.wrapXmlElement("AuthData", "", this.authInput);
        else 
        	fullRequest = "<ClientRequest xmlns=\"http://ctkipservice.example\">" + 
        			engine.wrapXmlElement("AuthData", "", "");

        if ( this.provisioningInput != null ) 
        {
           fullRequest += engine.wrapBinaryElement("ProvisioningData", "",  this.provisioningInput.getBytes() );

        } 
        else 
        {
              fullRequest += engine.wrapXmlElement("ProvisioningData", "", "");
        }

        String clientHello = engine.buildClientHello(this.helloExtensions);
        
        fullRequest +=  engine.wrapBinaryElement("Request", "",  clientHello.getBytes());

        fullRequest = fullRequest + "</ClientRequest>";

        return fullRequest;
    } 
    
    /**
     * Returns the next request, or null when the engine's parse of the Response element yields
     * null. A reply without a Response element throws CTKIPException. The stored AuthData and
     * ProvisioningData are echoed back as text elements, unlike buildRequest, which sends
     * provisioning input as a binary element.
     */
    public String parseResponse(String xmlResponse) throws CTKIPException, InvalidParameterException, EncryptFailException
    {
        byte[] response_data = null;
        
        String CTKIPResponse = null;
        String fullRequest = null;

        // Overwritten on every call, so after the last reply these hold that reply's values for
        // applySettings.
        this.provisioningData = engine.extractXmlField("ProvisioningData", xmlResponse);
        this.authData = engine.extractXmlField("AuthData", xmlResponse);

        response_data = engine.getXmlBytes("Response", xmlResponse);
        
        if(response_data == null)
        {
        	throw new CTKIPException();
        }
        else
        {
            CTKIPResponse = new String(response_data);
        }

        CTKIPResponse = engine.parseServerResponse(CTKIPResponse);

        if ( CTKIPResponse != null) 
        {
            if ( this.authData != null )
                fullRequest = "<ClientRequest xmlns=\"http://ctkipservice.example\">" + engine.wrapXmlElement("AuthData", "", this.authData);
            else
                fullRequest = "<ClientRequest xmlns=\"http://ctkipservice.example\">" + engine.wrapXmlElement("AuthData", "", "");

            if ( this.provisioningData != null )
                fullRequest = fullRequest + engine.wrapXmlElement("ProvisioningData", "", this.provisioningData );
            else
                fullRequest = fullRequest + engine.wrapXmlElement("ProvisioningData", "", "");

            fullRequest = fullRequest + engine.wrapBinaryElement("Request", "",  CTKIPResponse.getBytes()); 
            fullRequest = fullRequest + "</ClientRequest>";
        }       

        return fullRequest;
    }    
    
	public String getKeyId() throws CTKIPException
	{
		return engine.getKeyId();
	}

	public void setHelloExtensions(String extensions)
	{
		this.helloExtensions = extensions;
	} 
	
	public int getOtpLength() throws CTKIPException
	{
		return engine.getOtpLength();
	}
	
	public int getOtpMode() throws CTKIPException
	{
		return engine.getOtpMode();
	}
	
	public int getPinType() throws CTKIPException
	{
		return engine.getPinType();
	}
	
}
