/*
 * Stands in for the iText API (com.itextpdf.layout.borders.SolidBorder); the work is handed to
 * OpenPDF (com.github.librepdf:openpdf 2.0.5), which draws it as a cell border or a table frame.
 */
package com.itextpdf.layout.borders;

import com.itextpdf.kernel.colors.DeviceRgb;

public class SolidBorder extends Border {
    public SolidBorder(DeviceRgb color, float width) {
        super(color, width);
    }
}
