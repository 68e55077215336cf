/*
 * Closed set of opening page layouts: six constants that wrap the ints 0 to 5 on the shared Enums
 * base. The private constructor keeps other values out.
 */
package com.dravomex.dynamicpdf;

/**
 * The page layout used when the document is opened.
 */
public final class PageLayout extends Enums {

    public static final PageLayout SINGLE_PAGE = new PageLayout(0);
    public static final PageLayout ONE_COLUMN = new PageLayout(1);
    public static final PageLayout TWO_COLUMN_LEFT = new PageLayout(2);
    public static final PageLayout TWO_COLUMN_RIGHT = new PageLayout(3);
    public static final PageLayout TWO_PAGE_LEFT = new PageLayout(4);
    public static final PageLayout TWO_PAGE_RIGHT = new PageLayout(5);

    private PageLayout(int value) {
        super(value);
    }
}
