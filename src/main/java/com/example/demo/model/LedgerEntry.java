/*
 * One row of a party's account ledger: a dated fee item, expense or payment with a requested and a
 * paid amount. The due and balance figures are only stored here, never computed. Whoever builds
 * the ledger must set them for each row, and the text getters then format all four amounts for
 * table columns. Every presence check uses a 0.01 threshold, so any value at or below it,
 * including negatives, counts as absent.
 */
package com.example.demo.model;

import java.time.LocalDate;

/**
 * LedgerEntry — حركة واحدة في سجل حساب الخصم.
 *
 * الأنواع: FEE_ITEM (بند أتعاب)، EXPENSE (مصروف)، PAYMENT (دفعة).
 */
public class LedgerEntry {

    /**
     * Each constant carries the Arabic label that getTypeName returns for the type column.
     */
    public enum TransactionType {
        FEE_ITEM("بند أتعاب"),
        EXPENSE("مصروف"),
        PAYMENT("دفعة");

        private final String displayName;

        TransactionType(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    private LocalDate date;
    private TransactionType type;
    private String description;

    /** المبلغ المطلوب */
    private double requestedAmount;
    /** المبلغ المدفوع */
    private double paidAmount;

    private int id;

    private double dueAmount;

    /**
     * Like dueAmount, this is filled in from outside; nothing here keeps it consistent with the
     * requested and paid amounts.
     */
    private double balanceAmount;

    /**
     * Stored only: none of the amount getters or toString look at it, so a reversed row still
     * shows its amounts.
     */
    private boolean reversed = false;

    public LedgerEntry() {}

    /**
     * Leaves id, due and balance at 0 and reversed at false. Callers set those afterwards.
     */
    public LedgerEntry(LocalDate date, TransactionType type, String description,
                       double requestedAmount, double paidAmount) {
        this.date = date;
        this.type = type;
        this.description = description;
        this.requestedAmount = requestedAmount;
        this.paidAmount = paidAmount;
    }

    public LocalDate getDate() { return date; }
    public void setDate(LocalDate date) { this.date = date; }

    public TransactionType getType() { return type; }
    public void setType(TransactionType type) { this.type = type; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public double getRequestedAmount() { return requestedAmount; }
    public void setRequestedAmount(double requestedAmount) { this.requestedAmount = requestedAmount; }

    public double getPaidAmount() { return paidAmount; }
    public void setPaidAmount(double paidAmount) { this.paidAmount = paidAmount; }

    /** قيمة عمود "مستحق" في سجل الحساب */
    public double getDueAmount() {
        return dueAmount;
    }

    public void setDueAmount(double dueAmount) {
        this.dueAmount = dueAmount;
    }

    /** قيمة عمود "الرصيد" في سجل الحساب */
    public double getBalanceAmount() {
        return balanceAmount;
    }

    public void setBalanceAmount(double balanceAmount) {
        this.balanceAmount = balanceAmount;
    }

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public boolean isReversed() {
        return reversed;
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public String getTypeName() {
        // Gives an empty string rather than null when the type is unset.
        return type != null ? type.getDisplayName() : "";
    }
public boolean hasRequestedAmount(){
        // Strictly greater than 0.01, so 0.01 gives false and 0.02 gives true.
        return requestedAmount>0.01;
        }

        public boolean hasPaidAmount(){
        return paidAmount>0.01;
        }
    public String getRequestedAmountText(){
        // Unlike the paid text, this always formats the value, so 0 shows "0.00". String.format
        // without a Locale uses the JVM's default format locale for the decimal separator.
        return String.format("%.2f", requestedAmount);
    }

    public String getPaidAmountText() {
        // An empty cell appears for any paid amount of 0.01 or less.
        return paidAmount > 0.01 ? String.format("%.2f", paidAmount) : "";
    }

    /** عمود "مستحق": يُعرض دائماً — إما القيمة أو "0.00". */
    public String getDueAmountText() {
        // Negative values also show "0.00". For example, -5 gives "0.00" and 5 gives "5.00".
        return dueAmount > 0.01 ? String.format("%.2f", dueAmount) : "0.00";
    }

    /** عمود "الرصيد": يُعرض دائماً — إما القيمة أو "0.00". */
    public String getBalanceAmountText() {
        return balanceAmount > 0.01 ? String.format("%.2f", balanceAmount) : "0.00";
    }

    /** عمود "مستحق": فارغ إن لم يوجد مبلغ مستحق. */
    public String getDueAmountAbsText() {
        // Values of 0.01 or less, including negatives, give an empty cell. For example, -5 gives
        // "" and 5 gives "5.00".
        return dueAmount > 0.01 ? String.format("%.2f", Math.abs(dueAmount)) : "";
    }

    /** عمود "الرصيد": فارغ إن لم يوجد رصيد. */
    public String getBalanceAmountOrEmpty() {
        return balanceAmount > 0.01 ? String.format("%.2f", balanceAmount) : "";
    }

    @Override
    public String toString() {
        // Prints the raw stored values, including negatives, with a dash for a missing date or
        // description.
        return String.format("%s | %s | %s | مطلوب: %.2f | مدفوع: %.2f | مستحق: %.2f | رصيد: %.2f",
                date != null ? date.toString() : "-",
                getTypeName(),
                description != null ? description : "-",
                requestedAmount,
                paidAmount,
                dueAmount,
                balanceAmount);
    }
}
