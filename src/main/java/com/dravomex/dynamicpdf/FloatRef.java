package com.dravomex.dynamicpdf;

/**
 * A mutable float, passed to methods that advance it.
 */
public class FloatRef {

    public float value;

    public FloatRef(float value) {
        this.value = value;
    }
}
