/*
 * Stands in for the iText API (com.itextpdf.layout.element.LineSeparator); the work is handed to
 * OpenPDF (com.github.librepdf:openpdf 2.0.5), where it is drawn as the top border of an empty
 * full-width table row.
 */
package com.itextpdf.layout.element;

import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.pdf.canvas.draw.SolidLine;

public class LineSeparator implements IBlockElement {
    final float lineWidth;
    DeviceRgb strokeColor;

    public LineSeparator(SolidLine line) {
        this.lineWidth = line.getLineWidth();
    }

    public LineSeparator setStrokeColor(DeviceRgb strokeColor) {
        this.strokeColor = strokeColor;
        return this;
    }
}
