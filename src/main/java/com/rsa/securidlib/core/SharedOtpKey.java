package com.rsa.securidlib.core;

import com.rsa.securidlib.android.crypto2.AesCipherFactory;
import com.rsa.securidlib.core.key.OtpKey;
import com.rsa.securidlib.crypto.KdfType;
import com.rsa.securidlib.crypto.OtpGenerator;
import com.rsa.securidlib.exceptions.SecurIDLibException;
import com.rsa.securidlib.sdtid.CipherProvider;

import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * The transaction signing key of a token, shared by the token and the server that signs for it.
 * Made with {@code new SharedOtpKey(seed, serialNumber)} from a stored token's 16-byte seed (the
 * seed is copied) and serial number; deriveKey gives the key of the hour that holds the time
 * (KdfType.TRANSACTION_SIGNING), and getCipherProvider the AES provider that MacCalculator MACs
 * with.
 */
public class SharedOtpKey implements OtpKey {
    private final byte[] seed;
    private final String serialNumber;
    private final CipherProvider cipherProvider = new AesCipherFactory();

    public SharedOtpKey(byte[] seed, String serialNumber) {
        this.seed = seed == null ? null : seed.clone();
        this.serialNumber = serialNumber;
    }

    @Override
    public byte[] deriveKey(Date time) throws SecurIDLibException {
        return OtpGenerator.deriveKey(this.seed, this.serialNumber, time, KdfType.TRANSACTION_SIGNING);
    }

    public CipherProvider getCipherProvider() {
        return this.cipherProvider;
    }

    /**
     * Zeroes every byte array in the Vector.
     */
    public void wipe(Vector blocks) {
        for (Object block : blocks) {
            if (block instanceof byte[]) {
                Arrays.fill((byte[]) block, (byte) 0);
            }
        }
    }
}
