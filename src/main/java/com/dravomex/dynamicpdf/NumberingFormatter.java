/*
 * Turns an integer counter into a char[] label in decimal, repeated-letter alphabetic,
 * spreadsheet-column or Roman form, in upper or lower case. The NumberingStyle constructor serves
 * getNextNumber, which increments the shared counter before formatting; the NumberingType
 * constructor serves getNumber, which replaces the counter with the given value. Each constructor
 * sets only one of style and numberingType, so the other method throws NullPointerException on
 * that instance. Zero gives an empty label in every non-decimal form, and values past a form's
 * range give a fixed entry of the symbols table instead of letters.
 */
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.pageelements.NumberingType;

/**
 * Converts decimal number to roman/alphabet numerals.
 *
 */

public class NumberingFormatter {

    /**
     * 51 entries built once at class load through decodeString. Every index is read at a fixed
     * place: the Roman digit helpers use 1 to 7, 9 to 15, 17 to 23, 25 to 40 and 42 to 50, and the
     * out-of-range branches use 0, 8, 16, 24 and 41, with 8 shared by both Roman cases. Reordering
     * the table changes those labels.
     */
    private static final String[] symbols = new String[] {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars(""))
    };

    /**
     * Null unless the NumberingStyle constructor ran; getNextNumber switches on its value.
     */
    private NumberingStyle style;

    /**
     * Shared by getNextNumber, getNumber and setStart: after getNumber(9), a getNextNumber call
     * formats 10.
     */
    private int counter;

    /**
     * Null unless the NumberingType constructor ran; getNumber switches on its value.
     */
    private NumberingType numberingType;

    /**
     * Creates a <code>NumberingFormatter</code> object with the specified
     * numbering style.
     * @param style <code>NumberingStyle</code>
     */
    public NumberingFormatter(NumberingStyle style) {
        this.style = style;
        this.counter = 0;
    }

    /**
     * Creates a <code>NumberingFormatter</code> object with the specified
     * numbering type.
     * @param type <code>NumberingType</code>
     */
    public NumberingFormatter(NumberingType type) {
        this.numberingType = type;
        this.counter = 0;
    }

    /**
     * Number to Decimal
     */
    private char[] toDecimal(int counter) {

        // StringBuffer.append(int) gives the plain decimal digits, so 0 gives a one-char label and
        // a negative value keeps its minus sign.
        return (new StringBuffer("")).append(counter).toString().toCharArray();
    }

    /**
     * Number to Roman Upper Case
     */
    private char[] toRomanUpper(int counter) {

        char[] roman = null;

        // Zero has no Roman form, so the label is empty rather than a symbol.
        if (counter == 0) {
            return new char[0];
        }

        // Values above 3999 return the fixed symbols[8] entry instead of digits.
        if (counter > 3999) {
            return symbols[8].toCharArray();
        }

        // Splits the value into decimal digits: 1987 gives thousands 1, then 987 gives hundreds 9,
        // 87 gives tens 8 and 7 gives ones 7.
        int thousands = (int) (counter / 1000);

        counter = counter % 1000;

        int hundreds = (int) (counter / 100);

        counter = counter % 100;

        int tens = (int) (counter / 10);

        counter = counter % 10;

        int ones = (int) (counter / 1);

        // Each digit is formatted by its own helper and the pieces are joined from thousands down
        // to ones.
        roman = (new StringBuffer(""))
                .append(romanThousands(thousands))
                .append(romanHundreds(hundreds))
                .append(romanTens(tens))
                .append(romanOnes(ones))
                .toString()
                .toCharArray();

        return roman;
    }

    /**
     * Only digits 0 to 3 arrive from toRomanUpper because values above 3999 were rejected, so its
     * default branch is not reached from there.
     */
    private String romanThousands(int thousands) {

        String roman = "";

        switch (thousands) {

            case 0: {
                roman = new String("");
                break;
            }

            case 1: {
                roman = ("");
                break;
            }

            case 2: {
                roman = symbols[40];
                break;
            }

            case 3: {
                roman = symbols[39];
                break;
            }

            default: {
                roman = new String("");
                break;
            }
        }

        return roman;
    }

    /**
     * The hundreds digit maps to entries 1 to 7 in a non-sequential order, so each digit-to-index
     * pair must be kept as listed.
     */
    private String romanHundreds(int hundreds) {

        String roman = "";

        switch (hundreds) {

            case 0: {
                roman = ("");
                break;
            }

            case 1: {
                roman = ("");
                break;
            }

            case 2: {
                roman = symbols[1];
                break;
            }

            case 3: {
                roman = symbols[3];
                break;
            }

            case 4: {
                roman = symbols[6];
                break;
            }

            case 5: {
                roman = ("");
                break;
            }

            case 6: {
                roman = symbols[2];
                break;
            }

            case 7: {
                roman = symbols[4];
                break;
            }

            case 8: {
                roman = symbols[7];
                break;
            }

            case 9: {
                roman = symbols[5];
                break;
            }

            default: {
                roman = ("");
                break;
            }
        }

        return roman;
    }

    /**
     * The tens digit maps to entries 17 to 23 in a non-sequential order; digit 0 gives an empty
     * string, so 105 adds nothing for its tens.
     */
    private String romanTens(int tens) {

        String roman = "";

        switch (tens) {

            case 0: {
                roman = ("");
                break;
            }

            case 1: {
                roman = ("");
                break;
            }

            case 2: {
                roman = symbols[23];
                break;
            }

            case 3: {
                roman = symbols[22];
                break;
            }

            case 4: {
                roman = symbols[21];
                break;
            }

            case 5: {
                roman = ("");
                break;
            }

            case 6: {
                roman = symbols[17];
                break;
            }

            case 7: {
                roman = symbols[20];
                break;
            }

            case 8: {
                roman = symbols[19];
                break;
            }

            case 9: {
                roman = symbols[18];
                break;
            }

            default: {
                roman = ("");
                break;
            }
        }

        return roman;
    }

    /**
     * The ones digit maps to entries 25 to 31 in a non-sequential order; digit 0 and any value
     * outside 0 to 9 give an empty string.
     */
    private String romanOnes(int ones) {

        String roman = "";

        switch (ones) {

            case 0: {
                roman = ("");
                break;
            }

            case 1: {
                roman = ("");
                break;
            }

            case 2: {
                roman = symbols[27];
                break;
            }

            case 3: {
                roman = symbols[25];
                break;
            }

            case 4: {
                roman = symbols[31];
                break;
            }

            case 5: {
                roman = ("");
                break;
            }

            case 6: {
                roman = symbols[28];
                break;
            }

            case 7: {
                roman = symbols[26];
                break;
            }

            case 8: {
                roman = symbols[29];
                break;
            }

            case 9: {
                roman = symbols[30];
                break;
            }

            default: {
                roman = ("");
                break;
            }
        }

        return roman;
    }

    /**
     * Number to Roman Lower Case
     */
    private char[] toRomanLower(int counter) {

        char[] roman = null;

        // Zero gives an empty label, as in toRomanUpper.
        if (counter == 0) {
            return new char[0];
        }

        // Shares symbols[8] with toRomanUpper, so both cases give the same label above 3999.
        if (counter > 3999) {
            return symbols[8].toCharArray();
        }

        // Same digit split as toRomanUpper: 44 gives thousands 0, hundreds 0, tens 4 and ones 4,
        // but each digit goes through the lower-case helpers.
        int thousands = (int) (counter / 1000);

        counter = counter % 1000;

        int hundreds = (int) (counter / 100);

        counter = counter % 100;

        int tens = (int) (counter / 10);

        counter = counter % 10;

        int ones = (int) (counter / 1);

        roman = (new StringBuffer(""))
                .append(romanThousandsLower(thousands))
                .append(romanHundredsLower(hundreds))
                .append(romanTensLower(tens))
                .append(romanOnesLower(ones))
                .toString()
                .toCharArray();

        return roman;
    }

    /**
     * Lower-case thousands use entries 50 and 49; as with the upper-case helper, only digits 0 to
     * 3 arrive here.
     */
    private String romanThousandsLower(int thousands) {

        String roman = "";

        switch (thousands) {

            case 0: {
                roman = ("");
                break;
            }

            case 1: {
                roman = ("");
                break;
            }

            case 2: {
                roman = symbols[50];
                break;
            }

            case 3: {
                roman = symbols[49];
                break;
            }

            default: {
                roman = ("");
                break;
            }
        }

        return roman;
    }

    /**
     * The lower-case hundreds digit maps to entries 9 to 15 in a non-sequential order.
     */
    private String romanHundredsLower(int hundreds) {

        String roman = "";

        switch (hundreds) {

            case 0: {
                roman = ("");
                break;
            }

            case 1: {
                roman = ("");
                break;
            }

            case 2: {
                roman = symbols[10];
                break;
            }

            case 3: {
                roman = symbols[12];
                break;
            }

            case 4: {
                roman = symbols[15];
                break;
            }

            case 5: {
                roman = ("");
                break;
            }

            case 6: {
                roman = symbols[11];
                break;
            }

            case 7: {
                roman = symbols[14];
                break;
            }

            case 8: {
                roman = symbols[13];
                break;
            }

            case 9: {
                roman = symbols[9];
                break;
            }

            default: {
                roman = ("");
                break;
            }
        }

        return roman;
    }

    /**
     * The lower-case tens digit maps to entries 42 to 48 in a non-sequential order.
     */
    private String romanTensLower(int tens) {

        String roman = "";

        switch (tens) {

            case 0: {
                roman = ("");
                break;
            }

            case 1: {
                roman = ("");
                break;
            }

            case 2: {
                roman = symbols[47];
                break;
            }

            case 3: {
                roman = symbols[48];
                break;
            }

            case 4: {
                roman = symbols[46];
                break;
            }

            case 5: {
                roman = ("");
                break;
            }

            case 6: {
                roman = symbols[44];
                break;
            }

            case 7: {
                roman = symbols[43];
                break;
            }

            case 8: {
                roman = symbols[45];
                break;
            }

            case 9: {
                roman = symbols[42];
                break;
            }

            default: {
                roman = ("");
                break;
            }
        }

        return roman;
    }

    /**
     * The lower-case ones digit maps to entries 32 to 38 in a non-sequential order.
     */
    private String romanOnesLower(int ones) {

        String roman = "";

        switch (ones) {

            case 0: {
                roman = ("");
                break;
            }

            case 1: {
                roman = ("");
                break;
            }

            case 2: {
                roman = symbols[38];
                break;
            }

            case 3: {
                roman = symbols[33];
                break;
            }

            case 4: {
                roman = symbols[32];
                break;
            }

            case 5: {
                roman = ("");
                break;
            }

            case 6: {
                roman = symbols[35];
                break;
            }

            case 7: {
                roman = symbols[37];
                break;
            }

            case 8: {
                roman = symbols[36];
                break;
            }

            case 9: {
                roman = symbols[34];
                break;
            }

            default: {
                roman = ("");
                break;
            }
        }

        return roman;
    }

    /**
     * Number to Alpha Upper Case
     */
    private char[] toAlphaUpper(int counter) {

        char[] alpha = null;

        // The range check runs before the zero check: 260 is the last value that fits ten repeated
        // letters, and anything above it returns symbols[24].
        if (counter > 260) {
            return symbols[24].toCharArray();
        }

        if (counter == 0) {
            return new char[0];
        }

        // Shifting to zero-based makes 1 map to 'A' and 26 to 'Z' within the first cycle.
        counter -= 1;

        // The letter repeats once per completed cycle of 26: 28 becomes 27, giving length 27/26+1
        // = 2 and letter 27%26+65 = 66 ('B'), so the label is BB; 260 gives ten Zs.
        int len = (int) (counter / 26) + 1;

        alpha = new char[len];

        char cipher = (char) ((int) (counter % 26) + 65);

        len--;
        // For any positive counter len is at least 0 after the decrement, so the loop fills every
        // slot with the same letter.
        if (ControlFlags.forceLoop || len >= 0) {

            do {
                alpha[len] = cipher;
                len--;
            } while (len >= 0);
        }

        return alpha;
    }

    /**
     * Number to Alpha Lower Case
     */
    private char[] toAlphaLower(int counter) {

        char[] alpha = null;

        // Uses the same scheme as toAlphaUpper but above 260 returns symbols[16].
        if (counter > 260) {
            return symbols[16].toCharArray();
        }

        if (counter == 0) {
            return new char[0];
        }

        counter -= 1;

        int len = (int) (counter / 26) + 1;

        alpha = new char[len];

        // With base 97, 3 gives 'c', and 27 becomes 26, giving length 2 and letter 26%26+97 = 97,
        // so the label is aa.
        char cipher = (char) ((int) (counter % 26) + 97);

        len--;
        if (ControlFlags.forceLoop || len >= 0) {

            do {
                alpha[len] = cipher;
                len--;
            } while (len >= 0);
        }

        return alpha;
    }

    /**
     * Number to spreadsheet-style column letters, upper case
     */
    private char[] toExcelUpper(int counter) {

        if (counter == 0) {
            return new char[0];
        }

        char[] alpha = null;

        // Width comes from the largest value each width holds in bijective base 26: 26 for one
        // letter, 26+26² = 702 for two and 702+26³ = 18278 for three.
        if (counter <= 26) {
            alpha = new char[1];
        } else if (counter <= 702) {
            alpha = new char[2];
        } else if (counter <= 18278) {
            alpha = new char[3];
        } else {
            // Values above 18278 do not fit three letters and return the fixed symbols[0] entry.
            return symbols[0].toCharArray();
        }

        int temp = alpha.length - 1;
        if (ControlFlags.forceLoop || temp >= 0) {

            do {
                // Fills from the right: remainders 1 to 25 give 'A' to 'Y', and remainder 0 gives
                // 64, which the next step turns into 90 ('Z').
                alpha[temp] = (char) (64 + (counter % 26));

                if (alpha[temp] == 64) {
                    alpha[temp] = 90;
                }

                // Subtracting one before dividing carries correctly after a Z digit: 28 writes
                // 'B', then (28-1)/26 = 1 writes 'A', giving AB; 702 writes 'Z', then 701/26 = 26
                // writes 'Z' again.
                counter = (int) (counter - 1) / 26;

                temp--;
            } while (temp >= 0);
        }

        return alpha;
    }

    /**
     * Number to spreadsheet-style column letters, lower case
     */
    private char[] toExcelLower(int counter) {

        if (counter == 0) {
            return new char[0];
        }

        char[] alpha = null;

        if (counter <= 26) {
            alpha = new char[1];
        } else if (counter <= 702) {
            alpha = new char[2];
        } else if (counter <= 18278) {
            alpha = new char[3];
        } else {
            // Values above 18278 return the fixed symbols[41] entry.
            return symbols[41].toCharArray();
        }

        int temp = alpha.length - 1;
        if (ControlFlags.forceLoop || temp >= 0) {

            do {
                // Same as toExcelUpper with base 96, so remainder 0 becomes 122 ('z'); 703 gives
                // aaa, since 703%26 = 1, then 702/26 = 27 with 27%26 = 1, then 26/26 = 1.
                alpha[temp] = (char) ((96 + (counter % 26)));
                if (alpha[temp] == 96) {
                    alpha[temp] = 122;
                }
                counter = (int) (counter - 1) / 26;
                temp--;
            } while (temp >= 0);
        }

        return alpha;
    }

    /**
     * XORs each char in place with one of five fixed key chars chosen by its position modulo 5,
     * and returns the interned String so equal results share one instance.
     */
    private static String decodeString(char[] chars) {

        int i = 0;
        int l = chars.length;

        char temp;

        while (l > i) {

            temp = chars[i];

            switch (i % 5) {
                case 0:
                    temp ^= '3';
                    break;
                case 1:
                    temp ^= 0x1d;
                    break;
                case 2:
                    temp ^= '%';
                    break;
                case 3:
                    temp ^= 's';
                    break;
                default:
                    temp ^= '3';
                    break;
            }

            chars[i] = temp;

            i++;
        }

        return new String(chars).intern();
    }

    /**
     * A one-char string is XORed with '3' here and again at position 0 in decodeString, so the two
     * steps cancel.
     */
    private static char[] toXorChars(String str) {

        char[] chars = str.toCharArray();

        if (chars.length < 2) {
            chars[0] ^= '3';
        }

        return chars;
    }

    /**
     * Increments the counter and returns it converted to its
     * decimal/alphabet/roman numeral equivalent depending on the selected
     * numbering style.
     */
    public char[] getNextNumber() throws NullPointerException {

        char[] label = null;

        // Incrementing first means a new formatter's first label is for 1, and after setStart(n)
        // the next label is for n+1.
        counter += 1;

        // Codes 0 to 4 select decimal, lower alpha, upper alpha, upper Roman and lower Roman; any
        // other code gives an empty label, and a null style throws NullPointerException.
        switch (style.getValue()) {

            case 0: {
                label = toDecimal(counter);
                break;
            }

            case 1: {
                label = toAlphaLower(counter);
                break;
            }

            case 2: {
                label = toAlphaUpper(counter);
                break;
            }

            case 3: {
                label = toRomanUpper(counter);
                break;
            }

            case 4: {
                label = toRomanLower(counter);
                break;
            }

            default: {
                label = new char[0];
                break;
            }
        }

        return label;
    }

    /**
     * Sets the counter and returns it converted according to the selected
     * numbering type.
     */
    public char[] getNumber(int counter) throws NullPointerException {

        char[] label = null;

        // Overwrites the shared counter without incrementing, so a later getNextNumber continues
        // from this value.
        this.counter = counter;

        // The codes differ from getNextNumber: 3 and 4 are lower and upper spreadsheet columns,
        // and Roman moves to 5 and 6; a null numberingType throws NullPointerException.
        switch (numberingType.getValue()) {

            case 0: {
                label = toDecimal(this.counter);
                break;
            }

            case 1: {
                label = toAlphaLower(this.counter);
                break;
            }

            case 2: {
                label = toAlphaUpper(this.counter);
                break;
            }

            case 3: {
                label = toExcelLower(this.counter);
                break;
            }

            case 4: {
                label = toExcelUpper(this.counter);
                break;
            }

            case 5: {
                label = toRomanUpper(this.counter);
                break;
            }

            case 6: {
                label = toRomanLower(this.counter);
                break;
            }

            default: {
                label = new char[0];
                break;
            }
        }

        return label;
    }

    /**
     * Sets the starting counter value.
     */
    public void setStart(int counter) {
        // The counter is stored without formatting anything, so setStart(0) makes the next
        // getNextNumber label the one for 1.
        this.counter = counter;
    }
}
