/*
 * An expense of a lawsuit or a company file (lawsuit_expenses / company_expenses). The mapper and
 * the screens use different names for the same columns, so each pair shares one field: expenseId
 * and id, ownerType, mandateType and type, ownerId and clientId (the lawsuit or company id),
 * expenseDate and date, fundId and phaseId (the trust fund drawn on), expenseCategory and scope.
 * active and chargedToClient are one flag too: every expense is charged to the client. An expense
 * is judicial when its category is the judicial one, which is also the category of an expense
 * stored without one.
 */
package com.example.demo.model;

import java.time.LocalDate;

public class Mandate {

    /** Whether the expense belongs to a lawsuit or to a company file. */
    public enum MandateType { LAWSUIT, COMPANY }

    private int id;
    private MandateType type;
    private int clientId;
    private int stageId;
    private String description;
    private double amount;
    private LocalDate date;
    private String notes;
    private int phaseId;
    private String scope;
    private boolean chargedToClient;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public void setExpenseId(int expenseId) { this.id = expenseId; }

    public MandateType getType() { return type; }
    public void setType(MandateType type) { this.type = type; }
    public void setMandateType(MandateType mandateType) { this.type = mandateType; }
    public void setOwnerType(MandateType ownerType) { this.type = ownerType; }

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }
    public void setOwnerId(int ownerId) { this.clientId = ownerId; }

    public void setStageId(int stageId) { this.stageId = stageId; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public double getAmount() { return amount; }
    public void setAmount(double amount) { this.amount = amount; }

    public LocalDate getDate() { return date; }
    public void setDate(LocalDate date) { this.date = date; }
    public void setExpenseDate(LocalDate expenseDate) { this.date = expenseDate; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public int getPhaseId() { return phaseId; }
    public void setPhaseId(int phaseId) { this.phaseId = phaseId; }
    public void setFundId(int fundId) { this.phaseId = fundId; }

    public String getScope() { return scope; }
    public void setScope(String scope) { this.scope = scope; }
    public void setExpenseCategory(String expenseCategory) { this.scope = expenseCategory; }

    public void setChargedToClient(boolean chargedToClient) { this.chargedToClient = chargedToClient; }
    public void setActive(boolean active) { this.chargedToClient = active; }

    public boolean isJudicial() { return scope == null || "قضائي".equals(scope); }
}
