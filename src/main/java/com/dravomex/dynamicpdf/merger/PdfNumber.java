/*
 * Holds a merged number as a float and writes it unchanged; intValue truncates toward zero, so 2.9
 * gives 2.
 */
package com.dravomex.dynamicpdf.merger;

import com.dravomex.dynamicpdf.io.DocumentWriter;

public class PdfNumber extends PdfObject {

    private final float value;

    public PdfNumber(float value) {
        this.value = value;
    }

    public int intValue() {
        return (int) value;
    }

    @Override
    public void draw(DocumentWriter writer) {
        writer.writeNumber(value);
    }
}
