/*
 * Fills an embedded file's name and description from the entries of a merge source object, walking
 * that object's linked entry list and matching keys by id. When a source is present, drawReference
 * writes a reference to that merged object instead of its own. fileName and getDescription re-run
 * the attribute pass while loaded is false, which happens only when no source object was given, so
 * the pass then does nothing.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;
import com.dravomex.dynamicpdf.merger.DictionaryEntry;
import com.dravomex.dynamicpdf.merger.MergeSource;
import com.dravomex.dynamicpdf.merger.OutputIntentProfile;
import com.dravomex.dynamicpdf.merger.OutputIntentTarget;

/**
 * An embedded file that is taken from a merge source. Its file name and
 * description are read from the entries of the source object.
 */

class MergedEmbeddedFile extends EmbeddedFile {

    /**
     * Set true only after a pass over a non-null source object.
     */
    private boolean loaded = false;

    private OutputIntentTarget mergeInfo = null;

    private MergeSource sourceObject;

    MergedEmbeddedFile(EmbeddedFileContainer parent, MergeSource sourceObject, OutputIntentTarget mergeInfo) {

        super(parent);

        this.sourceObject = sourceObject;
        this.mergeInfo = mergeInfo;

        applyAttributes(mergeInfo);

    }

    private void applyAttributes(OutputIntentTarget mergeInfo) {

        if (sourceObject != null) {
            // Entries form a singly linked list ending at null; a repeated key overwrites the file
            // name or description set by an earlier entry.
            for (DictionaryEntry entry = sourceObject.getFirstEntry(); entry != null; entry = entry.getNext()) {
                switch (entry.getKey().getId()) {
                    case 326:

                        // The value is only type-checked here.
                        MergeSource nested = (MergeSource) entry.getValue();

                        break;

                    case 1350:

                        // A value of another type throws ClassCastException; a null value leaves
                        // the current file name unchanged.
                        OutputIntentProfile fileName = (OutputIntentProfile) entry.getValue();
                        if (fileName != null) {
                            super.setFileName(fileName.getText());
                        }

                        break;

                    case 1203427:

                        // Same rule as the file name: the cast must succeed, and null keeps the
                        // current description.
                        OutputIntentProfile description = (OutputIntentProfile) entry.getValue();
                        if (description != null) {
                            super.setDescription(description.getText());
                        }

                        break;

                }
            }

            loaded = true;
        }
    }

    @Override
    public void drawReference(DocumentWriter dw) {

        if (sourceObject != null) {
            // With a source object, the reference points at the merged object and the base class's
            // own reference is not written.
            dw.writeReferenceUnique(new MergedObjectReference(sourceObject));
        } else {
            super.drawReference(dw);
        }
    }

    @Override
    public String fileName() {

        if (!loaded) {
            applyAttributes(mergeInfo);
        }

        return super.fileName();
    }

    @Override
    public String getDescription() {

        if (!loaded) {
            applyAttributes(mergeInfo);
        }

        return super.getDescription();
    }
}
