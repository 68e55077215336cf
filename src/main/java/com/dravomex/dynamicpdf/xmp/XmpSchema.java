package com.dravomex.dynamicpdf.xmp;

/**
 * A schema of an XMP packet.
 */
public abstract class XmpSchema {

    protected abstract void draw(XmpWriter xw);
}
