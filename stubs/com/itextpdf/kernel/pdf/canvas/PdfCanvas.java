/*
 * Stands in for the iText API (com.itextpdf.kernel.pdf.canvas.PdfCanvas); the work is handed to
 * OpenPDF (com.github.librepdf:openpdf 2.0.5): each call goes to the page's PdfContentByte.
 */
package com.itextpdf.kernel.pdf.canvas;

import com.itextpdf.kernel.colors.DeviceRgb;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;
import com.lowagie.text.pdf.PdfContentByte;

public class PdfCanvas {
    private final PdfContentByte content;

    public PdfCanvas(PdfContentByte content, PdfPage.Resources resources, PdfDocument document) {
        this.content = content;
    }

    /** The OpenPDF canvas, used by the layout Canvas. */
    public PdfContentByte getContentByte() {
        return content;
    }

    public PdfCanvas saveState() {
        content.saveState();
        return this;
    }

    public PdfCanvas restoreState() {
        content.restoreState();
        return this;
    }

    public PdfCanvas setStrokeColor(DeviceRgb color) {
        content.setColorStroke(color);
        return this;
    }

    public PdfCanvas setLineWidth(float width) {
        content.setLineWidth(width);
        return this;
    }

    public PdfCanvas moveTo(double x, double y) {
        content.moveTo((float) x, (float) y);
        return this;
    }

    public PdfCanvas lineTo(double x, double y) {
        content.lineTo((float) x, (float) y);
        return this;
    }

    public PdfCanvas stroke() {
        content.stroke();
        return this;
    }
}
