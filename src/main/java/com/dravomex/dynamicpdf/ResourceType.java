/*
 * Integer-coded categories of PDF resources, built on Enums, with one shared instance per code: 0,
 * 32, 64, 96 and 112. getName maps each code through a switch to an entry of the strings table, in
 * an order that does not follow the table's index order. Each entry is made by toChars and then
 * decode while the class initializes. Two instances are equal when their codes match.
 */
package com.dravomex.dynamicpdf;

/**
  * Categories of resources in a PDF document.
  */
public class ResourceType extends  Enums {
    /**
      * Page contents resource.
    */
  public static final int VAR_PAGECONTENTS = 0;
    /**
      * Annotation resource.
    */
  public static final int VAR_ANNOTATION = 32;
    /**
      * Default resource.
    */
  public static final int VAR_DEFAULT = 64;
    /**
      * XObject resource.
    */
  public static final int VAR_XOBJECT = 96;
    /**
      * Font resource.
    */
  public static final int VAR_FONT = 112;
    private static String[] strings
                 = {decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    /** Page contents resource. */
  public static final ResourceType PAGECONTENTS = new ResourceType(VAR_PAGECONTENTS);
    /**
      * Annotation resource.
    */
  public static final ResourceType ANNOTATION = new ResourceType(VAR_ANNOTATION);
    /**
      * Default resource.
    */
  public static final ResourceType DEFAULT = new ResourceType(VAR_DEFAULT);
    /**
      * XObject resource.
    */
  public static final ResourceType XOBJECT = new ResourceType(VAR_XOBJECT);
    /**
      * Font resource.
    */
  public static final ResourceType FONT = new ResourceType(VAR_FONT);

  /**
   * Private, so the five public constants are the only instances this class creates.
   */
  private ResourceType(int value) {
    super(value);
  }

  // XOR each char with a repeating five-value key.
  private static String decode(char[] c) {
    // The key cycles every five characters, so index 5 uses the same key as index 0. The array is
    // changed in place.
    int length = c.length;
    int i = 0;
    while (length > i) {
      c[i] = (char)((int)c[i] ^ 
             (((i % 5) == 0)
                  ? (int)'\f' 
                  : ((i % 5) == 1)
                        ? (int)'a' 
                        : ((i % 5) == 2) ? (int)'S' : ((i % 5) == 3) ? (int)'\t' : ((i % 5) == 4) ? (int)'J' : 74));i++;
    }
    // Interning makes equal decoded names share one String instance.
    return (new String(c)).intern();
  }

  // Single-char strings get an extra XOR with the last key value.
  private static char[] toChars(String str) {
            char[] chars = str.toCharArray();
            // A one-character input is XORed twice: first with 0x4a here, then with the index-0
            // key in decode. For example 'A' (0x41) becomes 0x0B here and then 0x07 in decode.
            if (chars.length < 2) {
                chars[0] ^= 0x4a;
            }
            return chars;
  }

    public boolean equals(Object obj) {
        return ((obj instanceof ResourceType)
                    && (((ResourceType)obj).getValue() == this.getValue()));
    }

  public String getName() {
    String str;
    // Table indices are assigned per case and do not follow the code order, so reordering strings
    // changes the name returned for each code.
    switch (this.getValue()) {
      case VAR_PAGECONTENTS:
        str = strings[0];
        break;
      case VAR_ANNOTATION:
        str = strings[4];
        break;
      case VAR_DEFAULT:
        str = strings[2];
        break;
      case VAR_XOBJECT:
        str = strings[1];
        break;
      case VAR_FONT:
        str = strings[3];
        break;
      default:
        str = String.valueOf(this.getValue());
        break;
    }
    return str;
  }

  public String toString() {
    return this.getName();
  }

}
