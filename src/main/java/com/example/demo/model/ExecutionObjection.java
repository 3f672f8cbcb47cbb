/*
 * An objection filed against an execution (execution_objections table). The mapper and the
 * details screen use different names for its columns, so each pair shares one field: objectorName
 * (getTitle, getObjectionType), details the grounds, hearingDate (getDueDate, getSessionDate),
 * ruling (getLocation, getRuling) and stayGranted (isCompleted, isStayGranted).
 */
package com.example.demo.model;

import java.time.LocalDate;

public class ExecutionObjection {
    private int id;
    private int stageId;
    private String objectorName;
    private String details;
    private LocalDate hearingDate;
    private String ruling = "";
    private boolean stayGranted;
    private String status;
    private String notes;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }

    public String getTitle() { return objectorName; }
    public String getObjectionType() { return objectorName; }
    public void setTitle(String objectorName) { this.objectorName = objectorName; }

    public String getDetails() { return details; }
    public void setDetails(String details) { this.details = details; }

    public LocalDate getDueDate() { return hearingDate; }
    public LocalDate getSessionDate() { return hearingDate; }
    public void setDueDate(LocalDate hearingDate) { this.hearingDate = hearingDate; }

    public String getLocation() { return ruling; }
    public String getRuling() { return ruling; }
    public void setLocation(String ruling) { this.ruling = ruling; }

    public boolean isCompleted() { return stayGranted; }
    public boolean isStayGranted() { return stayGranted; }
    public void setCompleted(boolean stayGranted) { this.stayGranted = stayGranted; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
}
