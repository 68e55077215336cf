package com.dravomex.dynamicpdf;

/**
  * Specifies the PDF/X version supported.
  */
public class PdfXVersion extends  Enums {
    /**
      * No PDF/X support.
    */
  public static final int VAR_NONE = 7;
    /**
      * PDF/X-1, 1999.
    */
  public static final int VAR_PDF_X_1_1999 = 0;
    /**
      * PDF/X-1, 2001.
    */
  public static final int VAR_PDF_X_1_2001 = 1;
    /**
      * PDF/X-1a, 2001.
    */
  public static final int VAR_PDF_X_1a_2001 = 2;
    /**
      * PDF/X-1a, 2003.
    */
  public static final int VAR_PDF_X_1a_2003 = 3;
    /**
      * PDF/X-2, 2003.
    */
  public static final int VAR_PDF_X_2_2003 = 4;
    /**
      * PDF/X-3, 2002.
    */
  public static final int VAR_PDF_X_3_2002 = 5;
    /**
      * PDF/X-3, 2003.
    */
  public static final int VAR_PDF_X_3_2003 = 6;
    private static String[] strings
                 = {decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    /** No PDF/X support. */
  public static final PdfXVersion NONE = new PdfXVersion(VAR_NONE);
    /**
      * PDF/X-1, 1999.
    */
  public static final PdfXVersion PDF_X_1_1999 = new PdfXVersion(VAR_PDF_X_1_1999);
    /**
      * PDF/X-1, 2001.
    */
  public static final PdfXVersion PDF_X_1_2001 = new PdfXVersion(VAR_PDF_X_1_2001);
    /**
      * PDF/X-1a, 2001.
    */
  public static final PdfXVersion PDF_X_1a_2001 = new PdfXVersion(VAR_PDF_X_1a_2001);
    /**
      * PDF/X-1a, 2003.
    */
  public static final PdfXVersion PDF_X_1a_2003 = new PdfXVersion(VAR_PDF_X_1a_2003);
    /**
      * PDF/X-2, 2003.
    */
  public static final PdfXVersion PDF_X_2_2003 = new PdfXVersion(VAR_PDF_X_2_2003);
    /**
      * PDF/X-3, 2003.
    */
  public static final PdfXVersion PDF_X_3_2003 = new PdfXVersion(VAR_PDF_X_3_2003);
    /**
      * PDF/X-3, 2002.
    */
  public static final PdfXVersion PDF_X_3_2002 = new PdfXVersion(VAR_PDF_X_3_2002);

  private PdfXVersion(int value) {
    super(value);
  }

  // XOR each char with a repeating five-value key.
  private static String decode(char[] c) {
    int length = c.length;
    int i = 0;
    while (length > i) {
      c[i] = (char)((int)c[i] ^ 
             (((i % 5) == 0)
                  ? (int)'x' 
                  : ((i % 5) == 1)
                        ? (int)'\u0014' 
                        : ((i % 5) == 2)
                              ? (int)'\u0005' 
                              : ((i % 5) == 3) ? (int)'z' : ((i % 5) == 4) ? (int)'\u000e' : 14));i++;
    }
    return (new String(c)).intern();
  }

  // Single-char strings get an extra XOR with the last key value.
  private static char[] toChars(String str) {
            char[] chars = str.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0xe;
            }
            return chars;
  }

    public boolean equals(Object obj) {
        return ((obj instanceof PdfXVersion)
                    && (((PdfXVersion)obj).getValue() == this.getValue()));
    }

  public String getName() {
    String str;
    switch (this.getValue()) {
      case VAR_PDF_X_1_1999:
        str = strings[6];
        break;
      case VAR_PDF_X_1_2001:
        str = strings[0];
        break;
      case VAR_PDF_X_1a_2001:
        str = strings[1];
        break;
      case VAR_PDF_X_1a_2003:
        str = strings[5];
        break;
      case VAR_PDF_X_2_2003:
        str = strings[4];
        break;
      case VAR_PDF_X_3_2003:
        str = strings[3];
        break;
      case VAR_PDF_X_3_2002:
        str = strings[7];
        break;
      case VAR_NONE:
        str = strings[2];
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
