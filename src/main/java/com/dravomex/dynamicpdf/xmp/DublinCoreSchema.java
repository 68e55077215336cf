/*
 * Writes the Dublin Core description of an XMP packet. The format is always application/pdf, and
 * the title is added only when the document has one.
 */
package com.dravomex.dynamicpdf.xmp;

/**
 * The Dublin Core schema: the format and the title of the document.
 */
public class DublinCoreSchema extends XmpSchema {

    @Override
    protected void draw(XmpWriter xw) {
        xw.beginDescription("dc", "http://purl.org/dc/elements/1.1/");
        xw.draw("<dc:format>application/pdf</dc:format>\n");
        if (xw.getTitle() != null) {
            xw.draw("<dc:title><rdf:Alt><rdf:li xml:lang=\"x-default\">" + escape(xw.getTitle())
                    + "</rdf:li></rdf:Alt></dc:title>\n");
        }
        xw.endDescription();
    }

    /**
     * The ampersand is replaced first, so the entities added for < and > are not escaped a second
     * time.
     */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
