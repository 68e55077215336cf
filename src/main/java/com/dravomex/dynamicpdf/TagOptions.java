package com.dravomex.dynamicpdf;

/**
 * Turns on tagging of a document.
 */
public class TagOptions {
}
