package com.dravomex.dynamicpdf.merger.forms;

/**
 * The interactive form of a merged document.
 */
public class PdfForm {
}
