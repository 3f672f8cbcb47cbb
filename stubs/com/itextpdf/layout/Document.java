/*
 * Stands in for the iText API (com.itextpdf.layout.Document); the work is handed to OpenPDF
 * (com.github.librepdf:openpdf 2.0.5): a com.lowagie.text.Document that takes the converted
 * elements. It opens on the first add, so margins, metadata and page handlers set after
 * construction already apply to the first page.
 */
package com.itextpdf.layout;

import com.itextpdf.kernel.font.PdfFont;
import com.itextpdf.kernel.geom.PageSize;
import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.layout.element.AreaBreak;
import com.itextpdf.layout.element.IBlockElement;
import com.itextpdf.layout.element.Image;
import com.itextpdf.layout.element.OpenPdfLayout;
import com.itextpdf.layout.properties.TextAlignment;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;

public class Document implements AutoCloseable {
    private final PdfDocument pdfDocument;
    private final com.lowagie.text.Document document;
    private PdfFont font;
    private TextAlignment textAlignment;
    private boolean opened;

    public Document(PdfDocument pdfDocument, PageSize pageSize) {
        this(pdfDocument, pageSize, true);
    }

    /** OpenPDF writes each page when it is full, whatever immediateFlush says. */
    public Document(PdfDocument pdfDocument, PageSize pageSize, boolean immediateFlush) {
        this.pdfDocument = pdfDocument;
        this.document = new com.lowagie.text.Document(
                new com.lowagie.text.Rectangle(pageSize.getWidth(), pageSize.getTop()), 36, 36, 36, 36);
    }

    /** Note the order: top, right, bottom, left. */
    public void setMargins(float top, float right, float bottom, float left) {
        document.setMargins(left, right, top, bottom);
    }

    /** The font of paragraphs that set none. */
    public Document setFont(PdfFont font) {
        this.font = font;
        return this;
    }

    /** The alignment of paragraphs that set none and are not in a cell that does. */
    public Document setTextAlignment(TextAlignment textAlignment) {
        this.textAlignment = textAlignment;
        return this;
    }

    public Document add(IBlockElement element) {
        float width = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
        put(OpenPdfLayout.toElement(element, new OpenPdfLayout.Style(font, textAlignment), width));
        return this;
    }

    public Document add(Image image) {
        float width = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
        put(OpenPdfLayout.toImage(image, width, null));
        return this;
    }

    public Document add(AreaBreak pageBreak) {
        open();
        document.newPage();
        return this;
    }

    private void put(Element element) {
        open();
        try {
            document.add(element);
        } catch (DocumentException e) {
            throw new ExceptionConverter(e);
        }
    }

    private void open() {
        if (!opened) {
            opened = true;
            pdfDocument.open(document);
        }
    }

    /** Finishes the PDF; a document that got no content still gets one empty page. */
    @Override
    public void close() {
        if (!opened) {
            put(new com.lowagie.text.Paragraph(" "));
        }
        if (document.isOpen()) {
            document.close();
        }
    }
}
