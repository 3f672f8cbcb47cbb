/*
 * Terms of a success-percentage fee agreement (fee_agreement_success): the percentage, the target
 * collection in fixedFee, the amount collected so far in hourlyRate, the lowest and highest fee,
 * and in description the event that earns the fee (COLLECTION or JUDGMENT).
 */
package com.example.demo.model;

public class FeeRule {
    private int agreementId;
    private double percentage;
    private double fixedFee;
    private double hourlyRate;
    private double minimumFee;
    private double maximumFee;
    private String description;

    public void setAgreementId(int agreementId) { this.agreementId = agreementId; }

    public double getPercentage() { return percentage; }
    public void setPercentage(double percentage) { this.percentage = percentage; }

    public double getFixedFee() { return fixedFee; }
    public void setFixedFee(double fixedFee) { this.fixedFee = fixedFee; }

    public double getHourlyRate() { return hourlyRate; }
    public void setHourlyRate(double hourlyRate) { this.hourlyRate = hourlyRate; }

    public double getMinimumFee() { return minimumFee; }
    public void setMinimumFee(double minimumFee) { this.minimumFee = minimumFee; }

    public double getMaximumFee() { return maximumFee; }
    public void setMaximumFee(double maximumFee) { this.maximumFee = maximumFee; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    /**
     * The percentage of the given amount, raised to minimumFee and lowered to maximumFee where
     * those are above zero. Example: 10% of 5000 with a maximum of 400 gives 400.
     */
    public double calculateFee(double amount) {
        double fee = amount * percentage / 100.0;
        if (minimumFee > 0 && fee < minimumFee) fee = minimumFee;
        if (maximumFee > 0 && fee > maximumFee) fee = maximumFee;
        return fee;
    }
}
