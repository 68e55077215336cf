package com.dravomex.dynamicpdf;

/**
  * Named paper sizes.
  */
public final class PageSize extends  Enums {
    /**
      * Size of paper as A3.
    */
  public static final int VAR_A3 = 0;
    /**
      * Size of paper as A4.
    */
  public static final int VAR_A4 = 1;
    /**
      * Size of paper as A5.
    */
  public static final int VAR_A5 = 2;
    /**
      * Size of paper as A6.
    */
  public static final int VAR_A6 = 3;
    /**
      * Size of paper as B3.
    */
  public static final int VAR_B3 = 4;
    /**
      * Size of paper as B4.
    */
  public static final int VAR_B4 = 5;
    /**
      * Size of paper as B5.
    */
  public static final int VAR_B5 = 6;
    /**
      * Size of paper as B5JIS.
    */
  public static final int VAR_B5JIS = 7;
    /**
      * Size of paper as Double Postcard.
    */
  public static final int VAR_DOUBLE_POSTCARD = 8;
    /**
      * Size of envelope as Envelope #10.
    */
  public static final int VAR_ENVELOPE_10 = 9;
    /**
      * Size of envelope as Envelope C5.
    */
  public static final int VAR_ENVELOPE_C5 = 11;
    /**
      * Size of envelope as Envelope DL.
    */
  public static final int VAR_ENVELOPE_DL = 10;
    /**
      * Size of envelope as Envelope B5.
    */
  public static final int VAR_ENVELOPE_B5 = 12;
    /**
      * Size of envelope as Envelope Monarch.
    */
  public static final int VAR_ENVELOPE_MONARCH = 13;
    /**
      * Size of paper as Executive.
    */
  public static final int VAR_EXECUTIVE = 14;
    /**
      * Size of paper as Legal.
    */
  public static final int VAR_LEGAL = 15;
    /**
      * Size of paper as Folio.
    */
  public static final int VAR_FOLIO = 16;
    /**
      * Size of paper as Letter.
    */
  public static final int VAR_LETTER = 17;
    /**
      * Size of paper as Postcard.
    */
  public static final int VAR_POSTCARD = 18;
    /**
      * Size of paper as PRC 16K.
    */
  public static final int VAR_PRC16K = 19;
    /**
      * Size of paper as PRC 32K.
    */
  public static final int VAR_PRC32K = 20;
    /**
      * Size of paper as Quatro.
    */
  public static final int VAR_QUATRO = 21;
    /**
      * Size of paper as Statement.
    */
  public static final int VAR_STATEMENT = 22;
    /**
      * Size of paper as Tabloid.
    */
  public static final int VAR_TABLOID = 23;
    private static String[] strings
                 = {decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};
    /** Size of paper as A3. */
  public static final PageSize A3 = new PageSize(VAR_A3);
    /** Size of paper as A4. */
  public static final PageSize A4 = new PageSize(VAR_A4);
    /** Size of paper as A5. */
  public static final PageSize A5 = new PageSize(VAR_A5);
    /** Size of paper as A6. */
  public static final PageSize A6 = new PageSize(VAR_A6);
    /** Size of paper as B3. */
  public static final PageSize B3 = new PageSize(VAR_B3);
    /** Size of paper as B4. */
  public static final PageSize B4 = new PageSize(VAR_B4);
    /** Size of paper as B5. */
  public static final PageSize B5 = new PageSize(VAR_B5);
    /** Size of paper as B5JIS. */
  public static final PageSize B5JIS = new PageSize(VAR_B5JIS);
    /** Size of paper as Double Postcard. */
  public static final PageSize DOUBLE_POSTCARD = new PageSize(VAR_DOUBLE_POSTCARD);
    /** Size of envelope as Envelope #10. */
  public static final PageSize ENVELOPE_10 = new PageSize(VAR_ENVELOPE_10);
    /** Size of envelope as Envelope DL. */
  public static final PageSize ENVELOPE_DL = new PageSize(VAR_ENVELOPE_DL);
    /** Size of envelope as Envelope C5. */
  public static final PageSize ENVELOPE_C5 = new PageSize(VAR_ENVELOPE_C5);
    /** Size of envelope as Envelope B5. */
  public static final PageSize ENVELOPE_B5 = new PageSize(VAR_ENVELOPE_B5);
    /** Size of envelope as Envelope Monarch. */
  public static final PageSize ENVELOPE_MONARCH = new PageSize(VAR_ENVELOPE_MONARCH);
    /** Size of paper as Executive. */
  public static final PageSize EXECUTIVE = new PageSize(VAR_EXECUTIVE);
    /** Size of paper as Legal. */
  public static final PageSize LEGAL = new PageSize(VAR_LEGAL);
    /** Size of paper as Folio. */
  public static final PageSize FOLIO = new PageSize(VAR_FOLIO);
    /** Size of paper as Letter. */
  public static final PageSize LETTER = new PageSize(VAR_LETTER);
    /** Size of paper as Postcard. */
  public static final PageSize POSTCARD = new PageSize(VAR_POSTCARD);
    /** Size of paper as PRC 16K. */
  public static final PageSize PRC16K = new PageSize(VAR_PRC16K);
    /** Size of paper as PRC 32K. */
  public static final PageSize PRC32K = new PageSize(VAR_PRC32K);
    /** Size of paper as Quatro. */
  public static final PageSize QUATRO = new PageSize(VAR_QUATRO);
    /** Size of paper as Statement. */
  public static final PageSize STATEMENT = new PageSize(VAR_STATEMENT);
    /** Size of paper as Tabloid. */
  public static final PageSize TABLOID = new PageSize(VAR_TABLOID);

  private PageSize(int value) {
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
          decoded = (char)((int)ch ^ (int)'O');
          break;
        case 1:
          decoded = (char)((int)ch ^ (int)'\u001d');
          break;
        case 2:
          decoded = (char)((int)ch ^ (int)'Z');
          break;
        case 3:
          decoded = (char)((int)ch ^ (int)'+');
          break;
        case 4:
          decoded = (char)((int)ch ^ (int)'\u001d');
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
            char c0 = 0x1d;
            if (cLength < 2) {
                chars[0] = (char)(chars[0] ^ c0);
            }
            return chars;
  }

    public boolean equals(Object obj) {
        return ((obj instanceof PageSize)
                    && (((PageSize)obj).getValue() == this.getValue()));
    }

  public String getName() {
    String str;
    switch (this.getValue()) {
      case VAR_A3:
        str = strings[5];
        break;
      case VAR_A4:
        str = strings[23];
        break;
      case VAR_A5:
        str = strings[9];
        break;
      case VAR_A6:
        str = strings[20];
        break;
      case VAR_B3:
        str = strings[15];
        break;
      case VAR_B4:
        str = strings[18];
        break;
      case VAR_B5:
        str = strings[12];
        break;
      case VAR_B5JIS:
        str = strings[7];
        break;
      case VAR_DOUBLE_POSTCARD:
        str = strings[4];
        break;
      case VAR_ENVELOPE_10:
        str = strings[2];
        break;
      case VAR_ENVELOPE_C5:
        str = strings[14];
        break;
      case VAR_ENVELOPE_DL:
        str = strings[22];
        break;
      case VAR_ENVELOPE_B5:
        str = strings[21];
        break;
      case VAR_ENVELOPE_MONARCH:
        str = strings[3];
        break;
      case VAR_EXECUTIVE:
        str = strings[13];
        break;
      case VAR_LEGAL:
        str = strings[10];
        break;
      case VAR_FOLIO:
        str = strings[1];
        break;
      case VAR_LETTER:
        str = strings[6];
        break;
      case VAR_POSTCARD:
        str = strings[0];
        break;
      case VAR_PRC16K:
        str = strings[16];
        break;
      case VAR_PRC32K:
        str = strings[8];
        break;
      case VAR_QUATRO:
        str = strings[11];
        break;
      case VAR_STATEMENT:
        str = strings[17];
        break;
      case VAR_TABLOID:
        str = strings[19];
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
