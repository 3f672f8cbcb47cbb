/*
 * Shared by the PDF tests: reads a written PDF back with OpenPDF (page count, extracted text) and
 * shapes Arabic the way the generators do, since the text in the file is the shaped, visually
 * ordered form.
 */
package com.example.demo.utilities;

import com.ibm.icu.text.ArabicShaping;
import com.ibm.icu.text.Bidi;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.IOException;

public final class PdfTestSupport {
    private PdfTestSupport() {
    }

    public static int pages(File pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf.getPath());
        try {
            return reader.getNumberOfPages();
        } finally {
            reader.close();
        }
    }

    /** The text of all pages, as drawn. */
    public static String text(File pdf) throws IOException {
        PdfReader reader = new PdfReader(pdf.getPath());
        try {
            PdfTextExtractor extractor = new PdfTextExtractor(reader);
            StringBuilder text = new StringBuilder();
            for (int page = 1; page <= reader.getNumberOfPages(); page++) {
                text.append(extractor.getTextFromPage(page)).append('\n');
            }
            return text.toString();
        } finally {
            reader.close();
        }
    }

    /** Arabic as the generators hand it to the PDF: joined forms in right-to-left visual order. */
    public static String shaped(String text) throws Exception {
        String joined = new ArabicShaping(ArabicShaping.LETTERS_SHAPE).shape(text);
        return new Bidi(joined, Bidi.DIRECTION_RIGHT_TO_LEFT).writeReordered(Bidi.DO_MIRRORING);
    }
}
