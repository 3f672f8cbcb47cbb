/*
 * A payment received on a lawsuit (lawsuit_payments table): a Payment2 with the lawsuit and,
 * optionally, the stage it was paid for.
 */
package com.example.demo.model;

public class Payment extends Payment2 {
    private int lawsuitId;
    private int stageId;

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public void setStageId(int stageId) { this.stageId = stageId; }
}
