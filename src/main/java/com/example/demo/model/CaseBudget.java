/*
 * Holds a budget record for a case: an estimated cost, the amount paid so far and the remaining
 * amount, with an active flag. remainingAmount is stored rather than computed, so nothing keeps it
 * equal to estimatedCost minus paidAmount. Callers have to set it themselves whenever either of
 * those values changes.
 */
package com.example.demo.model;

public class CaseBudget {
    private int budgetId;
    private String label;
    private String caseType;
    private double estimatedCost;
    private double paidAmount;
    private double remainingAmount;
    /**
     * New budgets start active; only setActive changes that.
     */
    private boolean active = true;
    private String notes;

    public int getBudgetId() {
        return budgetId;
    }

    public void setBudgetId(int budgetId) {
        this.budgetId = budgetId;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getCaseType() {
        return caseType;
    }

    public void setCaseType(String caseType) {
        this.caseType = caseType;
    }

    public double getEstimatedCost() {
        return estimatedCost;
    }

    public void setEstimatedCost(double estimatedCost) {
        this.estimatedCost = estimatedCost;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public double getRemainingAmount() {
        return remainingAmount;
    }

    public void setRemainingAmount(double remainingAmount) {
        this.remainingAmount = remainingAmount;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
