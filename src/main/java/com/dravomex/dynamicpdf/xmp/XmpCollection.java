package com.dravomex.dynamicpdf.xmp;

/**
 * An XMP value made of several items.
 */
public abstract class XmpCollection extends XmpDataType {

    public abstract int getSize();

    public abstract int size();
}
