/*
 * Stands in for the iText API (com.itextpdf.layout.borders.Border); the work is handed to OpenPDF
 * (com.github.librepdf:openpdf 2.0.5). NO_BORDER is null: setBorder(null) and
 * setBorder(NO_BORDER) both mean that no line is drawn.
 */
package com.itextpdf.layout.borders;

import com.itextpdf.kernel.colors.DeviceRgb;

public abstract class Border {
    public static final Border NO_BORDER = null;

    private final DeviceRgb color;
    private final float width;

    protected Border(DeviceRgb color, float width) {
        this.color = color;
        this.width = width;
    }

    public DeviceRgb getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
