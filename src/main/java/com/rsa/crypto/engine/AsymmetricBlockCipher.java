package com.rsa.crypto.engine;

/**
 * A block cipher: init it with a mode and its parameters, then process one block per call.
 */
public interface AsymmetricBlockCipher
{
    int getOutputBlockSize();

    int getInputBlockSize();

    void init(boolean forEncryption, CipherParams params);

    byte[] processBlock(byte[] inData, int offset, int length);
}
