/*
 * A named form field that draws itself as one dictionary holding its T name, a Parent reference
 * when a FormFieldList has set one, and a Kids array when it has children.
 */
package com.dravomex.dynamicpdf.forms;

import com.dravomex.dynamicpdf.Resource;
import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * A form field; fields without a widget of their own group child fields.
 */
public class FormField extends Resource {

    private final String name;
    private FormFieldList childFields;
    FormField parent;

    public FormField(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public FormFieldList getChildFields() {
        // Created on first request, so a field whose children were never asked for writes no Kids
        // entry; the list sets this field as parent of each child added.
        if (childFields == null) {
            childFields = new FormFieldList(this);
        }
        return childFields;
    }

    @Override
    public void draw(DocumentWriter writer) {
        writer.writeBeginObject();
        writer.writeDictionaryOpen();
        writer.writeName("T");
        writer.writeText(name);
        if (parent != null) {
            writer.writeName("Parent");
            // Goes through the object table, so the parent gets one number however many children
            // refer to it.
            writer.writeReference(parent);
        }
        if (childFields != null && childFields.size() > 0) {
            writer.writeName("Kids");
            childFields.drawReferences(writer);
        }
        writer.writeDictionaryClose();
        writer.writeEndObject();
    }
}
