package com.dravomex.dynamicpdf.pageelements.barcoding;

import com.dravomex.dynamicpdf.Enums;

/**
 * The parity of a left-hand EAN digit.
 */
public final class Parity extends Enums {

    public static final Parity EVEN = new Parity(0);
    public static final Parity ODD = new Parity(1);

    private Parity(int value) {
        super(value);
    }
}
