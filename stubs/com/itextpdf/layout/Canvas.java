/*
 * Stands in for the iText API (com.itextpdf.layout.Canvas); the work is handed to OpenPDF
 * (com.github.librepdf:openpdf 2.0.5): text and images are drawn at fixed places on a page
 * canvas (a PdfContentByte) with ColumnText and addImage.
 */
package com.itextpdf.layout;

import com.itextpdf.kernel.geom.Rectangle;
import com.itextpdf.kernel.pdf.canvas.PdfCanvas;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.OpenPdfLayout;
import com.itextpdf.layout.element.Paragraph;
import com.itextpdf.layout.properties.TextAlignment;
import com.lowagie.text.pdf.PdfContentByte;

public class Canvas implements AutoCloseable {
    private final PdfContentByte content;

    public Canvas(PdfCanvas canvas, Rectangle area) {
        this.content = canvas.getContentByte();
    }

    /** One line of the paragraph's text, its baseline at y; x is its left, centre or right end. */
    public Canvas showTextAligned(Paragraph paragraph, float x, float y, TextAlignment alignment) {
        OpenPdfLayout.showTextAligned(content, paragraph, x, y, alignment);
        return this;
    }

    /** An image at the position given by its setFixedPosition. */
    public Canvas add(Image image) {
        OpenPdfLayout.drawImage(content, image);
        return this;
    }

    /** Drawing is direct; nothing is left to finish. */
    @Override
    public void close() {
    }
}
