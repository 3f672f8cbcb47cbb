/*
 * Holds the inputs of a late-payment penalty for an agreement and computes it: the days beyond the
 * grace period times a daily rate, added to a base amount.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class PenaltyRecord {
    private int agreementId;
    private double baseAmount;
    private String penaltyType;
    private int graceDays;
    private double ratePerDay;
    private LocalDate startDate;
    private LocalDate endDate;
    /**
     * Supplied by the caller; it is not computed from startDate and endDate here.
     */
    private double elapsedDays;

    public int getAgreementId() { return agreementId; }
    public void setAgreementId(int agreementId) { this.agreementId = agreementId; }
    public double getBaseAmount() { return baseAmount; }
    public void setBaseAmount(double baseAmount) { this.baseAmount = baseAmount; }
    public String getPenaltyType() { return penaltyType; }
    public void setPenaltyType(String penaltyType) { this.penaltyType = penaltyType; }
    public int getGraceDays() { return graceDays; }
    public void setGraceDays(int graceDays) { this.graceDays = graceDays; }
    public double getRatePerDay() { return ratePerDay; }
    public void setRatePerDay(double ratePerDay) { this.ratePerDay = ratePerDay; }
    public LocalDate getStartDate() { return startDate; }
    public void setStartDate(LocalDate startDate) { this.startDate = startDate; }
    public LocalDate getEndDate() { return endDate; }
    public void setEndDate(LocalDate endDate) { this.endDate = endDate; }
    public double getElapsedDays() { return elapsedDays; }
    public void setElapsedDays(double elapsedDays) { this.elapsedDays = elapsedDays; }

    public double getOverdueDays() {
        // Clamped at zero so that days inside the grace period add nothing: elapsed 10 with grace
        // 3 gives 7, while elapsed 2 gives 0.
        return Math.max(0.0, elapsedDays - graceDays);
    }

    public double getTotalAmount() {
        // With base 100, rate 5 and the 7 overdue days above, the total is 100 + 7 × 5 = 135.
        return baseAmount + getOverdueDays() * ratePerDay;
    }

    /** True when the end date is set and the given date is on or after it. */
    public boolean isOverdueOn(LocalDate evaluationDate) {
        // The end date itself counts as overdue. A null evaluationDate throws when endDate is set.
        return this.endDate != null && !evaluationDate.isBefore(this.endDate);
    }
}
