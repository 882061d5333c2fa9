/*
 * Wraps two AES ciphers, one for encryption and one for decryption, built once from a mode and
 * padding and re-keyed on every call. The constructor gets both from the provider registered as
 * JsafeJCE. For CBC and CTR it also prepares a fixed IV. encrypt and decrypt each copy 16 key
 * bytes, call initCiphers to initialise both ciphers, then run one doFinal. No key is held between
 * calls, but every call on one instance reuses the same two Cipher objects.
 */
package com.rsa.securidlib.android.crypto;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    /**
     * Only CBC and CTR set this, which makes initCiphers pass params to init; ECB is initialised
     * with the key alone.
     */
    private boolean needsIv;
    private String modeName;
    private String paddingName;
    private Cipher encryptCipher;
    private Cipher decryptCipher;
    private AlgorithmParameterSpec params;

    /**
     * Fixed IV used for the CBC and CTR modes.
     */
    private static final byte[] DEFAULT_IV = { (byte) 0x28,(byte) 0xF7,(byte) 0x9E,(byte) 0xA8,
            (byte) 0x7F,(byte) 0x5A,(byte) 0x57,(byte) 0xB1,(byte) 0x83,(byte) 0x31,(byte) 0xCC, (byte) 0xD3,
            (byte) 0xE0,(byte)0xA9, (byte) 0x07, (byte) 0x34 };

    public AesCipher(CipherMode mode, CipherPadding pad)
            throws InvalidParameterException {
        // Any failure throws InvalidParameterException, so a constructed object holds both
        // ciphers: a null argument here, or a transform or provider the runtime cannot supply
        // below.
        if (mode == null || pad == null)
            throw new InvalidParameterException();

        modeName = mode.toString();
        paddingName = pad.toString();

        // CBC and CTR get the fixed IV in params; for ECB params stays null and is never read.
        if (modeName == CipherMode.CBC.toString() || modeName == CipherMode.CTR.toString()) {
            params = new IvParameterSpec(DEFAULT_IV);
            needsIv = true;
        }

        String formattedTransform = "AES/" + modeName + "/" + paddingName;

        try {
            encryptCipher = Cipher.getInstance(formattedTransform,
                    "JsafeJCE");

            decryptCipher = Cipher.getInstance(formattedTransform,
                    "JsafeJCE");
        } catch (NoSuchPaddingException e) {
            throw new InvalidParameterException();

        } catch (NoSuchAlgorithmException e) {
            throw new InvalidParameterException();

        } catch (NoSuchProviderException e) {
            throw new InvalidParameterException();

        }
    }

    private void initCiphers(SecretKeySpec key)
            throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {


        if (needsIv) {
            encryptCipher.init(Cipher.ENCRYPT_MODE, key, params);

            decryptCipher.init(Cipher.DECRYPT_MODE, key, params);
        } else {

            encryptCipher.init(Cipher.ENCRYPT_MODE, key);

            decryptCipher.init(Cipher.DECRYPT_MODE, key);
        }
    }

    public byte[] decrypt(byte[] encryptedData, byte[] keyData)
            throws DecryptFailException, InvalidParameterException {

        if (encryptedData == null || keyData == null)
            throw new InvalidParameterException();

        if (encryptedData.length == 0 || keyData.length == 0)
            throw new InvalidParameterException();

        // The first 16 bytes of keyData form the AES key
        final byte[] key = new byte[16];
        // keyData must hold at least 16 bytes: a shorter array makes arraycopy throw
        // IndexOutOfBoundsException, which is not caught here, and bytes past the sixteenth are
        // ignored.
        System.arraycopy(keyData, 0, key, 0, 16);

        try {
            // Both ciphers are re-initialised even though only one is used, so each call starts a
            // fresh operation from the same IV.
            initCiphers(new SecretKeySpec(key, "AES"));

            return decryptCipher.doFinal(encryptedData);

        } catch (GeneralSecurityException e) {
            // Any provider failure, such as a padding error when PKCS5Padding data is decrypted
            // with the wrong key, becomes DecryptFailException without its cause.
            throw new DecryptFailException();
        }
    }

    public byte[] encrypt(byte[] input, byte[] keyData)
            throws EncryptFailException, InvalidParameterException {

        if (input == null || keyData == null)
            throw new InvalidParameterException();

        // Unlike decrypt, an empty input is accepted; with PKCS5Padding it encrypts to one 16-byte
        // block of padding.
        if (keyData.length == 0)
            throw new InvalidParameterException();

        // The first 16 bytes of keyData form the AES key
        final byte[] key = new byte[16];
        System.arraycopy(keyData, 0, key, 0, 16);

        try {
            initCiphers(new SecretKeySpec(key, "AES"));

            return encryptCipher.doFinal(input);

        } catch (GeneralSecurityException e) {
            throw new EncryptFailException();
        }
    }


}
