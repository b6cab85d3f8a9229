/*
 * Builds the legacy HTTP client's SSL socket factory as an SSLSocketFactoryEx, which supplies its
 * own trust manager.
 */
package com.wellebex.common.download.update;

import com.wellebex.common.factory.SSLSocketFactoryEx;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.security.KeyStore;

/**
 * 信任所有证书的 SSLSocketFactory
 */
public class TrustAllSSLSocketFactory {

    public static SSLSocketFactory getDefault() throws Exception {
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // The key store must be loaded before use; loading with nulls leaves it empty.
        trustStore.load(null, null);
        return new SSLSocketFactoryEx(trustStore);
    }
}
