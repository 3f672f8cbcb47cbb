/*
 * Plain mutable record of one client charge with amount, description and date; it holds no link to
 * any invoice it may later appear on.
 */
package com.example.demo.model;

/**
 * يمثل بندًا غير مفوتر يمكن تجميعه مع مستحقات العميل في الفاتورة.
 */
public class BillableItem {
    private int itemId;
    private int clientId;
    private String description;
    private double amount;
    /**
     * It is null for items built with the no-argument constructor until setItemDate is called.
     */
    private java.time.LocalDate itemDate;

    public BillableItem() {
    }

    /**
     * Sets everything except itemId, which stays 0 until setItemId is called, so an item built
     * this way has no id yet.
     */
    public BillableItem(int clientId, String description, double amount, java.time.LocalDate itemDate) {
        this.clientId = clientId;
        this.description = description;
        this.amount = amount;
        this.itemDate = itemDate;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getClientId() {
        return clientId;
    }

    public void setClientId(int clientId) {
        this.clientId = clientId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public java.time.LocalDate getItemDate() {
        return itemDate;
    }

    public void setItemDate(java.time.LocalDate itemDate) {
        this.itemDate = itemDate;
    }
}
