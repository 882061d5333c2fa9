package com.rsa.securidlib.core.key;

import com.rsa.securidlib.exceptions.SecurIDLibException;

import java.util.Date;

/**
 * A token's key schedule: the 16-byte key that the token holds for a time.
 */
public interface OtpKey {
    byte[] deriveKey(Date time) throws SecurIDLibException;
}
