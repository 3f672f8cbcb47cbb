/*
 * What an agreement earns: hourly fees count billable time only and stop at the agreed cap; a
 * success percentage on judgment is due only once the lawsuit is won; a contingent fixed fee is
 * due on settlement.
 */
package com.example.demo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.Agreement;
import com.example.demo.model.ContingentFixedFee;
import com.example.demo.model.AgreementTerms;
import com.example.demo.model.FeeRule;
import com.example.demo.model.FeeType;
import com.example.demo.model.LawsuitStatus;
import com.example.demo.model.Ledger;
import com.example.demo.model.SuccessFee;
import com.example.demo.model.TimeEntry;

import org.junit.jupiter.api.Test;

class AgreementFeeCalculatorTest {

    private final AgreementFeeCalculator calculator = new AgreementFeeCalculator();

    @Test
    void hourlyFeeCountsBillableTimeAndStopsAtTheCap() {
        // The hourly terms ride on a SuccessFee: setBaseAmount holds the hourly rate and
        // setRecoveredAmount the cap, as the results below show.
        Agreement hourly = new Agreement();
        hourly.setFeeType(FeeType.HOURLY);
        SuccessFee terms = new SuccessFee();
        terms.setBaseAmount(200);
        hourly.setHourlyFee(terms);
        Ledger ledger = new Ledger(0, LawsuitStatus.ACTIVE);
        // Time entries go into the ledger's getPayments list; only the 90 billable minutes count,
        // and the 600 non-billable minutes are ignored.
        ledger.getPayments().add(entry(90, true));
        ledger.getPayments().add(entry(600, false));
        // 90 minutes is 1.5 hours, and 1.5 × 200 = 300.
        assertEquals(300, calculator.calculateFee(hourly, ledger).getAmount(), 0.001);

        terms.setRecoveredAmount(250);
        AgreementTerms capped = calculator.calculateFee(hourly, ledger);
        // With the cap at 250, the 300 earned is cut down to 250, and the capped result reports
        // itself closed.
        assertEquals(250, capped.getAmount(), 0.001);
        assertTrue(capped.isClosed());
    }

    @Test
    void successFeesWaitForTheirCondition() {
        Agreement onJudgment = new Agreement();
        onJudgment.setFeeType(FeeType.SUCCESS_PERCENTAGE);
        FeeRule rule = new FeeRule();
        rule.setPercentage(10);
        // The JUDGMENT description makes the percentage conditional: nothing is due while the
        // lawsuit is active, and 10% of the ledger's 5000, which is 500, is due once it is won.
        rule.setDescription("JUDGMENT");
        onJudgment.setSuccessPercentageFee(rule);
        assertEquals(0, calculator.calculateFee(onJudgment, new Ledger(5000, LawsuitStatus.ACTIVE)).getAmount(), 0.001);
        assertEquals(500, calculator.calculateFee(onJudgment, new Ledger(5000, LawsuitStatus.WON)).getAmount(), 0.001);

        Agreement contingent = new Agreement();
        contingent.setFeeType(FeeType.CONTINGENT_FIXED);
        ContingentFixedFee fixed = new ContingentFixedFee();
        fixed.setAmount(3000);
        contingent.setContingentFixedFee(fixed);
        // The contingent fixed fee of 3000 stays at 0 while the lawsuit is active and becomes due
        // in full on settlement.
        assertEquals(0, calculator.calculateFee(contingent, new Ledger(0, LawsuitStatus.ACTIVE)).getAmount(), 0.001);
        assertEquals(3000, calculator.calculateFee(contingent, new Ledger(0, LawsuitStatus.SETTLED)).getAmount(), 0.001);
    }

    /**
     * Builds one time entry of the given minutes, billable or not.
     */
    private static TimeEntry entry(int minutes, boolean billable) {
        TimeEntry e = new TimeEntry();
        e.setMinutes(minutes);
        e.setBillable(billable);
        return e;
    }
}
