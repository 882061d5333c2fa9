/*
 * Compares the project's CBC-MAC pieces with the JCE's own AES. MacCalculator over whole blocks
 * must equal the last block of AES-CBC with a zero IV. ChainingEncryptor fed uneven pieces must
 * equal CBC over the joined data zero-padded to a block boundary, and its single-block encryptor
 * must equal ECB on a zero-padded block. Both tests add the jsafe provider to the JCE provider
 * list first.
 */
package com.rsa.securidlib.core;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.rsa.securidlib.android.crypto2.AesCipherFactory;
import com.rsa.securidlib.sdtid.ChainingEncryptor;

public class MacCalculatorTest {
    @Test
    public void macIsTheLastBlockOfAesCbc() throws Exception {
        java.security.Security.addProvider(com.rsa.crypto.jsafe.ProviderHolder.getProvider()); // as AndroidCryptoProvider does
        SharedOtpKey token = new SharedOtpKey(new byte[16], "000123456789");
        // A fixed date keeps the derived key, and so the expected MAC, the same on every run.
        byte[] key = token.deriveKey(new java.util.Date(1700000000000L));
        Vector<byte[]> blocks = new Vector<>();
        // Bytes 0 to 47 split into three 16-byte blocks, the form compute takes its input in.
        byte[] data = new byte[48];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        for (int pos = 0; pos < data.length; pos += 16) {
            blocks.add(Arrays.copyOfRange(data, pos, pos + 16));
        }
        byte[] mac = new MacCalculator(token.getCipherProvider(), null).compute(blocks, key);
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        // Bytes 32 to 48 of the CBC output are the third and last ciphertext block, which is what
        // the MAC must equal.
        assertArrayEquals(Arrays.copyOfRange(cbc.doFinal(data), 32, 48), mac);
    }

    /** Pieces shorter than a block chain as one input, and a short last block is zero-padded. */
    @Test
    public void shortPiecesAreZeroPadded() throws Exception {
        java.security.Security.addProvider(com.rsa.crypto.jsafe.ProviderHolder.getProvider());
        AesCipherFactory aes = new AesCipherFactory();
        byte[] key = "0123456789abcdef".getBytes();
        byte[] data = new byte[20];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i + 1);
        }
        ChainingEncryptor encryptor = new ChainingEncryptor(aes);
        // A zero IV matches the CBC reference below.
        encryptor.init(key, new byte[16]);
        // Pieces of 5, 5 and 10 bytes total 20; the first 16-byte block only completes inside the
        // third piece, so the encryptor must carry partial input across calls.
        encryptor.update(Arrays.copyOfRange(data, 0, 5), 5);
        encryptor.update(Arrays.copyOfRange(data, 5, 10), 5);
        encryptor.update(Arrays.copyOfRange(data, 10, 20), 10);
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        cbc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        // Arrays.copyOf pads the 20 bytes with 12 zeros to 32, and bytes 16 to 32 are the second
        // CBC block, the chain's final value.
        assertArrayEquals(Arrays.copyOfRange(cbc.doFinal(Arrays.copyOf(data, 32)), 16, 32), encryptor.doFinal());

        Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding");
        ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        byte[] shortBlock = Arrays.copyOf(data, 5);
        // Encrypting 5 bytes must give the same result as ECB on those bytes followed by 11 zeros.
        assertArrayEquals(ecb.doFinal(Arrays.copyOf(shortBlock, 16)), aes.createEncryptor(key).encrypt(shortBlock));
    }
}
