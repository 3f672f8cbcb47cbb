/*
 * Holds one court-appointed expert's record within a case: appointment details, report tracking
 * dates and status, meeting and task receipt dates, and fee amounts. The no-argument constructor
 * stamps the creation time, sets the in-preparation status and zeroes both fees. The four-argument
 * constructor chains to it, so it gets the same defaults. The full constructor copies every value
 * exactly as given and applies none of those defaults. isReportOverdue and getRemainingFees
 * compute their results from the stored fields on each call, and equality rests on four
 * identifying fields only.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * نموذج تتبع الخبراء
 * لإدارة الخبراء الفنيين المعينين في القضايا
 */
public class Expert {
    
    /**
     * Stays 0 until assigned by setId or the full constructor; it takes part in equals and
     * hashCode.
     */
    private int id;
    private int caseId;
    /**
     * No constructor sets this, so it stays 0 unless setStageId is called; it is also left out of
     * equals, hashCode and toString.
     */
    private int stageId; // لربط بمرحلة معينة
    private String name;
    private String phoneNumber; // رقم الهاتف
    private String address; // العنوان
    private String specialization; // التخصص
    private String appointmentDecisionNumber; // رقم قرار التعيين
    private LocalDate appointmentDate; // تاريخ التعيين
    private String issuingAuthority; // الجهة المصدرة
    private String assignedTaskDescription; // وصف المأمورية
    private LocalDate taskReceiptDate; // تاريخ استلام المأمورية
    private LocalDate meetingDate; // تاريخ الاجتماع
    private LocalDate reportDueDate; // موعد تقديم التقرير
    private LocalDate reportSubmittedDate; // تاريخ تقديم التقرير
    /**
     * The literal "تم الإيداع" is the only value that isReportOverdue and the deadline alert
     * service treat as filed; the match is exact, so any other spelling, extra whitespace or null
     * counts as not filed.
     */
    private String reportStatus; // حالة التقرير: قيد الإعداد، تم الإيداع، ...
    /**
     * Starts at 0.0 in the no-argument constructor and is the minuend in getRemainingFees.
     */
    private double estimatedFees; // الأتعاب المقدرة
    private double paidFees; // المبالغ المدفوعة
    private LocalDate paymentDate; // تاريخ الدفع
    private String attachmentPath;
    private String paymentReceiptNumber;
    private String notes;
    private LocalDateTime createdAt;
    
    // Constructors
    public Expert() {
        // Taken from the system clock when the object is built, so a record rebuilt through this
        // constructor gets a new timestamp rather than its stored one.
        this.createdAt = LocalDateTime.now();
        // Default status for a new appointment; it is not the filed literal, so a due date alone
        // is enough to make the report count as overdue once that date passes.
        this.reportStatus = "قيد الإعداد";
        this.estimatedFees = 0.0;
        this.paidFees = 0.0;
    }
    
    public Expert(int caseId, String name, String specialization, String phoneNumber) {
        // Chaining to the no-argument constructor gives this constructor the timestamp, default
        // status and zeroed fees before the four given fields are set.
        this();
        this.caseId = caseId;
        this.name = name;
        this.specialization = specialization;
        this.phoneNumber = phoneNumber;
    }
    
    /**
     * Applies no defaults: a null reportStatus or createdAt stays null, and stageId is not among
     * the parameters, so it remains 0.
     */
    public Expert(int id, int caseId, String name, String phoneNumber, String address,
                  String specialization, String appointmentDecisionNumber, LocalDate appointmentDate,
                  String issuingAuthority, String assignedTaskDescription, LocalDate taskReceiptDate, LocalDate meetingDate,
                  LocalDate reportDueDate, LocalDate reportSubmittedDate, String reportStatus,
                  double estimatedFees, double paidFees, LocalDate paymentDate,
                  String attachmentPath, String paymentReceiptNumber, String notes, LocalDateTime createdAt) {
        this.id = id;
        this.caseId = caseId;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.address = address;
        this.specialization = specialization;
        this.appointmentDecisionNumber = appointmentDecisionNumber;
        this.appointmentDate = appointmentDate;
        this.issuingAuthority = issuingAuthority;
        this.assignedTaskDescription = assignedTaskDescription;
        this.taskReceiptDate = taskReceiptDate;
        this.meetingDate = meetingDate;
        this.reportDueDate = reportDueDate;
        this.reportSubmittedDate = reportSubmittedDate;
        this.reportStatus = reportStatus;
        this.estimatedFees = estimatedFees;
        this.paidFees = paidFees;
        this.paymentDate = paymentDate;
        this.attachmentPath = attachmentPath;
        this.paymentReceiptNumber = paymentReceiptNumber;
        this.notes = notes;
        this.createdAt = createdAt;
    }

    // Getters and Setters
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    
    public int getCaseId() { return caseId; }
    public void setCaseId(int caseId) { this.caseId = caseId; }
    
    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public String getSpecialization() { return specialization; }
    public void setSpecialization(String specialization) { this.specialization = specialization; }

    public String getAppointmentDecisionNumber() { return appointmentDecisionNumber; }
    public void setAppointmentDecisionNumber(String appointmentDecisionNumber) { this.appointmentDecisionNumber = appointmentDecisionNumber; }

    public LocalDate getAppointmentDate() { return appointmentDate; }
    public void setAppointmentDate(LocalDate appointmentDate) { this.appointmentDate = appointmentDate; }
    
    public String getIssuingAuthority() { return issuingAuthority; }
    public void setIssuingAuthority(String issuingAuthority) { this.issuingAuthority = issuingAuthority; }
    
    public String getAssignedTaskDescription() { return assignedTaskDescription; }
    public void setAssignedTaskDescription(String assignedTaskDescription) { this.assignedTaskDescription = assignedTaskDescription; }
    
    public LocalDate getTaskReceiptDate() { return taskReceiptDate; }
    public void setTaskReceiptDate(LocalDate taskReceiptDate) { this.taskReceiptDate = taskReceiptDate; }
    
    public LocalDate getMeetingDate() { return meetingDate; }
    public void setMeetingDate(LocalDate meetingDate) { this.meetingDate = meetingDate; }

    public LocalDate getReportDueDate() { return reportDueDate; }
    public void setReportDueDate(LocalDate reportDueDate) { this.reportDueDate = reportDueDate; }

    public LocalDate getReportSubmittedDate() { return reportSubmittedDate; }
    public void setReportSubmittedDate(LocalDate reportSubmittedDate) { this.reportSubmittedDate = reportSubmittedDate; }

    public String getReportStatus() { return reportStatus; }
    public void setReportStatus(String reportStatus) { this.reportStatus = reportStatus; }
    
    public double getEstimatedFees() { return estimatedFees; }
    public void setEstimatedFees(double estimatedFees) { this.estimatedFees = estimatedFees; }
    
    public double getPaidFees() { return paidFees; }
    public void setPaidFees(double paidFees) { this.paidFees = paidFees; }
    
    public LocalDate getPaymentDate() { return paymentDate; }
    public void setPaymentDate(LocalDate paymentDate) { this.paymentDate = paymentDate; }

    public String getAttachmentPath() { return attachmentPath; }
    public void setAttachmentPath(String attachmentPath) { this.attachmentPath = attachmentPath; }
    
    public String getPaymentReceiptNumber() { return paymentReceiptNumber; }
    public void setPaymentReceiptNumber(String paymentReceiptNumber) { this.paymentReceiptNumber = paymentReceiptNumber; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public LocalDateTime getCreatedAt() { return createdAt; }
    public void setCreatedAt(LocalDateTime createdAt) { this.createdAt = createdAt; }

    /**
     * التحقق من تجاوز الأجل
     */
    public boolean isReportOverdue() {
        // A missing due date, or a status equal to the filed literal, means the report can never
        // be overdue.
        if (reportDueDate == null || "تم الإيداع".equals(reportStatus)) {
            return false;
        }
        // The comparison is strict, so a report due today is not yet overdue; with a due date of
        // the 10th, it returns false on the 10th and true from the 11th onward, judged by the
        // system clock's current date.
        return reportDueDate.isBefore(LocalDate.now());
    }
    
    /**
     * حساب الأتعاب المتبقية
     */
    public double getRemainingFees() {
        // Result is a plain difference with no rounding or clamping: 1000.0 estimated and 400.0
        // paid give 600.0, and overpayment gives a negative value.
        return estimatedFees - paidFees;
    }

    @Override
    public String toString() {
        // Includes only a subset of the fields; phoneNumber, stageId, the meeting and task receipt
        // dates, and the attachment path and payment receipt number are omitted.
        return "Expert{" +
                "id=" + id +
                ", caseId=" + caseId +
                ", name='" + name + '\'' +
                ", specialization='" + specialization + '\'' +
                ", appointmentDecisionNumber='" + appointmentDecisionNumber + '\'' +
                ", appointmentDate=" + appointmentDate +
                ", reportDueDate=" + reportDueDate +
                ", reportStatus='" + reportStatus + '\'' +
                ", estimatedFees=" + estimatedFees +
                ", paidFees=" + paidFees +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because the classes must match exactly, an instance of a subclass is never equal to a
        // plain Expert, even when the compared fields agree.
        if (o == null || getClass() != o.getClass()) return false;
        Expert expert = (Expert) o;
        // Two records with the same id, caseId, name and appointment decision number are equal
        // even if their dates, status or fees differ. All four fields have setters, so changing
        // one after the object is placed in a hash-based collection stops that collection from
        // finding it.
        return id == expert.id && 
               caseId == expert.caseId &&
               Objects.equals(name, expert.name) &&
               Objects.equals(appointmentDecisionNumber, expert.appointmentDecisionNumber);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the four fields that equals compares, keeping the two methods consistent.
        return Objects.hash(id, caseId, name, appointmentDecisionNumber);
    }

    // --- optional transient collections ---
    private transient java.util.List<com.example.demo.model.Attachment> documents = new java.util.ArrayList<>();
    /**
     * Both lists start empty and are excluded from default serialization by the transient
     * modifier.
     */
    private transient java.util.List<com.example.demo.model.Attachment> auditEntries = new java.util.ArrayList<>();
    /**
     * A null list, for example after setDocuments(null), is replaced by a new empty list, so
     * callers never receive null. The returned list is the live field, so adding to it changes
     * this record.
     */
    public java.util.List<com.example.demo.model.Attachment> getDocuments() { if(documents==null) documents = new java.util.ArrayList<>(); return documents; }
    public void setDocuments(java.util.List<com.example.demo.model.Attachment> d) { this.documents = d; }
    /**
     * Returns the live list, replacing null with an empty list just as getDocuments does.
     */
    public java.util.List<com.example.demo.model.Attachment> getAuditEntries() { if(auditEntries==null) auditEntries = new java.util.ArrayList<>(); return auditEntries; }
    public void setAuditEntries(java.util.List<com.example.demo.model.Attachment> a) { this.auditEntries = a; }
}
