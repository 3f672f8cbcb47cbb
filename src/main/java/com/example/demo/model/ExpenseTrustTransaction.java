/*
 * A movement on an expense trust fund (expense_trust_transactions): phaseId is the fund, kind is
 * DEPOSIT or another movement that takes money out, and caseId the expense it paid, if any.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class ExpenseTrustTransaction {
    private int phaseId;
    private String kind;
    private double amount;
    private LocalDate entryDate;
    private int caseId;
    private String notes;

    public int getPhaseId() { return phaseId; }
    public void setPhaseId(int phaseId) { this.phaseId = phaseId; }

    public String getKind() { return kind; }
    public void setKind(String kind) { this.kind = kind; }

    public boolean isDeposit() { return "DEPOSIT".equals(kind); }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public LocalDate getEntryDate() { return entryDate; }
    public void setEntryDate(LocalDate entryDate) { this.entryDate = entryDate; }

    public int getCaseId() { return caseId; }
    public void setCaseId(int caseId) { this.caseId = caseId; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
