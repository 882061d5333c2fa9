package com.rsa.crypto.engine;

/**
 * A message digest over bytes: feed it with update, then doFinal writes the digest.
 */
public interface Digest
{
    void reset();

    void update(byte[] data, int offset, int length);

    int getDigestLength();

    /**
     * Writes the digest at pos in buffer, resets the digest and returns the number of bytes written.
     */
    int doFinal(byte[] buffer, int pos);
}
