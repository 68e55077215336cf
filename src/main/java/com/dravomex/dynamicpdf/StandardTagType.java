package com.dravomex.dynamicpdf;

/**
 * A standard structure type of the logical structure.
 */
public class StandardTagType extends TagType {

    private final String name;

    StandardTagType(String name) {
        this.name = name;
    }

    @Override
    boolean isStandard() {
        return true;
    }

    public String getName() {
        return name;
    }
}
