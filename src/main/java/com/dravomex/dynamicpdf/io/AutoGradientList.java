/*
 * Collects the auto gradients a page fills and strokes with in two separate lists; the constructor
 * seeds each list with the given gradient unless it is null, and later adds append in call order.
 */
package com.dravomex.dynamicpdf.io;

import com.dravomex.dynamicpdf.AutoGradient;

import java.util.ArrayList;

/**
 * The auto gradients used on a page to fill and to stroke.
 */
public class AutoGradientList {

    private final ArrayList fills = new ArrayList();
    private final ArrayList strokes = new ArrayList();

    public AutoGradientList(AutoGradient fill, AutoGradient stroke) {
        if (fill != null) {
            addFill(fill);
        }
        if (stroke != null) {
            addStroke(stroke);
        }
    }

    public void addFill(AutoGradient gradient) {
        fills.add(gradient);
    }

    public void addStroke(AutoGradient gradient) {
        strokes.add(gradient);
    }
}
