package com.dravomex.dynamicpdf;

/**
 * The tag type of plain marked content.
 */
public class MarkedContentTagType extends TagType {

    private final String name;

    MarkedContentTagType(String name) {
        this.name = name;
    }
}
