/*
 * Extensions dictionary resource that hands out one ObjectSlot per merged object number, creating
 * each slot on the first request. It writes itself as an empty dictionary object.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

import java.util.HashMap;

/**
 * The extensions dictionary of a document, with a slot for each merged object number.
 */
public class ExtensionsInfo extends Resource {

    private final HashMap slots = new HashMap();

    public boolean hasFormPermission() {
        return false;
    }

    /**
     * Repeated lookups of the same number return the same slot instance, so all callers share its
     * state: lookup(7) called twice yields one object.
     */
    public ObjectSlot lookup(int objectNumber) {
        Integer key = Integer.valueOf(objectNumber);
        ObjectSlot slot = (ObjectSlot) slots.get(key);
        if (slot == null) {
            slot = new ObjectSlot(this, objectNumber);
            slots.put(key, slot);
        }
        return slot;
    }

    @Override
    public void draw(DocumentWriter writer) {
        writer.writeBeginObject();
        writer.writeDictionaryOpen();
        writer.writeDictionaryClose();
        writer.writeEndObject();
    }
}
