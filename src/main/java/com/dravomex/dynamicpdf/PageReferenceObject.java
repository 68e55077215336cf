package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;
import com.dravomex.dynamicpdf.merger.PdfObject;
import com.dravomex.dynamicpdf.merger.PdfReference;

/**
 * Used internally to represent a PDF page object.
 *
 */
public class PageReferenceObject extends IndirectObject {
    private static byte[] typeName = {};

    private static byte[] subtypeName = {};

    private static byte[] pageNameKey = {
        80, 103
    };

    private static byte[] emptyName = {};

    private int number = 0;

    private int pageIndex = -1;

    private boolean written = false;

    private PdfObject pageTree = null;

    private PdfReference pageObject = null;

    /**
     *  Creates a <code>PageReferenceObject</code> with the specified values.
     *
     * @param number
     *          The number to write.
     * @param pageIndex
     *          The index of the referenced page.
     * @param id
     *          The indirect object ID.
     * @param generation
     *          The object ID generation number.
     */
    public PageReferenceObject(int number, int pageIndex, int id, int generation) {
        super(id, generation);
        this.number = number;
        this.pageIndex = pageIndex;
    }

    /**
     * Creates a <code>PageReferenceObject</code> with the specified
     * <code>PdfReference</code> and <code>PdfObject</code>.
     * @param pageObject
     *          The page reference.
     * @param pageTree
     *          The page object.
     */
    public PageReferenceObject(PdfReference pageObject, PdfObject pageTree) {
        super(0, 0);
        this.pageObject = pageObject;
        this.pageTree = pageTree;
    }

    /**
     * Overrides the <code>write</code> method of the <code>IndirectObject</code>
     * class. Writes the object to the document.
     * @param dw
     *          The document writer.
     * @param pageNumber
     *          The page being written.
     */

    @Override
    public void write(DocumentWriter dw, int pageNumber) {

        if (pageTree != null) {
            pageObject.draw(dw);
            return;
        }

        if (pageIndex != pageNumber) {
            dw.writeDictionaryOpen();

            dw.writeName(typeName);
            dw.writeName(subtypeName);
            dw.writeName(pageNameKey);

            dw.writeReferenceShallow(dw.getDocument().getObjectTable()
                                      .getPages().getPage(pageIndex).getReference());

            dw.writeName(emptyName);
            dw.writeNumber(number);

            dw.writeDictionaryClose();
            return;
        }

        dw.writeNumber(number);
        return;
    }

    /**
     * Sets the page index.
     * @param pageIndex
     *          The page index.
     */
    @Override
    public void setPageNumber(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /**
     * Sets the number.
     * @param number
     *          The number.
     */
    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Gets the page index.
     */
    @Override
    public int getPageNumber() {
        return pageIndex;
    }

    /**
     * Gets the number.
     */
    public int getNumber() {
        return number;
    }

    /**
     * Returns true.
     */
    @Override
    public boolean isReference() {
        return true;
    }

}
