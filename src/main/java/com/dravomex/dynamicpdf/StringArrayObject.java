/*
 * Writes its strings as a PDF array of text entries and reports the value type code '6'.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * Writes an array of strings as an attribute value.
 */
class StringArrayObject extends AttributeValue {

    private final AttributeObject owner;
    String[] values;

    StringArrayObject(AttributeObject owner, String[] values) {
        super(owner, null);
        this.owner = owner;
        // The array is kept by reference, so later changes to the caller's array alter what is
        // written.
        this.values = values;
    }

    @Override
    byte getValueType() {
        return (byte) '6';
    }

    @Override
    void writeValue(DocumentWriter dw) {
        dw.writeArrayOpen();

        // A null array throws NullPointerException here; an empty one writes an empty PDF array.
        for (int i = 0; i < values.length; i++) {
            dw.writeText(values[i]);
        }

        dw.writeArrayClose();
    }

    void setValues(String[] values) {
        this.values = values;
    }

    String[] getValues() {
        return values;
    }
}
