/*
 * Apache SSLSocketFactory whose sockets come from its own TLS context rather than from the key
 * store passed in. That context uses an X509TrustManager whose check methods are empty, so any
 * certificate chain passes. Both createSocket overrides delegate to that context: one wraps an
 * existing connected socket, the other makes an unconnected one.
 */
package com.wellebex.common.factory;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory of the legacy HTTP clients that accepts any server certificate; used where
 * the app is set not to verify https (GeneralUtil.isSupportSSL false), together with a host name
 * verifier that allows all.
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {

    /**
     * This field initialiser runs after super(truststore) and before the constructor body.
     * getInstance can throw NoSuchAlgorithmException, which is why the constructor declares it.
     */
    private final SSLContext sslContext = SSLContext.getInstance("TLS");

    public SSLSocketFactoryEx(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // The parent requires a key store, but sockets made by the two overrides below use
        // sslContext instead.
        super(truststore);
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // Null key managers mean no client certificate is offered, and a null random means the
        // default SecureRandom is used.
        sslContext.init(null, new TrustManager[]{trustAll}, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket; with autoClose set, closing the TLS socket
        // also closes the inner one.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket, which the caller then connects.
        return sslContext.getSocketFactory().createSocket();
    }
}
