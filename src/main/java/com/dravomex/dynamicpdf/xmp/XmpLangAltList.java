package com.dravomex.dynamicpdf.xmp;

import java.util.ArrayList;

/**
 * Provides string with language alternatives. Typically property has to gave one same string value in all languages.
 * This class provides a method to encapsulate items of data to property.
 */
public class XmpLangAltList extends XmpCollection{

    private String defaultText = "";
    private ArrayList entries;
    private static String[] strings = {
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey("")),
        decode(prepareKey(""))
    };

    private static String decode(char[] a) {
        int len = a.length;
        for (int i = 0; len > i; i++){
            char c = a[i];
            int p = 0;
            switch(i%5) {
            case 0:
                p = 0x05C;
                break;
            case 1:
                p = 0x078;
                break;
            case 2:
                p = 0x031;
                break;
            case 3:
                p = 0x015;
                break;
            default:
                p = 0x038;
                break;
            }
            a[i] = (char)(c ^ p);
        }
        return new String(a).intern();
    }

    private static char[] prepareKey(String k) {
        char[] keys = k.toCharArray();
        if (keys.length < 2) {
            keys[0] = (char) (keys[0] ^ 0x038);
        }
        return keys;
    }

    XmpLangAltList(){
    }

    /**
     * Add value to the list in particular locale.
     * @param language Locale value.
     * @param value Text value.
     */
    public void addLang(String language, String value){
        if(entries == null) {
            entries = new ArrayList();
        }
        entries.add(new LangAltEntry(language, value));
    }

    /**
     * Set default a value to the property.
     * @param defVal Default value of the property.
     */
    public void setDefault(String defVal){
        this.defaultText = defVal;
    }

    @Override
    public void draw(XmpWriter xw) {
        xw.draw(strings[5]);
        //write default value
        if (defaultText.equals("")){
            if (xw.getTitle() != null){
                defaultText = xw.getTitle();
            }
        }
        StringBuffer strbuff = new StringBuffer();
        strbuff.append(strings[4]);
        strbuff.append(defaultText);
        strbuff.append(strings[1]);
        xw.draw(strbuff.toString());
        if (entries != null){
            for(int loop = 0; loop < entries.size();loop++){
                LangAltEntry entry = (LangAltEntry)entries.get(loop);
                strbuff = new StringBuffer();
                strbuff.append(strings[2]);
                strbuff.append(entry.getLanguage());
                strbuff.append(strings[3]);
                strbuff.append(entry.getValue());
                strbuff.append(strings[1]);
                xw.draw(strbuff.toString());
            }
        }
        xw.draw(strings[0]);
    }

    /**
     * Gets number of entries to the Language Alternatives list.
     * @return Entries count property.
     */
    @Override
    public int getSize(){
        return size();
    }

    /**
     * Gets number of entries to the Language Alternatives list.
     * @return Entries count property.
     */
    @Override
    public int size(){
        return entries == null ? 0 : entries.size();
    }

}
