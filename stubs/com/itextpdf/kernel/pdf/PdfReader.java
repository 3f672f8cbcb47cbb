/*
 * Stands in for the iText API (com.itextpdf.kernel.pdf.PdfReader); the work is handed to OpenPDF
 * (com.github.librepdf:openpdf 2.0.5): it reads a finished PDF for PdfDocument's stamping mode.
 */
package com.itextpdf.kernel.pdf;

import java.io.IOException;
import java.io.InputStream;

public class PdfReader implements AutoCloseable {
    final com.lowagie.text.pdf.PdfReader reader;

    public PdfReader(InputStream in) throws IOException {
        reader = new com.lowagie.text.pdf.PdfReader(in);
    }

    @Override
    public void close() {
        reader.close();
    }
}
