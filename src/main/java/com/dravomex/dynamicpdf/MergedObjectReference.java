package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;
import com.dravomex.dynamicpdf.merger.MergeSource;

/**
 * Copies a dictionary of a merged document as an object of its own.
 */
public class MergedObjectReference extends Resource {

    private final MergeSource source;

    public MergedObjectReference(MergeSource source) {
        this.source = source;
    }

    @Override
    public void draw(DocumentWriter writer) {
        writer.writeBeginObject();
        source.draw(writer);
        writer.writeEndObject();
    }
}
