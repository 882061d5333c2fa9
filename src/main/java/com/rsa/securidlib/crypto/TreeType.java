package com.rsa.securidlib.crypto;

/**
 * How KeyDeriver walks from the seed to the key of a time: in one AES step (FLAT) or one step for
 * each of the year, month, day and hour (HIERARCHICAL).
 */
public enum TreeType {
    FLAT(0),
    HIERARCHICAL(1);

    final int code;

    TreeType(int code) {
        this.code = code;
    }
}
