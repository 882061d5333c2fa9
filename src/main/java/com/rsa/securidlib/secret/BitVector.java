/*
 * Fixed-size array of bits addressed by index, with conversion to and from byte arrays. In those
 * arrays bit 0 is the most significant bit of the first byte. fromBytes and toBytes use the same
 * top-bit-first order. Index checks are left to the Java array, so out-of-range positions throw.
 */
package com.rsa.securidlib.secret;

public class BitVector {
    private int size;
    private boolean dirty = false;
    private boolean[] bits = null;

    /**
     * The default size is 128 bits.
     */
    public BitVector() {
        this.size = 128;
        this.bits = new boolean[this.size];
        clear();
    }

    public BitVector(int aSize) {
        this.size = aSize;
        this.bits = new boolean[this.size];
        clear();
    }

    /**
     * Reads each byte from its top bit down, comparing against a falling place value and
     * subtracting it when the bit is set. For a single byte 160 and sizeBits 4: 160 >= 128 sets
     * bit 0 and leaves 32, 32 < 64 skips bit 1, 32 >= 32 sets bit 2, and bit 3 stays clear, giving
     * 1010. bytes[0] is read even when sizeBits is 0, so the array must be non-empty.
     */
    public static BitVector fromBytes(byte[] bytes, int sizeBits) {
        int bitInByte = 0;
        BitVector toReturn = new BitVector(sizeBits);
        int bytepos = 0;
        int byteVal = bytes[0];
        if (byteVal < 0) {
            byteVal += 256;
        }
        int bitval = 128;
        for (int i = 0; i < sizeBits; i++) {
            if (byteVal >= bitval) {
                toReturn.set(i);
                byteVal -= bitval;
            }
            bitval /= 2;
            bitInByte++;
            // only load the next byte while bits remain to be read
            if (bitInByte == 8 && i + 1 < sizeBits) {
                bytepos++;
                byteVal = bytes[bytepos];
                if (byteVal < 0) {
                    byteVal += 256;
                }
                bitval = 128;
                bitInByte = 0;
            }
        }
        return toReturn;
    }

    public boolean get(int position) {
        return this.bits[position];
    }

    public void clear() {
        for (int i = 0; i < this.size; i++) {
            this.bits[i] = false;
        }
    }

    public void set(int position) {
        this.bits[position] = true;
    }

    /**
     * Packs numBits bits, starting at fromBit, into ceil(numBits/8) bytes, filling each byte from
     * its top bit; in a partial last byte the low bits stay clear. For numBits 10 the result is
     * two bytes, and only the top two bits of the second can be set.
     */
    public byte[] toBytes(int fromBit, int numBits) {
        byte[] toReturn;
        int byteCount = numBits / 8;
        if (numBits % 8 > 0) {
            byteCount++;
        }
        toReturn = new byte[byteCount];
        int byteIndex = 0;
        int bitval = 128;
        int bitCount = numBits;
        for (int i = fromBit; bitCount > 0 && i <= this.size; i++) {
            if (bitval == 0) {
                byteIndex++;
                bitval = 128;
            }
            if (this.bits[i]) {
                toReturn[byteIndex] = (byte) (toReturn[byteIndex] + bitval);
            }
            bitval /= 2;
            bitCount--;
        }
        return toReturn;
    }

    @Override
    public String toString() {
        String s = "";
        String toReturn = this.size + ": ";
        for (int i = 0; i < this.size; i++) {
            if (i % 4 == 0) {
                toReturn = toReturn + " ";
            }
            toReturn = get(i) ? toReturn + "1" : toReturn + "0";
        }
        return toReturn;
    }
}
