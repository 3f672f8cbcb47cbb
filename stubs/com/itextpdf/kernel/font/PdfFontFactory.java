/*
 * Stands in for the iText API (com.itextpdf.kernel.font.PdfFontFactory); the work is handed to
 * OpenPDF (com.github.librepdf:openpdf 2.0.5) through BaseFont.createFont. Every failure comes out
 * as an IOException, which is what the callers catch to try their next font.
 */
package com.itextpdf.kernel.font;

import com.lowagie.text.pdf.BaseFont;

import java.io.IOException;

public final class PdfFontFactory {
    public enum EmbeddingStrategy { FORCE_EMBEDDED, PREFER_EMBEDDED, PREFER_NOT_EMBEDDED }

    private PdfFontFactory() {
    }

    /**
     * A TrueType font from its bytes. The name only tells OpenPDF the font type; caching is off so
     * that different byte arrays (regular, bold) never share an entry.
     */
    public static PdfFont createFont(byte[] fontProgram, String encoding, EmbeddingStrategy embedding)
            throws IOException {
        try {
            return new PdfFont(BaseFont.createFont("font.ttf", encoding,
                    embedding != EmbeddingStrategy.PREFER_NOT_EMBEDDED, false, fontProgram, null));
        } catch (Exception e) {
            throw new IOException("Font could not be read: " + e.getMessage(), e);
        }
    }

    /**
     * A font by name. The name must be one of the 14 standard PDF fonts (such as Helvetica), which
     * is used with its single-byte encoding and not embedded. Any other name (Arial) gives an
     * IOException.
     */
    public static PdfFont createFont(String fontName, String encoding, EmbeddingStrategy embedding)
            throws IOException {
        try {
            return new PdfFont(BaseFont.createFont(fontName, BaseFont.WINANSI, BaseFont.NOT_EMBEDDED));
        } catch (Exception e) {
            throw new IOException("Font not available: " + fontName, e);
        }
    }
}
