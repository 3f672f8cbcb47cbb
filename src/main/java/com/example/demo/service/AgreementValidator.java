/*
 * Checks an agreement against a set of limits and collects every broken rule in one
 * ValidationResult instead of stopping at the first one. The limits travel in a CaseBudget whose
 * numeric fields are reused: estimated cost is the minimum success percentage, paid amount is the
 * maximum, and remaining amount is the minimum fixed fee. validateWithDefaults builds those limits
 * from the selected country setting and then runs validate. Any bound of zero or less switches its
 * check off.
 */
package com.example.demo.service;

import com.example.demo.model.Agreement;
import com.example.demo.model.CaseBudget;
import com.example.demo.model.FeeRule;
import com.example.demo.model.SuccessFee;
import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.ValidationResult;

// ============================================================================
// قواعد التحقق + دالة إعدادات افتراضية
// ============================================================================
public class AgreementValidator {

    public ValidationResult validateWithDefaults(Agreement agreement) {
        CaseBudget defaults = buildRules(SettingsStore.getSelectedCountry());
        // لن نرمي الاستثناء؛ دالة validate ترجع ValidationResult
        return validate(agreement, defaults);
    }

    /**
     * Only the label depends on the country. The limits are the same for every country: no minimum
     * percentage, a 40 percent maximum and no fixed-fee minimum.
     */
    public CaseBudget buildRules(String selectedCountry) {
        CaseBudget rules = new CaseBudget();
        rules.setLabel(selectedCountry != null ? selectedCountry : "");
        rules.setActive(true);
        rules.setEstimatedCost(0);     // يمثل الحد الأدنى (min %)
        rules.setPaidAmount(40);      // يمثل الحد الأقصى (max %)
        rules.setRemainingAmount(0);   // يمثل الحد الأدنى للأتعاب المقطوعة
        return rules;
    }

    public ValidationResult validate(Agreement agreement, CaseBudget rules) {
        ValidationResult result = new ValidationResult(true);

        // A null agreement is rejected before the rules are looked at, while null rules accept any
        // agreement.
        if (agreement == null) {
            return new ValidationResult(false, "عقد الأتعاب غير موجود");
        }

        if (rules == null) {
            return result; // لا توجد قواعد → لا يوجد إلزام
        }

        // ===== حظر الأتعاب العينية عند سريان القواعد =====
        if (rules.isActive()) {
            // The ownership ban is checked only while the rules are active; the other checks run
            // either way.
            if (isRealEstateAgreement(agreement)) {
                result.addError("يُحظر قانوناً تحديد الأتعاب بملكية عينية أو حصة من الحق المتنازع عليه");
            }
        }

        // ===== إلزام النسبة =====
        if (agreement.isSuccessPercentage()) {
            FeeRule feeRule = agreement.getSuccessPercentageFee(); // حاوية نسبة النجاح
            if (feeRule != null) {
                double percentage = feeRule.getPercentage();
                // With the default rules, 30 passes and 45 fails, because the zero minimum is
                // ignored and only the 40 maximum applies.
                if (!isPercentageInBounds(percentage, rules)) {
                    result.addError(String.format(
                            "النسبة %.2f%% خارج الحدود النظامية (%.2f%% - %.2f%%)",
                            percentage, rules.getEstimatedCost(), rules.getPaidAmount()));
                }
            }
        }

        // ===== إلزام الأتعاب المقطوعة (الحد الأدنى) =====
        if (agreement.isFixed()) {
            var fixed = agreement.getFixedFee(); // حاوية الأتعاب المقطوعة
            if (fixed != null) {
                double amount = fixed.getAmount();
                // A minimum of zero, as in the defaults, turns this check off, so no fixed amount
                // is rejected.
                if (rules.getRemainingAmount() > 0 && amount < rules.getRemainingAmount()) {
                    result.addError(String.format(
                            "الأتعاب المقطوعة %.2f أقل من الحد الأدنى النظامي %.2f",
                            amount, rules.getRemainingAmount()));
                }
            }
        }

        // ===== التحقق من نوع الساعات =====
        if (agreement.isHourly() && agreement.getHourlyFee() != null) {
            SuccessFee hf = agreement.getHourlyFee();
            // A cap without a positive hourly rate is an error, because hourlyFee multiplies hours
            // by that rate and would produce zero.
            if (hf.getRecoveredAmount() > 0 && hf.getBaseAmount() <= 0) {
                result.addError("يجب تحديد تعرفة الساعة عند وجود سقف مالي");
            }
        }

        return result;
    }

    public boolean isPercentageInBounds(double percentage, CaseBudget rules) {
        if (rules == null) return true;
        boolean minOk = rules.getEstimatedCost()<=0 || percentage >= rules.getEstimatedCost(); // min
        boolean maxOk = rules.getPaidAmount()<=0 || percentage <= rules.getPaidAmount(); // max
        return minOk && maxOk;
    }

    public boolean isAboveMinimum(double amount, CaseBudget rules) {
        if (rules == null) return true;
        // Uses the same rule as the fixed-fee check in validate: a minimum of zero or less accepts
        // any amount.
        return rules.getRemainingAmount()<=0 || amount >= rules.getRemainingAmount();
    }

    public boolean isRealEstateAgreement(Agreement a) {
        if (a == null || a.getNotes() == null) return false;
        // Keywords are matched as substrings of the lower-cased notes, so a word that only
        // contains one, such as shared, also counts. Missing notes never match.
        String text = a.getNotes().toLowerCase();
        String[] keywords = {
                "ملكية","عقار","أرض","شقة","سيارة","حصة","نسبة من الشركة",
                "property","real estate","land","share","ownership"
        };
        for (String k : keywords) if (text.contains(k)) return true;
        return false;
    }

    public boolean exceedsCap(SuccessFee hf, double amount) {
        return hf != null && hf.exceedsRecovery(amount);
    }
}
