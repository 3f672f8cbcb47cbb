/*
 * A payment collected in an execution stage (execution_payments table). memo is the receipt
 * reference (also read as getReceiptNumber) and method the time the row was written.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class ExecutionPayment {
    private int id;
    private int stageId;
    private double amount;
    private LocalDate paymentDate;
    private String memo;
    private String notes;
    private String method;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public LocalDate getPaymentDate() { return paymentDate; }
    public void setPaymentDate(LocalDate paymentDate) { this.paymentDate = paymentDate; }

    public String getMemo() { return memo; }
    public String getReceiptNumber() { return memo; }
    public void setMemo(String memo) { this.memo = memo; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public void setMethod(String method) { this.method = method; }
}
