/*
 * Abstract base for the values of an attribute object: it holds the owning AttributeObject and a
 * raw value, and subclasses supply a type code and write the value.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.DocumentWriter;

/**
 * A value of an attribute object.
 */
abstract class AttributeValue {

    private final AttributeObject owner;
    private final Object value;

    AttributeValue(AttributeObject owner, Object value) {
        this.owner = owner;
        this.value = value;
    }

    abstract byte getValueType();

    abstract void writeValue(DocumentWriter writer);
}
