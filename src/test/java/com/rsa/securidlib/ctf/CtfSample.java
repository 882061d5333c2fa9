/*
 * Builds a CTF token string from a password and a device class id. It fills a fixed-length record
 * with flag bytes, an optional device-binding hash, and the password hash and salt. It then
 * appends the AES-CBC-encrypted token payload and an HMAC over the record up to the MAC slot. The
 * record bytes plus a BlockMac check value are finally read three bits at a time into digits 0 to
 * 7.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.crypto.BlockMac;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Makes a CTF string as CtfReader reads it, with CtfCrypto's own derivations. */
public class CtfSample {
    public static final String SERIAL = "000987654321";

    /** boundId null: not bound to a device. */
    public static String build(String password, String deviceClassId, String boundId) throws Exception {
        byte[] pass = password.getBytes(StandardCharsets.UTF_8);
        byte[] nonce = deviceClassId.getBytes(StandardCharsets.UTF_8);
        // A fixed salt keeps every derived value the same between runs for the same inputs; only
        // the timestamps change.
        byte[] salt = "sample salt 0001".getBytes(StandardCharsets.US_ASCII);
        ByteBuffer record = ByteBuffer.allocate(CtfCrypto.RECORD_LENGTH);
        // Absolute puts write bytes 1 and 2 without moving the position, so byte 0 stays zero.
        record.put(1, (byte) 1).put(2, (byte) 1);
        // The binding hash is written only for a bound token; otherwise that field stays zero.
        if (boundId != null) {
            record.position(CtfLayout.getDataOffset(3));
            record.put(CtfCrypto.hashWithSalt(salt, CtfCrypto.hashDeviceId(boundId)));
        }
        record.position(CtfLayout.getDataOffset(4));
        // The password hash is followed directly by the salt that went into it.
        record.put(CtfCrypto.derivePasswordHash(salt, pass, nonce)).put(salt);

        ByteBuffer payload = ByteBuffer.allocate(160);
        payload.put(SERIAL.getBytes(StandardCharsets.US_ASCII));
        payload.position(CtfLayout.getPayloadOffset(7));
        payload.put("sample seed 0002".getBytes(StandardCharsets.US_ASCII));
        // version 1, mode 0, digit flag 0, digits 8, PIN mode 31, interval 60
        payload.put(new byte[] {1, 0, 0, 8, 31, 60});
        long now = System.currentTimeMillis();
        // The three longs are now, now plus 3650 days (315360000000 ms), and now again.
        payload.putLong(now).putLong(now + 3650L * 86400000L).putLong(now);
        // An absolute put sets the binding flag to 1 only when a bound id was given.
        payload.put(CtfLayout.getPayloadOffset(17) + 1, (byte) (boundId == null ? 0 : 1));
        byte[] deviceId = CtfCrypto.hashDeviceId(deviceClassId);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key comes from the device class hash, the password and the nonce. The IV is the
        // hash's first 16 bytes, zero-filled if it is shorter. PKCS5 padding turns the 160-byte
        // payload into 176 bytes of ciphertext.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CtfCrypto.deriveDecryptionKey(deviceId, pass, nonce), "AES"),
                new IvParameterSpec(Arrays.copyOf(deviceId, 16)));
        record.position(CtfLayout.getHeaderLength());
        record.put(aes.doFinal(payload.array()));
        // The HMAC covers record bytes 0 up to macOffset and is written right after the
        // ciphertext.
        int macOffset = CtfLayout.getDataOffset(19);
        record.put(CtfCrypto.computeHmac(record.array(), 0, macOffset,
                CtfCrypto.deriveMacKey(pass, salt, nonce)));

        byte[] bytes = record.array();
        // BlockMac is given a copy, so the record bytes read below are unaffected by anything it
        // does to its argument.
        byte[] check = new BlockMac().computeMac(bytes.clone());
        int bits = bytes.length * 8;
        StringBuilder text = new StringBuilder();
        // Bits are read most significant first, record bits then check bits. With byte 0 at 0 and
        // bytes 1 and 2 at 1, the text starts "00000401": bits 15 to 17 read 100 (4) and bits 21
        // to 23 read 001.
        for (int i = 0; i < bits + CtfCrypto.CHECK_BITS; i += 3) {
            int digit = 0;
            for (int j = i; j < i + 3; j++) {
                byte[] from = j < bits ? bytes : check;
                int k = j < bits ? j : j - bits;
                digit = digit * 2 + ((from[k / 8] >> (7 - k % 8)) & 1);
            }
            text.append(digit);
        }
        return text.toString();
    }
}
