package com.dravomex.dynamicpdf;

/**
 * Owner of embedded files.
 */
public class EmbeddedFileContainer {
}
