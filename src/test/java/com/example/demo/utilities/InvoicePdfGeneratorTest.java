/*
 * Writes an invoice for a lawsuit that has no fee rows in the database and reads it back.
 */
package com.example.demo.utilities;

import static com.example.demo.utilities.PdfTestSupport.pages;
import static com.example.demo.utilities.PdfTestSupport.shaped;
import static com.example.demo.utilities.PdfTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.Invoice;
import java.io.File;
import org.junit.jupiter.api.Test;

class InvoicePdfGeneratorTest {

    @Test
    void invoiceShowsClientTitleAndTotals() throws Exception {
        AppPaths.ensureDirectories();
        DatabaseManager.initializeSchema();
        Invoice invoice = new Invoice();
        invoice.setType(Invoice.Kind.LAWSUIT);
        invoice.setNumber(42);
        invoice.setTitle("CN-314");
        invoice.setClientName("شركة النيل");
        // Of the three amounts, only 2500 is checked below, in CurrencyFormats.formatPlain form.
        invoice.setAmounts(2500, 0, 1000);

        // generatePdf takes no target and returns the written file's path as a string, which is
        // wrapped in a File so the result can be read back.
        File pdf = new File(new InvoicePdfGenerator().generatePdf(invoice));

        assertEquals(1, pages(pdf));
        String text = text(pdf);
        assertTrue(text.contains(shaped("شركة النيل")), text);
        assertTrue(text.contains("CN-314"));
        // The formatPlain output is matched without shaping, unlike the client name above.
        assertTrue(text.contains(CurrencyFormats.formatPlain(2500)));
    }
}
