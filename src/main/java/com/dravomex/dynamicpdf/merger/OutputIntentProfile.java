package com.dravomex.dynamicpdf.merger;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * A string of a merged document; as an output profile, the string names it.
 */
public class OutputIntentProfile extends PdfObject {

    private final String text;

    public OutputIntentProfile(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getIdentifier() {
        return text;
    }

    @Override
    public void draw(DocumentWriter writer) {
        writer.writeText(text);
    }
}
