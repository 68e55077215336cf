package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * Content that is not part of the logical structure, such as page decoration.
 * It has no structure element to write.
 */
public class Artifact extends Tag {

    @Override
    public boolean isStructural() {
        return false;
    }

    @Override
    public TagType getTagType() {
        return null;
    }

    @Override
    public Tag getParentTag() {
        return null;
    }

    @Override
    public void draw(DocumentWriter writer) {
    }
}
