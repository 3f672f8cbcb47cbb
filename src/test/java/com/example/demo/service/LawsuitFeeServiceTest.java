/*
 * Fees a lawsuit accrues: a collection receipt earns the collection percentage only once the
 * lawsuit is won or in execution, and the collected amount is added to the agreement; winning
 * books a contingent fixed fee once, and the same state again books nothing.
 */
package com.example.demo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.demo.dao.impl.JdbcFeeDao;
import com.example.demo.model.Agreement;
import com.example.demo.model.ContingentFixedFee;
import com.example.demo.model.FeeRule;
import com.example.demo.model.FeeType;
import com.example.demo.model.CollectionReceipt;
import com.example.demo.model.LawsuitStatus;

import java.time.LocalDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LawsuitFeeServiceTest {

    private final LawsuitFeeService service = new LawsuitFeeService();
    private final JdbcFeeDao dao = new JdbcFeeDao();

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        // One client and two lawsuits, one for each test, so the fee totals checked for lawsuit 1
        // and lawsuit 2 never mix.
        FreshDatabase.exec(
                "INSERT INTO clients(id, name) VALUES(1, 'أحمد علي')",
                "INSERT INTO lawsuits(id, client_id, case_number) VALUES(1, 1, '15/2024')",
                "INSERT INTO lawsuits(id, client_id, case_number) VALUES(2, 1, '16/2024')");
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    @Test
    void collectionEarnsItsPercentageOnlyAfterTheLawsuitIsWon() throws Exception {
        // A success-percentage agreement at 10% for lawsuit 1, saved before any state change.
        Agreement agreement = agreement(1, FeeType.SUCCESS_PERCENTAGE);
        FeeRule rule = new FeeRule();
        rule.setPercentage(10);
        rule.setDescription("COLLECTION");
        agreement.setSuccessPercentageFee(rule);
        dao.saveFeeAgreement(agreement);

        // Before the lawsuit is won, a 5000 receipt earns 0 fee.
        assertEquals(0, service.collectFees(1, receipt(5000)), 0.001);
        service.changeFinancialState(1, LawsuitStatus.WON, null);
        // After the lawsuit is marked WON, the same receipt earns 10% of 5000 = 500.
        assertEquals(500, service.collectFees(1, receipt(5000)), 0.001);
        // The agreement's hourlyRate field holds the collected amount; it is 5000 after two
        // receipts of 5000, so only the receipt counted after the win was added.
        assertEquals(5000, dao.getFeeAgreementById(agreement.getAgreementId()).getSuccessPercentageFee().getHourlyRate(), 0.001);
        // The lawsuit's fee total is 500, so the earlier zero result booked no fee row.
        assertEquals(500, dao.getTotalFeesForLawsuit(1), 0.001);
    }

    @Test
    void winningBooksAContingentFeeOnce() throws Exception {
        Agreement agreement = agreement(2, FeeType.CONTINGENT_FIXED);
        ContingentFixedFee fixed = new ContingentFixedFee();
        fixed.setAmount(3000);
        fixed.setTerms("كسب الدعوى");
        agreement.setContingentFixedFee(fixed);
        dao.saveFeeAgreement(agreement);

        // Setting WON twice books the 3000 fixed fee only once, and the stored financial state
        // reads back as WON.
        service.changeFinancialState(2, LawsuitStatus.WON, "حكم");
        service.changeFinancialState(2, LawsuitStatus.WON, "حكم");
        assertEquals(3000, dao.getTotalFeesForLawsuit(2), 0.001);
        assertEquals(LawsuitStatus.WON, dao.getLawsuitFinancialState(2).getStatus());
    }

    /**
     * Fills the agreement fields shared by both tests; the caller sets the fee details that depend
     * on the type.
     */
    private static Agreement agreement(int lawsuitId, FeeType type) {
        Agreement a = new Agreement();
        a.setTitle("LAWSUIT");
        a.setLawsuitId(lawsuitId);
        a.setClientId(1);
        a.setStatus("سارية");
        a.setFeeType(type);
        return a;
    }

    /**
     * Every receipt is for lawsuit 1 and dated today; only the amount varies.
     */
    private static CollectionReceipt receipt(double amount) {
        CollectionReceipt r = new CollectionReceipt();
        r.setLawsuitId(1);
        r.setAmount(amount);
        r.setDate(LocalDate.now());
        return r;
    }
}
