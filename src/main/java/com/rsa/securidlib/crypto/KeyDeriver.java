/*
 * Derives a 16-byte key from a 16-byte seed, a serial number and a time by building a 16-byte
 * state block and passing it through AesCipher. Bytes 0-4 hold the time, 5-7 hold 0xAA filler,
 * 8-13 the encoded serial and 14 a version byte; byte 15 holds a version nibble above a 4-bit
 * counter. deriveKey rebuilds every variable part of the state on each call. It first derives a
 * salt from the seed and the time-free state, then runs either one encryption or a four-step
 * chain, depending on the tree type.
 */
package com.rsa.securidlib.crypto;

import com.rsa.securidlib.crypto.exceptions.CipherDataException;
import com.rsa.securidlib.crypto.exceptions.CipherKeyException;
import com.rsa.securidlib.crypto.exceptions.CryptoException;
import com.rsa.securidlib.crypto.exceptions.InvalidInputException;

import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

class KeyDeriver {
    private static final byte[] zeroBlock = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private String serialNumber;
    private byte[] state;
    /**
     * Filled by setSeed and used only as input to SaltDeriver in deriveKey.
     */
    private byte[] seedBlock = new byte[16];
    private TreeType treeType = null;

    private KeyDeriver() {
        this.state = new byte[16];
        System.arraycopy(zeroBlock, 0, this.state, 0, 16);
        System.arraycopy(zeroBlock, 0, this.seedBlock, 0, 16);
    }

    public KeyDeriver(byte[] aSeed, String aSerialNumber, TreeType treeType) throws InvalidInputException {
        this();
        setSeed(aSeed);
        setSerialNumber(aSerialNumber);
        this.treeType = treeType;
    }

    private byte[] deriveFlat(byte[] salt) throws CryptoException, CipherKeyException, InvalidInputException,
            CipherDataException {
        // deriveKey has just set the counter to 1, so the single encryption of the time-filled
        // state with the salt runs with counter 2.
        setCounter((byte) (getCounter() + 1));
        return AesCipher.encrypt(this.state, salt);
    }

    /**
     * Starts from the state with time bytes 2-4 replaced by 0xAA, then restores one time byte per
     * step and encrypts again with the previous result, so each step covers more of the time. The
     * counter runs 2, 3, 4, 5 across the four encryptions, and bytes 2-4 hold the real time again
     * on return. Checked cipher and input exceptions are rethrown as CryptoException.
     */
    private byte[] deriveHierarchical(byte[] salt) throws CryptoException {
        setCounter((byte) (getCounter() + 1));
        try {
            byte[] savedTimeBytes = new byte[3];
            savedTimeBytes[0] = this.state[2];
            savedTimeBytes[1] = this.state[3];
            savedTimeBytes[2] = this.state[4];
            this.state[4] = -86;
            this.state[3] = -86;
            this.state[2] = -86;
            byte[] hold = AesCipher.encrypt(this.state, salt);
            for (int i = 0; i < 3; i++) {
                this.state[i + 2] = savedTimeBytes[i];
                setCounter((byte) (getCounter() + 1));
                hold = AesCipher.encrypt(this.state, hold);
            }
            return hold;
        } catch (InvalidInputException ex) {
            throw new CryptoException(ex.getMessage());
        } catch (CipherKeyException ex2) {
            throw new CryptoException(ex2.getMessage());
        } catch (CipherDataException ex3) {
            throw new CryptoException(ex3.getMessage());
        }
    }

    /**
     * Low nibble of byte 15. setCounter keeps the high nibble, which holds version bits, and masks
     * the count to 4 bits, so a count of 16 would wrap to 0.
     */
    private byte getCounter() {
        return (byte) (this.state[15] & 15);
    }

    private void setCounter(byte count) {
        this.state[15] = (byte) (this.state[15] & 240);
        this.state[15] = (byte) ((count & 15) | this.state[15]);
    }

    private void setVersionTag(VersionTag versionTag) throws InvalidInputException {
        if (versionTag == null) {
            throw new InvalidInputException("invalid input parameter");
        }
        byte[] version = versionTag.toBytes();
        if (version == null || version.length != 2) {
            throw new InvalidInputException("input invalid");
        }
        this.state[14] = version[0];
        // Only the high nibble of version[1] is taken, so the counter in the low nibble survives.
        this.state[15] = (byte) (this.state[15] & 15);
        this.state[15] = (byte) ((version[1] & 240) | this.state[15]);
    }

    private void setSerialNumber(String serial_number) throws InvalidInputException {
        if (serial_number == null) {
            throw new InvalidInputException("Null Serial Number");
        }
        this.serialNumber = serial_number;
        byte[] serial = SerialEncoder.encode(serial_number, 6, 1, 15);
        // The six encoded bytes fill state bytes 8-13, and the temporary array is zeroed after
        // copying.
        System.arraycopy(serial, 0, this.state, 8, 6);
        Arrays.fill(serial, (byte) 0);
    }

    private void setTime(Date aTime) throws InvalidInputException {
        if (aTime == null) {
            throw new InvalidInputException("Null time input");
        }
        byte[] timeBytes = TimeEncoder.encode(aTime, TimeFormat.DEFAULT);
        // Only the first five encoded bytes are used, and arraycopy throws if the encoder returns
        // fewer.
        System.arraycopy(timeBytes, 0, this.state, 0, 5);
        this.state[5] = -86;
        this.state[6] = -86;
        this.state[7] = -86;
        Arrays.fill(timeBytes, (byte) 0);
    }

    private void setSeed(byte[] seed_block) throws InvalidInputException {
        if (seed_block == null || seed_block.length != 16) {
            throw new InvalidInputException("Null or invalid length seed");
        }
        System.arraycopy(seed_block, 0, this.seedBlock, 0, 16);
    }

    /**
     * The order matters. The salt is derived from the state with bytes 0-7 zeroed, before setTime
     * writes the time, so the salt does not depend on the time. The Vector holds the state array itself,
     * so derive must finish before the state changes.
     */
    public byte[] deriveKey(Date time, KdfType kdfType) throws InvalidInputException, CryptoException,
            CipherDataException, CipherKeyException {
        setVersionTag(new VersionTag(kdfType, 1, this.treeType));
        setCounter((byte) 1);
        // Clearing bytes 0-7 also removes a time left by an earlier call, so the salt input does
        // not carry over between calls.
        System.arraycopy(zeroBlock, 0, this.state, 0, 8);
        Vector<byte[]> firstSalt = new Vector<>();
        firstSalt.add(this.state);
        byte[] salt = new SaltDeriver(this.serialNumber, null).derive(firstSalt, this.seedBlock);
        setTime(time);
        // A tree type that is neither FLAT nor HIERARCHICAL reaches the exception below.
        if (this.treeType == TreeType.FLAT) {
            return deriveFlat(salt);
        }
        if (this.treeType == TreeType.HIERARCHICAL) {
            return deriveHierarchical(salt);
        }
        throw new InvalidInputException("Unrecognized Kdf TreeType: " + this.treeType);
    }
}
