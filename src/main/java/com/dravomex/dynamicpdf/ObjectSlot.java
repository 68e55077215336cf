package com.dravomex.dynamicpdf;

/**
 * Holds an index, a flag and a lookup table for an {@link ExtensionsInfo}.
 */
public class ObjectSlot {

    private final ExtensionsInfo owner;
    private boolean flagged;
    private int index;
    private LookupTable lookupTable;

    public ObjectSlot(ExtensionsInfo owner, int index) {
        this.owner = owner;
        flagged = false;
        this.index = index;
    }

    public ObjectSlot(ExtensionsInfo owner, int index, boolean flagged) {
        this.owner = owner;
        this.flagged = false;
        this.index = index;
        this.flagged = flagged;
    }

    /**
     * Gets the index.
     *
     * @return The index.
     */

    public int getIndex() {
        return index;
    }

    /**
     * Sets the index.
     *
     * @param index
     *          The index.
     */

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Sets the lookup table.
     *
     * @param lookupTable
     *          The lookup table.
     */

    public void setLookupTable(LookupTable lookupTable) {
        this.lookupTable = lookupTable;
    }

    /**
     * Gets a value indicating whether the slot is flagged.
     *
     * @return boolean value.
     */

    public boolean isFlagged() {
        return flagged;
    }

    /**
     * Gets the lookup table, creating it on first use.
     *
     * @return The lookup table.
     */

    public LookupTable getLookupTable() {
        if (lookupTable == null) {
            lookupTable = new LookupTable(5);
        }
        return lookupTable;
    }
}
