/*
 * Points at an indirect object by number and keeps its entry. Resolving returns the entry's data.
 * Drawing writes a reference to the entry's one shared copy, so every reference to the same entry
 * points at the same object.
 */
package com.dravomex.dynamicpdf.merger;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * A reference to an indirect object of a merged document.
 */
public class PdfReference extends PdfObject {

    private final int objectNumber;
    private final ObjectEntry entry;

    public PdfReference(int objectNumber, ObjectEntry entry) {
        this.objectNumber = objectNumber;
        this.entry = entry;
    }

    public int getObjectNumber() {
        return objectNumber;
    }

    public ObjectEntry getEntry() {
        return entry;
    }

    @Override
    public PdfObject resolve(OutputIntentTarget document) {
        return entry == null ? null : entry.getData();
    }

    @Override
    public void draw(DocumentWriter writer) {
        // A reference without an entry resolves to null and is written as the null object.
        if (entry == null) {
            writer.writeNull();
        } else {
            writer.writeReference(entry.getCopy());
        }
    }
}
