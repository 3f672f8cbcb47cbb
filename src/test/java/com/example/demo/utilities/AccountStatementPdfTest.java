/*
 * Exports an account statement for a sample invoice with two ledger entries and reads it back.
 */
package com.example.demo.utilities;

import static com.example.demo.utilities.PdfTestSupport.pages;
import static com.example.demo.utilities.PdfTestSupport.shaped;
import static com.example.demo.utilities.PdfTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.Invoice;
import com.example.demo.model.LedgerEntry;
import java.io.File;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Builds the invoice and ledger in memory only; the test needs no database.
 */
class AccountStatementPdfTest {

    @Test
    void statementShowsClientEntriesAndAmounts() throws Exception {
        Invoice invoice = new Invoice();
        invoice.setType(Invoice.Kind.LAWSUIT);
        invoice.setTitle("CASE-17");
        invoice.setClientName("شركة النيل");
        invoice.setAmounts(1500, 0, 700);
        LocalDate day = LocalDate.of(2024, 3, 5);
        // One fee item of 1500 and one payment of 700, a day apart, so the second entry's date can
        // be found in the output.
        List<LedgerEntry> entries = List.of(
                new LedgerEntry(day, LedgerEntry.TransactionType.FEE_ITEM, "أتعاب المرافعة", 1500, 0),
                new LedgerEntry(day.plusDays(1), LedgerEntry.TransactionType.PAYMENT, "دفعة أولى", 0, 700));

        // export returns the written file's path as a string.
        File pdf = new File(new AccountStatementPdf().export(invoice, entries));

        assertEquals(1, pages(pdf));
        String text = text(pdf);
        // Arabic expectations go through PdfTestSupport.shaped before comparison, and a failure
        // prints the whole extracted text.
        assertTrue(text.contains(shaped("العميل: شركة النيل")), text);
        assertTrue(text.contains(shaped("أتعاب المرافعة")));
        // The second entry's date, day plus one, shows dates are printed as yyyy-MM-dd.
        assertTrue(text.contains("2024-03-06"));
        // The amount is formatted with the application's own plain currency format, so the test
        // does not depend on its grouping or decimals.
        assertTrue(text.contains(CurrencyFormats.getPlainFormat().format(1500)));
    }
}
