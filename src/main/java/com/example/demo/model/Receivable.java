/*
 * Fees a judgment awards against the other party (awarded_fees table). clientId is the row key
 * (awarded_fee_id), assigneeId the judgment, dueDate the award date (also read as getDate),
 * paidAmount what has been collected, and collectionChannel says whether the money goes to the
 * office (OFFICE) or is deducted from the client's fees (DEDUCT). getRemainingAmount and
 * getRemainingBalance both give the amount not yet collected.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class Receivable {
    private int clientId;
    private int lawsuitId;
    private int assigneeId;
    private int stageId;
    private double amount;
    private LocalDate dueDate;
    private String status;
    private double paidAmount;
    private String collectionChannel;
    private String notes;

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public int getAssigneeId() { return assigneeId; }
    public void setAssigneeId(int assigneeId) { this.assigneeId = assigneeId; }

    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public LocalDate getDueDate() { return dueDate; }
    public LocalDate getDate() { return dueDate; }
    public void setDueDate(LocalDate dueDate) { this.dueDate = dueDate; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public double getPaidAmount() { return paidAmount; }
    public void setPaidAmount(double paidAmount) { this.paidAmount = paidAmount; }

    public String getCollectionChannel() { return collectionChannel; }
    public void setCollectionChannel(String collectionChannel) { this.collectionChannel = collectionChannel; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    /** True once the fee is marked collected. */
    public boolean isCollected() { return "محصلة".equals(status); }

    public double getRemainingAmount() { return amount - paidAmount; }
    public double getRemainingBalance() { return amount - paidAmount; }
}
