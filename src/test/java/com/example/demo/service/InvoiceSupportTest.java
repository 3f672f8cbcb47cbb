/*
 * Invoice numbering: numbers run per year as INV-YYYY-NNNNN, an unchanged invoice is reprinted
 * under its number, a changed one gets the next number, and a cancelled number is never reused.
 */
package com.example.demo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs on a fresh database, so the first invoice number of the current year starts at sequence 1.
 */
class InvoiceSupportTest {

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    @Test
    void numbersAreReprintedWhenUnchangedAndNeverReused() throws Exception {
        int year = LocalDate.now().getYear();
        // The first issue for lawsuit 7 takes sequence 1 of this year.
        String first = InvoiceSupport.issueInvoiceWithAudit("LAWSUIT", 7, "1:100000:-1:|", 1000, 140, 1140, null);
        assertEquals(InvoiceSupport.formatInvoiceNumber(year, 1), first);
        // A total that differs only in the third decimal still counts as unchanged, so the same
        // number comes back rather than a new one.
        assertEquals(first, InvoiceSupport.issueInvoiceWithAudit("LAWSUIT", 7, "1:100000:-1:|", 1000, 140, 1140.004, null));

        // A tax of 150 instead of 140 is a change, so the invoice gets the next number, sequence
        // 2.
        String changed = InvoiceSupport.issueInvoiceWithAudit("LAWSUIT", 7, "1:100000:-1:|", 1000, 150, 1150, null);
        assertEquals(InvoiceSupport.formatInvoiceNumber(year, 2), changed);

        // Two invoices exist, so two cancellations succeed and the third finds nothing and returns
        // false.
        assertTrue(InvoiceSupport.cancelLatestInvoice("LAWSUIT", 7, null));
        assertTrue(InvoiceSupport.cancelLatestInvoice("LAWSUIT", 7, null));
        assertFalse(InvoiceSupport.cancelLatestInvoice("LAWSUIT", 7, null));
        // After both are cancelled, the next issue takes sequence 3, not 1 or 2: cancelled numbers
        // are not handed out again.
        assertEquals(InvoiceSupport.formatInvoiceNumber(year, 3),
                InvoiceSupport.issueInvoiceWithAudit("LAWSUIT", 7, "1:100000:-1:|", 1000, 140, 1140, null));
    }
}
