/*
 * Stands in for the iText API (com.itextpdf.kernel.pdf.canvas.draw.SolidLine); the work is handed
 * to OpenPDF (com.github.librepdf:openpdf 2.0.5). It holds the line width a LineSeparator draws.
 */
package com.itextpdf.kernel.pdf.canvas.draw;

public class SolidLine {
    private final float lineWidth;

    public SolidLine(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public float getLineWidth() {
        return lineWidth;
    }
}
