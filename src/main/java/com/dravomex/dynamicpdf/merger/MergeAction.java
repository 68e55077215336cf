package com.dravomex.dynamicpdf.merger;

/**
 * A link of a merged page to a page or an object.
 */
public class MergeAction {

    private final PdfReference reference;
    private final PdfObject target;

    public MergeAction(PdfReference reference, PdfObject target) {
        this.reference = reference;
        this.target = target;
    }
}
