/*
 * A public auction of seized property in an execution (auctions table): number is the seizure,
 * principal the appraisal value, interest the starting price, dueDate the auction date, method
 * the venue, paidAmount the deposit required, status the result, receipt the winner and balance
 * the final price.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class PaymentInstallment {
    private int id;
    private int number;
    private double principal;
    private double interest;
    private LocalDate dueDate;
    private String method;
    private double balance;
    private String status;
    private String receipt = "";
    private double paidAmount;
    private String notes = "";

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getNumber() { return number; }
    public void setNumber(int number) { this.number = number; }

    public double getPrincipal() { return principal; }
    public void setPrincipal(double principal) { this.principal = principal; }

    public double getInterest() { return interest; }
    public void setInterest(double interest) { this.interest = interest; }

    public LocalDate getDueDate() { return dueDate; }
    public void setDueDate(LocalDate dueDate) { this.dueDate = dueDate; }

    public String getMethod() { return method; }
    public void setMethod(String method) { this.method = method; }

    public double getBalance() { return balance; }
    public void setBalance(double balance) { this.balance = balance; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getReceipt() { return receipt; }
    public void setReceipt(String receipt) { this.receipt = receipt; }

    public double getPaidAmount() { return paidAmount; }
    public void setPaidAmount(double paidAmount) { this.paidAmount = paidAmount; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
