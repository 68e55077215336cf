package com.dravomex.dynamicpdf.forms;

import com.dravomex.dynamicpdf.io.DocumentWriter;

import java.util.ArrayList;

/**
 * The fields of a form or the child fields of a field.
 */
public class FormFieldList {

    private final FormField owner;
    private final ArrayList fields = new ArrayList();

    FormFieldList(FormField owner) {
        this.owner = owner;
    }

    public void add(FormField field) {
        field.parent = owner;
        fields.add(field);
    }

    public int size() {
        return fields.size();
    }

    /** Returns the field with the given name, or null. */
    public FormField getFormField(String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (((FormField) fields.get(i)).getName().equals(name)) {
                return (FormField) fields.get(i);
            }
        }
        return null;
    }

    void drawReferences(DocumentWriter writer) {
        writer.writeArrayOpen();
        for (int i = 0; i < fields.size(); i++) {
            writer.writeReference((FormField) fields.get(i));
        }
        writer.writeArrayClose();
    }
}
