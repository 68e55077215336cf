/*
 * Abstract base for objects written out through a DocumentWriter, where each instance carries a
 * numeric uid that it either receives or draws from a class-wide counter through newUid.
 * Subclasses must implement draw, and may override the defaults of one required PDF object, sort
 * order -1, the DEFAULT resource type and no compression. The static getters hand out the shared
 * byte-array fields themselves rather than copies.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

public abstract class Resource {

    public static int resourceCount = 0;
    private long uid;

    /**
     * Each instance built this way takes the next counter value, so the first one gets uid 1.
     */
    protected Resource() {
        this(newUid());
    }

    protected Resource(long uid) {
        this.uid = uid;
    }

    // Type fields
    protected final static byte[] text_Type = {};

    // SubType fields
    protected final static byte[] text_SubType = {};

    // Filter
    protected final static byte[] text_Filter = {};
    protected final static byte[] text_FlateDecode = {};
    protected final static byte[] text_Length = {};

    // XObject and type fields
    protected static final byte[] text_Form = {};
    protected static final byte[] text_XObject = {};
    protected static final byte[] text_Image = {};
    protected static final byte[] text_Font = {};

    public abstract void draw(DocumentWriter writer);

    public void setPriority(int priority) {
    }

    public int getSortOrder() {
        return -1;
    }

    /**
     * The counter is incremented before it is returned. If the increment overflows from
     * Long.MAX_VALUE to a negative value, the counter restarts at 0 and that call returns 0.
     */
    public static long newUid() {
        if (++lastUid < 0) {
            // Should the Uid counter wrap around, then
            // reset it to start from 0
            lastUid = 0L;
        }

        return lastUid;
    }

    public static byte[] getType() {
        return text_Type;
    }

    public static byte[] getSubType() {
        return text_SubType;
    }

    public static byte[] getFont() {
        return text_Font;
    }

    public static byte[] getFilter() {
        return text_Filter;
    }

    public static byte[] getFlateDecode() {
        return text_FlateDecode;
    }

    public static byte[] getLength() {
        return text_Length;
    }

    public int getRequiredPdfObjects() {
        return 1;
    }

    public ResourceType getResourceType() {
        return ResourceType.DEFAULT;
    }

    public long getUid() {
        return uid;
    }

    public boolean isCompressed() {
        return false;
    }

    private static long lastUid = 0;
}
