/*
 * Holds one scheduled installment of a payment plan: its plan id, sequence number, due date, amount,
 * amount paid so far, payment date, status text and notes.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class Installment {
    private int installmentId;
    private int planId;
    /**
     * Stored as given; nothing here derives it from dueDate or paidDate.
     */
    private int sequenceNumber;
    private LocalDate dueDate;
    private double amount;
    /**
     * May be below amount when only part has been paid; PaymentPlan sums this field and compares
     * it with amount.
     */
    private double paidAmount;
    private LocalDate paidDate;
    /**
     * Starts with the scheduled status; PaymentPlan treats only its paid status text as settled.
     */
    private String status = "مجدول";
    private String notes = "";

    public int getId() { return installmentId; }
    public void setId(int installmentId) { this.installmentId = installmentId; }
    public int getPlanId() { return planId; }
    public void setPlanId(int planId) { this.planId = planId; }
    public int getSequenceNumber() { return sequenceNumber; }
    public void setSequenceNumber(int sequenceNumber) { this.sequenceNumber = sequenceNumber; }
    public LocalDate getDueDate() { return dueDate; }
    public void setDueDate(LocalDate dueDate) { this.dueDate = dueDate; }
    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }
    public double getPaidAmount() { return paidAmount; }
    public void setPaidAmount(double paidAmount) { this.paidAmount = paidAmount; }
    public LocalDate getPaidDate() { return paidDate; }
    public void setPaidDate(LocalDate paidDate) { this.paidDate = paidDate; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
