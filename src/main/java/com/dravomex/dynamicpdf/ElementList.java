/*
 * Object array that grows on demand when an element is set past its current end.
 */
package com.dravomex.dynamicpdf;

/**
 * A growable array of elements.
 */
public class ElementList {

    protected Object[] strElementList = new Object[8];

    protected void setElement(int index, Object element) {
        if (index >= strElementList.length) {
            // The array grows to double its length or to just past the index, whichever is larger:
            // length 8 and index 20 give 21.
            Object[] grown = new Object[Math.max(index + 1, strElementList.length * 2)];
            System.arraycopy(strElementList, 0, grown, 0, strElementList.length);
            strElementList = grown;
        }
        strElementList[index] = element;
    }
}
