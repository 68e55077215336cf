/*
 * Writes a signature dictionary as its own indirect object, with the detached PKCS#7 signing
 * filter and the name given at construction.
 */
package com.dravomex.dynamicpdf.pageelements.forms;

import com.dravomex.dynamicpdf.Resource;
import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * The signature dictionary of a signature field.
 */
public class Signature extends Resource {

    private final String name;

    public Signature(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public void draw(DocumentWriter writer) {
        // Keys and values alternate, so each pair of writes forms one dictionary entry. The signer
        // name goes out as a text string, not as a name.
        writer.writeBeginObject();
        writer.writeDictionaryOpen();
        writer.writeName("Type");
        writer.writeName("Sig");
        writer.writeName("Filter");
        writer.writeName("Adobe.PPKLite");
        writer.writeName("SubFilter");
        writer.writeName("adbe.pkcs7.detached");
        writer.writeName("Name");
        writer.writeText(name);
        writer.writeDictionaryClose();
        writer.writeEndObject();
    }
}
