/*
 * The fee account of one lawsuit as the lawsuit fees screen, its details window and the invoice
 * PDFs show it. It is filled from a Lawsuit, the lawsuit's fee lines and the total paid, not read
 * from one table. Total fees are the sum of the fee lines plus their VAT, rounded to cents; the
 * remainder, the paid state and the payment-status text follow from that total and the paid
 * amount, with a tolerance of 0.01 for rounding.
 */
package com.example.demo.model;

import com.example.demo.utilities.LawsuitInvoicePdf;
import com.example.demo.utilities.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class LawsuitFeeAccount {
    private int lawsuitId;
    private String caseNumber;
    private Integer caseYear;
    private String caseSubject;
    private String caseType;
    private String courtName;
    private int clientId;
    private String clientName;
    private double paidFees;
    private List<FeeItem> feeItems = new ArrayList<>();

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public String getCaseNumber() { return caseNumber; }
    public void setCaseNumber(String caseNumber) { this.caseNumber = caseNumber; }

    public Integer getCaseYear() { return caseYear; }
    public void setCaseYear(Integer caseYear) { this.caseYear = caseYear; }

    public String getCaseSubject() { return caseSubject; }
    public void setCaseSubject(String caseSubject) { this.caseSubject = caseSubject; }

    public String getCaseType() { return caseType; }
    public void setCaseType(String caseType) { this.caseType = caseType; }

    public String getCourtName() { return courtName; }
    public void setCourtName(String courtName) { this.courtName = courtName; }

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }

    public String getClientName() { return clientName; }
    public void setClientName(String clientName) { this.clientName = clientName; }

    public double getPaidFees() { return paidFees; }
    public void setPaidFees(double paidFees) { this.paidFees = paidFees; }

    /** A null list is kept as an empty one. */
    public List<FeeItem> getFeeItems() { return feeItems; }
    public void setFeeItems(List<FeeItem> feeItems) { this.feeItems = feeItems != null ? feeItems : new ArrayList<>(); }

    public int getItemsCount() { return feeItems.size(); }

    public double getTotalFees() {
        return Math.round((feeItems.stream().mapToDouble(FeeItem::getAmount).sum() + LawsuitInvoicePdf.calculateVat(feeItems)) * 100) / 100.0;
    }

    /** Total minus paid, rounded to cents; negative when more was paid than billed. */
    public double getRemainingFees() { return Math.round((getTotalFees() - paidFees) * 100) / 100.0; }

    public boolean hasNoFees() { return getTotalFees() <= 0.01; }
    public boolean hasBalanceDue() { return getRemainingFees() > 0.01; }
    public boolean isFullyPaid() { return getRemainingFees() <= 0.01; }

    public String getPaymentStatus() {
        if (hasNoFees()) return "بدون أتعاب";
        if (isFullyPaid()) return "مسدد بالكامل";
        return paidFees > 0.01 ? "مسدد جزئياً" : "غير مسدد";
    }

    /** The case number with the subject after a dash, or the lawsuit id when there is no number. */
    public String getCaseDisplayName() {
        String name = caseNumber != null && !caseNumber.trim().isEmpty() ? caseNumber : "قضية #" + lawsuitId;
        return caseSubject != null && !caseSubject.trim().isEmpty() ? name + " - " + caseSubject : name;
    }

    /** The office's currency from the settings. */
    public String getCurrency() { return SettingsStore.getCurrency(); }
}
