/*
 * An expense trust fund (expense_trust_funds table): money a client leaves with the office to
 * cover the judicial expenses of a lawsuit or a company file. initialAmount is the amount first
 * deposited and balance what is left.
 */
package com.example.demo.model;

public class Fee {
    private int fundId;
    private String recordType;
    private int lawsuitId;
    private int companyId;
    private int clientId;
    private double initialAmount;
    private double balance;
    private String status;
    private String notes;

    public int getFundId() { return fundId; }
    public void setFundId(int fundId) { this.fundId = fundId; }

    public String getRecordType() { return recordType; }
    public void setRecordType(String recordType) { this.recordType = recordType; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public int getCompanyId() { return companyId; }
    public void setCompanyId(int companyId) { this.companyId = companyId; }

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }

    public double getInitialAmount() { return initialAmount; }
    public void setInitialAmount(double initialAmount) { this.initialAmount = initialAmount; }

    public double getBalance() { return balance; }
    public void setBalance(double balance) { this.balance = balance; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
