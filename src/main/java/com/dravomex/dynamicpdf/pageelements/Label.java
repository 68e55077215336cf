package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Color;
import com.dravomex.dynamicpdf.Font;
import com.dravomex.dynamicpdf.RgbColor;
import com.dravomex.dynamicpdf.io.PageWriter;

/**
 * A line of text at the top-left of its box. The text is neither wrapped nor clipped.
 */
public class Label extends TaggablePageElement {

    private final String text;
    private final float x, y, width, height;
    private final Font font;
    private final float fontSize;
    private final Color color;

    public Label(String text, float x, float y, float width, float height, Font font, float fontSize) {
        this(text, x, y, width, height, font, fontSize, new RgbColor(0f, 0f, 0f));
    }

    public Label(String text, float x, float y, float width, float height, Font font, float fontSize,
            Color color) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.fontSize = fontSize;
        this.color = color;
    }

    @Override
    public void draw(PageWriter writer) {
        writer.setTextMode();
        writer.setFillColor(color);
        writer.setFont(font, fontSize);
        // The baseline lies about one ascent (0.8 em) below the top of the box.
        writer.write_Tm(x, y + fontSize * 0.8f);
        char[] chars = text.toCharArray();
        writer.write_Tj_(chars, 0, chars.length, false);
    }
}
