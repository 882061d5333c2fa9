package com.rsa.securidlib.secret.provider;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * One AES-128 block at a time, for BlockCipherCore. init takes the 16-byte key from the array at
 * the offset given; the engine turns to the other direction when a block asks for it.
 */
public class BlockEngine {
    private final BlockCipher aes = AESEngine.newInstance();
    private KeyParameter key;
    private boolean encrypting;

    public void init(byte[] data, int offset, boolean encrypt) {
        this.key = new KeyParameter(data, offset, 16);
        setDirection(encrypt);
    }

    private void setDirection(boolean encrypt) {
        this.encrypting = encrypt;
        this.aes.init(encrypt, this.key);
    }

    public int encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
        if (!this.encrypting) {
            setDirection(true);
        }
        return this.aes.processBlock(in, inOffset, out, outOffset);
    }

    public int decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
        if (this.encrypting) {
            setDirection(false);
        }
        return this.aes.processBlock(in, inOffset, out, outOffset);
    }
}
