/*
 * Holds a fixed array of merged objects. Size and get read the array directly, and get throws on
 * an index out of range. Drawing writes each element in order between the array brackets.
 */
package com.dravomex.dynamicpdf.merger;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * An array of a merged document.
 */
public class IccProfileData extends PdfObject {

    private final PdfObject[] items;

    public IccProfileData(PdfObject[] items) {
        this.items = items;
    }

    public int size() {
        return items.length;
    }

    public PdfObject get(int index) {
        return items[index];
    }

    @Override
    public void draw(DocumentWriter writer) {
        writer.writeArrayOpen();
        for (int i = 0; i < items.length; i++) {
            items[i].draw(writer);
        }
        writer.writeArrayClose();
    }
}
