package com.dravomex.dynamicpdf.pageelements;

/**
 * A page element that can be tagged in the logical structure.
 */
public abstract class TaggablePageElement extends PageElement {
}
