/*
 * A fee line of a company file (company_fee_items table); contractId is the company id.
 */
package com.example.demo.model;

public class CompanyFeeItem extends BillableItem {
    private int contractId;
    private String status;
    private String notes;

    public int getContractId() { return contractId; }
    public void setContractId(int contractId) { this.contractId = contractId; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
