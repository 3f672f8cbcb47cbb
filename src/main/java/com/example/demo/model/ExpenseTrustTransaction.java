/*
 * A movement on an expense trust fund (expense_trust_transactions): fundId is the fund,
 * transactionType is DEPOSIT or another movement that takes money out, and linkedExpenseId the
 * expense it paid, if any.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class ExpenseTrustTransaction {
    private int fundId;
    private String transactionType;
    private double amount;
    private LocalDate entryDate;
    private int linkedExpenseId;
    private String notes;

    public int getFundId() { return fundId; }
    public void setFundId(int fundId) { this.fundId = fundId; }

    public String getTransactionType() { return transactionType; }
    public void setTransactionType(String transactionType) { this.transactionType = transactionType; }

    public boolean isDeposit() { return "DEPOSIT".equals(transactionType); }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public LocalDate getEntryDate() { return entryDate; }
    public void setEntryDate(LocalDate entryDate) { this.entryDate = entryDate; }

    public int getLinkedExpenseId() { return linkedExpenseId; }
    public void setLinkedExpenseId(int linkedExpenseId) { this.linkedExpenseId = linkedExpenseId; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
