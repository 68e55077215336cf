/*
 * Represents artifact subtypes as four shared instances wrapping int codes held by Enums. At class
 * load, toChars then decode build each display name into names, and getName maps an instance's
 * code to one entry.
 */
package com.dravomex.dynamicpdf;

/**
 * Provides for the subtype of artifact tags.
 *
 */
public final class SubType extends Enums {
    /**
     * The header artifact subtype.
     * <code>0</code>
     */
    public static final int VAR_HEADER = 0;
    /**
     * The footer artifact subtype.
     * <code>1</code>
     */
    public static final int VAR_FOOTER = 1;
    /**
     * The watermark artifact.
     * <code>2</code>
     */
    public static final int VAR_WATERMARK = 2;
    /**
     * No subtype.
     * <code>3</code>
     */
    public static final int VAR_NONE = 3;

    /**
     * getName reads indices 2, 0, 1 and 3 for header, footer, watermark and none, so reordering
     * these entries changes the names reported.
     */
    private static String[] names = {decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars(""))};

    /**
     * A header artifact.
     */
    public static final SubType HEADER = new SubType(VAR_HEADER);
    /**
     * A footer artifact.
     */
    public static final SubType FOOTER = new SubType(VAR_FOOTER);
    /**
     * A watermark artifact.
     */
    public static final SubType WATERMARK = new SubType(VAR_WATERMARK);
    /**
     * There is no particular substructure.
     */
    public static final SubType NONE = new SubType(VAR_NONE);

    /**
     * Private, so the four constants above are the only instances.
     */
    private SubType(int value) {
        super(value);
    }

    /**
     * XORs each char with one of five keys cycling by index, so index 5 reuses index 0's key;
     * interning makes equal results share one String.
     */
    private static String decode(char[] chars) {
        for (int i = 0, count = chars.length; count > i; i++) {
            chars[i] ^= (char) (((i % 5) == 0) ? 82 : (((i % 5) == 1) ? 114 : (((i % 5) == 2) ? 20 : (((i % 5) == 3) ? 53 : 38))));
        }

        return new String(chars).intern();
    }

    /**
     * A single-char input has that char XORed with 0x26 before decode runs.
     */
    private static char[] toChars(String str) {
        char[] chars = str.toCharArray();

        if (chars.length < 2) {
            chars[0] ^= 0x26;
        }

        return chars;
    }

    @Override
    public boolean equals(Object object) {
        // Compares codes only, so any two SubType objects with the same value are equal.
        return (object instanceof SubType) && (((SubType) object).getValue() == getValue());
    }

    @Override
    public String getName() {
        String name;
        switch (getValue()) {
            case VAR_HEADER:
                name = names[2];

                break;

            case VAR_FOOTER:
                name = names[0];

                break;

            case VAR_WATERMARK:
                name = names[1];

                break;

            case VAR_NONE:
                name = names[3];

                break;

            // Codes outside 0 to 3 yield their decimal digits, e.g. 7 gives "7".
            default:
                name = String.valueOf(getValue());

                break;
        }

        return name;
    }

    @Override
    public String toString() {
        return getName();
    }
}
