package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * Shows the embedded files of a document as a portfolio.
 */
public class PortfolioCollection {

    public void writeEntry(DocumentWriter writer) {
        writer.writeName("Collection");
        writer.writeDictionaryOpen();
        writer.writeName("Type");
        writer.writeName("Collection");
        writer.writeDictionaryClose();
    }
}
