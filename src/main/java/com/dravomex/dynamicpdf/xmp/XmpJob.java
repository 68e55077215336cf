package com.dravomex.dynamicpdf.xmp;

import java.net.URL;

/**
 * Describes a job that relates to the resource.
 */
public class XmpJob extends XmpCollection {

    private String[] items;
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
        decode(prepareKey(""))
    };

    XmpJob(){
    }

    /**
     * Adds a value of the job that is relate to the resource.
     * @param name Name of the job.
     * @param id Job identifier.
     * @param url Link to the job.
     */
    public void add(String name, String id, URL url){
        if (items == null){
            items = new String[3];
        }
        ensureCapacity(3);
        //fill name and id parameters
        items[count++] = name;
        items[count++] = id;
        if (url != null){
            items[count++] = url.toString();
        }
        else{
            items[count++] = "";
        }
    }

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

    private void drawEntries(XmpWriter xw){
        // each entry occupies three consecutive items: name, id and url
        int index = 0;
        int loop = 0;
        if (!XmpDataType.enabled && loop >= size()) {
            return;
        }
        do{
            xw.draw(strings[3]);
            StringBuffer sb = new StringBuffer();
            sb.append(strings[6]);
            sb.append(items[index++]);
            sb.append(strings[5]);
            xw.draw(sb.toString());
            sb = new StringBuffer();
            sb.append(strings[2]);
            sb.append(items[index++]);
            sb.append(strings[10]);
            xw.draw(sb.toString());
            sb = new StringBuffer();
            sb.append(strings[9]);
            sb.append(items[index++]);
            sb.append(strings[8]);
            xw.draw(sb.toString());

            xw.draw(strings[7]);
            xw.draw(strings[4]);
            loop++;
        }
        while (loop < size());
    }

    private static String decode(char[] a) {
        int len = a.length;
        for (int i = 0; len > i; i++){
            char c = a[i];
            int p = 0;
            switch(i%5) {
            case 0:
                p = 0x02C;
                break;
            case 1:
                p = 0x001;
                break;
            case 2:
                p = 0x04E;
                break;
            case 3:
                p = 0x034;
                break;
            default:
                p = 0x06E;
                break;
            }
            a[i] = (char)(c ^ p);
        }
        return new String(a).intern();
    }

    private static char[] prepareKey(String k) {
        char[] keys = k.toCharArray();
        if (keys.length < 2) {
            keys[0] = (char) (keys[0] ^ 0x06E);
        }
        return keys;
    }

    @Override
    public void draw(XmpWriter xw) {
        if (items != null){
            xw.draw(strings[1]);
            drawEntries(xw);
            xw.draw(strings[0]);
        }
    }

    /**
     * Number of items in the Job list.
     * @return Items count property.
     */
    @Override
    public int getSize(){
        return size();
    }

    /**
     * Number of items in the Job list.
     * @return Items count property.
     */
    @Override
    public int size(){
        return (count / 3);
    }
}
