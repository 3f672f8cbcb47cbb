/*
 * The two session report mains, run as a user starts them: each writes a sessions report and a
 * detailed session report into the reports folder, readable, with the sample sessions in full.
 */
package com.example.demo.utilities;

import static com.example.demo.utilities.PdfTestSupport.shaped;
import static com.example.demo.utilities.PdfTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * Runs each session report main with no arguments and checks that it adds exactly two PDFs to the
 * reports folder. One is a sessions report with the sample status and next-session text. The other
 * is a detailed report for session 1001 with its number and postponement text. Both mains share
 * one check, which compares the folder listing taken before and after the run.
 */
class SessionReportMainsTest {

    @Test
    void sessionReportMainWritesBothReports() throws Exception {
        checkReports(SessionReportMain::main);
    }

    @Test
    void sessionReportTestWritesBothReports() throws Exception {
        checkReports(SessionReportTest::main);
    }

    private static void checkReports(Consumer<String[]> main) throws Exception {
        Files.createDirectories(AppPaths.reportsDir);
        // Files already in the folder are recorded first, so reports from earlier runs are not
        // counted as written.
        List<File> before = List.of(AppPaths.reportsDir.toFile().listFiles());

        main.accept(new String[0]);

        List<File> written = new ArrayList<>(List.of(AppPaths.reportsDir.toFile().listFiles()));
        written.removeAll(before);
        assertEquals(2, written.size(), written.toString());
        for (File pdf : written) {
            String text = text(pdf);
            // Arabic is looked for in shaped form, because the extracted text holds joined,
            // visually ordered glyphs; the Latin number CFN2001 is matched as written.
            if (pdf.getName().startsWith("تقرير_الجلسات_")) {
                assertTrue(text.contains(shaped("قيد النظر")) && text.contains(shaped("الجلسة القادمة لسماع الشهود")));
                assertFalse(text.contains(shaped("خطأ في تحميل")), text);
            } else {
                // Any new file that is not the sessions report must be the detailed report for
                // session 1001.
                assertTrue(pdf.getName().startsWith("تقرير_جلسة_مفصل_1001_"), pdf.getName());
                assertTrue(text.contains("CFN2001") && text.contains(shaped("تأجيل للنظر")), text);
            }
        }
    }
}
