package com.dravomex.dynamicpdf.xmp;

/**
 * The Adobe PDF schema. The document sets none of its properties, so only the
 * namespace is declared.
 */
public class PdfSchema extends XmpSchema {

    @Override
    protected void draw(XmpWriter xw) {
        xw.beginDescription("pdf", "http://ns.adobe.com/pdf/1.3/");
        xw.endDescription();
    }
}
