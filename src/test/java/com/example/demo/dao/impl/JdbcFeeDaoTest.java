/*
 * Checks JdbcFeeDao's trust-fund refunds on a fresh database: deleting a company expense leaves a
 * lawsuit expense with the same id, and the withdrawal it took from its fund, alone.
 */
package com.example.demo.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.demo.FeesTestSupport;
import com.example.demo.model.Mandate;
import com.example.demo.service.FreshDatabase;

import java.time.LocalDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JdbcFeeDaoTest {

    /**
     * One DAO instance serves every test in the class, against the database opened once in setUp
     * and closed in tearDown.
     */
    private static final JdbcFeeDao fees = new JdbcFeeDao();

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FeesTestSupport.seedLawsuitAndCompany();
        // Fund 1 belongs to lawsuit 1 and starts with 1000 remaining, so a 300 lawsuit expense
        // drawn from it should leave exactly 700.
        FreshDatabase.exec("INSERT INTO expense_trust_funds(fund_id, record_type, lawsuit_id, client_id, initial_amount, remaining_amount) "
                + "VALUES(1, 'LAWSUIT', 1, 1, 1000, 1000)");
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    /**
     * Builds an expense for client 1 on a fixed date; the fund id goes in through setPhaseId and
     * the category through setScope.
     */
    private static Mandate expense(Mandate.MandateType type, String category, int fundId, double amount) {
        Mandate e = new Mandate();
        e.setType(type);
        e.setClientId(1);
        e.setDescription("رسوم");
        e.setAmount(amount);
        e.setDate(LocalDate.of(2024, 5, 1));
        e.setScope(category);
        e.setPhaseId(fundId);
        return e;
    }

    @Test
    void deletingACompanyExpenseKeepsTheTrustDrawOfTheLawsuitExpenseWithTheSameId() throws Exception {
        int lawsuitExpense = fees.addExpense(expense(Mandate.MandateType.LAWSUIT, "قضائي", 1, 300));
        int companyExpense = fees.addExpense(expense(Mandate.MandateType.COMPANY, "إداري", 0, 50));
        // Both inserts must get the same id, so that deleting the company row could touch the
        // lawsuit row's trust records.
        assertEquals(lawsuitExpense, companyExpense);
        assertEquals(700, FeesTestSupport.number("SELECT remaining_amount FROM expense_trust_funds WHERE fund_id = 1"), 0.001);

        fees.deleteExpense(companyExpense, Mandate.MandateType.COMPANY);

        // Still 700 (1000 − 300) after the delete: removing the company expense must neither
        // refund the fund nor drop the one trust transaction linked to the lawsuit expense id.
        assertEquals(700, FeesTestSupport.number("SELECT remaining_amount FROM expense_trust_funds WHERE fund_id = 1"), 0.001);
        assertEquals(1, FeesTestSupport.number("SELECT COUNT(*) FROM expense_trust_transactions WHERE linked_expense_id = " + lawsuitExpense), 0.001);
    }
}
