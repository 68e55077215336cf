package com.dravomex.dynamicpdf.merger.forms;

import com.dravomex.dynamicpdf.forms.ButtonField;

/**
 * A check box field re-created from a merged field; it is named by its field number.
 */
public class CheckBoxField extends ButtonField {

    private final PdfButtonField source;

    public CheckBoxField(PdfButtonField source, int fieldNumber) {
        super(String.valueOf(fieldNumber));
        this.source = source;
    }
}
