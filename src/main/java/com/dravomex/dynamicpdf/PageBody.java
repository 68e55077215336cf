package com.dravomex.dynamicpdf;

/**
 * The part of a page inside its margins, measured from the page's top-left corner.
 */
public class PageBody {

    private final float left;
    private final float top;
    private final float bottom;

    PageBody(float left, float top, float bottom) {
        this.left = left;
        this.top = top;
        this.bottom = bottom;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getBottom() {
        return bottom;
    }
}
