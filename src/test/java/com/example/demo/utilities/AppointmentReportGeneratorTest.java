/*
 * Writes the schedule report from sample entries of all four kinds and reads it back.
 */
package com.example.demo.utilities;

import static com.example.demo.utilities.PdfTestSupport.pages;
import static com.example.demo.utilities.PdfTestSupport.shaped;
import static com.example.demo.utilities.PdfTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.ProsecutionInvestigation;
import java.io.File;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Builds one entry of each kind in memory, writes the report and checks the extracted text of the
 * PDF.
 */
class AppointmentReportGeneratorTest {

    @Test
    void reportShowsTheSuppliedEntriesOfAllFourKinds() throws Exception {
        // With the tables in place the lawsuit lookup finds nothing instead of failing.
        AppPaths.ensureDirectories();
        // This runs against whatever data source DatabaseManager currently holds; it does not open
        // a FreshDatabase.
        DatabaseManager.initializeSchema();
        LocalDate today = LocalDate.now();
        // The session falls on today, inside the week-long range passed to generateReport.
        JudicialSession session = new JudicialSession(1, 99, today, "R-100", "تأجيل للاطلاع");
        session.setJudgeName("القاضي أحمد محمد");
        ProsecutionInvestigation investigation = new ProsecutionInvestigation();
        investigation.setInvestigationNumber("INV-7788");
        ExecutionProcedure execution = new ExecutionProcedure();
        execution.setCaseNumber("EX-5511");
        AdministrativeTask task = new AdministrativeTask();
        task.setTitle("TASK-42");
        task.setPriority("عاجل");

        // Each list has one entry, and the range runs from seven days ago to today.
        File pdf = AppointmentReportGenerator.generateReport(List.of(session), List.of(investigation),
                List.of(execution), List.of(task), today.minusDays(7), today);

        // The four entries fit on one page.
        assertEquals(1, pages(pdf));
        String text = text(pdf);
        // Arabic values are compared through shaped, while the Latin identifiers below are matched
        // as written.
        assertTrue(text.contains(shaped("القاضي أحمد محمد")), text);
        assertTrue(text.contains(shaped("تأجيل للاطلاع")));
        assertTrue(text.contains("INV-7788"));
        assertTrue(text.contains("EX-5511"));
        assertTrue(text.contains("TASK-42"));
    }
}
