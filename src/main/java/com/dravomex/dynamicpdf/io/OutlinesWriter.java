/*
 * Draws the outline root as a resource: one object under the writer's current object number, a
 * dictionary with Type Outlines and a Count equal to the size of the outline list, with no further
 * entries.
 */
package com.dravomex.dynamicpdf.io;

import com.dravomex.dynamicpdf.OutlineList;
import com.dravomex.dynamicpdf.Resource;

/**
 * Writes the outline root of a document.
 */
public class OutlinesWriter extends Resource {

    private final OutlineList outlines;
    private final int objectNumber;

    public OutlinesWriter(OutlineList outlines, int objectNumber) {
        this.outlines = outlines;
        this.objectNumber = objectNumber;
    }

    @Override
    public void draw(DocumentWriter writer) {
        writer.writeBeginObject();
        writer.writeDictionaryOpen();
        writer.writeName("Type");
        writer.writeName("Outlines");
        writer.writeName("Count");
        writer.writeNumber(outlines.size());
        writer.writeDictionaryClose();
        writer.writeEndObject();
    }
}
