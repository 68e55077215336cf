/*
 * Names dictionary object: its body is copied from the merge source when there is one, and is
 * otherwise an empty dictionary.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;
import com.dravomex.dynamicpdf.merger.MergeSource;

/**
 * The names dictionary of a document; a merged document's names are copied.
 */
public class NamesTree extends Resource {

    private final MergeSource mergeSource;

    public NamesTree(DocumentJavaScriptList javaScripts, MergeSource mergeSource,
            EmbeddedFileList embeddedFiles) {
        this.mergeSource = mergeSource;
    }

    @Override
    public void draw(DocumentWriter writer) {
        writer.writeBeginObject();
        // With a merge source, its draw supplies the whole object body. Without one, an empty
        // dictionary keeps the object well-formed.
        if (mergeSource != null) {
            mergeSource.draw(writer);
        } else {
            writer.writeDictionaryOpen();
            writer.writeDictionaryClose();
        }
        writer.writeEndObject();
    }
}
