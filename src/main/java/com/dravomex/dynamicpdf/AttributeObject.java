package com.dravomex.dynamicpdf;

import java.util.HashMap;

/**
 * An attribute object of a structure element.
 */
public abstract class AttributeObject extends AttributeType {

    /** Returns the object with resolved references, or null when nothing remains. */
    public abstract AttributeObject filter(HashMap resolvedReferences);

    public abstract AttributeType copy();
}
