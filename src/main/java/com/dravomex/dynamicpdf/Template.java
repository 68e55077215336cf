package com.dravomex.dynamicpdf;

/**
 * Content repeated on every page.
 */
public class Template {
}
