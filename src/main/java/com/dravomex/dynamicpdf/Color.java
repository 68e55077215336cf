package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.PageWriter;

/**
 * Base of the colours used to fill and stroke.
 */
public abstract class Color {

    /** Returns the colour as RGB, the average for a gradient. */
    public abstract RgbColor averageColor();

    public abstract void drawFill(PageWriter writer);

    public abstract void drawStroke(PageWriter writer);
}
