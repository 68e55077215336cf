package com.dravomex.dynamicpdf;

/**
  * Sets the format of the output document.
  */
public class PdfFormat extends  Enums {
  /**
    * Single pass output format.
  */
  public static final int VAR_SINGLEPASS = 1;
    /**
      * Linearized output format.
    */
  public static final int VAR_LINEARIZED = 2;
    private static String[] strings
                 = {decode(toChars("")), decode(toChars(""))};
    /** Single pass output format. */
  public static final PdfFormat SINGLEPASS = new PdfFormat(VAR_SINGLEPASS);
    /**
      * Linearized output format.
    */
  public static final PdfFormat LINEARIZED = new PdfFormat(VAR_LINEARIZED);

  private PdfFormat(int value) {
    super(value);
  }

  // XOR each char with a repeating five-value key.
  private static String decode(char[] c) {
    int length = c.length;
    int i = 0;
    while (length > i) {
      c[i] = (char)((int)c[i] ^ 
             (((i % 5) == 0)
                  ? (int)'\u007f' 
                  : ((i % 5) == 1)
                        ? (int)'t' 
                        : ((i % 5) == 2) ? (int)'F' : ((i % 5) == 3) ? (int)'+' : 52));i++;
    }
    return (new String(c)).intern();
  }

  // Single-char strings get an extra XOR with the last key value.
  private static char[] toChars(String str) {
            char[] chars = str.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x34;
            }
            return chars;
  }

    public boolean equals(Object obj) {
        return ((obj instanceof PdfFormat)
                    && (((PdfFormat)obj).getValue() == this.getValue()));
    }

  public String getName() {
    String str;
    switch (this.getValue()) {
      case VAR_SINGLEPASS:
        str = strings[1];
        break;
      case VAR_LINEARIZED:
        str = strings[0];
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
