/*
 * Records one node of a merged document's object tree. The source dictionary and its document are
 * fixed at construction. The parent and slot are set later by initialize. Links found on the
 * dictionary are collected in the order addAction receives them.
 */
package com.dravomex.dynamicpdf.merger;

import com.dravomex.dynamicpdf.ExtensionsInfo;
import com.dravomex.dynamicpdf.ObjectSlot;

import java.util.ArrayList;

/**
 * A dictionary of a merged document in a tree of linked objects, with the links
 * found on it.
 */
public class MergeNode {

    private final MergeSource source;
    private final OutputIntentTarget document;
    /**
     * Untyped list of MergeAction items; duplicates are kept.
     */
    private final ArrayList actions = new ArrayList();
    private MergeNode parent;
    private ObjectSlot slot;
    private PdfObject linkedObject;
    private PdfReference reference;

    public MergeNode(MergeSource source, OutputIntentTarget document) {
        this.source = source;
        this.document = document;
    }

    public void initialize(MergeNode parent, ObjectSlot slot, int level, int levelSpan, ExtensionsInfo options) {
        this.parent = parent;
        this.slot = slot;
    }

    public PdfObject getLinkedObject() {
        return linkedObject;
    }

    public PdfReference getReference() {
        return reference;
    }

    public void addAction(MergeAction action) {
        actions.add(action);
    }
}
