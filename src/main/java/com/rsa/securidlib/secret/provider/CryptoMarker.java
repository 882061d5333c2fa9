/*
 * Empty marker interface that declares no methods.
 */
package com.rsa.securidlib.secret.provider;

public interface CryptoMarker {
}
