/*
 * LawsuitBuilder.save: one transaction writes the lawsuit, its stage and every child record of the
 * stage, the opposing counsel, the litigants' link and both role tables; a failure late in the save
 * (a counsel without a name) rolls all of it back.
 */
package com.example.demo.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.Expert;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Judgment;
import com.example.demo.model.LegalCase;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Litigant;
import com.example.demo.model.LitigantRoles;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.model.Receivable;
import com.example.demo.service.FreshDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LawsuitBuilderTest {

    /**
     * Every table that one save writes a single row to. The test expects zero rows in each after
     * the failed save and exactly one after the good one; litigants and clients are not listed
     * because they hold rows before the test starts.
     */
    private static final String[] TABLES = {"lawsuits", "litigation_stages", "judicial_sessions", "judgments",
            "awarded_fees", "experts", "administrative_tasks", "execution_procedures", "police_reports",
            "prosecution_investigations", "opposing_counsel", "lawsuit_client_roles", "lawsuit_litigant_roles"};

    @BeforeAll
    static void setUp() throws Exception {
        // The class gets its own database. The client and litigant with id 1 are inserted
        // beforehand because the builders hand the save these ids.
        FreshDatabase.open();
        FreshDatabase.exec("INSERT INTO clients(id, name, phone) VALUES (1, 'أحمد محمود', '0100')",
                "INSERT INTO litigants(id, name) VALUES (1, 'شركة النور')");
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    /**
     * Returns the first column of the first row as an int, or -1 when the query returns no row, so
     * a missing row fails the equality check instead of throwing.
     */
    private static int count(String sql) throws Exception {
        try (Connection c = DatabaseManager.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getInt(1) : -1;
        }
    }

    /**
     * Builds a lawsuit with one stage holding exactly one record of each child kind, so a good
     * save puts one row in each table in TABLES. counselName is the only input that varies, and
     * null is the failing case.
     */
    private static LawsuitBuilder builder(String counselName) {
        Client client = new Client();
        client.setId(1);
        client.setName("أحمد محمود");
        Litigant litigant = new Litigant();
        litigant.setId(1);
        litigant.setName("شركة النور");
        LitigantRoles roles = new LitigantRoles();
        roles.setPrimaryRole("مدعى عليه");

        LegalCase stage = new LegalCase();
        stage.setInstanceLevel(LitigationStage.PRIMARY);
        stage.setCourtName("محكمة شمال القاهرة");
        JudicialSession session = new JudicialSession();
        session.setSessionDate(LocalDate.of(2025, 3, 1));
        stage.getSessions().add(session);
        Judgment judgment = new Judgment();
        // The judgment's awarded fee is the only Receivable in the stage, matching the single row
        // expected in awarded_fees.
        Receivable fee = new Receivable();
        fee.setAmount(500);
        judgment.setAwardedFee(fee);
        stage.getJudgments().add(judgment);
        Expert expert = new Expert();
        expert.setName("خبير حسابات");
        stage.getExperts().add(expert);
        AdministrativeTask task = new AdministrativeTask();
        task.setTitle("إعلان الخصم");
        stage.getAdministrativeTasks().add(task);
        ExecutionProcedure procedure = new ExecutionProcedure();
        procedure.setProcedureType("حجز");
        procedure.setStatus("جارٍ");
        stage.getExecutionProcedures().add(procedure);
        PoliceReport report = new PoliceReport();
        report.setReportNumber("12");
        stage.getPoliceReports().add(report);
        ProsecutionInvestigation investigation = new ProsecutionInvestigation();
        investigation.setInvestigationNumber("7");
        stage.getProsecutionInvestigations().add(investigation);

        OpposingCounsel counsel = new OpposingCounsel();
        counsel.setName(counselName);

        LawsuitBuilder builder = new LawsuitBuilder()
                .withClient(client, "مدعي")
                .addLitigant(litigant, roles)
                .setBasicDetails("مدني", "مطالبة", "")
                .withCaseNumber("1501", 2025)
                .withOpposingCounsel(counsel);
        builder.addLitigationStage(stage);
        return builder;
    }

    @Test
    void saveWritesEveryChildTableOrNothing() throws Exception {
        // The failed save runs first, while every table is still empty, so any row it left behind
        // would show up here as a count of 1 instead of 0.
        assertThrows(Exception.class, () -> builder(null).save());
        for (String table : TABLES) {
            assertEquals(0, count("SELECT count(*) FROM " + table), table + " after the failed save");
        }

        // The same builder with a named counsel must succeed. save returns the new lawsuit's id,
        // which the two checks below compare against.
        int id = builder("محامي الخصم").save();
        for (String table : TABLES) {
            assertEquals(1, count("SELECT count(*) FROM " + table), table);
        }
        // count is reused here to read an id rather than a count: the existing litigant row and
        // the single session row must both point at the new lawsuit.
        assertEquals(id, count("SELECT lawsuit_id FROM litigants WHERE id = 1"));
        assertEquals(id, count("SELECT lawsuit_id FROM judicial_sessions"));
    }

    /**
     * Lists a litigant with no id before the litigant with id 1, both sharing one roles object.
     * The litigant with id 1 must still end up with exactly one role row for the new lawsuit.
     */
    @Test
    void aNewLitigantListedFirstKeepsTheSavedLitigantsRoles() throws Exception {
        Client client = new Client();
        client.setId(1);
        client.setName("أحمد محمود");
        // No id is set on this litigant, unlike the one inserted in setUp.
        Litigant fresh = new Litigant();
        fresh.setName("خصم جديد");
        Litigant saved = new Litigant();
        saved.setId(1);
        saved.setName("شركة النور");
        LitigantRoles roles = new LitigantRoles();
        roles.setPrimaryRole("مدعى عليه");
        LegalCase stage = new LegalCase();
        stage.setInstanceLevel(LitigationStage.PRIMARY);
        stage.setCourtName("محكمة شمال القاهرة");
        LawsuitBuilder builder = new LawsuitBuilder().withClient(client, "مدعي")
                .addLitigant(fresh, roles).addLitigant(saved, roles)
                .setBasicDetails("مدني", "مطالبة", "").withCaseNumber("1502", 2025);
        builder.addLitigationStage(stage);
        // The rows are deleted in finally so that the other test, which expects every table in
        // TABLES to be empty, passes whatever the test order; clients and litigants are left in
        // place.
        try {
            int id = builder.save();
            assertEquals(1, count("SELECT count(*) FROM lawsuit_litigant_roles WHERE litigant_id = 1 AND lawsuit_id = " + id));
        } finally {
            for (String table : TABLES) {
                FreshDatabase.exec("DELETE FROM " + table);
            }
        }
    }
}
