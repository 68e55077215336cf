package com.dravomex.dynamicpdf.merger.forms;

import com.dravomex.dynamicpdf.forms.ButtonField;

/**
 * A push button field re-created from a merged field; it is named by its field number.
 */
public class PushButtonField extends ButtonField {

    private final PdfButtonField source;

    public PushButtonField(PdfButtonField source, int fieldNumber) {
        super(String.valueOf(fieldNumber));
        this.source = source;
    }
}
