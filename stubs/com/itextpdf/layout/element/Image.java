/*
 * Stands in for the iText API (com.itextpdf.layout.element.Image); the work is handed to OpenPDF
 * (com.github.librepdf:openpdf 2.0.5). The size settings are applied to a fresh OpenPDF image at
 * layout time (OpenPdfLayout); an image never comes out wider than the room it is placed in.
 */
package com.itextpdf.layout.element;

import com.itextpdf.io.image.ImageData;
import com.itextpdf.layout.properties.HorizontalAlignment;

public class Image {
    final ImageData data;
    Float width;
    Float height;
    boolean autoScale;
    HorizontalAlignment horizontalAlignment;
    Float fixedX;
    Float fixedY;
    Float fitWidth;
    Float fitHeight;

    public Image(ImageData data) {
        this.data = data;
    }

    public Image setWidth(float width) {
        this.width = width;
        return this;
    }

    public Image setHeight(float height) {
        this.height = height;
        return this;
    }

    /** Keeps the width/height ratio and lets the image shrink to fit its place. */
    public Image setAutoScale(boolean autoScale) {
        this.autoScale = autoScale;
        return this;
    }

    public Image setHorizontalAlignment(HorizontalAlignment horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
        return this;
    }

    /** Lower-left corner in page coordinates, for Canvas.add. */
    public Image setFixedPosition(float x, float y) {
        this.fixedX = x;
        this.fixedY = y;
        return this;
    }

    /** Scales to fit the box, keeping the ratio. */
    public Image scaleToFit(float fitWidth, float fitHeight) {
        this.fitWidth = fitWidth;
        this.fitHeight = fitHeight;
        return this;
    }
}
