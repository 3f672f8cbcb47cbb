/*
 * Mutable model of one court case inside a lawsuit: court and numbering data, closure and execution
 * details, and the lists of sessions, tasks, judgments, experts, police reports, investigations
 * and execution procedures attached to it. Two separate status notions live side by side. The
 * free-text status string drives isOngoing and isStored together with deleted and closedDate,
 * while the CaseStatus state drives isClosed. The list getters replace a null field with a new
 * empty list and return the live backing list, so callers can add to it directly.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * القضية.
 * تحتوي على بياناتها الأساسية والجلسات وسائر القوائم المرتبطة بها.
 */
public class LegalCase {

    private int id;
    private int lawsuitId;

    // مستوى القضية
    private LitigationStage instanceLevel;

    // المعلومات الأساسية
    private String caseNumber;
    /**
     * Year and number fields are Integer so that an unentered value stays null. toString treats a
     * null year as empty text.
     */
    private Integer caseYear;
    private String courtName;
    private String status;
    private LocalDate caseRegistrationDate;
    private String circuitNumber;
    private String circuitName;
    private String judgeName;
    private String caseFileNumber;
    private String officeNumber;
    private String classification;
    private String authority;
    private String authorityName;
    private String lawyerName;
    private String automaticCaseNumber;
    private String previousCircuit;
    private Integer powerOfAttorneyId;
    private String clientRole;
    private String opponentRole;
    /**
     * lawyerId is the stored reference. The User object beside it is transient, so Java
     * serialization skips it and only the id survives.
     */
    private Integer lawyerId;
    private transient User lawyer;
    private String notes;

    // بيانات النظام
    private long createdTimestamp;
    private long updatedTimestamp;
    private boolean deleted;

    /** تاريخ إغلاق الدرجة (null = غير مغلقة) */
    private LocalDate closedDate;
    /** سبب إغلاق الدرجة */
    private String closedReason;
    /** معرّف الدرجة التي رُقّيت إليها هذه الدرجة */
    private Integer promotedToStageId;

    /** تاريخ إعلان الحكم */
    private LocalDate judgmentServedDate;

    /** المبلغ المطلوب تحصيله في التنفيذ */
    private double execClaimedAmount;

    /** حالة الدعوي: مفتوحة (OPEN) أو مغلقة (CLOSED) - الحالة الداخلية */
    private CaseStatus state = CaseStatus.OPEN;

    /** تاريخ إقفال التنفيذ */
    private LocalDate execClosedDate;

    /** سبب إقفال التنفيذ أو التسوية */
    private String execCloseReason;

    // القوائم
    private List<JudicialSession> sessions;
    private List<AdministrativeTask> administrativeTasks;
    private List<Judgment> judgments;
    private List<Expert> experts;
    private List<PoliceReport> policeReports;
    private List<ProsecutionInvestigation> prosecutionInvestigations;
    private List<ExecutionProcedure> executionProcedures;

    // محامي الخصم والوكالة
    private OpposingCounsel opposingCounsel;
    private PowerOfAttorney powerOfAttorney;

    /**
     * Holds the unparsed registration date text and a flag saying it failed to parse. Both are
     * transient, and this class never derives them from caseRegistrationDate, so whatever code
     * parses the date must set them.
     */
    private transient String rawRegistrationDate;
    private transient boolean registrationDateInvalid;

    /**
     * A new case starts at the PRIMARY stage with status "جارية", not deleted, state OPEN, and
     * every list empty but non-null.
     */
    public LegalCase() {
        this.instanceLevel = LitigationStage.PRIMARY;
        this.status = "جارية";
        this.deleted = false;
        this.sessions = new ArrayList<>();
        this.administrativeTasks = new ArrayList<>();
        this.judgments = new ArrayList<>();
        this.experts = new ArrayList<>();
        this.policeReports = new ArrayList<>();
        this.prosecutionInvestigations = new ArrayList<>();
        this.executionProcedures = new ArrayList<>();
    }

    // Getters and Setters
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getLawsuitId() {
        return lawsuitId;
    }

    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
    }

    public LitigationStage getInstanceLevel() {
        return instanceLevel;
    }

    public void setInstanceLevel(LitigationStage instanceLevel) {
        this.instanceLevel = instanceLevel;
    }

    /** الاسم المعروض للمرحلة */
    public String getInstanceLevelName() {
        // Returns an empty string rather than null when no stage is set.
        return instanceLevel != null ? instanceLevel.getLocalizedLabel() : "";
    }

    public String getCaseNumber() { return caseNumber; }
    public void setCaseNumber(String caseNumber) { this.caseNumber = caseNumber; }

    public Integer getCaseYear() { return caseYear; }
    public void setCaseYear(Integer caseYear) { this.caseYear = caseYear; }

    public String getCourtName() { return courtName; }
    public void setCourtName(String courtName) { this.courtName = courtName; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public LocalDate getCaseRegistrationDate() { return caseRegistrationDate; }
    public void setCaseRegistrationDate(LocalDate caseRegistrationDate) {
        this.caseRegistrationDate = caseRegistrationDate;
    }

    public String getRawRegistrationDate() { return rawRegistrationDate; }
    public void setRawRegistrationDate(String rawRegistrationDate) {
        this.rawRegistrationDate = rawRegistrationDate;
    }

    public boolean isRegistrationDateInvalid() { return registrationDateInvalid; }
    public void setRegistrationDateInvalid(boolean registrationDateInvalid) {
        this.registrationDateInvalid = registrationDateInvalid;
    }

    public String getCircuitNumber() { return circuitNumber; }
    public void setCircuitNumber(String circuitNumber) { this.circuitNumber = circuitNumber; }

    public String getCircuitName() { return circuitName; }
    public void setCircuitName(String circuitName) { this.circuitName = circuitName; }

    public String getJudgeName() { return judgeName; }
    public void setJudgeName(String judgeName) { this.judgeName = judgeName; }

    public String getCaseFileNumber() { return caseFileNumber; }
    public void setCaseFileNumber(String caseFileNumber) { this.caseFileNumber = caseFileNumber; }

    public String getOfficeNumber() { return officeNumber; }
    public void setOfficeNumber(String officeNumber) { this.officeNumber = officeNumber; }

    public String getClassification() { return classification; }
    public void setClassification(String classification) { this.classification = classification; }

    public String getAuthority() { return authority; }
    public void setAuthority(String authority) { this.authority = authority; }

    public String getAuthorityName() { return authorityName; }
    public void setAuthorityName(String authorityName) { this.authorityName = authorityName; }

    public String getLawyerName() { return lawyerName; }
    public void setLawyerName(String lawyerName) { this.lawyerName = lawyerName; }

    public String getAutomaticCaseNumber() { return automaticCaseNumber; }
    public void setAutomaticCaseNumber(String automaticCaseNumber) { this.automaticCaseNumber = automaticCaseNumber; }

    public String getPreviousCircuit() { return previousCircuit; }
    public void setPreviousCircuit(String previousCircuit) { this.previousCircuit = previousCircuit; }

    public Integer getPowerOfAttorneyId() { return powerOfAttorneyId; }
    public void setPowerOfAttorneyId(Integer powerOfAttorneyId) { this.powerOfAttorneyId = powerOfAttorneyId; }

    public String getClientRole() { return clientRole; }
    public void setClientRole(String clientRole) { this.clientRole = clientRole; }

    public String getOpponentRole() { return opponentRole; }
    public void setOpponentRole(String opponentRole) { this.opponentRole = opponentRole; }

    public Integer getLawyerId() { return lawyerId; }
    public void setLawyerId(Integer lawyerId) { this.lawyerId = lawyerId; }

    public User getLawyer() { return lawyer; }
    public void setLawyer(User lawyer) {
        this.lawyer = lawyer;
        // The id is copied from the User so the stored reference matches the object. Passing null
        // clears the object but leaves the previous lawyerId in place.
        if (lawyer != null) this.lawyerId = lawyer.getId();
    }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    public long getCreatedTimestamp() { return createdTimestamp; }
    public void setCreatedTimestamp(long createdTimestamp) { this.createdTimestamp = createdTimestamp; }

    public long getUpdatedTimestamp() { return updatedTimestamp; }
    public void setUpdatedTimestamp(long updatedTimestamp) { this.updatedTimestamp = updatedTimestamp; }

    public boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }

    public List<JudicialSession> getSessions() {
        // Lazily recreates the list if a setter or deserializer left it null. The same pattern is
        // used by every list getter below.
        if (sessions == null) sessions = new ArrayList<>();
        return sessions;
    }
    /**
     * The given list is stored as is, with no copy, and null is allowed. The getter then replaces
     * a null with a new list on first access.
     */
    public void setSessions(List<JudicialSession> sessions) { this.sessions = sessions; }

    public List<AdministrativeTask> getAdministrativeTasks() {
        if (administrativeTasks == null) administrativeTasks = new ArrayList<>();
        return administrativeTasks;
    }
    public void setAdministrativeTasks(List<AdministrativeTask> administrativeTasks) {
        this.administrativeTasks = administrativeTasks;
    }

    public List<Judgment> getJudgments() {
        if (judgments == null) judgments = new ArrayList<>();
        return judgments;
    }
    public void setJudgments(List<Judgment> judgments) { this.judgments = judgments; }

    public List<Expert> getExperts() {
        if (experts == null) experts = new ArrayList<>();
        return experts;
    }
    public void setExperts(List<Expert> experts) { this.experts = experts; }

    public List<PoliceReport> getPoliceReports() {
        if (policeReports == null) policeReports = new ArrayList<>();
        return policeReports;
    }
    public void setPoliceReports(List<PoliceReport> policeReports) { this.policeReports = policeReports; }

    public List<ProsecutionInvestigation> getProsecutionInvestigations() {
        if (prosecutionInvestigations == null) prosecutionInvestigations = new ArrayList<>();
        return prosecutionInvestigations;
    }
    public void setProsecutionInvestigations(List<ProsecutionInvestigation> prosecutionInvestigations) {
        this.prosecutionInvestigations = prosecutionInvestigations;
    }

    public List<ExecutionProcedure> getExecutionProcedures() {
        if (executionProcedures == null) executionProcedures = new ArrayList<>();
        return executionProcedures;
    }
    public void setExecutionProcedures(List<ExecutionProcedure> executionProcedures) {
        this.executionProcedures = executionProcedures;
    }

    public OpposingCounsel getOpposingCounsel() { return opposingCounsel; }
    public void setOpposingCounsel(OpposingCounsel opposingCounsel) {
        this.opposingCounsel = opposingCounsel;
    }

    public PowerOfAttorney getPowerOfAttorney() { return powerOfAttorney; }
    public void setPowerOfAttorney(PowerOfAttorney powerOfAttorney) {
        this.powerOfAttorney = powerOfAttorney;
    }

    /**
     * Requires both a non-deleted case and a status of exactly "جارية". For example, status
     * "جارية" with deleted true gives false. It ignores state, so a CLOSED case whose status is
     * still "جارية" counts as ongoing.
     */
    public boolean isOngoing() {
        return !deleted && "جارية".equals(status);
    }

    public LocalDate getClosedDate() { return closedDate; }
    public void setClosedDate(LocalDate closedDate) { this.closedDate = closedDate; }

    public String getClosedReason() { return closedReason; }
    public void setClosedReason(String closedReason) { this.closedReason = closedReason; }

    public Integer getPromotedToStageId() { return promotedToStageId; }
    public void setPromotedToStageId(Integer promotedToStageId) { this.promotedToStageId = promotedToStageId; }

    public LocalDate getJudgmentServedDate() { return judgmentServedDate; }
    public void setJudgmentServedDate(LocalDate judgmentServedDate) { this.judgmentServedDate = judgmentServedDate; }

    public double getExecClaimedAmount() { return execClaimedAmount; }
    public void setExecClaimedAmount(double execClaimedAmount) { this.execClaimedAmount = execClaimedAmount; }

    public CaseStatus getState() {
        // A null state reads as OPEN, so callers never see null from this getter.
        return state != null ? state : CaseStatus.OPEN;
    }
    public void setState(CaseStatus state) { this.state = state; }

    public LocalDate getExecClosedDate() { return execClosedDate; }
    public void setExecClosedDate(LocalDate execClosedDate) { this.execClosedDate = execClosedDate; }

    public String getExecCloseReason() { return execCloseReason; }
    public void setExecCloseReason(String execCloseReason) { this.execCloseReason = execCloseReason; }

    public boolean isClosed() {
        // Goes through getState, so a case whose state was set to null counts as open.
        return getState() == CaseStatus.CLOSED;
    }

    public boolean isStored() {
        // True when the status is "محفوظة" or a closed date is set, independent of the deleted
        // flag. For example, status "جارية" with closedDate set returns true.
        return "محفوظة".equals(status) || closedDate != null;
    }

    @Override
    public String toString() {
        // Builds "stage - number/year court", dropping separators for missing parts. With number
        // "12", year 2023 and court "X", the result is "<label> - 12/2023 X". With only the court
        // set, it is "<label> - X". With nothing set, it is just the label. When instanceLevel is
        // null, the result begins with " - ".
        String num   = caseNumber != null ? caseNumber : "";
        String year  = caseYear   != null ? String.valueOf(caseYear) : "";
        String court = courtName  != null ? courtName : "";
        StringBuilder sb = new StringBuilder();
        sb.append(instanceLevel != null ? instanceLevel.getLocalizedLabel() : "");
        if (!num.isEmpty() || !year.isEmpty() || !court.isEmpty()) sb.append(" - ");
        sb.append(num);
        if (!num.isEmpty() && !year.isEmpty()) sb.append("/");
        sb.append(year);
        if (!court.isEmpty()) {
            if (!num.isEmpty() || !year.isEmpty()) sb.append(" ");
            sb.append(court);
        }
        return sb.toString();
    }
}
