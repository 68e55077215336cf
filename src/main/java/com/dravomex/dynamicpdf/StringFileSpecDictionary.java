/*
 * Adds a text V entry after the base N, F and H entries and closes the dictionary; super.writeTo
 * must run first because it opens it.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * A <code>FileSpecDictionary</code> with a string value for the V entry.
 */

class StringFileSpecDictionary extends FileSpecDictionary {

    private String text = "";

    StringFileSpecDictionary(String name, String text, String fileSpec, boolean hidden) {
        super(name, fileSpec, hidden);
        this.text = text;
    }

    @Override
    void writeTo(DocumentWriter dw) {

        super.writeTo(dw);

        dw.writeName((byte) 'V');
        dw.writeText(text);

        dw.writeDictionaryClose();
    }
}
