/*
 * Pins down OtpGenerator's visible behaviour with one seed and one fixed time. It checks the AES
 * core against a known answer and how the tokencode varies with seed, serial, time and PIN under
 * PIN types 31, 32 and 33. It also covers the next-interval passcode and the inputs KeyDeriver
 * refuses. token() fixes the serial and a 60-second interval, so tests vary only the digit count
 * and PIN type.
 */
package com.rsa.securidlib.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.crypto.exceptions.InvalidInputException;

import java.util.Date;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

public class OtpGeneratorTest {
    private static final byte[] SEED = Hex.decode("0123456789abcdeffedcba9876543210");
    private static final long T = 1700000000000L; // 2023-11-14 22:13:20 UTC

    /**
     * The arguments are seed, serial, digits, interval, an unnamed zero and the PIN type.
     */
    private static OtpGenerator token(int digits, int pinType) {
        return new OtpGenerator(SEED, "000123456789", digits, 60, 0, pinType);
    }

    @Test
    public void aesBlockMatchesFips197KnownAnswer() throws Exception {
        byte[] key = Hex.decode("000102030405060708090a0b0c0d0e0f");
        byte[] plain = Hex.decode("00112233445566778899aabbccddeeff");
        // Encrypts the standard AES-128 example block; decrypting the result with BlockCipherCore
        // must give the plaintext back.
        byte[] cipher = AesCipher.encrypt(plain, key);
        assertArrayEquals(Hex.decode("69c4e0d86a7b0430d8cdb78070b4c55a"), cipher);
        BlockCipherCore core = new BlockCipherCore();
        core.setKey(key, 0, 128, true);
        byte[] back = new byte[16];
        core.decryptBlock(cipher, 0, back, 0);
        assertArrayEquals(plain, back);
    }

    @Test
    public void tokencodeDependsOnSeedSerialTimeAndPin() throws Exception {
        Otp otp = token(8, 32).getOtp(null, T);
        assertTrue(otp.getOtp().matches("\\d{8}"));
        assertTrue(token(6, 32).getOtp(null, T).getOtp().matches("\\d{6}"));
        // T is 20 s into its 60 s interval (1700000000000 mod 60000 = 20000), so T + 39000 is
        // still the same interval, and PIN type 32 ignores the PIN.
        assertEquals(otp.getOtp(), token(8, 32).getOtp("1234".getBytes(), T + 39000).getOtp());
        // 60 s minus the 20 s already elapsed leaves 40.
        assertEquals(40, otp.getTimeRemaining());
        // One interval later must give a different code, as must a serial differing only in its
        // last digit.
        assertNotEquals(otp.getOtp(), token(8, 32).getOtp(null, T + 60000).getOtp());
        assertNotEquals(otp.getOtp(), new OtpGenerator(SEED, "000123456780", 8, 60, 0, 32).getOtp(null, T).getOtp());
        // 31: PIN then tokencode; 33: PIN digits added into the tokencode's last digits.
        assertEquals("1234" + otp.getOtp(), token(8, 31).getOtp("1234".getBytes(), T).getOtp());
        // With PIN "1234", digit 4+i of the tokencode gets PIN digit i+1 added mod 10; a 9 with
        // PIN digit 1 becomes 0, and the first four digits stay as they were.
        String added = token(8, 33).getOtp("1234".getBytes(), T).getOtp();
        assertEquals(otp.getOtp().substring(0, 4), added.substring(0, 4));
        for (int i = 0; i < 4; i++) {
            assertEquals((otp.getOtp().charAt(4 + i) - '0' + 1 + i) % 10, added.charAt(4 + i) - '0');
        }
        assertNotEquals(added, token(8, 33).getOtp("1235".getBytes(), T).getOtp());
    }

    @Test
    public void nextPasscodeIsThePasscodeOfTheNextInterval() throws Exception {
        // The next code must equal the plain code at T + 60000. Its time remaining is the current
        // 40 s plus a full 60 s interval, so 100.
        Otp next = token(8, 31).getNextOtp("77".getBytes(), T);
        assertEquals(token(8, 31).getOtp("77".getBytes(), T + 60000).getOtp(), next.getOtp());
        assertEquals(100, next.getTimeRemaining());
    }

    @Test
    public void keyDeriverRejectsBadSeedAndSerial() throws Exception {
        // A 15-byte seed, a null seed and a null serial must each throw InvalidInputException.
        for (Object[] bad : new Object[][] {{new byte[15], "1"}, {null, "1"}, {SEED, null}}) {
            try {
                new KeyDeriver((byte[]) bad[0], (String) bad[1], TreeType.HIERARCHICAL);
                fail();
            } catch (InvalidInputException expected) {
            }
        }
        try {
            // A null tree type must fail by the time a key is derived.
            new KeyDeriver(SEED, "1", null).deriveKey(new Date(T), KdfType.OTP);
            fail();
        } catch (InvalidInputException expected) {
        }
    }
}
