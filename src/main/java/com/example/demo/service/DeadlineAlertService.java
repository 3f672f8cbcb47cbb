/*
 * Builds a list of dated alerts from a lawsuit's stages. collectAlerts skips deleted stages and
 * passes each remaining stage through five helpers: appeal deadlines on judgments, court sessions,
 * administrative tasks, expert reports and meetings, and prosecution hearings. Each helper appends
 * to one shared list and stamps every alert with the lawsuit id, its description and the stage
 * level. All day counts come from a single date captured once per lawsuit. The overload for many
 * lawsuits concatenates the per-lawsuit lists and sorts them again, so the order holds across
 * lawsuits.
 */
package com.example.demo.service;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.LegalCase;
import com.example.demo.model.ProsecutionInvestigation;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * خدمة إشعارات الأجال والمواعيد التلقائية
 * تعمل أوتوماتيكياً لاستخراج التنبيهات من بيانات القضايا
 * 
 * التنبيهات المدعومة:
 * - موعد الاستئناف (محدد للطعن في الأحكام)
 * - موعد الجلسة القادمة
 * - موعد تنفيذ المهمة الإدارية
 * - موعد تقرير الخبير
 * - جلسة استماع النيابة
 */
public class DeadlineAlertService {

    // ===== إعدادات يمكن تعديلها =====
    // عدد الأيام قبل انتهاء مهلة الاستئناف لإظهار التنبيه
    private static final int appealAlertDays = 3;
    // عدد أيام التنبيه المسبق للجلسة
    private static final int sessionAlertDays = 3;
    // عدد أيام التنبيه المسبق للمهام والتقارير
    private static final int expertAlertDays = 5;
    /**
     * These thresholds bound how many days ahead each alert kind looks. The 30-day look-back for
     * past appeal and report deadlines, and the 3-day window for expert meetings, are written as
     * literals in the helpers instead.
     */
    private static final int taskAlertDays = 3;

    /**
     * جمع جميع التنبيهات لقضية معينة
     */
    public List<LawsuitAlert> collectAlerts(Lawsuit lawsuit) {
        List<LawsuitAlert> alerts = new ArrayList<>();
        // Captured once, so every helper measures against the same date even if the run crosses
        // midnight.
        LocalDate today = LocalDate.now();
        // Calling toString here makes a null lawsuit throw immediately, so callers must pass a
        // non-null one.
        String lawsuitDesc = lawsuit.toString();

        // A lawsuit with a null stage list yields an empty list and skips sorting.
        if (lawsuit.getStages() == null) return alerts;

        for (LegalCase stage : lawsuit.getStages()) {
            // تخطي المراحل المحذوفة
            if (stage.isDeleted()) continue;
            
            // Copied into every alert from this stage, so callers can tell which stage produced
            // it.
            String stageLevel = stage.getInstanceLevelName();

            // 1. التنبيهات المتعلقة بالأحكام (الموعد المحدد للطعن)
            addJudgmentAlerts(alerts, stage, lawsuit.getId(), lawsuitDesc, stageLevel, today);

            // 2. التنبيهات المتعلقة بالجلسات
            addSessionAlerts(alerts, stage, lawsuit.getId(), lawsuitDesc, stageLevel, today);

            // 3. التنبيهات المتعلقة بالمهام الإدارية
            addTaskAlerts(alerts, stage, lawsuit.getId(), lawsuitDesc, stageLevel, today);

            // 4. التنبيهات المتعلقة بالخبراء
            addExpertAlerts(alerts, stage, lawsuit.getId(), lawsuitDesc, stageLevel, today);

            // 5. التنبيهات المتعلقة بجلسات النيابة
            addHearingAlerts(alerts, stage, lawsuit.getId(), lawsuitDesc, stageLevel, today);
        }

        // ترتيب حسب الأولوية ثم التاريخ
        alerts.sort(Comparator
                .comparing((LawsuitAlert a) -> a.getPriority().ordinal())
                .thenComparing(LawsuitAlert::getDaysRemaining));

        // After the sort above, alerts are ordered by the position of their priority in the enum's
        // declaration, and within one priority by smaller getDaysRemaining values first.
        return alerts;
    }

    /**
     * جمع التنبيهات لقائمة من القضايا
     */
    public List<LawsuitAlert> collectAlerts(List<Lawsuit> lawsuits) {
        List<LawsuitAlert> allAlerts = new ArrayList<>();
        for (Lawsuit lawsuit : lawsuits) {
            // Each call sorts its own list and captures its own current date.
            allAlerts.addAll(collectAlerts(lawsuit));
        }
        // ترتيب حسب الأولوية ثم التاريخ
        allAlerts.sort(Comparator
                .comparing((LawsuitAlert a) -> a.getPriority().ordinal())
                .thenComparing(LawsuitAlert::getDaysRemaining));
        // The merged list needs this second sort because joining individually sorted lists does
        // not produce one sorted list; an empty input list gives an empty result.
        return allAlerts;
    }

    /**
     * تنبيهات الأحكام - موعد الاستئناف
     */
    private void addJudgmentAlerts(List<LawsuitAlert> alerts, LegalCase stage, int lawsuitId,
                                   String lawsuitDesc, String stageLevel, LocalDate today) {
        // A null judgment list adds nothing for this stage.
        if (stage.getJudgments() == null) return;

        for (Judgment judgment : stage.getJudgments()) {
            // موعد الاستئناف (محدد الأجل للطعن)
            if (judgment.getAppealDeadline() != null) {
                // The count is positive for a future deadline, zero for today and negative once
                // passed; with today on the 1st and a deadline on the 4th, daysLeft is 3.
                long daysLeft = ChronoUnit.DAYS.between(today, judgment.getAppealDeadline());
                // Keeps deadlines from 30 days past up to appealAlertDays ahead; a deadline 31
                // days gone, or 4 or more days away, produces no alert.
                if (daysLeft <= appealAlertDays && daysLeft >= -30) {
                    LawsuitAlert.Priority priority;
                    String msgPrefix = "مهلة الاستئناف";

                    // Any past deadline is CRITICAL; for example, 2 days late reads "انتهت منذ 2
                    // يوم!".
                    if (daysLeft < 0) {
                        priority = LawsuitAlert.Priority.CRITICAL;
                        msgPrefix += " انتهت منذ " + Math.abs(daysLeft) + " يوم!";
                    } else if (daysLeft <= 1) {
                        // Deadlines today or tomorrow are also CRITICAL, with separate wording for
                        // 0 and 1.
                        priority = LawsuitAlert.Priority.CRITICAL;
                        msgPrefix += (daysLeft == 0 ? " تنتهي اليوم!" : " تنتهي بعد " + daysLeft + " يوم");
                    } else {
                        // Only 2 or 3 days left reaches this branch, so the lowest priority an
                        // appeal alert can have is HIGH.
                        priority = LawsuitAlert.Priority.HIGH;
                        msgPrefix += " تنتهي بعد " + daysLeft + " يوم";
                    }

                    // Falls back to the generic label when the judgment has no type.
                    String msg = msgPrefix + " | " + (judgment.getJudgmentType() != null ? judgment.getJudgmentType() : "حكم");

                    alerts.add(new LawsuitAlert(lawsuitId, lawsuitDesc,
                            LawsuitAlert.AlertType.APPEAL_DEADLINE, priority, msg,
                            judgment.getAppealDeadline(), "حكم", judgment.getId(), stageLevel));
                }
            }
        }
    }

    /**
     * تنبيهات الجلسات القادمة
     */
    private void addSessionAlerts(List<LawsuitAlert> alerts, LegalCase stage, int lawsuitId,
                                  String lawsuitDesc, String stageLevel, LocalDate today) {
        if (stage.getSessions() == null) return;

        for (JudicialSession session : stage.getSessions()) {
            // The next session date takes precedence, and the session's own date is used only when
            // no next date is set.
            LocalDate sessionDate = session.getNextSessionDate();
            if (sessionDate == null) {
                sessionDate = session.getSessionDate();
            }
            if (sessionDate == null) continue;

            long daysUntil = ChronoUnit.DAYS.between(today, sessionDate);
            // Only sessions from today through sessionAlertDays ahead qualify; past sessions
            // produce nothing.
            if (daysUntil >= 0 && daysUntil <= sessionAlertDays) {
                // A session today is HIGH; any of the next three days is MEDIUM.
                LawsuitAlert.Priority priority = daysUntil == 0 ? LawsuitAlert.Priority.HIGH :
                        LawsuitAlert.Priority.MEDIUM;
                String msgPrefix = "جلسة قضائية";
                if (daysUntil == 0) msgPrefix += " اليوم!";
                else if (daysUntil == 1) msgPrefix += " غداً";
                else msgPrefix += " بعد " + daysUntil + " يوم";

                String msg = msgPrefix + " | دور: " + (session.getRoleNumber() != null ? session.getRoleNumber() : "-");

                alerts.add(new LawsuitAlert(lawsuitId, lawsuitDesc,
                        LawsuitAlert.AlertType.SESSION_UPCOMING, priority, msg,
                        sessionDate, "جلسة", session.getId(), stageLevel));
            }
        }
    }

    /**
     * تنبيهات المهام الإدارية المتأخرة أو المستحقة قريباً
     */
    private void addTaskAlerts(List<LawsuitAlert> alerts, LegalCase stage, int lawsuitId,
                               String lawsuitDesc, String stageLevel, LocalDate today) {
        if (stage.getAdministrativeTasks() == null) return;

        for (AdministrativeTask task : stage.getAdministrativeTasks()) {
            // تخطي المهام بلا تاريخ استحقاق أو المنتهية أو الملغية
            if (task.getDueDate() == null || "مكتمل".equals(task.getStatus()) || "ملغي".equals(task.getStatus())) {
                // The status match is exact, so a null or differently spelled status still lets
                // the task through.
                continue;
            }

            long daysUntil = ChronoUnit.DAYS.between(today, task.getDueDate());
            String officer = task.getOfficer();

            // Unlike appeals and expert reports, late tasks have no 30-day cutoff, so a task 100
            // days late still raises a HIGH alert.
            if (daysUntil < 0) {
                // مهمة متأخرة
                String msg = "مهمة متأخرة: " + (officer != null ? officer : "-") + " | متأخرة بـ " + Math.abs(daysUntil) + " يوم";
                alerts.add(new LawsuitAlert(lawsuitId, lawsuitDesc,
                        LawsuitAlert.AlertType.TASK_OVERDUE, LawsuitAlert.Priority.HIGH, msg,
                        task.getDueDate(), "مهمة", task.getId(), stageLevel));
            } else if (daysUntil <= taskAlertDays) {
                // Tasks due from today up to taskAlertDays ahead get MEDIUM. Both branches use the
                // TASK_OVERDUE type, so only the priority and wording set upcoming tasks apart
                // from late ones.
                String msg = "مهمة مستحقة: " + (officer != null ? officer : "-") + " | بعد " + daysUntil + " يوم";
                // Replaces the "after 0 days" wording for a task due today.
                if (daysUntil == 0) msg = "مهمة مستحقة: " + (officer != null ? officer : "-") + " | اليوم!";

                alerts.add(new LawsuitAlert(lawsuitId, lawsuitDesc,
                        LawsuitAlert.AlertType.TASK_OVERDUE, LawsuitAlert.Priority.MEDIUM, msg,
                        task.getDueDate(), "مهمة", task.getId(), stageLevel));
            }
        }
    }

    /**
     * تنبيهات تقارير الخبراء
     */
    private void addExpertAlerts(List<LawsuitAlert> alerts, LegalCase stage, int lawsuitId,
                                 String lawsuitDesc, String stageLevel, LocalDate today) {
        // A null expert list adds nothing for this stage.
        if (stage.getExperts() == null) return;

        for (Expert expert : stage.getExperts()) {
            // تخطي الخبراء بلا أجل للتقرير أو الذين تم إيداع تقريرهم
            if (expert.getReportDueDate() != null && !"تم الإيداع".equals(expert.getReportStatus())) {

            // تنبيه تاريخ تسليم التقرير
            long daysUntil = ChronoUnit.DAYS.between(today, expert.getReportDueDate());
            // Keeps report due dates from 30 days past up to expertAlertDays ahead; with today on
            // the 1st, a due date on the 6th gives 5 and is included.
            if (daysUntil <= expertAlertDays && daysUntil >= -30) {
                LawsuitAlert.Priority priority;
                String msg;

                if (daysUntil < 0) {
                    // Expert report alerts never reach CRITICAL: late reports and those due within
                    // 0 to 2 days are HIGH, while 3 to 5 days ahead is MEDIUM.
                    priority = LawsuitAlert.Priority.HIGH;
                    msg = "أجل تقرير الخبير: " + (expert.getName() != null ? expert.getName() : "-") +
                            " | تجاوز الأجل بـ " + Math.abs(daysUntil) + " يوم";
                } else if (daysUntil <= 2) {
                    priority = LawsuitAlert.Priority.HIGH;
                    msg = "أجل تقرير الخبير: " + (expert.getName() != null ? expert.getName() : "-") +
                            (daysUntil == 0 ? " | ينتهي اليوم!" : " | بعد " + daysUntil + " يوم");
                } else {
                    priority = LawsuitAlert.Priority.MEDIUM;
                    msg = "أجل تقرير الخبير: " + (expert.getName() != null ? expert.getName() : "-") +
                            " | بعد " + daysUntil + " يوم";
                }

                alerts.add(new LawsuitAlert(lawsuitId, lawsuitDesc,
                        LawsuitAlert.AlertType.EXPERT_REPORT_DUE, priority, msg,
                        expert.getReportDueDate(), "خبير", expert.getId(), stageLevel));
            }
            }

            // تنبيه تاريخ الاجتماع
            if (expert.getMeetingDate() != null) {
                // Meeting alerts are checked for every expert, whatever the state of the report
                // due date. Meetings qualify from
                // today through 3 days ahead.
                long meetingDaysUntil = ChronoUnit.DAYS.between(today, expert.getMeetingDate());
                if (meetingDaysUntil >= 0 && meetingDaysUntil <= 3) {
                    String msg = "اجتماع مع الخبير: " + (expert.getName() != null ? expert.getName() : "-");
                    if (meetingDaysUntil == 0) msg += " | اليوم!";
                    else msg += " | بعد " + meetingDaysUntil + " يوم";

                    // Meeting alerts are always MEDIUM, even on the day itself.
                    alerts.add(new LawsuitAlert(lawsuitId, lawsuitDesc,
                            LawsuitAlert.AlertType.EXPERT_MEETING, LawsuitAlert.Priority.MEDIUM, msg,
                            expert.getMeetingDate(), "خبير", expert.getId(), stageLevel));
                }
            }
        }
    }

    /**
     * تنبيهات جلسات النيابة
     */
    private void addHearingAlerts(List<LawsuitAlert> alerts, LegalCase stage, int lawsuitId,
                                  String lawsuitDesc, String stageLevel, LocalDate today) {
        // A null investigation list adds nothing for this stage.
        if (stage.getProsecutionInvestigations() == null) return;

        for (ProsecutionInvestigation pi : stage.getProsecutionInvestigations()) {
            // Investigations without a next hearing date are skipped; no other date is used in its
            // place.
            if (pi.getNextHearingDate() == null) continue;

            long daysUntil = ChronoUnit.DAYS.between(today, pi.getNextHearingDate());
            // Shares sessionAlertDays with court sessions, so both kinds alert over the same
            // window and get the same priorities.
            if (daysUntil >= 0 && daysUntil <= sessionAlertDays) {
                LawsuitAlert.Priority priority = daysUntil == 0 ? LawsuitAlert.Priority.HIGH :
                        LawsuitAlert.Priority.MEDIUM;
                String msgPrefix = "جلسة استماع نيابة";
                if (daysUntil == 0) msgPrefix += " اليوم!";
                else if (daysUntil == 1) msgPrefix += " غداً";
                else msgPrefix += " بعد " + daysUntil + " يوم";

                // The prosecutor's name, or "-", follows the separator in the message.
                String msg = msgPrefix + " | " + (pi.getProsecutorName() != null ? pi.getProsecutorName() : "-");

                alerts.add(new LawsuitAlert(lawsuitId, lawsuitDesc,
                        LawsuitAlert.AlertType.PROSECUTION_HEARING, priority, msg,
                        pi.getNextHearingDate(), "تحقيق", pi.getId(), stageLevel));
            }
        }
    }
}
