/*
 * Stores string values in a growable array and writes them inside a wrapper chosen by the kind
 * given at construction; dates are turned into W3C text when they are added. add appends at index
 * count and doubles the backing array when it is full. draw writes the kind's opening fragment,
 * then each item between fixed fragments, then the closing fragment. Nothing is written while no
 * item has been added.
 */
package com.dravomex.dynamicpdf.xmp;

import com.dravomex.dynamicpdf.DateUtil;

import java.util.Date;

/**
 * Map the entry nodes in an array to XMP string properties. XMP properties that are defined as arrays can be
 * <b>ordered</b>, <b>unordered</b>, or <b>alternatives</b> and each can hold multiple child nodes.
 */
public class XmpArray extends XmpCollection {

    /**
     * Created with length 1 by the first add; only the first count slots hold values.
     */
    private String[] items;
    private XmpArrayKind kind;
    private int count = 0;
    private static String[] strings = {
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey(""))
    };

    XmpArray(XmpArrayKind kind){
        this.kind = kind;
    }

    /**
     * Doubles the backing array once when fewer than atoms free slots remain. For example, length
     * 4 with count 4 and atoms 1 gives 0 free and 1 needed, so the new length is 8. One doubling
     * covers one atom, which is all that the add methods request.
     */
    private void ensureCapacity(int atoms){
        int avalSpace = items.length - count;
        int needSpace = atoms - avalSpace;
        if (needSpace > 0){
            String[] tmp = new String[2*items.length];
            //copy original array
            System.arraycopy(items, 0, tmp, 0, items.length);
            items = tmp;
        }
    }

    /**
     * Writes each stored item between two fixed fragments, in insertion order.
     */
    private void drawItems(XmpWriter xw){
        int loop = 0;
        if (!XmpDataType.enabled && loop >= count) {
            return;
        }
        do{
            xw.draw(strings[1]);
            xw.draw(items[loop]);
            xw.draw(strings[0]);
            loop++;
        }
        while (loop < count);
    }

    private static String decode(char[] a) {
        int len = a.length;
        for (int i = 0; len > i; i++){
            char c = a[i];
            int p = 0;
            switch(i%5) {
            case 0:
                p = 0x00C;
                break;
            case 1:
                p = 0x01D;
                break;
            case 2:
                p = 0x00F;
                break;
            case 3:
                p = 0x012;
                break;
            default:
                p = 0x022;
                break;
            }
            a[i] = (char)(c ^ p);
        }
        return new String(a).intern();
    }

    private static char[] prepareKey(String k) {
        char[] keys = k.toCharArray();
        if (keys.length < 2) {
            keys[0] = (char) (keys[0] ^ 0x022);
        }
        return keys;
    }

    /**
     * Add a string as an item.
     * @param item Item value.
     */
    public void add(String item){
        // The starting length of 1 lets ensureCapacity grow by doubling; a length of 0 would
        // double to 0 and never make room.
        if(items == null) {
            items = new String[1];
        }
        ensureCapacity(1);
        items[count++] = item;

    }

    /**
     * Add a Date as an item.
     * @param date The date.
     */
    public void add(Date date){
        if(items == null) {
            items = new String[1];
        }
        ensureCapacity(1);
        // Converted to W3C date text when added, so the array holds only strings and draw needs no
        // type checks.
        items[count++] = DateUtil.w3cDate(date);
    }

    @Override
    public void draw(XmpWriter xw) {
        boolean enabled = XmpDataType.enabled;
        if (items != null){
            // Kind values 0, 1 and 2 each select their own pair of wrapper fragments. When
            // XmpDataType.enabled is false, the break after each case limits output to that single
            // wrapper. Any other kind value writes nothing.
            switch (kind.getValue()){
                case 0:
                    xw.draw(strings[5]);
                    drawItems(xw);
                    xw.draw(strings[4]);
                    if (!enabled) {
                		break;
                	}
                case 1:
                    xw.draw(strings[2]);
                    drawItems(xw);
                    xw.draw(strings[3]);
                    if (!enabled) {
                		break;
                	}
                case 2:
                    xw.draw(strings[7]);
                    drawItems(xw);
                    xw.draw(strings[6]);
                    break;
            }
        }
    }
    /**
     * Gets a number of items.
     * @return Number of items.
     */
    @Override
    public int getSize(){
        return count;
    }

    @Override
    public int size() {
        return count;
    }
}
