/*
 * Terms of a contingent fixed-fee agreement (fee_agreement_contingent): the amount, the condition
 * that earns it in terms, and whether and when it was triggered (signed, signedDate). earned and
 * earnedDate are set when the fee is booked.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class ContingentFixedFee {
    private int agreementId;
    private double amount;
    private String terms;
    private boolean signed;
    private LocalDate signedDate;
    private boolean earned;
    private LocalDate earnedDate;

    public void setAgreementId(int agreementId) { this.agreementId = agreementId; }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public String getTerms() { return terms; }
    public void setTerms(String terms) { this.terms = terms; }

    public boolean isSigned() { return signed; }
    public void setSigned(boolean signed) { this.signed = signed; }

    public LocalDate getSignedDate() { return signedDate; }
    public void setSignedDate(LocalDate signedDate) { this.signedDate = signedDate; }

    public void setEarned(boolean earned) { this.earned = earned; }
    public void setEarnedDate(LocalDate earnedDate) { this.earnedDate = earnedDate; }
}
