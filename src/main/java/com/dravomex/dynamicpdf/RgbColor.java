/*
 * RGB colour stored as floats from 0 to 1. It writes the rg or RG operator and serves as its own
 * average.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.PageWriter;

/**
 * An RGB colour; components are 0 to 1 as floats, 0 to 255 as ints.
 */
public class RgbColor extends Color {

    private final float r, g, b;

    public RgbColor(float r, float g, float b) {
        this.r = r;
        this.g = g;
        this.b = b;
    }

    public RgbColor(int r, int g, int b) {
        // Int channels are divided by 255, so 255 becomes 1.0 and 128 becomes about 0.502.
        this(r / 255f, g / 255f, b / 255f);
    }

    public static RgbColor getWhite() {
        // Returns a new instance on every call rather than a shared constant.
        return new RgbColor(1f, 1f, 1f);
    }

    public float getR() {
        return r;
    }

    public float getG() {
        return g;
    }

    public float getB() {
        return b;
    }

    @Override
    public RgbColor averageColor() {
        // Returns this same instance, so Gradient's averaging reads these components directly.
        return this;
    }

    @Override
    public void drawFill(PageWriter writer) {
        writer.writeOperator("rg", new float[] {r, g, b});
    }

    @Override
    public void drawStroke(PageWriter writer) {
        writer.writeOperator("RG", new float[] {r, g, b});
    }
}
