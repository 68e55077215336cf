package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.PageWriter;
import com.dravomex.dynamicpdf.pageelements.ListItem;
import com.dravomex.dynamicpdf.pageelements.TaggablePageElement;

/**
 * Provides the logical structure for a tag.
 */
public abstract class Tag extends Resource {
    public abstract TagType getTagType();

    /**
     * Gets whether the tag represents a structural element.
     *
     * @return Whether the tag represents a structural element.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public boolean isStructural() {
        return true;
    }

    public abstract Tag getParentTag();

    /**
     * Passes the call on to the page writer.
     *
     * @param w The <code>PageWriter</code> for the active page.
     */
    public static void flush(PageWriter w) {
        w.p();
    }

    /**
     * A link to content that is not orderly.
     *
     * @return The new instance.
     */
    public static StructureElement getAnnotation() {
        return new StructureElement(TagType.getAnnotation());
    }

    /**
     * A container for a body of written text for display on its own.
     *
     * @return The new instance.
     */
    public static StructureElement getArticle() {
        return new StructureElement(TagType.getArticle());
    }

    /**
     * Items that are not meant to be read by themselves, such as headers, footers, page numbers, watermarks, and so on.
     *
     * @return The new instance.
     */
    public static Artifact getArtifact() {
        return new Artifact();
    }

    /**
     * An entry in a bibliography.
     *
     * @return The new instance.
     */
    public static StructureElement getBibliographyEntry() {
        return new StructureElement(TagType.getBibliographyEntry());
    }

    /**
     * An extended quotation.
     *
     * @return The new instance.
     */
    public static StructureElement getBlockQuotation() {
        return new StructureElement(TagType.getBlockQuotation());
    }

    /**
     * A brief portion of text describing a table or figure.
     *
     * @return The new instance.
     */
    public static StructureElement getCaption() {
        return new StructureElement(TagType.getCaption());
    }

    /**
     * Computer code.
     *
     * @return The new instance.
     */
    public static StructureElement getCode() {
        return new StructureElement(TagType.getCode());
    }

    /**
     * A generic block-level element or group of elements.
     *
     * @return The new instance.
     */
    public static StructureElement getDivision() {
        return new StructureElement(TagType.getDivision());
    }

    /**
     * A document; the highest-level Structure element.
     *
     * @return The new instance.
     */
    public static StructureElement getDocument() {
        return new StructureElement(TagType.getDocument());
    }

    /**
     * An item of graphical content.
     *
     * @return The new instance.
     */
    public static StructureElement getFigure() {
        return new StructureElement(TagType.getFigure());
    }

    /**
     * A widget annotation representing an interactive form field in the document’s interactive form.
     *
     * @return The new instance.
     */
    public static StructureElement getForm() {
        return new StructureElement(TagType.getForm());
    }

    /**
     * A mathematical formula.
     *
     * @return The new instance.
     */
    public static StructureElement getFormula() {
        return new StructureElement(TagType.getFormula());
    }

    /**
     * A heading.
     *
     * @return The new instance.
     */
    public static StructureElement getHeading() {
        return new StructureElement(TagType.getHeading());
    }

    /**
     * A title or sub title of a document, part or article.
     *
     * @return The new instance.
     */
    public static StructureElement getHeadingLevel1() {
        return new StructureElement(TagType.getHeadingLevel1());
    }

    /**
     * A large-scale subdivision.
     *
     * @return The new instance.
     */
    public static StructureElement getHeadingLevel2() {
        return new StructureElement(TagType.getHeadingLevel2());
    }

    /**
     * A smaller subdivision.
     *
     * @return The new instance.
     */
    public static StructureElement getHeadingLevel3() {
        return new StructureElement(TagType.getHeadingLevel3());
    }

    /**
     * A smaller subdivision.
     *
     * @return The new instance.
     */
    public static StructureElement getHeadingLevel4() {
        return new StructureElement(TagType.getHeadingLevel4());
    }

    /**
     * A smaller subdivision.
     *
     * @return The new instance.
     */
    public static StructureElement getHeadingLevel5() {
        return new StructureElement(TagType.getHeadingLevel5());
    }

    /**
     * The lowest-outline element: H6.
     *
     * @return The new instance.
     */
    public static StructureElement getHeadingLevel6() {
        return new StructureElement(TagType.getHeadingLevel6());
    }

    /**
     * A reference to a part of a document.
     *
     * @return The new instance.
     */
    public static StructureElement getIndex() {
        return new StructureElement(TagType.getIndex());
    }

    /**
     * A label for a list item.
     *
     * @return The new instance.
     */
    public static StructureElement getLabel() {
        return new StructureElement(TagType.getLabel());
    }

    /**
     * A link to other content.
     *
     * @return The new instance.
     */
    public static StructureElement getLink() {
        return new StructureElement(TagType.getLink());
    }

    /**
     * A sequence of list items.
     *
     * @return The new instance.
     */
    public static StructureElement getList() {
        return new StructureElement(TagType.getList());
    }

    /**
     * The descriptive part of a list item.
     *
     * @return The new instance.
     */
    public static StructureElement getListBody() {
        return new StructureElement(TagType.getListBody());
    }

    /**
     * A member of a list.
     *
     * @return The new instance.
     */
    public static StructureElement getListItem() {
        return new StructureElement(TagType.getListItem());
    }

    /**
     * A grouping element having no standard meaning.
     *
     * @return The new instance.
     */
    public static StructureElement getNonStructuralElement() {
        return new StructureElement(TagType.getNonStructuralElement());
    }

    /**
     * A footnote or endnote.
     *
     * @return The new instance.
     */
    public static StructureElement getNote() {
        return new StructureElement(TagType.getNote());
    }

    /**
     * A paragraph.
     *
     * @return The new instance.
     */
    public static StructureElement getParagraph() {
        return new StructureElement(TagType.getParagraph());
    }

    /**
     * A large-scale division of a document.
     *
     * @return The new instance.
     */
    public static StructureElement getPart() {
        return new StructureElement(TagType.getPart());
    }

    /**
     * An element containing tags that represent private content belonging to the application producing the PDF.
     *
     * @return The new instance.
     */
    public static StructureElement getPrivate() {
        return new StructureElement(TagType.getPrivate());
    }

    /**
     * A quotation.
     *
     * @return The new instance.
     */
    public static StructureElement getQuotation() {
        return new StructureElement(TagType.getQuotation());
    }

    /**
     * A citation to content elsewhere in the document.
     *
     * @return The new instance.
     */
    public static StructureElement getReference() {
        return new StructureElement(TagType.getReference());
    }

    /**
     * A run of text in an East Asian language that is set alongside the base text to provide a guide to pronunciation
     * or an interpretation.
     *
     * @return The new instance.
     */
    public static StructureElement getRuby() {
        return new StructureElement(TagType.getRuby());
    }

    /**
     * A container for grouping related content elements.
     *
     * @return The new instance.
     */
    public static StructureElement getSection() {
        return new StructureElement(TagType.getSection());
    }

    /**
     * Identifies a run of content that does not require a line break.
     *
     * @return The new instance.
     */
    public static StructureElement getSpan() {
        return new StructureElement(TagType.getSpan());
    }

    /**
     * A two-dimensional arrangement of data cells.
     *
     * @return The new instance.
     */
    public static StructureElement getTable() {
        return new StructureElement(TagType.getTable());
    }

    /**
     * A row group consisting of one or more rows of data cells in the main body area of the table.
     *
     * @return The new instance.
     */
    public static StructureElement getTableBodyRowGroup() {
        return new StructureElement(TagType.getTableBodyRowGroup());
    }

    /**
     * A table data cell that contains table data.
     *
     * @return The new instance.
     */
    public static StructureElement getTableDataCell() {
        return new StructureElement(TagType.getTableDataCell());
    }

    /**
     * A row group consisting of one or more rows of data cells containing summary or supplementary table data.
     *
     * @return The new instance.
     */
    public static StructureElement getTableFooterRowGroup() {
        return new StructureElement(TagType.getTableFooterRowGroup());
    }

    /**
     * A table header cell that contains table header or label text.
     *
     * @return The new instance.
     */
    public static StructureElement getTableHeader() {
        return new StructureElement(TagType.getTableHeader());
    }

    /**
     * A row group consisting of one or more rows of header cells.
     *
     * @return The new instance.
     */
    public static StructureElement getTableHeaderRowGroup() {
        return new StructureElement(TagType.getTableHeaderRowGroup());
    }

    /**
     * A list of items in a table of contents.
     *
     * @return The new instance.
     */
    public static StructureElement getTableOfContent() {
        return new StructureElement(TagType.getTableOfContent());
    }

    /**
     * An item in a table of contents.
     *
     * @return The new instance.
     */
    public static StructureElement getTableOfContentItem() {
        return new StructureElement(TagType.getTableOfContentItem());
    }

    /**
     * A row of data cells or header cells in a table.
     *
     * @return The new instance.
     */
    public static StructureElement getTableRow() {
        return new StructureElement(TagType.getTableRow());
    }

    /**
     * A run of small text lines set in two rows within the line of text.
     *
     * @return The new instance.
     */
    public static StructureElement getWarichu() {
        return new StructureElement(TagType.getWarichu());
    }

    /**
     * Writes the element to the PDF. Does nothing by default.
     *
     * @param w The <code>PageWriter</code> for the active page.
     */
    public void writeElement(PageWriter w, TaggablePageElement taggablePageElement) {
    }

    public void writeListItem(PageWriter w, ListItem listItem, float line, float indent) {
    }
}
