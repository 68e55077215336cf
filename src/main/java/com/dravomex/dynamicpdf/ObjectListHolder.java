package com.dravomex.dynamicpdf;

import java.util.ArrayList;

/**
 * Used internally to maintain a list of objects.
 */
public class ObjectListHolder {

    private final ExtensionsInfo owner;

    private ArrayList items;

    /**
     * Allocates a <code>ObjectListHolder</code>.
     * @param owner
     *          The owning <code>ExtensionsInfo</code>.
     */
    public ObjectListHolder(ExtensionsInfo owner) {
        this.owner = owner;
        items = new ArrayList();
    }

    /**
     * Gets the list of objects.
     */
    public ArrayList getItems() {
        return items;
    }

    /**
     * Sets the list.
     * @param items
     *          The list.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }
}
