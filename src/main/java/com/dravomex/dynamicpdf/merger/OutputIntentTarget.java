package com.dravomex.dynamicpdf.merger;

/**
 * The merged document that objects are resolved in.
 */
public class OutputIntentTarget {
}
