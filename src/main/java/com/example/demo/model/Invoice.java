/*
 * The fee account of one lawsuit or one company file, as the unified fees screen and the account
 * statement show it. It is built from totals, not stored: setAmounts takes the fees, the expenses
 * charged to the client and the payments; cardPayment holds the office's own expenses and
 * vatTotal the VAT on the fees. The client owes fees + VAT + client expenses; what is paid beyond
 * that is the client's balance. Several getters are two names for one figure, as the screens use
 * them: getPaidAmount and getTotalExpenses give all expenses, getDiscount and getTotalPaid the
 * payments, getBalanceDue and getAmountDue what is still owed, getOverpayment and getClientBalance
 * the client's credit, and getUnpaidFees the fees left after expenses (the office's profit).
 */
package com.example.demo.model;

public class Invoice {

    /** Whether the account belongs to a lawsuit or to a company file. */
    public enum Kind { LAWSUIT, COMPANY }

    private Kind type;
    private int number;
    private String title;
    private String description;
    private String clientName;
    private int clientId;
    private String source;
    private String externalSource;
    private double totalFees;
    private double clientExpenses;
    private double totalPaid;
    private double cardPayment;
    private double vatTotal;

    public Kind getType() { return type; }
    public void setType(Kind type) { this.type = type; }

    public String getTypeName() { return type == Kind.COMPANY ? "شركة" : "قضية"; }

    public int getNumber() { return number; }
    public void setNumber(int number) { this.number = number; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getClientName() { return clientName; }
    public void setClientName(String clientName) { this.clientName = clientName; }

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }

    public void setSource(String source) { this.source = source; }
    public void setExternalSource(String externalSource) { this.externalSource = externalSource; }

    /** The client's source label, built as Client.getSourceLabel builds it. */
    public String getClientSource() {
        if ("مصدر خارجي".equals(source) && externalSource != null && !externalSource.trim().isEmpty()) {
            return "مصدر خارجي - " + externalSource;
        }
        return source;
    }

    public void setAmounts(double totalFees, double clientExpenses, double totalPaid) {
        this.totalFees = totalFees;
        this.clientExpenses = clientExpenses;
        this.totalPaid = totalPaid;
    }

    public void setCardPayment(double cardPayment) { this.cardPayment = cardPayment; }

    public double getVatTotal() { return vatTotal; }
    public void setVatTotal(double vatTotal) { this.vatTotal = vatTotal; }

    public double getTotalFees() { return totalFees; }

    public double getPaidAmount() { return clientExpenses + cardPayment; }
    public double getTotalExpenses() { return getPaidAmount(); }

    public double getDiscount() { return totalPaid; }
    public double getTotalPaid() { return totalPaid; }

    /** Fees + VAT + client expenses - payments, or 0 once paid up. */
    public double getBalanceDue() { return Math.max(0, totalFees + vatTotal + clientExpenses - totalPaid); }
    public double getAmountDue() { return getBalanceDue(); }

    /** Payments beyond fees + VAT + client expenses, or 0. */
    public double getOverpayment() { return Math.max(0, totalPaid - (totalFees + vatTotal + clientExpenses)); }
    public double getClientBalance() { return getOverpayment(); }

    public double getUnpaidFees() { return totalFees - getPaidAmount(); }
}
