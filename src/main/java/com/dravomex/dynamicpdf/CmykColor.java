/*
 * CMYK colour that writes itself as the k operator for fill or the K operator for stroke, with all
 * four components. It converts to RGB for averaging.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.PageWriter;

/**
 * A CMYK colour, components 0 to 1.
 */
public class CmykColor extends Color {

    private final float c, m, y, k;

    public CmykColor(float c, float m, float y, float k) {
        this.c = c;
        this.m = m;
        this.y = y;
        this.k = k;
    }

    @Override
    public RgbColor averageColor() {
        // Each RGB channel is (1 - ink) * (1 - k). For example, c=0.5 and k=0.2 give r = 0.5*0.8 =
        // 0.4.
        return new RgbColor((1 - c) * (1 - k), (1 - m) * (1 - k), (1 - y) * (1 - k));
    }

    @Override
    public void drawFill(PageWriter writer) {
        writer.writeOperator("k", new float[] {c, m, y, k});
    }

    @Override
    public void drawStroke(PageWriter writer) {
        writer.writeOperator("K", new float[] {c, m, y, k});
    }
}
