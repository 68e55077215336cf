package com.dravomex.dynamicpdf;

/**
 * Encryption settings of a document.
 */
public class Security {
}
