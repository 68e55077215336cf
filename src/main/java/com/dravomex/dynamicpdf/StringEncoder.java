/*
 * Encodes a dotted object identifier as a DER item with tag 6: the first two arcs fold into one
 * value, 40 times the first plus the second, and each value is written in base 128.
 */
package com.dravomex.dynamicpdf;

import java.io.ByteArrayOutputStream;

public class StringEncoder {

    /** Encodes a dotted object identifier, e.g. 1.2.3, as a DER OBJECT IDENTIFIER. */
    public byte[] encode(String oid) {
        String[] arcs = oid.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 1; i < arcs.length; i++) {
            long arc = Long.parseLong(arcs[i]);
            if (i == 1) {
                arc += 40 * Long.parseLong(arcs[0]);
            }
            // Starts at the highest multiple of 7 at or below the top set bit, so arc 200 gives
            // shift 7 and bytes 0x81 then 0x48.
            for (int shift = (63 - Long.numberOfLeadingZeros(arc | 1)) / 7 * 7; shift > 0; shift -= 7) {
                out.write((int) (0x80 | (arc >> shift & 0x7f)));
            }
            out.write((int) (arc & 0x7f));
        }
        return new TagEncoder().encode((byte) 6, out.toByteArray());
    }
}
