/*
 * Stands in for the iText API (com.itextpdf.io.image.ImageDataFactory); the work is handed to
 * OpenPDF (com.github.librepdf:openpdf 2.0.5). The bytes are decoded once here, so unreadable
 * image data fails at create time with an unchecked exception.
 */
package com.itextpdf.io.image;

import com.lowagie.text.ExceptionConverter;

public final class ImageDataFactory {
    private ImageDataFactory() {
    }

    public static ImageData create(byte[] bytes) {
        try {
            com.lowagie.text.Image.getInstance(bytes);
        } catch (Exception e) {
            throw new ExceptionConverter(e);
        }
        return new ImageData(bytes);
    }
}
