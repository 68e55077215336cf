/*
 * Reads a form field from a merged document's dictionary. The constructor works out the field's
 * flags once. The getters look up the appearance and value entries by key code on demand and
 * resolve references through the document. The text value is a name's name or a string's text, and
 * the export value reuses it. Subclasses choose which form field to build in createFormField.
 */
package com.dravomex.dynamicpdf.merger.forms;

import com.dravomex.dynamicpdf.Font;
import com.dravomex.dynamicpdf.forms.FormField;
import com.dravomex.dynamicpdf.merger.DictionaryEntry;
import com.dravomex.dynamicpdf.merger.MergeSource;
import com.dravomex.dynamicpdf.merger.OutputIntentProfile;
import com.dravomex.dynamicpdf.merger.OutputIntentTarget;
import com.dravomex.dynamicpdf.merger.PdfName;
import com.dravomex.dynamicpdf.merger.PdfNumber;
import com.dravomex.dynamicpdf.merger.PdfObject;

/**
 * A form field of a merged document, read from its dictionary.
 */
public abstract class PdfFormField {

    // Always-zero guard of the field loops.
    public static final int controlFlag = 0;

    // Codes of the appearance (AP) and value (V) entries, as PdfButtonField reads them.
    private static final int appearanceCode = 80;
    private static final int valueCode = 64564;

    private final OutputIntentTarget document;
    private final PdfForm form;
    private final int pageNumber;
    private final PdfFormField parent;
    private final MergeSource dictionary;
    private final PdfFormFieldList childFields = new PdfFormFieldList();
    // The field's Ff entry, else its parent's flags (Ff is inherited); none at all makes a check box.
    private final FieldFlags flags;

    PdfFormField(OutputIntentTarget document, PdfForm form, int pageNumber, PdfFormField parent,
            MergeSource dictionary) {
        this.document = document;
        this.form = form;
        this.pageNumber = pageNumber;
        this.parent = parent;
        this.dictionary = dictionary;
        PdfObject ff = null;
        // Stops at the first Ff key, so a later duplicate is ignored; the value is resolved, so a
        // reference to a number counts as a number.
        for (DictionaryEntry e = dictionary.getFirstEntry(); e != null && ff == null; e = e.getNext()) {
            if ("Ff".equals(e.getKey().getName())) {
                ff = e.getValue().resolve(document);
            }
        }
        // A resolved Ff of 4.0 gives flags 4. A non-number Ff is treated like a missing one, and
        // the parent passed in must already hold its own flags.
        this.flags = ff instanceof PdfNumber ? new FieldFlags(((PdfNumber) ff).intValue())
                : parent != null ? parent.getFlags() : new FieldFlags(0);
    }

    public OutputIntentTarget getDocument() {
        return document;
    }

    public MergeSource getAppearanceDictionary() {
        // The lookup matches on key code, not on name text; a resolved value that is not a
        // dictionary makes the cast throw.
        PdfObject value = entry(appearanceCode);
        return value == null ? null : (MergeSource) value.resolve(document);
    }

    public boolean hasChildFields() {
        return childFields.size() > 0;
    }

    public PdfObject getRawValue() {
        PdfObject value = entry(valueCode);
        return value == null ? null : value.resolve(document);
    }

    public PdfFormFieldList getChildFields() {
        return childFields;
    }

    public FieldFlags getFlags() {
        return flags;
    }

    abstract FormField createFormField(int currentFieldNumber);

    public String getExportValue() {
        return getValue();
    }

    /** Returns the font of the field's text; merged fields keep their own appearance. */
    public Font getFont() {
        return null;
    }

    public String getValue() {
        PdfObject value = getRawValue();
        if (value instanceof PdfName) {
            return ((PdfName) value).getName();
        }
        // A number, any other type or a missing value entry all yield the empty string.
        return value instanceof OutputIntentProfile ? ((OutputIntentProfile) value).getText() : "";
    }

    /**
     * Returns the first entry with the code, still unresolved; callers resolve it themselves.
     */
    private PdfObject entry(int code) {
        for (DictionaryEntry e = dictionary.getFirstEntry(); e != null; e = e.getNext()) {
            if (e.getKey().getCode() == code) {
                return e.getValue();
            }
        }
        return null;
    }
}
