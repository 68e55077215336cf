package com.dravomex.dynamicpdf;

/**
 * A marker class that indicates the tag type.
 */
public abstract class TagType {
    private static String[] tagNames = {decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    private static StandardTagType paragraph = null;
    private static StandardTagType heading = null;
    private static StandardTagType headingLevel1 = null;
    private static StandardTagType headingLevel2 = null;
    private static StandardTagType headingLevel3 = null;
    private static StandardTagType headingLevel4 = null;
    private static StandardTagType headingLevel5 = null;
    private static StandardTagType headingLevel6 = null;
    private static StandardTagType table = null;
    private static StandardTagType tableHeader = null;
    private static StandardTagType document = null;
    private static StandardTagType part = null;
    private static StandardTagType article = null;
    private static StandardTagType section = null;
    private static StandardTagType division = null;
    private static StandardTagType blockQuotation = null;
    private static StandardTagType caption = null;
    private static StandardTagType tableOfContent = null;
    private static StandardTagType tableOfContentItem = null;
    private static StandardTagType index = null;
    private static StandardTagType nonStructuralElement = null;
    private static StandardTagType privateElement = null;
    private static StandardTagType list = null;
    private static StandardTagType listItem = null;
    private static StandardTagType label = null;
    private static StandardTagType listBody = null;
    private static StandardTagType tableRow = null;
    private static StandardTagType tableDataCell = null;
    private static StandardTagType tableHeaderRowGroup = null;
    private static StandardTagType tableBodyRowGroup = null;
    private static StandardTagType tableFooterRowGroup = null;
    private static StandardTagType span = null;
    private static StandardTagType quotation = null;
    private static StandardTagType note = null;
    private static StandardTagType reference = null;
    private static StandardTagType bibliographyEntry = null;
    private static StandardTagType code = null;
    private static StandardTagType link = null;
    private static StandardTagType annotation = null;
    private static StandardTagType ruby = null;
    private static StandardTagType warichu = null;
    private static StandardTagType figure = null;
    private static StandardTagType formula = null;
    private static StandardTagType form = null;
    private static MarkedContentTagType markedContent = null;

    /**
     * Gets whether the tag type is standard.
     */
    boolean isStandard() {
        return false;
    }

    /**
     * Gets the marked-content tag type, created on first use.
     *
     * @return the MarkedContentTagType.
     */
    public static MarkedContentTagType getMarkedContent() {
        return (markedContent == null) ? (markedContent = new MarkedContentTagType(tagNames[41])) : markedContent;
    }

    /**
     * Gets a standard tag in the logical structure based on the specified name.
     *
     * @param name The name of the standard tag.
     * @return The specified StandardTagType or a new StandardTagType with the given name.
     */
    static StandardTagType forName(String name) {
        switch (name.charAt(0)) {
            case 'H':
                if ("".equals(name)) {
                    return getHeading();
                } else if (tagNames[25].equals(name)) {
                    return getHeadingLevel1();
                } else if (tagNames[0].equals(name)) {
                    return getHeadingLevel2();
                } else if (tagNames[36].equals(name)) {
                    return getHeadingLevel3();
                } else if (tagNames[16].equals(name)) {
                    return getHeadingLevel4();
                } else if (tagNames[5].equals(name)) {
                    return getHeadingLevel5();
                } else if (tagNames[37].equals(name)) {
                    return getHeadingLevel6();
                }

                break;

            case 'P':
                if ("".equals(name)) {
                    return getParagraph();
                } else if (tagNames[9].equals(name)) {
                    return getPart();
                } else if (tagNames[15].equals(name)) {
                    return getPrivate();
                }

                break;

            case 'T':
                if (tagNames[17].equals(name)) {
                    return getTable();
                } else if (tagNames[28].equals(name)) {
                    return getTableBodyRowGroup();
                } else if (tagNames[23].equals(name)) {
                    return getTableDataCell();
                } else if (tagNames[4].equals(name)) {
                    return getTableFooterRowGroup();
                } else if (tagNames[35].equals(name)) {
                    return getTableHeader();
                } else if (tagNames[40].equals(name)) {
                    return getTableHeaderRowGroup();
                } else if (tagNames[8].equals(name)) {
                    return getTableRow();
                } else if (tagNames[33].equals(name)) {
                    return getTableOfContent();
                } else if (tagNames[20].equals(name)) {
                    return getTableOfContentItem();
                }

                break;

            case 'D':
                if (tagNames[34].equals(name)) {
                    return getDivision();
                } else if (tagNames[19].equals(name)) {
                    return getDocument();
                }

                break;

            case 'A':
                if (tagNames[7].equals(name)) {
                    return getAnnotation();
                } else if (tagNames[26].equals(name)) {
                    return getArticle();
                }

                break;

            case 'B':
                if (tagNames[12].equals(name)) {
                    return getBibliographyEntry();
                } else if (tagNames[2].equals(name)) {
                    return getBlockQuotation();
                }

                break;

            case 'C':
                if (tagNames[13].equals(name)) {
                    return getCaption();
                } else if (tagNames[32].equals(name)) {
                    return getCode();
                }

                break;

            case 'F':
                if (tagNames[22].equals(name)) {
                    return getFigure();
                } else if (tagNames[1].equals(name)) {
                    return getForm();
                } else if (tagNames[3].equals(name)) {
                    return getFormula();
                }

                break;

            case 'I':
                if (tagNames[38].equals(name)) {
                    return getIndex();
                }

                break;

            case 'L':
                if (tagNames[39].equals(name)) {
                    return getLabel();
                } else if (tagNames[29].equals(name)) {
                    return getLink();
                } else if ("".equals(name)) {
                    return getList();
                } else if (tagNames[31].equals(name)) {
                    return getListBody();
                } else if (tagNames[21].equals(name)) {
                    return getListItem();
                }

                break;

            case 'N':
                if (tagNames[18].equals(name)) {
                    return getNonStructuralElement();
                } else if (tagNames[14].equals(name)) {
                    return getNote();
                }

                break;

            case 'Q':
                if (tagNames[6].equals(name)) {
                    return getQuotation();
                }

                break;

            case 'R':
                if (tagNames[10].equals(name)) {
                    return getReference();
                } else if (tagNames[27].equals(name)) {
                    return getRuby();
                }

                break;

            case 'S':
                if (tagNames[11].equals(name)) {
                    return getSection();
                } else if (tagNames[30].equals(name)) {
                    return getSpan();
                }

                break;

            case 'W':
                if (tagNames[24].equals(name)) {
                    return getWarichu();
                }

                break;
        }

        return new StandardTagType(name);
    }

    private static String decode(char[] chars) {
        for (int i = 0, count = chars.length; count > i; i++) {
            chars[i] ^= (char) (((i % 5) == 0) ? 70 : (((i % 5) == 1) ? 100 : (((i % 5) == 2) ? 9 : (((i % 5) == 3) ? 43 : 47))));
        }

        return new String(chars).intern();
    }

    /**
     * A link to content that is not orderly.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getAnnotation() {
        return (annotation == null) ? (annotation = new StandardTagType(tagNames[7])) : annotation;
    }

    /**
     * A container for a body of written text for display on its own.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getArticle() {
        return (article == null) ? (article = new StandardTagType(tagNames[26])) : article;
    }

    /**
     * An entry in a bibliography.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getBibliographyEntry() {
        return (bibliographyEntry == null) ? (bibliographyEntry = new StandardTagType(tagNames[12])) : bibliographyEntry;
    }

    /**
     * An extended quotation.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getBlockQuotation() {
        return (blockQuotation == null) ? (blockQuotation = new StandardTagType(tagNames[2])) : blockQuotation;
    }

    /**
     * A brief portion of text describing a table or figure.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getCaption() {
        return (caption == null) ? (caption = new StandardTagType(tagNames[13])) : caption;
    }

    /**
     * Computer code.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getCode() {
        return (code == null) ? (code = new StandardTagType(tagNames[32])) : code;
    }

    /**
     * A generic block-level element or group of elements.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getDivision() {
        return (division == null) ? (division = new StandardTagType(tagNames[34])) : division;
    }

    /**
     * A document; the highest-level Structure element.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getDocument() {
        return (document == null) ? (document = new StandardTagType(tagNames[19])) : document;
    }

    /**
     * An item of graphical content.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getFigure() {
        return (figure == null) ? (figure = new StandardTagType(tagNames[22])) : figure;
    }

    /**
     * A widget annotation representing an interactive form field in the document’s interactive form.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getForm() {
        return (form == null) ? (form = new StandardTagType(tagNames[1])) : form;
    }

    /**
     * A mathematical formula.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getFormula() {
        return (formula == null) ? (formula = new StandardTagType(tagNames[3])) : formula;
    }

    /**
     * A heading.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getHeading() {
        return (heading == null) ? (heading = new StandardTagType("")) : heading;
    }

    /**
     * A title or sub title of a document, part or article.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getHeadingLevel1() {
        return (headingLevel1 == null) ? (headingLevel1 = new StandardTagType(tagNames[25])) : headingLevel1;
    }

    /**
     * A large-scale subdivision.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getHeadingLevel2() {
        return (headingLevel2 == null) ? (headingLevel2 = new StandardTagType(tagNames[0])) : headingLevel2;
    }

    /**
     * A smaller subdivision.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getHeadingLevel3() {
        return (headingLevel3 == null) ? (headingLevel3 = new StandardTagType(tagNames[36])) : headingLevel3;
    }

    /**
     * A smaller subdivision.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getHeadingLevel4() {
        return (headingLevel4 == null) ? (headingLevel4 = new StandardTagType(tagNames[16])) : headingLevel4;
    }

    /**
     * A smaller subdivision.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getHeadingLevel5() {
        return (headingLevel5 == null) ? (headingLevel5 = new StandardTagType(tagNames[5])) : headingLevel5;
    }

    /**
     * The lowest-outline element: H6.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getHeadingLevel6() {
        return (headingLevel6 == null) ? (headingLevel6 = new StandardTagType(tagNames[37])) : headingLevel6;
    }

    /**
     * A reference to a part of a document.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getIndex() {
        return (index == null) ? (index = new StandardTagType(tagNames[38])) : index;
    }

    /**
     * A label for a list item.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getLabel() {
        return (label == null) ? (label = new StandardTagType(tagNames[39])) : label;
    }

    /**
     * A link to other content.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getLink() {
        return (link == null) ? (link = new StandardTagType(tagNames[29])) : link;
    }

    /**
     * A sequence of list items.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getList() {
        return (list == null) ? (list = new StandardTagType("")) : list;
    }

    /**
     * The descriptive part of a list item.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getListBody() {
        return (listBody == null) ? (listBody = new StandardTagType(tagNames[31])) : listBody;
    }

    /**
     * A member of a list.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getListItem() {
        return (listItem == null) ? (listItem = new StandardTagType(tagNames[21])) : listItem;
    }

    /**
     * A grouping element having no standard meaning.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getNonStructuralElement() {
        return (nonStructuralElement == null) ? (nonStructuralElement = new StandardTagType(tagNames[18])) : nonStructuralElement;
    }

    /**
     * A footnote or endnote.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getNote() {
        return (note == null) ? (note = new StandardTagType(tagNames[14])) : note;
    }

    /**
     * A paragraph.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getParagraph() {
        return (paragraph == null) ? (paragraph = new StandardTagType("")) : paragraph;
    }

    /**
     * A large-scale division of a document.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getPart() {
        return (part == null) ? (part = new StandardTagType(tagNames[9])) : part;
    }

    /**
     * An element containing tags that represent private content belonging to the application producing the PDF.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getPrivate() {
        return (privateElement == null) ? (privateElement = new StandardTagType(tagNames[15])) : privateElement;
    }

    /**
     * A quotation.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getQuotation() {
        return (quotation == null) ? (quotation = new StandardTagType(tagNames[6])) : quotation;
    }

    /**
     * A citation to content elsewhere in the document.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getReference() {
        return (reference == null) ? (reference = new StandardTagType(tagNames[10])) : reference;
    }

    /**
     * A run of text in an East Asian language that is set alongside the base text to provide a guide to pronunciation
     * or an interpretation.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getRuby() {
        return (ruby == null) ? (ruby = new StandardTagType(tagNames[27])) : ruby;
    }

    /**
     * A container for grouping related content elements.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getSection() {
        return (section == null) ? (section = new StandardTagType(tagNames[11])) : section;
    }

    /**
     * Identifies a run of content that does not require a line break.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getSpan() {
        return (span == null) ? (span = new StandardTagType(tagNames[30])) : span;
    }

    /**
     * A two-dimensional arrangement of data cells.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getTable() {
        return (table == null) ? (table = new StandardTagType(tagNames[17])) : table;
    }

    /**
     * A row group consisting of one or more rows of data cells in the main body area of the table.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getTableBodyRowGroup() {
        return (tableBodyRowGroup == null) ? (tableBodyRowGroup = new StandardTagType(tagNames[28])) : tableBodyRowGroup;
    }

    /**
     * A table data cell that contains table data.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getTableDataCell() {
        return (tableDataCell == null) ? (tableDataCell = new StandardTagType(tagNames[23])) : tableDataCell;
    }

    /**
     * A row group consisting of one or more rows of data cells containing summary or supplementary table data.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getTableFooterRowGroup() {
        return (tableFooterRowGroup == null) ? (tableFooterRowGroup = new StandardTagType(tagNames[4])) : tableFooterRowGroup;
    }

    /**
     * A table header cell that contains table header or label text.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getTableHeader() {
        return (tableHeader == null) ? (tableHeader = new StandardTagType(tagNames[35])) : tableHeader;
    }

    /**
     * A row group consisting of one or more rows of header cells.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getTableHeaderRowGroup() {
        return (tableHeaderRowGroup == null) ? (tableHeaderRowGroup = new StandardTagType(tagNames[40])) : tableHeaderRowGroup;
    }

    /**
     * A list of items in a table of contents.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getTableOfContent() {
        return (tableOfContent == null) ? (tableOfContent = new StandardTagType(tagNames[33])) : tableOfContent;
    }

    /**
     * An item in a table of contents.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getTableOfContentItem() {
        return (tableOfContentItem == null) ? (tableOfContentItem = new StandardTagType(tagNames[20])) : tableOfContentItem;
    }

    /**
     * A row of data cells or header cells in a table.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getTableRow() {
        return (tableRow == null) ? (tableRow = new StandardTagType(tagNames[8])) : tableRow;
    }

    /**
     * A run of small text lines set in two rows within the line of text.
     *
     * @return The standard tag type.
     */
    public static StandardTagType getWarichu() {
        return (warichu == null) ? (warichu = new StandardTagType(tagNames[24])) : warichu;
    }

    private static char[] toChars(String str) {
        char[] chars = str.toCharArray();

        //noinspection PointlessBitwiseExpression
        chars[0] ^= (chars.length < 2) ? ((char) (0 + 47)) : 0;

        return chars;
    }
}
