/*
 * Holds one lawsuit record: its identifying and judicial text fields, a primary client alongside a
 * list of clients, litigants, sessions, stages and other child lists, per-person role strings, the
 * responsible lawyer, and the lifecycle and archive state. Most list getters create and store an
 * empty list when the field is null, so callers can add to the returned list directly. Setters
 * store the list they are given. setClient, setClients, addClient and removeClient keep the
 * primary client and the clients list in step. Role strings are pipe-separated, and the parse
 * helpers unpack them into five fixed slots.
 */
package com.example.demo.model;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Lawsuit {

    /**
     * getId and getLawsuitId both return this field. addClientDetails also uses it as the key when
     * it stores a role on a Client.
     */
    private int lawsuitId;
    // مراحل الدعوى
    private List<LegalCase> stages;

    // البيانات الأساسية (Basic Information)
    private LocalDate caseRegistrationDate;
    private LocalDate incidentDate;
    // نص تاريخ التسجيل الأصلي
    private transient String rawRegistrationDate;
    // علامة تدل على أن تاريخ التسجيل غير صالح
    private transient boolean registrationDateInvalid;
    private String circuitNumber;
    private String circuitName;
    private String judgeName;
    private String caseFileNumber;
    private String officeNumber;
    private String classification;
    private String litigationDegree;
    private String authority; // المرجع
    private String authorityName; // اسم المرجع
    private String lawyerName;
    /**
     * Keyed by client id. The value is a role string of up to five parts separated by '|', read
     * back through getClientRole and parseClientRoles.
     */
    private Map<Integer, String> clientRoles;
    /**
     * Keyed by litigant id, with the same pipe-separated format and parsing rules as clientRoles.
     */
    private Map<Integer, String> litigantRoles;
    private String caseCode; // رمز الدعوى
    private String automaticCaseNumber; // الرقم التلقائي للدعوى
    // المعلومات القضائية (Judicial Information)
    private String previousCircuit; // الدائرة السابقة
    private String firstDegreeNumber; // رقم الدرجة الأولى
    private String appealNumber; // رقم الاستئناف
    private String cassationNumber; // رقم التمييز
    private List<Expert> experts;
    private List<Judgment> judgments;
    private List<Lawsuit> relatedLawsuits;
    private String courtName; // اسم المحكمة
    private String caseType; // نوع الدعوى
    private String caseSubject; // موضوع الدعوى
    /**
     * Together with caseYear and courtName, this forms the label built by toString.
     */
    private String caseNumber; // رقم القضية (الأساسي)
    private Integer caseYear; // سنة القضية
    private Client client; // الموكل الأساسي
    // الموكلون المتعددون
    private List<Client> clients;
    private List<Litigant> litigants;
    private OpposingCounsel opposingCounsel; // محامي الخصم

    private List<JudicialSession> sessions;
    private List<PoliceReport> policeReports;
    private List<ProsecutionInvestigation> prosecutionInvestigations;
    private List<ExecutionProcedure> executionProcedures;
    // مهام إدارية للملف (خارج الجلسات)
    private List<AdministrativeTask> administrativeTasks;

    // المحامي المسؤول عن القضية
    private Integer responsibleLawyerId;
    /**
     * Transient, so only responsibleLawyerId survives Java serialization. setResponsibleLawyer
     * copies the user's id into that field.
     */
    private transient User responsibleLawyer;

    // ════════════════════════════════════════════════════════════════════
    // الأرشفة والحالة (سير عمل الدعوى) — Lifecycle & Archive
    // ════════════════════════════════════════════════════════════════════

    /** حالة الدعوى في دورة الحياة. */
    private LawsuitLifecycleStatus lifecycleStatus = LawsuitLifecycleStatus.ACTIVE;

    /** تاريخ الأرشفة الفعلي. */
    private LocalDate archivedDate;

    /** سبب الأرشفة. */
    private LawsuitResolution archiveReason;

    /** ملاحظات على الأرشفة. */
    private String archiveNotes;

    /** قائمة التحقق عند الإغلاق بصيغة JSON. */
    private String closureChecklistJson;

    /**
     * Starts the child lists and both role maps empty and the status at ACTIVE. policeReports,
     * prosecutionInvestigations and administrativeTasks stay null here.
     */
    public Lawsuit() {
        this.executionProcedures = new ArrayList<>();
        this.sessions = new ArrayList<>();
        this.litigants = new ArrayList<>();
        this.clients = new ArrayList<>();
        this.clientRoles = new java.util.HashMap<>();
        this.litigantRoles = new java.util.HashMap<>();
        this.experts = new ArrayList<>();
        this.judgments = new ArrayList<>();
        this.relatedLawsuits = new ArrayList<>();
        this.stages = new ArrayList<>();

        this.lifecycleStatus = LawsuitLifecycleStatus.ACTIVE;
    }

    /**
     * Assigns client directly rather than through setClient, so the client is not added to
     * clients; findClient still reaches it through its fallback check. Lists not created here are
     * filled lazily by their getters, except executionProcedures and prosecutionInvestigations,
     * whose getters return the field as is and so give null.
     */
    public Lawsuit(int lawsuitId, Client client, String courtName, String caseType, String caseSubject, String caseNumber, Integer caseYear, PowerOfAttorney powerOfAttorney) {
        this.lawsuitId = lawsuitId;
        this.client = client;
        this.courtName = courtName;
        this.caseType = caseType;
        this.caseSubject = caseSubject;
        this.caseNumber = caseNumber;
        this.caseYear = caseYear;
        this.powerOfAttorney = powerOfAttorney;
        this.sessions = new ArrayList<>();
        this.litigants = new ArrayList<>();
        this.clients = new ArrayList<>();
        this.clientRoles = new java.util.HashMap<>();
    }

    /**
     * يعيد قائمة مراحل القضية مع ضمان عدم إرجاع قيمة null.
     */
    public List<LegalCase> getStages() {
        // Storing the new list in the field means additions made through the returned reference
        // persist on this object.
        if (stages == null) stages = new ArrayList<>();
        return stages;
    }

    /**
     * Stores the caller's list itself. If null is passed, the next getStages call replaces it with
     * a new empty list.
     */
    public void setStages(List<LegalCase> stages) { this.stages = stages; }

    /**
     * يضيف مرحلة جديدة للقضية (يتجاهل القيمة null).
     */
    public void addStage(LegalCase stage) {
        if (stage != null) getStages().add(stage);
    }

    /**
     * يعيد المرحلة الجارية، أو آخر مرحلة إن لم توجد مرحلة جارية.
     */
    public LegalCase getActiveStage() {
        // Returns the first stage, in list order, whose isOngoing is true. If none is ongoing it
        // falls back to the last stage in the list, and it returns null only when the list is
        // empty.
        for (LegalCase x : getStages()) {
            if (x.isOngoing()) return x;
        }
        if (!getStages().isEmpty()) {
            return getStages().get(getStages().size() - 1);
        }
        return null;
    }

    /**
     * Matches the enum by identity on getInstanceLevel and skips deleted stages, returning the
     * first match in list order or null.
     */
    public LegalCase findStageByType(LitigationStage litigationStage) {
        for (LegalCase x : getStages()) {
            if (x.getInstanceLevel() == litigationStage && !x.isDeleted()) return x;
        }
        return null;
    }

    public LegalCase getFirstStage() {
        // Returns whatever sits at index 0. addStage appends, but setStages can supply any order.
        if (!getStages().isEmpty()) return getStages().get(0);
        return null;
    }

    /**
     * Same field as getLawsuitId. setId and the full constructor are the only writers.
     */
    public int getId() {
        return lawsuitId;
    }

    public void setId(int id) {
        this.lawsuitId = id;
    }

    /** يعيد معرف الدعوى. */
    public int getLawsuitId() {
        return lawsuitId;
    }

    /** يعيد معرف الموكل الأساسي المرتبط بالدعوى. */
    public int getClientId() {
        // Returns 0 when no primary client is set, so 0 doubles as the value for no client.
        return client != null ? client.getId() : 0;
    }

    public List<Expert> getExperts() {
        if (experts == null) experts = new ArrayList<>();
        return experts;
    }

    public void setExperts(List<Expert> experts) {
        this.experts = experts;
    }

    public List<Judgment> getJudgments() {
        if (judgments == null) judgments = new ArrayList<>();
        return judgments;
    }

    public void setJudgments(List<Judgment> judgments) {
        this.judgments = judgments;
    }

    public List<Lawsuit> getRelatedLawsuits() {
        if (relatedLawsuits == null) relatedLawsuits = new ArrayList<>();
        return relatedLawsuits;
    }

    public void setRelatedLawsuits(List<Lawsuit> relatedLawsuits) {
        this.relatedLawsuits = relatedLawsuits;
    }

    public String getCourtName() {
        return courtName;
    }

    public void setCourtName(String courtName) {
        this.courtName = courtName;
    }

    public String getCaseType() {
        return caseType;
    }

    public void setCaseType(String caseType) {
        this.caseType = caseType;
    }

    public String getCaseSubject() {
        return caseSubject;
    }

    public void setCaseSubject(String caseSubject) {
        this.caseSubject = caseSubject;
    }

    public String getCaseNumber() {
        return caseNumber;
    }

    public void setCaseNumber(String caseNumber) {
        this.caseNumber = caseNumber;
    }

    public Integer getCaseYear() {
        return caseYear;
    }

    public void setCaseYear(Integer caseYear) {
        this.caseYear = caseYear;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // توكيل القضية — PowerOfAttorney
    // ═══════════════════════════════════════════════════════════════════════════

    private PowerOfAttorney powerOfAttorney;


    /** يعيد كائن التوكيل (أو {@code null} إن لم يُضبط بعد). */
    public PowerOfAttorney getPowerOfAttorney() {
        return powerOfAttorney;
    }

    /** يضبط كائن التوكيل. */
    public void setPowerOfAttorney(PowerOfAttorney powerOfAttorney) {
        this.powerOfAttorney = powerOfAttorney;
    }

    /**
     * جسر توافق: رقم الوكالة كنص. يقرأ/يكتب عبر {@link #powerOfAttorney}.
     * @deprecated استخدم {@link #getPowerOfAttorney()} مباشرة.
     */
    @Deprecated
    public String getPowerOfAttorneyNumber() {
        // Returns null both when no power-of-attorney object exists and when the object has no
        // number.
        return powerOfAttorney != null ? powerOfAttorney.getPoaNumber() : null;
    }

    /** @deprecated استخدم {@link #setPowerOfAttorney(PowerOfAttorney)}. */
    @Deprecated
    public void setPowerOfAttorneyNumber(String powerOfAttorneyNumber) {
        // A null or blank value clears the number on an existing object but keeps the object. This
        // branch never creates one.
        if (powerOfAttorneyNumber == null || powerOfAttorneyNumber.trim().isEmpty()) {
            if (this.powerOfAttorney != null) this.powerOfAttorney.setPoaNumber(null);
            return;
        }
        // A non-blank value creates an empty PowerOfAttorney on demand. The number is stored
        // untrimmed.
        if (this.powerOfAttorney == null) {
            this.powerOfAttorney = new PowerOfAttorney();
        }
        this.powerOfAttorney.setPoaNumber(powerOfAttorneyNumber);
    }
    // ───────────────────────────────────────────────────────────────────────────

    public List<JudicialSession> getSessions() {
        if (sessions == null) sessions = new ArrayList<>();
        return sessions;
    }

    public void setSessions(List<JudicialSession> sessions) {
        this.sessions = sessions;
    }

    public List<PoliceReport> getPoliceReports() {
        // Null until first read, because neither constructor creates this list.
        if (policeReports == null) policeReports = new ArrayList<>();
        return policeReports;
    }

    public void setPoliceReports(List<PoliceReport> policeReports) {
        this.policeReports = policeReports;
    }

    // ═══════════════════════════════════════════════════════════════════
    // مهام إدارية للملف (خارج الجلسات)
    // ═══════════════════════════════════════════════════════════════════

    public List<AdministrativeTask> getAdministrativeTasks() {
        // Neither constructor creates this list, so the first call to this getter does.
        if (administrativeTasks == null) administrativeTasks = new ArrayList<>();
        return administrativeTasks;
    }

    public void setAdministrativeTasks(List<AdministrativeTask> administrativeTasks) {
        this.administrativeTasks = administrativeTasks;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        // contains relies on Client.equals. The client is appended at the end, so after setClient
        // the primary client is not necessarily clients.get(0).
        this.client = client;
        // إضافة العميل الأساسي إن لم يكن موجوداً في قائمة العملاء المتعددين
        if (client != null && !getClients().contains(client)) {
            getClients().add(client);
        }
    }

    @Override
    public String toString() {
        // Guard against null fields (e.g. caseYear may be null).
        String num  = (caseNumber != null) ? caseNumber : "";
        String year = (caseYear   != null) ? String.valueOf(caseYear) : "";
        String venue = (courtName != null) ? courtName : "";

        StringBuilder sb = new StringBuilder();
        sb.append(num);
        // The slash appears only when both number and year are present. Number "12" with year Y
        // gives "12/Y", and the number alone gives "12".
        if (!num.isEmpty() && !year.isEmpty()) sb.append("/");
        sb.append(year);
        if (!venue.isEmpty()) {
            // The dash separator is added only when a number or year precedes the court name, so a
            // court name alone prints with no leading dash.
            if (!num.isEmpty() || !year.isEmpty()) sb.append(" - ");
            sb.append(venue);
        }

        // trim strips outer whitespace, for example trailing spaces on a court name. When all
        // three parts were empty, the fixed placeholder label is returned instead.
        String result = sb.toString().trim();
        return result.isEmpty() ? "[No Case Info]" : result;
    }

    public LocalDate getCaseRegistrationDate() {
        return caseRegistrationDate;
    }

    public void setCaseRegistrationDate(LocalDate caseRegistrationDate) {
        this.caseRegistrationDate = caseRegistrationDate;
    }

    /**
     * النص الأصلي لتاريخ التسجيل.
     */
    public String getRawRegistrationDate() {
        return rawRegistrationDate;
    }

    public void setRawRegistrationDate(String rawRegistrationDate) {
        this.rawRegistrationDate = rawRegistrationDate;
    }

    /**
     * يشير إلى أن تاريخ التسجيل غير صالح.
     */
    public boolean isRegistrationDateInvalid() {
        // Only reports the stored flag. Nothing in this class derives it from rawRegistrationDate
        // or caseRegistrationDate.
        return registrationDateInvalid;
    }

    public void setRegistrationDateInvalid(boolean registrationDateInvalid) {
        this.registrationDateInvalid = registrationDateInvalid;
    }

    public LocalDate getIncidentDate() {
        return incidentDate;
    }

    public void setIncidentDate(LocalDate incidentDate) {
        this.incidentDate = incidentDate;
    }

    public String getCircuitNumber() {
        return circuitNumber;
    }

    public void setCircuitNumber(String circuitNumber) {
        this.circuitNumber = circuitNumber;
    }

    public String getCircuitName() {
        return circuitName;
    }

    public void setCircuitName(String circuitName) {
        this.circuitName = circuitName;
    }

    public String getJudgeName() {
        return judgeName;
    }

    public void setJudgeName(String judgeName) {
        this.judgeName = judgeName;
    }

    public String getCaseFileNumber() {
        return caseFileNumber;
    }

    public void setCaseFileNumber(String caseFileNumber) {
        this.caseFileNumber = caseFileNumber;
    }

    public String getOfficeNumber() {
        return officeNumber;
    }

    public void setOfficeNumber(String officeNumber) {
        this.officeNumber = officeNumber;
    }

    public String getClassification() {
        return classification;
    }

    public void setClassification(String classification) {
        this.classification = classification;
    }

    public String getLitigationDegree() {
        return litigationDegree;
    }

    public void setLitigationDegree(String litigationDegree) {
        this.litigationDegree = litigationDegree;
    }

    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getAuthorityName() {
        return authorityName;
    }

    public void setAuthorityName(String authorityName) {
        this.authorityName = authorityName;
    }

    public String getLawyerName() {
        return lawyerName;
    }

    public void setLawyerName(String lawyerName) {
        this.lawyerName = lawyerName;
    }

    public String getCaseCode() {
        return caseCode;
    }

    public void setCaseCode(String caseCode) {
        this.caseCode = caseCode;
    }

    public String getAutomaticCaseNumber() {
        return automaticCaseNumber;
    }

    public void setAutomaticCaseNumber(String automaticCaseNumber) {
        this.automaticCaseNumber = automaticCaseNumber;
    }

    public String getPreviousCircuit() {
        return previousCircuit;
    }

    public void setPreviousCircuit(String previousCircuit) {
        this.previousCircuit = previousCircuit;
    }

    public String getFirstDegreeNumber() {
        return firstDegreeNumber;
    }

    public void setFirstDegreeNumber(String firstDegreeNumber) {
        this.firstDegreeNumber = firstDegreeNumber;
    }

    public String getAppealNumber() {
        return appealNumber;
    }

    public void setAppealNumber(String appealNumber) {
        this.appealNumber = appealNumber;
    }

    public String getCassationNumber() {
        return cassationNumber;
    }

    public void setCassationNumber(String cassationNumber) {
        this.cassationNumber = cassationNumber;
    }

    public List<Client> getClients() {
        if (clients == null) clients = new ArrayList<>();
        return clients;
    }

    /**
     * Stores the given list itself, not a copy. A null or empty list leaves the current primary
     * client untouched; otherwise the first element becomes the primary client.
     */
    public void setClients(List<Client> clients) {
        this.clients = clients;
        // تحديث العميل الأساسي بناءً على القائمة
        if (clients != null && !clients.isEmpty()) {
            this.client = clients.get(0);
        }
    }

    /**
     * إضافة عميل جديد للقضية
     */
    public void addClient(Client client) {
        // Null is ignored. Duplicates are not checked, so adding the same client twice stores it
        // twice.
        if (client != null) {
            getClients().add(client);
            // لو كان أول عميل، يكون العميل الأساسي
            if (this.client == null) {
                this.client = client;
            }
        }
    }

    /**
     * إزالة عميل من القضية
     */
    public void removeClient(Client client) {
        // Does nothing while the clients field is still null. List.remove drops only the first
        // entry equal to the argument.
        if (client != null && clients != null) {
            clients.remove(client);
            // لو كان العميل الأساسي نحدثه
            if (this.client != null && this.client.equals(client)) {
                // When the removed client was the primary one, the first remaining client is
                // promoted, or the primary becomes null if none remain.
                this.client = clients.isEmpty() ? null : clients.get(0);
            }
        }
    }

    /**
     * التحقق من وجود أكثر من عميل
     */
    public boolean hasMultipleClients() {
        // Counts entries in clients only, so a primary client set by the full constructor but
        // absent from the list is not counted.
        return getClients().size() > 1;
    }

    public List<Litigant> getLitigants() {
        if (litigants == null) litigants = new ArrayList<>();
        return litigants;
    }

    public void setLitigants(List<Litigant> litigants) {
        this.litigants = litigants;
    }

    public OpposingCounsel getOpposingCounsel() {
        return opposingCounsel;
    }

    public void setOpposingCounsel(OpposingCounsel opposingCounsel) {
        this.opposingCounsel = opposingCounsel;
    }

    public List<ProsecutionInvestigation> getProsecutionInvestigations() {
        // Unlike most list getters, this one returns the field unchanged, so it can be null.
        return prosecutionInvestigations;
    }

    public void setProsecutionInvestigations(List<ProsecutionInvestigation> prosecutionInvestigations) {
        this.prosecutionInvestigations = prosecutionInvestigations;
    }

    public List<ExecutionProcedure> getExecutionProcedures() {
        // Also returned unchanged. It is non-null only after the no-arg constructor, or after a
        // setter call with a non-null list.
        return executionProcedures;
    }

    public void setExecutionProcedures(List<ExecutionProcedure> executionProcedures) {
        this.executionProcedures = executionProcedures;
    }

    /**
     * إضافة الدور والوكالة والصفة لعميل في هذه الدعوى.
     */
    public void addClientDetails(int clientId, String role, String power, String capacity) {
        // Looks the client up by id, and the call silently does nothing if no client matches. The
        // role object is stored on the Client, keyed by this lawsuit's id, separately from the
        // clientRoles map here.
        Client targetClient = findClient(clientId);
        if (targetClient != null) {
            ClientRole clientRole = new ClientRole(role, power, capacity);
            targetClient.setRole(this.lawsuitId, clientRole);
        }
    }

    /**
     * إيجاد عميل/موكل من خلال الرقم التعريفي في قائمة الموكلين، ثم في
     * {@code this.client} كخيار أخير.
     */
    private Client findClient(int clientId) {
        // The clients list is searched first. The primary client is checked afterwards because it
        // can be set without being in the list, as the full constructor does.
        for (Client c : getClients()) {
            if (c.getId() == clientId) {
                return c;
            }
        }
        if (this.client != null && this.client.getId() == clientId) {
            return this.client;
        }
        return null;
    }

    public Integer getResponsibleLawyerId() {
        return responsibleLawyerId;
    }

    public void setResponsibleLawyerId(Integer responsibleLawyerId) {
        this.responsibleLawyerId = responsibleLawyerId;
    }

    public User getResponsibleLawyer() {
        return responsibleLawyer;
    }

    /** يضبط المحامي المسؤول ويحدّث معرّفه. */
    public void setResponsibleLawyer(User responsibleLawyer) {
        this.responsibleLawyer = responsibleLawyer;
        // A null lawyer clears the object but leaves the previous responsibleLawyerId in place.
        if (responsibleLawyer != null) {
            this.responsibleLawyerId = responsibleLawyer.getId();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // أدوار الموكلين في هذه الدعوى — مّاب: clientId -> نص الدور
    // ═══════════════════════════════════════════════════════════════════════════
    public Map<Integer, String> getClientRoles() {
        // Returns the live map, so puts made directly on it bypass the blank check in
        // setClientRole.
        if (clientRoles == null) clientRoles = new java.util.HashMap<>();
        return clientRoles;
    }

    public void setClientRoles(Map<Integer, String> clientRoles) {
        this.clientRoles = clientRoles;
    }

    /** إرجاع الجزء الأول من الدور المشترك. */
    public String getClientRole(int clientId) {
        // Returns null for a missing or empty entry. Otherwise only the text before the first '|'
        // is returned, so "A|B|C" gives "A". Because split drops trailing empty strings, a value
        // of just "|" yields an empty array and the placeholder text. A leading '|' yields an
        // empty string.
        if (clientRoles == null) return null;
        String role = clientRoles.get(clientId);
        if (role == null || role.isEmpty()) return null;
        // إذا كان الدور يحتوي على | نرجع الجزء الأول
        if (role.contains("|")) {
            String[] parts = role.split("\\|");
            return parts.length > 0 ? parts[0] : "غير محدد";
        }
        return role;
    }

    /** إرجاع الجزء الأول من الدور. */
    public String getClientRolePart0(int clientId) {
        // Returns the placeholder text when no role is stored. Otherwise it returns slot 0 of
        // parseClientRoles, which stays the placeholder unless the stored value had exactly five
        // parts.
        String[] parts = parseClientRoles(clientId);
        return parts != null ? parts[0] : "غير محدد";
    }

    /** إرجاع الجزء الثاني من الدور. */
    public String getClientRolePart1(int clientId) {
        String[] parts = parseClientRoles(clientId);
        return parts != null ? parts[1] : "غير محدد";
    }

    /** إرجاع الجزء الثالث من الدور. */
    public String getClientRolePart2(int clientId) {
        String[] parts = parseClientRoles(clientId);
        return parts != null ? parts[2] : "غير محدد";
    }

    /** إرجاع الجزء الرابع من الدور. */
    public String getClientRolePart3(int clientId) {
        String[] parts = parseClientRoles(clientId);
        return parts != null ? parts[3] : "غير محدد";
    }

    /** إرجاع الجزء الخامس من الدور. */
    public String getClientRolePart4(int clientId) {
        String[] parts = parseClientRoles(clientId);
        return parts != null ? parts[4] : "غير محدد";
    }

    /** إرجاع الجزء الأخير من الدور. */
    public String getClientRoleLastPart(int clientId) {
        // Delegates to slot 4, so "last part" means the fifth slot, not the final '|' segment of a
        // longer string.
        return getClientRolePart4(clientId);
    }

    /** تحليل الدور المشترك إلى مصفوفة من 5 عناصر. */
    private String[] parseClientRoles(int clientId) {
        // Returns null or exactly five slots. Five parts are used as they are. Three parts fill
        // slots 1, 2 and 4, so "A|B|C" gives [placeholder, A, B, placeholder, C]. Any other count
        // puts only the first part into slot 1, so "A|B" gives A in slot 1 and placeholders
        // elsewhere.
        if (clientRoles == null) return null;
        String role = clientRoles.get(clientId);
        if (role == null || role.isEmpty()) return null;
        if (role.contains("|")) {
            String[] parts = role.split("\\|");
            String[] result = {"غير محدد", "غير محدد", "غير محدد", "غير محدد", "غير محدد"};
            // With five parts the split array itself is returned. More than five parts fall to the
            // last branch. Since split drops trailing empties, "A|B|C|D|" counts as four parts and
            // keeps only A.
            if (parts.length == 5) {
                result = parts;
            } else if (parts.length == 3) {
                // ثلاثة أجزاء توضع في المواقع 1 و2 و4
                result[0] = "غير محدد";
                result[1] = parts[0];
                result[2] = parts[1];
                result[3] = "غير محدد";
                result[4] = parts[2];
            } else if (parts.length >= 1) {
                result[1] = parts[0];
            }
            return result;
        } else {
            // A value without '|' is treated as a single role and placed in slot 1, leaving slot 0
            // as the placeholder.
            String[] result = {"غير محدد", "غير محدد", "غير محدد", "غير محدد", "غير محدد"};
            result[1] = role; // نضع الدور في الجزء الثاني
            return result;
        }
    }

    /** تعريف دور لموكل في هذه الدعوى فقط. */
    public void setClientRole(int clientId, String roleCode) {
        // Null or blank removes the entry instead of storing it. Non-blank values are stored
        // untrimmed, so the parse helpers see any surrounding spaces.
        if (clientRoles == null) clientRoles = new java.util.HashMap<>();
        if (roleCode == null || roleCode.trim().isEmpty()) {
            clientRoles.remove(clientId);
        } else {
            clientRoles.put(clientId, roleCode);
        }
    }

    /** إزالة الدور (يبقى الموكل في الدعوى لكن بلا تعيين خاص). */
    public void removeClientRole(int clientId) {
        // Only the map entry is removed; the client stays in clients.
        if (clientRoles != null) clientRoles.remove(clientId);
    }

    /** دور الموكل الأساسي. */
    public String getPrimaryClientRole() {
        // Returns the whole stored string, pipes included, unlike getClientRole, which returns
        // only the first part. A missing primary client or a missing entry yields the placeholder
        // text rather than null.
        if (client != null && clientRoles != null) {
            String role = clientRoles.get(client.getId());
            return role != null ? role : "غير محدد";
        }
        return "غير محدد";
    }

    /** وضع الدور للموكل الأساسي. */
    public void setPrimaryClientRole(String roleCode) {
        // Has no effect while no primary client is set.
        if (client != null) {
            setClientRole(client.getId(), roleCode);
        }
    }

    public Map<Integer, String> getLitigantRoles() {
        // Returns the live map, so direct puts skip the blank check in setLitigantRole.
        if (litigantRoles == null) litigantRoles = new java.util.HashMap<>();
        return litigantRoles;
    }

    public void setLitigantRoles(Map<Integer, String> litigantRoles) {
        this.litigantRoles = litigantRoles;
    }

    /** إرجاع الجزء الأول من الدور المشترك. */
    public String getLitigantRole(int litigantId) {
        // Follows the same rules as getClientRole, applied to litigantRoles keyed by litigant id.
        if (litigantRoles == null) return null;
        String role = litigantRoles.get(litigantId);
        if (role == null || role.isEmpty()) return null;
        if (role.contains("|")) {
            String[] parts = role.split("\\|");
            return parts.length > 0 ? parts[0] : "غير محدد";
        }
        return role;
    }

    /** إرجاع الجزء الأول من الدور. */
    public String getLitigantRolePart0(int litigantId) {
        String[] parts = parseLitigantRoles(litigantId);
        return parts != null ? parts[0] : "غير محدد";
    }

    /** إرجاع الجزء الثاني من الدور. */
    public String getLitigantRolePart1(int litigantId) {
        String[] parts = parseLitigantRoles(litigantId);
        return parts != null ? parts[1] : "غير محدد";
    }

    /** إرجاع الجزء الثالث من الدور. */
    public String getLitigantRolePart2(int litigantId) {
        String[] parts = parseLitigantRoles(litigantId);
        return parts != null ? parts[2] : "غير محدد";
    }

    /** إرجاع الجزء الرابع من الدور. */
    public String getLitigantRolePart3(int litigantId) {
        String[] parts = parseLitigantRoles(litigantId);
        return parts != null ? parts[3] : "غير محدد";
    }

    /** إرجاع الجزء الخامس من الدور. */
    public String getLitigantRolePart4(int litigantId) {
        String[] parts = parseLitigantRoles(litigantId);
        return parts != null ? parts[4] : "غير محدد";
    }

    /** تحليل الدور المشترك إلى مصفوفة من 5 عناصر. */
    private String[] parseLitigantRoles(int litigantId) {
        // Mirrors parseClientRoles slot for slot, including the three-part layout and the dropping
        // of trailing empty segments.
        if (litigantRoles == null) return null;
        String role = litigantRoles.get(litigantId);
        if (role == null || role.isEmpty()) return null;
        if (role.contains("|")) {
            String[] parts = role.split("\\|");
            String[] result = {"غير محدد", "غير محدد", "غير محدد", "غير محدد", "غير محدد"};
            if (parts.length == 5) {
                result = parts;
            } else if (parts.length == 3) {
                // ثلاثة أجزاء توضع في المواقع 1 و2 و4
                result[0] = "غير محدد";
                result[1] = parts[0];
                result[2] = parts[1];
                result[3] = "غير محدد";
                result[4] = parts[2];
            } else if (parts.length >= 1) {
                result[1] = parts[0];
            }
            return result;
        } else {
            String[] result = {"غير محدد", "غير محدد", "غير محدد", "غير محدد", "غير محدد"};
            result[1] = role; // نضع الدور في الجزء الثاني
            return result;
        }
    }

    /** تعريف دور لمتقاضٍ في هذه الدعوى فقط. */
    public void setLitigantRole(int litigantId, String roleCode) {
        // Follows the same remove-on-blank rule as setClientRole, with values stored untrimmed.
        if (litigantRoles == null) litigantRoles = new java.util.HashMap<>();
        if (roleCode == null || roleCode.trim().isEmpty()) {
            litigantRoles.remove(litigantId);
        } else {
            litigantRoles.put(litigantId, roleCode);
        }
    }

    /** إزالة الدور (يبقى المتقاضي في الدعوى لكن بلا تعيين خاص). */
    public void removeLitigantRole(int litigantId) {
        if (litigantRoles != null) litigantRoles.remove(litigantId);
    }


    // ════════════════════════════════════════════════════════════════════
    // الأرشفة والحالة (سير عمل الدعوى) — Lifecycle & Archive
    // ════════════════════════════════════════════════════════════════════

    /** يعيد حالة الدعوى في دورة الحياة (ACTIVE إن لم تُضبط). */
    public LawsuitLifecycleStatus getLifecycleStatus() {
        // A null status, possible through setLifecycleStatus(null), reads as ACTIVE.
        return lifecycleStatus != null ? lifecycleStatus : LawsuitLifecycleStatus.ACTIVE;
    }

    public void setLifecycleStatus(LawsuitLifecycleStatus lifecycleStatus) {
        this.lifecycleStatus = lifecycleStatus;
    }

    public LocalDate getArchivedDate() {
        return archivedDate;
    }

    public void setArchivedDate(LocalDate archivedDate) {
        this.archivedDate = archivedDate;
    }

    public LawsuitResolution getArchiveReason() {
        return archiveReason;
    }

    public void setArchiveReason(LawsuitResolution archiveReason) {
        this.archiveReason = archiveReason;
    }

    public String getArchiveNotes() {
        return archiveNotes;
    }

    public void setArchiveNotes(String archiveNotes) {
        this.archiveNotes = archiveNotes;
    }

    public String getClosureChecklistJson() {
        return closureChecklistJson;
    }

    public void setClosureChecklistJson(String closureChecklistJson) {
        this.closureChecklistJson = closureChecklistJson;
    }

    /** هل الدعوى مؤرشفة. */
    public boolean isArchived() {
        // Compares the raw field, so a null status counts as not archived. This is consistent with
        // getLifecycleStatus reporting ACTIVE.
        return lifecycleStatus == LawsuitLifecycleStatus.ARCHIVED;
    }
}
