/*
 * Converts a byte array to Base64 text with '=' padding, through one static call that keeps no
 * state.
 */
package com.dravomex.dynamicpdf;

public class ByteEncoder {

    private static final char[] digits =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /** Encodes bytes as Base64 text. */
    public static String encode(byte[] data) {
        // The capacity is the exact output size, because every started 3-byte group yields 4
        // characters: 4 bytes give (4+2)/3*4 = 8.
        StringBuffer sb = new StringBuffer((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 0xff;
            sb.append(digits[n >> 18 & 63]).append(digits[n >> 12 & 63]);
            // A missing second or third input byte becomes '='. For example, a final lone byte
            // 0x4D gives the indexes 19 and 16 and writes "TQ==".
            sb.append(i + 1 < data.length ? digits[n >> 6 & 63] : '=');
            sb.append(i + 2 < data.length ? digits[n & 63] : '=');
        }
        return sb.toString();
    }
}
