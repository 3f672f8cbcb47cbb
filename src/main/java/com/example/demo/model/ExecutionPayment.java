/*
 * A payment collected in an execution stage (execution_payments table). receiptRef is the receipt
 * reference (also read as getReceiptNumber) and createdAt the time the row was written.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class ExecutionPayment {
    private int id;
    private int stageId;
    private double amount;
    private LocalDate paymentDate;
    private String receiptRef;
    private String notes;
    private String createdAt;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public LocalDate getPaymentDate() { return paymentDate; }
    public void setPaymentDate(LocalDate paymentDate) { this.paymentDate = paymentDate; }

    public String getReceiptRef() { return receiptRef; }
    public String getReceiptNumber() { return receiptRef; }
    public void setReceiptRef(String receiptRef) { this.receiptRef = receiptRef; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }
}
