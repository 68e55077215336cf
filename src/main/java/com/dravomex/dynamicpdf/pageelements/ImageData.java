/*
 * Reads an image's size on construction and builds the XObject only when drawn. JPEG bytes are
 * recognised by their leading marker; the frame header gives height, width and component count,
 * and drawing passes the bytes through with DCTDecode. For PNG, drawing walks the chunks, inflates
 * the joined IDAT data and unfilters each row against the one above. It then splits the samples
 * into 8-bit color and, when there is alpha, a separate gray soft-mask image referenced from the
 * color image.
 */
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.GeneratorException;
import com.dravomex.dynamicpdf.Resource;
import com.dravomex.dynamicpdf.io.DocumentWriter;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * The image XObject of an Image. JPEG data is written as it is; PNG data is
 * decoded into 8-bit samples, with its transparency as a soft mask.
 */
class ImageData extends Resource {

    private final byte[] data;
    private final boolean jpeg;
    private int width, height, components;

    ImageData(byte[] data) {
        this.data = data;
        // JPEG data starts with 0xFF 0xD8; data of two bytes or fewer is never taken as JPEG.
        jpeg = data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
        if (jpeg) {
            // Find the start-of-frame segment: any SOFn marker but DHT, JPG and DAC.
            int i = 2;
            // Each segment is a two-byte marker plus a length that counts its own two length
            // bytes, so the next marker lies at i + 2 + length. After the frame length come the
            // precision byte, then height, then width, then the component count.
            while (i + 9 < data.length) {
                int marker = data[i + 1] & 0xff;
                if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
                    height = readInt(i + 5, 2);
                    width = readInt(i + 7, 2);
                    components = data[i + 9] & 0xff;
                    return;
                }
                i += 2 + readInt(i + 2, 2);
            }
            throw new GeneratorException("No frame in JPEG image.");
        } else if (data.length > 24 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            width = readInt(16, 4);
            height = readInt(20, 4);
        } else {
            throw new GeneratorException("Only PNG and JPEG images are supported.");
        }
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    @Override
    public void draw(DocumentWriter writer) {
        if (jpeg) {
            writeImage(writer, components == 1 ? "DeviceGray" : components == 4 ? "DeviceCMYK" : "DeviceRGB",
                    data, "DCTDecode", null);
            return;
        }
        int bitDepth = 0, colorType = 0, interlace = 0;
        byte[] palette = new byte[0], paletteAlpha = new byte[0];
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // Chunks start after the 8-byte signature. Each is a 4-byte length, a 4-byte type, the
        // data and a 4-byte CRC, hence the step of 12 + length. IDAT data is appended in order
        // because together it forms one zlib stream.
        for (int i = 8; i + 8 <= data.length; ) {
            int length = readInt(i, 4);
            String type = new String(new char[] {(char) data[i + 4], (char) data[i + 5], (char) data[i + 6], (char) data[i + 7]});
            if (type.equals("IHDR")) {
                // IHDR data starts at i + 8. After width and height come the bit depth and the
                // color type, and the interlace method follows three bytes after that.
                bitDepth = data[i + 16];
                colorType = data[i + 17];
                interlace = data[i + 20];
            } else if (type.equals("PLTE")) {
                palette = copy(i + 8, length);
            } else if (type.equals("tRNS")) {
                paletteAlpha = copy(i + 8, length);
            } else if (type.equals("IDAT")) {
                idat.write(data, i + 8, length);
            }
            i += 12 + length;
        }
        if (interlace != 0) {
            throw new GeneratorException("Interlaced PNG images are not supported.");
        }
        // Color types 2, 4 and 6 carry three, two and four channels; gray (0) and palette (3) have
        // one.
        int channels = colorType == 2 ? 3 : colorType == 4 ? 2 : colorType == 6 ? 4 : 1;
        // Bytes per row are rounded up: 10 pixels of 8-bit RGB give (240 + 7) / 8 = 30, and 10
        // pixels of 1-bit gray give 2.
        int rowBytes = (width * channels * bitDepth + 7) / 8;
        // The byte distance back to the matching sample that the filters use is 3 for 8-bit RGB;
        // for sub-byte depths it is at least 1.
        int bpp = Math.max(1, channels * bitDepth / 8);
        // Each row is preceded by one filter-type byte; if the stream is short, the rest of the
        // buffer stays zero.
        byte[] raw = inflate(idat.toByteArray(), height * (rowBytes + 1));

        boolean rgb = colorType == 2 || colorType == 3 || colorType == 6;
        // A palette image gets a mask only when tRNS is present; for other color types tRNS is
        // read but not used.
        boolean alpha = colorType == 4 || colorType == 6 || (colorType == 3 && paletteAlpha.length > 0);
        byte[] color = new byte[width * height * (rgb ? 3 : 1)];
        byte[] mask = alpha ? new byte[width * height] : null;
        // The filters treat the row above the first row as all zeros.
        byte[] prior = new byte[rowBytes];
        int c = 0;
        for (int row = 0; row < height; row++) {
            byte[] line = unfilter(raw, row * (rowBytes + 1), rowBytes, bpp, prior);
            for (int x = 0; x < width; x++) {
                int p = row * width + x;
                if (colorType == 3) {
                    int index = sample(line, x, 0, 1, bitDepth);
                    for (int k = 0; k < 3; k++) {
                        // Palette entries that are missing turn black, and indices past the end of
                        // tRNS are fully opaque.
                        color[c++] = 3 * index + k < palette.length ? palette[3 * index + k] : 0;
                    }
                    if (alpha) {
                        mask[p] = index < paletteAlpha.length ? paletteAlpha[index] : (byte) 255;
                    }
                } else {
                    // Scales samples to 0..255: a 2-bit value of 3 gives 3 * 255 / 3 = 255.
                    // Because 16-bit samples keep their high byte, max stays 255 for them.
                    int max = (1 << Math.min(bitDepth, 8)) - 1;
                    for (int k = 0; k < (rgb ? 3 : 1); k++) {
                        color[c++] = (byte) (sample(line, x, k, channels, bitDepth) * 255 / max);
                    }
                    if (alpha) {
                        // Alpha is the last channel of each pixel.
                        mask[p] = (byte) (sample(line, x, channels - 1, channels, bitDepth) * 255 / max);
                    }
                }
            }
            // The next row must be unfiltered against this row's reconstructed bytes, not the raw
            // ones.
            prior = line;
        }
        final byte[] maskData = mask;
        // The mask is its own image object of the same size, referenced from the color image;
        // maskData gives the anonymous class a final handle to the mask.
        Resource softMask = mask == null ? null : new Resource() {
            @Override
            public void draw(DocumentWriter w) {
                writeImage(w, "DeviceGray", maskData, null, null);
            }
        };
        writeImage(writer, rgb ? "DeviceRGB" : "DeviceGray", color, null, softMask);
    }

    // Writes an 8-bit image object; without a filter the samples are compressed.
    private void writeImage(DocumentWriter writer, String colorSpace, byte[] samples, String filter,
            Resource softMask) {
        // The dictionary alternates key and value; the SMask and Filter pairs are written only
        // when they are given.
        writer.writeBeginObject();
        writer.writeDictionaryOpen();
        writer.writeName("Type");
        writer.writeName("XObject");
        writer.writeName("Subtype");
        writer.writeName("Image");
        writer.writeName("Width");
        writer.writeNumber(width);
        writer.writeName("Height");
        writer.writeNumber(height);
        writer.writeName("ColorSpace");
        writer.writeName(colorSpace);
        writer.writeName("BitsPerComponent");
        writer.writeNumber(8);
        if (softMask != null) {
            writer.writeName("SMask");
            writer.writeReference(softMask);
        }
        if (filter != null) {
            writer.writeName("Filter");
            writer.writeName(filter);
        }
        writer.writeStream(samples, filter == null);
        writer.writeEndObject();
    }

    // Reverses the PNG filter of one row; the filter type byte precedes the row.
    private static byte[] unfilter(byte[] raw, int start, int length, int bpp, byte[] prior) {
        byte[] line = new byte[length];
        int type = raw[start];
        // a is the byte bpp to the left, b the byte above and cc the byte above-left, with bytes
        // left of the first pixel counted as zero. Type 0 and unknown types leave bytes unchanged,
        // and sums wrap through the byte cast.
        for (int i = 0; i < length; i++) {
            int x = raw[start + 1 + i] & 0xff;
            int a = i >= bpp ? line[i - bpp] & 0xff : 0;
            int b = prior[i] & 0xff;
            int cc = i >= bpp ? prior[i - bpp] & 0xff : 0;
            switch (type) {
                case 1:
                    x += a;
                    break;
                case 2:
                    x += b;
                    break;
                case 3:
                    x += (a + b) / 2;
                    break;
                case 4:
                    // Picks whichever of a, b or cc is nearest to a + b - cc, preferring a and
                    // then b on ties.
                    int p = a + b - cc, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p - cc);
                    x += pa <= pb && pa <= pc ? a : pb <= pc ? b : cc;
                    break;
            }
            line[i] = (byte) x;
        }
        return line;
    }

    // Returns sample k of pixel x; 16-bit samples keep their high byte.
    private static int sample(byte[] line, int x, int k, int channels, int bitDepth) {
        if (bitDepth >= 8) {
            return line[(x * channels + k) * (bitDepth / 8)] & 0xff;
        }
        // Sub-byte samples are packed high bit first: at 2-bit depth, sample 5 starts at bit 10 of
        // byte 1 and is shifted right by 8 - 2 - 2 = 4.
        int bit = (x * channels + k) * bitDepth;
        return (line[bit / 8] >> (8 - bitDepth - bit % 8)) & ((1 << bitDepth) - 1);
    }

    private static byte[] inflate(byte[] compressed, int size) {
        Inflater inflater = new Inflater();
        inflater.setInput(compressed);
        byte[] out = new byte[size];
        try {
            int n = 0;
            // Stops when the buffer is full, when the stream ends, or when no progress is possible
            // without more input or a dictionary.
            while (n < size && !inflater.finished()) {
                int read = inflater.inflate(out, n, size - n);
                if (read == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                n += read;
            }
        } catch (DataFormatException e) {
            throw new GeneratorException(e.getMessage());
        } finally {
            inflater.end();
        }
        return out;
    }

    /**
     * Reads big-endian, so the bytes 00 00 01 2C give 300.
     */
    private int readInt(int offset, int bytes) {
        int value = 0;
        for (int i = 0; i < bytes; i++) {
            value = (value << 8) | (data[offset + i] & 0xff);
        }
        return value;
    }

    private byte[] copy(int offset, int length) {
        byte[] b = new byte[length];
        System.arraycopy(data, offset, b, 0, length);
        return b;
    }
}
