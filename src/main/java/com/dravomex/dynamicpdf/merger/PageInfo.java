package com.dravomex.dynamicpdf.merger;

/**
 * The page an object of a merged document belongs to.
 */
public class PageInfo {

    private final int pageIndex;
    private int maxPageNumber;

    public PageInfo(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public int getMaxPageNumber() {
        return maxPageNumber;
    }

    public void setMaxPageNumber(int maxPageNumber) {
        this.maxPageNumber = maxPageNumber;
    }
}
