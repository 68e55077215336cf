package com.dravomex.dynamicpdf.merger;

/**
 * A link to a page, by number or fixed.
 */
public class PageAction extends MergeAction {

    private boolean fixed;
    private int pageNumber = -1;

    public PageAction(PdfReference reference, PdfObject target) {
        super(reference, target);
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }
}
