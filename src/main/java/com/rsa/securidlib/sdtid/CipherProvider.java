/*
 * Supplies the block size and IV length and builds BlockCipher objects from a key, with or without
 * an IV; ChainingEncryptor sizes its arrays from getBlockSize and uses the key-only
 * createEncryptor.
 */
package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public interface CipherProvider {
	public int getBlockSize();
	public int getIvLength();
	public BlockCipher createEncryptor(byte[] key, byte[] IV) throws InvalidParameterException, EncryptFailException;
	public BlockCipher createEncryptor(byte[] key) throws InvalidParameterException, EncryptFailException;
	public BlockCipher createDecryptor(byte[] key, byte[] IV) throws EncryptFailException, InvalidParameterException;
}
