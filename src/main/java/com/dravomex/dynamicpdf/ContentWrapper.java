package com.dravomex.dynamicpdf;

public class ContentWrapper {

    /** Wraps the items in a DER SEQUENCE. */
    public static byte[] wrap(byte[] items) {
        return new TagEncoder().encode((byte) 0x30, items);
    }
}
