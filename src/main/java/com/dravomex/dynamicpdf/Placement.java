package com.dravomex.dynamicpdf;

/**
  * Enumeration used to describe the placement of objects.
  */
public class Placement extends  Enums {
    /**
      * Specifies the object is placed as a block.
    */
  public static final int VAR_BLOCK = 0;
    /**
      * Specifies the object is placed inline.
    */
  public static final int VAR_INLINE = 1;
    /**
      * Specifies the object is placed at the before edge of the current reference area.
    */
  public static final int VAR_BEFORE = 2;
    /**
      * Specifies the object is placed at the start edge of the current reference area.
    */
  public static final int VAR_START = 3;
    /**
      * Specifies the object is placed at the end edge of the current reference area.
    */
  public static final int VAR_END = 4;
    private static String[] strings
                 = {decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    /** Specifies the object is placed as a block. */
  public static final Placement BLOCK = new Placement(VAR_BLOCK);
    /**
      * Specifies the object is placed inline.
    */
  public static final Placement INLINE = new Placement(VAR_INLINE);
    /**
      * Specifies the object is placed at the before edge of the current reference area.
    */
  public static final Placement BEFORE = new Placement(VAR_BEFORE);
    /**
      * Specifies the object is placed at the start edge of the current reference area.
    */
  public static final Placement START = new Placement(VAR_START);
    /**
      * Specifies the object is placed at the end edge of the current reference area.
    */
  public static final Placement END = new Placement(VAR_END);

  private Placement(int value) {
    super(value);
  }

  // XOR each char with a repeating five-value key.
  private static String decode(char[] c) {
    int length = c.length;
    int i = 0;
    while (length > i) {
      c[i] = (char)((int)c[i] ^ 
             (((i % 5) == 0)
                  ? (int)'Z' 
                  : ((i % 5) == 1)
                        ? (int)'~' 
                        : ((i % 5) == 2)
                              ? (int)'{' 
                              : ((i % 5) == 3) ? (int)'A' : ((i % 5) == 4) ? (int)'\u001a' : 26));i++;
    }
    return (new String(c)).intern();
  }

  // Single-char strings get an extra XOR with the last key value.
  private static char[] toChars(String str) {
            char[] chars = str.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x1a;
            }
            return chars;
  }

    public boolean equals(Object obj) {
        return ((obj instanceof Placement)
                    && (((Placement)obj).getValue() == this.getValue()));
    }

  public String getName() {
    String str;
    switch (this.getValue()) {
      case VAR_BLOCK:
        str = strings[4];
        break;
      case VAR_INLINE:
        str = strings[1];
        break;
      case VAR_BEFORE:
        str = strings[0];
        break;
      case VAR_START:
        str = strings[3];
        break;
      case VAR_END:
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
