/*
 * Represents a button form field read from a merged document and converts it into a radio button,
 * push button or check box. The constructor reads the field's dictionary and raw value, then looks
 * up the on-state name from the first state dictionary, skipping the off state. getValues,
 * getValue and findButtonByValue take their answer from the raw value when it is present: a single
 * text or an array of texts, matched by index to child fields. Without a raw value they fall back
 * to the on-state names of the field or its children. The export value is read lazily from the
 * appearance dictionary and cached.
 */
package com.dravomex.dynamicpdf.merger.forms;

import com.dravomex.dynamicpdf.Font;
import com.dravomex.dynamicpdf.forms.ButtonField;
import com.dravomex.dynamicpdf.forms.FormField;
import com.dravomex.dynamicpdf.merger.IccProfileData;
import com.dravomex.dynamicpdf.merger.MergeSource;
import com.dravomex.dynamicpdf.merger.OutputIntentProfile;
import com.dravomex.dynamicpdf.merger.OutputIntentTarget;
import com.dravomex.dynamicpdf.merger.PdfName;
import com.dravomex.dynamicpdf.merger.PdfObject;
import com.dravomex.dynamicpdf.merger.PdfReference;
import com.dravomex.dynamicpdf.merger.DictionaryEntry;

public class PdfButtonField extends PdfFormField {
    /**
     * Replacement that findButtonByValue puts in place of each space before comparing names.
     */
    private static String spaceEncoding = decryptString(toCharsSeeded(""));
    /**
     * Raw value object: text, an array of texts indexed like the child fields, or null when the
     * dictionary has none.
     */
    private PdfObject fieldValue = null;
    private MergeSource fieldDict = null;
    /**
     * Name of the non-off state; it stays null until a state dictionary is found with a key other
     * than the off state.
     */
    private PdfName onStateName = null;
    /**
     * An empty cache makes getExportValue read the appearance dictionary again on each call.
     */
    private String exportValueCache = "";

    /**
     * Reads the state-holding dictionary (code 80, resolved) and the raw value (code 64564) from
     * the field's entries before looking up the on state.
     */
    PdfButtonField(OutputIntentTarget document, PdfForm parentForm, int pageNumber, PdfFormField parentField, MergeSource dictionary) {
        super(document, parentForm, pageNumber, parentField, dictionary);
        int z = PdfFormField.controlFlag;
        DictionaryEntry entries = dictionary.getFirstEntry();
        if (z != 0 || entries != null) {
            do {
                switch (entries.getKey().getCode()) {
                    case 80:
                        this.fieldDict = (MergeSource) entries.getValue().resolve(document);
                        break;
                    case 64564:
                        this.fieldValue = entries.getValue();
                        if (z != 0) {
                            this.fieldDict = (MergeSource) entries.getValue().resolve(document);
                            break;
                        } else {
                            break;
                        }
                    default:
                        break;
                }
                entries = entries.getNext();
            } while (entries != null);
        }
        ensureOnState();
    }

    /**
     * Does nothing once the on state is known or when no state dictionary was read. Otherwise only
     * the first code-14 entry is looked at, whether its value is a direct dictionary or a
     * reference, and the method returns after it.
     */
    private void ensureOnState() {
        int z = PdfFormField.controlFlag;
        if (this.onStateName == null && this.fieldDict != null) {
            DictionaryEntry entries = this.fieldDict.getFirstEntry();
            if (z != 0 || entries != null) {
                do {
                    switch (entries.getKey().getCode()) {
                        case 14:
                            if (entries.getValue() instanceof MergeSource) {
                                readOnStateName((MergeSource) entries.getValue());
                                if (z == 0) {
                                    return;
                                }
                            }
                            if (entries.getValue() instanceof PdfReference) {
                                readOnStateName((MergeSource) entries.getValue().resolve(getDocument()));
                                return;
                            }
                            return;
                        default:
                            entries = entries.getNext();
                            if (entries == null) {
                                return;
                            }
                            break;
                    }
                } while (entries != null);
            }
        }
    }

    /**
     * Scans every entry of the appearance dictionary, so when several code-14 entries exist the
     * last one sets the cache.
     */
    private void loadExportValue() {
        if (getAppearanceDictionary() != null) {
            DictionaryEntry entries = getAppearanceDictionary().getFirstEntry();
            if (PdfFormField.controlFlag != 0 || entries != null) {
                do {
                    switch (entries.getKey().getCode()) {
                        case 14:
                            // Takes the first state that is not the off state, as readOnStateName does.
                            DictionaryEntry state = ((MergeSource) entries.getValue().resolve(getDocument())).getFirstEntry();
                            // The first key is skipped only when it is the off state and another
                            // key follows; a dictionary holding only the off state yields the off
                            // name.
                            if (state.getKey().getCode() == 63910 && state.getNext() != null) {
                                state = state.getNext();
                            }
                            this.exportValueCache = state.getKey().getName();
                            break;
                        default:
                            break;
                    }
                    entries = entries.getNext();
                } while (entries != null);
            }
        }
    }

    /**
     * With child fields, the raw name's index picks the matching text from the value array. With
     * no children, a text value is returned directly, and an array falls back to its first
     * element.
     */
    private String getSelectedValue() {
        if (super.hasChildFields()) {
            return ((OutputIntentProfile) ((IccProfileData) this.fieldValue).get(((PdfName) super.getRawValue()).getIndex())).getText();
        }
        if (this.fieldValue instanceof OutputIntentProfile) {
            return ((OutputIntentProfile) this.fieldValue).getText();
        }
        return ((OutputIntentProfile) ((IccProfileData) this.fieldValue).get(0)).getText();
    }

    // Takes the first key that is not the off state.
    private void readOnStateName(MergeSource childDict) {
        int z = PdfFormField.controlFlag;
        DictionaryEntry entries = childDict.getFirstEntry();
        if (z != 0 || entries != null) {
            while (true) {
                // When every key is the off state, onStateName stays null and ensureOnState scans
                // again on the next call.
                if (entries.getKey().getCode() == 63910 && z == 0) {
                    entries = entries.getNext();
                    if (entries == null) {
                        return;
                    }
                    continue;
                }
                this.onStateName = entries.getKey();
                return;
            }
        }
    }

    /**
     * Same in-place XOR decoding as in the merger classes, with a different five-position key; the
     * result is interned.
     */
    private static String decryptString(char[] input) {
        int value = input.length;
        for (int i = 0; value > i; i++) {
            input[i] = (char) (input[i] ^ (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 'p' : 23 : 127 : 19 : 125));
        }
        String result = new String(input).intern();
        return result;
    }

    private static char[] toCharsSeeded(String target) {
        char[] dataBuffer = target.toCharArray();
        if (dataBuffer.length < 2) {
            dataBuffer[0] = (char) (dataBuffer[0] ^ 'p');
        }
        return dataBuffer;
    }

    PdfName getOnState() {
        ensureOnState();
        return this.onStateName;
    }

    /**
     * Returns one string per value: the texts of the raw value when one exists, otherwise the
     * on-state names of the child fields, or the field's own on-state name when it has no
     * children.
     */
    String[] getValues() {
        String[] result;
        int z = PdfFormField.controlFlag;
        if (this.fieldValue == null) {
            if (hasChildFields()) {
                result = new String[getChildFields().size()];
                int i = 0;
                if (z != 0 || 0 < getChildFields().size()) {
                    do {
                        result[i] = ((PdfButtonField) getChildFields().getPdfFormField(i)).getOnState().getName();
                        i++;
                    } while (i < getChildFields().size());
                }
            } else {
                result = new String[]{getOnState().getName()};
            }
        } else if (this.fieldValue instanceof OutputIntentProfile) {
            result = new String[]{((OutputIntentProfile) this.fieldValue).getText()};
        } else {
            IccProfileData array = (IccProfileData) this.fieldValue;
            result = new String[array.size()];
            int i2 = 0;
            if (z != 0 || 0 < array.size()) {
                do {
                    result[i2] = ((OutputIntentProfile) array.get(i2)).getText();
                    i2++;
                } while (i2 < array.size());
            }
        }
        return result;
    }

    PdfObject getValueObject() {
        return this.fieldValue;
    }

    @Override
    FormField createFormField(int currentTextFieldNumber) {
        ButtonField field;
        // Only the two button-kind bits are kept. For example, flags 49152 give 32768 and a radio
        // button, while 0 or both bits set (98304) give a check box.
        switch (getFlags().getValue() & 98304) {
            case 32768:
                field = new RadioButtonField(this, currentTextFieldNumber);
                break;
            case 65536:
                field = new PushButtonField(this, currentTextFieldNumber);
                break;
            default:
                field = new CheckBoxField(this, currentTextFieldNumber);
                break;
        }
        return field;
    }

    ButtonState findButtonByValue(String value) {
        int z = PdfFormField.controlFlag;
        // Spaces in the requested value are replaced so it can be compared with stored names and
        // texts.
        String plainSpaceValue = value.replaceAll(" ", spaceEncoding);
        if (this.fieldValue != null) {
            if (this.fieldValue instanceof OutputIntentProfile) {
                if (((OutputIntentProfile) this.fieldValue).getText().equals(plainSpaceValue)) {
                    ButtonState mergeAction = new ButtonState(this.onStateName, (OutputIntentProfile) this.fieldValue);
                    return mergeAction;
                }
            } else if (this.fieldValue instanceof IccProfileData) {
                IccProfileData array = (IccProfileData) this.fieldValue;
                int i = 0;
                if (z != 0 || 0 < array.size()) {
                    do {
                        OutputIntentProfile data = (OutputIntentProfile) array.get(i);
                        if (data.getText().equals(plainSpaceValue)) {
                            ButtonState mergeAction2 = new ButtonState(((PdfButtonField) getChildFields().getPdfFormField(i)).getOnState(), (OutputIntentProfile) array.get(i));
                            return mergeAction2;
                        }
                        i++;
                    } while (i < array.size());
                }
                return null;
            }
        }
        // Without a matching raw value, the child fields' on-state names are tried in order, then
        // the field's own on state.
        if (super.hasChildFields()) {
            int i2 = 0;
            if (z != 0 || 0 < getChildFields().size()) {
                do {
                    PdfButtonField field = (PdfButtonField) getChildFields().getPdfFormField(i2);
                    if (field.getOnState() != null && field.getOnState().getName().equals(plainSpaceValue)) {
                        ButtonState mergeAction3 = new ButtonState(field.getOnState());
                        return mergeAction3;
                    }
                    i2++;
                } while (i2 < getChildFields().size());
            }
        }
        if (getOnState() != null && getOnState().getName().equals(plainSpaceValue)) {
            return new ButtonState(getOnState());
        }
        return null;
    }

    @Override
    public String getExportValue() {
        String result = "";
        switch (getFlags().getValue() & 98304) {
            case 65536:
                result = "";
                break;
            default:
                // Push buttons export nothing; other kinds load the value only while the cache is
                // empty.
                if (this.exportValueCache == null || this.exportValueCache.length() == 0) {
                    loadExportValue();
                }
                result = this.exportValueCache;
                break;
        }
        return result;
    }

    @Override
    public Font getFont() {
        return super.getFont();
    }

    @Override
    public String getValue() {
        String result = "";
        // Without a raw value the parent's value is used; the off-state name gives an empty
        // string; with no value object the raw name itself is returned.
        if (super.getRawValue() == null) {
            result = super.getValue();
        } else if (((PdfName) super.getRawValue()).getCode() == 63910) {
            result = "";
        } else if (this.fieldValue == null) {
            result = ((PdfName) super.getRawValue()).getName();
        } else {
            result = getSelectedValue();
        }
        return result;
    }
}
