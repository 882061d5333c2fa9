package com.rsa.securidlib.txsigning;

import com.rsa.securidlib.core.key.OtpKey;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;

/**
 * A transaction data package (TDP): one p:TransactionPackage holding the token's serial number, the
 * key time, the IV and the transaction data encrypted under the token's key for that time, with a
 * MAC over the package. validate reads it and, when asked, checks the MAC under the key given.
 */
public interface TransactionPackage {
	public void setKey(OtpKey key);
	public void setVerifyMac(boolean flag);
	public void validate() throws InvalidParameterException;
	public String getVersion();
	public String getSerialNumber();
	public String getKeyTime();
	public Date getKeyDate() throws ParseException;
	public String getInitializationVector();
	public String getEncryptedData();
	public String getPayloadName();
	public byte[] toBytes() throws UnsupportedEncodingException;
}
