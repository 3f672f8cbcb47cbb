/*
 * Checks how AdministrativeTask derives lateness, its effective status, its style and its due
 * windows from the status text and the due date, relative to LocalDate.now().
 */
package com.example.demo.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class AdministrativeTaskTest {

    @Test
    void openTaskPastItsDueDateReadsAsLate() {
        AdministrativeTask task = new AdministrativeTask();
        task.setStatus("قيد التنفيذ");
        task.setDueDate(LocalDate.now().minusDays(2));
        // A task two days past due that is still in progress counts as overdue, and this also
        // switches the effective status text and the danger style.
        assertTrue(task.isOverdue());
        assertEquals("متأخرة", task.getEffectiveStatus());
        assertEquals("-status-danger", task.getStatusStyle());
    }

    @Test
    void doneOrCancelledTaskIsNeverOverdueOrDue() {
        AdministrativeTask task = new AdministrativeTask();
        task.setDueDate(LocalDate.now().minusDays(2));
        // A completed status suppresses the overdue flag for the same past date, and the effective
        // status stays the stored one; a cancelled task due today is likewise not due today.
        task.setStatus("مكتمل");
        assertFalse(task.isOverdue());
        assertEquals("مكتمل", task.getEffectiveStatus());
        task.setStatus("ملغي");
        task.setDueDate(LocalDate.now());
        assertFalse(task.isDueToday());
    }

    @Test
    void dueWindowsSplitTodayAndTheComingWeek() {
        AdministrativeTask task = new AdministrativeTask();
        task.setDueDate(LocalDate.now());
        assertTrue(task.isDueToday());
        // The week window leaves out today: day 0 is only due today, day 7 is inside the week and
        // day 8 is outside.
        assertFalse(task.isDueWithinWeek());
        task.setDueDate(LocalDate.now().plusDays(7));
        assertTrue(task.isDueWithinWeek());
        task.setDueDate(LocalDate.now().plusDays(8));
        assertFalse(task.isDueWithinWeek());
    }
}
