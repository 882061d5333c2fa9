/*
 * Hashes a whole array with SHA-256 through the JSAFE "Java" provider in a single call. Null input
 * throws InvalidParameterException, and any provider failure becomes EncryptFailException. The
 * digest object is cleared in finally.
 */
package com.rsa.crypto.jsafe;

import com.rsa.jsafe.JSAFE_MessageDigest;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

@SuppressWarnings("deprecation")
public class Sha256Digest
{
    private final String hashName = "SHA256";
    private final String providerName = "Java";

    public byte[] digest(byte[] data) throws InvalidParameterException, EncryptFailException
    {
        // Make sure data is not null.
        if (data == null)
        {
            throw new InvalidParameterException();
        }
        else
        {
            JSAFE_MessageDigest messageDigest = null;
            try
            {
                messageDigest = JSAFE_MessageDigest.getInstance(hashName, providerName);
                messageDigest.digestInit();
                
                messageDigest.digestUpdate(data, 0, data.length);
                // The digest is computed before finally clears the object.
                return messageDigest.digestFinal();
            }
            catch (Exception e)
            {
                throw new EncryptFailException();
            }
            finally
            {
                // Null here means getInstance threw, so there is nothing to clear.
                if (messageDigest != null)
                {
                    messageDigest.clearSensitiveData();
                }
            }
        }
    }
}
