package com.dravomex.dynamicpdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The signed content of a signature and its unsigned attribute.
 */
public class SignatureStore {

    private Certificate certificate;
    private byte[] content = new byte[0];
    private byte[] signature;

    public SignatureStore() {
    }

    public SignatureStore(Certificate certificate, byte[] content) {
        this.certificate = certificate;
        this.content = content;
    }

    /** Reads the rest of the stream as the content. */
    public void parse(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        content = out.toByteArray();
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    /** Returns the content, followed by the unsigned attribute as [1] when one is set. */
    public byte[] getContent() {
        if (signature == null) {
            return content;
        }
        return TagEncoder.concat(content, new TagEncoder().encode((byte) 0xa1, signature));
    }

    /** Returns the SHA-256 digest of the content. */
    public HexStringEntry getDigest() {
        try {
            return new HexStringEntry(null, MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new GeneratorException(e.getMessage());
        }
    }
}
