/*
 * Stands in for the iText API (com.itextpdf.kernel.events.PdfDocumentEvent); the work is handed
 * to OpenPDF (com.github.librepdf:openpdf 2.0.5). PdfDocument builds one at the end of each page.
 */
package com.itextpdf.kernel.events;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfPage;

public class PdfDocumentEvent extends Event {
    private final PdfDocument document;
    private final PdfPage page;

    /** Made by PdfDocument for the page that just ended. */
    public PdfDocumentEvent(PdfDocument document, PdfPage page) {
        this.document = document;
        this.page = page;
    }

    public PdfDocument getDocument() {
        return document;
    }

    public PdfPage getPage() {
        return page;
    }
}
