/*
 * An administrative task of the office (administrative_tasks table), optionally tied to a client,
 * a lawsuit and a stage. responsiblePerson is read through getLocation, getResponsiblePerson and
 * getOfficer alike. The due-date checks, the effective status and the two badge styles are
 * derived from the stored fields; a done task is never overdue or due.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class AdministrativeTask {
    private int id;
    private int clientId;
    private int lawsuitId;
    private int stageId;
    private String title;
    private String taskType;
    private String category;
    private String priority;
    private String status;
    private String assignee;
    private String responsiblePerson;
    private LocalDate dueDate;
    private LocalDate completedDate;
    private String description;
    private String notes;
    private String actions;
    private double expenses;
    private String expenseNotes;
    private Integer linkedEntityId;
    private LocalDateTime createdAt;
    private LocalDateTime updatedAt;
    /** Files already stored for the task. */
    private List<Attachment> attachments = new ArrayList<>();
    /** Files chosen in the form and not stored yet. */
    private List<Attachment> documents = new ArrayList<>();

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getTaskType() { return taskType; }
    public void setTaskType(String taskType) { this.taskType = taskType; }

    public String getCategory() { return category; }
    public void setCategory(String category) { this.category = category; }

    public String getPriority() { return priority; }
    public void setPriority(String priority) { this.priority = priority; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getAssignee() { return assignee; }
    public void setAssignee(String assignee) { this.assignee = assignee; }

    public String getLocation() { return responsiblePerson; }
    public String getResponsiblePerson() { return responsiblePerson; }
    public String getOfficer() { return responsiblePerson; }
    public void setResponsiblePerson(String responsiblePerson) { this.responsiblePerson = responsiblePerson; }

    public LocalDate getDueDate() { return dueDate; }
    public void setDueDate(LocalDate dueDate) { this.dueDate = dueDate; }

    public LocalDate getCompletedDate() { return completedDate; }
    public void setCompletedDate(LocalDate completedDate) { this.completedDate = completedDate; }

    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public String getActions() { return actions; }
    public void setActions(String actions) { this.actions = actions; }

    public double getExpenses() { return expenses; }
    public void setExpenses(double expenses) { this.expenses = expenses; }

    public String getExpenseNotes() { return expenseNotes; }
    public void setExpenseNotes(String expenseNotes) { this.expenseNotes = expenseNotes; }

    /** The lawyer the task is linked to (assigned_lawyer_id); null when none. */
    public Integer getLinkedEntityId() { return linkedEntityId; }
    public void setLinkedEntityId(Integer linkedEntityId) { this.linkedEntityId = linkedEntityId; }

    public LocalDateTime getCreatedAt() { return createdAt; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }

    public LocalDateTime getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(LocalDateTime updatedAt) { this.updatedAt = updatedAt; }

    public List<Attachment> getAttachments() { return attachments; }
    public void setAttachments(List<Attachment> attachments) { this.attachments = attachments; }

    public List<Attachment> getDocuments() { return documents; }
    public void setDocuments(List<Attachment> documents) { this.documents = documents; }

    /** A task counts as done when its status is one of the completed words or it has a completion date. */
    private boolean isDone() {
        return completedDate != null || "مكتمل".equals(status) || "مكتملة".equals(status) || "منجزة".equals(status);
    }

    private boolean isCancelled() {
        return "ملغي".equals(status) || "ملغاة".equals(status);
    }

    /** Due before today and neither done nor cancelled. */
    public boolean isOverdue() {
        return dueDate != null && dueDate.isBefore(LocalDate.now()) && !isDone() && !isCancelled();
    }

    public boolean isDueToday() {
        return dueDate != null && dueDate.isEqual(LocalDate.now()) && !isDone() && !isCancelled();
    }

    /** Due after today and at most seven days ahead. */
    public boolean isDueWithinWeek() {
        LocalDate today = LocalDate.now();
        return dueDate != null && dueDate.isAfter(today) && !dueDate.isAfter(today.plusDays(7))
                && !isDone() && !isCancelled();
    }

    /** The stored status, except that an overdue task reads as late. */
    public String getEffectiveStatus() {
        return isOverdue() ? "متأخرة" : status;
    }

    /** Looked-up colour for the status badge, from the effective status. */
    public String getStatusStyle() {
        String s = getEffectiveStatus();
        if (s == null) return "-text-muted";
        switch (s) {
            case "مكتمل", "مكتملة", "منجزة": return "-status-success";
            case "قيد التنفيذ", "قيد الإنجاز", "جارية": return "-status-info";
            case "معلقة", "متوقفة": return "-status-warning";
            case "متأخر", "متأخرة", "ملغي", "ملغاة": return "-status-danger";
            default: return "-text-muted";
        }
    }

    /** Looked-up colour for the priority badge. */
    public String getPriorityStyle() {
        if (priority == null) return "-text-muted";
        switch (priority) {
            case "عاجل", "عاجلة", "عالية", "هام", "مهمة": return "-status-danger";
            case "متوسط", "متوسطة": return "-status-warning";
            default: return "-status-info";
        }
    }
}
