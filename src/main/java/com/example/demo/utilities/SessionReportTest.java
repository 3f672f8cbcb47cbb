/*
 * Runs two report-generation checks in sequence: a 30-day sessions report over two sample
 * sessions, then a detailed report for one session paired with its lawsuit. Sample objects come
 * from createSession and createCase. buildSessions reuses createSession for its first entry, so
 * session 1001 of lawsuit 2001 carries identical data in both checks. Each check logs the returned
 * file's name, absolute path and size. The application folders and database are prepared first, as
 * the program does at start-up, because the sessions report looks lawsuits and the period's other
 * entries up there. There are no assertions and no test framework, so success means only that no
 * exception was thrown.
 */
package com.example.demo.utilities;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import com.example.demo.model.Client;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.OpposingCounsel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test class for session report generation
 */
public class SessionReportTest {
    
    private static final Logger logger = LoggerFactory.getLogger(SessionReportTest.class);
    
    /**
     * Any Exception is caught here, not only IOException. A failure in the first check therefore
     * skips the second check and the final success line.
     */
    public static void main(String[] args) {
        logger.info("Starting Session Report Test...");
        
        try {
            AppPaths.ensureDirectories();
            DatabaseManager.initializeSchema();

            // Test sessions report
            testSessionsReport();
            
            // Test detailed session report
            testDetailedReport();
            
            logger.info("All tests completed successfully!");
            
        } catch (Exception e) {
            logger.error("Error during testing: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Test general sessions report generation
     */
    private static void testSessionsReport() throws IOException {
        // The leading newline puts a blank line before the header in the log output.
        logger.info("\n=== Test 1: Generating Sessions Report ===");
        
        // Create sample sessions
        List<JudicialSession> sessions = buildSessions();
        
        // Generate report
        LocalDate fromDate = LocalDate.now().minusDays(30);
        // The window runs from 30 days ago to today. Both sample sessions, dated 10 and 5 days
        // ago, fall inside it.
        LocalDate toDate = LocalDate.now();

        File report = ClientReports.generateSessionsReport(sessions, fromDate, toDate);
        
        logger.info("✓ Sessions report generated successfully: " + report.getName());
        logger.info("  File path: " + report.getAbsolutePath());
        // File.length returns 0 when no file exists at that path, so a logged size of zero means
        // nothing was written there.
        logger.info("  File size: " + report.length() + " bytes");
    }
    

    
    /**
     * Test detailed session report generation
     */
    private static void testDetailedReport() throws IOException {
        logger.info("\n=== Test 2: Generating Detailed Session Report ===");
        
        // Create sample session and case
        JudicialSession session = createSession(1001, 2001);

        // Case id 2001 matches the lawsuitId given to createSession above, so the report pairs a
        // session with its own case.
        Lawsuit lawsuit = createCase(2001);

        // Generate detailed report
        File report = ClientReports.generateDetailedSessionReport(session, lawsuit);
        
        logger.info("✓ Detailed session report generated successfully: " + report.getName());
        logger.info("  File path: " + report.getAbsolutePath());
        logger.info("  File size: " + report.length() + " bytes");
    }
    
    /**
     * Puts createSession(1001, 2001) first and a separately built session 1002 for lawsuit 2002
     * second. No lawsuit object is created for 2002.
     */
    private static List<JudicialSession> buildSessions() {

        List<JudicialSession> sessions = new ArrayList<>();

        // Session 1 — use helper
        sessions.add(createSession(1001, 2001));

        // Session 2 — built manually
        JudicialSession s2 = new JudicialSession();
        s2.setSessionId(1002);
        s2.setLawsuitId(2002);
        // Set to five days ago, between the first session's date and today, so both lie within the
        // 30-day report window.
        s2.setSessionDate(LocalDate.now().minusDays(5));
        s2.setRoleNumber("R67890");
        s2.setDecision("تأجيل");
        s2.setSummary("نطق بالحكم");
        s2.setJudgeName("القاضي عبد الله خالد");
        s2.setExecutor("المحامية فاطمة حسن");
        s2.setSessionSecretary("عمر أحمد");
        s2.setNextSessionDate(LocalDate.now().plusDays(20));
        s2.setPreviousSessionDecision("الشهود لم يحضروا");
        s2.setNotes("الجلسة القادمة لسماع الشهود");

        sessions.add(s2);

        return sessions;
    }


    /**
     * Only the two ids vary. Every other field is fixed, including a session date 10 days ago and
     * a next-session date 15 days ahead, so sessions built here differ only in their ids.
     */
    private static JudicialSession createSession(int sessionId, int lawsuitId) {

        JudicialSession session = new JudicialSession();

        session.setSessionId(sessionId);
        session.setLawsuitId(lawsuitId);
        session.setSessionDate(LocalDate.now().minusDays(10));
        session.setRoleNumber("R12345");
        session.setDecision("قيد النظر");
        session.setSummary("نظر دعوى");
        session.setJudgeName("القاضي أحمد محمد");
        session.setExecutor("المحامي سعيد عبد الرحمن");
        session.setSessionSecretary("محمد علي");
        session.setNextSessionDate(LocalDate.now().plusDays(15));
        session.setPreviousSessionDecision("تأجيل للنظر");
        session.setNotes("القضية تتطلب مزيد من الوثائق");

        return session;
    }


    /**
     * Identifiers are built by concatenation. For example, caseId 2001 gives "12342001",
     * "ACN2001", "CC2001" and "CN2001". The year is always 2024, and client and counsel ids do not
     * depend on caseId.
     */
    private static Lawsuit createCase(int caseId) {

        Lawsuit lawsuit = new Lawsuit();
        lawsuit.setId(caseId);
        lawsuit.setCaseNumber("1234" + caseId);
        lawsuit.setCaseYear(2024);
        lawsuit.setCourtName("محكمة بداية القاهرة");
        lawsuit.setCaseType("مدني");
        lawsuit.setCaseSubject("نزاع تجاري");
        lawsuit.setClassification("مدني تجاري");
        lawsuit.setCaseFileNumber("CFN" + caseId);

        lawsuit.setCircuitNumber("5");
        lawsuit.setCircuitName("الدائرة الخامسة");
        lawsuit.setJudgeName("القاضي أحمد محمد");
        lawsuit.setLitigationDegree("أول درجة");

        lawsuit.setAuthority("وزارة التجارة");
        lawsuit.setAuthorityName("إدارة الشكاوى التجارية");
        lawsuit.setLawyerName("المحامي سعيد عبد الرحمن");
        lawsuit.setOfficeNumber("M" + caseId);
        // minusMonths clamps the day of month, so a run on May 31 yields a date at the end of
        // February.
        lawsuit.setCaseRegistrationDate(LocalDate.now().minusMonths(3));

        lawsuit.setAutomaticCaseNumber("ACN" + caseId);
        lawsuit.setCaseCode("CC" + caseId);
        lawsuit.setPreviousCircuit("الدائرة الرابعة");

        lawsuit.setFirstDegreeNumber("FDN" + caseId);
        lawsuit.setAppealNumber("AN" + caseId);
        lawsuit.setCassationNumber("CN" + caseId);

        Client c1 = new Client();
        c1.setId(3001);
        c1.setName("شركة النيل للأعمال التجارية");
        c1.setPhone("0123456789");

        Client c2 = new Client();
        c2.setId(3002);
        c2.setName("شركة الصحراء للتجارة");
        c2.setPhone("0198765432");

        List<Client> clients = new java.util.ArrayList<>();
        clients.add(c1);
        clients.add(c2);
        lawsuit.setClients(clients);

        OpposingCounsel oc = new OpposingCounsel();
        oc.setId(4001);
        oc.setName("المحامي محمد علي");
        oc.setFirmName("مكتب محمد علي للمحاماة");
        oc.setSpecialization("قانون تجاري");
        oc.setPhone("0101234567");
        oc.setAltPhone("0119876543");
        oc.setEmail("counsel@lawoffice.example");
        oc.setAddress("شارع التحرير، القاهرة");
        oc.setNotes("متخصص في قانون الشركات");

        lawsuit.setOpposingCounsel(oc);

        return lawsuit;
    }

}
