/*
 * What a fee calculation is run against, not stored: the amount collected, the lawsuit's
 * financial state, whether the file is closed, and the time entries for hourly agreements.
 */
package com.example.demo.model;

import java.util.ArrayList;
import java.util.List;

public class Ledger {
    private final double paidAmount;
    private final LawsuitStatus account;
    private boolean closed;
    private final List<TimeEntry> payments = new ArrayList<>();

    public Ledger(double paidAmount, LawsuitStatus account) {
        this.paidAmount = paidAmount;
        this.account = account;
    }

    public double getPaidAmount() { return paidAmount; }
    public LawsuitStatus getAccount() { return account; }

    public boolean isClosed() { return closed; }
    public void setClosed(boolean closed) { this.closed = closed; }

    public List<TimeEntry> getPayments() { return payments; }
}
