/*
 * Fixed instances unknown, true and false with values 0, 1 and 2; no others can be made.
 */
package com.dravomex.dynamicpdf;

public final class Trapped extends Enums {

    public static final Trapped UNKNOWN = new Trapped(0);
    public static final Trapped TRUE = new Trapped(1);
    public static final Trapped FALSE = new Trapped(2);

    private Trapped(int value) {
        super(value);
    }
}
