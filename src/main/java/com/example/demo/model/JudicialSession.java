/*
 * Holds one court session of a lawsuit stage: date and time, roleNumber, decision, clerk and judge
 * names, next session date, previous decision, summary and notes. The judge appears twice, as
 * judgeName text and as judgeId with an optional transient User. setJudge keeps judgeId in step
 * with that User, but setJudgeName and setJudgeId touch only their own field. Attachments live in
 * two transient lists that the getters rebuild when null. toString gives a one-line dump that
 * tolerates null fields.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.List;

public class JudicialSession{
    private int sessionId;
    private int lawsuitId;
    private int stageId;
    private LocalDate sessionDate;
    private String roleNumber;
    private String decision;
    private String executor;
    private String sessionSecretary;
    private String judgeName;
    private LocalDate nextSessionDate;
    private String previousSessionDecision;
    private String summary;
    private String notes;
    private LocalTime sessionTime;
    /**
     * Integer so a session without a judge can hold null; setJudgeId changes it alone and leaves
     * the judge reference as it was.
     */
    private Integer judgeId;
    /**
     * Transient, so serialization skips it and it is null afterwards even when judgeId still holds
     * a value.
     */
    private transient User judge;

    public JudicialSession() {}

    /**
     * sessionId and lawsuitId stay 0 until setSessionId and setLawsuitId are called.
     */
    public JudicialSession(LocalDate sessionDate, String roleNumber, String decision) {
        this.sessionDate = sessionDate;
        this.roleNumber = roleNumber;
        this.decision = decision;
    }

    public JudicialSession(int sessionId, int lawsuitId, LocalDate sessionDate, String roleNumber, String decision) {
        this.sessionId = sessionId;
        this.lawsuitId = lawsuitId;
        this.sessionDate = sessionDate;
        this.roleNumber = roleNumber;
        this.decision = decision;
    }

    /**
     * Fills every listed field, while summary, notes, sessionTime, stageId and both judge fields
     * keep their defaults.
     */
    public JudicialSession(int sessionId, int lawsuitId, LocalDate sessionDate,
                           String roleNumber, String decision,
                           String executor, String sessionSecretary,
                           String judgeName, LocalDate nextSessionDate,
                           String previousSessionDecision) {
        this.sessionId = sessionId;
        this.lawsuitId = lawsuitId;
        this.sessionDate = sessionDate;
        this.roleNumber = roleNumber;
        this.decision = decision;
        this.executor = executor;
        this.sessionSecretary = sessionSecretary;
        this.judgeName = judgeName;
        this.nextSessionDate = nextSessionDate;
        this.previousSessionDecision = previousSessionDecision;
    }

    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
    public String getNotes() {
        return notes;
    }
    public void setNotes(String notes) { this.notes = notes; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public int getStageId() {
        return stageId;
    }

    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    /**
     * Returns sessionId; the matching setter is named setSessionId.
     */
    public int getId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public LocalDate getSessionDate() {
        return sessionDate;
    }

    public void setSessionDate(LocalDate sessionDate) {
        this.sessionDate = sessionDate;
    }

    public String getRoleNumber() {
        return roleNumber;
    }

    public void setRoleNumber(String roleNumber) {
        this.roleNumber = roleNumber;
    }

    public String getDecision() {
        return decision;
    }

    public void setDecision(String decision) {
        this.decision = decision;
    }

    public String getExecutor() {
        return executor;
    }

    public void setExecutor(String executor) {
        this.executor = executor;
    }

    public String getSessionSecretary() {
        return sessionSecretary;
    }

    public void setSessionSecretary(String sessionSecretary) {
        this.sessionSecretary = sessionSecretary;
    }

    public String getJudgeName() {
        return judgeName;
    }
    public void setJudgeName(String judgeName) {
        this.judgeName = judgeName;
    }



    public LocalDate getNextSessionDate() {
        return nextSessionDate;
    }

    public void setNextSessionDate(LocalDate nextSessionDate) {
        this.nextSessionDate = nextSessionDate;
    }

    public String getPreviousSessionDecision() {
        return previousSessionDecision;
    }

    public void setPreviousSessionDecision(String previousSessionDecision) {
        this.previousSessionDecision = previousSessionDecision;
    }

    public java.time.LocalTime getSessionTime() {
        return sessionTime;
    }

    public void setSessionTime(java.time.LocalTime sessionTime) {
        this.sessionTime = sessionTime;
    }

    /**
     * Builds a one-line summary that never throws on null fields; stageId, summary, notes and
     * judgeId are left out of it.
     */
    @Override
    public String toString() {
        java.time.format.DateTimeFormatter fmt =
                java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd");
        // Null dates print as N/A, set dates in zero-padded year-month-day form, and null strings
        // below print as empty quotes.
        String sessionDateStr = sessionDate != null ? sessionDate.format(fmt) : "N/A";
        String nextDateStr = nextSessionDate != null ? nextSessionDate.format(fmt) : "N/A";

        return "JudicialSession{" +
                "id=" + sessionId +
                ", lawsuitId=" + lawsuitId +
                ", date=" + sessionDateStr +
                ", sessionTime=" + (sessionTime != null ? sessionTime.toString() : "N/A") +
                ", roleNumber='" + (roleNumber != null ? roleNumber : "") + '\'' +
                ", decision='" + (decision != null ? decision : "") + '\'' +
                ", executor='" + (executor != null ? executor : "") + '\'' +
                ", sessionSecretary='" + (sessionSecretary != null ? sessionSecretary : "") + '\'' +
                ", judge='" + (judgeName != null ? judgeName : "") + '\'' +
                ", nextSessionDate=" + nextDateStr +
                ", previousSessionDecision='" + (previousSessionDecision != null ? previousSessionDecision : "") + '\'' +
                '}';
    }
    public Integer getJudgeId() {
        return judgeId;
    }

    public void setJudgeId(Integer judgeId) {
        this.judgeId = judgeId;
    }

    public User getJudge() {
        return judge;
    }

    public void setJudge(User judge) {
        this.judge = judge;
        // A null judge clears the reference but leaves judgeId as it was, so the id can outlive
        // the User it came from.
        if (judge != null) {
            this.judgeId = judge.getId();
        }
    }

    /**
     * Transient like judge; after deserialization it is null until getDocuments recreates it.
     */
    private transient List<Attachment> documents = new java.util.ArrayList<>();

    /**
     * Replaces null with a new empty list and returns the live list, so additions through the
     * result stay on this session.
     */
    public List<Attachment> getDocuments() {
        if (documents == null) {
            documents = new java.util.ArrayList<>();
        }
        return documents;
    }

    /**
     * Keeps the caller's reference as given; a later null is handled by the getter.
     */
    public void setDocuments(List<Attachment> documents) {
        this.documents = documents;
    }

    /**
     * A second, independent document list with the same transient and lazy-recreate handling as
     * documents.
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
