/*
 * Stands in for the iText API (com.itextpdf.kernel.colors.DeviceRgb); the work is handed to
 * OpenPDF (com.github.librepdf:openpdf 2.0.5), which takes java.awt.Color, so this class is one.
 */
package com.itextpdf.kernel.colors;

public class DeviceRgb extends java.awt.Color {
    /** Components from 0 to 255. */
    public DeviceRgb(int r, int g, int b) {
        super(r, g, b);
    }
}
