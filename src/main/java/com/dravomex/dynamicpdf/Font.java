/*
 * Fonts that the viewer supplies. Five shared instances are each created lazily on first request,
 * as either a standard Type 1 font or a Japanese CID font. encode turns text into the byte codes
 * of the chosen encoding. draw writes the matching font dictionary, and the CID case adds an
 * inline descendant CIDFontType0 and a separate font descriptor object. No font program is
 * written, so the dictionaries only name the font.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

import java.io.UnsupportedEncodingException;

/**
 * A font that viewers supply: a standard Type 1 font with WinAnsi encoding, or the
 * Japanese CID font with UCS-2 codes. Fonts are referenced, not embedded.
 */
public class Font extends Resource {

    /**
     * Cached singletons. The synchronized getters guard them with the class lock, which stops two
     * threads from creating different instances of the same font.
     */
    private static Font helvetica, helveticaOblique, helveticaBold, courierBold, heiseiKakuGothicW5;

    private final String baseFont;
    /**
     * True only for the Japanese font. It selects UTF-16BE codes and the Type0 dictionary in place
     * of Windows-1252 and Type1.
     */
    private final boolean cid;

    private Font(String baseFont, boolean cid) {
        this.baseFont = baseFont;
        this.cid = cid;
    }

    public static synchronized Font getHelvetica() {
        // The assignment inside the conditional creates the font on the first call and returns the
        // cached instance on every later call.
        return helvetica == null ? helvetica = new Font("Helvetica", false) : helvetica;
    }

    public static synchronized Font getHelveticaOblique() {
        return helveticaOblique == null ? helveticaOblique = new Font("Helvetica-Oblique", false) : helveticaOblique;
    }

    public static synchronized Font getHelveticaBold() {
        return helveticaBold == null ? helveticaBold = new Font("Helvetica-Bold", false) : helveticaBold;
    }

    public static synchronized Font getCourierBold() {
        return courierBold == null ? courierBold = new Font("Courier-Bold", false) : courierBold;
    }

    public static synchronized Font getHeiseiKakuGothicW5() {
        return heiseiKakuGothicW5 == null ? heiseiKakuGothicW5 = new Font("HeiseiKakuGo-W5", true) : heiseiKakuGothicW5;
    }

    /** Returns the codes of the text in this font's encoding. */
    public byte[] encode(String text) {
        try {
            // The CID font uses two bytes per character, so 'A' becomes 00 41. The other fonts use
            // one byte, and characters outside Windows-1252 are replaced by the charset's
            // substitute byte.
            return text.getBytes(cid ? "UTF-16BE" : "windows-1252");
        } catch (UnsupportedEncodingException e) {
            // The checked exception is rethrown as the unchecked GeneratorException, which carries
            // only its message.
            throw new GeneratorException(e.getMessage());
        }
    }

    @Override
    public void draw(DocumentWriter writer) {
        writer.writeBeginObject();
        writer.writeDictionaryOpen();
        writer.writeName("Type");
        writer.writeName("Font");
        if (!cid) {
            writer.writeName("Subtype");
            writer.writeName("Type1");
            writer.writeName("BaseFont");
            writer.writeName(baseFont);
            writer.writeName("Encoding");
            writer.writeName("WinAnsiEncoding");
        } else {
            writer.writeName("Subtype");
            writer.writeName("Type0");
            writer.writeName("BaseFont");
            // The composite font name joins the base font with the CMap name. Encoding names the
            // same UCS-2 CMap that the UTF-16BE codes from encode target.
            writer.writeName(baseFont + "-UniJIS-UCS2-H");
            writer.writeName("Encoding");
            writer.writeName("UniJIS-UCS2-H");
            writer.writeName("DescendantFonts");
            // DescendantFonts holds a single inline CIDFont dictionary rather than a reference.
            writer.writeArrayOpen();
            writer.writeDictionaryOpen();
            writer.writeName("Type");
            writer.writeName("Font");
            writer.writeName("Subtype");
            writer.writeName("CIDFontType0");
            writer.writeName("BaseFont");
            writer.writeName(baseFont);
            // CIDSystemInfo names the character collection that the CMap above maps codes into, so
            // the CID font and the CMap agree.
            writer.writeName("CIDSystemInfo");
            writer.writeDictionaryOpen();
            writer.writeName("Registry");
            writer.writeText("Adobe");
            writer.writeName("Ordering");
            writer.writeText("Japan1");
            writer.writeName("Supplement");
            writer.writeNumber(2);
            writer.writeDictionaryClose();
            writer.writeName("FontDescriptor");
            // The descriptor is written as an object of its own through an anonymous Resource
            // whose draw delegates to drawDescriptor. A fresh Resource is created on every call to
            // draw.
            writer.writeReferenceUnique(new Resource() {
                @Override
                public void draw(DocumentWriter w) {
                    drawDescriptor(w);
                }
            });
            writer.writeDictionaryClose();
            writer.writeArrayClose();
        }
        writer.writeDictionaryClose();
        writer.writeEndObject();
    }

    // A descriptor with nominal values; the viewer substitutes its own font.
    private void drawDescriptor(DocumentWriter writer) {
        writer.writeBeginObject();
        writer.writeDictionaryOpen();
        writer.writeName("Type");
        writer.writeName("FontDescriptor");
        writer.writeName("FontName");
        writer.writeName(baseFont);
        writer.writeName("Flags");
        writer.writeNumber(4);
        // The bounding box, ascent and descent all use the same -120 to 880 span in 1000-unit
        // glyph space.
        writer.writeName("FontBBox");
        writer.writeArrayOpen();
        writer.writeNumber(0);
        writer.writeNumber(-120);
        writer.writeNumber(1000);
        writer.writeNumber(880);
        writer.writeArrayClose();
        writer.writeName("ItalicAngle");
        writer.writeNumber(0);
        writer.writeName("Ascent");
        writer.writeNumber(880);
        writer.writeName("Descent");
        writer.writeNumber(-120);
        writer.writeName("CapHeight");
        writer.writeNumber(700);
        writer.writeName("StemV");
        writer.writeNumber(80);
        writer.writeDictionaryClose();
        writer.writeEndObject();
    }
}
