/*
 * A fee line of a lawsuit (lawsuit_fee_items table): a client charge with its lawsuit, stage and
 * agreement links, category, status, notes, line type and an optional VAT rate (null when the
 * row has none). A line counts as paid when its status says so.
 */
package com.example.demo.model;

public class FeeItem extends BillableItem {
    private int lawsuitId;
    private int stageId;
    private int agreementId;
    private String category;
    private String status;
    private String notes;
    private String feeLineType;
    private Double vatRate;

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }

    public int getAgreementId() { return agreementId; }
    public void setAgreementId(int agreementId) { this.agreementId = agreementId; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getFeeLineType() { return feeLineType; }
    public void setFeeLineType(String feeLineType) { this.feeLineType = feeLineType; }

    public Double getVatRate() { return vatRate; }
    public void setVatRate(Double vatRate) { this.vatRate = vatRate; }

    public boolean isPaid() { return "مدفوع".equals(status); }
}
