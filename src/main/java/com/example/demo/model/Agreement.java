/*
 * Holds one fee agreement between a client and the office, tied by plain int ids to a lawsuit, a
 * stage and a client. It keeps one detail object for each possible fee type. The isFixed-style
 * predicates let callers branch on feeType to pick the matching detail field. Nothing here keeps
 * the other detail fields null or ties their contents to feeType. Status and currency are free
 * strings with defaults set at construction.
 */
package com.example.demo.model;

import java.time.LocalDate;

/**
 * يمثل اتفاقية أتعاب بين العميل والمكتب.
 */
public class Agreement {
    /**
     * The id fields are plain ints, so an unset reference reads as 0 rather than null until its
     * setter is called.
     */
    private int agreementId;
    private String title;
    private int lawsuitId;
    private int stageId;
    private int clientId;
    private FeeType feeType;
    /**
     * Every new instance starts with "EGP"; setCurrency accepts any string, including null.
     */
    private String currency = "EGP";
    /**
     * New agreements start with this status, and isActive compares only against "سارية", so a
     * freshly built agreement reports inactive until setStatus changes it.
     */
    private String status = "مسودة";
    private String reference;
    private String notes;
    /**
     * No check keeps endDate after startDate, and neither date affects isActive.
     */
    private LocalDate startDate;
    private LocalDate endDate;

    // تفاصيل حسب نوع الأتعاب
    private FixedFee fixedFee;
    /**
     * Success-percentage details are held as a FeeRule, hourly details as a SuccessFee and retainer
     * details as a PenaltyRecord; the field names, not the types, mark which fee type each one
     * serves.
     */
    private FeeRule successPercentageFee;
    private ContingentFixedFee contingentFixedFee;
    private SuccessFee hourlyFee;
    private PenaltyRecord retainerFee;

    // Getters & Setters
    public boolean isActive() {
    // The literal is on the calling side of equals, so a null status yields false instead of
    // throwing; any other text, including the default status, also yields false.
    return "سارية".equals(status);
}

    /**
     * Each predicate is an identity check on the enum, so all five return false while feeType is
     * null, and at most one returns true.
     */
    public boolean isFixed() {return feeType == FeeType.FIXED;}
    public boolean isSuccessPercentage() {return feeType == FeeType.SUCCESS_PERCENTAGE;}
    public boolean isContingentFixed() {return feeType == FeeType.CONTINGENT_FIXED;}
    public boolean isHourly() {return feeType == FeeType.HOURLY;}
    public boolean isRetainer() {return feeType == FeeType.RETAINER;}


    public int getAgreementId() {return agreementId;}
    public void setAgreementId(int a) { this.agreementId = a; }

    public String getTitle() { return title; }
    public void setTitle(String t) { this.title = t; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int l) { this.lawsuitId = l; }

    public int getStageId() { return stageId; }
    public void setStageId(int s) { this.stageId = s; }

    public int getClientId() { return clientId; }
    public void setClientId(int c) { this.clientId = c; }

    public FeeType getFeeType() { return feeType; }
    public void setFeeType(FeeType f) { this.feeType = f; }

    public String getCurrency() { return currency; }
    public void setCurrency(String c) { this.currency = c; }

    public String getStatus() { return status; }
    public void setStatus(String s) { this.status = s; }

    public String getReference() { return reference; }
    public void setReference(String r) { this.reference = r; }

    public String getNotes() { return notes; }
    public void setNotes(String n) { this.notes = n; }

    public LocalDate getStartDate() { return startDate; }
    public void setStartDate(LocalDate d) { this.startDate = d; }

    public LocalDate getEndDate() { return endDate; }
    public void setEndDate(LocalDate d) { this.endDate = d; }

    public FixedFee getFixedFee() { return fixedFee; }
    public void setFixedFee(FixedFee f) { this.fixedFee = f; }

    public FeeRule getSuccessPercentageFee() { return successPercentageFee; }
    public void setSuccessPercentageFee(FeeRule s) { this.successPercentageFee = s; }

    public ContingentFixedFee getContingentFixedFee() { return contingentFixedFee; }
    public void setContingentFixedFee(ContingentFixedFee c) { this.contingentFixedFee = c; }

    public SuccessFee getHourlyFee() { return hourlyFee; }
    public void setHourlyFee(SuccessFee h) { this.hourlyFee = h; }

    public PenaltyRecord getRetainerFee() { return retainerFee; }
    public void setRetainerFee(PenaltyRecord r) { this.retainerFee = r; }
}
