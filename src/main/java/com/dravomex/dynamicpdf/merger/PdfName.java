package com.dravomex.dynamicpdf.merger;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * A name of a merged document, with the numeric code and id it is known by and
 * its index among the values of its field.
 */
public class PdfName extends PdfObject {

    private final String name;
    private final int code;
    private final int id;
    private final int index;

    public PdfName(String name, int code, int id, int index) {
        this.name = name;
        this.code = code;
        this.id = id;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public int getCode() {
        return code;
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public void draw(DocumentWriter writer) {
        writer.writeName(name);
    }
}
