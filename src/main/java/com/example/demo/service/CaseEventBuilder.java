/*
 * Turns one lawsuit and its litigation stages into a flat list of dated calendar entries.
 * buildCaseEvents walks the lawsuit first, then each non-deleted stage and that stage's sessions,
 * judgments, administrative tasks, experts, police reports, prosecution investigations and
 * execution procedures, adding one entry for each date field that is set. Every entry carries a
 * category label, the stage name, a title, a multi-line details text, an icon, a color, the stage
 * id, and a kind tag with the source record's id. No state is kept between calls; each call builds
 * a new list in traversal order and does not sort it.
 */
package com.example.demo.service;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.CalendarEvent;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields, so the static method can be called from anywhere without setup or shared state.
 */
public class CaseEventBuilder {
    /**
     * Worked example: a lawsuit with a registration date and one stage with a registration date
     * and two sessions, one of which also has a next-session date, yields 1 + 1 + 2 + 1 = 5
     * entries.
     */
    public static List<CalendarEvent> buildCaseEvents(Lawsuit c) {
        List<CalendarEvent> events = new ArrayList<>();
        // A null lawsuit gives an empty mutable list rather than null, so callers can iterate or
        // append without checking.
        if (c == null) return events;

        if (c.getCaseRegistrationDate() != null) {
            // The lawsuit-level entry passes null as the stage id because it belongs to no stage,
            // and pairs the "lawsuit" tag with the lawsuit id. A missing subject, type or code
            // becomes an empty string, so the details never read "null".
            events.add(new CalendarEvent(c.getCaseRegistrationDate(), "قيد الدعوى", "الملف الرئيسي", "تم تسجيل القضية بالمكتب", "الموضوع: " + (c.getCaseSubject() != null ? c.getCaseSubject() : "") + "\nالنوع: " + (c.getCaseType() != null ? c.getCaseType() : "") + "\nرقم الملف: " + (c.getCaseCode() != null ? c.getCaseCode() : ""), "📁", "#34495e", null, "lawsuit", c.getId()));
        }

        if (c.getStages() != null) {
            for (LegalCase stage : c.getStages()) {
                // Skipping a deleted stage also drops all of its child records, because every
                // nested loop below sits inside this iteration. Each element must be non-null,
                // since isDeleted is called on it directly.
                if (stage.isDeleted()) continue; // تجاهل الدرجات المحذوفة
                // The name and id are read once here and stamped on every entry from this stage,
                // so all of a stage's entries share the same grouping values.
                String stName = stage.getInstanceLevelName();
                int sId = stage.getId();

                if (stage.getCaseRegistrationDate() != null) {
                    // The stage is itself the source record here, so sId fills both the stage-id
                    // slot and the record-id slot.
                    events.add(new CalendarEvent(stage.getCaseRegistrationDate(), "قيد الدرجة", stName, "قيد درجة تقاضي جديدة: " + stName, "رقم القضية: " + (stage.getCaseNumber() != null ? stage.getCaseNumber() : "") + "\nالمحكمة: " + (stage.getCourtName() != null ? stage.getCourtName() : "") + "\nالدائرة: " + (stage.getCircuitName() != null ? stage.getCircuitName() : ""), "\u2696\ufe0f", "#2980b9", sId, "stage", sId));
                }

                if (stage.getSessions() != null) {
                    for (JudicialSession s : stage.getSessions()) {
                        // A session can yield zero, one or two entries, one for its own date and
                        // one for its next date. Both use the same session id, so two calendar
                        // entries can point at one record.
                        if (s.getSessionDate() != null) { 
                            // A missing role number shows "-", and a missing decision shows a
                            // pending-decision placeholder. The judge line is added only when a
                            // name exists, so the text never ends with an empty label.
                            String details = "رقم الدور: " + (s.getRoleNumber() != null ? s.getRoleNumber() : "-") + "\nالقرار: " + (s.getDecision() != null ? s.getDecision() : "في انتظار القرار") + (s.getJudgeName() != null ? "\nالقاضي: " + s.getJudgeName() : "");
                            events.add(new CalendarEvent(s.getSessionDate(), "جلسة", stName, "جلسة قضائية" + (s.getSummary() != null ? " (" + s.getSummary() + ")" : ""), details, "📅", "#2ecc71", sId, "session", s.getId()));
                        }
                        if (s.getNextSessionDate() != null) {
                            // The follow-up entry reuses the session's decision text as the reason
                            // for the postponement, or an empty string if there is none.
                            events.add(new CalendarEvent(s.getNextSessionDate(), "جلسة قادمة", stName, "جلسة قضائية مؤجلة", "تأجيل الجلسة السابقة لقرار: " + (s.getDecision() != null ? s.getDecision() : ""), "⏳", "#e67e22", sId, "session", s.getId()));
                        }
                    }
                }
                
                if (stage.getJudgments() != null) {
                    for (Judgment j : stage.getJudgments()) {
                        // A judgment can yield up to three entries, each checked on its own date.
                        // A judgment with no decision date can still appear through its other two
                        // dates.
                        if (j.getDecisionDate() != null) {
                            String details = "نوع الحكم: " + (j.getJudgmentType() != null ? j.getJudgmentType() : "-") + "\nمنطوق الحكم: " + (j.getVerdictText() != null ? j.getVerdictText() : "");
                            events.add(new CalendarEvent(j.getDecisionDate(), "حكم", stName, "صدور حكم قضائي", details, "📜", "#9b59b6", sId, "judgment", j.getId()));
                        }
                        if (j.getReceptionDate() != null) {
                            // The appeal duration is appended as a count of days only when it is
                            // present; otherwise the details hold just the fixed sentence.
                            events.add(new CalendarEvent(j.getReceptionDate(), "استلام حكم", stName, "تاريخ استلام الحكم", "تاريخ استلام الحكم (بداية حساب مهلة الاستئناف)" + (j.getAppealDuration() != null ? "\nمدة الاستئناف: " + j.getAppealDuration() + " يوم" : ""), "📩", "#8e44ad", sId, "judgment", j.getId()));
                        }
                        if (j.getAppealDeadline() != null) {
                            // The details quote the decision date through toString, or an empty
                            // string when it is missing, so this entry never depends on the first
                            // check passing.
                            events.add(new CalendarEvent(j.getAppealDeadline(), "مهلة استئناف", stName, "\u26a0\ufe0f الموعد النهائي للاستئناف", "آخر موعد للطعن بالاستئناف على الحكم الصادر بتاريخ: " + (j.getDecisionDate() != null ? j.getDecisionDate().toString() : ""), "⏰", "#e74c3c", sId, "judgment", j.getId()));
                        }
                    }
                }

                if (stage.getAdministrativeTasks() != null) {
                    for (AdministrativeTask t : stage.getAdministrativeTasks()) {
                        // A task with no due date is skipped entirely, even if it has a completed
                        // date. The completed date only adds a line to the details of a task that
                        // does have a due date.
                        if (t.getDueDate() != null) {
                            String details = "المكلف: " + (t.getAssignee() != null ? t.getAssignee() : "-") + "\nالتفاصيل: " + (t.getDescription() != null ? t.getDescription() : "") + "\nالحالة: " + (t.getStatus() != null ? t.getStatus() : "") + (t.getCompletedDate() != null ? "\nتم الإنجاز بتاريخ: " + t.getCompletedDate().toString() : "");
                            events.add(new CalendarEvent(t.getDueDate(), "مهمة إدارية", stName, "مهمة إدارية: " + (t.getTitle() != null ? t.getTitle() : ""), details, "📋", "#3498db", sId, "task", t.getId()));
                        }
                    }
                }

                if (stage.getExperts() != null) {
                    for (Expert ex : stage.getExperts()) {
                        // An expert can yield up to six entries, one for each of its date fields.
                        // All are tagged "expert" with the same expert id.
                        if (ex.getAppointmentDate() != null) {
                            String details = "اسم الخبير: " + (ex.getName() != null ? ex.getName() : "-") + "\nالتخصص: " + (ex.getSpecialization() != null ? ex.getSpecialization() : "") + "\nالمأمورية: " + (ex.getAssignedTaskDescription() != null ? ex.getAssignedTaskDescription() : "");
                            events.add(new CalendarEvent(ex.getAppointmentDate(), "خبير", stName, "ندب خبير قضائي", details, "\ud83d\udc68\u200d\ud83d\udd2c", "#f1c40f", sId, "expert", ex.getId()));
                        }
                        if (ex.getReportSubmittedDate() != null) {
                            events.add(new CalendarEvent(ex.getReportSubmittedDate(), "تقرير الخبير", stName, "إيداع تقرير الخبير", "تم إيداع التقرير الفعلي من الخبير: " + (ex.getName() != null ? ex.getName() : ""), "📝", "#1abc9c", sId, "expert", ex.getId()));
                        }
                        // تواريخ إضافية للخبير
                        if (ex.getReportDueDate() != null) {
                            events.add(new CalendarEvent(ex.getReportDueDate(), "أجل تقرير خبير", stName, "\u26a0\ufe0f أجل إيداع تقرير الخبير", "الخبير: " + (ex.getName() != null ? ex.getName() : "-") + "\nالتخصص: " + (ex.getSpecialization() != null ? ex.getSpecialization() : "") + "\nالحالة: " + (ex.getReportStatus() != null ? ex.getReportStatus() : ""), "⏰", "#e74c3c", sId, "expert", ex.getId()));
                        }
                        if (ex.getMeetingDate() != null) {
                            events.add(new CalendarEvent(ex.getMeetingDate(), "اجتماع خبير", stName, "أول اجتماع مع الخبير", "الخبير: " + (ex.getName() != null ? ex.getName() : "-"), "🤝", "#16a085", sId, "expert", ex.getId()));
                        }
                        if (ex.getTaskReceiptDate() != null) {
                            events.add(new CalendarEvent(ex.getTaskReceiptDate(), "استلام مهمة خبير", stName, "استلام الخبير للمهمة", "الخبير: " + (ex.getName() != null ? ex.getName() : "-") + "\nالمأمورية: " + (ex.getAssignedTaskDescription() != null ? ex.getAssignedTaskDescription() : ""), "📨", "#2980b9", sId, "expert", ex.getId()));
                        }
                        if (ex.getPaymentDate() != null) {
                            // The details show the paid fees value as returned, and put the
                            // attachment path under the receipt label, using "-" when the path is
                            // missing.
                            events.add(new CalendarEvent(ex.getPaymentDate(), "سداد أمانة خبير", stName, "سداد أمانة الخبير", "الخبير: " + (ex.getName() != null ? ex.getName() : "-") + "\nالمبلغ المسدد: " + ex.getPaidFees() + "\nرقم الإيصال: " + (ex.getAttachmentPath() != null ? ex.getAttachmentPath() : "-"), "💰", "#27ae60", sId, "expert", ex.getId()));
                        }
                    }
                }

                // سرد أحداث تحرير محاضر الشرطة
                if (stage.getPoliceReports() != null) {
                    for (PoliceReport pr : stage.getPoliceReports()) {
                        // Each police report yields at most one entry, and only when its report
                        // date is set.
                        if (pr.getReportDate() != null) {
                            String details = "رقم المحضر: " + (pr.getReportNumber() != null ? pr.getReportNumber() : "-") + "\nالقسم: " + (pr.getPoliceStation() != null ? pr.getPoliceStation() : "") + "\nالواقعة: " + (pr.getIncidentDescription() != null ? pr.getIncidentDescription() : "");
                            events.add(new CalendarEvent(pr.getReportDate(), "محضر شرطة", stName, "تحرير محضر شرطة", details, "👮", "#e74c3c", sId, "police_report", pr.getId()));
                        }
                    }
                }

                // سرد أحداث التحقيق في النيابة العامة
                if (stage.getProsecutionInvestigations() != null) {
                    for (ProsecutionInvestigation pi : stage.getProsecutionInvestigations()) {
                        // An investigation yields up to two entries, for its investigation date
                        // and its next hearing date, both tagged "investigation".
                        if (pi.getInvestigationDate() != null) {
                            String details = "رقم التحقيق: " + (pi.getInvestigationNumber() != null ? pi.getInvestigationNumber() : "-") + "\nوكيل النيابة: " + (pi.getProsecutorName() != null ? pi.getProsecutorName() : "") + "\nالتهمة: " + (pi.getCharges() != null ? pi.getCharges() : "");
                            events.add(new CalendarEvent(pi.getInvestigationDate(), "تحقيق نيابة", stName, "تحقيق نيابة عامة", details, "🔍", "#d35400", sId, "investigation", pi.getId()));
                        }
                        if (pi.getNextHearingDate() != null) {
                            events.add(new CalendarEvent(pi.getNextHearingDate(), "جلسة استماع نيابة", stName, "جلسة استماع قادمة بالنيابة", "وكيل النيابة: " + (pi.getProsecutorName() != null ? pi.getProsecutorName() : "-") + "\nالتهمة: " + (pi.getCharges() != null ? pi.getCharges() : ""), "\ud83c\udfdb\ufe0f", "#c0392b", sId, "investigation", pi.getId()));
                        }
                    }
                }

                // سرد أحداث إجراءات التنفيذ
                if (stage.getExecutionProcedures() != null) {
                    for (ExecutionProcedure ep : stage.getExecutionProcedures()) {
                        // The details draw on this record's procedure type, status and result
                        // summary under the labels shown. The decision entry below reads the
                        // ruling text for its decision text.
                        if (ep.getRequestDate() != null) {
                            String details = "نوع الطلب: " + (ep.getProcedureType() != null ? ep.getProcedureType() : "-") + "\nالحالة: " + (ep.getStatus() != null ? ep.getStatus() : "") + "\nالنتيجة: " + (ep.getResultSummary() != null ? ep.getResultSummary() : "");
                            events.add(new CalendarEvent(ep.getRequestDate(), "إجراء تنفيذ", stName, "تقديم طلب تنفيذ", details, "📄", "#f39c12", sId, "execution", ep.getId()));
                        }
                        if (ep.getDecisionDate() != null) {
                            events.add(new CalendarEvent(ep.getDecisionDate(), "قرار تنفيذ", stName, "صدور قرار التنفيذ", "نوع الطلب: " + (ep.getProcedureType() != null ? ep.getProcedureType() : "-") + "\nالحالة: " + (ep.getStatus() != null ? ep.getStatus() : "") + "\nنص القرار: " + (ep.getRulingText() != null ? ep.getRulingText() : ""), "\u2696\ufe0f", "#e67e22", sId, "execution", ep.getId()));
                        }
                    }
                }
            }
        }
        // Order is insertion order: the lawsuit entry first, then each stage in list order,
        // grouped by record type within the stage. Callers that need chronological order must sort
        // the list themselves.
        return events;
    }
}
