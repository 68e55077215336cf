/*
 * Container of embedded files that reports licence flag 1 once it holds any file, otherwise 0.
 */
package com.dravomex.dynamicpdf;

import java.util.ArrayList;

/**
 * Files embedded in a document.
 */
public class EmbeddedFileList extends EmbeddedFileContainer {

    private final ArrayList files = new ArrayList();

    public int getLicenseFlags() {
        return files.isEmpty() ? 0 : 1;
    }
}
