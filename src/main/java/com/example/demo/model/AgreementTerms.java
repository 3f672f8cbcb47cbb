/*
 * Holds the monetary terms of one agreement, linked by agreementId. It stores a fee type, an
 * amount and a percentage, billed and closed flags, a description and attachment strings.
 * Everything is plain mutable state; no method reacts to feeType or checks that amount and
 * percentage suit it.
 */
package com.example.demo.model;

import java.util.ArrayList;
import java.util.List;

public class AgreementTerms {

    private int agreementId;
    private FeeType feeType;

    private double amount;
    private double percentage;

    private boolean billed;
    private boolean closed;

    private String description;

    /**
     * Starts as an empty ArrayList so addAttachment works on a new instance; after
     * setAttachments(null) a later addAttachment throws NullPointerException, and with an
     * unmodifiable list it throws UnsupportedOperationException.
     */
    private List<String> attachments = new ArrayList<>();

    // Constructor فارغ
    public AgreementTerms() {
    }

    /**
     * Leaves percentage at 0.0, both flags false and description null.
     */
    public AgreementTerms(int agreementId, FeeType feeType, double amount) {
        this.agreementId = agreementId;
        this.feeType = feeType;
        this.amount = amount;
    }

    // Getters & Setters

    public void addAttachment(String attachment) {
        attachments.add(attachment);
    }

    public int getAgreementId() {
        return agreementId;
    }

    public void setAgreementId(int agreementId) {
        this.agreementId = agreementId;
    }

    public FeeType getFeeType() {
        return feeType;
    }

    public void setFeeType(FeeType feeType) {
        this.feeType = feeType;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getPercentage() {
        return percentage;
    }

    public void setPercentage(double percentage) {
        this.percentage = percentage;
    }

    public boolean isBilled() {
        return billed;
    }

    public void setBilled(boolean billed) {
        this.billed = billed;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers show up in this object.
     */
    public List<String> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<String> attachments) {
        this.attachments = attachments;
    }
}
