/*
 * Closed set of page-numbering styles: five constants that wrap the ints 0 to 4. The final class
 * and private constructor allow no other values.
 */
package com.dravomex.dynamicpdf;

public final class NumberingStyle extends Enums {

    public static final NumberingStyle NUMERIC = new NumberingStyle(0);
    public static final NumberingStyle ALPHA_LOWER = new NumberingStyle(1);
    public static final NumberingStyle ALPHA_UPPER = new NumberingStyle(2);
    public static final NumberingStyle ROMAN_UPPER = new NumberingStyle(3);
    public static final NumberingStyle ROMAN_LOWER = new NumberingStyle(4);

    private NumberingStyle(int value) {
        super(value);
    }
}
