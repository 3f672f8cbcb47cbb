/*
 * Stands in for the iText API (com.itextpdf.io.image.ImageData); the work is handed to OpenPDF
 * (com.github.librepdf:openpdf 2.0.5). It keeps the encoded image bytes; each use makes a fresh
 * OpenPDF image from them.
 */
package com.itextpdf.io.image;

public class ImageData {
    private final byte[] data;

    ImageData(byte[] data) {
        this.data = data;
    }

    /** The encoded bytes (PNG, JPEG, ...), read by the layout stand-ins. */
    public byte[] getData() {
        return data;
    }
}
