/*
 * Holds document-level scripts and reports licence flag 1 when any script is present, otherwise 0.
 */
package com.dravomex.dynamicpdf;

import java.util.ArrayList;

/**
 * Document-level JavaScript.
 */
public class DocumentJavaScriptList {

    private final ArrayList scripts = new ArrayList();

    public int getLicenseFlags() {
        return scripts.isEmpty() ? 0 : 1;
    }
}
