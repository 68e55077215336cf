/*
 * Builds an XMP packet as text in memory, then writes it as a PDF metadata stream. Callers append
 * the header, then descriptions opened by beginDescription and closed by endDescription, then the
 * footer. Each method only appends to the buffer and nothing checks the nesting, so that order is
 * up to the caller. The document title is read once at construction, so schemas can query it while
 * drawing.
 */
package com.dravomex.dynamicpdf.xmp;

import com.dravomex.dynamicpdf.GeneratorException;
import com.dravomex.dynamicpdf.io.DocumentWriter;

import java.io.UnsupportedEncodingException;

/**
 * Collects an XMP packet and writes it as the metadata stream of a document.
 */
public class XmpWriter {

    private final StringBuffer xml = new StringBuffer();
    private final String title;

    public XmpWriter(DocumentWriter writer) {
        title = writer.getDocument().getTitle();
    }

    public String getTitle() {
        return title;
    }

    public void writeHeader() {
        // The byte-order mark in the begin attribute marks the packet's encoding once the text is
        // written as UTF-8.
        xml.append("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n");
        xml.append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">\n");
        xml.append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">\n");
    }

    public void writeFooter() {
        xml.append("</rdf:RDF>\n</x:xmpmeta>\n<?xpacket end=\"w\"?>");
    }

    /** Opens a description of the resource named by about, declaring a namespace prefix. */
    public void beginDescription(String prefix, String namespace, String about) {
        xml.append("<rdf:Description rdf:about=\"").append(about.trim()).append("\" xmlns:").append(prefix)
                .append("=\"").append(namespace).append("\">\n");
    }

    public void beginDescription(String prefix, String namespace) {
        beginDescription(prefix, namespace, "");
    }

    public void endDescription() {
        xml.append("</rdf:Description>\n");
    }

    public void draw(String text) {
        xml.append(text);
    }

    public void draw(boolean value) {
        xml.append(value ? "True" : "False");
    }

    /** Writes the packet as an uncompressed metadata stream object. */
    public void draw(DocumentWriter writer) {
        byte[] data;
        try {
            // Every Java platform must support UTF-8, so the catch only converts the checked
            // exception.
            data = xml.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new GeneratorException(e.getMessage());
        }
        writer.writeBeginObject();
        writer.writeDictionaryOpen();
        writer.writeName("Type");
        writer.writeName("Metadata");
        writer.writeName("Subtype");
        writer.writeName("XML");
        writer.writeStream(data, false);
        writer.writeEndObject();
    }
}
