package com.dravomex.dynamicpdf;

/**
 * A growable table of object numbers.
 */
public class LookupTable {

    private int[] entries;

    public LookupTable(int capacity) {
        entries = new int[capacity];
    }
}
