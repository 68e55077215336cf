/*
 * Single gray level that writes the g or G operator and converts to RGB for averaging.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.PageWriter;

/**
 * A gray level, 0 (black) to 1 (white).
 */
public class Grayscale extends Color {

    private final float gray;

    public Grayscale(float gray) {
        this.gray = gray;
    }

    @Override
    public RgbColor averageColor() {
        // Equal channels keep the level, so 0.3 becomes (0.3, 0.3, 0.3).
        return new RgbColor(gray, gray, gray);
    }

    @Override
    public void drawFill(PageWriter writer) {
        writer.writeOperator("g", new float[] {gray});
    }

    @Override
    public void drawStroke(PageWriter writer) {
        writer.writeOperator("G", new float[] {gray});
    }
}
