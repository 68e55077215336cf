package com.dravomex.dynamicpdf.xmp;

/**
 * A value of a language alternative, with its language.
 */
public class LangAltEntry {

    private final String language;
    private final String value;

    public LangAltEntry(String language, String value) {
        this.language = language;
        this.value = value;
    }

    public String getLanguage() {
        return language;
    }

    public String getValue() {
        return value;
    }
}
