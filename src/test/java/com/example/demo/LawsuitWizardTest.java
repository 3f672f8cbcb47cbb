/*
 * Adding lawsuits: the wizard (parties step, basic info, then stages with the add-stage dialog)
 * saves a lawsuit for a client with two litigants added through the litigant form, with the roles
 * typed there, and refuses a missing case number; the client's roles from the
 * parties step land in their own columns; the add-stage dialog adds a stage to a saved lawsuit,
 * and from the details with a suggested task, and editing a stage keeps its stored roles; the
 * older one-page form (add-lawsuit.fxml) shows its client but refuses to save, because a lawsuit
 * needs a stage and that form has none.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static com.example.demo.LawsuitScreensTest.fire;
import static com.example.demo.LawsuitScreensTest.newLawsuit;
import static com.example.demo.LawsuitScreensTest.node;
import static com.example.demo.LawsuitScreensTest.show;
import static com.example.demo.LawsuitScreensTest.type;
import static com.example.demo.ScreenDriver.answer;
import static com.example.demo.ScreenDriver.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.Client;
import com.example.demo.model.ClientRole;
import com.example.demo.model.LegalCase;
import com.example.demo.model.LitigationStage;
import com.example.demo.service.FreshDatabase;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.StepTracker;

import java.time.LocalDate;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * These tests drive the wizard, the add-stage dialog and the one-page form against a database
 * opened once for the class. Client 1 exists before any test runs.
 */
class LawsuitWizardTest {

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FxTestSupport.startToolkit();
        FreshDatabase.exec("INSERT INTO clients(id, name, phone) VALUES (1, 'أحمد محمود علي', '0100')");
    }

    @AfterEach
    void closeWindows() throws Exception {
        ScreenDriver.closeAll();
        // Cancelling the SessionManager session after each test keeps the client and roles started
        // by the wizard test out of the next one.
        SessionManager.getInstance().cancelSession();
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    private static Client client() {
        // This in-memory client matches the row inserted in setUp, id 1 with the same name.
        Client client = new Client();
        client.setId(1);
        client.setName("أحمد محمود علي");
        return client;
    }

    /** Adds a litigant through the litigant form of the parties step, with the roles typed in it. */
    private static void addThroughTheForm(String name, String role, String appealRole) throws Exception {
        Node overlay = node("formOverlayContainer");
        // The litigant form overlay has to be hidden before the add button is pressed again.
        // Otherwise the second litigant could start while the first form is still closing.
        assertTrue(waitUntil(() -> !overlay.isVisible()));
        Platform.runLater(ScreenDriver.find(overlay.getScene().getRoot(), "إضافة خصم")::fire);
        type("litigantNameField", name);
        type("litigantRoleField", role);
        type("litigantAppealRoleField", appealRole);
        // The save button is searched for by its text inside the litigant form only, so a save
        // button elsewhere in the window is not hit.
        Platform.runLater(ScreenDriver.find(node("litigantFormRoot"), "حفظ")::fire);
    }

    /** Picks the primary card of the add-stage dialog and fills its court, number and date. */
    private static void fillPrimaryStage(String court, String number) throws Exception {
        VBox card = node("primaryCard");
        // The card's click handler is called directly with a null event to select the primary
        // stage type.
        Platform.runLater(() -> card.getOnMouseClicked().handle(null));
        type("courtNameField", court);
        type("caseNumberField", number);
        DatePicker date = node("registrationDatePicker");
        onFx(() -> { date.setValue(LocalDate.of(2025, 1, 15)); return null; });
    }

    @Test
    void wizardSavesTheLawsuitAndRefusesAMissingCaseNumber() throws Exception {
        // The parties step, as "new lawsuit" from the client's details opens it.
        SessionManager.getInstance().startSessionForClientRole(client(), new ClientRole("مدعي", "مستأنف", "طاعن"));
        StepTracker.setCurrentClient(1);
        show("add-litigants.fxml");
        // The first litigant leaves both roles empty. The expected rows below show what the stored
        // roles become in that case.
        addThroughTheForm("شركة النور", "", "");
        addThroughTheForm("محمد سعيد", "مدعي", "مستأنف ضده");
        Label count = node("litigantCountFooter");
        // The footer count must reach 2 before continuing, so both litigant saves are known to
        // have finished.
        assertTrue(waitUntil(() -> "2".equals(count.getText())));
        fire("continueButton");

        type("customCaseTypeField", "مدني");
        Label clientName = node("clientNameDisplay");
        assertEquals("أحمد محمود علي", onFx(clientName::getText));
        type("caseSubjectField", "مطالبة بمبلغ مالي");
        // The first next press comes before any case number is entered, so it is refused with a
        // dialog. The press after typing 1501 is the one that moves on.
        fire("nextButton");
        answer(null);
        type("caseNumberField", "1501");
        fire("nextButton");

        VBox stages = node("stagesContainer");
        Platform.runLater(ScreenDriver.find(stages.getScene().getRoot(), "إضافة درجة تقاضي")::fire);
        fillPrimaryStage("محكمة شمال القاهرة", "1501");
        fire("saveButton");
        // After the stage is saved, a follow-up prompt appears and is passed over with the button
        // of this text.
        answer("تخطي");
        assertTrue(waitUntil(() -> stages.getChildren().size() >= 2));
        fire("nextButton");
        // The last next press saves the lawsuit, and the dialog it opens is answered with
        // answer(null).
        answer(null);

        assertEquals(List.of("1501|مدني|1"), column("SELECT case_number || '|' || case_type || '|' || client_id FROM lawsuits"));
        assertEquals(List.of("PRIMARY|محكمة شمال القاهرة"), column("SELECT stage_type || '|' || court_name FROM litigation_stages"));
        // The litigant rows are ordered by litigant_id, so they follow the order the two litigants
        // were added in.
        assertEquals(List.of("شركة النور|مدعى عليه|غير محدد|غير محدد", "محمد سعيد|مدعي|مستأنف ضده|غير محدد"),
                column("SELECT l.name || '|' || primary_role || '|' || appeal_role || '|' || cassation_role"
                        + " FROM lawsuit_litigant_roles r JOIN litigants l ON l.id = r.litigant_id ORDER BY r.litigant_id"));
    }

    @Test
    void addStageDialogAddsAStageToASavedLawsuit() throws Exception {
        int id = newLawsuit("2202");
        AddStageDialogController dialog = show("add-stage-dialog.fxml");
        boolean[] saved = {false};
        // The dialog needs the lawsuit id and the callback before it saves; the callback sets the
        // flag that the test waits for.
        onFx(() -> { dialog.setLawsuitId(id); dialog.setCompletionCallback(() -> saved[0] = true); return null; });
        fillPrimaryStage("محكمة الجيزة", "99");
        fire("saveButton");
        answer("تخطي");
        assertTrue(waitUntil(() -> saved[0]));
        // Two stages are expected: the primary one made by newLawsuit and the one added here.
        assertEquals(List.of("2"), column("SELECT count(*) FROM litigation_stages WHERE lawsuit_id = " + id));
    }

    @Test
    void editingAStageKeepsItsStoredRolesRatherThanTheDefaultsOfItsType() throws Exception {
        int id = newLawsuit("3303");
        // The roles are written straight into the stage row, so the test can show that editing
        // keeps them rather than putting back the defaults of the stage's type.
        FreshDatabase.exec("UPDATE litigation_stages SET client_role = 'مدعى عليه', opponent_role = 'مدعي' WHERE lawsuit_id = " + id);
        LegalCase stored = new DatabaseFacade().getLitigationStagesByLawsuitId(id).get(0);
        AddStageDialogController dialog = show("add-stage-dialog.fxml");
        boolean[] saved = {false};
        onFx(() -> { dialog.editStage(stored); dialog.setCompletionCallback(() -> saved[0] = true); return null; });
        Button save = node("saveButton");
        // The button's text changes once the dialog is in edit mode. The test waits for that
        // before saving.
        assertTrue(waitUntil(() -> "حفظ التعديلات".equals(save.getText())));
        fire("saveButton");
        assertTrue(waitUntil(() -> saved[0]));
        assertEquals(List.of("مدعى عليه|مدعي"),
                column("SELECT client_role || '|' || opponent_role FROM litigation_stages WHERE lawsuit_id = " + id));
    }

    @Test
    void aStageAddedFromTheDetailsShowsWithTheTaskChosenFromTheSuggestions() throws Exception {
        int id = newLawsuit("4404");
        LawsuitScreensTest.details(id);
        TabPane tabs = node("stagesTabPane");
        int before = onFx(() -> tabs.getTabs().size());
        fire("addStageButton");
        fillPrimaryStage("محكمة الجيزة", "77");
        fire("saveButton");
        // In the suggested-task dialog, every check box except the first is cleared, so only one
        // task is created. The dialog after it is then answered.
        FxDialogs.answer(pane -> pane.lookupAll(".check-box").stream().skip(1)
                .forEach(box -> ((CheckBox) box).setSelected(false)), null);
        FxDialogs.answer(null);
        assertTrue(waitUntil(() -> tabs.getTabs().size() == before + 1));
        // Only the single task left checked is stored for this lawsuit.
        assertEquals(List.of("1"), column("SELECT count(*) FROM administrative_tasks WHERE lawsuit_id = " + id));
    }

    @Test
    void theClientsRolesFromThePartiesStepAreStoredInTheirOwnColumns() throws Exception {
        LegalCase stage = new LegalCase();
        stage.setInstanceLevel(LitigationStage.PRIMARY);
        // setClientWithRoles is used instead of withClient, so the primary and appeal roles go to
        // lawsuit_client_roles.
        int id = new LawsuitBuilder().setClientWithRoles(client(), new ClientRole("مدعي", "مستأنف", "غير محدد"))
                .setBasicDetails("مدني", "مطالبة", "").withCaseNumber("5505", 2025).addLitigationStage(stage).save();
        assertEquals(List.of("مدعي|مستأنف"),
                column("SELECT primary_role || '|' || appeal_role FROM lawsuit_client_roles WHERE lawsuit_id = " + id));
    }

    @Test
    void olderOneFormShowsItsClientButSavesNothingWithoutAStage() throws Exception {
        AddLawsuitController form = show("add-lawsuit.fxml");
        onFx(() -> { form.setClient(client()); return null; });
        Label clientName = node("clientNameDisplay");
        assertEquals("أحمد محمود علي", onFx(clientName::getText));
        // The lawsuit count is taken first so the end of the test can show that no row was added.
        List<String> before = column("SELECT count(*) FROM lawsuits");
        type("courtNameField", "محكمة شمال القاهرة");
        type("customCaseTypeField", "مدني");
        type("caseNumberField", "3303");
        type("caseYearField", "2025");
        fire("saveButton");
        String[] header = new String[1];
        // The header text of the dialog that refuses the save is captured.
        FxDialogs.answer(pane -> header[0] = pane.getHeaderText(), null);
        assertTrue(header[0].contains("درجة تقاضي"), header[0]);
        // With no stage given, the count is unchanged.
        assertEquals(before, column("SELECT count(*) FROM lawsuits"));
    }
}
