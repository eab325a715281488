/*
 * Builds a javax.net.ssl SSLContext from a key store file and a trust store file whose types,
 * passwords, paths, factory algorithm and protocol are set through the nested Builder. Callers
 * chain the Builder setters, call build(), then call createSSLContext(). createSSLContext reads
 * both store files again on every call and returns a new context each time. No value is checked
 * when it is set, so a missing or wrong value shows up only as an exception from createSSLContext.
 */
package com.rentavo.m1.open.agent;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class VelaOpenSSLContext {

    private String keyStoreType;
    private String trustStoreType;
    private String keyStorePassword;
    private String trustStorePassword;
    private String keyStoreFilePath;
    private String trustStoreFilePath;
    /**
     * Algorithm name given to both KeyManagerFactory and TrustManagerFactory, for example SunX509;
     * it is a factory algorithm and not certificate data.
     */
    private String certificate;
    private String sslProtocol;

    /**
     * Package-private, so instances come from Builder.build() or from code in this package; every
     * builder field is copied, so changing the builder afterwards does not affect this object.
     */
    VelaOpenSSLContext(Builder builder) {
        this.keyStoreType = builder.keyStoreType;
        this.trustStoreType = builder.trustStoreType;
        this.keyStorePassword = builder.keyStorePassword;
        this.trustStorePassword = builder.trustStorePassword;
        this.keyStoreFilePath = builder.keyStoreFilePath;
        this.trustStoreFilePath = builder.trustStoreFilePath;
        this.certificate = builder.certificate;
        this.sslProtocol = builder.sslProtocol;
    }

    public static class Builder {

        private String keyStoreType;
        private String trustStoreType;
        private String keyStorePassword;
        private String trustStorePassword;
        private String keyStoreFilePath;
        private String trustStoreFilePath;
        private String certificate;
        private String sslProtocol;

        /**
         * KeyStore Type 예)JKS
         */
        public Builder keyStoreType(String keyStoreType) {
            this.keyStoreType = keyStoreType;
            return this;
        }

        /**
         * TrustStore Type 예)PKCS12
         */
        public Builder trustStoreType(String trustStoreType) {
            this.trustStoreType = trustStoreType;
            return this;
        }

        /**
         * keyStore Password
         */
        public Builder keyStorePassword(String keyStorePassword) {
            this.keyStorePassword = keyStorePassword;
            return this;
        }

        /**
         * trustStore Password
         */
        public Builder trustStorePassword(String trustStorePassword) {
            this.trustStorePassword = trustStorePassword;
            return this;
        }

        /**
         * keyStore 경로
         */
        public Builder keyStoreFilePath(String keyStoreFilePath) {
            this.keyStoreFilePath = keyStoreFilePath;
            return this;
        }

        /**
         * trustStore 경로
         */
        public Builder trustStoreFilePath(String trustStoreFilePath) {
            this.trustStoreFilePath = trustStoreFilePath;
            return this;
        }

        /**
         * Certificate 예)SunX509
         */
        public Builder certificate(String certificate) {
            this.certificate = certificate;
            return this;
        }

        /**
         * SSL 프로토콜 예)TLS
         */
        public Builder sslProtocol(String sslProtocol) {
            this.sslProtocol = sslProtocol;
            return this;
        }

        /**
         * Can be called more than once; each call creates a separate object holding the builder's
         * values at that moment.
         */
        public VelaOpenSSLContext build() {
            return new VelaOpenSSLContext(this);
        }
    }

    /**
     * SSL Context 생성
     *
     * @return 생성된 SSLContext
     * @throws KeyStoreException
     * @throws IOException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws UnrecoverableKeyException
     * @throws KeyManagementException
     */
    public SSLContext createSSLContext() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException, KeyManagementException {

        // Key store type, path and password must all be set, since toCharArray() is called
        // directly on the password; try-with-resources closes the file before the key managers are
        // built.
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        try (FileInputStream keyStoreFile = new FileInputStream(keyStoreFilePath)) {
            keyStore.load(keyStoreFile, keyStorePassword.toCharArray());
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(certificate);
        // The store password is also used to recover the private keys, so every key entry must use
        // the same password as the store or init throws UnrecoverableKeyException.
        kmf.init(keyStore, keyStorePassword.toCharArray());

        KeyStore trustStore = KeyStore.getInstance(trustStoreType);
        try (FileInputStream trustStoreFile = new FileInputStream(trustStoreFilePath)) {
            trustStore.load(trustStoreFile, trustStorePassword.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(certificate);
        // Trust managers are built from the trust store alone; its password is used only to load
        // the file above.
        tmf.init(trustStore);
        SSLContext ctx = SSLContext.getInstance(sslProtocol);
        // Passing null as the SecureRandom lets the JSSE provider use its default source of
        // randomness.
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        return ctx;
    }

}
