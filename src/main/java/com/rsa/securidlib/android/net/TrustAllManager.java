/*
 * Provides an X509TrustManager whose checks return without throwing, so every client and server
 * certificate chain is accepted; TlsSocketFactory installs it only when built with trustAll set.
 */
package com.rsa.securidlib.android.net;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class TrustAllManager implements X509TrustManager {

    final TlsSocketFactory owner;

    TrustAllManager(TlsSocketFactory owner) {
        this.owner = owner;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509CertificateArray,
                                   String s) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509CertificateArray,
                                   String s) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

}
