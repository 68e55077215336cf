/*
 * Holds a certificate and data in a SignatureStore, serializes that store behind a fixed header,
 * and can rebuild a store by reading a tagged byte stream. The public constructor builds the store
 * at once, while the package constructor leaves it null until parse meets a 0x30 element inside a
 * 0xa0 element. setSignature, getDigest and encode all delegate to whichever store is current, so
 * one of those two paths must come first. The static debugFlags switch changes how parse treats
 * the leading byte and the parsed 0x30 element.
 */
package com.dravomex.dynamicpdf;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supports digitally signed content.
 */
public class DigitalSignature {

    /**
     * Any non-zero value makes parse skip the leading tag read and, after a 0x30 element is
     * parsed, also read past that element's size bytes.
     */
    public static int debugFlags;

    /**
     * Decoded once when the class loads; encode writes it ahead of the tagged store content.
     */
    private static final String sigHeader = decodeString(toXorChars(""));

    private Certificate certificate;

    private byte[] data;

    /**
     * Null after the package constructor until parse finds a 0x30 element; a later 0x30 element
     * replaces it, so the last one wins.
     */
    private SignatureStore store;

    DigitalSignature() {
    }

    /**
     * Creates a <code>DigitalSignature</code> from a
     * <code>Certificate</code> instance.
     * @param certificate
     *          The certificate.
     * @param data
     *          The data.
     */
    public DigitalSignature(Certificate certificate, byte[] data) {

        this.certificate = certificate;
        this.data = data;

        store = new SignatureStore(certificate, data);
    }

    /**
     * XORs each char in place with one of five fixed key chars chosen by its position modulo 5,
     * and returns the interned result.
     */
    private static String decodeString(char[] chars) {

        int i = 0;
        int l = chars.length;

        char temp;

        while (l > i) {

            temp = chars[i];

            switch (i % 5) {
                case 0:
                    temp ^= ' ';
                    break;
                case 1:
                    temp ^= 'f';
                    break;
                case 2:
                    temp ^= '1';
                    break;
                case 3:
                    temp ^= 'b';
                    break;
                default:
                    temp ^= 's';
                    break;
            }

            chars[i] = temp;

            i++;
        }

        return new String(chars).intern();
    }

    /**
     * A one-char string has its first char XORed with 's' here and then with ' ' at position 0 in
     * decodeString.
     */
    private static char[] toXorChars(String str) {

        char[] chars = str.toCharArray();

        if (chars.length < 2) {
            chars[0] ^= 's';
        }

        return chars;
    }

    void parse(InputStream stream) {

        int b = 0;

        boolean debug = (debugFlags != 0);

        try {

            // A first byte of -1 (end of stream) or zero means there is nothing to parse.
            if (!debug) {
                b = stream.read();

                if (b <= 0) {
                    return;
                }
            }

            do {

                // In debug mode b is still 0 on the first pass, so this length is read with no tag
                // byte before it and that many bytes are skipped.
                int i = TagEncoder.readLength(stream);

                if (b == 0xa0) {

                    while (true) {

                        // Inner elements run until end of stream or a zero tag byte, not until the
                        // outer length i is used up.
                        int tag = stream.read();

                        if (tag <= 0) {
                            break;
                        }

                        int size = TagEncoder.readLength(stream);

                        if (tag == 0x30) {
                            store = new SignatureStore();
                            store.parse(stream);

                            // Normal mode moves straight to the next tag after store.parse; debug
                            // mode also reads size more bytes.
                            if (!debug) {
                                continue;
                            }
                        }

                        // Discard this.

                        stream.read(new byte[size], 0, size);
                    }

                } else {

                    // Discard this.

                    stream.read(new byte[i], 0, i);
                }

                b = stream.read();

            } while (b > 0);

        } catch (IOException e) {
            // Read errors are printed and swallowed, leaving whatever store was last assigned.
            e.printStackTrace();
        }
    }

    /**
     * Sets the signature.
     * @param signature
     *          the signature.
     */

    public void setSignature(byte[] signature) {
        // Needs a store from the public constructor or from parse; otherwise this throws
        // NullPointerException.
        store.setSignature(signature);
    }

    /**
     * Encodes the signature content as a <code>byte[]</code>.
     */

    public byte[] encode() {

        String text = sigHeader;

        new ContentWrapper();

        StringEncoder pe = new StringEncoder();
        TagEncoder wec = new TagEncoder();

        byte[] headBytes = pe.encode(text);
        // The store content goes under tag 0xa0, the same tag parse enters to look for the 0x30
        // element.
        byte[] valueBytes = wec.encode((byte) 0xa0, store.getContent());

        // The header goes at offset 0 and the tagged content right after it; the joined bytes then
        // pass through ContentWrapper.wrap.
        byte[] bytes = new byte[headBytes.length + valueBytes.length];

        System.arraycopy(headBytes, 0, bytes, 0, headBytes.length);
        System.arraycopy(valueBytes, 0, bytes, headBytes.length, valueBytes.length);

        return ContentWrapper.wrap(bytes);
    }

    /**
     * Returns the digest as a <code>byte[]</code>.
     * @return The bytes
     */

    public byte[] getDigest() {

        return store.getDigest().getBytes();
    }

    SignatureStore getStore() {
        return store;
    }

}
