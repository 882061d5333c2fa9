/*
 * Declares an empty class with no fields or methods.
 */
package com.rsa.securidlib.android.crypto;

public class CryptoStub {
}
