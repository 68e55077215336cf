package com.dravomex.dynamicpdf;

/**
 * Base of the library's enumerations: an immutable int value.
 */
public class Enums {

    // Always-zero guards read by the enumerations and lists.
    public static final int flag = 0;
    public static final int controlFlag = 0;

    private final int value;

    protected Enums(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return String.valueOf(value);
    }
}
