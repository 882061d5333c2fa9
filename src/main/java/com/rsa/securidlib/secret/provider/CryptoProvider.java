/*
 * Interface for the operations a crypto back end supplies: filling a buffer with random bytes,
 * encrypting and decrypting with a key the caller passes in, and returning stored and current
 * device ID hashes as raw Vectors. DefaultCryptoProvider implements it and forwards these calls to
 * another implementation.
 */
package com.rsa.securidlib.secret.provider;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

public interface CryptoProvider {
    void fillRandom(byte[] data) throws InvalidParameterException, EncryptFailException;

    byte[] decrypt(byte[] input, byte[] key) throws DecryptFailException, InvalidParameterException;

    byte[] encrypt(byte[] plainText, byte[] key) throws EncryptFailException, InvalidParameterException;

    Vector getStoredIdHashes() throws DeviceIDInaccessibleException;

    Vector getCurrentIdHashes() throws DeviceIDInaccessibleException;
}
