/*
 * Builds a closure-readiness report for one lawsuit by running eleven checks in a fixed order
 * against data from a DataAccess and a CalendarDao, each yielding one CheckItem rated OK, WARNING
 * or BLOCKED. Every item goes through ClosureReport.addItem, which folds it into two summary
 * flags: needsAttention (any warning or block) and blocked (any block). Most checks run inside
 * their own try/catch, so a failing query logs and drops only that check's item. A failure in the
 * unguarded queries (sessions, judgments, administrative tasks, deadline computation) skips all
 * later checks and adds one system warning instead. The finished report can be serialized as a
 * JSON array with toJson.
 */
package com.example.demo.service;

import com.example.demo.dao.CalendarDao;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Agreement;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.CalendarEvent;
import com.example.demo.model.CaseStatus;
import com.example.demo.model.Expert;
import com.example.demo.model.Fee;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.LegalCase;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.PaymentPlan;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.model.Receivable;
import com.example.demo.model.ExecutionObjection;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * خدمة إنشاء تقرير الإغلاق (Closure Report) للقضايا.
 * <p>
 * تستعرض هذه الخدمة جميع مراحل ونواحي القضية لضمان جاهزيتها التامة للأرشفة والإغلاق،
 * وتصنف النتائج إلى 3 حالات:
 * - ✔ سليم ومكتمل
 * - ⚠️ يحتاج مراجعة
 * - ⛔ حجب قاطع (يمنع الأرشفة ما لم تعالج الحالة)
 */
public class ClosureReportService {

    private static final Logger logger = LoggerFactory.getLogger(ClosureReportService.class);

    /**
     * حالة فحص العنصر.
     */
    public enum ClosureStatus {
        /**
         * The label is display text only; toJson writes the constant's name(), so renaming a
         * constant changes the JSON output while editing a label does not.
         */
        OK("✔ سليم ومكتمل"),
        WARNING("⚠️ يحتاج مراجعة أو تأكيد"),
        BLOCKED("⛔ حجب قاطع — عالج أولاً");

        private final String label;

        ClosureStatus(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * عنصر فحص مفرد واحد يحتوي على الحالة والوصف.
     */
    public static class CheckItem {
        /**
         * These fields are assigned only in the constructor and have no setters, so an item's
         * status cannot change after it has been counted into a report's flags.
         */
        private String title;
        private ClosureStatus status;
        private String details;

        public CheckItem(String title, ClosureStatus status, String details) {
            this.title = title;
            this.status = status;
            this.details = details;
        }

        public String getTitle() {
            return title;
        }

        public ClosureStatus getStatus() {
            return status;
        }

        public String getDetails() {
            return details;
        }

        /**
         * addItem uses these two predicates to update the report flags, so a status matching
         * neither leaves both flags untouched.
         */
        public boolean isWarning() {
            return status == ClosureStatus.WARNING;
        }

        public boolean isBlocked() {
            return status == ClosureStatus.BLOCKED;
        }
    }

    /**
     * تقرير الإغلاق الشامل للقضية.
     */
    public static class ClosureReport {
        /**
         * Items keep their insertion order, which is the order the checks run in
         * buildClosureReport. This order is also the order of the JSON array.
         */
        private final List<CheckItem> items = new ArrayList<>();
        /**
         * Both flags only ever move from false to true. They stay accurate only when items enter
         * through addItem: getItems returns this same list, and anything added to it directly
         * bypasses the flags.
         */
        private boolean needsAttention = false;
        private boolean blocked = false;

        public void addItem(CheckItem item) {
            items.add(item);
            if (item.isWarning()) {
                needsAttention = true;
            }
            if (item.isBlocked()) {
                // A blocked item also sets needsAttention, so blocked always implies
                // needsAttention but not the reverse.
                blocked = true;
                needsAttention = true;
            }
        }

        public List<CheckItem> getItems() {
            return items;
        }

        public boolean isNeedsAttention() {
            return needsAttention;
        }

        public boolean isBlocked() {
            return blocked;
        }

        /**
         * Builds the JSON by hand, one object per item with title, status name and details. For
         * example, a single OK item titled T with details D gives [ {"title": "T", "status": "OK",
         * "details": "D"} ] spread over lines. An empty report gives "[" and "]" on two lines.
         */
        public String toJson() {
            StringBuilder sb = new StringBuilder();
            sb.append("[\n");
            for (int i = 0; i < items.size(); i++) {
                CheckItem item = items.get(i);
                sb.append("  {\n");
                sb.append("    \"title\": \"").append(escapeJson(item.getTitle())).append("\",\n");
                sb.append("    \"status\": \"").append(item.getStatus().name()).append("\",\n");
                sb.append("    \"details\": \"").append(escapeJson(item.getDetails())).append("\"\n");
                sb.append("  }");
                // A comma is appended after every element except the last, so the array has no
                // trailing comma.
                if (i < items.size() - 1) {
                    sb.append(",");
                }
                sb.append("\n");
            }
            sb.append("]");
            return sb.toString();
        }

        /**
         * A null title or details becomes an empty JSON string rather than the word null.
         */
        private static String escapeJson(String s) {
            if (s == null) {
                return "";
            }
            // Backslashes must be doubled first; otherwise the backslashes added for quotes and
            // newlines would be doubled again. Example: a"b\ becomes a\"b\\. Carriage returns are
            // removed, and other control characters pass through unchanged.
            return s.replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n")
                    .replace("\r", "");
        }
    }

    /**
     * إنشاء تقرير إغلاق للقضية المحددة.
     *
     * @param lawsuitId معرّف القضية
     * @param dao       قاعدة البيانات
     * @return تقرير الإغلاق الشامل ذي التصنيفات الثلاثة
     */
    public static ClosureReport buildClosureReport(int lawsuitId, DataAccess dao) {
        // A null DAO falls back to a new DatabaseFacade, so callers may pass null to use the
        // default data source.
        if (dao == null) {
            dao = new DatabaseFacade();
        }
        // The report is created outside the try block, so items added before an unexpected
        // exception remain in the returned report.
        ClosureReport report = new ClosureReport();

        try {
            // =========================================================
            // 1. الجلسات القضائية (Judicial Sessions)
            // =========================================================
            List<JudicialSession> sessions = dao.getSessionsByLawsuitId(lawsuitId);
            // The date is captured once and shared by the session, expert, investigation and
            // calendar checks, so they all compare against the same day even if the run crosses
            // midnight.
            LocalDate today = LocalDate.now();
            List<JudicialSession> upcomingSessions = new ArrayList<>();
            if (sessions != null) {
                for (JudicialSession s : sessions) {
                    // A session counts as upcoming when its own date or its next-session date is
                    // today or later. Today itself counts because of !isBefore. Example: today is
                    // the 10th, the session date is the 5th and the next date is the 12th, so the
                    // session is upcoming.
                    boolean upcomingDate = s.getSessionDate() != null && !s.getSessionDate().isBefore(today);
                    boolean upcomingNext = s.getNextSessionDate() != null && !s.getNextSessionDate().isBefore(today);
                    if (upcomingDate || upcomingNext) {
                        upcomingSessions.add(s);
                    }
                }
            }
            if (!upcomingSessions.isEmpty()) {
                // The date shown comes from the first matching session in the order the DAO
                // returned them. If that session matched only through its next date, this prints
                // its plain session date.
                report.addItem(new CheckItem("الجلسات القضائية", ClosureStatus.WARNING,
                        "توجد " + upcomingSessions.size() + " جلسة مستقبلية قادمة (أقربها بتاريخ: "
                        + upcomingSessions.get(0).getSessionDate() + ")"));
            } else {
                report.addItem(new CheckItem("الجلسات القضائية", ClosureStatus.OK,
                        "لا توجد أي جلسات قادمة مسجلة"));
            }

            // =========================================================
            // 2. مواعيد الطعن (Appeal Deadlines)
            // =========================================================
            List<Judgment> judgments = dao.getJudgmentsByLawsuitId(lawsuitId);
            boolean activeAppealFound = false;
            if (judgments != null && !judgments.isEmpty()) {
                for (Judgment j : judgments) {
                    // Only judgments accepted by isSimpleStatus are considered. The deadline base
                    // prefers the reception date and falls back to the decision date; a judgment
                    // with neither is skipped.
                    if (LitigationStageService.isSimpleStatus(j)) {
                        LocalDate baseDate = (j.getReceptionDate() != null) ? j.getReceptionDate() : j.getDecisionDate();
                        if (baseDate != null) {
                            LitigationStageService.DeadlineInfo deadline = LitigationStageService
                                    .computeDeadline(baseDate, LitigationStage.APPEAL, null);
                            // A null deadline or an expired one is treated as no running appeal
                            // for that judgment.
                            if (deadline != null && !deadline.isExpired()) {
                                activeAppealFound = true;
                                report.addItem(new CheckItem("مواعيد الطعن في الحكم", ClosureStatus.WARNING,
                                        "يوجد ميعاد طعن جارٍ على حكم صادر: " + deadline.getMessage()));
                                // The loop stops at the first running deadline, so at most one
                                // appeal warning is added. The OK item below is added only when
                                // none was found.
                                break;
                            }
                        }
                    }
                }
            }
            if (!activeAppealFound) {
                report.addItem(new CheckItem("مواعيد الطعن في الحكم", ClosureStatus.OK,
                        "لا توجد مواعيد طعن جارية أو تم فوات المواعيد المقررة"));
            }

            // =========================================================
            // 3. مراحل التنفيذ ومحصلتها (Execution & Collections)
            // =========================================================
            List<LegalCase> executionStages = new ArrayList<>();
            // A failing stage query is only logged. The list then stays empty, so the execution
            // check reports OK for that run.
            try {
                List<LegalCase> allLegalCases = dao.getLitigationStagesByLawsuitId(lawsuitId);
                for (LegalCase lc : allLegalCases) {
                    // A stage qualifies as an execution stage only when it is non-null, not
                    // deleted, and at the EXECUTION instance level. The collection check below
                    // repeats this same filter.
                    if (lc != null && !lc.isDeleted() && lc.getInstanceLevel() == LitigationStage.EXECUTION) {
                        executionStages.add(lc);
                    }
                }
            } catch (Exception e) {
                logger.warn("تعذر جلب درجات التنفيذ للقضية {}", lawsuitId, e);
            }

            List<LegalCase> unclosedExecutionStages = new ArrayList<>();
            if (executionStages != null) {
                for (LegalCase lc : executionStages) {
                    // Any state other than CLOSED counts as open, including a null state.
                    if (lc.getState() != CaseStatus.CLOSED) {
                        unclosedExecutionStages.add(lc);
                    }
                }
            }

            if (!unclosedExecutionStages.isEmpty()) {
                LegalCase firstUclosed = unclosedExecutionStages.get(0);
                // The amounts in the message cover only the first open stage. If the
                // collected-amount query fails, it is logged and the collected value is shown as
                // unavailable.
                double collected = 0;
                boolean collectedKnown = false;
                try {
                    collected = dao.getCollectedAmountByStageId(firstUclosed.getId());
                    collectedKnown = true;
                } catch (Exception e) {
                    logger.warn("تعذر جلب المبلغ المحصل للدرجة {}", firstUclosed.getId(), e);
                }
                // String.format with %.2f uses the default locale, so the decimal separator in the
                // message depends on the JVM's locale.
                report.addItem(new CheckItem("قضايا وملفات التنفيذ", ClosureStatus.WARNING,
                        "يوجد " + unclosedExecutionStages.size() + " درجة تنفيذ جارية (الدرجة: "
                        + firstUclosed.getCaseNumber() + " - المحصل: "
                        + (collectedKnown ? String.format("%.2f", collected) : "غير متاح") + " من "
                        + String.format("%.2f", firstUclosed.getExecClaimedAmount()) + ")"));
            } else {
                report.addItem(new CheckItem("قضايا وملفات التنفيذ", ClosureStatus.OK,
                        "كافة ملفات التنفيذ مقفلة ومسددة أو لا توجد ملفات تنفيذ مفتوحة"));
            }

            // =========================================================
            // 4. الحسابات والأتعاب (Expenses & Fee Balances)
            // =========================================================
            double unpaidFees = 0;
            boolean feesCheckFailed = false;
            try {
                // If this query fails, the check below reports a warning instead of settled
                // fees.
                unpaidFees = dao.getRemainingFeesForLawsuit(lawsuitId);
            } catch (Exception e) {
                logger.warn("Could not check remaining fees for lawsuit {}", lawsuitId, e);
                feesCheckFailed = true;
            }

            // The 0.01 threshold treats sub-cent floating residue as paid. Example: 0.005 gives
            // OK, while 0.02 gives a warning.
            if (feesCheckFailed) {
                report.addItem(new CheckItem("الحسابات والأتعاب", ClosureStatus.WARNING,
                        "تعذر التحقق من رصيد الأتعاب المتبقي"));
            } else if (unpaidFees > 0.01) {
                report.addItem(new CheckItem("الحسابات والأتعاب", ClosureStatus.WARNING,
                        "يوجد رصيد أتعاب غير محصل في ذمة الموكل بقيمة: "
                        + String.format("%.2f", unpaidFees)));
            } else {
                report.addItem(new CheckItem("الحسابات والأتعاب", ClosureStatus.OK,
                        "الحسابات المالية والأتعاب مسددة بالكامل"));
            }

            // =========================================================
            // 5. الأعمال والمهام الإدارية (Administrative Tasks)
            // =========================================================
            List<AdministrativeTask> adminTasks = dao.getAdministrativeTasksByLawsuitId(lawsuitId);
            List<AdministrativeTask> pendingUnfinishedTasks = new ArrayList<>();
            if (adminTasks != null) {
                for (AdministrativeTask t : adminTasks) {
                    // Any status other than the three literal completion values counts as pending,
                    // including a null status, because equals is called on the literal.
                    if (!"مكتمل".equals(t.getStatus()) && !"منجز".equals(t.getStatus())
                            && !"ملغي".equals(t.getStatus())) {
                        pendingUnfinishedTasks.add(t);
                    }
                }
            }
            if (!pendingUnfinishedTasks.isEmpty()) {
                report.addItem(new CheckItem("الأعمال والمهام الإدارية", ClosureStatus.WARNING,
                        "توجد " + pendingUnfinishedTasks.size() + " مهمة إدارية معلقة لم تكتمل بعد"));
            } else {
                report.addItem(new CheckItem("الأعمال والمهام الإدارية", ClosureStatus.OK,
                        "كافة الأعمال والمهام الإدارية منجزة"));
            }

            // =========================================================
            // 6. تقارير الخبراء والمستحقات الفنية
            // =========================================================
            try {
                // The lawsuit id is passed as the case id for the expert lookup.
                List<Expert> experts = dao.getExpertsByCaseId(lawsuitId);
                int pendingReports = 0;
                double outstandingFees = 0;
                if (experts != null) {
                    for (Expert expert : experts) {
                        // A report counts as submitted when it has a submission date or its status
                        // equals either of the two literal deposited values.
                        boolean reportSubmitted = expert.getReportSubmittedDate() != null
                                || "تم الإيداع".equals(expert.getReportStatus())
                                || "مودع".equals(expert.getReportStatus());
                        // A report is late only when it is unsubmitted, has a due date, and that
                        // date is strictly before today. A report due today is not yet late.
                        if (!reportSubmitted && expert.getReportDueDate() != null
                                && expert.getReportDueDate().isBefore(today)) {
                            pendingReports++;
                        }
                        // Each expert's balance is clamped at zero so one overpayment cannot
                        // offset another expert's debt. Example: estimated 100 and paid 150 gives
                        // 0; estimated 200 and paid 50 gives 150; the total is 150.
                        double due = Math.max(0.0, expert.getEstimatedFees() - expert.getPaidFees());
                        outstandingFees += due;
                    }
                }
                // Late reports take precedence. Only one expert item is added, so unpaid expert
                // fees go unreported while any report is late.
                if (pendingReports > 0) {
                    report.addItem(new CheckItem("تقارير الخبراء", ClosureStatus.WARNING,
                            "يوجد " + pendingReports + " تقرير خبير متأخر عن أجله"));
                } else if (outstandingFees > 0.01) {
                    report.addItem(new CheckItem("تقارير الخبراء", ClosureStatus.WARNING,
                            "مستحقات خبراء غير مسددة: " + String.format("%.2f", outstandingFees)));
                } else {
                    report.addItem(new CheckItem("تقارير الخبراء", ClosureStatus.OK,
                            "لا تقارير متأخرة ولا مستحقات معلقة"));
                }
            } catch (Exception e) {
                logger.warn("تعذر فحص الخبراء للقضية {}", lawsuitId, e);
            }

            // =========================================================
            // 7. تقارير التحقيقات المحالة (Prosecution Investigations)
            // =========================================================
            try {
                List<ProsecutionInvestigation> investigations = dao.getProsecutionInvestigationsByCaseId(lawsuitId);
                int activeInvestigations = 0;
                if (investigations != null) {
                    for (ProsecutionInvestigation inv : investigations) {
                        boolean hasUpcomingHearing = inv.getNextHearingDate() != null
                                && !inv.getNextHearingDate().isBefore(today);
                        // An investigation is active when it is flagged in progress or its next
                        // hearing is today or later.
                        if (inv.isInProgress() || hasUpcomingHearing) {
                            activeInvestigations++;
                        }
                    }
                }
                if (activeInvestigations > 0) {
                    report.addItem(new CheckItem("التحقيقات", ClosureStatus.WARNING,
                            "يوجد " + activeInvestigations + " تحقيق جارٍ أو بجلسة قادمة"));
                } else {
                    report.addItem(new CheckItem("التحقيقات", ClosureStatus.OK,
                            "لا تحقيقات جارية"));
                }
            } catch (Exception e) {
                logger.warn("تعذر فحص التحقيقات للقضية {}", lawsuitId, e);
            }

            // =========================================================
            // 8. حسابات الأمانة / المصروفات (Expense Trust Fund)
            // =========================================================
            try {
                Fee trustFund = dao.getExpenseTrustFundByLawsuitId(lawsuitId);
                // This is one of only two checks that can produce BLOCKED. Only a balance above
                // 0.01 blocks; a null fund, a zero balance or a negative balance reports OK.
                if (trustFund != null && trustFund.getBalance() > 0.01) {
                    report.addItem(new CheckItem("أمانة المصروفات", ClosureStatus.BLOCKED,
                            "رصيد أمانة غير مسوَّى: " + String.format("%.2f", trustFund.getBalance())
                            + " — سوِّه (صرف/استرداد) قبل الأرشفة"));
                } else {
                    report.addItem(new CheckItem("أمانة المصروفات", ClosureStatus.OK,
                            "لا أرصدة أمانات معلقة"));
                }
            } catch (Exception e) {
                logger.warn("تعذر فحص الأمانة للقضية {}", lawsuitId, e);
            }

            // =========================================================
            // 9. التحصيل: الأتعاب المحكوم بها، أقساط السداد، ووقف التنفيذ
            // =========================================================
            try {
                // حساب المتبقي من الأتعاب المحكوم بها (Awarded Balance)
                double awardedRemaining = 0.0;
                List<Receivable> awardedReceivables = dao.getAwardedFeesByLawsuitId(lawsuitId);
                if (awardedReceivables != null) {
                    for (Receivable r : awardedReceivables) {
                        // Negative remaining balances are clamped to zero so credits on one
                        // receivable cannot hide debt on another.
                        awardedRemaining += Math.max(0.0, r.getRemainingBalance());
                    }
                }

                long overdueInstallments = 0;
                boolean hasBlockingStage = false;

                // جلب مراحل التنفيذ (الدرجة: تنفيذ) لتحليل جداول السداد والاعتراضات
                List<LegalCase> executionStagesForPayments = new ArrayList<>();
                try {
                    // Applies the same execution-stage filter as the execution check. A failure
                    // here leaves the list empty, so the stay and installment parts then find
                    // nothing.
                    List<LegalCase> allLegalCasesForPayments = dao.getLitigationStagesByLawsuitId(lawsuitId);
                    for (LegalCase lc : allLegalCasesForPayments) {
                        if (lc != null && !lc.isDeleted() && lc.getInstanceLevel() == LitigationStage.EXECUTION) {
                            executionStagesForPayments.add(lc);
                        }
                    }
                } catch (Exception e) {
                    logger.warn("تعذر جلب درجات التنفيذ للقضية {}", lawsuitId, e);
                }
                if (executionStagesForPayments != null) {
                    for (LegalCase stage : executionStagesForPayments) {
                        // Each stage has its own try block, so one stage's failure is logged and
                        // the loop continues. Installments already counted for that stage before
                        // the failure are kept.
                        try {
                            List<PaymentPlan> plans = dao.getRepaymentPlansByStageId(stage.getId());
                            // A null plan or objection list throws inside this per-stage try and
                            // is logged under that stage's id.
                            for (PaymentPlan plan : plans) {
                                overdueInstallments += plan.countOverdueInstallments();
                            }
                            
                            // حجب الأرشفة في حال وجود اعتراض مقبول على درجة التنفيذ
                            List<ExecutionObjection> objections = dao.getObjectionsByStageId(stage.getId());
                            for (ExecutionObjection obj : objections) {
                                // An objection blocks archiving only when it is both completed and
                                // has the literal accepted status. One match sets the flag for the
                                // whole lawsuit.
                                if (obj.isCompleted() && "مقبول".equals(obj.getStatus())) {
                                    hasBlockingStage = true;
                                }
                            }
                        } catch (Exception e) {
                            logger.warn("تعذر فحص تفاصيل التنفيذ للدرجة {}", stage.getId(), e);
                        }
                    }
                }

                // Precedence is: a blocking stay first, then awarded fees remaining above 0.01,
                // then overdue installments. Exactly one item is added, and the blocked case
                // carries a different title from the two collection cases.
                if (hasBlockingStage) {
                    report.addItem(new CheckItem("وقف التنفيذ", ClosureStatus.BLOCKED,
                            "يوجد وقف تنفيذ سارٍ بإشكال مقبول — لا أرشفة قبل الفصل فيه"));
                } else if (awardedRemaining > 0.01) {
                    report.addItem(new CheckItem("التحصيل", ClosureStatus.WARNING,
                            "أتعاب محكوم بها غير محصلة: " + String.format("%.2f", awardedRemaining)));
                } else if (overdueInstallments > 0) {
                    report.addItem(new CheckItem("التحصيل", ClosureStatus.WARNING,
                            "أقساط سداد متأخرة: " + overdueInstallments));
                } else {
                    report.addItem(new CheckItem("التحصيل", ClosureStatus.OK,
                            "لا مبالغ محكوم بها معلقة ولا أقساط متأخرة"));
                }
            } catch (Exception e) {
                logger.warn("تعذر فحص التحصيل للقضية {}", lawsuitId, e);
            }

            // =========================================================
            // 10. التحقق من اتفاقيات الأتعاب المعلقة كمسودة
            // =========================================================
            try {
                List<Agreement> agreements = dao.getFeeAgreementsByLawsuitId(lawsuitId);
                int unapprovedAgreements = 0;
                if (agreements != null) {
                    for (Agreement a : agreements) {
                        // Only agreements whose status equals the literal draft value are counted;
                        // a null status is not counted.
                        if ("مسودة".equals(a.getStatus())) {
                            unapprovedAgreements++;
                        }
                    }
                }
                if (unapprovedAgreements > 0) {
                    report.addItem(new CheckItem("اتفاقيات الأتعاب", ClosureStatus.WARNING,
                            "يوجد " + unapprovedAgreements + " اتفاق أتعاب بصيغة مسودة غير معتمدة"));
                } else {
                    report.addItem(new CheckItem("اتفاقيات الأتعاب", ClosureStatus.OK,
                            "لا اتفاقيات مسودة معلقة"));
                }
            } catch (Exception e) {
                logger.warn("تعذر فحص اتفاقيات القضية {}", lawsuitId, e);
            }

            // =========================================================
            // 11. التحقق من التقويم الزمني (Calendar Upcoming Events)
            // =========================================================
            try {
                // The calendar is read through a newly created CalendarDao rather than the dao
                // argument, so a dao supplied by the caller does not control this check.
                CalendarDao calDao = new CalendarDao();
                List<CalendarEvent> events = calDao.getEventsByLawsuit(lawsuitId);
                int pendingUpcomingEvents = 0;
                if (events != null) {
                    for (CalendarEvent ev : events) {
                        // An event is pending when it is not completed, has a date, and that date
                        // is today or later.
                        if (!ev.isCompleted() && ev.getDate() != null && !ev.getDate().isBefore(today)) {
                            pendingUpcomingEvents++;
                        }
                    }
                }
                if (pendingUpcomingEvents > 0) {
                    report.addItem(new CheckItem("مواعيد التقويم", ClosureStatus.WARNING,
                            "يوجد " + pendingUpcomingEvents + " حدث تقويم قادم غير مكتمل"));
                } else {
                    report.addItem(new CheckItem("مواعيد التقويم", ClosureStatus.OK,
                            "لا مواعيد معلقة في التقويم"));
                }
            } catch (Exception e) {
                logger.warn("تعذر فحص تقويم القضية {}", lawsuitId, e);
            }

        } catch (Exception e) {
            // Reached when an unguarded query or deadline computation throws. Items from earlier
            // checks remain, and all later checks are skipped. The fallback item is WARNING, so
            // blocked stays false because both blocking checks come after the unguarded ones. A
            // null exception message appears as the text null.
            logger.error("Error generating closure report for lawsuit {}", lawsuitId, e);
            report.addItem(new CheckItem("فحص النظام", ClosureStatus.WARNING,
                    "تعذر استكمال الفحص الآلي: " + e.getMessage()));
        }

        // Always returns a non-null report, even after a failure.
        return report;
    }
}
