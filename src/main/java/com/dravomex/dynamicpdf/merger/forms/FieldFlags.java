package com.dravomex.dynamicpdf.merger.forms;

/**
 * The flag bits of a merged form field.
 */
public class FieldFlags {

    private final int value;

    FieldFlags(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
