/*
 * Contract for a cipher that turns a whole byte array into another byte array, encrypting or
 * decrypting; ChainingEncryptor passes it one block at a time.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public interface BlockCipher {
    public byte[] encrypt(byte[] data) throws EncryptFailException, InvalidParameterException;
    public byte[] decrypt(byte[] data) throws DecryptFailException, InvalidParameterException;
}
