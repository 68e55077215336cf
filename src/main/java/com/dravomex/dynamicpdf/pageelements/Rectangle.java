/*
 * Draws a rectangle as one path and fills its interior, strokes its border, or does both,
 * depending on which colours are set and whether the border width is positive. With neither a fill
 * nor a usable border, it writes nothing at all.
 */
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Color;
import com.dravomex.dynamicpdf.RgbColor;
import com.dravomex.dynamicpdf.io.PageWriter;

/**
 * A rectangle with an optional border and fill.
 */
public class Rectangle extends TaggablePageElement {

    private final float x, y, width, height;
    private final Color borderColor, fillColor;
    private final float borderWidth;

    /**
     * Defaults the border width to 1, so a non-null borderColor given here is always stroked.
     */
    public Rectangle(float x, float y, float width, float height, Color borderColor, Color fillColor) {
        this(x, y, width, height, borderColor, fillColor, 1);
    }

    /** The border, if borderWidth is above 0, is black. */
    public Rectangle(float x, float y, float width, float height, float borderWidth, Color fillColor) {
        this(x, y, width, height, new RgbColor(0, 0, 0), fillColor, borderWidth);
    }

    private Rectangle(float x, float y, float width, float height, Color borderColor, Color fillColor,
            float borderWidth) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.borderWidth = borderWidth;
    }

    @Override
    public void draw(PageWriter writer) {
        // The border counts only with both a colour and a positive width. For example, the second
        // constructor with borderWidth 0 gives a fill-only rectangle.
        boolean stroke = borderColor != null && borderWidth > 0;
        if (!stroke && fillColor == null) {
            return;
        }
        writer.setGraphicsMode();
        if (fillColor != null) {
            writer.setFillColor(fillColor);
        }
        if (stroke) {
            writer.setStrokeColor(borderColor);
            writer.setLineWidth(borderWidth);
        }
        writer.write_re(x, y, width, height);
        // One painting operator closes the path: B fills then strokes, S only strokes, f only
        // fills. Because of the early return, the final else always has a fill colour.
        if (stroke && fillColor != null) {
            writer.write_B();
        } else if (stroke) {
            writer.write_S();
        } else {
            writer.write_f();
        }
    }
}
