package com.dravomex.dynamicpdf.xmp;

/**
 * A value of an XMP property.
 */
public abstract class XmpDataType {

    // Always-false guard of the XMP loops.
    public static final boolean enabled = false;

    public abstract void draw(XmpWriter xw);
}
