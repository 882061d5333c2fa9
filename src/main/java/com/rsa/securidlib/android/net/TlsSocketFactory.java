package com.rsa.securidlib.android.net;

import com.rsa.crypto.jsafe.ProviderHolder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {

    private static final Provider securityProvider = ProviderHolder.getProvider();
    private SecureRandom random = SecureRandom.getInstance("CTRDRBG128", securityProvider);
    private static final String[] enabledProtocols = new String[] { "TLSv1.2" };
    private static final String[] weakCiphers = new String[] { "DES", "MD5", "RC4", "EXPORT", "TLS_ECDH_"};
    private SSLSocketFactory delegate;

    /**
     * @param trustAll
     *            Boolean indicating whether the factory bypasses server X509
     *            certificate verification. If set to true, the caller must
     *            perform certificate verification itself.
     *
     * @throws KeyManagementException
     * @throws NoSuchAlgorithmException
     */
    public TlsSocketFactory(boolean trustAll) throws KeyManagementException, NoSuchAlgorithmException {

        seedRandom(random);

        TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllManager(this) };
        SSLContext context = SSLContext.getInstance("TLS");

        if (trustAll)
            context.init(null, trustAllCerts, random);
        else
            context.init(null, null, random);

        delegate = context.getSocketFactory();

    }

    /**
     * Set which TLS protocols can be used by the SSL/TLS connection.
     *
     * @param s
     *            The socket on which the protocols will be enabled.
     * @return The socket on which the protocols were enabled.
     */
    private Socket applyProtocols(Socket s) {
        if (s == null || !(s instanceof SSLSocket))
            return s;
        ((SSLSocket) s).setEnabledProtocols(enabledProtocols);
        return s;
    }

    /**
     * Seeds the random generator with the current time and the identity
     * hash code of the seed buffer.
     */
    private void seedRandom(SecureRandom random) {
        long s1 = System.nanoTime();

        ByteBuffer b = ByteBuffer.allocate(64);

        try {
            b.putLong(s1); // Note: also increments position
            b.putLong(System.identityHashCode(b));
        } catch (BufferOverflowException e) {
        }
        byte[] seed = new byte[b.position()];
        b.flip();
        b.get(seed);
        random.setSeed(seed);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {
        return applyProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost,
                               int localPort) throws IOException, UnknownHostException {
        return applyProtocols(delegate.createSocket(host, port, localHost,
                localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return applyProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort) throws IOException {
        return applyProtocols(delegate.createSocket(address, port, localAddress,
                localPort));
    }

    @Override
    public Socket createSocket(Socket s, String host, int port,
                               boolean autoClose) throws IOException {
        return applyProtocols(delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }
}
