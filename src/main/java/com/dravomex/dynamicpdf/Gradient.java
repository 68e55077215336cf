/*
 * Two-colour linear gradient, usable wherever a Color is expected. Filling or stroking hands the
 * gradient to the page writer as a pattern. drawPattern later writes the axial shading pattern
 * dictionary: it converts the endpoints from top-down page positions using an origin, and reduces
 * each end colour to RGB through averageColor. Nested colours, including other gradients, are
 * flattened to their average this way.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;
import com.dravomex.dynamicpdf.io.PageWriter;

/**
 * An axial gradient from (x1, y1) in one colour to (x2, y2) in another, drawn as an
 * RGB shading pattern.
 */
public class Gradient extends Color {

    /**
     * The endpoints are measured like page positions, with y growing downward; drawPattern flips
     * them.
     */
    private final float x1, y1, x2, y2;
    private final Color color1, color2;

    public Gradient(float x1, float y1, float x2, float y2, Color color1, Color color2) {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.color1 = color1;
        this.color2 = color2;
    }

    public Color getColor1() {
        return color1;
    }

    public Color getColor2() {
        return color2;
    }

    @Override
    public RgbColor averageColor() {
        // Plain channel mean of the two ends: black to white gives (0.5, 0.5, 0.5).
        RgbColor a = color1.averageColor(), b = color2.averageColor();
        return new RgbColor((a.getR() + b.getR()) / 2f, (a.getG() + b.getG()) / 2f, (a.getB() + b.getB()) / 2f);
    }

    @Override
    public void drawFill(PageWriter writer) {
        // The boolean tells the page writer whether the pattern is for fill (false) or stroke
        // (true); the dictionary itself comes from drawPattern.
        writer.setPattern(this, false);
    }

    @Override
    public void drawStroke(PageWriter writer) {
        writer.setPattern(this, true);
    }

    /**
     * Writes the pattern dictionary; a page point (x, y) lies at (originX + x, originY - y).
     */
    public void drawPattern(DocumentWriter writer, float originX, float originY) {
        // Both ends are written in DeviceRGB, so CMYK, gray or gradient ends are first reduced to
        // RGB.
        RgbColor a = color1.averageColor(), b = color2.averageColor();
        writer.writeDictionaryOpen();
        writer.writeName("PatternType");
        writer.writeNumber(2);
        writer.writeName("Shading");
        writer.writeDictionaryOpen();
        writer.writeName("ShadingType");
        writer.writeNumber(2);
        writer.writeName("ColorSpace");
        writer.writeName("DeviceRGB");
        writer.writeName("Coords");
        // Example: origin (0, 792) with y1 = 100 puts the start point at y = 692.
        writeNumbers(writer, new float[] {originX + x1, originY - y1, originX + x2, originY - y2});
        writer.writeName("Extend");
        writer.writeArrayOpen();
        // The two true values extend the end colours beyond both endpoints.
        writer.writeTrue();
        writer.writeTrue();
        writer.writeArrayClose();
        writer.writeName("Function");
        writer.writeDictionaryOpen();
        writer.writeName("FunctionType");
        // A type 2 exponential function with N = 1 interpolates linearly from C0 at 0 to C1 at 1
        // over the domain.
        writer.writeNumber(2);
        writer.writeName("Domain");
        writeNumbers(writer, new float[] {0, 1});
        writer.writeName("C0");
        writeNumbers(writer, new float[] {a.getR(), a.getG(), a.getB()});
        writer.writeName("C1");
        writeNumbers(writer, new float[] {b.getR(), b.getG(), b.getB()});
        writer.writeName("N");
        writer.writeNumber(1);
        writer.writeDictionaryClose();
        writer.writeDictionaryClose();
        writer.writeDictionaryClose();
    }

    private static void writeNumbers(DocumentWriter writer, float[] values) {
        writer.writeArrayOpen();
        for (int i = 0; i < values.length; i++) {
            writer.writeNumber(values[i]);
        }
        writer.writeArrayClose();
    }
}
