package com.dravomex.dynamicpdf.merger;

/**
 * An entry of a merged dictionary, linked to the next one.
 */
public class DictionaryEntry {

    private final PdfName key;
    private final PdfObject value;
    private final DictionaryEntry next;
    private boolean included = true;

    public DictionaryEntry(PdfName key, PdfObject value, DictionaryEntry next) {
        this.key = key;
        this.value = value;
        this.next = next;
    }

    public PdfName getKey() {
        return key;
    }

    public PdfObject getValue() {
        return value;
    }

    public DictionaryEntry getNext() {
        return next;
    }

    /** Sets whether the entry is copied into the new document. */
    public void setIncluded(boolean included) {
        this.included = included;
    }

    boolean isIncluded() {
        return included;
    }
}
