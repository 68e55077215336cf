package com.dravomex.dynamicpdf;

/**
 * Prepress settings of a document.
 */
public class PrepressSettings {

    private final Document document;

    public PrepressSettings(Document document) {
        this.document = document;
    }
}
