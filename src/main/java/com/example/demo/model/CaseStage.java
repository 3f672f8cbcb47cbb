/*
 * A change of a lawsuit's financial state (lawsuit_financial_states): the new state, its date,
 * the fees it triggered in amount, and notes. stageNumber is the row id.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class CaseStage {
    private int stageNumber;
    private int lawsuitId;
    private LawsuitStatus status;
    private LocalDate stageDate;
    private double amount;
    private String notes;

    public void setStageNumber(int stageNumber) { this.stageNumber = stageNumber; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public LawsuitStatus getStatus() { return status; }
    public void setStatus(LawsuitStatus status) { this.status = status; }

    public LocalDate getStageDate() { return stageDate; }
    public void setStageDate(LocalDate stageDate) { this.stageDate = stageDate; }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
