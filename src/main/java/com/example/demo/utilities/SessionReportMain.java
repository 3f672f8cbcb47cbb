/*
 * Builds two sample judicial sessions and one sample lawsuit in memory, then passes them to
 * ClientReports to produce a sessions report for the last 30 days and a detailed report for the
 * first session. main calls buildSessions first because the detailed report takes sessions.get(0),
 * and that session's lawsuit id 2001 matches the id given to buildCase. All dates are computed
 * from LocalDate.now(), so the sample data shifts with the day the program runs. The application
 * folders and database are prepared first, as the program does at start-up, because the sessions
 * report looks each session's lawsuit and the period's other entries up there. An IOException or
 * SQLException ends the run after logging, so a failure in the first report means the second is
 * never attempted.
 */
package com.example.demo.utilities;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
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
public class SessionReportMain {
    private static final Logger logger = LoggerFactory.getLogger(SessionReportMain.class);
    /**
     * Ignores its arguments. Only IOException and SQLException are caught below, so a runtime
     * exception from the model setters or from ClientReports leaves main uncaught.
     */
    public static void main(String[] args) {
        
        try {
            AppPaths.ensureDirectories();
            DatabaseManager.initializeSchema();

            // Create sample sessions
            List<JudicialSession> sessions = buildSessions();
            
            // Generate sessions report
            File reportFile = ClientReports.generateSessionsReport(
                sessions, 
                LocalDate.now().minusDays(30), 
                LocalDate.now()
            );
            
            // getAbsolutePath resolves a relative path against the JVM working directory, so the
            // log shows where the file actually landed.
            logger.info("Session report generated successfully: " + reportFile.getAbsolutePath());
            
            // Generate detailed session report
            Lawsuit sampleCase = buildCase(2001);
            // Index 0 is s1 (session 1001, lawsuit 2001), which pairs the session with the case
            // built for that same id.
            File detailedReportFile = ClientReports.generateDetailedSessionReport(sessions.get(0), sampleCase);
            
            logger.info("Detailed session report generated successfully: " + detailedReportFile.getAbsolutePath());
            
        } catch (IOException | SQLException e) {
            // Only the message is logged; the full stack trace goes to standard error through
            // printStackTrace.
            logger.error("Error generating session report: " + e.getMessage());
            e.printStackTrace();
        }
        

    }
    
    /**
     * Returns a new mutable list with s1 before s2. s1 is dated ten days ago and s2 five days ago,
     * so both fall inside main's 30-day window.
     */
    private static List<JudicialSession> buildSessions() {
        List<JudicialSession> list = new ArrayList<>();

        JudicialSession s1 = new JudicialSession();
        s1.setSessionId(1001);
        s1.setLawsuitId(2001);
        s1.setSessionDate(LocalDate.now().minusDays(10));
        s1.setRoleNumber("R12345");
        s1.setDecision("قيد النظر");
        s1.setSummary("نظر دعوى");
        s1.setJudgeName("القاضي أحمد محمد");
        s1.setExecutor("المحامي سعيد عبد الرحمن");
        s1.setSessionSecretary("محمد علي");
        s1.setNextSessionDate(LocalDate.now().plusDays(15));
        s1.setPreviousSessionDecision("تأجيل للنظر");
        s1.setNotes("القضية تتطلب مزيد من الوثائق");

        JudicialSession s2 = new JudicialSession();
        s2.setSessionId(1002);
        // No Lawsuit is built for id 2002, so this session appears only in the summary report.
        s2.setLawsuitId(2002);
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

        // Insertion order matters because main's detailed report relies on s1 staying at index 0.
        list.add(s1);
        list.add(s2);

        return list;
    }

    /**
     * Derived identifiers are a prefix joined to caseId. For example, caseId 2001 gives case
     * number "12342001", file number "CFN2001" and office number "M2001". The case year stays at
     * 2024 whatever caseId is.
     */
    public static Lawsuit buildCase(int caseId) {
        Lawsuit lawsuit = new Lawsuit();

        // Primary key
        lawsuit.setId(caseId);

        // Numbers & categorization
        lawsuit.setCaseNumber("1234" + caseId);
        lawsuit.setCaseYear(2024);
        lawsuit.setCourtName("محكمة بداية القاهرة");
        lawsuit.setCaseType("مدني");
        lawsuit.setCaseSubject("نزاع تجاري");
        lawsuit.setClassification("مدني تجاري");
        lawsuit.setCaseFileNumber("CFN" + caseId);

        // Court Assignment
        lawsuit.setCircuitNumber("5");
        lawsuit.setCircuitName("الدائرة الخامسة");
        lawsuit.setJudgeName("القاضي أحمد محمد");
        lawsuit.setLitigationDegree("أول درجة");

        // Parties & Representation
        lawsuit.setAuthority("وزارة التجارة");
        lawsuit.setAuthorityName("إدارة الشكاوى التجارية");
        lawsuit.setLawyerName("المحامي سعيد عبد الرحمن");
        lawsuit.setOfficeNumber("M" + caseId);
        // minusMonths clamps to the last valid day, so a run on May 31 gives a registration date
        // in late February.
        lawsuit.setCaseRegistrationDate(LocalDate.now().minusMonths(3));

        // Administrative Data
        lawsuit.setAutomaticCaseNumber("ACN" + caseId);
        lawsuit.setCaseCode("CC" + caseId);
        lawsuit.setPreviousCircuit("الدائرة الرابعة");

        // Related File Numbers
        lawsuit.setFirstDegreeNumber("FDN" + caseId);
        lawsuit.setAppealNumber("AN" + caseId);
        lawsuit.setCassationNumber("CN" + caseId);

        // Clients (List)
        Client c1 = new Client();
        // Client ids are fixed and do not depend on caseId, so repeated calls produce clients with
        // the same ids.
        c1.setId(3001);
        c1.setName("شركة النيل للأعمال التجارية");
        c1.setPhone("0123456789");

        Client c2 = new Client();
        c2.setId(3002);
        c2.setName("شركة الصحراء للتجارة");
        c2.setPhone("0198765432");

        List<Client> clients = new ArrayList<>();
        clients.add(c1);
        clients.add(c2);

        // A fresh list is created on every call, so lawsuits from separate calls never start out
        // sharing a client list.
        lawsuit.setClients(clients);

        // Opposing Counsel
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
