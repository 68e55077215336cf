package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * The page-numbering sections of a document. A document without sections numbers
 * its pages 1 to n, which needs no entry.
 */
public class SectionList {

    public SectionList(Document document) {
    }

    public void draw(DocumentWriter writer) {
    }
}
