package com.dravomex.dynamicpdf.merger.forms;

import com.dravomex.dynamicpdf.merger.OutputIntentProfile;
import com.dravomex.dynamicpdf.merger.PdfName;

/**
 * The on state of a button and the export value that selects it.
 */
public class ButtonState {

    private final PdfName onState;
    private final OutputIntentProfile exportValue;

    public ButtonState(PdfName onState, OutputIntentProfile exportValue) {
        this.onState = onState;
        this.exportValue = exportValue;
    }

    public ButtonState(PdfName onState) {
        this(onState, null);
    }
}
