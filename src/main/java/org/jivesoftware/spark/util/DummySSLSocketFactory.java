/*
 * Wraps a single SSL socket factory built from a TLS context when the object is constructed, and
 * forwards every cipher-suite query and socket creation to it unchanged. If the context cannot be
 * built, construction fails with an unchecked exception; otherwise the delegate stays fixed for
 * the object's lifetime.
 */
package org.jivesoftware.spark.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory over a TLS context with the platform's trust, which checks the server's
 * certificate chain, for a direct-TLS XMPP socket.
 */
public class DummySSLSocketFactory extends SSLSocketFactory {

    /**
     * Created once per instance and shared by all overrides below.
     */
    private final SSLSocketFactory factory;

    public DummySSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Passing null key and trust managers makes the platform defaults apply, so no client
            // certificate is offered.
            sslContext.init(null, null, new java.security.SecureRandom());
            factory = sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            // Wraps the checked exception so the no-argument constructor needs no throws clause,
            // while keeping the cause.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    /**
     * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
     * socket also closes the underlying one.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return factory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return factory.createSocket(address, port, localAddress, localPort);
    }
}
