/*
 * Holds one court judgment for a lawsuit stage: ids, court and authority names, decision text,
 * several dates, appeal status and client name. It also carries transient links to a Receivable
 * (the awarded fees) and to two lists of Attachment. Java serialization skips the transient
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
    private String courtName;

    private String authorityName;

    private String title;
    private String decision;   // منطوق الحكم  DECISION
    private LocalDate decisionDate;
    private LocalDate hearingDate;
    /**
     * Integer rather than int, so an unknown sequence can be held as null.
     */
    private Integer sequenceNumber;
    private LocalDate enforcementDate;
    private String summary;

     private String appealStatus;

    private LocalDate issueDate;
    private LocalDate registrationDate;



    private String clientName;

    /**
     * Transient, so it is null after deserialization and stays null until setCourt is called
     * again.
     */
    private transient Receivable court;

    public Judgment() {}

    /**
     * Leaves stageId at 0, and leaves caseNumber, the court fields, the dates other than
     * decisionDate and clientName null.
     */
    public Judgment(int judgmentId, int lawsuitId, String title, String decision, LocalDate decisionDate, String summary) {
        this.judgmentId = judgmentId;
        this.lawsuitId = lawsuitId;
        this.title = title;
        this.decision = decision;
        this.decisionDate = decisionDate;
        this.summary = summary;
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

    public String getCourtName() {
        return courtName;
    }

    public void setCourtName(String courtName) {
        this.courtName = courtName;
    }

    public String getAuthorityName() {
        return authorityName;
    }

    public void setAuthorityName(String authorityName) {
        this.authorityName = authorityName;
    }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getDecision() { return decision; }
    public void setDecision(String decision) { this.decision = decision; }

    public LocalDate getDecisionDate() { return decisionDate; }
    public void setDecisionDate(LocalDate decisionDate) { this.decisionDate = decisionDate; }

    public LocalDate getHearingDate() { return hearingDate; }
    public void setHearingDate(LocalDate hearingDate) { this.hearingDate = hearingDate; }

    public Integer getSequenceNumber() { return sequenceNumber; }
    public void setSequenceNumber(Integer sequenceNumber) { this.sequenceNumber = sequenceNumber; }

    public LocalDate getEnforcementDate() { return enforcementDate; }
    public void setEnforcementDate(LocalDate enforcementDate) { this.enforcementDate = enforcementDate; }

    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }

    public String getAppealStatus() { return appealStatus; }
    public void setAppealStatus(String appealStatus) { this.appealStatus = appealStatus; }

    public LocalDate getIssueDate() {
        return issueDate;
    }
    public void setIssueDate(LocalDate issueDate) {
        this.issueDate = issueDate;
    }



    public LocalDate getRegistrationDate() {
        return registrationDate;
    }
    public void setRegistrationDate(LocalDate registrationDate) {
        this.registrationDate = registrationDate;
    }



    public String getClientName() { return clientName; }
    public void setClientName(String clientName) { this.clientName = clientName; }

    public Receivable getCourt() {
        return court;
    }

    public void setCourt(Receivable court) {
        this.court = court;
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
