package com.rsa.securidlib.crypto;

import com.rsa.securidlib.Otp;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;

/**
 * Passcodes of a time-based token. KeyDeriver gives the key of the hour (hierarchical tree,
 * KdfType.OTP); the tokencode of an interval is that key's AES of the interval's start time (BCD,
 * zero-padded to a block), whose first 8 bytes, read as an unsigned number, give the last digits.
 * The PIN joins the tokencode by the PIN type (the codes of TokenXmlReader.getAddPinMode):
 * 30 (not known) and 31 (AddPIN 0): the PIN followed by the tokencode; 32 (PinType 1, or neither
 * given): the tokencode alone; 33 (AddPIN 1): each PIN digit added, modulo 10, to the tokencode
 * digit at the same place counted from the right.
 */
public class OtpGenerator {
    private final byte[] seed;
    private final String serialNumber;
    private final int digits;
    private final int intervalSeconds;
    private final int pinType;

    /**
     * seed: the token's 16-byte seed; otpMode and pinType as stored with the token (pinType: the
     * 30-33 codes). The tokencode does not depend on otpMode. A bad seed or serial fails in getOtp.
     */
    public OtpGenerator(byte[] seed, String serialNumber, int digits, int intervalSeconds, int otpMode, int pinType) {
        this.seed = seed == null ? null : seed.clone();
        this.serialNumber = serialNumber;
        this.digits = digits;
        this.intervalSeconds = intervalSeconds;
        this.pinType = pinType;
    }

    /**
     * The key of the hour that holds time, for the given use (transaction signing keys come from
     * here too).
     */
    public static byte[] deriveKey(byte[] seed, String serialNumber, Date time, KdfType kdfType)
            throws SecurIDLibException {
        return new KeyDeriver(seed, serialNumber, TreeType.HIERARCHICAL).deriveKey(time, kdfType);
    }

    /** The passcode of the interval that holds timeMillis; Otp.getTimeRemaining(): seconds left in that interval. */
    public Otp getOtp(byte[] pin, long timeMillis) throws SecurIDLibException {
        return passcode(pin, timeMillis, 0);
    }

    /** The passcode of the following interval. */
    public Otp getNextOtp(byte[] pin, long timeMillis) throws SecurIDLibException {
        return passcode(pin, timeMillis, 1);
    }

    private Otp passcode(byte[] pin, long timeMillis, int ahead) throws SecurIDLibException {
        long interval = this.intervalSeconds * 1000L;
        long start = timeMillis - Math.floorMod(timeMillis, interval);
        int remaining = (ahead + 1) * this.intervalSeconds - (int) ((timeMillis - start) / 1000);
        Date time = new Date(start + ahead * interval);
        byte[] key = deriveKey(this.seed, this.serialNumber, time, KdfType.OTP);
        byte[] block = new byte[16];
        byte[] encoded = TimeEncoder.encode(time, TimeFormat.DEFAULT);
        System.arraycopy(encoded, 0, block, 0, encoded.length);
        byte[] out = AesCipher.encrypt(block, key);
        String code = toCode(out, this.digits);
        Arrays.fill(key, (byte) 0);
        Arrays.fill(out, (byte) 0);
        return new Otp(withPin(code, pin), remaining);
    }

    /** The first 8 bytes of out, read as an unsigned number, as a code of the given digits. */
    public static String toCode(byte[] out, int digits) {
        long value = 0;
        long modulus = 1;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | (out[i] & 255);
        }
        for (int i = 0; i < digits; i++) {
            modulus *= 10;
        }
        return String.format("%0" + digits + "d", Long.remainderUnsigned(value, modulus));
    }

    public String withPin(String code, byte[] pin) throws InvalidParameterException {
        String text = pin == null ? "" : new String(pin, StandardCharsets.UTF_8);
        if (this.pinType == 32) {
            return code;
        }
        if (this.pinType != 33) {
            return text + code;
        }
        char[] sum = code.toCharArray();
        for (int i = 1; i <= text.length() && i <= sum.length; i++) {
            int digit = Character.digit(text.charAt(text.length() - i), 10);
            if (digit < 0) {
                throw new InvalidParameterException("PIN must be digits");
            }
            sum[sum.length - i] = (char) ('0' + (sum[sum.length - i] - '0' + digit) % 10);
        }
        return new String(sum);
    }
}
