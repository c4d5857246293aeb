/*
 * Each createSocket variant asks a delegate factory for a socket and passes the result through
 * enableTlsProtocols, while cipher suite queries go straight to the delegate. The delegate comes
 * from an SSLContext built in the constructor, so that step must succeed before any socket can be
 * made.
 */
package org.valnevo.sdo.wallpaper.support;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that restricts the enabled protocols of created sockets
 * to TLSv1.1 and TLSv1.2.
 */
public class PinnedTlsSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory delegate;

    public PinnedTlsSocketFactory() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Default key managers, trust managers and random source.
            context.init(null, null, null);
            delegate = context.getSocketFactory();
        } catch (Throwable up) {
            // Failures from getInstance or init, which are checked exceptions, leave the
            // constructor without being wrapped or declared.
            throw rethrowUnchecked(up);
        }
    }

    private Socket enableTlsProtocols(Socket socket) {
        // Sockets that are not SSLSocket instances are returned unchanged.
        if (socket != null && (socket instanceof SSLSocket)) {
            ((SSLSocket)socket).setEnabledProtocols(new String[] {"TLSv1.1", "TLSv1.2"});
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // The unconnected socket has its protocols set before it is returned, ahead of any connect
        // or handshake by the caller.
        return enableTlsProtocols(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return enableTlsProtocols(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return enableTlsProtocols(delegate.createSocket(address, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTlsProtocols(delegate.createSocket(host, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTlsProtocols(delegate.createSocket(address, port, localAddress, localPort));
    }

    // Rethrows a checked exception without having to declare it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable up) throws T {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original Throwable is thrown as it is. The declared RuntimeException return only lets
        // callers put throw in front of the call.
        throw (T) up;
    }
}
