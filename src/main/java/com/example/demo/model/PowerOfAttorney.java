/*
 * Holds one power of attorney: its numbers, the client and lawyer it links, issue and optional
 * expiry dates, type, issuing authority, status text and document path, plus in-memory party
 * lists. isActive reads the status string together with the expiry date, while isExpired looks at
 * the date alone. getSummary gives a short display line, and equality uses id, number, client and
 * lawyer.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * كيان الوكالة القضائية
 */
public class PowerOfAttorney {
    
    private int poaId;
    private String poaNumber;           // رقم الوكالة
    private String poaOfficeNumber;
    private int clientId;               // موكل
    private int lawyerId;
    private String lawyerName;
    private LocalDate issueDate;        // تاريخ إصدار الوكالة
    private LocalDate expiryDate;       // تاريخ انتهاء الوكالة (null = غير محدد)
    private String poaType;             // نوع الوكالة
    private String issuingAuthority;
    /**
     * Compared by exact string match in isActive; only the value set by the no-arg constructor
     * counts as active.
     */
    private String status;              // حالة الوكالة
    private String documentPath;        // مسار ملف الوكالة
    
    // الأطراف
    private transient List<Attachment> parties = new ArrayList<>();
    /**
     * Transient like parties; the getters below rebuild either list if it is null.
     */
    private transient List<Attachment> relatedParties = new ArrayList<>();
    
    // Constructors
    public PowerOfAttorney() {
        // New instances start with the status isActive accepts. One built through the no-arg or
        // short constructor is therefore active until its status or expiry date says otherwise.
        this.status = "ساري";
    }
    
    public PowerOfAttorney(String poaNumber, int clientId, int lawyerId, 
                          LocalDate issueDate, String poaType) {
        this();
        this.poaNumber = poaNumber;
        this.clientId = clientId;
        this.lawyerId = lawyerId;
        this.issueDate = issueDate;
        this.poaType = poaType;
    }
    
    // Full Constructor
    public PowerOfAttorney(int poaId, String poaNumber, String poaOfficeNumber, int clientId, int lawyerId, 
                          LocalDate issueDate, LocalDate expiryDate,
                          String poaType, String issuingAuthority, String status, 
                          String documentPath) {
        // Does not chain to this(), so status is exactly the argument, and a null status makes
        // isActive return false. lawyerName is not a parameter and stays null until setLawyerName
        // is called.
        this.poaId = poaId;
        this.poaNumber = poaNumber;
        this.poaOfficeNumber = poaOfficeNumber;
        this.clientId = clientId;
        this.lawyerId = lawyerId;
        this.issueDate = issueDate;
        this.expiryDate = expiryDate;
        this.poaType = poaType;
        this.issuingAuthority = issuingAuthority;
        this.status = status;
        this.documentPath = documentPath;
    }
    
    // Getters and Setters
    public int getId() { return poaId; }
    public void setPoaId(int poaId) { this.poaId = poaId; }
    
    public String getPoaNumber() { return poaNumber; }
    public void setPoaNumber(String poaNumber) { this.poaNumber = poaNumber; }
    
    public String getPoaOfficeNumber() { return poaOfficeNumber; }
    public void setPoaOfficeNumber(String poaOfficeNumber) { this.poaOfficeNumber = poaOfficeNumber; }
    
    public int getClientId() { return clientId; }
    public void setClientId(int clientId) { this.clientId = clientId; }
    
    /**
     * lawyerName is a display value kept apart from lawyerId. Nothing here keeps the two in step,
     * and lawyerName is left out of toString, equals and hashCode.
     */
    public String getLawyerName() { return lawyerName; }
    public void setLawyerName(String lawyerName) { this.lawyerName = lawyerName; }
    
    public int getLawyerId() { return lawyerId; }
    public void setLawyerId(int lawyerId) { this.lawyerId = lawyerId; }
    
    public LocalDate getIssueDate() { return issueDate; }
    public void setIssueDate(LocalDate issueDate) { this.issueDate = issueDate; }
    
    public LocalDate getExpiryDate() { return expiryDate; }
    public void setExpiryDate(LocalDate expiryDate) { this.expiryDate = expiryDate; }
    
    public String getPoaType() { return poaType; }
    public void setPoaType(String poaType) { this.poaType = poaType; }
    
    public String getIssuingAuthority() { return issuingAuthority; }
    public void setIssuingAuthority(String issuingAuthority) { this.issuingAuthority = issuingAuthority; }
    
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    
    public String getDocumentPath() { return documentPath; }
    public void setDocumentPath(String documentPath) { this.documentPath = documentPath; }
    
    // Helper methods
    public List<Attachment> getParties() {
        // Returns the stored list, creating an empty one first if it was null.
        if (parties == null) parties = new ArrayList<>();
        return parties;
    }
    
    public void setParties(List<Attachment> p) { this.parties = p; }
    
    public List<Attachment> getRelatedParties() {
        if (relatedParties == null) relatedParties = new ArrayList<>();
        return relatedParties;
    }
    
    public void setRelatedParties(List<Attachment> rp) { this.relatedParties = rp; }
    
    public boolean isActive() {
        // Any status other than the default active text makes the power inactive, whatever its
        // dates.
        if (!"ساري".equals(status)) return false;
        if (expiryDate != null) {
            // The expiry day itself still counts as active, since today is not after it; from the
            // following day this returns false. LocalDate.now() uses the system default time zone.
            return !LocalDate.now().isAfter(expiryDate);
        }
        return true; // بدون تاريخ انتهاء = سارية
    }
    
    public boolean isExpired() {
        // Ignores status: a power with a past expiry date is expired even if its status differs,
        // and one with no expiry date is never expired. So a non-active status with no expiry date
        // gives false from both isActive and isExpired.
        return expiryDate != null && LocalDate.now().isAfter(expiryDate);
    }
    
    public String getSummary() {
        StringBuilder summary = new StringBuilder();
        
        if (poaNumber != null && !poaNumber.trim().isEmpty()) {
            summary.append("رقم التوكيل: ").append(poaNumber);
        }
        
        if (poaType != null && !poaType.trim().isEmpty()) {
            // Joins number and type with a dash, skips whitespace-only values, and returns the
            // placeholder when both are absent.
            if (summary.length() > 0) summary.append(" - ");
            summary.append(poaType);
        }
        
        return summary.length() > 0 ? summary.toString() : "[لا توجد معلومات توكيل]";
    }
    
    @Override
    public String toString() {
        return "PowerOfAttorney{" +
                "id=" + poaId +
                ", poaNumber='" + poaNumber + '\'' +
                ", poaOfficeNumber='" + poaOfficeNumber + '\'' +
                ", clientId=" + clientId +
                ", lawyerId=" + lawyerId +
                ", issueDate=" + issueDate +
                ", expiryDate=" + expiryDate +
                ", poaType='" + poaType + '\'' +
                ", issuingAuthority='" + issuingAuthority + '\'' +
                ", status='" + status + '\'' +
                ", documentPath='" + documentPath + '\'' +
                '}';
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PowerOfAttorney that = (PowerOfAttorney) o;
        // Equality needs id, number, client and lawyer to all match. Dates, type and status are
        // ignored, so two records that differ only in status are equal.
        return poaId == that.poaId &&
                java.util.Objects.equals(poaNumber, that.poaNumber) &&
                clientId == that.clientId &&
                lawyerId == that.lawyerId;
    }
    
    @Override
    public int hashCode() {
        // Mirrors equals so that equal objects hash alike; changing any of these four fields
        // through a setter changes the hash.
        return java.util.Objects.hash(poaId, poaNumber, clientId, lawyerId);
    }
}
