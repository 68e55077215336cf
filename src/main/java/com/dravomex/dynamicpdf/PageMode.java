/*
 * Closed set of opening panels: seven constants that wrap the ints 0 to 6 in declaration order.
 * The private constructor keeps the set closed, so callers can compare by identity.
 */
package com.dravomex.dynamicpdf;

/**
 * The panel shown when the document is opened.
 */
public final class PageMode extends Enums {

    public static final PageMode AUTO = new PageMode(0);
    public static final PageMode FULL_SCREEN = new PageMode(1);
    public static final PageMode SHOW_OUTLINES = new PageMode(2);
    public static final PageMode SHOW_ATTACHMENTS = new PageMode(3);
    public static final PageMode SHOW_OPTIONAL_CONTENT = new PageMode(4);
    public static final PageMode NONE = new PageMode(5);
    public static final PageMode SHOW_THUMBNAILS = new PageMode(6);

    private PageMode(int value) {
        super(value);
    }
}
