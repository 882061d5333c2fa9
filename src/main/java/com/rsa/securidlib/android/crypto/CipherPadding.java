/*
 * Lists the padding names that form the last part of AesCipher's transform string.
 */
package com.rsa.securidlib.android.crypto;

public enum CipherPadding {
    NoPadding, PKCS5Padding;
}
