/*
 * Wraps a standard tag type as a structure element with no parent tag; drawing opens the writer's
 * current object and writes one dictionary whose Type is StructElem and whose S entry names the
 * tag type.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * An element of the logical structure, of a standard type.
 */
public class StructureElement extends Tag {

    private final StandardTagType tagType;

    public StructureElement(StandardTagType tagType) {
        this.tagType = tagType;
    }

    @Override
    public TagType getTagType() {
        return tagType;
    }

    @Override
    public Tag getParentTag() {
        return null;
    }

    @Override
    public void draw(DocumentWriter writer) {
        writer.writeBeginObject();
        writer.writeDictionaryOpen();
        writer.writeName("Type");
        writer.writeName("StructElem");
        writer.writeName("S");
        writer.writeName(tagType.getName());
        writer.writeDictionaryClose();
        writer.writeEndObject();
    }
}
