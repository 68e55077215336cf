package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.io.PageWriter;

/**
 * A PNG or JPEG image, one point per pixel times the scale.
 */
public class Image extends TaggablePageElement {

    private final ImageData data;
    private final float x, y, scale;

    public Image(byte[] data, float x, float y, float scale) {
        this.data = new ImageData(data);
        this.x = x;
        this.y = y;
        this.scale = scale;
    }

    @Override
    public void draw(PageWriter writer) {
        writer.drawXObject(data, x, y, data.getWidth() * scale, data.getHeight() * scale);
    }
}
