/*
 * Process-wide singleton that forwards randomness, encryption, decryption and ID-hash queries to a
 * delegate CryptoProvider, installed once through setDelegate. Until a delegate is set, the
 * forwarding methods do nothing or return null rather than failing. encrypt, decrypt and
 * fillRandom lock on the delegate, so concurrent callers going through this instance take turns.
 * mixKey runs locally on BlockMac and does not use the delegate.
 */
package com.rsa.securidlib.secret.provider;

import com.rsa.securidlib.crypto.BlockMac;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

public final class DefaultCryptoProvider implements CryptoProvider {
    private static DefaultCryptoProvider instance = null;
    private CryptoProvider delegate = null;

    private DefaultCryptoProvider() {
    }

    /**
     * Creates the instance on the first call; the method and the block both lock the class, so
     * only one instance is built.
     */
    public static synchronized DefaultCryptoProvider getInstance() {
        synchronized (DefaultCryptoProvider.class) {
            if (instance == null) {
                instance = new DefaultCryptoProvider();
            }
            return instance;
        }
    }

    @Override
    public Vector getStoredIdHashes() throws DeviceIDInaccessibleException {
        Vector toReturn = null;
        if (this.delegate != null) {
            toReturn = this.delegate.getStoredIdHashes();
        }
        return toReturn;
    }

    // Chains MACs over the key and over halves and the middle part of it.
    public byte[] mixKey(byte[] key) throws InvalidParameterException {
        // Bounds the length so that key.length * 3 below cannot overflow an int: 715827882 * 3 is
        // 2147483646, while one more would exceed Integer.MAX_VALUE.
        if (key.length > 715827882) {
            throw new InvalidParameterException();
        }
        byte[] toReturn = null;
        if (key != null && key.length > 0) {
            // Four MAC rounds, each later one prefixed by the previous 16-byte result: over the
            // whole key, its first half, its second half starting at index length - half - 1, and
            // the span from one quarter to three quarters. For a 401-byte key the later inputs are
            // 16 + key[0..200), 16 + key[200..401) and 16 + key[100..300), so the MAC inputs are
            // 401, 216, 217 and 216 bytes long.
            BlockMac bm = new BlockMac();
            byte[] output = bm.computeMac(key);
            byte[] tmp = new byte[output.length + (key.length >> 1)];
            System.arraycopy(output, 0, tmp, 0, output.length);
            System.arraycopy(key, 0, tmp, output.length, key.length >> 1);
            byte[] output2 = bm.computeMac(tmp);
            int offset = key.length >> 1;
            byte[] tmp2 = new byte[(output2.length + key.length) - offset];
            System.arraycopy(output2, 0, tmp2, 0, output2.length);
            System.arraycopy(key, (key.length - offset) - 1, tmp2, output2.length, key.length - offset);
            byte[] output3 = bm.computeMac(tmp2);
            int key34 = (key.length * 3) >> 2;
            byte[] tmp3 = new byte[(output3.length + key34) - (key.length >> 2)];
            System.arraycopy(output3, 0, tmp3, 0, output3.length);
            System.arraycopy(key, key.length >> 2, tmp3, output3.length, key34 - (key.length >> 2));
            toReturn = bm.computeMac(tmp3);
        }
        return toReturn;
    }

    @Override
    public byte[] decrypt(byte[] input, byte[] key) throws DecryptFailException, InvalidParameterException {
        byte[] toReturn = null;
        if (this.delegate != null) {
            synchronized (this.delegate) {
                toReturn = this.delegate.decrypt(input, key);
            }
        }
        return toReturn;
    }

    @Override
    public Vector getCurrentIdHashes() throws DeviceIDInaccessibleException {
        Vector toReturn = null;
        if (this.delegate != null) {
            toReturn = this.delegate.getCurrentIdHashes();
        }
        return toReturn;
    }

    public void setDelegate(CryptoProvider aDelegate) throws InvalidParameterException, CryptoInitializationException {
        // Checked in this order: itself is refused because forwarding to itself would recurse, a
        // second delegate is refused, and null is rejected last.
        if (aDelegate == this) {
            throw new CryptoInitializationException();
        }
        if (this.delegate != null) {
            throw new CryptoInitializationException();
        }
        if (aDelegate == null) {
            throw new InvalidParameterException();
        }
        this.delegate = aDelegate;
    }

    @Override
    public void fillRandom(byte[] data) throws InvalidParameterException, EncryptFailException {
        // Without a delegate the buffer is left unchanged.
        if (this.delegate != null) {
            synchronized (this.delegate) {
                this.delegate.fillRandom(data);
            }
        }
    }

    @Override
    public byte[] encrypt(byte[] plainText, byte[] key) throws EncryptFailException, InvalidParameterException {
        byte[] toReturn = null;
        if (this.delegate != null) {
            synchronized (this.delegate) {
                toReturn = this.delegate.encrypt(plainText, key);
            }
        }
        return toReturn;
    }

    /**
     * Lets callers check whether setDelegate has succeeded, since without a delegate the
     * forwarding methods give null silently.
     */
    public boolean hasDelegate() {
        return this.delegate != null;
    }
}
