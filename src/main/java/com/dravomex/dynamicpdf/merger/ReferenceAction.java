package com.dravomex.dynamicpdf.merger;

/**
 * A link to an object of a merged document.
 */
public class ReferenceAction extends MergeAction {

    public ReferenceAction(PdfReference reference, MergeSource target) {
        super(reference, target);
    }
}
