/*
 * Plain record for one installment amount, tied to a lawsuit and a stage by their ids, with a date
 * and an optional due date; nothing validates the values.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class CollectionReceipt {
    private int id;
    private int lawsuitId;
    private int stageId;
    /**
     * Defaults to the day the object is created, while dueDate stays null until it is set.
     */
    private LocalDate date = LocalDate.now();
    private double amount;
    private String notes;
    private LocalDate dueDate; // موعد الاستحقاق

    public CollectionReceipt() {}

    // Getters and Setters
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }

    public LocalDate getDate() { return date; }
    public void setDate(LocalDate date) { this.date = date; }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public LocalDate getDueDate() { return dueDate; }
    public void setDueDate(LocalDate dueDate) { this.dueDate = dueDate; }
}
