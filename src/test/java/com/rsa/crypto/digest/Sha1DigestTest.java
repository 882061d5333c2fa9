/*
 * Checks Sha1Digest on two known messages: each is hashed as US-ASCII through update and doFinal,
 * and the digest is compared as lowercase hex.
 */
package com.rsa.crypto.digest;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class Sha1DigestTest {

    private static String sha1(String message) {
        Sha1Digest digest = new Sha1Digest();
        byte[] data = message.getBytes(StandardCharsets.US_ASCII);
        digest.update(data, 0, data.length);
        byte[] out = new byte[digest.getDigestLength()];
        digest.doFinal(out, 0);
        StringBuilder hex = new StringBuilder();
        for (byte b : out) {
            // A Byte formatted with %02x prints its unsigned value, so (byte) -1 gives ff without
            // masking.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void digestsOfPublishedMessages() {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", sha1("abc"));
        assertEquals("84983e441c3bd26ebaae4aa1f95129e5e54670f1",
                sha1("abcdbcdecdefdefgefghfghighijhijkijkljklmklmnlmnomnopnopq"));
    }
}
