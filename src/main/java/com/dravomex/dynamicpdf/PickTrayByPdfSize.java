package com.dravomex.dynamicpdf;

/**
  * Used to enable or disable the use of the printer's print trays.
  * To disable the use of the print trays, use the <code>NO</code> option.
  */
public class PickTrayByPdfSize extends  Enums {
    /**
      * The viewer default setting is used.
    */
  public static final int VAR_VIEWERDEFAULT = 1;
    /**
      * The document will print using the printer's print trays.
    */
  public static final int VAR_YES = 2;
    /**
      * The document's print settings ignore the use of print trays.
    */
  public static final int VAR_NO = 3;
    private static String[] strings
                 = {decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    /** The viewer default setting is used. */
  public static final PickTrayByPdfSize VIEWERDEFAULT = new PickTrayByPdfSize(VAR_VIEWERDEFAULT);
    /**
      * The document will print using the printer's print trays.
    */
  public static final PickTrayByPdfSize YES = new PickTrayByPdfSize(VAR_YES);
    /**
      * The document's print settings ignore the use of print trays.
    */
  public static final PickTrayByPdfSize NO = new PickTrayByPdfSize(VAR_NO);

  private PickTrayByPdfSize(int value) {
    super(value);
  }

  // XOR each char with a repeating five-value key.
  private static String decode(char[] c) {
    int length = c.length;
    int i = 0;
    while (length > i) {
      c[i] = (char)((int)c[i] ^ 
             (((i % 5) == 0)
                  ? (int)'\u0007' 
                  : ((i % 5) == 1)
                        ? (int)'`' 
                        : ((i % 5) == 2)
                              ? (int)'\u0019' 
                              : ((i % 5) == 3) ? (int)'>' : ((i % 5) == 4) ? (int)'&' : 38));i++;
    }
    return (new String(c)).intern();
  }

  // Single-char strings get an extra XOR with the last key value.
  private static char[] toChars(String str) {
            char[] chars = str.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x26;
            }
            return chars;
  }

    public boolean equals(Object obj) {
        return ((obj instanceof PickTrayByPdfSize)
                    && (((PickTrayByPdfSize)obj).getValue() == this.getValue()));
    }

  public String getName() {
    String str;
    switch (this.getValue()) {
      case VAR_VIEWERDEFAULT:
        str = strings[2];
        break;
      case VAR_YES:
        str = strings[1];
        break;
      case VAR_NO:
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
