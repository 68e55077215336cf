package com.dravomex.dynamicpdf;

/**
 * A signature to apply: the certificate and an optional timestamp server.
 */
public class CertifiedSignature {

    private final Certificate certificate;
    private final TimestampServer timestampServer;

    public CertifiedSignature(Certificate certificate, TimestampServer timestampServer) {
        this.certificate = certificate;
        this.timestampServer = timestampServer;
    }

    public Certificate getCertificate() {
        return certificate;
    }
}
