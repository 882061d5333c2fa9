/*
 * Decrypts AES-CBC data with PKCS5 padding through the JSAFE "Java" provider and returns a new
 * array exactly as long as the unpadded plaintext. JSAFE parameter errors become
 * InvalidParameterException and every other failure becomes DecryptFailException. The finally
 * block clears the key, the cipher and the scratch buffer whether decryption succeeds or fails.
 */
package com.rsa.crypto.jsafe;

import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_SymmetricCipher;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.secret.ProtectedBytes;

@SuppressWarnings("deprecation")
public class AesDecryptor
{
    private final String cipherTransform = "AES/CBC/PKCS5Padding";
    private final String providerName = "Java";

    public byte[] decrypt(byte[] cipherText, byte[] iv, byte[] key)
            throws InvalidParameterException, DecryptFailException
    {
        if (cipherText == null || iv == null || key == null)
        {
            throw new InvalidParameterException();
        }

        JSAFE_SecretKey secretKey = null;
        JSAFE_SymmetricCipher cipher = null;
        byte[] tempBuffer = null;

        try
        {
            secretKey = JSAFE_SecretKey.getInstance("AES", providerName);
            secretKey.setSecretKeyData(key, 0, key.length);

            cipher = JSAFE_SymmetricCipher.getInstance(cipherTransform, providerName);
            cipher.setIV(iv, 0, iv.length);
            // Removing padding never makes the plaintext longer than the ciphertext, so the
            // ciphertext length is enough.
            tempBuffer = new byte[cipherText.length];
            
            cipher.decryptInit(secretKey);
            int updateLength = cipher.decryptUpdate(cipherText, 0, cipherText.length, tempBuffer, 0);
            // decryptFinal writes after the bytes that update produced, and the two counts add up
            // to the plaintext length; a 32-byte ciphertext ending in 5 padding bytes gives 27.
            int decryptedLength = updateLength + cipher.decryptFinal(tempBuffer, updateLength);
            
            // The exact-size copy is the only array returned, so scrubbing tempBuffer afterwards
            // leaves the result intact.
            byte[] decryptedText = new byte[decryptedLength];
            System.arraycopy(tempBuffer, 0, decryptedText, 0, decryptedText.length);
            return decryptedText;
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

            if (cipher != null)
            {
                cipher.clearSensitiveData();
            }
            
            if (tempBuffer != null)
            {
                try
                {
                    // A failed scrub is ignored so that it cannot replace the returned value or
                    // the exception already being thrown.
                    ProtectedBytes.scrub(tempBuffer);
                }
                catch (Exception e) //NOPMD
                {
                    // No need to track this exception 
                }
            }
        }
    }
}
