/*
 * Stands in for the iText API (com.itextpdf.kernel.pdf.PdfPage); the work is handed to OpenPDF
 * (com.github.librepdf:openpdf 2.0.5). A page knows its number, its size and the two OpenPDF
 * canvases: the one under the page content ("before") and the one over it ("after").
 */
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.geom.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;

public class PdfPage {
    final int number;
    private final Rectangle pageSize;
    private final PdfContentByte under;
    private final PdfContentByte over;

    PdfPage(int number, com.lowagie.text.Rectangle size, PdfContentByte under, PdfContentByte over) {
        this.number = number;
        this.pageSize = new Rectangle(size.getLeft(), size.getBottom(), size.getWidth(), size.getHeight());
        this.under = under;
        this.over = over;
    }

    public Rectangle getPageSize() {
        return pageSize;
    }

    /** Drawing here lies under the page content. */
    public PdfContentByte newContentStreamBefore() {
        return under;
    }

    /** Drawing here lies over the page content. */
    public PdfContentByte newContentStreamAfter() {
        return over;
    }

    public Resources getResources() {
        return Resources.PAGE;
    }

    /** OpenPDF keeps the page resources itself; this only fills the PdfCanvas argument. */
    public static final class Resources {
        static final Resources PAGE = new Resources();

        private Resources() {
        }
    }
}
