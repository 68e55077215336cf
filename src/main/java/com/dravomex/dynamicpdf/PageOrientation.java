/*
 * Two fixed orientations, 0 and 1; PageDimensions compares against LANDSCAPE by identity.
 */
package com.dravomex.dynamicpdf;

public final class PageOrientation extends Enums {

    public static final PageOrientation PORTRAIT = new PageOrientation(0);
    public static final PageOrientation LANDSCAPE = new PageOrientation(1);

    private PageOrientation(int value) {
        super(value);
    }
}
