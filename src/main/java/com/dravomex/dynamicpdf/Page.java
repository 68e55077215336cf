package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.pageelements.PageElementList;

/**
 * A page of a document and the elements drawn on it.
 */
public class Page {

    private final PageDimensions dimensions;
    private final PageElementList elements = new PageElementList();

    public Page(PageDimensions dimensions) {
        this.dimensions = dimensions;
    }

    public PageDimensions getDimensions() {
        return dimensions;
    }

    public PageElementList getElements() {
        return elements;
    }
}
