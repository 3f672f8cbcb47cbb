/*
 * Writes a lawsuit invoice through the guide generator and reads it back.
 */
package com.example.demo.pdfgeneratorguide;

import static com.example.demo.utilities.PdfTestSupport.pages;
import static com.example.demo.utilities.PdfTestSupport.shaped;
import static com.example.demo.utilities.PdfTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.FeeItem;
import com.example.demo.model.LawsuitFeeAccount;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LawsuitInvoiceGeneratorTest {

    @Test
    void invoiceShowsClientCaseAndFees(@TempDir Path dir) throws Exception {
        FeeItem fee = new FeeItem();
        fee.setAmount(1000);
        fee.setDescription("أتعاب المرافعة");
        LawsuitFeeAccount lawsuit = new LawsuitFeeAccount();
        lawsuit.setLawsuitId(42);
        lawsuit.setClientName("شركة النيل");
        lawsuit.setCaseNumber("CN-314");
        // The fee is both set on the account and passed as the item list to save; the second test
        // passes it only in the list.
        lawsuit.setFeeItems(List.of(fee));
        File pdf = dir.resolve("invoice.pdf").toFile();

        // The invoice is written straight to the temporary file, and its page count and text are
        // then read back from that file.
        LawsuitInvoiceGenerator.save(pdf, lawsuit, List.of(fee));

        assertEquals(1, pages(pdf));
        String text = text(pdf);
        // The client name is matched through shaped(...), while the case number and the 1000.00
        // amount, both in Latin characters, are matched as raw text.
        assertTrue(text.contains(shaped("شركة النيل")), text);
        assertTrue(text.contains("CN-314"));
        assertTrue(text.contains("1000.00"));
    }

    @Test
    void caseLineShowsTheCaseYearNotTheCaseType(@TempDir Path dir) throws Exception {
        FeeItem fee = new FeeItem();
        fee.setAmount(1000);
        LawsuitFeeAccount lawsuit = new LawsuitFeeAccount();
        lawsuit.setCaseNumber("CN-314");
        lawsuit.setCaseYear(2023);
        lawsuit.setCaseSubject("مطالبة مالية");
        lawsuit.setCaseType("مدني");
        File pdf = dir.resolve("invoice.pdf").toFile();

        LawsuitInvoiceGenerator.save(pdf, lawsuit, List.of(fee));

        String text = text(pdf);
        // The case line pairs the case number with the case year, as "CN-314 / 2023".
        assertTrue(text.contains("CN-314 / 2023"), text);
        // The case type is set on the account but must not appear anywhere in the text.
        assertFalse(text.contains(shaped("مدني")), text);
    }
}
