/*
 * Formats a time in UTC with the format's pattern, then packs each pair of digit characters into
 * one byte, high nibble first.
 */
package com.rsa.securidlib.crypto;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A time as packed BCD digits in the given format, in UTC: 2024-03-05 17:42:09 gives
 * 20 24 03 05 17 42 09.
 */
final class TimeEncoder {
    private TimeEncoder() {
    }

    static byte[] encode(Date time, TimeFormat format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format.pattern);
        sdf.setTimeZone(TimeFormat.TIME_ZONE);
        String digits = sdf.format(time);
        // An odd digit count drops the last digit; the 14 digits of DEFAULT give 7 bytes.
        byte[] out = new byte[digits.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // The digits '1' and '7' give the byte 0x17.
            out[i] = (byte) (((digits.charAt(2 * i) - '0') << 4) | (digits.charAt(2 * i + 1) - '0'));
        }
        return out;
    }
}
