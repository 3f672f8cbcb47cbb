/*
 * Checks the rules of JdbcCaseRecordDao on a fresh database: execution-procedure fields survive a
 * round trip with no stage, one opposing counsel per lawsuit, the lawsuit's power-of-attorney link
 * and the period queries behind the appointments report.
 */
package com.example.demo.dao.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.DatabaseManager;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JdbcCaseRecordDaoTest {

    /**
     * Execution procedures and investigations go straight to the JDBC DAO, while the rest goes
     * through the facade; both work on the same database.
     */
    private static final JdbcCaseRecordDao records = new JdbcCaseRecordDao();
    private static DataAccess dao;

    @BeforeAll
    static void freshDatabase() throws Exception {
        AppPaths.ensureDirectories();
        DatabaseManager.initializeSchema();
        // A fresh schema is built once for all tests, so rows from one test stay visible to the
        // others.
        dao = new DatabaseFacade();
    }

    /** A new client with one lawsuit; the POA, when given, is stored with the lawsuit. */
    private static Lawsuit newLawsuit(String caseNumber, PowerOfAttorney poa) throws Exception {
        // Each call creates a new client, so queries per client see only this lawsuit.
        Client client = new Client();
        client.setName("موكل " + caseNumber);
        dao.addClient(client);
        Lawsuit lawsuit = new Lawsuit();
        lawsuit.setClient(client);
        lawsuit.setCaseNumber(caseNumber);
        lawsuit.setPowerOfAttorney(poa);
        dao.addLawsuit(lawsuit);
        return lawsuit;
    }

    @Test
    void executionProcedureWithoutStageKeepsTheFormFields() throws Exception {
        Lawsuit lawsuit = newLawsuit("EX-1", null);
        ExecutionProcedure p = new ExecutionProcedure();
        p.setLawsuitId(lawsuit.getId());
        p.setStageId(0);                         // no stage: must not hit the stage foreign key
        p.setCaseType("MEASURE");
        p.setCaseNumber("حجز تنفيذي");            // procedure type
        p.setCourt("إعلان بالطريق الإداري");      // submission method
        p.setFilingDate(LocalDate.of(2024, 3, 1));
        p.setStatus("نشط");
        p.setPlaintiff("تم الحجز");               // result summary
        p.setJudge("تعميم 12");                   // circular number
        p.setCity("المحضر علي");                  // execution officer
        p.setDurationDays(30);
        // Setters with case-style names are read back under execution names: caseType comes back
        // as executionType, caseNumber as procedureType, court as submissionMethod, filingDate as
        // requestDate and durationDays as gracePeriodDays.
        int id = records.addExecutionProcedure(p);

        ExecutionProcedure read = records.getExecutionProcedureById(id);
        // The stage id must come back as 0 when no stage was given.
        assertEquals(0, read.getStageId());
        assertEquals("MEASURE", read.getExecutionType());
        assertEquals("حجز تنفيذي", read.getProcedureType());
        assertEquals("إعلان بالطريق الإداري", read.getSubmissionMethod());
        assertEquals(LocalDate.of(2024, 3, 1), read.getRequestDate());
        assertEquals("تم الحجز", read.getResultSummary());
        assertEquals("تعميم 12", read.getCircularNumber());
        assertEquals("المحضر علي", read.getExecutionOfficer());
        assertEquals(30, read.getGracePeriodDays());
    }

    @Test
    void savingCounselTwiceForOneLawsuitOverwritesItsRow() throws Exception {
        Lawsuit lawsuit = newLawsuit("OC-1", null);
        OpposingCounsel first = new OpposingCounsel("الأستاذ كمال", "0111", null);
        first.setLawsuitId(lawsuit.getId());
        dao.saveOpposingCounsel(first);
        OpposingCounsel second = new OpposingCounsel("الأستاذ حسن", "0122", null);
        second.setLawsuitId(lawsuit.getId());
        dao.saveOpposingCounsel(second);

        // The second save must reuse the first row's id, which means it updated that row rather
        // than adding a new one.
        assertEquals(first.getId(), second.getId());
        assertEquals("الأستاذ حسن", dao.getOpposingCounselByLawsuitId(lawsuit.getId()).getName());
        List<OpposingCounsel> ofClient = dao.getOpposingCounselByClientId(lawsuit.getClient().getId());
        assertEquals(1, ofClient.size());
        // A part of the name is enough to find the lawsuit: "حسن" matches "الأستاذ حسن", and
        // "كمال" no longer matches anything once the row is overwritten.
        assertEquals(List.of(lawsuit.getId()), dao.getLawsuitIdsByCounselName("حسن"));
        assertTrue(dao.getLawsuitIdsByCounselName("كمال").isEmpty());
    }

    @Test
    void powerOfAttorneyOfLawsuitIsTheOneItLinks() throws Exception {
        PowerOfAttorney poa = new PowerOfAttorney();
        poa.setPoaNumber("POA-77/2024");
        poa.setIssueDate(LocalDate.of(2024, 1, 10));
        Lawsuit lawsuit = newLawsuit("PA-1", poa);

        PowerOfAttorney read = dao.getPowerOfAttorneyByLawsuitId(lawsuit.getId());
        assertEquals("POA-77/2024", read.getPoaNumber());
        assertEquals(LocalDate.of(2024, 1, 10), read.getIssueDate());
        // Because newLawsuit made a fresh client, that client has exactly the one POA stored with
        // this lawsuit.
        assertEquals(1, dao.getPowerOfAttorneysByClientId(lawsuit.getClient().getId()).size());
        assertTrue(dao.checkPoaNumberExists("POA-77/2024"));
        assertFalse(dao.checkPoaNumberExists("POA-78/2024"));
        // A lawsuit created without a POA must give null, not an empty object.
        assertNull(dao.getPowerOfAttorneyByLawsuitId(newLawsuit("PA-2", null).getId()));
    }

    @Test
    void periodQueriesIncludeBothEndsAndDecisionDates() throws Exception {
        Lawsuit lawsuit = newLawsuit("PR-1", null);
        // September 1 and September 30 fall on the ends of the range and must count, while October
        // 1 falls outside it, so 2 of the 3 are expected.
        for (LocalDate day : List.of(LocalDate.of(2023, 9, 1), LocalDate.of(2023, 9, 30), LocalDate.of(2023, 10, 1))) {
            ProsecutionInvestigation inv = new ProsecutionInvestigation();
            inv.setCaseId(lawsuit.getId());
            inv.setInvestigationDate(day);
            records.addProsecutionInvestigation(inv);
        }
        ExecutionProcedure decided = new ExecutionProcedure();
        decided.setLawsuitId(lawsuit.getId());
        decided.setCaseNumber("تنفيذ حكم");
        decided.setStatus("قيد الدراسة");
        // The filing date of August 20 lies outside September, so only the decision date of the
        // 15th can bring this procedure into the period, and it must be counted once.
        decided.setFilingDate(LocalDate.of(2023, 8, 20));
        decided.setHearingDate(LocalDate.of(2023, 9, 15)); // decision date
        records.addExecutionProcedure(decided);

        LocalDate from = LocalDate.of(2023, 9, 1);
        LocalDate to = LocalDate.of(2023, 9, 30);
        // Only this lawsuit's rows are counted, since other tests write to the same database.
        assertEquals(2, dao.getProsecutionInvestigationsInPeriod(from, to).stream()
                .filter(i -> i.getCaseId() == lawsuit.getId()).count());
        assertEquals(1, dao.getExecutionProceduresInPeriod(from, to).stream()
                .filter(e -> e.getLawsuitId() == lawsuit.getId()).count());
    }
}
