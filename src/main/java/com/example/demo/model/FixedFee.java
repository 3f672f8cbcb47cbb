/*
 * Plain mutable holder for a lump-sum fee: the agreementId it belongs to, the amount and free-text
 * payment terms; nothing validates them, so a zero or negative amount is stored as given.
 */
package com.example.demo.model;

/**
 * يمثل تفاصيل أتعاب بمبلغ مقطوع يرتبط بالاتفاقية.
 */
public class FixedFee {
    private int agreementId;
    private double amount;
    private String paymentTerms;

    public int getAgreementId() {
        return agreementId;
    }

    public void setAgreementId(int agreementId) {
        this.agreementId = agreementId;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getPaymentTerms() {
        return paymentTerms;
    }

    public void setPaymentTerms(String paymentTerms) {
        this.paymentTerms = paymentTerms;
    }
}
