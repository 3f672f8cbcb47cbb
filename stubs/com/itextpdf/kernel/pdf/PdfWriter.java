/*
 * Stands in for the iText API (com.itextpdf.kernel.pdf.PdfWriter); the work is handed to OpenPDF
 * (com.github.librepdf:openpdf 2.0.5). It only opens the target file; PdfDocument hands the
 * stream to OpenPDF's writer or stamper.
 */
package com.itextpdf.kernel.pdf;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PdfWriter implements AutoCloseable {
    final OutputStream out;

    public PdfWriter(File file) throws IOException {
        out = new BufferedOutputStream(new FileOutputStream(file));
    }

    /** OpenPDF closes the stream with the document; closing again does nothing. */
    @Override
    public void close() throws IOException {
        out.close();
    }
}
