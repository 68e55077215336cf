/*
 * Pairs the document with the object table its DocumentWriter numbers objects in, giving code that
 * draws the document access to that table and to the document title.
 */
package com.dravomex.dynamicpdf.io;

import com.dravomex.dynamicpdf.Document;

/**
 * The document being written, with its object table.
 */
public class OutputDocument {

    private final Document document;
    private final ObjectTable objectTable;

    OutputDocument(Document document, ObjectTable objectTable) {
        this.document = document;
        this.objectTable = objectTable;
    }

    public ObjectTable getObjectTable() {
        return objectTable;
    }

    public String getTitle() {
        return document.getTitle();
    }
}
