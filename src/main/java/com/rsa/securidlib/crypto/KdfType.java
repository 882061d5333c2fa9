package com.rsa.securidlib.crypto;

/**
 * What a derived key is for; its code goes into the version tag, so each use gets its own keys.
 */
public enum KdfType {
    OTP(1),
    TRANSACTION_SIGNING(2);

    final int code;

    KdfType(int code) {
        this.code = code;
    }
}
