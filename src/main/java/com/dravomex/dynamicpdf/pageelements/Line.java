/*
 * Draws a segment as one stroked path. It switches the writer to graphics mode and sets the stroke
 * color and width. It then moves to the first point, adds a line to the second and strokes it.
 */
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Color;
import com.dravomex.dynamicpdf.io.PageWriter;

/**
 * A straight line one point wide.
 */
public class Line extends TaggablePageElement {

    private final float x1, y1, x2, y2;
    private final Color color;

    public Line(float x1, float y1, float x2, float y2, Color color) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.color = color;
    }

    @Override
    public void draw(PageWriter writer) {
        writer.setGraphicsMode();
        writer.setStrokeColor(color);
        writer.setLineWidth(1);
        writer.write_m(x1, y1);
        writer.write_l(x2, y2);
        writer.write_S();
    }
}
