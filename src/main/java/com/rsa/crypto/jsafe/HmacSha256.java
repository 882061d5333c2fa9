/*
 * Computes HMAC-SHA256 of data under key through the JSAFE "Java" provider and returns the MAC
 * bytes. Null arguments and JSAFE parameter errors become InvalidParameterException, and any other
 * failure becomes DecryptFailException. Key and MAC objects are cleared in finally on every exit
 * path.
 */
package com.rsa.crypto.jsafe;

import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_MAC;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

@SuppressWarnings("deprecation")
public class HmacSha256
{
    private final String hashName = "SHA256";
    private final String providerName = "Java";

    public byte[] hmac(byte[] data, byte[] key)
            throws InvalidParameterException, DecryptFailException
    {
        if (data == null || key == null)
        {
            throw new InvalidParameterException();
        }
        else
        {
            JSAFE_MAC hmac = null;
            JSAFE_SecretKey secretKey = null;

            try
            {
                hmac = JSAFE_MAC.getInstance("HMAC/" + hashName, providerName);
                // The blank key comes from the MAC object, so it matches the algorithm before the
                // raw bytes are loaded.
                secretKey = hmac.getBlankKey();
                secretKey.setSecretKeyData(key, 0, key.length);
                // The output is sized by the provider; SHA-256 gives 32 bytes.
                byte[] hash = new byte[hmac.getMACSize()];

                hmac.macInit(secretKey, null);
                hmac.macUpdate(data, 0, data.length);
                hmac.macFinal(hash, 0);

                return hash;
            }
            catch (JSAFE_InvalidParameterException e)
            {
                throw new InvalidParameterException();
            }
            catch (Exception e)
            {
                throw new DecryptFailException();
            }
            finally
            {
                if (secretKey != null)
                {
                    secretKey.clearSensitiveData();
                }

                if (hmac != null)
                {
                    hmac.clearSensitiveData();
                    
                }
            }
        }
    }
}
