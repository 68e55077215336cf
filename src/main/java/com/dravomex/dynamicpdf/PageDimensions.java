/*
 * Page size in points, taken from a table indexed by the PageSize value and swapped for landscape.
 * It also holds the margins from which the body area is derived.
 */
package com.dravomex.dynamicpdf;

/**
 * The size and margins of a page, in points.
 */
public class PageDimensions {

    // Portrait width and height of each PageSize, indexed by its value.
    private static final float[][] sizes = {
        {842, 1191}, {595, 842}, {420, 595}, {298, 420}, {1001, 1417}, {709, 1001},
        {499, 709}, {516, 729}, {420, 567}, {297, 684}, {312, 624}, {459, 649},
        {499, 709}, {279, 540}, {522, 756}, {612, 1008}, {612, 936}, {612, 792},
        {283, 420}, {414, 610}, {275, 428}, {610, 780}, {396, 612}, {792, 1224}
    };

    private final float width;
    private final float height;
    private float left, top, right, bottom;

    public PageDimensions(PageSize size, PageOrientation orientation) {
        // PageSize values serve as array indexes, so a value past the end of the table throws
        // ArrayIndexOutOfBoundsException.
        float[] s = sizes[size.getValue()];
        boolean landscape = orientation == PageOrientation.LANDSCAPE;
        // Landscape swaps the pair: portrait {595, 842} becomes width 842 and height 595.
        width = landscape ? s[1] : s[0];
        height = landscape ? s[0] : s[1];
    }

    public void setMargins(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public PageBody getBody() {
        // The body bottom is measured from the top edge: height 842 with bottom margin 36 gives
        // 806. Margins are 0 until setMargins is called.
        return new PageBody(left, top, height - bottom);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
