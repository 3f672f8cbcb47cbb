/*
 * An expense trust fund (expense_trust_funds table): money a client leaves with the office to
 * cover the judicial expenses of a lawsuit or a company file. phaseId is the fund id, label the
 * record type, contractId the company id, principal the amount first deposited and balance what
 * is left.
 */
package com.example.demo.model;

public class Fee {
    private int phaseId;
    private String label;
    private int lawsuitId;
    private int contractId;
    private int clientId;
    private double principal;
    private double balance;
    private String status;
    private String notes;

    public int getPhaseId() { return phaseId; }
    public void setPhaseId(int phaseId) { this.phaseId = phaseId; }

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public int getContractId() { return contractId; }
    public void setContractId(int contractId) { this.contractId = contractId; }

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }

    public double getPrincipal() { return principal; }
    public void setPrincipal(double principal) { this.principal = principal; }

    public double getBalance() { return balance; }
    public void setBalance(double balance) { this.balance = balance; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
