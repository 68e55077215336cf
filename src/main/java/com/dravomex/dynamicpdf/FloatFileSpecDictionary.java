/*
 * Adds a numeric V entry after the base N, F and H entries and closes the dictionary;
 * super.writeTo must run first because it opens the dictionary.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * A <code>FileSpecDictionary</code> with a float value for the V entry.
 */

class FloatFileSpecDictionary extends FileSpecDictionary {

    private float value = 0;

    FloatFileSpecDictionary(String name, float value, String fileSpec,
            boolean hidden) {

        super(name, fileSpec, hidden);

        this.value = value;
    }

    @Override
    void writeTo(DocumentWriter dw) {

        super.writeTo(dw);

        dw.writeName((byte) 'V');
        
        dw.writeNumber(value);
        dw.writeDictionaryClose();
    }
}
