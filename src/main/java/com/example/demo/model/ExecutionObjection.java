/*
 * An objection filed against an execution (execution_objections table). The mapper and the
 * details screen use different names for its columns, so each pair shares one field: title is the
 * objector (getObjectionType), details the grounds, dueDate the hearing date (getSessionDate),
 * location the ruling (getRuling) and completed whether a stay was granted (isStayGranted).
 */
package com.example.demo.model;

import java.time.LocalDate;

public class ExecutionObjection {
    private int id;
    private int stageId;
    private String title;
    private String details;
    private LocalDate dueDate;
    private String location = "";
    private boolean completed;
    private String status;
    private String notes;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }

    public String getTitle() { return title; }
    public String getObjectionType() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDetails() { return details; }
    public void setDetails(String details) { this.details = details; }

    public LocalDate getDueDate() { return dueDate; }
    public LocalDate getSessionDate() { return dueDate; }
    public void setDueDate(LocalDate dueDate) { this.dueDate = dueDate; }

    public String getLocation() { return location; }
    public String getRuling() { return location; }
    public void setLocation(String location) { this.location = location; }

    public boolean isCompleted() { return completed; }
    public boolean isStayGranted() { return completed; }
    public void setCompleted(boolean completed) { this.completed = completed; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
