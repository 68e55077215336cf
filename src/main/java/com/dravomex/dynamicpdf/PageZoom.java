package com.dravomex.dynamicpdf;

/**
  * The magnification factor for an opened PDF Document.
  */
public final class PageZoom extends  Enums {
  /**
    * No change to the page display magnification.
  */
  public static final int VAR_RETAIN = 0;
    /**
      * Fit the page to the window.
    */
  public static final int VAR_FIT_PAGE = 1;
    /**
      * Fit the width of the page to the window.
    */
  public static final int VAR_FIT_WIDTH = 2;
    /**
      * Fit the height of the page to the window.
    */
  public static final int VAR_FIT_HEIGHT = 3;
    /**
      * Fit the page's bounding box to the window.
    */
  public static final int VAR_FIT_BOX = 4;
    private static String[] strings
                 = {decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    /** No change to the page display magnification. */
  public static final PageZoom RETAIN = new PageZoom(VAR_RETAIN);
    /**
      * Fit the page to the window.
    */
  public static final PageZoom FIT_PAGE = new PageZoom(VAR_FIT_PAGE);
    /**
      * Fit the width of the page to the window.
    */
  public static final PageZoom FIT_WIDTH = new PageZoom(VAR_FIT_WIDTH);
    /**
      * Fit the height of the page to the window.
    */
  public static final PageZoom FIT_HEIGHT = new PageZoom(VAR_FIT_HEIGHT);
    /**
      * Fit the page's bounding box to the window.
    */
  public static final PageZoom FIT_BOX = new PageZoom(VAR_FIT_BOX);

  private PageZoom(int value) {
    super(value);
  }

  // XOR each char with a repeating five-value key.
  private static String decode(char[] c) {
    int length = c.length;
    int i = 0;
    while (length > i) {
      char ch = c[i];
      char decoded = ch;
      switch (i % 5) {
        case 0:
          decoded = (char)((int)ch ^ (int)'w');
          break;
        case 1:
          decoded = (char)((int)ch ^ (int)'o');
          break;
        case 2:
          decoded = (char)((int)ch ^ (int)'\n');
          break;
        case 3:
          decoded = (char)((int)ch ^ (int)'r');
          break;
        case 4:
          decoded = (char)((int)ch ^ (int)'<');
          break;
      }
      c[i] = decoded;
      i++;
    }
    return (new String(c)).intern();
  }

  // Single-char strings get an extra XOR with the last key value.
  private static char[] toChars(String str) {
            char[] chars = str.toCharArray();
            int cLength = chars.length;
            char c0 = 0x3c;
            if (cLength < 2) {
                chars[0] = (char)(chars[0] ^ c0);
            }
            return chars;
  }

    public boolean equals(Object obj) {
        return ((obj instanceof PageZoom)
                    && (((PageZoom)obj).getValue() == this.getValue()));
    }

  public String getName() {
    String str;
    switch (this.getValue()) {
      case VAR_RETAIN:
        str = strings[3];
        break;
      case VAR_FIT_PAGE:
        str = strings[4];
        break;
      case VAR_FIT_WIDTH:
        str = strings[0];
        break;
      case VAR_FIT_HEIGHT:
        str = strings[1];
        break;
      case VAR_FIT_BOX:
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
