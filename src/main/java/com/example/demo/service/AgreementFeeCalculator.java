/*
 * Computes the fee owed under an agreement. calculateFee reads the agreement's fee type and hands
 * it to one private method per type. Each of those builds an AgreementTerms holding the agreement
 * id, the type and an amount that starts at zero and is filled in only when that type's condition
 * holds. The ledger supplies the case outcome and paid amount for the two success-based types, and
 * its payments list is passed to the hourly and retainer methods. The public helpers at the end
 * compute single figures from fee parts without building a result, and they share
 * sumEligibleAmount with the hourly path.
 */
package com.example.demo.service;

import com.example.demo.model.Agreement;
import com.example.demo.model.ContingentFixedFee;
import com.example.demo.model.AgreementTerms;
import com.example.demo.model.FeeRule;
import com.example.demo.model.FeeType;
import com.example.demo.model.Ledger;
import com.example.demo.model.LawsuitStatus;
import com.example.demo.model.PenaltyRecord;
import com.example.demo.model.SuccessFee;
import com.example.demo.model.TimeEntry;

import java.util.List;

// ===================== خدمة حساب الأتعاب =====================
public class AgreementFeeCalculator {

    /**
     * Never returns null: a missing agreement or fee type gives the empty result. A null ledger is
     * passed as is to the success-based types and becomes a null list for the other two, and each
     * method treats that as having no data.
     */
    public AgreementTerms calculateFee(Agreement agreement, Ledger ledger) {
        if (agreement == null || agreement.getFeeType() == null) {
            return emptyResult();
        }

        // A switch expression over an enum must cover every constant, so adding a FeeType without
        // a case here stops compilation.
        return switch (agreement.getFeeType()) {
            case FIXED             -> fixedFee          (agreement);
            case SUCCESS_PERCENTAGE-> successPercentageFee(agreement, ledger);
            case CONTINGENT_FIXED  -> contingentFixedFee  (agreement, ledger);
            case HOURLY            -> hourlyFee           (agreement, ledger != null ? ledger.getPayments() : null);
            case RETAINER          -> retainerFee         (agreement, ledger != null ? ledger.getPayments() : null);
        };
    }

    // ===================== الحساب الداخلي =====================

    private AgreementTerms emptyResult() {
        // Agreement id 0 and a null type mark a result that belongs to no agreement.
        return new AgreementTerms(0, null, 0.0);
    }

    // عقد مقطوع
    private AgreementTerms fixedFee(Agreement agreement) {
        double amount = (agreement.getFixedFee() != null)
                ? agreement.getFixedFee().getAmount() : 0.0;
        AgreementTerms result = new AgreementTerms(
                agreement.getAgreementId(),
                FeeType.FIXED,
                amount
        );
        result.setDescription("أتعاب مقطوعة");
        return result;
    }

    /**
     * Pays a share of the amount collected, but only once the rule's trigger is met; otherwise the
     * amount stays 0 and only the description says why.
     */
    private AgreementTerms successPercentageFee(Agreement agreement, Ledger ledger) {
        AgreementTerms result = new AgreementTerms(
                agreement.getAgreementId(), FeeType.SUCCESS_PERCENTAGE, 0.0
        );

        FeeRule feeRule = agreement.getSuccessPercentageFee();   // يحوي النسبة
        if (feeRule == null) {
            result.setDescription("لا توجد تفاصيل نسبة نجاح");
            return result;
        }

        boolean isJudged = ledger != null
                && ledger.getAccount() == LawsuitStatus.WON;

        // The rule's description string picks the trigger: COLLECTION needs any positive paid
        // amount, JUDGMENT needs ledger status WON, and any other description never qualifies. For
        // example, COLLECTION with 5000 paid passes 5000 to calculateFee.
        boolean conditionMet =
                ("COLLECTION".equals(feeRule.getDescription()) && ledger != null && ledger.getPaidAmount() > 0)
                        || ("JUDGMENT".equals(feeRule.getDescription()) && isJudged);

        if (conditionMet) {
            // conditionMet already requires a non-null ledger, so the 0.0 branch is never taken
            // here.
            double calc = feeRule.calculateFee(ledger != null ? ledger.getPaidAmount() : 0.0);
            result.setAmount(calc);
            result.setDescription("أتعاب نجاح محسوبة على التحصيل");
        } else {
            result.setDescription("لم يتحقق شرط التحصيل بعد");
        }

        return result;
    }

    private AgreementTerms contingentFixedFee(Agreement agreement, Ledger ledger) {
        AgreementTerms result = new AgreementTerms(
                agreement.getAgreementId(), FeeType.CONTINGENT_FIXED, 0.0
        );

        ContingentFixedFee conditional = agreement.getContingentFixedFee();  // الحقل يحمل المبلغ المشروط
        if (conditional == null) {
            result.setDescription("لا توجد تفاصيل مبلغ مشروط");
            return result;
        }

        // A closed ledger, or any one of the statuses WON, SETTLED or AGENCY_TERMINATED, makes the
        // amount due; with no ledger nothing is due.
        boolean isWon = ledger != null && (
                ledger.isClosed() ||
                        ledger.getAccount() == LawsuitStatus.WON ||
                        ledger.getAccount() == LawsuitStatus.SETTLED ||
                        ledger.getAccount() == LawsuitStatus.AGENCY_TERMINATED
        );

        if (isWon) {
            // The whole conditional amount is paid, never a share of it.
            result.setAmount(conditional.getAmount());
            result.setDescription("أتعاب مشروطة بالنجاح مستحقة");
        } else {
            result.setDescription("لم يتحقق شرط النجاح بعد");
        }

        return result;
    }

    // عقد بالساعات
    private AgreementTerms hourlyFee(Agreement agreement, List<TimeEntry> timeEntries) {
        // The list is the one calculateFee passes in; only billable entries count, and a null list
        // counts as zero hours.
        AgreementTerms result = new AgreementTerms(
                agreement.getAgreementId(), FeeType.HOURLY, 0.0
        );

        SuccessFee feeInfo = agreement.getHourlyFee();
        if (feeInfo == null) {
            result.setDescription("لا توجد تفاصيل ساعات");
            return result;
        }

        // 1) إجمالي الساعات القابلة للفوترة
        double hours = sumEligibleAmount(timeEntries);

        // 2) إجمالي الأتعاب المحسوبة بالساعات
        double computedFee = hours * feeInfo.getBaseAmount();

        // 3) تطبيق السقف المالي إن وُجد
        if (feeInfo.hasRecovery()) {
            // Both flags are stored on the result even when neither changes the amount below.
            boolean isBilledNow  = feeInfo.meetsThreshold(computedFee);
            boolean isClosed     = feeInfo.exceedsRecovery(computedFee);

            result.setBilled(isBilledNow);
            result.setClosed(isClosed);

            // Closed is tested first, so once the cap is exceeded the fee is replaced by the
            // recovered amount and the near-cap note is not added. For example, 12.5 billable
            // hours at a base of 200 give 2500; if exceedsRecovery reports that as over a 2000
            // cap, the amount becomes 2000.
            if (result.isClosed()) {
                result.addAttachment("تم تجاوز السقف المالي المتفق عليه");
                // الأتعاب تُقصر على السقف المالي
                computedFee = feeInfo.getRecoveredAmount();
            } else if (result.isBilled()) {
                // تحذير عند الاقتراب من السقف
                result.addAttachment("اقتربت الأتعاب من السقف المالي (80%)");
            }
        }

        // Without a cap, the plain product of hours and base amount is kept.
        result.setAmount(computedFee);
        result.setPercentage(computedFee);
        result.setDescription("أتعاب بالساعات");

        return result;
    }

    private AgreementTerms retainerFee(Agreement agreement, List<TimeEntry> timeEntries) {
        AgreementTerms result = new AgreementTerms(
                agreement.getAgreementId(), FeeType.RETAINER, 0.0
        );

        PenaltyRecord pr = agreement.getRetainerFee(); // نوعه PenaltyRecord
        if (pr == null) {
            result.setDescription("لا توجد تفاصيل اشتراك");
            return result;
        }

        // The amount comes only from the record's own total.
        double computedAmount = pr.getTotalAmount();
        result.setAmount(computedAmount);
        result.setDescription("تكلفة الاشتراك الدوري");

        return result;
    }

    // ===================== دوال مساعدة =====================

    private double sumEligibleAmount(List<TimeEntry> entries) {
        // Adds up the hours of billable entries only, and a null or empty list gives 0.0. The sum
        // is the same whatever the caller takes the hours to mean; retainerAmount treats it as
        // days.
        if (entries == null) return 0.0;
        return entries.stream()
                .filter(TimeEntry::isBillable)
                .mapToDouble(TimeEntry::getHours)
                .sum();
    }
    public double agreementAmount(FeeRule feeRule, double recovered) {
        if (feeRule == null) return 0.0;
        return feeRule.calculateFee(recovered);
    }

    /**
     * Repeats steps 1 and 2 of hourlyFee without the cap, so the result can be higher than what
     * hourlyFee reports.
     */
    public double hourlyAmount(SuccessFee feeInfo, List<TimeEntry> timeEntries) {
        if (feeInfo == null) return 0.0;
        double hours = sumEligibleAmount(timeEntries);
        return hours * feeInfo.getBaseAmount();
    }

    public double retainerAmount(PenaltyRecord feeInfo, List<TimeEntry> timeEntries) {
        if (feeInfo == null) return 0.0;
        double days = sumEligibleAmount(timeEntries);
        // The elapsed days are written into the caller's record before its total is read, so this
        // call changes that record.
        feeInfo.setElapsedDays(days);
        return feeInfo.getTotalAmount();
    }

    public boolean isWithinLimit(SuccessFee feeInfo, double computedFee) {
        // Returns true only for a non-null fee whose exceedsRecovery check returns false.
        return feeInfo != null && !feeInfo.exceedsRecovery(computedFee);
    }
}
