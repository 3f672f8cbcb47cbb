/*
 * Writes the reports of the reports screen from sample data and reads them back (the sessions
 * report is read back by SessionReportMainsTest); checks the unique-name rule the invoice files
 * rely on.
 */
package com.example.demo.utilities;

import static com.example.demo.utilities.PdfTestSupport.pages;
import static com.example.demo.utilities.PdfTestSupport.shaped;
import static com.example.demo.utilities.PdfTestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.Client;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientReportsTest {

    /**
     * Builds a new session on each call, so a test that changes it cannot affect another; the
     * reference "R12345" and the secretary's name are the values the report tests look for in the
     * extracted text.
     */
    private static JudicialSession session() {
        JudicialSession session = new JudicialSession(1001, 2001, LocalDate.of(2024, 3, 5), "R12345", "قيد النظر");
        session.setSessionSecretary("محمد علي");
        return session;
    }

    @BeforeAll
    static void database() throws Exception {
        // Reports are written under the application folders and read from the application
        // database, so both must be in place before any test in the class runs.
        AppPaths.ensureDirectories();
        DatabaseManager.initializeSchema();
    }

    @Test
    void detailedSessionReportShowsSessionAndLawsuit() throws Exception {
        // The lawsuit comes from SessionReportMain.buildCase, so the expected "CFN2001" and the
        // two company names are the values that builder puts on case 2001.
        File pdf = ClientReports.generateDetailedSessionReport(session(), SessionReportMain.buildCase(2001));

        assertEquals(1, pages(pdf));
        String text = text(pdf);
        assertTrue(text.contains("R12345"), text);
        // Arabic is compared in its shaped, visually ordered form, because that is what the
        // extracted PDF text holds; Latin references and digits are compared as written.
        assertTrue(text.contains(shaped("محمد علي")));
        assertTrue(text.contains("CFN2001"));
        assertTrue(text.contains(shaped("شركة النيل للأعمال التجارية، شركة الصحراء للتجارة")));

        // With a null lawsuit the report must still be written and must still carry the session's
        // own fields.
        File withoutLawsuit = ClientReports.generateDetailedSessionReport(session(), null);
        assertTrue(text(withoutLawsuit).contains("R12345"));
    }

    @Test
    void lawsuitReportShowsCaseNumbersAndSessions() throws Exception {
        Lawsuit lawsuit = SessionReportMain.buildCase(2001);
        lawsuit.setSessions(List.of(session()));

        File pdf = ClientReports.generateLawsuitReport(lawsuit);

        String text = text(pdf);
        // Only the start of the generated file name is asserted; whatever follows the last
        // underscore is left unchecked.
        assertTrue(pdf.getName().startsWith("تقرير_قضية_12342001_"));
        assertTrue(text.contains("CN2001"), text);
        assertTrue(text.contains("2024-03-05"));
    }

    @Test
    void clientReportShowsContactDataAndFees() throws Exception {
        Client client = new Client();
        client.setName("شركة النيل");
        client.setPhone("0123456789");

        File pdf = ClientReports.generateClientReport(client);

        String text = text(pdf);
        assertTrue(text.contains(shaped("شركة النيل")), text);
        assertTrue(text.contains("0123456789"));
        // A client with no fees set must still show a fee line holding
        // CurrencyFormats.formatAmount(0), shaped like the rest of the Arabic text.
        assertTrue(text.contains(shaped(CurrencyFormats.formatAmount(0))));
    }

    @Test
    void uniqueFileKeepsPrefixAndExtension(@TempDir Path dir) throws Exception {
        Path folder = dir.resolve("فواتير");

        // The folder does not exist yet, and resolveUniqueFile must create it, as the isDirectory
        // check shows. A name that is still free comes back unchanged, with prefix and extension
        // as given.
        File first = ClientReports.resolveUniqueFile(folder, "فاتورة-قضية-7-2024.pdf");
        // The second call sees the name as taken only once this file exists. It then puts "_1"
        // between the prefix and ".pdf".
        Files.createFile(first.toPath());
        File second = ClientReports.resolveUniqueFile(folder, "فاتورة-قضية-7-2024.pdf");

        assertTrue(Files.isDirectory(folder));
        assertEquals("فاتورة-قضية-7-2024.pdf", first.getName());
        assertEquals("فاتورة-قضية-7-2024_1.pdf", second.getName());
    }
}
