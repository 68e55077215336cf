package com.dravomex.dynamicpdf.forms;

import com.dravomex.dynamicpdf.Resource;
import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * The interactive form of a document.
 */
public class Form extends Resource {

    private final FormFieldList fields = new FormFieldList(null);

    public FormFieldList getFields() {
        return fields;
    }

    public boolean requiresLicense() {
        return fields.size() > 0;
    }

    public boolean isAlwaysWritten() {
        return false;
    }

    /** Called before the form is written; the fields need no preparation. */
    public void prepare() {
    }

    @Override
    public void draw(DocumentWriter writer) {
        writer.writeBeginObject();
        writer.writeDictionaryOpen();
        writer.writeName("Fields");
        fields.drawReferences(writer);
        writer.writeDictionaryClose();
        writer.writeEndObject();
    }
}
