/*
 * Stands in for the iText API (com.itextpdf.kernel.geom.Rectangle); the work is handed to OpenPDF
 * (com.github.librepdf:openpdf 2.0.5). A page box in points.
 */
package com.itextpdf.kernel.geom;

public class Rectangle {
    private final float x;
    private final float y;
    private final float width;
    private final float height;

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public float getTop() {
        return y + height;
    }

    public float getWidth() {
        return width;
    }
}
