/*
 * An SSL socket factory that hands every socket creation to the platform's default HTTPS factory.
 * Each result that is an SSLSocket is wrapped in an Sslv3StrippingSocket, so a later request to
 * enable only SSLv3 gets rewritten. Cipher suite queries pass straight through, and VolleyManager
 * plugs this factory into Volley's HurlStack.
 */
package com.elderex.obfuscated;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class WrappingSslSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    public WrappingSslSocketFactory() {
        // The default factory is taken once, at construction, so one installed later with
        // HttpsURLConnection.setDefaultSSLSocketFactory is not used by this instance.
        delegate = HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public final Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        Socket ssl = delegate.createSocket(s, host, port, autoClose);
        // The instanceof check lets a non-SSL socket from the delegate pass through unwrapped,
        // instead of failing on the cast.
        if (ssl instanceof SSLSocket) {
            ssl = new Sslv3StrippingSocket((SSLSocket)ssl);
        }
        return ssl;
    }

    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        // The other overloads wrap their sockets the same way and differ only in how the target
        // and local endpoints are given.
        Socket ssl = delegate.createSocket(host, port);
        if (ssl instanceof SSLSocket) {
            ssl = new Sslv3StrippingSocket((SSLSocket)ssl);
        }
        return ssl;
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket ssl = delegate.createSocket(host, port, localHost, localPort);
        if (ssl instanceof SSLSocket) {
            ssl = new Sslv3StrippingSocket((SSLSocket)ssl);
        }
        return ssl;
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        Socket ssl = delegate.createSocket(host, port);
        if (ssl instanceof SSLSocket) {
            ssl = new Sslv3StrippingSocket((SSLSocket)ssl);
        }
        return ssl;
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket ssl = delegate.createSocket(address, port, localAddress, localPort);
        if (ssl instanceof SSLSocket) {
            ssl = new Sslv3StrippingSocket((SSLSocket)ssl);
        }
        return ssl;
    }
}
