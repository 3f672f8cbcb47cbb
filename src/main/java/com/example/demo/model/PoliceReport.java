/*
 * Holds one police report tied to a case and optionally a stage: its number, date, station,
 * officer, initial, dispatch, administrative and primary case numbers, incident time and
 * description, plus in-memory lists of attached files and party records. Values arrive through
 * one of three constructors or through the setters. The list getters never return null because
 * they build an empty list when needed. getSummary builds a short display line from the number
 * and station, and equality and hashing rest only on reportId, caseId and reportNumber.
 */
package com.example.demo.model;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * كيان المحضر الشرطي
 */
public class PoliceReport {
    
    private int reportId;               // ID المحضر
    private int caseId;                 // ID الدعوى
    private int stageId;                // ID المرحلة المرتبطة
    private String reportNumber;        // رقم المحضر
    private LocalDate reportDate;       // تاريخ المحضر
    private String policeStation;       // مكان المحضر (القسم)
    private String officerName;         // ضابط المحضر
    private String initialReportNumber;
    private String dispatchNumber;
    private String administrativeNumber;
    private String primaryCaseNumber;
    private LocalDateTime incidentDateTime; // التاريخ والوقت
    private String incidentDescription; // وصف مختصر للحدث الرئيسي
    private String notes;               // ملاحظات إضافية
    private String documentPath;        // مسار ملف المستند
    
    // وثائق مرفقة
    private transient List<File> documents = new ArrayList<>();

    // الأطراف
    private transient List<Attachment> parties = new ArrayList<>();
    /**
     * Like documents and parties, this list is transient, so serialization that honors the
     * modifier skips it and a restored object can hold null here; the getters rebuild such a list
     * rather than leaving callers to check.
     */
    private transient List<Attachment> relatedParties = new ArrayList<>();
    
    // Constructors
    public PoliceReport() {
        
    }
    
    public PoliceReport(String reportNumber, LocalDate reportDate, 
                       String policeStation, int caseId) {
        // Chains to the no-arg constructor so any defaults added there also apply here; that
        // constructor currently sets nothing beyond the field initializers.
        this();
        this.reportNumber = reportNumber;
        this.reportDate = reportDate;
        this.policeStation = policeStation;
        this.caseId = caseId;
    }
    
    // Full Constructor
    public PoliceReport(int reportId, int caseId, String reportNumber, LocalDate reportDate,
                       String policeStation, String officerName, String initialReportNumber, 
                       String dispatchNumber, LocalDateTime incidentDateTime,
                       String incidentDescription, String administrativeNumber,
                       String primaryCaseNumber, String legalArticles, String notes, 
                       String documentPath, LocalDateTime createdDate) {
        // Does not call this(), but the field initializers still run, so the three lists start
        // empty. stageId stays 0 until setStageId is called.
        this.reportId = reportId;
        this.caseId = caseId;
        this.reportNumber = reportNumber;
        this.reportDate = reportDate;
        this.policeStation = policeStation;
        this.officerName = officerName;
        this.initialReportNumber = initialReportNumber;
        this.dispatchNumber = dispatchNumber;
        this.administrativeNumber = administrativeNumber;
        this.primaryCaseNumber = primaryCaseNumber;
        this.incidentDateTime = incidentDateTime;
        this.incidentDescription = incidentDescription;
        this.notes = notes;
        this.documentPath = documentPath;
    }
    
    // Getters and Setters
    public int getId() { return reportId; }
    public void setId(int reportId) { this.reportId = reportId; }
    
    public int getCaseId() { return caseId; }
    public void setCaseId(int caseId) { this.caseId = caseId; }
    
    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }
    
    public String getReportNumber() { return reportNumber; }
    public void setReportNumber(String reportNumber) { this.reportNumber = reportNumber; }
    
    public LocalDate getReportDate() { return reportDate; }
    public void setReportDate(LocalDate reportDate) { this.reportDate = reportDate; }
    
    public String getPoliceStation() { return policeStation; }
    public void setPoliceStation(String policeStation) { this.policeStation = policeStation; }
    
    public String getOfficerName() { return officerName; }
    public void setOfficerName(String officerName) { this.officerName = officerName; }
    
    public String getInitialReportNumber() { return initialReportNumber; }
    public void setInitialReportNumber(String initialReportNumber) { this.initialReportNumber = initialReportNumber; }
    
    public String getDispatchNumber() { return dispatchNumber; }
    public void setDispatchNumber(String dispatchNumber) { this.dispatchNumber = dispatchNumber; }
    
    public String getAdministrativeNumber() { return administrativeNumber; }
    public void setAdministrativeNumber(String administrativeNumber) { this.administrativeNumber = administrativeNumber; }
    
    public String getPrimaryCaseNumber() { return primaryCaseNumber; }
    public void setPrimaryCaseNumber(String primaryCaseNumber) { this.primaryCaseNumber = primaryCaseNumber; }
    
    public LocalDateTime getIncidentDateTime() { return incidentDateTime; }
    public void setIncidentDateTime(LocalDateTime incidentDateTime) { this.incidentDateTime = incidentDateTime; }
    
    public String getIncidentDescription() { return incidentDescription; }
    public void setIncidentDescription(String incidentDescription) { this.incidentDescription = incidentDescription; }
    
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    
    public String getDocumentPath() { return documentPath; }
    public void setDocumentPath(String documentPath) { this.documentPath = documentPath; }
    
    // Getter and Setter for documents
    public List<File> getDocuments() {
        // Recreates the list if setDocuments(null) or deserialization left it null, then returns
        // the stored list itself, so callers add files to it directly and the changes stay on this
        // report.
        if (documents == null) documents = new ArrayList<>();
        return documents;
    }
    
    /**
     * Stores the caller's list by reference, so later changes to that list show here; null is
     * accepted and replaced on the next getDocuments call.
     */
    public void setDocuments(List<File> docs) { this.documents = docs; }
    
    // Helper methods
    public List<Attachment> getParties() {
        // Same rebuild-on-null as getDocuments; the returned list is the stored one.
        if (parties == null) parties = new ArrayList<>();
        return parties;
    }
    
    public void setParties(List<Attachment> p) { this.parties = p; }
    
    public List<Attachment> getRelatedParties() {
        if (relatedParties == null) relatedParties = new ArrayList<>();
        return relatedParties;
    }
    
    public void setRelatedParties(List<Attachment> rp) { this.relatedParties = rp; }
    
    public String getSummary() {
        StringBuilder summary = new StringBuilder();
        
        // Blank or whitespace-only values count as absent. For number 15 and station S the result
        // is "محضر رقم: 15 - S". With only the station it is just S, and with neither it is the
        // bracketed placeholder.
        if (reportNumber != null && !reportNumber.trim().isEmpty()) {
            summary.append("محضر رقم: ").append(reportNumber);
        }
        
        if (policeStation != null && !policeStation.trim().isEmpty()) {
            // The separator is added only when a number was already appended, so a station alone
            // has no leading dash.
            if (summary.length() > 0) summary.append(" - ");
            summary.append(policeStation);
        }
        
        return summary.length() > 0 ? summary.toString() : "[لا توجد معلومات محضر]";
    }
    
    @Override
    public String toString() {
        // Lists only the core fields; stageId, the initial, dispatch, administrative and primary case numbers, and
        // the three lists are left out.
        return "PoliceReport{" +
                "id=" + reportId +
                ", caseId=" + caseId +
                ", reportNumber='" + reportNumber + '\'' +
                ", reportDate=" + reportDate +
                ", policeStation='" + policeStation + '\'' +
                ", officerName='" + officerName + '\'' +
                ", incidentDateTime=" + incidentDateTime +
                ", incidentDescription='" + incidentDescription + '\'' +
                ", notes='" + notes + '\'' +
                ", documentPath='" + documentPath + '\'' +
                '}';
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PoliceReport that = (PoliceReport) o;
        // Two reports are equal when id, case id and report number all match. Two unsaved reports
        // (both id 0) in the same case with the same number therefore compare equal. getClass
        // rules out subclasses.
        return reportId == that.reportId &&
                caseId == that.caseId &&
                java.util.Objects.equals(reportNumber, that.reportNumber);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same three fields as equals. Setters can change them, so a report whose id or
        // number changes while it sits in a HashSet or as a HashMap key must be removed and
        // re-added.
        return java.util.Objects.hash(reportId, caseId, reportNumber);
    }
}
