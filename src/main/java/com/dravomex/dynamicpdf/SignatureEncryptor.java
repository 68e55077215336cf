/*
 * Builds a DER timestamp request around a digest, POSTs it to the server's URL and returns the
 * response bytes that follow the status field as the token. I/O and network errors are rethrown as
 * GeneratorException.
 */
package com.dravomex.dynamicpdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an RFC 3161 timestamp token for a digest.
 */
public class SignatureEncryptor {

    public byte[] encrypt(byte[] digest, String digestAlgorithm, TimestampServer server) {
        TagEncoder der = new TagEncoder();
        // AlgorithmIdentifier: the encoded digest algorithm followed by a DER NULL parameter,
        // wrapped in a SEQUENCE.
        byte[] algorithm = ContentWrapper.wrap(TagEncoder.concat(new StringEncoder().encode(digestAlgorithm),
                new byte[] {5, 0}));
        // MessageImprint pairs the algorithm identifier with the digest as an OCTET STRING.
        byte[] imprint = ContentWrapper.wrap(TagEncoder.concat(algorithm, der.encode((byte) 4, digest)));
        // The request is SEQUENCE { INTEGER 1, imprint, BOOLEAN TRUE }, giving the version, the
        // message imprint and the certificate request of a TimeStampReq.
        byte[] request = ContentWrapper.wrap(TagEncoder.concat(TagEncoder.concat(new byte[] {2, 1, 1}, imprint),
                new byte[] {1, 1, (byte) 0xff}));
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl()).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            try {
                // The request body is fully written and the stream closed before getInputStream
                // reads the reply.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request);
                }
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        response.write(buffer, 0, n);
                    }
                }
            } finally {
                // The connection is disconnected even when writing or reading fails.
                connection.disconnect();
            }
            // TimeStampResp: SEQUENCE { PKIStatusInfo, token }; the token follows the status.
            ByteArrayInputStream resp = new ByteArrayInputStream(response.toByteArray());
            // Skips the outer SEQUENCE tag and its length, then reads the status tag and skips the
            // status body by its length.
            resp.read();
            TagEncoder.readLength(resp);
            resp.read();
            resp.skip(TagEncoder.readLength(resp));
            // Everything left after the status is returned as the token; a response holding only a
            // status gives an empty array.
            byte[] token = new byte[resp.available()];
            resp.read(token, 0, token.length);
            return token;
        } catch (IOException e) {
            throw new GeneratorException(e.getMessage());
        }
    }
}
