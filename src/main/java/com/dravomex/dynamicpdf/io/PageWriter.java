/*
 * Gathers one page's content stream in memory while the page elements draw through it, then writes
 * the contents object and the page object. Operators go to a byte buffer; fonts and XObjects are
 * numbered in the shared object table and kept by resource name, gradients by index, so write can
 * emit the page's Resources dictionary once the elements are drawn. Text mode and an open
 * marked-content section are tracked so callers can switch freely and each is closed only once.
 */
package com.dravomex.dynamicpdf.io;

import com.dravomex.dynamicpdf.Color;
import com.dravomex.dynamicpdf.Document;
import com.dravomex.dynamicpdf.Font;
import com.dravomex.dynamicpdf.Gradient;
import com.dravomex.dynamicpdf.Page;
import com.dravomex.dynamicpdf.PageBody;
import com.dravomex.dynamicpdf.Resource;
import com.dravomex.dynamicpdf.StandardTagType;
import com.dravomex.dynamicpdf.pageelements.PageElementList;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the content stream of a page. Callers give coordinates from the top-left
 * corner of the page body, with y growing downward; they are turned into PDF's
 * bottom-up page coordinates here.
 */
public class PageWriter {

    private final DocumentWriter writer;
    private final Document document;
    private final Page page;
    private final int reference;
    private final int contents;
    /**
     * Left edge of the body, added to every caller x.
     */
    private final float originX;
    /**
     * Body top measured up from the page bottom: height 792 and top 36 give 756, so a caller y of
     * 0 lands 36 points below the page top.
     */
    private final float originY;
    private final ByteArrayOutputStream content = new ByteArrayOutputStream();
    /**
     * Resource name to object number in first-use order, written as the Font dictionary.
     */
    private final LinkedHashMap fonts = new LinkedHashMap();
    private final LinkedHashMap xObjects = new LinkedHashMap();
    /**
     * Gradients in first-use order; the index becomes the pattern name P0, P1 and so on.
     */
    private final ArrayList patterns = new ArrayList();
    /**
     * True between BT and ET.
     */
    private boolean textMode = false;
    /**
     * True between BMC and EMC.
     */
    private boolean tagOpen = false;
    private Font font;
    private AutoGradientList autoGradientList;

    PageWriter(DocumentWriter writer, Document document, Page page, int reference, int contents) {
        this.writer = writer;
        this.document = document;
        this.page = page;
        this.reference = reference;
        this.contents = contents;
        PageBody body = page.getDimensions().getBody();
        originX = body.getLeft();
        originY = page.getDimensions().getHeight() - body.getTop();
    }

    /** Returns the number of the page object. */
    public int getReference() {
        return reference;
    }

    public Document getDocument() {
        return document;
    }

    public AutoGradientList getAutoGradientList() {
        return autoGradientList;
    }

    public void setAutoGradientList(AutoGradientList list) {
        autoGradientList = list;
    }

    /** Starts marked content of the given type; p() ends it. */
    public void beginMarkedContent(StandardTagType tagType) {
        // Sections here do not nest, so any open one is closed first; leaving text mode keeps the
        // BMC/EMC pair from straddling a BT/ET pair.
        p();
        setGraphicsMode();
        write("/" + tagType.getName() + " BMC\n");
        tagOpen = true;
    }

    /** Ends the open marked content, if any. */
    public void p() {
        if (tagOpen) {
            // ET must come before EMC when the text object began inside the section.
            setGraphicsMode();
            write("EMC\n");
            tagOpen = false;
        }
    }

    public void setGraphicsMode() {
        if (textMode) {
            write("ET\n");
            textMode = false;
        }
    }

    public void setTextMode() {
        if (!textMode) {
            write("BT\n");
            textMode = true;
        }
    }

    /** Resets character and word spacing, scaling, render mode and rise. */
    public void setTextDefaults() {
        // Each is set to its PDF default: zero spacing, 100 percent scaling, fill rendering and no
        // rise.
        write("0 Tc 0 Tw 100 Tz 0 Tr 0 Ts\n");
    }

    public void setFillColor(Color color) {
        // The colour writes its own operators through this writer.
        color.drawFill(this);
    }

    public void setStrokeColor(Color color) {
        color.drawStroke(this);
    }

    public void setLineWidth(float width) {
        writeOperator("w", new float[] {width});
    }

    public void setFont(Font font, float size) {
        // Kept for write_Tj_, which encodes characters with it, so a font must be set before text
        // is shown.
        this.font = font;
        // Uses the document-wide number, so one font on many pages is one object, named F plus
        // that number, as in /F7 12 Tf.
        int number = writer.getResources().add(font);
        fonts.put("F" + number, Integer.valueOf(number));
        write("/F" + number + " " + DocumentWriter.format(size) + " Tf\n");
    }

    /** Moves to the text baseline at (x, y). */
    public void write_Tm(float x, float y) {
        // Identity scale with a translation and y flipped: origin (36, 756) and point (10, 20)
        // give 1 0 0 1 46 736 Tm.
        writeOperator("Tm", new float[] {1, 0, 0, 1, originX + x, originY - y});
    }

    /** Shows the characters in the current font; on a new line if nextLine is set. */
    public void write_Tj_(char[] text, int offset, int length, boolean nextLine) {
        // Written as hex so encoded bytes need no escaping; the ' operator moves to the next line
        // before showing the text.
        byte[] codes = font.encode(new String(text, offset, length));
        byte[] hex = com.dravomex.dynamicpdf.io.forms.HexEncoder.encode(codes);
        write("<");
        content.write(hex, 0, hex.length);
        write(nextLine ? ">'\n" : ">Tj\n");
    }

    public void write_re(float x, float y, float width, float height) {
        // PDF rectangles start at the lower-left corner, so height is subtracted too: y 20 and
        // height 100 at origin y 756 give 636.
        writeOperator("re", new float[] {originX + x, originY - y - height, width, height});
    }

    public void write_m(float x, float y) {
        writeOperator("m", new float[] {originX + x, originY - y});
    }

    public void write_l(float x, float y) {
        writeOperator("l", new float[] {originX + x, originY - y});
    }

    public void write_f() {
        write("f\n");
    }

    public void write_S() {
        write("S\n");
    }

    public void write_B() {
        write("B\n");
    }

    /** Writes the operands and the operator, e.g. "1 0 0 rg". */
    public void writeOperator(String operator, float[] operands) {
        // Operands are space-separated and a newline ends the operator, so each operator gets its
        // own line.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < operands.length; i++) {
            sb.append(DocumentWriter.format(operands[i])).append(' ');
        }
        write(sb.append(operator).append('\n').toString());
    }

    /** Selects the gradient as the fill or stroke colour. */
    public void setPattern(Gradient gradient, boolean stroke) {
        // Found by equals, so an equal gradient reuses its slot and the same /P name; the third
        // distinct gradient becomes /P2.
        int index = patterns.indexOf(gradient);
        if (index < 0) {
            index = patterns.size();
            patterns.add(gradient);
        }
        // Uppercase CS and SCN set the stroke colour, lowercase cs and scn the fill.
        write(stroke ? "/Pattern CS /P" + index + " SCN\n" : "/Pattern cs /P" + index + " scn\n");
    }

    /** Draws an image or form resource into the box (x, y, width, height). */
    public void drawXObject(Resource xObject, float x, float y, float width, float height) {
        // Do is not allowed inside a text object, so text mode ends first.
        setGraphicsMode();
        int number = writer.getResources().add(xObject);
        xObjects.put("X" + number, Integer.valueOf(number));
        // q and Q keep the placement matrix from affecting later content; the matrix maps the unit
        // square onto the box, its lower-left corner at the flipped y.
        write("q\n");
        writeOperator("cm", new float[] {width, 0, 0, height, originX + x, originY - y - height});
        write("/X" + number + " Do\nQ\n");
    }

    // Draws the elements, then writes the content stream and the page object.
    void write() {
        // Drawing comes first because it fills the buffer and the resource maps that the page
        // object lists.
        PageElementList elements = page.getElements();
        for (int i = 0; i < elements.size(); i++) {
            elements.get(i).draw(this);
        }
        // Closes any text object and marked content, so the stream ends balanced.
        setGraphicsMode();
        p();

        // Contents is written first under its reserved number; its dictionary is opened here and
        // closed by writeStream.
        writer.setCurrentObject(contents);
        writer.writeBeginObject();
        writer.writeDictionaryOpen();
        writer.writeStream(content.toByteArray(), true);
        writer.writeEndObject();

        writer.setCurrentObject(reference);
        writer.writeBeginObject();
        writer.writeDictionaryOpen();
        writer.writeName("Type");
        writer.writeName("Page");
        writer.writeName("Parent");
        // Each page points back to the page tree number reserved in draw.
        writer.writeReference(writer.getPagesReference());
        writer.writeName("MediaBox");
        writer.writeArrayOpen();
        writer.writeNumber(0);
        writer.writeNumber(0);
        // MediaBox covers the whole page from (0, 0), not just the body.
        writer.writeNumber(page.getDimensions().getWidth());
        writer.writeNumber(page.getDimensions().getHeight());
        writer.writeArrayClose();
        writer.writeName("Resources");
        writer.writeDictionaryOpen();
        writeReferences("Font", fonts);
        writeReferences("XObject", xObjects);
        // Patterns are written inline in the Resources dictionary, each given this page's origin.
        if (!patterns.isEmpty()) {
            writer.writeName("Pattern");
            writer.writeDictionaryOpen();
            for (int i = 0; i < patterns.size(); i++) {
                writer.writeName("P" + i);
                ((Gradient) patterns.get(i)).drawPattern(writer, originX, originY);
            }
            writer.writeDictionaryClose();
        }
        writer.writeDictionaryClose();
        writer.writeName("Contents");
        writer.writeReference(contents);
        writer.writeDictionaryClose();
        writer.writeEndObject();
    }

    private void writeReferences(String key, LinkedHashMap names) {
        // An empty map writes no key, so a page without fonts has no Font entry.
        if (!names.isEmpty()) {
            writer.writeName(key);
            writer.writeDictionaryOpen();
            for (Iterator it = names.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                writer.writeName((String) entry.getKey());
                writer.writeReference(((Integer) entry.getValue()).intValue());
            }
            writer.writeDictionaryClose();
        }
    }

    private void write(String s) {
        // Each char goes in as its low byte, which the ASCII operators and names built here fit.
        for (int i = 0; i < s.length(); i++) {
            content.write(s.charAt(i));
        }
    }
}
