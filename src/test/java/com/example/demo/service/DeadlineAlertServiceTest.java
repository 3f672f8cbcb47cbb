/*
 * The deadline rules behind the alert banner in the lawsuit details: which appeal deadlines,
 * sessions, tasks and expert reports raise an alert, at which priority, and the order of the list.
 */
package com.example.demo.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DeadlineAlertServiceTest {

    /**
     * Set once when the class loads; every date below is an offset from it, so the expected days
     * remaining are exactly these offsets.
     */
    private static final LocalDate TODAY = LocalDate.now();

    private static Judgment judgment(int id, int daysFromToday) {
        Judgment j = new Judgment();
        j.setJudgmentId(id);
        j.setAppealDeadline(TODAY.plusDays(daysFromToday));
        return j;
    }

    private static AdministrativeTask task(int id, int daysFromToday, String status) {
        AdministrativeTask t = new AdministrativeTask();
        t.setId(id);
        t.setDueDate(TODAY.plusDays(daysFromToday));
        t.setStatus(status);
        return t;
    }

    private static Expert expert(int id, int daysFromToday, String reportStatus) {
        Expert e = new Expert();
        e.setId(id);
        e.setReportDueDate(TODAY.plusDays(daysFromToday));
        e.setReportStatus(reportStatus);
        return e;
    }

    @Test
    void alertsFollowTheWindowsAndAreSortedByPriorityThenDays() {
        JudicialSession tomorrow = new JudicialSession(1, 7, TODAY.plusDays(1), "12", "");
        // The next session date wins over the session's own date: this one is held today but
        // adjourned by ten days, so it raises nothing.
        JudicialSession adjourned = new JudicialSession(2, 7, TODAY, "13", "");
        adjourned.setNextSessionDate(TODAY.plusDays(10));

        LegalCase stage = new LegalCase();
        // Appeal deadlines at −2 and +2 days raise alerts (CRITICAL and HIGH), while −31 and +4
        // fall outside the windows and raise nothing.
        stage.setJudgments(List.of(judgment(1, 2), judgment(2, -2), judgment(3, -31), judgment(4, 4)));
        stage.setSessions(List.of(tomorrow, adjourned));
        // Task 1, five days late and new, is overdue at HIGH; task 2 is completed and ignored;
        // task 3, due today and in progress, is overdue at MEDIUM with 0 days.
        stage.setAdministrativeTasks(List.of(task(1, -5, "جديد"), task(2, -5, "مكتمل"), task(3, 0, "قيد التنفيذ")));
        // Only the expert whose report is still in preparation raises an alert; the one whose
        // report is filed raises nothing, even though it is due sooner.
        stage.setExperts(List.of(expert(1, 3, "قيد الإعداد"), expert(2, 1, "تم الإيداع")));

        LegalCase deleted = new LegalCase();
        // Deleted stages are skipped, so judgment 9, due today, must not appear.
        deleted.setDeleted(true);
        deleted.setJudgments(List.of(judgment(9, 0)));

        Lawsuit lawsuit = new Lawsuit();
        lawsuit.setId(7);
        lawsuit.setStages(List.of(stage, deleted));

        List<String> alerts = new DeadlineAlertService().collectAlerts(lawsuit).stream()
                .map(a -> a.getAlertType() + "#" + a.getEntityId() + ":" + a.getPriority() + ":" + a.getDaysRemaining())
                .collect(Collectors.toList());

        // The list is ordered by priority (CRITICAL, HIGH, MEDIUM), then by days remaining
        // ascending: −5 before 2, and 0, 1, 3 within MEDIUM.
        assertEquals(List.of(
                "APPEAL_DEADLINE#2:CRITICAL:-2",
                "TASK_OVERDUE#1:HIGH:-5",
                "APPEAL_DEADLINE#1:HIGH:2",
                "TASK_OVERDUE#3:MEDIUM:0",
                "SESSION_UPCOMING#1:MEDIUM:1",
                "EXPERT_REPORT_DUE#1:MEDIUM:3"), alerts);
    }

    @Test
    void anExpertMeetingIsAlertedEvenWithoutAReportDueDate() {
        Expert expert = new Expert();
        expert.setId(5);
        // Only a meeting date is set, so the meeting tomorrow yields a single EXPERT_MEETING alert
        // with 1 day remaining and no report alert.
        expert.setMeetingDate(TODAY.plusDays(1));
        LegalCase stage = new LegalCase();
        stage.setExperts(List.of(expert));
        Lawsuit lawsuit = new Lawsuit();
        lawsuit.setId(8);
        lawsuit.setStages(List.of(stage));

        List<String> alerts = new DeadlineAlertService().collectAlerts(lawsuit).stream()
                .map(a -> a.getAlertType() + "#" + a.getEntityId() + ":" + a.getDaysRemaining())
                .collect(Collectors.toList());
        assertEquals(List.of("EXPERT_MEETING#5:1"), alerts);
    }
}
