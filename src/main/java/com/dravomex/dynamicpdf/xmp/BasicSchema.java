package com.dravomex.dynamicpdf.xmp;

import com.dravomex.dynamicpdf.DateUtil;

import java.util.Date;

/**
 * The XMP basic schema: the date the metadata was written.
 */
public class BasicSchema extends XmpSchema {

    @Override
    protected void draw(XmpWriter xw) {
        xw.beginDescription("xmp", "http://ns.adobe.com/xap/1.0/");
        xw.draw("<xmp:MetadataDate>" + DateUtil.w3cDate(new Date()) + "</xmp:MetadataDate>\n");
        xw.endDescription();
    }
}
