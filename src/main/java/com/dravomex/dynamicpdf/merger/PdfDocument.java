package com.dravomex.dynamicpdf.merger;

public class PdfDocument {

    // Always-false guard of the merger's loops.
    public static final boolean controlFlag = false;
}
