/*
 * Calendar events in the database: the reminder rule (which events are due a reminder now) and the
 * unified calendar, which adds court sessions and administrative tasks to the office's own events.
 */
package com.example.demo.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.demo.model.CalendarEvent;
import com.example.demo.service.FreshDatabase;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CalendarDaoTest {

    /**
     * JUnit creates a new test instance for each test, so each test gets its own dao, while the
     * database opened in the static setup is shared by all of them.
     */
    private final CalendarDao dao = new CalendarDao();

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    /**
     * Saves an OTHER, MEDIUM event whose time is cut to whole minutes and returns the id that
     * addEvent gives back.
     */
    private int add(String title, LocalDateTime start, boolean reminder, int minutesBefore, boolean completed) {
        CalendarEvent event = new CalendarEvent();
        event.setTitle(title);
        event.setDate(start.toLocalDate());
        event.setTime(start.toLocalTime().withSecond(0).withNano(0));
        event.setType(CalendarEvent.EventType.OTHER);
        event.setPriority(CalendarEvent.EventPriority.MEDIUM);
        event.setReminderEnabled(reminder);
        event.setReminderMinutes(minutesBefore);
        event.setCompleted(completed);
        return dao.addEvent(event);
    }

    @Test
    void remindersAreDueInsideTheWindowBeforeALocalStartTime() {
        // Each event has a 30-minute reminder window: "soon" at +10 falls inside it, "later" at
        // +90 falls outside, "started" began 5 minutes ago, "done" is completed and "silent" has
        // its reminder turned off.
        LocalDateTime now = LocalDateTime.now();
        add("soon", now.plusMinutes(10), true, 30, false);
        add("later", now.plusMinutes(90), true, 30, false);
        add("started", now.minusMinutes(5), true, 30, false);
        add("done", now.plusMinutes(10), true, 30, true);
        add("silent", now.plusMinutes(10), false, 30, false);
        int moved = add("moved", now.plusMinutes(90), true, 30, false);

        // Marking done and moving an event are what the calendar screen does to it.
        CalendarEvent event = dao.getEventById(moved);
        // Moving "moved" from +90 to +20 puts it inside its 30-minute window, so the list of due
        // events must reflect the update.
        event.setTime(now.plusMinutes(20).toLocalTime().withSecond(0).withNano(0));
        event.setDate(now.plusMinutes(20).toLocalDate());
        dao.updateEvent(event);

        // The list comparison also checks order: "soon" (+10) must come before "moved" (+20).
        List<String> due = dao.getEventsNeedingNotification().stream().map(CalendarEvent::getTitle).collect(Collectors.toList());
        assertEquals(List.of("soon", "moved"), due);
    }

    @Test
    void unifiedCalendarListsSessionsAndTasksBesideOwnEvents() throws Exception {
        LocalDate day = LocalDate.now();
        // The session date is stored as epoch milliseconds at local midnight of today, while the
        // task's due date is stored as the ISO text of the LocalDate.
        long sessionMillis = day.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        FreshDatabase.exec(
                "INSERT INTO clients(id, name) VALUES(50, 'موكل')",
                "INSERT INTO lawsuits(id, client_id, case_number, case_year) VALUES(60, 50, '77', 2025)",
                "INSERT INTO judicial_sessions(lawsuit_id, session_date, session_time) VALUES(60, " + sessionMillis + ", '09:00')",
                "INSERT INTO administrative_tasks(lawsuit_id, title, status, priority, due_date) VALUES(60, 'مهمة', 'مكتمل', 'عاجل', '" + day + "')");
        // Set at 23:00 today with no reminder, this event is then marked done, so the unified list
        // must show it as completed.
        int own = add("own", day.atTime(23, 0), false, 0, false);
        dao.markEventCompleted(own);

        // Other tests add events for today to the same database, so only this test's own event is
        // kept among the GENERAL rows.
        List<String> rows = dao.getUnifiedEvents(day, day, null, null).stream()
                .filter(e -> !"GENERAL".equals(e.getSource()) || e.getId() == own)
                .map(e -> e.getSource() + ":" + e.getTitle() + ":" + e.getPriority() + ":" + e.isCompleted())
                .collect(Collectors.toList());
        // The task's status "مكتمل" must read back as completed and its priority "عاجل" as URGENT;
        // the session's title is built from case number 77 and it is HIGH and not completed.
        assertEquals(List.of(
                "ADMIN_TASK:مهمة:URGENT:true",
                "JUDICIAL_SESSION:جلسة محكمة: 77:HIGH:false",
                "GENERAL:own:MEDIUM:true"), rows);

        // A type filter keeps only that kind.
        assertEquals(List.of("JUDICIAL_SESSION"), dao.getUnifiedEvents(day, day, CalendarEvent.EventType.COURT_HEARING, null)
                .stream().map(CalendarEvent::getSource).collect(Collectors.toList()));
    }

    @Test
    void priorityFilterAlsoAppliesToExecutionProcedures() throws Exception {
        // A day 400 days ahead keeps rows written by the other tests out of this range.
        LocalDate day = LocalDate.now().plusDays(400);
        FreshDatabase.exec(
                "INSERT INTO clients(id, name) VALUES(51, 'موكل التنفيذ')",
                "INSERT INTO lawsuits(id, client_id, case_number, case_year) VALUES(61, 51, '88', 2025)",
                "INSERT INTO execution_procedures(lawsuit_id, procedure_type, request_date, decision_date, status, execution_type) "
                        + "VALUES(61, 'حجز', '" + day + "', '" + day + "', 'قيد الدراسة', 'REQUEST')");

        // The request part is MEDIUM and the decision part HIGH.
        assertEquals(List.of("HIGH"), dao.getUnifiedEvents(day, day, null, CalendarEvent.EventPriority.HIGH)
                .stream().map(e -> e.getPriority().name()).collect(Collectors.toList()));
        // Neither part of the procedure is LOW, so this filter must return nothing.
        assertEquals(List.of(), dao.getUnifiedEvents(day, day, null, CalendarEvent.EventPriority.LOW));
    }
}
