/*
 * Checks the balance arithmetic of Invoice and how it builds its client source text.
 */
package com.example.demo.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class InvoiceTest {

    @Test
    void clientOwesFeesVatAndExpensesLessPayments() {
        Invoice account = new Invoice();
        account.setAmounts(1000, 200, 500);
        account.setVatTotal(140);
        account.setCardPayment(50);
        // 1000 fees + 200 expenses + 140 VAT − 500 paid gives 840; the 50 card payment does not
        // lower this balance, and the 750 unpaid fees are 1000 less the 250 paid amount.
        assertEquals(840, account.getBalanceDue(), 1e-9);
        assertEquals(0, account.getOverpayment(), 1e-9);
        assertEquals(250, account.getPaidAmount(), 1e-9);
        assertEquals(750, account.getUnpaidFees(), 1e-9);
    }

    @Test
    void paymentsBeyondWhatIsOwedBecomeTheClientsBalance() {
        Invoice account = new Invoice();
        account.setAmounts(1000, 200, 1500);
        assertEquals(0, account.getBalanceDue(), 1e-9);
        // 1500 paid against 1200 owed leaves no balance due and an overpayment of 300.
        assertEquals(300, account.getOverpayment(), 1e-9);
    }

    @Test
    void externalSourceIsNamedOnlyForExternalClients() {
        Invoice account = new Invoice();
        account.setSource("مصدر خارجي");
        account.setExternalSource("مكتب الشريك");
        // The external source is appended after " - " only while the source is the external one;
        // any other source is returned alone.
        assertEquals("مصدر خارجي - مكتب الشريك", account.getClientSource());
        account.setSource("موكل مكتب");
        assertEquals("موكل مكتب", account.getClientSource());
    }
}
