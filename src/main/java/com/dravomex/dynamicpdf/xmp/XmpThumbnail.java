/*
 * Collects thumbnail images with their width, height and format, and writes them as a list of
 * description blocks through an XmpWriter. add checks each entry, encodes the image bytes with
 * ByteEncoder and stores the four values at the same index of four parallel arrays. ensureCapacity
 * grows those arrays together. draw walks the entries in insertion order and writes height, width,
 * format and encoded data between fixed text fragments.
 */
package com.dravomex.dynamicpdf.xmp;

import com.dravomex.dynamicpdf.ByteEncoder;

/**
 * Represents a thumbnail.
 */
public class XmpThumbnail extends XmpDataType {

    /**
     * Four parallel arrays share the index count: entry i is widths[i], heights[i], names[i] and
     * data[i], so all four must be resized and read together.
     */
    private int[] widths;
    private int[] heights;
    private String[] names;
    private String[] data;
    private int count = 0;
    private static String[] strings = {
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey(""))
    };

    XmpThumbnail(){
    }

    /**
     * Adds a thumbnail image; entries with non-positive size or missing format or image are ignored.
     */
    public void add(int width, int height, String format, byte[] image){
        // The arrays are created with length 1 on the first call even if the entry is then
        // rejected, so data becomes non-null and draw writes the outer list fragments.
        if (data == null){
            widths = new int[1];
            heights = new int[1];
            names = new String[1];
            data = new String[1];
        }
        //check values
        if ((width > 0) && (height > 0) && (format != null) && (image!= null)){
            ensureCapacity(1);
        }
        else{
            return;
        }
        //fill parameters
        widths[count] = width;
        heights[count] = height;
        names[count] = format;
        // Encoded at add time, so only the resulting string is kept; later changes to the caller's
        // byte array do not reach the stored text.
        data[count] = ByteEncoder.encode(image);
        count++;
    }

    /**
     * Uses widths.length as the capacity of all four arrays and doubles each of them once when
     * room is short; for example, length 2 with count 2 grows to 4. Growing only some of the
     * arrays would break the shared index.
     */
    private void ensureCapacity(int atoms){
        int avalSpace = widths.length - count;
        int needSpace = atoms - avalSpace;
        if (needSpace > 0){
            int[] tmpw = new int[2*widths.length];
            int[] tmph = new int[2*heights.length];
            String[] tmpf = new String[2*names.length];
            String[] tmpData = new String[2* data.length];
            //copy original arrays
            System.arraycopy(widths, 0, tmpw, 0, widths.length);
            System.arraycopy(heights, 0, tmph, 0, heights.length);
            System.arraycopy(names, 0, tmpf, 0, names.length);
            System.arraycopy(data, 0, tmpData, 0, data.length);

            widths = tmpw;
            heights = tmph;
            names = tmpf;
            data = tmpData;
        }
    }

    /**
     * Rewrites the array in place, XOR-ing each char with one of five fixed values chosen by index
     * modulo 5, then interns the result.
     */
    private static String decode(char[] a) {
        int len = a.length;
        for (int i = 0; len > i; i++){
            char c = a[i];
            int p = 0;
            switch(i%5) {
            case 0:
                p = 0x008;
                break;
            case 1:
                p = 0x058;
                break;
            case 2:
                p = 0x052;
                break;
            case 3:
                p = 0x054;
                break;
            default:
                p = 0x06F;
                break;
            }
            a[i] = (char)(c ^ p);
        }
        return new String(a).intern();
    }

    private static char[] prepareKey(String k) {
        char[] keys = k.toCharArray();
        if (keys.length < 2) {
            keys[0] = (char) (keys[0] ^ 0x06F);
        }
        return keys;
    }

    @Override
    public void draw(XmpWriter xw) {
        if ((data != null) && (names != null)){
            xw.draw(strings[2]);
            int loop = 0;
            if (XmpDataType.enabled || loop < count){
                do{
                    xw.draw(strings[3]);
                    xw.beginDescription(strings[0], strings[14]);
                    // Writes the fields of the current entry in a fixed order: height, width,
                    // format, then the encoded image data.
                    xw.draw(strings[9] + heights[loop] + strings[13]);
                    xw.draw(strings[10] + widths[loop] + strings[1]);
                    xw.draw(strings[11] + names[loop] + strings[8]);
                    xw.draw(strings[7] + data[loop] + strings[12]);
                    xw.draw(strings[5]);
                    xw.draw(strings[4]);
                    loop++;
                }
                while (loop < count);
            }
            xw.draw(strings[6]);
        }
    }
}
