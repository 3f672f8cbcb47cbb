/*
 * Stands in for the iText API (com.itextpdf.kernel.font.PdfFont); the work is handed to OpenPDF
 * (com.github.librepdf:openpdf 2.0.5). It wraps an OpenPDF BaseFont; size, colour and bold are
 * applied when text is drawn. Text is drawn exactly as given: the callers shape and reorder
 * Arabic themselves, so no bidi or glyph layout is done here.
 */
package com.itextpdf.kernel.font;

import com.lowagie.text.pdf.BaseFont;

public class PdfFont {
    private final BaseFont baseFont;

    PdfFont(BaseFont baseFont) {
        this.baseFont = baseFont;
    }

    /** The OpenPDF font, read by the layout stand-ins. */
    public BaseFont getBaseFont() {
        return baseFont;
    }
}
