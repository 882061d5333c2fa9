package common.util.codec.hex;

/**
 * Hex text to bytes.
 */
public final class Hexadecimal {
    private Hexadecimal() {
    }

    /**
     * Two hex digits (either case) per byte; null for null, an odd length or a non-hex character.
     */
    public static byte[] decode(String text) {
        if (text == null || text.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[text.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(text.charAt(2 * i), 16);
            int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                return null;
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
