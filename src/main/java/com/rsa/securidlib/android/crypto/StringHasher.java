/*
 * Maps an identifier string to bytes; ChainedHasher and PbkdfHasher implement it.
 */
package com.rsa.securidlib.android.crypto;

public interface StringHasher {
    byte[] hash (String s);
}
