/*
 * An execution procedure: a request or measure filed in an execution stage (execution_procedures
 * table). Each field holds the column of its name; executionType is REQUEST or MEASURE. The mapper
 * fills them through the setters named after the columns, and the screens through setters named
 * after a court case: setCaseNumber sets the procedure type, setCaseType the execution type,
 * setCourt the submission method, setFilingDate the request date, setHearingDate the decision
 * date, setPlaintiff the result summary, setDefendant the ruling text, setJudge the circular
 * number, setCity the execution officer, setDurationDays the grace period and setSummary the
 * attachments folder. documents and sessions hold attachment records and are not stored with the
 * row.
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
    private String procedureType;
    private String executionType;
    private String submissionMethod;
    private LocalDate requestDate;
    private LocalDate decisionDate;
    private String resultSummary;
    private String rulingText;
    private String circularNumber;
    private String executionOfficer;
    private int gracePeriodDays;
    private String attachmentsFolder;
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

    public String getProcedureType() { return procedureType; }
    public void setCaseNumber(String procedureType) { this.procedureType = procedureType; }
    public void setProcedureType(String procedureType) { this.procedureType = procedureType; }

    public String getExecutionType() { return executionType; }
    public void setCaseType(String executionType) { this.executionType = executionType; }
    public void setExecutionType(String executionType) { this.executionType = executionType; }

    public String getSubmissionMethod() { return submissionMethod; }
    public void setCourt(String submissionMethod) { this.submissionMethod = submissionMethod; }
    public void setSubmissionMethod(String submissionMethod) { this.submissionMethod = submissionMethod; }

    public LocalDate getRequestDate() { return requestDate; }
    public void setFilingDate(LocalDate requestDate) { this.requestDate = requestDate; }
    public void setRequestDate(LocalDate requestDate) { this.requestDate = requestDate; }

    public LocalDate getDecisionDate() { return decisionDate; }
    public void setHearingDate(LocalDate decisionDate) { this.decisionDate = decisionDate; }
    public void setDecisionDate(LocalDate decisionDate) { this.decisionDate = decisionDate; }

    public String getResultSummary() { return resultSummary; }
    public void setPlaintiff(String resultSummary) { this.resultSummary = resultSummary; }
    public void setResultSummary(String resultSummary) { this.resultSummary = resultSummary; }

    public String getRulingText() { return rulingText; }
    public void setDefendant(String rulingText) { this.rulingText = rulingText; }
    public void setRulingText(String rulingText) { this.rulingText = rulingText; }

    public String getCircularNumber() { return circularNumber; }
    public void setJudge(String circularNumber) { this.circularNumber = circularNumber; }
    public void setCircularNumber(String circularNumber) { this.circularNumber = circularNumber; }

    public String getExecutionOfficer() { return executionOfficer; }
    public void setCity(String executionOfficer) { this.executionOfficer = executionOfficer; }
    public void setExecutionOfficer(String executionOfficer) { this.executionOfficer = executionOfficer; }

    public int getGracePeriodDays() { return gracePeriodDays; }
    public void setDurationDays(int gracePeriodDays) { this.gracePeriodDays = gracePeriodDays; }
    public void setGracePeriodDays(int gracePeriodDays) { this.gracePeriodDays = gracePeriodDays; }

    public String getAttachmentsFolder() { return attachmentsFolder; }
    public void setSummary(String attachmentsFolder) { this.attachmentsFolder = attachmentsFolder; }
    public void setAttachmentsFolder(String attachmentsFolder) { this.attachmentsFolder = attachmentsFolder; }

    public List<Attachment> getDocuments() { return documents; }
    public void setDocuments(List<Attachment> documents) { this.documents = documents; }

    public List<Attachment> getSessions() { return sessions; }
    public void setSessions(List<Attachment> sessions) { this.sessions = sessions; }
}
