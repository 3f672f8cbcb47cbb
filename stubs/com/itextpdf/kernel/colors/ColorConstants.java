/*
 * Stands in for the iText API (com.itextpdf.kernel.colors.ColorConstants); the work is handed to
 * OpenPDF (com.github.librepdf:openpdf 2.0.5). Only the colours the callers use.
 */
package com.itextpdf.kernel.colors;

public final class ColorConstants {
    public static final DeviceRgb WHITE = new DeviceRgb(255, 255, 255);
    public static final DeviceRgb BLACK = new DeviceRgb(0, 0, 0);

    private ColorConstants() {
    }
}
