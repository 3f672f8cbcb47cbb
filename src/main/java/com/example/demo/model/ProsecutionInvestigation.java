/*
 * Holds one prosecution investigation of a case: its number, date, prosecutor and office, type,
 * charges, result, witnesses, evidence, statements, next hearing date, status and document path,
 * plus a creation timestamp and in-memory party lists. The no-arg and short constructors stamp
 * createdDate with the current time and set an in-progress status. The full constructor takes both
 * values as given. isInProgress and isCompleted read the status by exact text, getSummary builds a
 * display line from number and prosecutor, and equality rests on id, case id and number.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class ProsecutionInvestigation {
    /**
         * رقم المحضر
         */
        private String policeReportNumber; // رقم المحضر

            /**
             * الرقم الكلي (رقم الحصر) لدى النيابة
             */
            private String prosecutionCentralNumber;

   private int investigationId;
    private int caseId;                 // ID الدعوى
    /**
     * Defaults to 0 and is set only through setStageId; no constructor takes it.
     */
    private int stageId;                // ID المرحلة المرتبطة
    private String investigationNumber; // رقم التحقيق
    private LocalDate investigationDate; // تاريخ التحقيق
    private String prosecutorName;      // اسم وكيل النيابة
    private String prosecutionOffice;   // مكتب النيابة
    private String investigationType;   // نوع التحقيق
    private String charges;             // التهم الموجهة
    private String investigationResult; // نتيجة التحقيق
    private String witnesses;           // الشهود
    private String evidence;            // الأدلة المقدمة
    private String defendantStatement;  // أقوال المدعى عليه
    private String victimStatement;     // أقوال الضحية
    private LocalDate nextHearingDate;  // تاريخ الجلسة القادمة (إن وجد)
    /**
     * The two status texts checked by isInProgress and isCompleted are the only values this class
     * recognizes; any other value, including null, makes both return false.
     */
    private String investigationStatus; // حالة التحقيق (مكتمل/جاري)
    private String notes;               // ملاحظات إضافية
    private String documentPath;        // مسار ملف المستند
    /**
     * Set to the current time by the no-arg constructor, and therefore by the short one. The full
     * constructor copies its argument, which may be null.
     */
    private LocalDateTime createdDate;  // تاريخ الإنشاء
    
    // Constructors
    public ProsecutionInvestigation() {
        // Uses the local clock at construction time. An object rebuilt from stored data should
        // therefore go through the full constructor or setCreatedDate to keep the stored
        // timestamp.
        this.createdDate = LocalDateTime.now();
        this.investigationStatus = "جاري";
    }
    
    public ProsecutionInvestigation(String investigationNumber, LocalDate investigationDate, 
                                   String prosecutorName, int caseId) {
        // Must stay first: it supplies createdDate and the in-progress status, which this
        // constructor does not set itself, and the assignments below cannot be overwritten by it.
        this();
        this.investigationNumber = investigationNumber;
        this.investigationDate = investigationDate;
        this.prosecutorName = prosecutorName;
        this.caseId = caseId;
    }

    /**
     * policeReportNumber and prosecutionCentralNumber are set only through these accessors. No
     * constructor takes them, and toString, equals and hashCode ignore them.
     */
    public String getPoliceReportNumber() {
        return policeReportNumber;
    }

    public void setPoliceReportNumber(String policeReportNumber) {
        this.policeReportNumber = policeReportNumber;
    }

    /**
     * Reads the same field as getInvestigationCode; the two accessor pairs are interchangeable.
     */
    public String getInvestigationNumber() {
        return investigationNumber;
    }

    public void setInvestigationNumber(String investigationNumber) {
        this.investigationNumber = investigationNumber;
    }

    public String getProsecutionCentralNumber() {
        return prosecutionCentralNumber;
    }

    public void setProsecutionCentralNumber(String prosecutionCentralNumber) {
        this.prosecutionCentralNumber = prosecutionCentralNumber;
    }
    // Full Constructor
    public ProsecutionInvestigation(int investigationId, int caseId, String investigationNumber,
                                   LocalDate investigationDate, String prosecutorName,
                                   String prosecutionOffice, String investigationType,
                                   String charges, String investigationResult,
                                   String witnesses, String evidence,
                                   String defendantStatement, String victimStatement,
                                   LocalDate nextHearingDate, String investigationStatus,
                                   String notes, String documentPath, LocalDateTime createdDate) {
        // Does not call this(), so createdDate and investigationStatus come only from the
        // arguments. Passing null leaves them null, and isInProgress and isCompleted then both
        // return false.
        this.investigationId = investigationId;
        this.caseId = caseId;
        this.investigationNumber = investigationNumber;
        this.investigationDate = investigationDate;
        this.prosecutorName = prosecutorName;
        this.prosecutionOffice = prosecutionOffice;
        this.investigationType = investigationType;
        this.charges = charges;
        this.investigationResult = investigationResult;
        this.witnesses = witnesses;
        this.evidence = evidence;
        this.defendantStatement = defendantStatement;
        this.victimStatement = victimStatement;
        this.nextHearingDate = nextHearingDate;
        this.investigationStatus = investigationStatus;
        this.notes = notes;
        this.documentPath = documentPath;
        this.createdDate = createdDate;
    }
    
    // Getters and Setters
    public int getId() { return investigationId; }
    public void setId(int investigationId) { this.investigationId = investigationId; }
    
    public int getCaseId() { return caseId; }
    public void setCaseId(int caseId) { this.caseId = caseId; }
    
    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }
    
    /**
     * Alias for investigationNumber: setting either name changes the same value, which also feeds
     * getSummary, equals and hashCode.
     */
    public String getInvestigationCode() { return investigationNumber; }
    public void setInvestigationCode(String investigationNumber) { this.investigationNumber = investigationNumber; }
    
    public LocalDate getInvestigationDate() { return investigationDate; }
    public void setInvestigationDate(LocalDate investigationDate) { this.investigationDate = investigationDate; }
    
    public String getProsecutorName() { return prosecutorName; }
    public void setProsecutorName(String prosecutorName) { this.prosecutorName = prosecutorName; }
    
    public String getProsecutionOffice() { return prosecutionOffice; }
    public void setProsecutionOffice(String prosecutionOffice) { this.prosecutionOffice = prosecutionOffice; }
    
    public String getInvestigationType() { return investigationType; }
    public void setInvestigationType(String investigationType) { this.investigationType = investigationType; }
    
    public String getCharges() { return charges; }
    public void setCharges(String charges) { this.charges = charges; }
    
    public String getInvestigationResult() { return investigationResult; }
    public void setInvestigationResult(String investigationResult) { this.investigationResult = investigationResult; }
    
    public String getWitnesses() { return witnesses; }
    public void setWitnesses(String witnesses) { this.witnesses = witnesses; }
    
    public String getEvidence() { return evidence; }
    public void setEvidence(String evidence) { this.evidence = evidence; }
    
    public String getDefendantStatement() { return defendantStatement; }
    public void setDefendantStatement(String defendantStatement) { this.defendantStatement = defendantStatement; }
    
    public String getVictimStatement() { return victimStatement; }
    public void setVictimStatement(String victimStatement) { this.victimStatement = victimStatement; }
    
    public LocalDate getNextHearingDate() { return nextHearingDate; }
    public void setNextHearingDate(LocalDate nextHearingDate) { this.nextHearingDate = nextHearingDate; }
    
    public String getInvestigationStatus() { return investigationStatus; }
    public void setInvestigationStatus(String investigationStatus) { this.investigationStatus = investigationStatus; }
    
    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }
    
    public String getDocumentPath() { return documentPath; }
    public void setDocumentPath(String documentPath) { this.documentPath = documentPath; }
    
    public LocalDateTime getCreatedDate() { return createdDate; }
    public void setCreatedDate(LocalDateTime createdDate) { this.createdDate = createdDate; }
    
    public String getSummary() {
        StringBuilder summary = new StringBuilder();
        
        // For number 7 and prosecutor P the result is "تحقيق رقم: 7 - P". Blank values are
        // skipped, and the bracketed placeholder is returned when both are absent.
        if (investigationNumber != null && !investigationNumber.trim().isEmpty()) {
            summary.append("تحقيق رقم: ").append(investigationNumber);
        }
        
        if (prosecutorName != null && !prosecutorName.trim().isEmpty()) {
            if (summary.length() > 0) summary.append(" - ");
            summary.append(prosecutorName);
        }
        
        return summary.length() > 0 ? summary.toString() : "[لا توجد معلومات تحقيق]";
    }
    
    public boolean isInProgress() {
        // Exact, case-sensitive text match; leading or trailing spaces in the stored status make
        // this false.
        return "جاري".equals(investigationStatus);
    }
    
    public boolean isCompleted() {
        // Not the opposite of isInProgress: a status that matches neither value makes both methods
        // return false.
        return "مكتمل".equals(investigationStatus);
    }
    
    @Override
    public String toString() {
        // Includes every field the full constructor sets, but not stageId, policeReportNumber,
        // prosecutionCentralNumber or the party lists.
        return "ProsecutionInvestigation{" +
                "id=" + investigationId +
                ", caseId=" + caseId +
                ", investigationNumber='" + investigationNumber + '\'' +
                ", investigationDate=" + investigationDate +
                ", prosecutorName='" + prosecutorName + '\'' +
                ", prosecutionOffice='" + prosecutionOffice + '\'' +
                ", investigationType='" + investigationType + '\'' +
                ", charges='" + charges + '\'' +
                ", investigationResult='" + investigationResult + '\'' +
                ", witnesses='" + witnesses + '\'' +
                ", evidence='" + evidence + '\'' +
                ", defendantStatement='" + defendantStatement + '\'' +
                ", victimStatement='" + victimStatement + '\'' +
                ", nextHearingDate=" + nextHearingDate +
                ", investigationStatus='" + investigationStatus + '\'' +
                ", notes='" + notes + '\'' +
                ", documentPath='" + documentPath + '\'' +
                ", createdDate=" + createdDate +
                '}';
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProsecutionInvestigation that = (ProsecutionInvestigation) o;
        // Two unsaved investigations (id 0) in the same case with the same number are equal;
        // getClass excludes subclasses.
        return investigationId == that.investigationId &&
                caseId == that.caseId &&
                java.util.Objects.equals(investigationNumber, that.investigationNumber);
    }
    
    @Override
    public int hashCode() {
        // Matches equals. Changing id, case id or number through setters while the object is a key
        // in a hashed collection changes its hash.
        return java.util.Objects.hash(investigationId, caseId, investigationNumber);
    }

    // الأطراف
    private transient List<Attachment> parties = new ArrayList<>();
    /**
     * Declared after the methods, but like any field these are initialized before each constructor
     * body runs, so both lists start empty whichever constructor is used. They are transient, and
     * the getters rebuild them when null.
     */
    private transient List<Attachment> relatedParties = new ArrayList<>();
    
    public List<Attachment> getParties() {
        // Returns the stored list, not a copy, so anything the caller adds stays on this object.
        if (parties == null) parties = new ArrayList<>();
        return parties;
    }
    
    /**
     * Takes the given list by reference; null is allowed and becomes a new empty list on the next
     * get.
     */
    public void setParties(List<Attachment> p) { this.parties = p; }
    
    public List<Attachment> getRelatedParties() {
        if (relatedParties == null) relatedParties = new ArrayList<>();
        return relatedParties;
    }
    
    public void setRelatedParties(List<Attachment> rp) { this.relatedParties = rp; }
}
