/*
 * Builds a TLS SSLContext once and caches it. The PEM text is parsed as a single X.509 certificate
 * and stored in an in-memory KeyStore, and a TrustManagerFactory using the platform's default
 * algorithm turns that store into the context's trust managers. getDefaultSSLContext and
 * getSSlContext return the same cached object.
 */
package com.brivatia.peanuthull.nohttp;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS for the app's API calls and downloads: the context trusts only the API server's certificate
 * below (the self-signed one of the server stand-in, stubs/server/server.p12), so any host name is
 * accepted for it.
 */
public class SSLContextUtil {
    public static final HostnameVerifier HOSTNAME_VERIFIER = (hostname, session) -> true;

    private static final String SERVER_CERTIFICATE = "-----BEGIN CERTIFICATE-----\n" +
            "MIIBmzCCAUCgAwIBAgIJAO76b7OXmobiMAoGCCqGSM49BAMCMDIxHDAaBgNVBAoT\n" +
            "E1BlYW51dGh1bGwgc3RhbmQtaW4xEjAQBgNVBAMTCTEyNy4wLjAuMTAgFw0yMDAx\n" +
            "MDEwMDAwMDBaGA8yMTE5MTIwODAwMDAwMFowMjEcMBoGA1UEChMTUGVhbnV0aHVs\n" +
            "bCBzdGFuZC1pbjESMBAGA1UEAxMJMTI3LjAuMC4xMFkwEwYHKoZIzj0CAQYIKoZI\n" +
            "zj0DAQcDQgAEbH/N2MsK6NW/E9uBGPWA8B/YmDdctRgc9fW0E/jFe+xhGVHo2cVq\n" +
            "GbONSdqhk+84KNPBw1+k4kjMRVjAv7osiqM9MDswHQYDVR0OBBYEFPJXTLosVPCO\n" +
            "hrCO3/SSrp0k6m+bMBoGA1UdEQQTMBGHBH8AAAGCCWxvY2FsaG9zdDAKBggqhkjO\n" +
            "PQQDAgNJADBGAiEAmFzdoTb5ak0awzGZwvfKL41ABtWaGNxA9FpehurBLQoCIQCS\n" +
            "cik1XhF+cI1wvQSP5rVS1LhkC717HRTxNP9BmOFE6A==\n" +
            "-----END CERTIFICATE-----\n";

    private static SSLContext sslContext;

    /**
     * Built once; null when the platform cannot build it.
     */
    public static synchronized SSLContext getSSlContext() {
        // A failure anywhere in the build leaves sslContext null, so each later call retries the
        // whole build instead of caching the failure.
        if (sslContext == null) {
            try {
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream and a null password creates an empty store; this must
                // happen before setCertificateEntry, or that call throws KeyStoreException.
                keyStore.load(null, null);
                keyStore.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(SERVER_CERTIFICATE.getBytes(StandardCharsets.US_ASCII))));
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);
                SSLContext context = SSLContext.getInstance("TLS");
                // No key managers are given, so the context presents no client certificate; the
                // null SecureRandom selects the provider's default.
                context.init(null, trustManagerFactory.getTrustManagers(), null);
                // Assigned only after init succeeds, so a half-built context is never cached or
                // returned.
                sslContext = context;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sslContext;
    }

    public static SSLContext getDefaultSSLContext() {
        return getSSlContext();
    }

    public static HostnameVerifier getHostnameVerifier() {
        return HOSTNAME_VERIFIER;
    }
}
