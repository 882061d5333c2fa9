/*
 * Wraps the JCE Cipher API for AES through the JsafeJCE provider. It holds one encrypting and one
 * decrypting Cipher, both built from the same key, mode and padding. One of the two init methods
 * must run before encrypt or decrypt, because both ciphers start out null. encrypt zero-fills its
 * input up to a multiple of 16 bytes before a single doFinal call, while decrypt passes its input
 * through as given, so no padding is removed on the way back. Provider and key setup failures
 * surface as EncryptFailException.
 */
package com.rsa.securidlib.android.crypto2;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.sdtid.BlockMode;
import com.rsa.securidlib.sdtid.BlockCipher;
import com.rsa.securidlib.sdtid.PaddingMode;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher implements BlockCipher {

    /**
     * Both fields are replaced on each init call, so initialising again switches the key, mode and
     * IV for every later call.
     */
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    /**
     * Returns the input array itself when length is already a multiple of blockSize. Otherwise it
     * returns a new array rounded up to the next multiple: length 20 with blockSize 16 gives
     * remainder 4 and a 32-byte array whose bytes 20 to 31 are zero.
     */
    private byte[] padToBlockSize(byte[] dataInput, int length, int blockSize) throws InvalidParameterException {

        if (dataInput == null || dataInput.length == 0 || blockSize <= 0) {
            throw new InvalidParameterException();
        }

        int lengthRemainder = length % blockSize;
        byte[] dataOutput = dataInput;

        if (lengthRemainder != 0) {
            dataOutput = new byte[blockSize * ((length / blockSize) + 1)];
            System.arraycopy(dataInput, 0, dataOutput, 0, length);
            int limit = length + (blockSize - lengthRemainder);

            for (int i = length; i < limit; i++) {
                dataOutput[i] = 0;
            }
        }

        return dataOutput;
    }

    @Override
    public byte[] decrypt(byte[] dataInput) throws DecryptFailException, InvalidParameterException {

        byte[] plainData = null;

        try {
            if (dataInput == null || dataInput.length == 0) {
                throw new InvalidParameterException();
            }

            plainData = new byte[decryptCipher.getOutputSize(dataInput.length)];
            // doFinal returns its own result array and resets the cipher to its initialised state,
            // so the same object can decrypt the next message with the same key and IV.
            plainData = decryptCipher.doFinal(dataInput);

        } catch (IllegalBlockSizeException e) {
            throw new DecryptFailException();
        } catch (BadPaddingException e) {
            throw new DecryptFailException();
        }

        return plainData;
    }

    public void initWithKey(byte[] key, BlockMode blockMode, PaddingMode paddingMode) throws InvalidParameterException,
            EncryptFailException {

        if (key == null || blockMode == null || paddingMode == null || key.length == 0) {
            throw new InvalidParameterException();
        }

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        // Transformation string of the form AES/mode/padding, built from the toString text of the
        // two mode values; the provider must recognise it or setup fails.
        String algoSettings = "AES/" + blockMode.toString() + "/" + paddingMode.toString();

        try {
            encryptCipher = Cipher.getInstance(algoSettings, //JsafeJCE
                    "JsafeJCE");
            // The factory uses this key-only path only for ECB, which needs no IV.
            encryptCipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            decryptCipher = Cipher.getInstance(algoSettings, //JsafeJCE
                    "JsafeJCE");
            decryptCipher.init(Cipher.DECRYPT_MODE, skeySpec);

        } catch (NoSuchAlgorithmException e) {
            throw new EncryptFailException();
        } catch (NoSuchPaddingException e) {
            throw new EncryptFailException();
        } catch (InvalidKeyException e) {
            throw new EncryptFailException();
        } catch (NoSuchProviderException e) {
            throw new EncryptFailException();
        }

    }

    public void initWithKeyAndIv(byte[] key, BlockMode blockMode, PaddingMode paddingMode, byte[] iv) throws InvalidParameterException,
            EncryptFailException {

        if (key == null || blockMode == null || paddingMode == null || iv == null || key.length == 0 || iv.length == 0) {
            throw new InvalidParameterException();
        }

        // One IV spec serves both directions, and because doFinal resets the cipher, each message
        // starts again from this IV.
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");

        String algoSettings = "AES/" + blockMode.toString() + "/" + paddingMode.toString();

        try {
            encryptCipher = Cipher.getInstance(algoSettings, //JsafeJCE
                    "JsafeJCE");
            encryptCipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);

            decryptCipher = Cipher.getInstance(algoSettings, //JsafeJCE
                    "JsafeJCE");
            decryptCipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);

        } catch (NoSuchAlgorithmException e) {
            throw new EncryptFailException();
        } catch (NoSuchPaddingException e) {
            throw new EncryptFailException();
        } catch (InvalidKeyException e) {
            throw new EncryptFailException();
        } catch (InvalidAlgorithmParameterException e) {
            throw new EncryptFailException();
        } catch (NoSuchProviderException e) {
            throw new EncryptFailException();
        }
    }

    @Override
    public byte[] encrypt(byte[] dataInput) throws EncryptFailException, InvalidParameterException {

        byte[] cryptData = null;

        try {
            if (dataInput == null || dataInput.length == 0) {
                throw new InvalidParameterException();
            }

            // 16 is the AES block size. ECB and CBC with NoPadding accept only whole blocks, so
            // zero bytes are appended here, and the ciphertext is longer than the input whenever
            // the input length is not a multiple of 16.
            byte[] paddedInput = padToBlockSize(dataInput, dataInput.length, 16);

            cryptData = new byte[encryptCipher.getOutputSize(paddedInput.length)];
            cryptData = encryptCipher.doFinal(paddedInput);

        } catch (IllegalBlockSizeException e) {
            throw new EncryptFailException();
        } catch (BadPaddingException e) {
            throw new EncryptFailException();
        }

        return cryptData;
    }
}
