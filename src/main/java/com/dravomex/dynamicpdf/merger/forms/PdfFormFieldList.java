package com.dravomex.dynamicpdf.merger.forms;

import java.util.ArrayList;

/**
 * The child fields of a merged form field.
 */
public class PdfFormFieldList {

    private final ArrayList fields = new ArrayList();

    public int size() {
        return fields.size();
    }

    public PdfFormField getPdfFormField(int index) {
        return (PdfFormField) fields.get(index);
    }
}
