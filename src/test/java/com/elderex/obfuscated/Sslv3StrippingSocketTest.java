/*
 * Checks how Sslv3StrippingSocket rewrites setEnabledProtocols on the socket it wraps, using a
 * minimal SSLSocket that stores exactly what it is given. A request for SSLv3 alone is replaced by
 * the socket's current protocols without SSLv3, unless that leaves none; any other request is
 * passed on unchanged.
 */
package com.elderex.obfuscated;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

@RunWith(RobolectricTestRunner.class)
public class Sslv3StrippingSocketTest {

    /**
     * Keeps its enabled protocols as set; the JDK's own sockets hide a disabled SSLv3.
     */
    static class ProtocolsSocket extends SSLSocket {
        /**
         * Read by the test directly to see exactly what the wrapper passed to setEnabledProtocols.
         */
        String[] enabled;

        ProtocolsSocket(String... enabled) {
            this.enabled = enabled;
        }

        @Override public String[] getEnabledProtocols() { return enabled; }
        @Override public void setEnabledProtocols(String[] protocols) { enabled = protocols; }
        /**
         * The test only reads the enabled protocols, so the remaining members return fixed values
         * or do nothing.
         */
        @Override public String[] getSupportedProtocols() { return null; }
        @Override public String[] getSupportedCipherSuites() { return null; }
        @Override public String[] getEnabledCipherSuites() { return null; }
        @Override public void setEnabledCipherSuites(String[] suites) { }
        @Override public SSLSession getSession() { return null; }
        @Override public void addHandshakeCompletedListener(HandshakeCompletedListener listener) { }
        @Override public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) { }
        @Override public void startHandshake() { }
        @Override public void setUseClientMode(boolean mode) { }
        @Override public boolean getUseClientMode() { return true; }
        @Override public void setNeedClientAuth(boolean need) { }
        @Override public boolean getNeedClientAuth() { return false; }
        @Override public void setWantClientAuth(boolean want) { }
        @Override public boolean getWantClientAuth() { return false; }
        @Override public void setEnableSessionCreation(boolean flag) { }
        @Override public boolean getEnableSessionCreation() { return true; }
    }

    @Test
    public void onlySslv3BecomesTheEnabledProtocolsLessSslv3() {
        ProtocolsSocket socket = new ProtocolsSocket("TLSv1.2", "SSLv3");
        // The socket has TLSv1.2 and SSLv3 enabled, so a request for SSLv3 alone becomes TLSv1.2.
        new Sslv3StrippingSocket(socket).setEnabledProtocols(new String[]{"SSLv3"});
        assertArrayEquals(new String[]{"TLSv1.2"}, socket.enabled);

        // SSLv3 alone stays; other requests pass as they are.
        socket = new ProtocolsSocket("SSLv3");
        // Dropping SSLv3 here would leave no protocol, so the request is kept as given.
        new Sslv3StrippingSocket(socket).setEnabledProtocols(new String[]{"SSLv3"});
        assertArrayEquals(new String[]{"SSLv3"}, socket.enabled);
        // A request naming more than SSLv3 is passed through, SSLv3 included.
        new Sslv3StrippingSocket(socket).setEnabledProtocols(new String[]{"TLSv1.3", "SSLv3"});
        assertArrayEquals(new String[]{"TLSv1.3", "SSLv3"}, socket.enabled);
    }
}
