package com.dravomex.dynamicpdf.io;

import java.util.ArrayList;

/**
 * The page writers of a document, by page index.
 */
public class PageObjectList {

    private final ArrayList pages = new ArrayList();

    void add(PageWriter page) {
        pages.add(page);
    }

    public int size() {
        return pages.size();
    }

    public PageWriter getPage(int index) {
        return (PageWriter) pages.get(index);
    }
}
