/*
 * Runs Sha256Digest, HmacSha256 and AesDecryptor on fixed inputs and compares byte arrays. For
 * AES, the ciphertext is made with the JCE's AES/CBC/PKCS5Padding, checked against the known
 * block, then fed to the decryptor.
 */
package com.rsa.crypto.jsafe;

import static org.junit.Assert.assertArrayEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The toolkit helpers against published vectors (FIPS 180-2, RFC 4231, NIST SP 800-38A). */
public class JsafeHelpersTest {

    private static byte[] hex(String s) {
        // The leading 10 byte keeps leading zeros and keeps the sign byte away, and is then
        // dropped: 000102 becomes 10000102, bytes 10 00 01 02, leaving 00 01 02.
        byte[] b = new BigInteger("10" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    @Test
    public void sha256OfAbc() throws Exception {
        assertArrayEquals(hex("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"),
                new Sha256Digest().digest(ascii("abc")));
    }

    @Test
    public void hmacSha256Rfc4231Case2() throws Exception {
        // hmac takes the message first and the key, Jefe, second.
        assertArrayEquals(hex("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843"),
                new HmacSha256().hmac(ascii("what do ya want for nothing?"), ascii("Jefe")));
    }

    @Test
    public void aesCbcDecryptsSp80038aBlock() throws Exception {
        byte[] key = hex("2b7e151628aed2a6abf7158809cf4f3c");
        byte[] iv = hex("000102030405060708090a0b0c0d0e0f");
        byte[] plain = hex("6bc1bee22e409f96e93d7e117393172a");
        // The helper unpads (PKCS #5): the first block is the published one, the second the padding.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain);
        // The first CBC block depends only on the key, the iv and the first plaintext block, so
        // padding leaves it unchanged.
        assertArrayEquals(hex("7649abac8119b246cee98e9b12e9197d"), Arrays.copyOf(encrypted, 16));
        assertArrayEquals(plain, new AesDecryptor().decrypt(encrypted, iv, key));
    }
}
