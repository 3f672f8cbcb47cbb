/*
 * Lawsuit screens: the list finds a lawsuit and opens its details; the details show the stage tabs,
 * the summary and timeline tabs and an alert for today's session; the edit form saves and the
 * details delete a lawsuit; a judgment added from the details keeps its awarded fee and one edited
 * there is updated; a judgment and a task added on an appeal stage's tab go to that stage; a stage
 * is promoted to appeal; the archive dialog archives a lawsuit that the archive screen then lists,
 * and refuses one with money left in its trust fund; the task list picks its lawsuit with the
 * lawsuit picker or saves a task for a client alone.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static com.example.demo.ScreenDriver.answer;
import static com.example.demo.ScreenDriver.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.impl.LawyerDaoImpl;
import com.example.demo.model.Client;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Judgment;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.User;
import com.example.demo.service.FreshDatabase;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.LawyerAuth;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each test makes its own lawsuits under a distinct case number and then queries by the id it gets
 * back. The database is opened once for the whole class in setUp.
 */
class LawsuitScreensTest {

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FxTestSupport.startToolkit();
        // Every lawsuit built by newLawsuit and every picker step in the task tests refers to this
        // client, id 1.
        FreshDatabase.exec("INSERT INTO clients(id, name, phone) VALUES (1, 'أحمد محمود علي', '0100')");
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Closing the windows after each test matters because node() searches every showing
        // window. A stale window from an earlier test could otherwise answer a lookup by a shared
        // id such as saveButton or titleField.
        ScreenDriver.closeAll();
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    /** A lawsuit of client 1 with one primary stage, saved by LawsuitBuilder as the wizard does. */
    static int newLawsuit(String caseNumber) throws Exception {
        // This in-memory client only has to carry the id and name of the row inserted in setUp.
        // The builder links the lawsuit to that existing row.
        Client client = new Client();
        client.setId(1);
        client.setName("أحمد محمود علي");
        LegalCase stage = new LegalCase();
        stage.setInstanceLevel(LitigationStage.PRIMARY);
        stage.setCourtName("محكمة شمال القاهرة");
        stage.setCaseNumber(caseNumber);
        LawsuitBuilder builder = new LawsuitBuilder().withClient(client, "مدعي")
                .setBasicDetails("مدني", "مطالبة مالية", "").withCaseNumber(caseNumber, 2025);
        builder.addLitigationStage(stage);
        // save() returns the new lawsuit's id. The tests use it in their WHERE clauses and pass it
        // to details().
        return builder.save();
    }

    /** Loads a view into a shown stage and returns its controller. */
    static <T> T show(String fxml) throws Exception {
        // The loader, stage and scene are all made inside onFx, because JavaFX requires a Stage to
        // be built on the FX application thread. onFx hands the controller back to the test
        // thread.
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(LawsuitScreensTest.class.getResource(fxml));
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 1200, 800));
            stage.show();
            // The controller exists only after load() has run, so it is read last.
            return loader.getController();
        });
    }

    /** The node with this fx:id in the newest shown window that has one. */
    @SuppressWarnings("unchecked")
    static <T extends Node> T node(String id) throws Exception {
        // A one-element array lets the polling lambda hand the found node out, since a lambda
        // cannot assign a local variable.
        Node[] found = new Node[1];
        assertTrue(waitUntil(() -> {
            List<Window> windows = new ArrayList<>(Window.getWindows());
            // The window list is copied and reversed so that windows added later are searched
            // first. A field in a dialog therefore wins over a field with the same id in the
            // window beneath it, as with saveButton in the details and the judgment form.
            java.util.Collections.reverse(windows);
            for (Window w : windows) {
                // lookup returns the first match in that scene graph. The assignment inside the
                // condition stores it for the return below.
                if (w.isShowing() && w.getScene() != null && (found[0] = w.getScene().getRoot().lookup("#" + id)) != null) {
                    return true;
                }
            }
            return false;
        }), "no node " + id);
        return (T) found[0];
    }

    static void type(String id, String text) throws Exception {
        TextInputControl field = node(id);
        // The text is set on the FX thread, and the test waits for that, so the next step sees the
        // field already filled.
        onFx(() -> { field.setText(text); return null; });
    }

    static void fire(String id) throws Exception {
        Button button = node(id);
        // fire is queued with runLater instead of onFx so the test thread does not wait for the
        // handler. If the handler opens a blocking dialog, the test thread stays free to answer
        // it.
        Platform.runLater(button::fire);
    }

    static LawsuitDetailsController details(int lawsuitId) throws Exception {
        // details() needs a shown view and then a separate loadLawsuitDetails call; loading the
        // FXML alone shows no lawsuit.
        LawsuitDetailsController controller = show("lawsuit-details-view.fxml");
        onFx(() -> { controller.loadLawsuitDetails(lawsuitId); return null; });
        TabPane tabs = node("stagesTabPane");
        // Three tabs is the minimum for a lawsuit with one stage: that stage's tab plus the
        // summary tab and the timeline tab that the details test checks for.
        assertTrue(waitUntil(() -> tabs.getTabs().size() >= 3));
        return controller;
    }

    @Test
    void listFiltersAndOpensDetails() throws Exception {
        newLawsuit("1501");
        // Two lawsuits are created so the search filter has something to drop. The wait below asks
        // for at least two because other tests may already have added more.
        newLawsuit("2202");
        show("lawsuits-listview.fxml");
        ListView<Lawsuit> list = node("lawsuitListView");
        assertTrue(waitUntil(() -> list.getItems().size() >= 2));
        type("searchField", "2202");
        assertTrue(waitUntil(() -> list.getItems().size() == 1));
        // Selecting the only remaining row opens the details view. Its titleLabel is then expected
        // to show the case number 2202.
        onFx(() -> { list.getSelectionModel().select(0); return null; });
        Label title = node("titleLabel");
        assertTrue(waitUntil(() -> title.getText() != null && title.getText().contains("2202")));
    }

    @Test
    void detailsShowStageTabsTimelineAndTodaysSessionAlert() throws Exception {
        int id = newLawsuit("3303");
        JudicialSession today = new JudicialSession();
        // The session is tied to the lawsuit's first stage, the primary stage that newLawsuit
        // creates.
        today.setStageId(new DatabaseFacade().getLitigationStagesByLawsuitId(id).get(0).getId());
        // A session dated today is what the alert checked at the end of this test should report.
        today.setSessionDate(LocalDate.now());
        new DatabaseFacade().addSession(today, id);
        details(id);
        TabPane tabs = node("stagesTabPane");
        // The tab texts are read on the FX thread and copied into a plain list, so the asserts run
        // off that thread.
        List<String> names = onFx(() -> tabs.getTabs().stream().map(Tab::getText).toList());
        // The first tab is the stage tab, and its title carries the stage's case number.
        assertTrue(names.get(0).contains("3303"), names.toString());
        assertTrue(names.contains("ملخص القضية") && names.contains("تسلسل الأحداث"), names.toString());
        VBox content = node("contentContainer");
        assertTrue(waitUntil(() -> content.lookup("#alertsContainer") != null));
    }

    @Test
    void editSavesAndDetailsDeleteTheLawsuit() throws Exception {
        int id = newLawsuit("4404");
        details(id);
        fire("editLawsuitButton");
        // Waiting for the edit form's root ensures the caseSubjectField typed next belongs to the
        // form, not to the details behind it.
        node("editLawsuitFormRoot");
        type("caseSubjectField", "مطالبة وتعويض");
        fire("saveButton");
        // The save is checked in the database itself, polling until the new subject shows up.
        assertTrue(waitUntil(() -> List.of("مطالبة وتعويض").equals(
                column("SELECT case_subject FROM lawsuits WHERE id = " + id))));
        // The windows are closed here so that the details reopened below are built while the admin
        // user is the current lawyer.
        ScreenDriver.closeAll();

        // For the delete half, a new active user with the ADMIN role is added and made the current
        // lawyer.
        User admin = new User();
        admin.setName("مدير المكتب");
        admin.setRole("ADMIN");
        admin.setActive(true);
        LawyerDaoImpl.getInstance().addLawyer(admin);
        LawyerAuth.setCurrentLawyer(admin);
        details(id);
        javafx.scene.control.MenuButton more = node("moreMenuButton");
        // The delete action is taken by its position, as the second item of the more menu.
        MenuItem delete = onFx(() -> more.getItems().get(1));
        Platform.runLater(delete::fire);
        // The first confirmation is answered with the button that has this text, and the dialog
        // after it with answer(null).
        answer("حذف نهائي");
        answer(null);
        assertTrue(waitUntil(() -> column("SELECT id FROM lawsuits WHERE id = " + id).isEmpty()));
        // Besides removing the row, the delete must write exactly one audit_log entry with action
        // LAWSUIT_DELETE for this lawsuit.
        assertEquals(List.of("1"), column("SELECT count(*) FROM audit_log WHERE action = 'LAWSUIT_DELETE' AND entity_id = " + id));
    }

    @Test
    void closingTheArchiveOrDeletePromptStopsTheDelete() throws Exception {
        int id = newLawsuit("4405");
        details(id);
        javafx.scene.control.MenuButton more = node("moreMenuButton");
        MenuItem delete = onFx(() -> more.getItems().get(1));
        Platform.runLater(delete::fire);
        Window[] prompt = new Window[1];
        assertTrue(waitUntil(() -> (prompt[0] = dialogWindow()) != null));
        // Sending WINDOW_CLOSE_REQUEST to the prompt has the same effect as pressing its close
        // box, rather than choosing one of its buttons.
        onFx(() -> { prompt[0].fireEvent(new WindowEvent(prompt[0], WindowEvent.WINDOW_CLOSE_REQUEST)); return null; });
        // For about a second (10 checks, 100 ms apart) no dialog may appear. That shows closing
        // the prompt did not lead on to a further confirmation.
        for (int i = 0; i < 10; i++) {
            assertNull(onFx(LawsuitScreensTest::dialogWindow));
            Thread.sleep(100);
        }
        // The lawsuit row is still present after the prompt was closed.
        assertEquals(List.of(String.valueOf(id)), column("SELECT id FROM lawsuits WHERE id = " + id));
    }

    private static Window dialogWindow() {
        // The check works on a copy of the window list. A window counts as a dialog when its scene
        // root is a DialogPane.
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane) return w;
        }
        return null;
    }

    @Test
    void promotionAddsAnAppealStage() throws Exception {
        int id = newLawsuit("5505");
        Lawsuit lawsuit = new DatabaseFacade().getLawsuitById(id);
        LegalCase primary = new DatabaseFacade().getLitigationStagesByLawsuitId(id).get(0);
        StagePromotionDialogController dialog = show("stage-promotion-dialog.fxml");
        // The callback receives the id of the stage the promotion creates. It is kept in an array
        // so the lambda can set it.
        int[] promoted = {0};
        onFx(() -> { dialog.setContext(lawsuit, primary, null, stageId -> promoted[0] = stageId); return null; });
        ComboBox<LitigationStage> target = node("targetStageCombo");
        onFx(() -> { target.setValue(LitigationStage.APPEAL); return null; });
        type("courtNameField", "محكمة استئناف القاهرة");
        type("caseNumberField", "66");
        type("caseYearField", "2026");
        fire("promoteButton");
        assertTrue(waitUntil(() -> promoted[0] > 0));
        // The new stage is stored with stage_type APPEAL, the target chosen in the combo.
        assertEquals(List.of("APPEAL"), column("SELECT stage_type FROM litigation_stages WHERE id = " + promoted[0]));
    }

    @Test
    void archiveDialogArchivesAndArchiveScreenListsIt() throws Exception {
        int id = newLawsuit("6606");
        ArchiveCaseDialogController dialog = show("archive-case-dialog.fxml");
        Lawsuit lawsuit = new DatabaseFacade().getLawsuitById(id);
        boolean[] done = {false};
        onFx(() -> { dialog.setCase(lawsuit, () -> done[0] = true); return null; });
        Button archive = node("archiveButton");
        // The button becomes usable only once the dialog has checked the case. This lawsuit has no
        // trust fund, so nothing blocks it.
        assertTrue(waitUntil(() -> !archive.isDisabled()));
        type("reasonArea", "انتهت صلحاً");
        fire("archiveButton");
        assertTrue(waitUntil(() -> done[0]));
        // Both columns are read in one query, joined by '|'. The status must be ARCHIVED and the
        // notes must be the reason typed.
        assertEquals(List.of("ARCHIVED|انتهت صلحاً"),
                column("SELECT lifecycle_status || '|' || archive_notes FROM lawsuits WHERE id = " + id));

        show("lawsuit-archive.fxml");
        VBox cards = node("archiveContainer");
        // Exactly one card is expected, since this is the only test in the class that archives a
        // lawsuit.
        assertTrue(waitUntil(() -> cards.getChildren().size() == 1));
    }

    @Test
    void archiveIsRefusedWhileTheTrustFundHoldsMoney() throws Exception {
        int id = newLawsuit("7707");
        // The fund still holds 400 of its initial 1000, and money left in it is what blocks
        // archiving.
        FreshDatabase.exec("INSERT INTO expense_trust_funds(record_type, lawsuit_id, client_id, initial_amount, remaining_amount) "
                + "VALUES ('LAWSUIT', " + id + ", 1, 1000, 400)");
        ArchiveCaseDialogController dialog = show("archive-case-dialog.fxml");
        Lawsuit lawsuit = new DatabaseFacade().getLawsuitById(id);
        onFx(() -> { dialog.setCase(lawsuit, () -> { }); return null; });
        VBox checklist = node("checklistContainer");
        // The test waits for the checklist to be filled, so the button's disabled state is read
        // after the checks have run rather than before.
        assertTrue(waitUntil(() -> !checklist.getChildren().isEmpty()));
        Button archive = node("archiveButton");
        assertTrue(onFx(archive::isDisabled));
        // Every checklist child is cast to Label. The trust fund line has to start with the ⛔
        // marker.
        assertTrue(onFx(() -> checklist.getChildren().stream().anyMatch(n -> ((Label) n).getText().contains("أمانة المصروفات")
                && ((Label) n).getText().startsWith("⛔"))));
    }

    @Test
    void aJudgmentAddedFromTheDetailsKeepsItsAwardedFee() throws Exception {
        int id = newLawsuit("9901");
        details(id);
        VBox content = node("contentContainer");
        // The judgment button is found by its text once the stage content has been built. It is
        // looked up again in runLater because the waited-for node is not kept.
        assertTrue(waitUntil(() -> ScreenDriver.find(content, "حكم") != null));
        Platform.runLater(ScreenDriver.find(content, "حكم")::fire);
        DatePicker date = node("judgmentDatePicker");
        onFx(() -> { date.setValue(LocalDate.now().minusDays(2)); return null; });
        type("awardedFeeAmountField", "5000");
        fire("saveButton");
        // The fee of 5000 comes back as the text 5000.0 in the amount column. Its disposal_type is
        // OFFICE even though the test sets none.
        assertTrue(waitUntil(() -> List.of("5000.0|OFFICE").equals(
                column("SELECT amount || '|' || disposal_type FROM awarded_fees WHERE lawsuit_id = " + id))));
    }

    @Test
    void aJudgmentAndATaskAddedOnTheAppealTabGoToTheAppealStage() throws Exception {
        int id = newLawsuit("9903");
        // The appeal stage is inserted straight into the table. It comes after the primary stage,
        // so it sits at tab index 1, and MAX(id) is its id.
        FreshDatabase.exec("INSERT INTO litigation_stages(lawsuit_id, stage_type, case_number) VALUES (" + id + ", 'APPEAL', '77')");
        String appeal = column("SELECT MAX(id) FROM litigation_stages WHERE lawsuit_id = " + id).get(0);
        details(id);
        TabPane tabs = node("stagesTabPane");
        // Selecting tab 1 puts the appeal stage's content into stageHost. Its buttons are searched
        // for there rather than in the whole window.
        onFx(() -> { tabs.getSelectionModel().select(1); return null; });
        VBox host = node("stageHost");
        assertTrue(waitUntil(() -> ScreenDriver.find(host, "حكم") != null));
        Platform.runLater(ScreenDriver.find(host, "حكم")::fire);
        DatePicker date = node("judgmentDatePicker");
        onFx(() -> { date.setValue(LocalDate.now().minusDays(2)); return null; });
        fire("saveButton");
        assertTrue(waitUntil(() -> List.of(appeal).equals(column("SELECT stage_id FROM judgments WHERE lawsuit_id = " + id))));
        // Once saved, the stage view must redraw with a judgments section title.
        assertTrue(waitUntil(() -> host.lookupAll(".ld-section-title").stream().anyMatch(l -> "الأحكام القضائية".equals(((Label) l).getText()))));

        // The task button is in the same appeal stage host, so the task should be saved under that
        // stage as well.
        Platform.runLater(ScreenDriver.find(host, "مهمة")::fire);
        type("titleField", "مذكرة الاستئناف");
        DatePicker due = node("dueDatePicker");
        onFx(() -> { due.setValue(LocalDate.now().plusDays(3)); return null; });
        fire("saveButton");
        assertTrue(waitUntil(() -> List.of(appeal).equals(column("SELECT stage_id FROM administrative_tasks WHERE lawsuit_id = " + id))));
        assertTrue(waitUntil(() -> host.lookupAll(".ld-section-title").stream().anyMatch(l -> "المهام الإدارية".equals(((Label) l).getText()))));
    }

    @Test
    void editingAJudgmentFromTheDetailsUpdatesIt() throws Exception {
        int id = newLawsuit("9902");
        Judgment judgment = new Judgment();
        judgment.setLawsuitId(id);
        // The judgment is seeded on the primary stage, dated five days back, before the details
        // open, so the details show it with an edit button.
        judgment.setStageId(new DatabaseFacade().getLitigationStagesByLawsuitId(id).get(0).getId());
        judgment.setDecisionDate(LocalDate.now().minusDays(5));
        new DatabaseFacade().addJudgment(judgment);
        details(id);
        VBox content = node("contentContainer");
        Button[] edit = new Button[1];
        // Of the .action-btn-edit buttons, the one whose tooltip names judgment editing is picked.
        // The wait repeats until the details have drawn it.
        assertTrue(waitUntil(() -> (edit[0] = (Button) content.lookupAll(".action-btn-edit").stream()
                .filter(b -> ((Button) b).getTooltip() != null && "تعديل الحكم".equals(((Button) b).getTooltip().getText()))
                .findFirst().orElse(null)) != null));
        Platform.runLater(edit[0]::fire);
        type("verdictTextArea", "رفض الدعوى");
        fire("saveButton");
        assertTrue(waitUntil(() -> List.of("رفض الدعوى").equals(
                column("SELECT verdict_text FROM judgments WHERE lawsuit_id = " + id))));
    }

    @Test
    void aTaskForAClientAloneIsSaved() throws Exception {
        show("administrative-tasks-listview.fxml");
        // The add action first opens the lawsuit picker. Cancelling it leads to a list dialog,
        // where the first entry is selected and the button with this text is pressed.
        fire("addTaskButton");
        fire("cancelBtn");
        FxDialogs.answer(pane -> ((ListView<?>) pane.lookup(".list-view")).getSelectionModel().select(0), "اختيار");
        type("titleField", "مراجعة عقد الموكل");
        DatePicker due = node("dueDatePicker");
        onFx(() -> { due.setValue(LocalDate.now().plusDays(3)); return null; });
        fire("saveButton");
        // The expected 1| means client_id 1 with a NULL lawsuit_id, which IFNULL turns into an
        // empty string.
        assertTrue(waitUntil(() -> List.of("1|").equals(
                column("SELECT client_id || '|' || IFNULL(lawsuit_id, '') FROM administrative_tasks WHERE title = 'مراجعة عقد الموكل'"))));
    }

    @Test
    void taskListPicksTheLawsuitWithThePicker() throws Exception {
        int id = newLawsuit("8808");
        show("administrative-tasks-listview.fxml");
        fire("addTaskButton");
        TableView<Lawsuit> table = node("lawsuitsTable");
        type("searchField", "8808");
        // The picker's search narrows its table to the single lawsuit with case number 8808. That
        // row is then selected and confirmed with selectBtn.
        assertTrue(waitUntil(() -> table.getItems().size() == 1));
        onFx(() -> { table.getSelectionModel().select(0); return null; });
        fire("selectBtn");
        type("titleField", "تجهيز مذكرة دفاع");
        DatePicker due = node("dueDatePicker");
        onFx(() -> { due.setValue(LocalDate.now().plusDays(3)); return null; });
        fire("saveButton");
        // The saved task is linked to the lawsuit chosen in the picker.
        assertTrue(waitUntil(() -> List.of(String.valueOf(id)).equals(
                column("SELECT lawsuit_id FROM administrative_tasks WHERE title = 'تجهيز مذكرة دفاع'"))));
    }
}
