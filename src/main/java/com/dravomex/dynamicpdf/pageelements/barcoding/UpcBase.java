package com.dravomex.dynamicpdf.pageelements.barcoding;

import com.dravomex.dynamicpdf.Color;
import com.dravomex.dynamicpdf.FloatRef;
import com.dravomex.dynamicpdf.Font;
import com.dravomex.dynamicpdf.RgbColor;
import com.dravomex.dynamicpdf.TagType;
import com.dravomex.dynamicpdf.io.PageWriter;
import com.dravomex.dynamicpdf.pageelements.TaggablePageElement;

/**
 * Base of the UPC/EAN bar codes: module geometry, the digit patterns and the
 * two- and five-digit supplements. (x, y) is the top-left corner of the symbol;
 * bars are added as rectangles and filled by the caller.
 */
public abstract class UpcBase extends TaggablePageElement {

    // Odd-parity (set A) patterns of the digits 0 to 9; set C is their complement
    // and even parity (set B) is set C reversed.
    private static final String[] leftOdd = {
        "0001101", "0011001", "0010011", "0111101", "0100011",
        "0110001", "0101111", "0111011", "0110111", "0001011"
    };

    // Parities of the five-digit supplement, selected by its check value.
    private static final String[] fiveDigitParities = {
        "EEOOO", "EOEOO", "EOOEO", "EOOOE", "OEEOO", "OOEEO", "OOOEE", "OEOEO", "OEOOE", "OOEOE"
    };

    private final String value;
    private final float x, y, xDimension;
    private final Color color = new RgbColor(0f, 0f, 0f);

    protected UpcBase(String value, float x, float y) {
        this(value, x, y, 1f);
    }

    protected UpcBase(String value, float x, float y, float xDimension) {
        this.value = value;
        this.x = x;
        this.y = y;
        this.xDimension = xDimension;
    }

    public String getValue() {
        return value;
    }

    public float getX() {
        return x;
    }

    public float getXDimension() {
        return xDimension;
    }

    public Color getColor() {
        return color;
    }

    @Override
    public void draw(PageWriter writer) {
        drawBarCode(writer);
    }

    protected abstract void drawBarCode(PageWriter writer);

    protected void openTag(PageWriter writer) {
        writer.beginMarkedContent(TagType.getFigure());
    }

    protected float computeBarHeight() {
        return 60 * xDimension;
    }

    // Courier digits are 0.6 em wide, so six fit in the 42 modules of a half.
    protected float computeFontSize() {
        return 11 * xDimension;
    }

    protected float computeGuardBarHeight() {
        return computeBarHeight() + computeFontSize() / 2;
    }

    /** Returns the baseline of the digits below the bars. */
    protected float computeTextY() {
        return y + computeBarHeight() + computeFontSize() * 0.75f;
    }

    protected void drawGuardBar(PageWriter writer, int modules, FloatRef position, float height) {
        writer.write_re(position.value, y, modules * xDimension, height);
        position.value += modules * xDimension;
    }

    protected void skipModules(int modules, FloatRef position) {
        position.value += modules * xDimension;
    }

    protected void drawOddParityDigit(PageWriter writer, char digit, FloatRef position, float height) {
        drawModules(writer, pattern(digit, 'O'), position, y, height);
    }

    protected void drawEvenParityDigit(PageWriter writer, char digit, FloatRef position, float height) {
        drawModules(writer, pattern(digit, 'E'), position, y, height);
    }

    protected void drawRightDigit(PageWriter writer, char digit, FloatRef position, float height) {
        drawModules(writer, pattern(digit, 'R'), position, y, height);
    }

    protected void drawTwoDigitSupplement(PageWriter writer, char[] chars, float x) {
        int v = ((chars[0] - '0') * 10 + chars[1] - '0') % 4;
        drawSupplement(writer, chars, x, v == 0 ? "OO" : v == 1 ? "OE" : v == 2 ? "EO" : "EE");
    }

    protected void drawFiveDigitSupplement(PageWriter writer, char[] chars, float x) {
        int check = 3 * (chars[0] + chars[2] + chars[4] - 3 * '0') + 9 * (chars[1] + chars[3] - 2 * '0');
        drawSupplement(writer, chars, x, fiveDigitParities[check % 10]);
    }

    protected void drawTwoDigitSupplementText(PageWriter writer, char[] chars, float x) {
        drawSupplementText(writer, chars, x);
    }

    protected void drawFiveDigitSupplementText(PageWriter writer, char[] chars, float x) {
        drawSupplementText(writer, chars, x);
    }

    // The supplement's bars start below its digits and end with the guard bars.
    private void drawSupplement(PageWriter writer, char[] chars, float x, String parities) {
        writer.setGraphicsMode();
        float top = y + computeFontSize();
        float height = y + computeGuardBarHeight() - top;
        FloatRef position = new FloatRef(x);
        drawModules(writer, "1011", position, top, height);
        for (int i = 0; i < chars.length; i++) {
            if (i > 0) {
                drawModules(writer, "01", position, top, height);
            }
            drawModules(writer, pattern(chars[i], parities.charAt(i)), position, top, height);
        }
        writer.write_f();
    }

    private void drawSupplementText(PageWriter writer, char[] chars, float x) {
        writer.setTextMode();
        writer.setFont(Font.getCourierBold(), computeFontSize());
        writer.write_Tm(x, y + computeFontSize() * 0.75f);
        writer.write_Tj_(chars, 0, chars.length, false);
    }

    private void drawModules(PageWriter writer, String modules, FloatRef position, float top, float height) {
        for (int i = 0; i < modules.length(); i++) {
            if (modules.charAt(i) == '1') {
                writer.write_re(position.value, top, xDimension, height);
            }
            position.value += xDimension;
        }
    }

    // set: 'O' odd (A), 'E' even (B), 'R' right-hand (C).
    private static String pattern(char digit, char set) {
        String odd = leftOdd[digit - '0'];
        char[] modules = new char[7];
        for (int i = 0; i < 7; i++) {
            char m = odd.charAt(set == 'E' ? 6 - i : i);
            modules[i] = set == 'O' ? m : (m == '1' ? '0' : '1');
        }
        return new String(modules);
    }
}
