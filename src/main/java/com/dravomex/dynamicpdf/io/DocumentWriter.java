/*
 * Serialises a document to PDF in one pass, recording the byte offset of each object so the
 * cross-reference table can follow at the end. draw reserves numbers for the catalog, page tree,
 * info and two per page, then writes info, catalog, the pages and the page tree, and finally every
 * resource in the object table, including ones added while earlier ones are drawn. Code that draws
 * an object relies on currentObject being set before it calls writeBeginObject, then uses the
 * token methods, which add separators only where needed.
 */
package com.dravomex.dynamicpdf.io;

import com.dravomex.dynamicpdf.Document;
import com.dravomex.dynamicpdf.GeneratorException;
import com.dravomex.dynamicpdf.PageList;
import com.dravomex.dynamicpdf.PdfFormat;
import com.dravomex.dynamicpdf.Resource;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.Deflater;

/**
 * Writes a document as PDF: the pages, the catalog and information dictionaries
 * that the document writes itself, every referenced resource, the cross-reference
 * table and the trailer. Output is always single-pass.
 */
public class DocumentWriter {

    private final OutputStream out;
    private final Document document;
    private final ObjectTable table = new ObjectTable();
    private final OutputDocument outputDocument;
    /**
     * Byte offset of each object by object number; index 0 stays unused and the array grows in
     * writeBeginObject.
     */
    private long[] offsets = new long[64];
    /**
     * Bytes written so far; every write path adds to it, so object offsets and startxref match the
     * output.
     */
    private long position = 0;
    /**
     * Last byte written, which writeToken checks for a separator; it starts as a newline so the
     * first token needs no space.
     */
    private int lastByte = '\n';
    /**
     * Number of the object that writeBeginObject opens; draw and PageWriter set it before each
     * object.
     */
    private int currentObject;
    private int pagesReference;
    private int outlinesObject;
    /**
     * Empty until setSignatureCount makes one placeholder per signature.
     */
    private SignaturePlaceholder[] placeholders = new SignaturePlaceholder[0];

    private DocumentWriter(OutputStream out, Document document) {
        // Buffered because most writes are single bytes; draw flushes at the end.
        this.out = new BufferedOutputStream(out);
        this.document = document;
        outputDocument = new OutputDocument(document, table);
    }

    public static DocumentWriter createWriter(OutputStream out, Document document, PdfFormat format) {
        return new DocumentWriter(out, document);
    }

    public void draw() {
        // The version value less 10 gives the minor version, so a value of 14 writes %PDF-1.4.
        writeAscii("%PDF-1." + (document.getPdfVersion().getValue() - 10) + "\n");
        // A comment of bytes above 127, which by PDF convention marks the file as holding binary
        // data.
        writeBytes(new byte[] {'%', (byte) 0xe2, (byte) 0xe3, (byte) 0xcf, (byte) 0xd3, '\n'});
        // The table is new, so catalog, page tree and info get 1, 2 and 3, and page i then
        // reserves 4 + 2i for its page object and 5 + 2i for its contents.
        int catalog = table.reserve();
        pagesReference = table.reserve();
        int info = table.reserve();
        PageList pages = document.getPages();
        for (int i = 0; i < pages.size(); i++) {
            table.getPages().add(new PageWriter(this, document, pages.getPage(i), table.reserve(), table.reserve()));
        }

        // The document adds the licence flags of the features it uses while it writes its information.
        currentObject = info;
        document.writeInfo(this);
        // When this throws, the header and info object have already gone to the buffered stream.
        if (document.isUnlicensed()) {
            throw new GeneratorException("The document uses features that are not licensed.");
        }
        currentObject = catalog;
        document.writeCatalog(this);

        // Each page draws its elements, which adds fonts and XObjects to the table, before its own
        // objects are written.
        for (int i = 0; i < table.getPages().size(); i++) {
            table.getPages().getPage(i).write();
        }
        // The page tree lists every page reference in page order, with Count equal to the number
        // of pages.
        currentObject = pagesReference;
        writeBeginObject();
        writeDictionaryOpen();
        writeName("Type");
        writeName("Pages");
        writeName("Kids");
        writeArrayOpen();
        for (int i = 0; i < table.getPages().size(); i++) {
            writeReference(table.getPages().getPage(i).getReference());
        }
        writeArrayClose();
        writeName("Count");
        writeNumber(table.getPages().size());
        writeDictionaryClose();
        writeEndObject();

        // Resources may reference further resources while they are drawn.
        for (int i = 0; i < table.size(); i++) {
            // size() is read on each pass, so resources added while one is drawn are drawn later
            // in this loop; null entries are the reserved objects written above.
            if (table.get(i) instanceof Resource) {
                // Table index i holds object i + 1.
                currentObject = i + 1;
                ((Resource) table.get(i)).draw(this);
            }
        }

        // startxref must give the offset of the xref keyword, so it is taken before that keyword
        // is written.
        long xref = position;
        // Entry 0 heads the free list, then one in-use entry follows for each table object.
        writeAscii("xref\n0 " + (table.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 1; i <= table.size(); i++) {
            // Pads to ten digits, so offset 1234 becomes 0000001234.
            String offset = "000000000" + offsets[i];
            writeAscii(offset.substring(offset.length() - 10) + " 00000 n \n");
        }
        // Size counts entry 0 as well, hence one more than the table holds.
        writeAscii("trailer\n<< /Size " + (table.size() + 1) + " /Root " + catalog + " 0 R /Info " + info
                + " 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        try {
            out.flush();
        } catch (IOException e) {
            throw new GeneratorException(e.getMessage());
        }
    }

    public void setSignatureCount(int count) {
        // Replaces any earlier placeholders with count fresh ones; a count of zero leaves an empty
        // array.
        placeholders = new SignaturePlaceholder[count];
        for (int i = 0; i < count; i++) {
            placeholders[i] = new SignaturePlaceholder();
        }
    }

    public SignaturePlaceholder[] getSignaturePlaceholders() {
        return placeholders;
    }

    public int getPagesReference() {
        return pagesReference;
    }

    public ObjectTable getResources() {
        return table;
    }

    public void setOutlinesObject(int objectNumber) {
        outlinesObject = objectNumber;
    }

    public int getOutlinesObject() {
        return outlinesObject;
    }

    /** Returns the object number of the page with the given number, counted from 1. */
    public int getPageObject(int pageNumber) {
        // Page writers exist only once draw has created them.
        return table.getPages().getPage(pageNumber - 1).getReference();
    }

    public OutputDocument getDocument() {
        return outputDocument;
    }

    void setCurrentObject(int objectNumber) {
        currentObject = objectNumber;
    }

    int getCompressionLevel() {
        return document.getCompressionLevel();
    }

    public void writeName(byte[] name) {
        writeByte((byte) '/');
        for (int i = 0; i < name.length; i++) {
            int b = name[i] & 0xff;
            // Bytes outside the printable range, PDF delimiters and # itself become #hh in
            // lowercase hex, so a space becomes #20 and a slash #2f.
            if (b < 0x21 || b > 0x7e || "()<>[]{}/%#".indexOf(b) >= 0) {
                writeAscii("#" + Character.forDigit(b >> 4, 16) + Character.forDigit(b & 15, 16));
            } else {
                writeByte((byte) b);
            }
        }
    }

    public void writeName(byte name) {
        writeName(new byte[] {name});
    }

    public void writeName(String name) {
        // Encoded as UTF-8 first, so each non-ASCII letter becomes several #hh escapes.
        writeName(utf8(name));
    }

    /** Writes a text string, in UTF-16 when it holds characters beyond Latin-1. */
    public void writeText(String text) {
        // Text that fits Latin-1 is written one byte per char; anything else becomes UTF-16BE
        // after an FE FF byte order mark, so Ω gives FE FF 03 A9.
        boolean latin = true;
        for (int i = 0; i < text.length(); i++) {
            latin &= text.charAt(i) < 0x100;
        }
        byte[] bytes = new byte[latin ? text.length() : 2 + 2 * text.length()];
        if (latin) {
            for (int i = 0; i < text.length(); i++) {
                bytes[i] = (byte) text.charAt(i);
            }
        } else {
            bytes[0] = (byte) 0xfe;
            bytes[1] = (byte) 0xff;
            for (int i = 0; i < text.length(); i++) {
                bytes[2 + 2 * i] = (byte) (text.charAt(i) >> 8);
                bytes[3 + 2 * i] = (byte) text.charAt(i);
            }
        }
        writeText(bytes);
    }

    public void writeText(byte[] text) {
        writeByte((byte) '(');
        for (int i = 0; i < text.length; i++) {
            byte b = text[i];
            // Parentheses and backslashes are escaped to keep the literal balanced, and CR and LF
            // become \r and \n so readers keep them as written.
            if (b == '(' || b == ')' || b == '\\') {
                writeByte((byte) '\\');
            } else if (b == '\r') {
                writeByte((byte) '\\');
                b = 'r';
            } else if (b == '\n') {
                writeByte((byte) '\\');
                b = 'n';
            }
            writeByte(b);
        }
        writeByte((byte) ')');
    }

    public void writeNumber(float number) {
        writeToken(format(number));
    }

    public void writeByte(byte b) {
        try {
            out.write(b);
        } catch (IOException e) {
            throw new GeneratorException(e.getMessage());
        }
        // Counted only after a successful write, so position equals the bytes passed to the
        // stream.
        position++;
        lastByte = b & 0xff;
    }

    public void writeRawByte(byte b) {
        writeByte(b);
    }

    public void writeTrue() {
        writeToken("true");
    }

    public void writeFalse() {
        writeToken("false");
    }

    public void writeNull() {
        writeToken("null");
    }

    public void writeArrayOpen() {
        writeByte((byte) '[');
    }

    public void writeArrayClose() {
        writeByte((byte) ']');
    }

    public void writeDictionaryOpen() {
        writeAscii("<<");
    }

    public void writeDictionaryClose() {
        writeAscii(">>");
    }

    /** Starts the object whose number the writer is drawing. */
    public void writeBeginObject() {
        // Grows to at least currentObject + 1 and otherwise doubles, so object 64 with length 64
        // grows the array to 128.
        if (currentObject >= offsets.length) {
            long[] grown = new long[Math.max(currentObject + 1, offsets.length * 2)];
            System.arraycopy(offsets, 0, grown, 0, offsets.length);
            offsets = grown;
        }
        // Records where the "n 0 obj" line starts, which is where the cross-reference entry must
        // point.
        offsets[currentObject] = position;
        writeAscii(currentObject + " 0 obj\n");
    }

    public void writeEndObject() {
        writeAscii("\nendobj\n");
    }

    public void writeReference(int objectNumber) {
        writeToken(objectNumber + " 0 R");
    }

    /** Writes a reference to the resource, which is drawn once however often it is referenced. */
    public void writeReference(Resource resource) {
        // The table keys resources by identity, so equal but distinct instances each get their own
        // number.
        writeReference(table.add(resource));
    }

    /** Writes a reference to a new object that draws the resource. */
    public void writeReferenceUnique(Resource resource) {
        // Every call adds an entry, so calling twice draws the resource twice under two numbers.
        writeReference(table.addUnique(resource));
    }

    /** Writes a reference to an object that is drawn elsewhere. */
    public void writeReferenceShallow(int objectNumber) {
        writeReference(objectNumber);
    }

    /**
     * Ends an open stream dictionary with its Length (and the Flate filter when
     * compressing) and writes the data as its stream.
     */
    public void writeStream(byte[] data, boolean compress) {
        // The caller must have opened the stream dictionary and left it open, since Filter, Length
        // and >> are written here; with compress false or level 0 the data goes out raw.
        if (compress && getCompressionLevel() > 0) {
            Deflater deflater = new Deflater(getCompressionLevel());
            deflater.setInput(data);
            deflater.finish();
            // The output buffer starts a little larger than the input and doubles whenever deflate
            // fills it, until the deflater reports finished.
            byte[] buffer = new byte[data.length + 64];
            int length = 0;
            while (!deflater.finished()) {
                if (length == buffer.length) {
                    byte[] grown = new byte[buffer.length * 2];
                    System.arraycopy(buffer, 0, grown, 0, length);
                    buffer = grown;
                }
                length += deflater.deflate(buffer, length, buffer.length - length);
            }
            deflater.end();
            data = new byte[length];
            System.arraycopy(buffer, 0, data, 0, length);
            writeName("Filter");
            writeName("FlateDecode");
        }
        writeName("Length");
        // Length is the byte count of the data as written, compressed or not.
        writeNumber(data.length);
        writeDictionaryClose();
        // The newlines around the data are counted in neither Length nor the data.
        writeAscii("\nstream\n");
        writeBytes(data);
        writeAscii("\nendstream");
    }

    // Writes a token that needs a separator from a preceding number, keyword or name.
    private void writeToken(String token) {
        // A space goes only after a byte that is neither whitespace nor a delimiter, so "/Count"
        // then 3 gives "/Count 3" but "[" then 3 gives "[3"; names skip this check because their
        // slash is itself a delimiter.
        if (" \n\r\t()<>[]{}/%".indexOf(lastByte) < 0) {
            writeByte((byte) ' ');
        }
        writeAscii(token);
    }

    /**
     * Each char becomes one byte by dropping its high bits, so only ASCII comes out unchanged.
     */
    void writeAscii(String s) {
        for (int i = 0; i < s.length(); i++) {
            writeByte((byte) s.charAt(i));
        }
    }

    void writeBytes(byte[] data) {
        try {
            out.write(data);
        } catch (IOException e) {
            throw new GeneratorException(e.getMessage());
        }
        position += data.length;
        // For empty data, lastByte keeps its earlier value.
        if (data.length > 0) {
            lastByte = data[data.length - 1] & 0xff;
        }
    }

    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new GeneratorException(e.getMessage());
        }
    }

    /** Formats a number with at most four decimals and no exponent. */
    static String format(float number) {
        // Rounds to four decimals and prints the integer and fraction parts apart to avoid
        // exponents; -1.5 gives 15000 after the sign and prints -1.5, while 0.00004 rounds to 0
        // and prints 0.
        long scaled = Math.round(number * 10000.0);
        StringBuffer sb = new StringBuffer();
        if (scaled < 0) {
            sb.append('-');
            scaled = -scaled;
        }
        sb.append(scaled / 10000);
        long fraction = scaled % 10000;
        if (fraction != 0) {
            // Adding 10000 keeps leading zeros: fraction 50 gives "0050", trimmed to "005", so
            // 0.005 is printed.
            String digits = String.valueOf(10000 + fraction).substring(1);
            int end = digits.length();
            while (digits.charAt(end - 1) == '0') {
                end--;
            }
            sb.append('.').append(digits.substring(0, end));
        }
        return sb.toString();
    }
}
