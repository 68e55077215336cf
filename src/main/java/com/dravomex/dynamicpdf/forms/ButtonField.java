package com.dravomex.dynamicpdf.forms;

/**
 * A check box, radio button or push button field.
 */
public class ButtonField extends FormField {

    public ButtonField(String name) {
        super(name);
    }
}
