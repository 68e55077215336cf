/*
 * Ordered list of pages that keeps insertion order; getPage takes zero-based indexes.
 */
package com.dravomex.dynamicpdf;

import java.util.ArrayList;

/**
 * The pages of a document, in order.
 */
public class PageList {

    private final ArrayList pages = new ArrayList();

    public void add(Page page) {
        pages.add(page);
    }

    public int size() {
        return pages.size();
    }

    /**
     * An index outside 0 to size()-1 throws IndexOutOfBoundsException from the backing list.
     */
    public Page getPage(int index) {
        return (Page) pages.get(index);
    }
}
