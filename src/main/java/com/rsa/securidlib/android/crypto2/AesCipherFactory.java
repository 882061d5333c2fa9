/*
 * Supplies AES ciphers for the sdtid layer, all with no padding and a 16-byte block and IV. It
 * offers a key-only encryptor in ECB mode, a key-and-IV encryptor in CBC mode, and a key-and-IV
 * decryptor in CTR mode. Each call builds a fresh AesCipher, so the returned instances share no
 * state.
 */
package com.rsa.securidlib.android.crypto2;

import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.sdtid.BlockMode;
import com.rsa.securidlib.sdtid.BlockCipher;
import com.rsa.securidlib.sdtid.CipherProvider;
import com.rsa.securidlib.sdtid.PaddingMode;
import com.rsa.securidlib.secret.provider.CryptoMarker;

public class AesCipherFactory implements CipherProvider, CryptoMarker {

    @Override
    public int getIvLength() {
        return 16;
    }

    @Override
    public int getBlockSize() {
        return 16;
    }

    @Override
    public BlockCipher createEncryptor(byte[] key) throws InvalidParameterException, EncryptFailException {

        AesCipher cipher = new AesCipher();

        cipher.initWithKey(key, BlockMode.ECB, PaddingMode.NoPadding);

        return cipher;
    }

    @Override
    public BlockCipher createEncryptor(byte[] key, byte[] iv) throws InvalidParameterException, EncryptFailException {

        AesCipher cipher = new AesCipher();

        cipher.initWithKeyAndIv(key, BlockMode.CBC, PaddingMode.NoPadding, iv);

        return cipher;
    }

    @Override
    public BlockCipher createDecryptor(byte[] key, byte[] iv) throws InvalidParameterException, EncryptFailException {

        AesCipher cipher = new AesCipher();

        // Counter mode, so ciphertext of any length can be decrypted here, not only whole 16-byte
        // blocks.
        cipher.initWithKeyAndIv(key, BlockMode.CTR, PaddingMode.NoPadding, iv);

        return cipher;
    }

}
