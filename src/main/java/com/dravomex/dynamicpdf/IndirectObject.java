package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;
import com.dravomex.dynamicpdf.merger.PdfReference;

/**
 * An object used internally to write objects into the document stream.
 */

public class IndirectObject {

    private int objectNumber = 0;

    private int generation = 0;

    private static String errorMessage = decodeString(toXorChars(""));

    /**
     * Creates an <code>IndirectObject</code> with the specified object number
     * and an object generation number.
     * @param objectNumber
     *          The object number.
     * @param generation
     *          The object generation number.
     */
    public IndirectObject(int objectNumber, int generation) {
        this.objectNumber = objectNumber;
        this.generation = generation;
    }

    private static String decodeString(char[] chars) {

        int i = 0;
        int l = chars.length;
        char temp;

        while (l > i) {

            temp = chars[i];

            switch (i % 5) {
                case 0:
                    temp ^= 'S';
                    break;
                case 1:
                    temp ^= 'b';
                    break;
                case 2:
                    temp ^= '-';
                    break;
                case 3:
                    temp ^= '&';
                    break;
                default:
                    temp ^= 'T';
                    break;
            }

            chars[i] = temp;

            i++;
        }

        return new String(chars).intern();
    }

    private static char[] toXorChars(String str) {

        char[] chars = str.toCharArray();

        if (chars.length < 2) {
            chars[0] ^= 'T';
        }

        return chars;
    }

    /**
     *Specifies the unique number of the object.
     */
    public int getObjectNumber() {
        return objectNumber;
    }

    /**
     *Specifies the unique number of the object.
     */
    public void setObjectNumber(int objectNumber) {
        this.objectNumber = objectNumber;
    }

    /**
     * Always throws; subclasses write the object.
     */
    public void write(DocumentWriter dw, int pageNo) {
        throw new com.dravomex.dynamicpdf.GeneratorException(errorMessage);
    }

    /**
     * Ignored by this class.
     */
    public void setDeferred(boolean isDeferred) {
    }

    /**
     * Gets the object ID generation number.
     */
    public int getGeneration() {
        return generation;
    }

    /**
     * Ignored by this class.
     */
    public void setHidden(boolean isHidden) {
    }

    /**
     * Sets the generation.
     * @param generation
     *          The object ID generation number.
     */

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    /**
     * Ignored by this class.
     */
    public void setPageNumber(int pageNumber) {
    }

    /**
     * Indicates whether the object may be written to the document stream.
     */

    public boolean isWritable() {
        return true;
    }

    /**
     * Returns false in this class.
     */
    public boolean isDirect() {
        return false;
    }

    /**
     * Returns -1 in this class.
     */
    public int getPageNumber() {
        return -1;
    }

    /**
     * Returns false in this class.
     */
    public boolean isReference() {
        return false;
    }

    /**
     * Returns false in this class.
     */
    public boolean isCompressed() {
        return false;
    }

    /**
     * Returns null in this class.
     */
    public PdfReference getPageInfo() {
        return null;
    }
}
