/*
 * Writes a company invoice for one fee item and reads it back.
 */
package com.example.demo.pdfgeneratorguide;

import static com.example.demo.utilities.PdfTestSupport.pages;
import static com.example.demo.utilities.PdfTestSupport.shaped;
import static com.example.demo.utilities.PdfTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.CompanyFeeItem;
import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompanyInvoicePdfGeneratorTest {

    @Test
    void invoiceShowsCompanyClientAndAmount(@TempDir Path dir) throws Exception {
        ClientFeeRecord record = new ClientFeeRecord(7, "شركة الأفق", "تأسيس شركة", "سالم العلي", 2000, 500, "$");
        CompanyFeeItem item = new CompanyFeeItem();
        item.setAmount(2000);
        item.setDescription("رسوم التأسيس");
        item.setItemDate(LocalDate.of(2024, 3, 5));
        // The PDF is written into a JUnit temporary directory, which is removed after the test.
        File pdf = dir.resolve("company.pdf").toFile();

        // The whole invoice for this one fee item must fit on a single page.
        CompanyInvoicePdfGenerator.generateInvoice(pdf, record, List.of(item));

        assertEquals(1, pages(pdf));
        String text = text(pdf);
        // Arabic names are compared through shaped(...) rather than as typed, and the full
        // extracted text is the failure message, so a mismatch shows what was read.
        assertTrue(text.contains(shaped("شركة الأفق")), text);
        assertTrue(text.contains(shaped("سالم العلي")));
        // The amount may be printed with or without a thousands separator, so both forms of 2000
        // are accepted.
        assertTrue(text.contains("2000.00") || text.contains("2,000.00"));
    }
}
