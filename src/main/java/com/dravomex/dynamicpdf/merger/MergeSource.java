/*
 * Writes a merged dictionary by walking its linked entries from the first one. It emits the key
 * and then the value of each entry still marked included, so excluded entries are left out of the
 * copy without being unlinked.
 */
package com.dravomex.dynamicpdf.merger;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * A dictionary of a merged document.
 */
public class MergeSource extends PdfObject {

    private final DictionaryEntry firstEntry;

    public MergeSource(DictionaryEntry firstEntry) {
        this.firstEntry = firstEntry;
    }

    public DictionaryEntry getFirstEntry() {
        return firstEntry;
    }

    @Override
    public void draw(DocumentWriter writer) {
        writer.writeDictionaryOpen();
        for (DictionaryEntry entry = firstEntry; entry != null; entry = entry.getNext()) {
            if (entry.isIncluded()) {
                entry.getKey().draw(writer);
                entry.getValue().draw(writer);
            }
        }
        writer.writeDictionaryClose();
    }
}
