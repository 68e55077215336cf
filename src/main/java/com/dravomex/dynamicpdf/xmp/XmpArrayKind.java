package com.dravomex.dynamicpdf.xmp;

import com.dravomex.dynamicpdf.Enums;

/**
 * The kind of an XMP array.
 */
public final class XmpArrayKind extends Enums {

    public static final XmpArrayKind DEFAULT_KIND = new XmpArrayKind(0);

    private XmpArrayKind(int value) {
        super(value);
    }
}
