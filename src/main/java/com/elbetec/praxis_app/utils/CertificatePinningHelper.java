/*
 * Holds one X509TrustManager, set by pin or allowUntrusted, with the last call winning.
 * getSslContext wraps it in a fresh TLS context on each call, and getTrustManager returns the same
 * object, so a client given both checks with the same rules.
 */
package com.elbetec.praxis_app.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds the TLS context of a client that trusts only pinned certificates, or any certificate
 * when allowUntrusted was called.
 */
public class CertificatePinningHelper {

    /**
     * Null until pin or allowUntrusted has been called.
     */
    private X509TrustManager trustManager;

    /** Trusts every certificate. */
    public void allowUntrusted() {
        trustManager = new X509TrustManager() {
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
    }

    /** Trusts only the certificates of the PEM stream. */
    public void pin(InputStream pem) throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with nulls creates an empty in-memory keystore, which must happen before entries
        // can be set.
        keyStore.load(null, null);
        int i = 0;
        // Every certificate in the stream gets its own alias; a PEM with two certificates yields
        // pinned0 and pinned1.
        for (java.security.cert.Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(pem)) {
            keyStore.setCertificateEntry("pinned" + i++, certificate);
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore);
        // The default algorithm's factory gives the X.509 trust manager first; it trusts chains
        // that end in the pinned entries.
        trustManager = (X509TrustManager) factory.getTrustManagers()[0];
    }

    public SSLContext getSslContext() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers means no client certificate; a null SecureRandom takes the default.
        context.init(null, new TrustManager[]{trustManager}, null);
        return context;
    }

    public X509TrustManager getTrustManager() {
        return trustManager;
    }
}
