package com.dravomex.dynamicpdf;

/**
 * Versions of the PDF specification.
 */
public final class PdfVersion extends  Enums {
    /**
      * Version 1.3 of the PDF specification.
    */
  public static final int VAR_v1_3 = 13;
    /**
      * Version 1.4 of the PDF specification.
    */
  public static final int VAR_v1_4 = 14;
    /**
      * Version 1.5 of the PDF specification.
    */
  public static final int VAR_v1_5 = 15;
    /**
      * Version 1.6 of the PDF specification.
    */
  public static final int VAR_v1_6 = 16;
    /**
      * Version 1.7 of the PDF specification.
    */
  public static final int VAR_v1_7 = 17;
    private static String[] strings
                 = {decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    /** Version 1.3 of the PDF specification. */
  public static final PdfVersion v1_3 = new PdfVersion(VAR_v1_3);
    /**
      * Version 1.4 of the PDF specification.
    */
  public static final PdfVersion v1_4 = new PdfVersion(VAR_v1_4);
    /**
      * Version 1.5 of the PDF specification.
    */
  public static final PdfVersion v1_5 = new PdfVersion(VAR_v1_5);
    /**
      * Version 1.6 of the PDF specification.
    */
  public static final PdfVersion v1_6 = new PdfVersion(VAR_v1_6);
    /**
      * Version 1.7 of the PDF specification.
    */
  public static final PdfVersion v1_7 = new PdfVersion(VAR_v1_7);

  private PdfVersion(int value) {
    super(value);
  }

  // XOR each char with a repeating five-value key.
  private static String decode(char[] c) {
    int length = c.length;
    int i = 0;
    while (length > i) {
      c[i] = (char)((int)c[i] ^ 
             (((i % 5) == 0)
                  ? (int)'\u0006' 
                  : ((i % 5) == 1) ? (int)'Z' : ((i % 5) == 2) ? (int)'a' : ((i % 5) == 3) ? (int)'w' : 42));i++;
    }
    return (new String(c)).intern();
  }

  // Single-char strings get an extra XOR with the last key value.
  private static char[] toChars(String str) {
            char[] chars = str.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x2a;
            }
            return chars;
  }

    public boolean equals(Object obj) {
        return ((obj instanceof PdfVersion)
                    && (((PdfVersion)obj).getValue() == this.getValue()));
    }

  public String getName() {
    String str;
    switch (this.getValue()) {
      case VAR_v1_3:
        str = strings[0];
        break;
      case VAR_v1_4:
        str = strings[3];
        break;
      case VAR_v1_5:
        str = strings[1];
        break;
      case VAR_v1_6:
        str = strings[2];
        break;
      case VAR_v1_7:
        str = strings[4];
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
