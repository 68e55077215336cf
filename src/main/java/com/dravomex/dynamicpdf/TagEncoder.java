/*
 * Builds and parses DER tag-length-value items: encode puts a tag byte and a short or long form
 * length before the content, readLength reads back that length part, and concat joins two byte
 * arrays.
 */
package com.dravomex.dynamicpdf;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads and writes DER tag-length-value items.
 */
public class TagEncoder {

    /** Reads a DER length. */
    public static int readLength(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0x80) {
            return b;
        }
        int length = 0;
        // Long form: the low seven bits count the length bytes that follow, read big-endian.
        for (int i = b & 0x7f; i > 0; i--) {
            length = (length << 8) | in.read();
        }
        return length;
    }

    /** Returns the item with the given tag and content. */
    public byte[] encode(byte tag, byte[] content) {
        int n = content.length, count = 0;
        for (int v = n; v > 0; v >>= 8) {
            count++;
        }
        // Short form uses one length byte below 0x80; 300 content bytes instead give count 2,
        // header 82 01 2C and head 4.
        int head = n < 0x80 ? 2 : 2 + count;
        byte[] item = new byte[head + n];
        item[0] = tag;
        if (n < 0x80) {
            item[1] = (byte) n;
        } else {
            item[1] = (byte) (0x80 | count);
            for (int i = 0; i < count; i++) {
                item[head - 1 - i] = (byte) (n >> (8 * i));
            }
        }
        System.arraycopy(content, 0, item, head, n);
        return item;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
