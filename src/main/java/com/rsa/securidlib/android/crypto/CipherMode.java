/*
 * Lists AES modes; CBC and CTR make AesCipher use its fixed IV, ECB none.
 */
package com.rsa.securidlib.android.crypto;

public enum CipherMode {
    CBC, CTR, ECB;
}
