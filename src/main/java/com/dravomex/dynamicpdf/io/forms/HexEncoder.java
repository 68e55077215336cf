/*
 * Turns each byte into two upper-case hex digits, high nibble first, so the output is always twice
 * the length of the input.
 */
package com.dravomex.dynamicpdf.io.forms;

public class HexEncoder {

    private static final byte[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /** Returns the bytes as upper-case hex digits. */
    public static byte[] encode(byte[] data) {
        byte[] hex = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking after the shift drops the sign extension, so byte 0xAB (-85) gives A and
            // then B.
            hex[2 * i] = digits[(data[i] >> 4) & 15];
            hex[2 * i + 1] = digits[data[i] & 15];
        }
        return hex;
    }
}
