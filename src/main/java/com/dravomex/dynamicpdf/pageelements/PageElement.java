package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.io.PageWriter;

/**
 * Something drawn on a page. Coordinates are points from the top-left corner of
 * the page body, with y growing downward.
 */
public abstract class PageElement {

    public abstract void draw(PageWriter writer);
}
