/*
 * Adds a V entry written as a PDF true or false keyword to the N, F and H entries the base class
 * writes, then closes the dictionary that super.writeTo leaves open.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * A <code>FileSpecDictionary</code> with a boolean V entry.
 */
class BooleanFileSpecDictionary extends FileSpecDictionary {

    private boolean flag = false;

    BooleanFileSpecDictionary(String name, boolean flag, String fileSpec,
            boolean hidden) {

        super(name, fileSpec, hidden);

        this.flag = flag;
    }

    @Override
    void writeTo(DocumentWriter dw) {

        super.writeTo(dw);

        dw.writeName((byte) 'V');

        // A space separates the V name from the keyword, as the base class also writes before its
        // H value.
        dw.writeByte((byte) ' ');
        if (flag) {
            dw.writeTrue();
        } else {
            dw.writeFalse();
        }

        dw.writeDictionaryClose();
    }
}
