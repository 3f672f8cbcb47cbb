/*
 * Holds a payment plan for a stage, with its total, installment count, start date, frequency and
 * status. It owns the list of Installment rows and computes from it the amount paid and the number
 * of overdue installments.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class PaymentPlan {
    private int planId;
    private int stageId;
    private double totalAmount;
    /**
     * Stored separately from the installments list; nothing here keeps this count equal to the
     * list size.
     */
    private int installmentCount;
    private LocalDate startDate;
    private String frequency = "MONTHLY";
    private String status = "جارية";
    private String notes = "";
    private List<Installment> installments = new ArrayList<>();

    public int getId() { return planId; }
    public void setId(int planId) { this.planId = planId; }
    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }
    public double getTotalAmount() { return totalAmount; }
    public void setTotalAmount(double totalAmount) { this.totalAmount = totalAmount; }
    public int getInstallmentCount() { return installmentCount; }
    public void setInstallmentCount(int installmentCount) { this.installmentCount = installmentCount; }
    public LocalDate getStartDate() { return startDate; }
    public void setStartDate(LocalDate startDate) { this.startDate = startDate; }
    public String getFrequency() { return frequency; }
    public void setFrequency(String frequency) { this.frequency = frequency; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    public List<Installment> getInstallments() { return installments; }
    /**
     * Null is replaced with an empty list so getTotalPaid and countOverdueInstallments can loop
     * without a null check. A non-null list is kept by reference.
     */
    public void setInstallments(List<Installment> installments) { this.installments = installments != null ? installments : new ArrayList<>(); }

    public double getTotalPaid() {
        double total = 0;
        // Sums paidAmount over all installments whatever their status, so partial payments count.
        for (Installment i : installments) total += i.getPaidAmount();
        return total;
    }

    /** Installments not marked paid whose due date is in the past and amount is not fully paid */
    public long countOverdueInstallments() {
        LocalDate today = LocalDate.now();
        // An installment due today is not yet overdue, because isBefore is strict. The 0.01 slack
        // absorbs double rounding: with amount 100, a payment of 99.995 is not overdue while 99.98
        // is.
        return installments.stream()
            .filter(i -> !"مسدد".equals(i.getStatus()) && i.getDueDate() != null
                && i.getDueDate().isBefore(today) && i.getPaidAmount() < i.getAmount() - 0.01)
            .count();
    }
}
