/*
 * Stands in for the iText API (com.itextpdf.kernel.pdf.PdfDocument); the work is handed to OpenPDF
 * (com.github.librepdf:openpdf 2.0.5). Built on a writer alone, it is the target of a layout
 * Document: open() binds OpenPDF's writer to that document, applies the metadata and relays
 * OpenPDF's end-of-page event to the registered handlers. Built on a reader and a writer, it
 * stamps an existing PDF through OpenPDF's PdfStamper.
 */
package com.itextpdf.kernel.pdf;

import com.itextpdf.kernel.events.IEventHandler;
import com.itextpdf.kernel.events.PdfDocumentEvent;
import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfStamper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PdfDocument implements AutoCloseable {
    private final PdfWriter writer;
    private final PdfReader reader;
    private final PdfStamper stamper;
    private final Info info = new Info();
    private final List<IEventHandler> endPageHandlers = new ArrayList<>();
    private com.lowagie.text.Document layoutDocument;
    private boolean closed;

    public PdfDocument(PdfWriter writer) {
        this.writer = writer;
        this.reader = null;
        this.stamper = null;
    }

    /** Stamping mode: the pages of the reader's PDF are copied to the writer, with additions. */
    public PdfDocument(PdfReader reader, PdfWriter writer) throws IOException {
        this.writer = writer;
        this.reader = reader;
        try {
            this.stamper = new PdfStamper(reader.reader, writer.out);
        } catch (DocumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public Info getDocumentInfo() {
        return info;
    }

    /** Only "EndPdfPage" is relayed: the handler runs as each page ends, the first one included. */
    public void addEventHandler(String type, IEventHandler handler) {
        if ("EndPdfPage".equals(type)) {
            endPageHandlers.add(handler);
        }
    }

    public int getPageNumber(PdfPage page) {
        return page.number;
    }

    /** Stamping mode only. */
    public int getNumberOfPages() {
        return reader.reader.getNumberOfPages();
    }

    /** Stamping mode only; pages count from 1. */
    public PdfPage getPage(int pageNumber) {
        return new PdfPage(pageNumber, reader.reader.getPageSize(pageNumber),
                stamper.getUnderContent(pageNumber), stamper.getOverContent(pageNumber));
    }

    /**
     * Called by the layout Document before its first element: binds OpenPDF's writer to it, sets
     * the metadata and the page-event relay, and opens it.
     */
    public void open(com.lowagie.text.Document document) {
        layoutDocument = document;
        com.lowagie.text.pdf.PdfWriter pdfWriter;
        try {
            pdfWriter = com.lowagie.text.pdf.PdfWriter.getInstance(document, writer.out);
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
        pdfWriter.setPageEvent(new PdfPageEventHelper() {
            @Override
            public void onEndPage(com.lowagie.text.pdf.PdfWriter w, com.lowagie.text.Document d) {
                PdfPage page = new PdfPage(w.getPageNumber(), d.getPageSize(),
                        w.getDirectContentUnder(), w.getDirectContent());
                for (IEventHandler handler : endPageHandlers) {
                    handler.handleEvent(new PdfDocumentEvent(PdfDocument.this, page));
                }
            }
        });
        if (info.title != null) document.addTitle(info.title);
        if (info.author != null) document.addAuthor(info.author);
        if (info.creator != null) document.addCreator(info.creator);
        document.open();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        if (stamper != null) {
            try {
                stamper.close();
            } catch (DocumentException e) {
                throw new IOException(e.getMessage(), e);
            }
        } else if (layoutDocument != null && layoutDocument.isOpen()) {
            layoutDocument.close();
        }
    }

    /** The document metadata; applied when the layout document opens. */
    public static final class Info {
        private String title;
        private String author;
        private String creator;

        private Info() {
        }

        public Info setTitle(String title) {
            this.title = title;
            return this;
        }

        public Info setAuthor(String author) {
            this.author = author;
            return this;
        }

        public Info setCreator(String creator) {
            this.creator = creator;
            return this;
        }
    }
}
