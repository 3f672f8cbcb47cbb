/*
 * A payment received on a lawsuit (lawsuit_payments table): a PaymentRecord with the lawsuit and,
 * optionally, the stage it was paid for.
 */
package com.example.demo.model;

public class Payment extends PaymentRecord {
    private int lawsuitId;
    private int stageId;

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public void setStageId(int stageId) { this.stageId = stageId; }
}
