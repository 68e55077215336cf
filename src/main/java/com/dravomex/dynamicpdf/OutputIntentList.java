/*
 * Holds an output intents array, if any, and writes it as an OutputIntents entry inside the
 * caller's open dictionary. A list without intents writes nothing and reports licence flag 0.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;
import com.dravomex.dynamicpdf.merger.IccProfileData;
import com.dravomex.dynamicpdf.merger.OutputIntentTarget;

/**
 * The output intents of a document, here an array taken from a merged document.
 */
public class OutputIntentList {

    private IccProfileData intents;

    public OutputIntentList() {
    }

    public OutputIntentList(OutputIntentTarget target, IccProfileData intents) {
        this.intents = intents;
    }

    public int getLicenseFlags() {
        return intents == null ? 0 : 1;
    }

    public void writeEntry(DocumentWriter writer) {
        // Without intents, neither the key nor a value is written, so the caller's dictionary
        // never gets a dangling key.
        if (intents != null) {
            writer.writeName("OutputIntents");
            intents.draw(writer);
        }
    }
}
