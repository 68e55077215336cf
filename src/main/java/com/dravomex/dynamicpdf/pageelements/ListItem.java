package com.dravomex.dynamicpdf.pageelements;

/**
 * An item of a list.
 */
public class ListItem {
}
