/*
 * Stores a base amount, a recovered amount and a ratio, and derives a threshold from the last two.
 * hasRecovery gates every check, so the threshold is 0 and all comparisons return false until
 * recoveredAmount is positive. baseAmount takes no part in these calculations.
 */
package com.example.demo.model;

/**
 * يمثل تفاصيل أتعاب النجاح مع النسبة وحد التحصيل.
 */
public class SuccessFee {
    private int agreementId;
    private double baseAmount;
    private double recoveredAmount;
    private double ratio = 0.8; // نسبة النجاح المستهدفة

    public int getAgreementId() {
        return agreementId;
    }

    public void setAgreementId(int agreementId) {
        this.agreementId = agreementId;
    }

    public double getBaseAmount() {
        return baseAmount;
    }

    public void setBaseAmount(double baseAmount) {
        this.baseAmount = baseAmount;
    }

    public double getRecoveredAmount() {
        return recoveredAmount;
    }

    public void setRecoveredAmount(double recoveredAmount) {
        this.recoveredAmount = recoveredAmount;
    }

    public double getRatio() {
        return ratio;
    }

    public void setRatio(double ratio) {
        this.ratio = ratio;
    }

    public boolean hasRecovery() {
        return recoveredAmount > 0;
    }

    /**
     * With recoveredAmount 10000 and the default ratio 0.8 the threshold is 8000, so
     * meetsThreshold(8000) is true and meetsThreshold(7999) is false, while exceedsRecovery(10001)
     * is true.
     */
    public double getThresholdAmount() {
        return hasRecovery() ? recoveredAmount * ratio : 0.0;
    }

    public boolean meetsThreshold(double amount) {
        return hasRecovery() && amount >= getThresholdAmount();
    }

    public boolean exceedsRecovery(double amount) {
        return hasRecovery() && amount > recoveredAmount;
    }
}
