/*
 * Defines numbering styles as a closed set of constants carrying the values 0 to 6. The private
 * constructor means these seven instances are the only ones, so two styles can be compared by
 * identity.
 */
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Enums;

public final class NumberingType extends Enums {

    public static final NumberingType NUMERIC = new NumberingType(0);
    public static final NumberingType ALPHA_LOWER = new NumberingType(1);
    public static final NumberingType ALPHA_UPPER = new NumberingType(2);
    public static final NumberingType EXCEL_LOWER = new NumberingType(3);
    public static final NumberingType EXCEL_UPPER = new NumberingType(4);
    public static final NumberingType ROMAN_UPPER = new NumberingType(5);
    public static final NumberingType ROMAN_LOWER = new NumberingType(6);

    private NumberingType(int value) {
        super(value);
    }
}
