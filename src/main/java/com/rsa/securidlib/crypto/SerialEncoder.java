package com.rsa.securidlib.crypto;

/**
 * A serial number as packed BCD in length bytes. With align 1 the last 2 * length digits are kept
 * and a shorter serial is filled on the left with the pad nibble; with align 0 the first digits are
 * kept and the fill goes on the right. A character that is not a digit counts as the pad nibble.
 */
final class SerialEncoder {
    private SerialEncoder() {
    }

    static byte[] encode(String serial, int length, int align, int pad) {
        int nibbles = 2 * length;
        int start = align == 1 ? serial.length() - nibbles : 0;
        byte[] out = new byte[length];
        for (int i = 0; i < nibbles; i++) {
            int pos = start + i;
            int digit = pos >= 0 && pos < serial.length() ? Character.digit(serial.charAt(pos), 10) : -1;
            int nibble = digit < 0 ? pad : digit;
            out[i / 2] |= (byte) ((i % 2 == 0) ? nibble << 4 : nibble);
        }
        return out;
    }
}
