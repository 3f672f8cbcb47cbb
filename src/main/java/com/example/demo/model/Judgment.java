/*
 * Holds one court judgment for a lawsuit stage: ids, case year, authority and stage names,
 * judgment type, verdict text, several dates, attachment path and client name. It also carries
 * transient links to a Receivable (the awarded fees) and to two lists of Attachment. Java serialization skips the transient
 * fields, which is why the document getters rebuild an empty list when they find null. The id is read through getId but
 * written through setJudgmentId.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.util.List;

public class Judgment {
    private int judgmentId;
    private int lawsuitId;
    private int stageId;                 // رقم المرحلة التابعة للحكم
    private String caseNumber;
    private String caseYear;

    private String authorityName;

    private String stageName;
    private String judgmentType;   // نوع الحكم
    private LocalDate decisionDate;
    private LocalDate receptionDate;
    /**
     * Integer rather than int, so an unknown appeal duration can be held as null.
     */
    private Integer appealDuration;
    private LocalDate appealDeadline;
    private String verdictText;

     private String attachmentPath;

    private LocalDate createdDate;
    private LocalDate updatedDate;



    private String clientName;

    /**
     * Transient, so it is null after deserialization and stays null until setAwardedFee is
     * called again.
     */
    private transient Receivable awardedFee;

    public Judgment() {}

    /**
     * Leaves stageId at 0, and leaves caseNumber, caseYear, authorityName, the dates other than
     * decisionDate and clientName null.
     */
    public Judgment(int judgmentId, int lawsuitId, String stageName, String judgmentType, LocalDate decisionDate, String verdictText) {
        this.judgmentId = judgmentId;
        this.lawsuitId = lawsuitId;
        this.stageName = stageName;
        this.judgmentType = judgmentType;
        this.decisionDate = decisionDate;
        this.verdictText = verdictText;
    }

    /**
     * Returns judgmentId; the matching setter is setJudgmentId.
     */
    public int getId() {
        return judgmentId;
    }

    public void setJudgmentId(int judgmentId) { this.judgmentId = judgmentId; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }
    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }
    public String getCaseNumber() {
        return caseNumber;
    }

    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }

    public String getCaseYear() {
        return caseYear;
    }

    public void setCaseYear(String caseYear) {
        this.caseYear = caseYear;
    }

    public String getAuthorityName() {
        return authorityName;
    }

    public void setAuthorityName(String authorityName) {
        this.authorityName = authorityName;
    }

    public String getStageName() { return stageName; }
    public void setStageName(String stageName) { this.stageName = stageName; }

    public String getJudgmentType() { return judgmentType; }
    public void setJudgmentType(String judgmentType) { this.judgmentType = judgmentType; }

    public LocalDate getDecisionDate() { return decisionDate; }
    public void setDecisionDate(LocalDate decisionDate) { this.decisionDate = decisionDate; }

    public LocalDate getReceptionDate() { return receptionDate; }
    public void setReceptionDate(LocalDate receptionDate) { this.receptionDate = receptionDate; }

    public Integer getAppealDuration() { return appealDuration; }
    public void setAppealDuration(Integer appealDuration) { this.appealDuration = appealDuration; }

    public LocalDate getAppealDeadline() { return appealDeadline; }
    public void setAppealDeadline(LocalDate appealDeadline) { this.appealDeadline = appealDeadline; }

    public String getVerdictText() { return verdictText; }
    public void setVerdictText(String verdictText) { this.verdictText = verdictText; }

    public String getAttachmentPath() { return attachmentPath; }
    public void setAttachmentPath(String attachmentPath) { this.attachmentPath = attachmentPath; }

    public LocalDate getCreatedDate() {
        return createdDate;
    }
    public void setCreatedDate(LocalDate createdDate) {
        this.createdDate = createdDate;
    }



    public LocalDate getUpdatedDate() {
        return updatedDate;
    }
    public void setUpdatedDate(LocalDate updatedDate) {
        this.updatedDate = updatedDate;
    }



    public String getClientName() { return clientName; }
    public void setClientName(String clientName) { this.clientName = clientName; }

    public Receivable getAwardedFee() {
        return awardedFee;
    }

    public void setAwardedFee(Receivable awardedFee) {
        this.awardedFee = awardedFee;
    }
/**
 * Created here for new instances, but deserialization or setDocuments(null) can leave it null, and
 * getDocuments handles that case.
 */
private transient List<Attachment> documents = new java.util.ArrayList<>();

    /**
     * Replaces a null list with a new empty ArrayList and returns the live list, so callers can
     * add to the result and the additions are kept.
     */
    public List<Attachment> getDocuments() {
        if (documents == null) {
            documents = new java.util.ArrayList<>();
        }
        return documents;
    }

    /**
     * Stores the given reference without copying, so later changes through the caller's list show
     * up here.
     */
    public void setDocuments(List<Attachment> documents) {
        this.documents = documents;
    }

    /**
     * A separate list from documents, with the same transient and lazy-rebuild handling.
     */
    private transient List<Attachment> relatedDocuments = new java.util.ArrayList<>();

    public List<Attachment> getRelatedDocuments() {
        if (relatedDocuments == null) {
            relatedDocuments = new java.util.ArrayList<>();
        }
        return relatedDocuments;
    }

    public void setRelatedDocuments(List<Attachment> relatedDocuments) {
        this.relatedDocuments = relatedDocuments;
    }
}
