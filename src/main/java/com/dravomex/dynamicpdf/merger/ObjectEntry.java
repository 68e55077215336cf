package com.dravomex.dynamicpdf.merger;

import com.dravomex.dynamicpdf.Resource;
import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * An indirect object of a merged document and the page it belongs to.
 */
public class ObjectEntry {

    private final PdfObject data;
    private final PageInfo info;
    private Resource copy;

    public ObjectEntry(PdfObject data, PageInfo info) {
        this.data = data;
        this.info = info;
    }

    public PdfObject getData() {
        return data;
    }

    public PageInfo getInfo() {
        return info;
    }

    // The object's copy in the new document, written once.
    Resource getCopy() {
        if (copy == null) {
            copy = new Resource() {
                @Override
                public void draw(DocumentWriter writer) {
                    writer.writeBeginObject();
                    data.draw(writer);
                    writer.writeEndObject();
                }
            };
        }
        return copy;
    }
}
