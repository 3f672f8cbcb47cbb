/*
 * The fee-agreement rules checked before an agreement is saved: the success percentage is capped
 * at 40, fees in kind are refused, and an hourly cap needs an hourly rate.
 */
package com.example.demo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.Agreement;
import com.example.demo.model.FeeRule;
import com.example.demo.model.FeeType;
import com.example.demo.model.SuccessFee;

import org.junit.jupiter.api.Test;

class AgreementValidatorTest {

    private final AgreementValidator validator = new AgreementValidator();

    @Test
    void successPercentageIsCappedAtForty() {
        // 40 is accepted and 40.5 refused, so the limit is inclusive and also holds for fractions.
        assertTrue(validator.validateWithDefaults(success(40)).isValid());
        assertFalse(validator.validateWithDefaults(success(40.5)).isValid());
    }

    @Test
    void feesInKindAndACapWithoutRateAreRefused() {
        Agreement inKind = success(10);
        // The notes are checked for fees in kind: this note names a share in the disputed
        // property, which makes an otherwise valid 10% agreement invalid.
        inKind.setNotes("حصة في العقار المتنازع عليه");
        assertFalse(validator.validateWithDefaults(inKind).isValid());

        Agreement hourly = new Agreement();
        hourly.setFeeType(FeeType.HOURLY);
        SuccessFee capOnly = new SuccessFee();
        // A cap is set with no hourly rate, so validation must fail with the missing-rate message
        // as its primary error.
        capOnly.setRecoveredAmount(5000);
        hourly.setHourlyFee(capOnly);
        assertEquals("يجب تحديد تعرفة الساعة عند وجود سقف مالي",
                validator.validateWithDefaults(hourly).getPrimaryError());
    }

    /**
     * Builds a success-percentage agreement with only the percentage set and no other terms.
     */
    private static Agreement success(double percentage) {
        Agreement a = new Agreement();
        a.setFeeType(FeeType.SUCCESS_PERCENTAGE);
        FeeRule rule = new FeeRule();
        rule.setPercentage(percentage);
        a.setSuccessPercentageFee(rule);
        return a;
    }
}
