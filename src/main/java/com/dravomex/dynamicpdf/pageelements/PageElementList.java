package com.dravomex.dynamicpdf.pageelements;

import java.util.ArrayList;

/**
 * The elements of a page, drawn in the order they were added.
 */
public class PageElementList {

    private final ArrayList elements = new ArrayList();

    public void add(PageElement element) {
        elements.add(element);
    }

    public int size() {
        return elements.size();
    }

    public PageElement get(int index) {
        return (PageElement) elements.get(index);
    }
}
