/*
 * A fee line of a company file (company_fee_items table), with the company id it belongs to.
 */
package com.example.demo.model;

public class CompanyFeeItem extends BillableItem {
    private int companyId;
    private String status;
    private String notes;

    public int getCompanyId() { return companyId; }
    public void setCompanyId(int companyId) { this.companyId = companyId; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
