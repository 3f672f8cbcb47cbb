/*
 * Writes a lawsuit invoice through the exporter, which first issues an invoice number in the
 * database, and reads it back.
 */
package com.example.demo.utilities;

import static com.example.demo.utilities.PdfTestSupport.pages;
import static com.example.demo.utilities.PdfTestSupport.shaped;
import static com.example.demo.utilities.PdfTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.LawsuitFeeAccount;
import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InvoicePdfExporterTest {

    @Test
    void invoiceShowsClientCaseAndFees(@TempDir Path dir) throws Exception {
        // Each test sets up the folders and the schema itself; both need the schema before
        // generatePdf runs.
        AppPaths.ensureDirectories();
        DatabaseManager.initializeSchema();
        File pdf = dir.resolve("invoice.pdf").toFile();

        // The lawsuit and the fees are LawsuitInvoicePdfTest's samples, so the client name,
        // "CN-314" and the fee description expected below are the values set there.
        InvoicePdfExporter.generatePdf(pdf, LawsuitInvoicePdfTest.sampleLawsuit(), LawsuitInvoicePdfTest.sampleFees());

        assertEquals(1, pages(pdf));
        String text = text(pdf);
        assertTrue(text.contains(shaped("شركة النيل")), text);
        assertTrue(text.contains("CN-314"));
        assertTrue(text.contains(shaped("أتعاب المرافعة")));
    }

    @Test
    void caseLineShowsTheCaseYearNotTheCaseType(@TempDir Path dir) throws Exception {
        AppPaths.ensureDirectories();
        DatabaseManager.initializeSchema();
        LawsuitFeeAccount lawsuit = LawsuitInvoicePdfTest.sampleLawsuit();
        // Both the year and the type are set so the test can tell which one the case line uses:
        // the line must read "CN-314 / 2023", and the type must not appear anywhere in the text.
        lawsuit.setCaseYear(2023);
        lawsuit.setCaseType("مدني");
        File pdf = dir.resolve("invoice.pdf").toFile();

        InvoicePdfExporter.generatePdf(pdf, lawsuit, LawsuitInvoicePdfTest.sampleFees());

        String text = text(pdf);
        assertTrue(text.contains("CN-314 / 2023"), text);
        assertFalse(text.contains(shaped("مدني")), text);
    }
}
