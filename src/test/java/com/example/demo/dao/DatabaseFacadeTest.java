/*
 * Writes one record of each DAO area through DatabaseFacade, the way the screens reach the
 * database, and reads it back. The database is a fresh file under the temporary user.home the test
 * runner sets, built by DatabaseManager.initializeSchema().
 */
package com.example.demo.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.model.Expert;
import com.example.demo.model.FeeItem;
import com.example.demo.model.ExecutionPayment;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.model.Litigant;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.Matter;
import com.example.demo.model.User;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.DatabaseManager;

import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DatabaseFacadeTest {

    /**
     * These fields are set once in the static setup and shared by every test, which all hang their
     * records on the same client, lawsuit and stage.
     */
    private static DataAccess dao;
    private static Client client;
    private static Lawsuit lawsuit;
    private static int stageId;

    @BeforeAll
    static void freshDatabaseWithOneLawsuit() throws Exception {
        // Directories come first, then the schema is built, then the facade is created over that
        // database.
        AppPaths.ensureDirectories();
        DatabaseManager.initializeSchema();
        dao = new DatabaseFacade();

        client = new Client();
        client.setName("موكل الواجهة");
        client.setPhone("0100000001");
        // Later tests use client.getId(), so they rely on addClient filling in the id.
        dao.addClient(client);

        lawsuit = new Lawsuit();
        lawsuit.setClient(client);
        lawsuit.setCaseNumber("F-101");
        lawsuit.setCaseYear(2024);
        lawsuit.setCourtName("محكمة القاهرة");
        // Tests read lawsuit.getId(), so addLawsuit must set the id on the object it is given.
        dao.addLawsuit(lawsuit);

        LegalCase stage = new LegalCase();
        stage.setLawsuitId(lawsuit.getId());
        stage.setInstanceLevel(LitigationStage.PRIMARY);
        stage.setCaseNumber("F-101");
        stage.setStatus("جارية");
        // The returned stage id is the one the judgment and execution-payment tests attach to.
        stageId = dao.addLitigationStage(stage);
    }

    @Test
    void clientAndLawsuitReadBack() throws Exception {
        assertEquals("موكل الواجهة", dao.getClientById(client.getId()).getName());
        Lawsuit read = dao.getLawsuitById(lawsuit.getId());
        assertEquals("F-101", read.getCaseNumber());
        assertEquals(2024, read.getCaseYear());
    }

    @Test
    void clientRoleOfLawsuitIsItsPrimaryRole() throws Exception {
        // The client is given three roles joined by "|", but only the first, "مدعي", must come
        // back as its role.
        dao.saveClientRoles(lawsuit.getId(), Map.of(client.getId(), "مدعي|مستأنف|غير محدد"));
        Map<Client, String> roles = dao.getClientsWithRolesByLawsuitId(lawsuit.getId());
        assertEquals(List.of("مدعي"), List.copyOf(roles.values()));
    }

    @Test
    void litigantWithRoleReadsBackByLawsuit() throws Exception {
        Litigant litigant = new Litigant();
        litigant.setLawsuitId(lawsuit.getId());
        litigant.setName("خصم الواجهة");
        dao.addLitigant(litigant);
        // The role map is keyed by the id that addLitigant put on the litigant.
        dao.saveLitigantRoles(lawsuit.getId(), Map.of(litigant.getId(), "مدعى عليه"));
        assertTrue(dao.getLitigantsByLawsuitId(lawsuit.getId()).stream()
                .anyMatch(l -> "خصم الواجهة".equals(l.getName())));
        Map<Litigant, String> roles = dao.getLitigantsWithRolesByLawsuitId(lawsuit.getId());
        assertEquals(List.of("مدعى عليه"), List.copyOf(roles.values()));
    }

    @Test
    void sessionReadsBackByLawsuit() throws Exception {
        // The arguments are: id 0 for a new row, the lawsuit id, the session date, role number
        // "R-7" and the decision; addSession also takes the lawsuit id on its own.
        JudicialSession session = new JudicialSession(0, lawsuit.getId(), LocalDate.of(2024, 5, 2), "R-7", "تأجيل");
        dao.addSession(session, lawsuit.getId());
        assertTrue(dao.getSessionsByLawsuitId(lawsuit.getId()).stream()
                .anyMatch(s -> "R-7".equals(s.getRoleNumber())));
    }

    @Test
    void lawsuitFeeItemCountsTowardsTheLawsuitTotal() throws Exception {
        FeeItem fee = new FeeItem();
        fee.setLawsuitId(lawsuit.getId());
        fee.setClientId(client.getId());
        fee.setDescription("أتعاب مقدمة");
        fee.setAmount(1500);
        fee.setItemDate(LocalDate.of(2024, 5, 1));
        dao.addLawsuitFeeItem(fee);
        // The exact count of 1 and total of 1500 hold only because no other test adds fee items to
        // this lawsuit.
        assertEquals(1, dao.getLawsuitFeeItemsByLawsuitId(lawsuit.getId()).size());
        assertEquals(1500, dao.getTotalFeesForLawsuit(lawsuit.getId()), 0.001);
    }

    @Test
    void administrativeTaskReadsBackByLawsuit() throws Exception {
        AdministrativeTask task = new AdministrativeTask();
        task.setClientId(client.getId());
        task.setLawsuitId(lawsuit.getId());
        task.setTitle("استخراج شهادة");
        task.setDueDate(LocalDate.of(2024, 6, 1));
        dao.addAdministrativeTask(task);
        assertTrue(dao.getAdministrativeTasksByLawsuitId(lawsuit.getId()).stream()
                .anyMatch(t -> "استخراج شهادة".equals(t.getTitle())));
    }

    @Test
    void companyKeepsTypeAndName() throws Exception {
        // The constructor takes the client id and the matter type, and the title is set on its
        // own, so the test checks that both fields survive.
        Matter company = new Matter(client.getId(), "تأسيس شركة");
        company.setTitle("شركة النيل");
        int id = dao.addCompany(company);
        Matter read = dao.getCompanyById(id);
        assertEquals("تأسيس شركة", read.getMatterType());
        assertEquals("شركة النيل", read.getTitle());
    }

    @Test
    void stageReadsBackByLawsuit() throws Exception {
        assertTrue(dao.getLitigationStagesByLawsuitId(lawsuit.getId()).stream()
                .anyMatch(s -> s.getId() == stageId));
    }

    @Test
    void judgmentKeepsTitleAndDecision() throws Exception {
        // In order, the constructor takes: id 0, the lawsuit, the stage name, the judgment type,
        // the date and the decision; the stage id is attached afterwards and is used to look the
        // judgment up.
        Judgment judgment = new Judgment(0, lawsuit.getId(), "ابتدائي", "حكم نهائي", LocalDate.of(2024, 7, 1), "رفض الدعوى");
        judgment.setStageId(stageId);
        int id = dao.addJudgment(judgment);
        Judgment read = dao.getJudgmentById(id);
        assertEquals("ابتدائي", read.getStageName());
        assertEquals("حكم نهائي", read.getJudgmentType());
        assertEquals(1, dao.getJudgmentsByStageId(stageId).size());
    }

    @Test
    void expertKeepsItsAddress() throws Exception {
        Expert expert = new Expert();
        expert.setCaseId(lawsuit.getId());
        expert.setName("خبير الحسابات");
        expert.setAddress("شارع التحرير");
        // The read uses expert.getId(), so addExpert must set the id.
        dao.addExpert(expert);
        Expert read = dao.getExpertById(expert.getId());
        assertEquals("خبير الحسابات", read.getName());
        assertEquals("شارع التحرير", read.getAddress());
    }

    @Test
    void attachmentReadsBackByEntity() throws Exception {
        Attachment attachment = new Attachment();
        attachment.setEntityType("LAWSUIT");
        attachment.setEntityId(lawsuit.getId());
        attachment.setLawsuitId(lawsuit.getId());
        attachment.setFileName("صحيفة.pdf");
        attachment.setFilePath("/tmp/صحيفة.pdf");
        dao.addAttachment(attachment);
        assertTrue(dao.getAttachmentsByEntity("LAWSUIT", lawsuit.getId()).stream()
                .anyMatch(a -> "صحيفة.pdf".equals(a.getFileName())));
    }

    @Test
    void lawyerIsFoundByUsername() throws Exception {
        User lawyer = new User();
        lawyer.setName("المحامي سامي");
        lawyer.setCompanyName("sami"); // the username
        lawyer.setActive(true);
        dao.addLawyer(lawyer);
        assertEquals("المحامي سامي", dao.getLawyerByUsername("sami").getName());
    }

    @Test
    void executionPaymentCountsTowardsTheStage() throws Exception {
        ExecutionPayment payment = new ExecutionPayment();
        payment.setStageId(stageId);
        payment.setAmount(700);
        payment.setPaymentDate(LocalDate.of(2024, 8, 1));
        dao.addExecutionPayment(payment);
        assertEquals(1, dao.getExecutionPaymentsByStageId(stageId).size());
        // The collected amount is the sum of the stage's payments, and this single payment of 700
        // is the only one.
        assertEquals(700, dao.getCollectedAmountByStageId(stageId), 0.001);
    }

    @Test
    void statusHistoryReadsBackByLawsuit() throws Exception {
        Attachment entry = new Attachment();
        entry.setLawsuitId(lawsuit.getId());
        entry.setFileName("ACTIVE");   // from_status
        entry.setFilePath("CLOSED");   // to_status
        entry.setTitle("صدور حكم");    // reason
        // The status change is passed in an Attachment, with its fields reused as the existing
        // comments show.
        dao.addHistory(entry);
        List<Attachment> history = dao.getHistoryByLawsuitId(lawsuit.getId());
        // Exactly one entry is expected, because only this test writes history for the lawsuit.
        assertEquals(1, history.size());
        assertEquals("CLOSED", history.get(0).getFilePath());
    }
}
