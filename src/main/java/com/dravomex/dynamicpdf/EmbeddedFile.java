/*
 * Attached-file resource that keeps a name and a description, both empty strings until set. It
 * writes them as a Filespec dictionary in its own object. Other objects point to it through
 * drawReference, and draw writes the dictionary body.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * A file attached to a document, written as a file specification.
 */
public class EmbeddedFile extends Resource {

    private String fileName = "";
    private String description = "";

    EmbeddedFile(EmbeddedFileContainer parent) {
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }

    void setDescription(String description) {
        this.description = description;
    }

    /**
     * Writes only an indirect reference to this resource; draw writes the dictionary that the
     * reference points to.
     */
    public void drawReference(DocumentWriter writer) {
        writer.writeReference(this);
    }

    public String fileName() {
        return fileName;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public void draw(DocumentWriter writer) {
        writer.writeBeginObject();
        writer.writeDictionaryOpen();
        writer.writeName("Type");
        writer.writeName("Filespec");
        writer.writeName("F");
        // The F and Desc entries are always written, so a file with no name or description set
        // still gets both entries.
        writer.writeText(fileName());
        writer.writeName("Desc");
        writer.writeText(getDescription());
        writer.writeDictionaryClose();
        writer.writeEndObject();
    }
}
