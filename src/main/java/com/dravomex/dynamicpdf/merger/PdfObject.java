package com.dravomex.dynamicpdf.merger;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * An object of a merged PDF document.
 */
public abstract class PdfObject {

    /** Returns the object that this one stands for; references return their target. */
    public PdfObject resolve(OutputIntentTarget document) {
        return this;
    }

    /** Writes the object as a copy into the new document. */
    public abstract void draw(DocumentWriter writer);
}
