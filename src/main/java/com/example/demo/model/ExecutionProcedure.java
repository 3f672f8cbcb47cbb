/*
 * An execution procedure: a request or measure filed in an execution stage (execution_procedures
 * table). The screens use the names of a court case for its columns, and the mapper uses the
 * column names, so each pair below shares one field: caseNumber is the procedure type, caseType
 * the execution type (REQUEST or MEASURE), court the submission method, filingDate the request
 * date, hearingDate the decision date, plaintiff the result summary, defendant the ruling text,
 * judge the circular number, city the execution officer, durationDays the grace period and
 * summary the attachments folder. documents and sessions hold attachment records and are not
 * stored with the row.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class ExecutionProcedure {
    private int id;
    private int lawsuitId;
    private int stageId;
    private int requestId;
    private String status;
    private String caseNumber;
    private String caseType;
    private String court;
    private LocalDate filingDate;
    private LocalDate hearingDate;
    private String plaintiff;
    private String defendant;
    private String judge;
    private String city;
    private int durationDays;
    private String summary;
    private List<Attachment> documents = new ArrayList<>();
    private List<Attachment> sessions = new ArrayList<>();

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getLawsuitId() { return lawsuitId; }
    public void setLawsuitId(int lawsuitId) { this.lawsuitId = lawsuitId; }

    public int getStageId() { return stageId; }
    public void setStageId(int stageId) { this.stageId = stageId; }

    public void setRequestId(int requestId) { this.requestId = requestId; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getCaseNumber() { return caseNumber; }
    public void setCaseNumber(String caseNumber) { this.caseNumber = caseNumber; }
    public void setProcedureType(String procedureType) { this.caseNumber = procedureType; }

    public String getCaseType() { return caseType; }
    public void setCaseType(String caseType) { this.caseType = caseType; }
    public void setExecutionType(String executionType) { this.caseType = executionType; }

    public String getCourt() { return court; }
    public void setCourt(String court) { this.court = court; }
    public void setSubmissionMethod(String submissionMethod) { this.court = submissionMethod; }

    public LocalDate getFilingDate() { return filingDate; }
    public void setFilingDate(LocalDate filingDate) { this.filingDate = filingDate; }
    public void setRequestDate(LocalDate requestDate) { this.filingDate = requestDate; }

    public LocalDate getHearingDate() { return hearingDate; }
    public void setHearingDate(LocalDate hearingDate) { this.hearingDate = hearingDate; }
    public void setDecisionDate(LocalDate decisionDate) { this.hearingDate = decisionDate; }

    public String getPlaintiff() { return plaintiff; }
    public void setPlaintiff(String plaintiff) { this.plaintiff = plaintiff; }
    public void setResultSummary(String resultSummary) { this.plaintiff = resultSummary; }

    public String getDefendant() { return defendant; }
    public void setDefendant(String defendant) { this.defendant = defendant; }
    public void setRulingText(String rulingText) { this.defendant = rulingText; }

    public String getJudge() { return judge; }
    public void setJudge(String judge) { this.judge = judge; }
    public void setCircularNumber(String circularNumber) { this.judge = circularNumber; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public void setExecutionOfficer(String executionOfficer) { this.city = executionOfficer; }

    public int getDurationDays() { return durationDays; }
    public void setDurationDays(int durationDays) { this.durationDays = durationDays; }
    public void setGracePeriodDays(int gracePeriodDays) { this.durationDays = gracePeriodDays; }

    public String getSummary() { return summary; }
    public void setSummary(String summary) { this.summary = summary; }
    public void setAttachmentsFolder(String attachmentsFolder) { this.summary = attachmentsFolder; }

    public List<Attachment> getDocuments() { return documents; }
    public void setDocuments(List<Attachment> documents) { this.documents = documents; }

    public List<Attachment> getSessions() { return sessions; }
    public void setSessions(List<Attachment> sessions) { this.sessions = sessions; }
}
