package com.rsa.crypto.engine;

/**
 * A block cipher: init it with a mode and its parameters, then process one block per call.
 */
public interface Cipher2
{
    int getOutputBlockSize();

    int getInputBlockSize();

    void init(boolean isPublic, CipherParams params);

    byte[] processBlock(byte[] inData, int offset, int length);
}
