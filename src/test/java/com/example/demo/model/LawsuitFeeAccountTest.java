/*
 * Checks LawsuitFeeAccount's total, remaining balance and payment status, derived from its fee
 * items and paid amount, and how its display name falls back.
 */
package com.example.demo.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class LawsuitFeeAccountTest {

    private static FeeItem item(double amount) {
        FeeItem f = new FeeItem();
        f.setAmount(amount);
        return f;
    }

    @Test
    void totalsFollowTheFeeLinesAndThePaidAmount() {
        LawsuitFeeAccount fees = new LawsuitFeeAccount();
        fees.setFeeItems(List.of(item(3000), item(2000)));
        fees.setPaidFees(1500);
        // 3000 + 2000 makes a total of 5000; paying 1500 leaves 3500, which reads as partly paid.
        assertEquals(5000, fees.getTotalFees(), 1e-9);
        assertEquals(3500, fees.getRemainingFees(), 1e-9);
        assertTrue(fees.hasBalanceDue());
        assertEquals("مسدد جزئياً", fees.getPaymentStatus());

        // The remainder is shown to the cent and must be payable as shown.
        fees.setPaidFees(1022.22);
        // With a delta of 0, 5000 − 1022.22 must come back as exactly the double 3977.78, with no
        // floating-point residue.
        assertEquals(3977.78, fees.getRemainingFees(), 0);

        fees.setPaidFees(4999.995);
        // Paying 4999.995 leaves 0.005, less than half a cent, and that counts as fully paid.
        assertTrue(fees.isFullyPaid());
        assertEquals("مسدد بالكامل", fees.getPaymentStatus());
    }

    @Test
    void lawsuitWithoutFeeLinesHasNoFees() {
        LawsuitFeeAccount fees = new LawsuitFeeAccount();
        // A null item list is read as having no fees rather than as an error.
        fees.setFeeItems(null);
        assertTrue(fees.hasNoFees());
        assertFalse(fees.hasBalanceDue());
        assertEquals("بدون أتعاب", fees.getPaymentStatus());
    }

    @Test
    void displayNameFallsBackToTheLawsuitId() {
        LawsuitFeeAccount fees = new LawsuitFeeAccount();
        fees.setLawsuitId(7);
        // Without a case number the name is built from the lawsuit id; once a number and a subject
        // are set, they are joined by " - ".
        assertEquals("قضية #7", fees.getCaseDisplayName());
        fees.setCaseNumber("125/2024");
        fees.setCaseSubject("إخلاء");
        assertEquals("125/2024 - إخلاء", fees.getCaseDisplayName());
    }
}
