package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * Viewer settings of a document. None is set, so the viewer's defaults apply and
 * no entry is written.
 */
public class ViewerPreferences {

    public void draw(DocumentWriter writer) {
    }
}
