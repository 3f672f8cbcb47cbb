/*
 * Plain mutable record of one payment: an amount and a date linked to a client by clientId, plus
 * free-text notes. The no-arg constructor leaves the ids at 0, the amount at 0.0 and the date and
 * notes null. Callers fill each field through setters.
 */
package com.example.demo.model;

import java.time.LocalDate;

/**
 * نموذج الدفعة المالية
 */
public class PaymentRecord {
    
    private int paymentId;
    private int clientId;
    
    /** المبلغ المدفوع */
    private double amount;
    private LocalDate paymentDate;
    private String notes;
    
    public PaymentRecord() {
    }
    
    public int getPaymentId() {
        return paymentId;
    }
    
    public void setPaymentId(int paymentId) {
        this.paymentId = paymentId;
    }
    
    public int getClientId() {
        return clientId;
    }
    
    public void setClientId(int clientId) {
        this.clientId = clientId;
    }
    
    public double getAmount() {
        return amount;
    }
    
    public void setAmount(double amount) {
        // The amount is stored as given; nothing here rejects zero or negative values.
        this.amount = amount;
    }
    
    public LocalDate getPaymentDate() {
        return paymentDate;
    }
    
    public void setPaymentDate(LocalDate paymentDate) {
        this.paymentDate = paymentDate;
    }
    
    public String getNotes() {
        return notes;
    }
    
    public void setNotes(String notes) {
        this.notes = notes;
    }
}
