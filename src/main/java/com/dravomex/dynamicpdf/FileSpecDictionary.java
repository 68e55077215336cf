package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * Writes the opening part of a dictionary with the N entry and the optional
 * F and H entries. Subclasses add the V entry and close the dictionary.
 */
class FileSpecDictionary {

    private String name = "";
    private String fileSpec = null;
    private boolean hidden = false;

    FileSpecDictionary(String name, String fileSpec, boolean hidden) {

        this.name = name;
        this.fileSpec = fileSpec;
        this.hidden = hidden;
    }

    void writeTo(DocumentWriter dw) {

        dw.writeDictionaryOpen();

        dw.writeName((byte) 'N');
        dw.writeText(name);

        if (fileSpec != null) {

            dw.writeName((byte) 'F');
            dw.writeText(fileSpec);
        }

        if (hidden) {

            dw.writeName((byte) 'H');
            dw.writeByte((byte) ' ');
            dw.writeTrue();
        }
    }
}
