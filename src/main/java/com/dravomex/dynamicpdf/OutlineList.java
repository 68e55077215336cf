package com.dravomex.dynamicpdf;

import java.util.ArrayList;

/**
 * The bookmarks of a document or of a parent bookmark.
 */
public class OutlineList {

    private final Object parent;
    private final ArrayList outlines = new ArrayList();

    public OutlineList(Object parent) {
        this.parent = parent;
    }

    public int size() {
        return outlines.size();
    }

    public boolean requiresLicense() {
        return size() > 0;
    }
}
