/*
 * Collects the parts of a lawsuit (client, litigants, their roles, opposing counsel, litigation
 * stages) through chained calls, checks them, and turns them into a Lawsuit object or saves them
 * to the database. Every setter writes into shared builder state that build() copies onto the
 * Lawsuit. save() then writes that Lawsuit, each stage and the stage's child records, the counsel
 * and the role maps, all in one transaction. Roles are kept in two maps keyed by person id. A
 * value is either a single label or five labels joined by "|" in the fixed order dispute, primary,
 * appeal, execution, cassation.
 */
package com.example.demo.utilities;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.ClientRole;
import com.example.demo.model.Expert;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Judgment;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Litigant;
import com.example.demo.model.LitigantRoles;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.model.Receivable;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Holds a Lawsuit that is filled in place, so the same instance is returned by build() and
 * getLawsuit() until reset() replaces it.
 */
public class LawsuitBuilder {
    private static final Logger logger = Logger.getLogger(LawsuitBuilder.class.getName());

    private Lawsuit lawsuit;
    private Client client; // المدعي
    private OpposingCounsel opposingCounsel;
    private List<Litigant> litigants; // الخصوم
    private List<LegalCase> litigationStages; // درجات التقاضي
    /**
     * Keyed by client id, so setting a second client with the same id replaces the first one's
     * role entry.
     */
    private Map<Integer, String> clientRoles; // أدوار المدعي (id -> role)
    /**
     * Keyed by litigant id, so two litigants that share an id (for example, both unsaved with the
     * same default id) overwrite each other's roles.
     */
    private Map<Integer, String> litigantRoles; // أدوار المدعى عليهم (id -> role)

    // حقول التحقق
    private boolean hasClient = false;
    private boolean hasDetails = false;

    public LawsuitBuilder() {
        this.lawsuit = new Lawsuit();
        this.litigants = new ArrayList<>();
        this.clientRoles = new HashMap<>();
        this.litigantRoles = new HashMap<>();
        this.litigationStages = new ArrayList<>();
        logger.info("تم إنشاء LawsuitBuilder جديد");
    }

    // ============== إضافة المدعي (الموكل) ==============

    /**
     * إضافة المدعي (الموكل)
     * @param client الموكل المدعي
     * @param role دور الموكل (المدعي, جهة الشكوى, إلخ)
     */
    public LawsuitBuilder withClient(Client client, String role) {
        if (client == null) {
            throw new IllegalArgumentException("الموكل لا يمكن أن يكون null");
        }

        // A later call with a different client drops the role stored under the previous client's
        // id in clientRoles.
        if (this.client != null && this.client.getId() != client.getId()) {
            this.clientRoles.remove(this.client.getId());
        }
        this.client = client;
        this.lawsuit.setClient(client);

        // حفظ الدور
        if (role != null && !role.trim().isEmpty()) {
            this.clientRoles.put(client.getId(), role.trim());
        }

        this.hasClient = true;
        logger.info("تم تعيين الموكل: " + client.getName() + " بدور: " + role);
        return this;
    }

    /**
     * إضافة المدعي (الموكل) - اختصار
     */
    public LawsuitBuilder withPlaintiff(Client client) {
        return withClient(client, "مدعي");
    }

    // ============== إضافة المدعى عليهم (الخصوم) ==============

    public LawsuitBuilder addLitigant(Litigant litigant, LitigantRoles roles) {
        if (litigant == null) {
            throw new IllegalArgumentException("الخصم لا يمكن أن يكون null");
        }

        // The same litigant can be added twice and then appears twice in the list, while its role
        // map entry keeps only the last value.
        this.litigants.add(litigant);

        // حفظ الأدوار
        if (roles != null) {
            // Missing roles are replaced by a fixed placeholder so the string always has five
            // slots. For example, dispute null and primary "A" give "placeholder|A|…", and
            // applyStageRoles can then index it by stage.
            String rolesString = String.join("|",
                    roles.getDisputeRole() != null ? roles.getDisputeRole() : "غير محدد",
                    roles.getPrimaryRole() != null ? roles.getPrimaryRole() : "غير محدد",
                    roles.getAppealRole() != null ? roles.getAppealRole() : "غير محدد",
                    roles.getExecutionRole() != null ? roles.getExecutionRole() : "غير محدد",
                    roles.getCassationRole() != null ? roles.getCassationRole() : "غير محدد"
            );
            // Unlike addLitigantWithRole, no id check is made here, so a litigant whose id is not
            // yet positive is still stored under that id.
            this.litigantRoles.put(litigant.getId(), rolesString);
        }

        logger.info("تم إضافة خصم: " + litigant.getName() + " مع الأدوار: " + roles);
        return this;
    }

    /**
     * إضافة المدعى عليهم باستخدام نمط الإضافة مع الدور
     */
    public LawsuitBuilder addLitigantWithRole(Litigant litigant, String role) {
        if (litigant == null) {
            throw new IllegalArgumentException("الخصم لا يمكن أن يكون null");
        }

        this.litigants.add(litigant);

        // حفظ الدور في litigantRoles
        if (role != null && !role.trim().isEmpty() && litigant.getId() > 0) {
            this.litigantRoles.put(litigant.getId(), role.trim());
        }

        logger.info("تم إضافة خصم: " + litigant.getName() + " بدور: " + role);
        return this;
    }

    /**
     * إضافة المدعى عليهم (اختصار)
     */
    public LawsuitBuilder addDefendant(Litigant litigant) {
        return addLitigantWithRole(litigant, "مدعى عليه");
    }

    // ============== تفاصيل الدعوى الأساسية ==============

    public LawsuitBuilder setBasicDetails(String caseType, String caseSubject, String courtName) {
        this.lawsuit.setCaseType(caseType);
        this.lawsuit.setCaseSubject(caseSubject);
        this.lawsuit.setCourtName(courtName);
        // Only these three fields set hasDetails; validate() does not read the flag.
        this.hasDetails = true;

        logger.info("تم تعيين التفاصيل الأساسية - النوع: " + caseType +
                ", الموضوع: " + caseSubject + ", المحكمة: " + courtName);
        return this;
    }

    // ============== رقم الدعوى والسنة ==============

    public LawsuitBuilder withCaseNumber(String caseNumber, Integer caseYear) {
        this.lawsuit.setCaseNumber(caseNumber);
        this.lawsuit.setCaseYear(caseYear);
        return this;
    }

    // ============== تاريخ الرفع ==============

    public LawsuitBuilder withFilingDate(LocalDate filingDate) {
        this.lawsuit.setCaseRegistrationDate(filingDate);
        return this;
    }

    // ============== معلومات المحكمة ==============

    public LawsuitBuilder withCourtInfo(String circuitNumber, String circuitName, String judgeName) {
        this.lawsuit.setCircuitNumber(circuitNumber);
        this.lawsuit.setCircuitName(circuitName);
        this.lawsuit.setJudgeName(judgeName);
        return this;
    }

    // ============== معلومات الدعوى ==============

    public LawsuitBuilder withCaseInfo(String caseFileNumber, String officeNumber, String classification) {
        this.lawsuit.setCaseFileNumber(caseFileNumber);
        this.lawsuit.setOfficeNumber(officeNumber);
        this.lawsuit.setClassification(classification);
        return this;
    }

    public LawsuitBuilder withSubjectInfo(String litigationDegree, String authority, String authorityName) {
        this.lawsuit.setLitigationDegree(litigationDegree);
        this.lawsuit.setAuthority(authority);
        this.lawsuit.setAuthorityName(authorityName);
        return this;
    }

    // ============== الملاحظة ==============

    public LawsuitBuilder withNote(String lawyerName) {
        this.lawsuit.setLawyerName(lawyerName);
        return this;
    }

    // ============== وظائف خاصة ==============

    /**
     * تحديث دور الموكل
     */
    public LawsuitBuilder updateClientRole(int clientId, String role) {
        // Stores by id alone and does not check that this id belongs to the current client, so a
        // role can exist without a client. A blank role is ignored.
        if (role != null && !role.trim().isEmpty()) {
            this.clientRoles.put(clientId, role.trim());
            logger.info("تم تحديث دور الموكل " + clientId + " إلى: " + role);
        }
        return this;
    }

    /**
     * تحديث دور خصم
     */
    public LawsuitBuilder updateLitigantRole(int litigantId, String role) {
        // A single label here replaces any five-part string for that litigant, so applyStageRoles
        // would then fall back to that one label for every stage.
        if (role != null && !role.trim().isEmpty()) {
            this.litigantRoles.put(litigantId, role.trim());
            logger.info("تم تحديث دور الخصم " + litigantId + " إلى: " + role);
        }
        return this;
    }

    // ============== التحقق من البيانات ==============

    public ValidationResult validate() {
        // Only two rules are checked: a client must be set and at least one stage must be added.
        // Basic details, case number and litigants are optional.
        ValidationResult result = new ValidationResult();

        if (!hasClient || this.client == null) {
            result.addError("يجب تعيين موكل للدعوى");
        }

        // يجب أن يكون هناك درجة تقاضي واحدة على الأقل
        if (this.litigationStages.isEmpty()) {
            result.addError("يجب إضافة درجة تقاضي واحدة على الأقل");
        }

        logger.info("تم التحقق من البيانات - صالحة: " + result.isValid() +
                ", أخطاء: " + result.getErrors().size());
        return result;
    }

    // ============== بناء الدعوى ==============

    public Lawsuit build() {
        // التحقق من صحة البيانات
        ValidationResult validation = validate();
        // All collected error messages are joined into the exception text, so the caller sees
        // every missing part at once.
        if (!validation.isValid()) {
            throw new IllegalStateException("لا يمكن بناء الدعوى: " + String.join(", ", validation.getErrors()));
        }

        // تحديث قائمة الخصوم
        this.lawsuit.setLitigants(new ArrayList<>(this.litigants));

        // حفظ الأدوار
        this.lawsuit.setClientRoles(new HashMap<>(this.clientRoles));
        this.lawsuit.setLitigantRoles(new HashMap<>(this.litigantRoles));

        logger.info("تم بناء الدعوى بنجاح - موكلين: " + (client != null ? 1 : 0) +
                ", خصوم: " + litigants.size() +
                ", أدوار موكلين: " + clientRoles.size() +
                ", أدوار خصوم: " + litigantRoles.size());

        return this.lawsuit;
    }

    // ============== حفظ الدعوى في قاعدة البيانات ==============

    public int save() throws Exception {
        // build() runs validation before the transaction begins, so an invalid builder throws
        // without ever opening a transaction.
        Lawsuit lawsuitToSave = build();
        DataAccess lawsuitDao = new DatabaseFacade();
        DatabaseManager.beginTransaction();
        try {
            // The lawsuit is written first because every later record needs its generated id.
            int lawsuitId = lawsuitDao.addLawsuit(lawsuitToSave);
            lawsuitToSave.setId(lawsuitId);

            // حفظ درجات التقاضي
            int defaultStageId = -1;
            // validate() inside build() already rejects an empty stage list, so on this path the
            // loop always runs and defaultStageId always ends up as the first stage's id.
            if (!litigationStages.isEmpty()) {
                for (LegalCase stage : litigationStages) {
                    stage.setLawsuitId(lawsuitId);
                    // Each stage must be saved before its children so that the children can carry
                    // the new stageId.
                    int stageId = lawsuitDao.addLitigationStage(stage);
                    stage.setId(stageId);
                    // Only the first stage's id is kept, and it is later used to attach the
                    // opposing counsel.
                    if (defaultStageId == -1) defaultStageId = stageId;

                    logger.info("تم إنشاء درجة تقاضي برقم " + stageId + " للقضية " + lawsuitId);

                    // حفظ الجلسات
                    if (stage.getSessions() != null) {
                        for (JudicialSession session : stage.getSessions()) {
                            session.setLawsuitId(lawsuitId);
                            session.setStageId(stageId);
                            // The lawsuit id is both set on the session and passed as an argument.
                            lawsuitDao.addSession(session, lawsuitId);
                        }
                    }
                    // حفظ الأحكام المرتبطة
                    if (stage.getJudgments() != null) {
                        for (Judgment judgment : stage.getJudgments()) {
                            judgment.setLawsuitId(lawsuitId);
                            judgment.setStageId(stageId);
                            // The judgment is saved before its fee because the fee is linked to
                            // the returned judgment id.
                            int judgmentId = lawsuitDao.addJudgment(judgment);
                            judgment.setJudgmentId(judgmentId);
                            // حفظ الرسوم المكسوبة المرتبطة بالحكم
                            if (judgment.getAwardedFee() != null) {
                                Receivable receivable = judgment.getAwardedFee();
                                receivable.setLawsuitId(lawsuitId);
                                receivable.setStageId(stageId);
                                // assigneeId holds the judgment id, so the fee points at its
                                // judgment rather than at a person.
                                receivable.setAssigneeId(judgmentId); // ربط بالحكم
                                lawsuitDao.addAwardedFee(receivable);
                            }
                        }
                    }
                    // حفظ الخبراء
                    if (stage.getExperts() != null) {
                        for (Expert expert : stage.getExperts()) {
                            expert.setCaseId(lawsuitId);
                            expert.setStageId(stageId);
                            lawsuitDao.addExpert(expert);
                        }
                    }
                    // حفظ المهام الإدارية
                    if (stage.getAdministrativeTasks() != null) {
                        for (AdministrativeTask task : stage.getAdministrativeTasks()) {
                            task.setLawsuitId(lawsuitId);
                            task.setStageId(stageId);
                            // The client id is read from the built Lawsuit, so it follows whatever
                            // client was last set on the builder.
                            task.setClientId(lawsuitToSave.getClientId());
                            lawsuitDao.addAdministrativeTask(task);
                        }
                    }
                    // حفظ إجراءات التنفيذ
                    if (stage.getExecutionProcedures() != null) {
                        for (ExecutionProcedure procedure : stage.getExecutionProcedures()) {
                            procedure.setLawsuitId(lawsuitId);
                            procedure.setStageId(stageId);
                            lawsuitDao.addExecutionProcedure(procedure);
                        }
                    }
                    // حفظ البلاغات الإدارية
                    if (stage.getPoliceReports() != null) {
                        for (PoliceReport report : stage.getPoliceReports()) {
                            report.setCaseId(lawsuitId);
                            report.setStageId(stageId);
                            lawsuitDao.addPoliceReport(report);
                        }
                    }
                    // حفظ تحقيقات النيابة
                    if (stage.getProsecutionInvestigations() != null) {
                        for (ProsecutionInvestigation investigation : stage.getProsecutionInvestigations()) {
                            investigation.setCaseId(lawsuitId);
                            investigation.setStageId(stageId);
                            lawsuitDao.addProsecutionInvestigation(investigation);
                        }
                    }
                }
            }
            // --- ربط محامي الخصوم بعد إنشاء القضية والدرجة ---
            if (opposingCounsel != null) {
                opposingCounsel.setLawsuitId(lawsuitId);
                // ربط المحامي بالدرجة الأولى المرتبطة بالقضية
                // (defaultStageId هنا هو stageId للدرجة الأولى)
                if (defaultStageId != -1) {
                    opposingCounsel.setStageId(defaultStageId);
                }
                lawsuitDao.saveOpposingCounsel(opposingCounsel);
                logger.info("تم حفظ/تحديث محامي الخصوم المرتبط بالدعوى: " + lawsuitId + " والدرجة: " + defaultStageId);
            }
            // --- نهاية ربط محامي الخصوم ---
            if (!litigants.isEmpty()) {
                // The whole litigant role map is passed with the lawsuit id. Litigants without a
                // stored role are still counted in the log.
                lawsuitDao.updateLitigantsWithLawsuitId(lawsuitId, litigantRoles);
                logger.info("تم تحديث " + litigants.size() + " خصم لربطهم بالقضية ID: " + lawsuitId);
            }
            if (!clientRoles.isEmpty()) {
                lawsuitDao.saveClientRoles(lawsuitId, clientRoles);
            }
            if (!litigantRoles.isEmpty()) {
                // Only roles stored under a positive litigant id are saved.
                Map<Integer, String> savedLitigantRoles = new HashMap<>();
                for (Map.Entry<Integer, String> entry : litigantRoles.entrySet()) {
                    if (entry.getKey() > 0) {
                        savedLitigantRoles.put(entry.getKey(), entry.getValue());
                    }
                }
                lawsuitDao.saveLitigantRoles(lawsuitId, savedLitigantRoles);
            }
            DatabaseManager.commitTransaction();
            logger.info("تم حفظ الدعوى في قاعدة البيانات بمعرف: " + lawsuitId);
            return lawsuitId;
        } catch (Exception ex) {
            DatabaseManager.rollbackTransaction();
            logger.severe("فشل حفظ الدعوى في قاعدة البيانات. تم التراجع عن المعاملة: " + ex.getMessage());
            throw ex;
        }
    }

    // ============== دوال مساعدة ==============

    public Lawsuit getLawsuit() {
        return this.lawsuit;
    }

    public Client getClient() {
        return this.client;
    }

    /**
     * Returns a copy; changing it does not change the builder.
     */
    public List<Litigant> getLitigants() {
        return new ArrayList<>(this.litigants);
    }

    public Map<Integer, String> getClientRoles() {
        return new HashMap<>(this.clientRoles);
    }

    public Map<Integer, String> getLitigantRoles() {
        return new HashMap<>(this.litigantRoles);
    }

    /**
     * Replaces the Lawsuit instead of clearing it, so a Lawsuit returned earlier keeps its data.
     * Collections are cleared in place, which leaves earlier getter copies unchanged.
     */
    public void reset() {
        this.lawsuit = new Lawsuit();
        this.client = null;
        this.opposingCounsel = null;
        this.litigants.clear();
        this.litigationStages.clear();
        this.clientRoles.clear();
        this.litigantRoles.clear();
        this.hasClient = false;
        this.hasDetails = false;
        logger.info("تم إعادة تعيين LawsuitBuilder");
    }

    /**
     * Null is accepted and means no counsel is saved.
     */
    public LawsuitBuilder withOpposingCounsel(OpposingCounsel opposingCounsel) {
        this.opposingCounsel = opposingCounsel;
        return this;
    }

    public OpposingCounsel getOpposingCounsel() {
        return opposingCounsel;
    }

    /**
     * إضافة المدعي مع أدواره
     */
    public LawsuitBuilder setClientWithRoles(Client client, ClientRole roles) {
        // Works like withClient but always stores the five-part role string used by
        // applyStageRoles.
        if (client == null) {
            throw new IllegalArgumentException("الموكل لا يمكن أن يكون null");
        }

        if (this.client != null && this.client.getId() != client.getId()) {
            this.clientRoles.remove(this.client.getId());
        }
        this.client = client;
        this.lawsuit.setClient(client);

        // حفظ الأدوار
        if (roles != null) {
            String rolesString = String.join("|",
                    roles.getDisputeRole() != null ? roles.getDisputeRole() : "غير محدد",
                    roles.getPrimaryRole() != null ? roles.getPrimaryRole() : "غير محدد",
                    roles.getAppealRole() != null ? roles.getAppealRole() : "غير محدد",
                    roles.getExecutionRole() != null ? roles.getExecutionRole() : "غير محدد",
                    roles.getCassationRole() != null ? roles.getCassationRole() : "غير محدد"
            );
            this.clientRoles.put(client.getId(), rolesString);
        }

        this.hasClient = true;
        logger.info("تم تعيين الموكل: " + client.getName() + " مع الأدوار: " + roles);
        return this;
    }

    /**
     * تعيين الأدوار في درجة التقاضي
     */
    private void applyStageRoles(LegalCase legalCase, LitigationStage stageKind) {
        // Maps the stage kind to a slot in the five-part role string. Any other kind falls back to
        // the primary slot, index 1.
        int index = 0;
        switch (stageKind) {
            case DISPUTE: index = 0; break;
            case PRIMARY: index = 1; break;
            case APPEAL: index = 2; break;
            case EXECUTION: index = 3; break;
            case CASSATION: index = 4; break;
            default: index = 1;
        }
        // دور الموكل
        String clientRole = "غير محدد";
        if (client != null && clientRoles.containsKey(client.getId())) {
            // The pipe is escaped because split takes a regular expression. For example,
            // "d|p|a|e|c" with APPEAL gives "a".
            String[] roles = clientRoles.get(client.getId()).split("\\|");
            if (roles.length > index) clientRole = roles[index];
            else if (roles.length > 0) clientRole = roles[0];
        }
        // The client's role for this stage is stored in the case's clientRole field.
        legalCase.setClientRole(clientRole);
        // دور الخصم
        String litigantRole = "غير محدد";
        // Only the first litigant's roles are used, whatever other litigants are listed.
        if (!litigants.isEmpty() && !litigantRoles.isEmpty()) {
            Litigant firstLitigant = litigants.get(0);
            if (firstLitigant != null && litigantRoles.containsKey(firstLitigant.getId())) {
                String[] roles = litigantRoles.get(firstLitigant.getId()).split("\\|");
                if (roles.length > index) litigantRole = roles[index];
                else if (roles.length > 0) litigantRole = roles[0];
            }
        }
        // The litigant's role is stored in opponentRole.
        legalCase.setOpponentRole(litigantRole);
        logger.info("تم تعيين أدوار الدرجة - موكل: " + clientRole + ", خصم: " + litigantRole + " للدرجة: " + stageKind);
    }

    /**
     * إضافة درجة تقاضي جديدة
     */
    public LawsuitBuilder addLitigationStage(LegalCase legalCase) {
        // A null stage is silently ignored, so it does not count toward the one-stage rule in
        // validate().
        if (legalCase != null) {
            this.litigationStages.add(legalCase);
            logger.info("تم إضافة درجة تقاضي إلى البيلدر: " + legalCase.getInstanceLevel());
        }
        return this;
    }

    /**
     * جلب درجات التقاضي
     */
    public List<LegalCase> getLitigationStages() {
        // Returns the builder's own list, so the stages screen can clear it before adding the
        // stages again.
        return this.litigationStages;
    }
}
