package com.dravomex.dynamicpdf;

/**
 * An attribute: a type identifier and one value.
 */
public class HexStringEntry {

    private final String type;
    private final byte[] value;

    public HexStringEntry(String type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public byte[] getBytes() {
        return value;
    }

    /** Returns SEQUENCE { OBJECT IDENTIFIER type, SET { value } }. */
    public byte[] toBytes() {
        return ContentWrapper.wrap(TagEncoder.concat(new StringEncoder().encode(type),
                new TagEncoder().encode((byte) 0x31, value)));
    }
}
