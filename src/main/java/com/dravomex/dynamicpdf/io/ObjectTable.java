package com.dravomex.dynamicpdf.io;

import com.dravomex.dynamicpdf.Resource;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * Numbers the objects of a document: object n is entry n - 1, a resource or null
 * for an object that the writer draws itself.
 */
public class ObjectTable {

    private final ArrayList objects = new ArrayList();
    private final IdentityHashMap numbers = new IdentityHashMap();
    private final PageObjectList pages = new PageObjectList();

    /** Returns the number that the next object gets. */
    public int getCurrentObjectNumber() {
        return objects.size() + 1;
    }

    /** Adds the resource unless it is in the table, and returns its number. */
    public int add(Resource resource) {
        Integer number = (Integer) numbers.get(resource);
        if (number == null) {
            number = Integer.valueOf(addUnique(resource));
            numbers.put(resource, number);
        }
        return number.intValue();
    }

    /** Adds the resource as a new object and returns its number. */
    public int addUnique(Resource resource) {
        objects.add(resource);
        return objects.size();
    }

    /** Returns the objects, by number less one. */
    public ArrayList getSubType() {
        return objects;
    }

    public PageObjectList getPages() {
        return pages;
    }

    int reserve() {
        objects.add(null);
        return objects.size();
    }

    int size() {
        return objects.size();
    }

    Object get(int index) {
        return objects.get(index);
    }
}
