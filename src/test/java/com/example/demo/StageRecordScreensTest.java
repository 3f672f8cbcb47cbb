/*
 * The screens that record what happens in a lawsuit stage, driven through their own controllers:
 * sessions and the sessions list, judgments with an awarded fee and the judgments list, execution
 * procedures and their window, police reports and their card, investigations and their list, the
 * tasks list filters, and experts with their card. Results are read back from the database.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.runFx;
import static com.example.demo.FxTestSupport.waitUntil;
import static com.example.demo.ScreenDriver.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.Expert;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.PoliceReport;
import com.example.demo.service.FreshDatabase;
import com.example.demo.utilities.SessionManager;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StageRecordScreensTest {

    /**
     * One facade shared by every test: it stores what forms hand their listeners and reads records
     * back by id.
     */
    private static final DatabaseFacade db = new DatabaseFacade();

    @BeforeAll
    static void setUp() throws Exception {
        // Client 1, lawsuit 1 with case number 900 and its PRIMARY stage 1 are shared by every
        // test; the saved records are expected to land on lawsuit 1 and stage 1.
        FreshDatabase.open();
        FxTestSupport.startToolkit();
        FreshDatabase.exec(
                "INSERT INTO clients(id, name) VALUES(1, 'سالم')",
                "INSERT INTO lawsuits(id, client_id, case_number, case_year, court_name) VALUES(1, 1, '900', 2025, 'محكمة جدة')",
                "INSERT INTO litigation_stages(id, lawsuit_id, stage_type) VALUES(1, 1, 'PRIMARY')");
    }

    @AfterAll
    static void tearDown() throws Exception {
        // The windows are collected into a list before closing, since closing a stage changes the
        // live window list; only stages are closed here.
        runFx(() -> Window.getWindows().stream().toList().forEach(w -> { if (w instanceof Stage s) s.close(); }));
        FreshDatabase.close();
    }

    /** Loads a view in a shown stage (forms look up their window) and returns its loader. */
    private static FXMLLoader show(String fxml) throws Exception {
        // The loader is returned instead of the root so a test reaches both the controller and the
        // nodes.
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(StageRecordScreensTest.class.getResource(fxml));
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setScene(new javafx.scene.Scene(root));
            stage.show();
            return loader;
        });
    }

    private static Parent root(FXMLLoader loader) {
        return (Parent) loader.getRoot();
    }

    private static void type(FXMLLoader l, String id, String text) throws Exception {
        // Sets the text on the FX thread; the field is looked up by fx:id in the loaded root.
        runFx(() -> ((TextInputControl) root(l).lookup("#" + id)).setText(text));
    }

    private static void date(FXMLLoader l, String id, LocalDate date) throws Exception {
        runFx(() -> ((DatePicker) root(l).lookup("#" + id)).setValue(date));
    }

    private static void fire(FXMLLoader l, String id) throws Exception {
        // The handler runs through runFx and the tests read its results right after, so this suits
        // handlers that open no waiting dialog; those go through fireAndDismiss.
        runFx(() -> ((ButtonBase) root(l).lookup("#" + id)).fire());
    }

    /** Fires a button whose handler ends in a message box, then closes the box and returns its text. */
    private static String fireAndDismiss(FXMLLoader l, String id) throws Exception {
        // Fired later so a message box shown with showAndWait does not block this thread.
        Platform.runLater(() -> ((ButtonBase) root(l).lookup("#" + id)).fire());
        assertTrue(waitUntil(() -> messageBox() != null));
        // Presses the box's first button and reads the content text from the pane, still held
        // after the box closes.
        return onFx(() -> {
            DialogPane pane = (DialogPane) messageBox().getScene().getRoot();
            ((Button) pane.lookupButton(pane.getButtonTypes().get(0))).fire();
            return pane.getContentText();
        });
    }

    private static Window messageBox() {
        // The first showing window whose root is a dialog pane, or null when there is none.
        return Window.getWindows().stream()
                .filter(w -> w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
                .findFirst().orElse(null);
    }

    @Test
    void sessionsSavedFromTheFormAppearInTheSessionsList() throws Exception {
        // Two sessions, dated one and two days from today, each through a freshly loaded form.
        for (int i = 1; i <= 2; i++) {
            FXMLLoader form = show("add-judicial-session-form.fxml");
            AddJudicialSessionFormController controller = form.getController();
            runFx(() -> controller.setLawsuitId(1));
            date(form, "sessionDatePicker", LocalDate.now().plusDays(i));
            List<JudicialSession> saved = new ArrayList<>();
            // The form hands the session to this listener rather than storing it; the test stores
            // it with db.addSession for lawsuit 1.
            runFx(() -> controller.setListener(new AddJudicialSessionFormController.SessionFormListener() {
                @Override public void onSave(JudicialSession s) { saved.add(s); }
                @Override public void onCancel() { }
            }));
            fire(form, "saveButton");
            // Each pass has its own list, so the first entry is that pass's session.
            db.addSession(saved.get(0), 1);
        }
        FXMLLoader list = show("sessions-listview.fxml");
        TableView<JudicialSession> table = onFx(() -> (TableView<JudicialSession>) root(list).lookup("#sessionsTable"));
        // Columns 2 to 4 give case number, client name and stage label; the PRIMARY stage is shown
        // as ابتدائي, so both sessions yield the same row.
        assertEquals(List.of("900|سالم|ابتدائي", "900|سالم|ابتدائي"), onFx(() -> {
            List<String> rows = new ArrayList<>();
            for (int r = 0; r < table.getItems().size(); r++) {
                rows.add(table.getColumns().get(2).getCellData(r) + "|" + table.getColumns().get(3).getCellData(r)
                        + "|" + table.getColumns().get(4).getCellData(r));
            }
            return rows;
        }));
        // Both sessions are stored on stage 1, the lawsuit's only stage, though the form was given
        // only the lawsuit id.
        assertEquals(List.of("1", "1"), column("SELECT stage_id FROM judicial_sessions"));
    }

    @Test
    void aJudgmentWithAnAwardedFeeIsSavedByTheFormAndListed() throws Exception {
        // The list is shown first so its controller can be handed to the form, which is expected
        // to refresh it after the save.
        FXMLLoader list = show("judgments-listview.fxml");
        FXMLLoader form = show("add-judgment-form.fxml");
        AddJudgmentController controller = form.getController();
        // The facade's checked exceptions are rethrown unchecked inside this FX callback; disposal
        // index 1 is expected to be stored as DEDUCT, as the last query checks.
        runFx(() -> {
            try {
                controller.setLawsuit(db.getLawsuitById(1));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            controller.setJudgmentsListController(list.getController());
            ((ComboBox<String>) root(form).lookup("#disposalTypeCombo")).getSelectionModel().select(1);
        });
        // A judgment date three days in the past.
        date(form, "judgmentDatePicker", LocalDate.now().minusDays(3));
        type(form, "awardedFeeAmountField", "2500");

        assertEquals("تم إضافة الحكم بنجاح", fireAndDismiss(form, "saveButton"));
        assertTrue(waitUntil(() -> ((TableView<?>) root(list).lookup("#judgmentsTable")).getItems().size() == 1));
        // The judgment carries lawsuit 1, stage 1 and the lawsuit's case number 900.
        assertEquals(List.of("1|1|900"), column("SELECT lawsuit_id || '|' || stage_id || '|' || case_number FROM judgments"));
        // The fee typed as 2500 comes back as the real 2500.0, with the status مستحقة that the
        // test never entered.
        assertEquals(List.of("2500.0|DEDUCT|مستحقة"), column("SELECT amount || '|' || disposal_type || '|' || collection_status FROM awarded_fees"));
    }

    @Test
    void aMeasureSavedFromTheFormShowsInTheLawsuitsExecutionWindow() throws Exception {
        FXMLLoader form = show("add-execution-procedure-form.fxml");
        AddExecutionProcedureFormController controller = form.getController();
        // This listener stores the procedure itself, so the save reaches the database with no
        // later call from the test.
        runFx(() -> {
            // Lawsuit 1 and the measure radio give the stored row MEASURE and stage 1.
            controller.setLawsuitId(1);
            ((RadioButton) root(form).lookup("#typeMeasureRadio")).setSelected(true);
            controller.setListener(new AddExecutionProcedureFormController.ExecutionProcedureFormListener() {
                @Override public void onSave(com.example.demo.model.ExecutionProcedure p) {
                    try {
                        db.addExecutionProcedure(p);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                @Override public void onCancel() { }
            });
        });
        type(form, "procedureTypeField", "إعلان السند");
        date(form, "requestDatePicker", LocalDate.now());
        // The grace period typed as 10 is stored as the number 10.
        type(form, "gracePeriodDaysField", "10");
        fire(form, "saveButton");
        // The query reads every execution procedure; the cancelled-delete test deletes its own
        // rows in finally so this one row is all there is.
        assertEquals(List.of("MEASURE|10|1"), column("SELECT execution_type || '|' || grace_period_days || '|' || stage_id FROM execution_procedures"));

        // The execution window takes its lawsuit from SessionManager under currentLawsuitId, set
        // here before the view loads.
        SessionManager.getInstance().putData("currentLawsuitId", 1);
        FXMLLoader window = show("execution-procedure.fxml");
        assertEquals("1", onFx(() -> ((Label) root(window).lookup("#procedureCountLabel")).getText()));
    }

    @Test
    void aCancelledDeleteOnAnotherCardLeavesTheUpdateOnTheEditedRequest() throws Exception {
        // Lawsuit 2 has two requests, 90 and 91, so an edit on one card and a delete on the other
        // can be told apart.
        FreshDatabase.exec(
                "INSERT INTO lawsuits(id, client_id, case_number, case_year) VALUES(2, 1, '901', 2025)",
                "INSERT INTO execution_procedures(id, lawsuit_id, procedure_type, request_date, status, execution_type) "
                        + "VALUES(90, 2, 'حجز منقولات', '2025-01-01', 'قيد الدراسة', 'REQUEST')",
                "INSERT INTO execution_procedures(id, lawsuit_id, procedure_type, request_date, status, execution_type) "
                        + "VALUES(91, 2, 'منع سفر', '2025-02-01', 'قيد الدراسة', 'REQUEST')");
        try {
            SessionManager.getInstance().putData("currentLawsuitId", 2);
            FXMLLoader window = show("execution-procedure.fxml");
            // The edit starts on procedure 90's card.
            runFx(() -> cardButton(window, "حجز منقولات", ".edit-button").fire());
            Button deleteOther = onFx(() -> cardButton(window, "منع سفر", ".delete-button"));
            // The delete on procedure 91's card is fired later because its confirmation waits for
            // an answer.
            Platform.runLater(deleteOther::fire);
            assertTrue(waitUntil(() -> messageBox() != null));
            // Cancelling the confirmation must keep 91 in the database.
            runFx(() -> {
                DialogPane pane = (DialogPane) messageBox().getScene().getRoot();
                ((Button) pane.lookupButton(javafx.scene.control.ButtonType.CANCEL)).fire();
            });
            // The update then saves the edit on 90; both rows keeping their own types show it
            // reached neither 91 nor a deletion.
            fireAndDismiss(window, "updateButton");
            assertEquals(List.of("90|حجز منقولات", "91|منع سفر"),
                    column("SELECT id || '|' || procedure_type FROM execution_procedures WHERE lawsuit_id = 2 ORDER BY id"));
        } finally {
            // The measure test lists every execution procedure in the database.
            FreshDatabase.exec("DELETE FROM execution_procedures WHERE lawsuit_id = 2");
        }
    }

    /** The button with the given style class on the procedure card that shows the given text. */
    private static Button cardButton(FXMLLoader window, String text, String styleClass) {
        // Scans the cards in order and returns from the first one with a label containing the
        // text; lookup with the style class selector finds the button inside that card.
        for (javafx.scene.Node card : ((javafx.scene.layout.Pane) root(window).lookup("#procedureCardsContainer")).getChildren()) {
            boolean match = card.lookupAll(".label").stream()
                    .anyMatch(n -> ((Label) n).getText() != null && ((Label) n).getText().contains(text));
            if (match) return (Button) card.lookup(styleClass);
        }
        throw new AssertionError("no card for " + text);
    }

    @Test
    void aPoliceReportFromTheFormFillsItsCard() throws Exception {
        FXMLLoader form = show("add-police-report-form.fxml");
        AddPoliceReportFormController controller = form.getController();
        List<PoliceReport> saved = new ArrayList<>();
        runFx(() -> {
            // Lawsuit 1 becomes the report's case_id.
            controller.setLawsuitId(1);
            controller.setListener(new AddPoliceReportFormController.ReportFormListener() {
                @Override public void onSave(PoliceReport r) { saved.add(r); }
                @Override public void onCancel() { }
            });
        });
        type(form, "reportNumberField", "55");
        type(form, "policeStationField", "قسم الشمال");
        fire(form, "saveButton");
        // The form only hands the report over; the test stores it.
        db.addPoliceReport(saved.get(0));
        assertEquals(List.of("1|55|قسم الشمال"), column("SELECT case_id || '|' || report_number || '|' || police_station FROM police_reports"));

        FXMLLoader card = show("police-report-card.fxml");
        PoliceReportCardController cardController = card.getController();
        List<Integer> edited = new ArrayList<>();
        runFx(() -> {
            // Index 4 given to the card is what its edit button reports back.
            cardController.setReport(saved.get(0), 4);
            cardController.setListener(new PoliceReportCardController.ReportActions() {
                @Override public void edit(PoliceReport r, int index) { edited.add(index); }
                @Override public void delete(int index) { }
                @Override public void viewDetails(PoliceReport r) { }
            });
        });
        fire(card, "editButton");
        // The card label shows the number after محضر #.
        assertEquals("محضر #55", onFx(() -> ((Label) root(card).lookup("#reportNumberLabel")).getText()));
        assertEquals(List.of(4), edited);
    }

    @Test
    void anInvestigationFromTheFormIsCountedInTheInvestigationsList() throws Exception {
        FXMLLoader form = show("add-prosecution-investigation-form.fxml");
        AddProsecutionInvestigationFormController controller = form.getController();
        runFx(() -> {
            // Lawsuit 1 becomes the investigation's case_id; the listener stores it through the
            // facade.
            controller.setLawsuitId(1);
            controller.setListener(new AddProsecutionInvestigationFormController.ProsecutionInvestigationListener() {
                @Override public void onSaved(com.example.demo.model.ProsecutionInvestigation inv) {
                    try {
                        db.addProsecutionInvestigation(inv);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                @Override public void onCancelled() { }
            });
        });
        type(form, "policeReportNumberField", "55");
        type(form, "prosecutorNameField", "وكيل النيابة");
        type(form, "prosecutionOfficeField", "نيابة جدة");
        date(form, "investigationDatePicker", LocalDate.now());
        fire(form, "saveButton");

        FXMLLoader list = show("investigations-listview.fxml");
        // The count label is waited for, as the list may fill it after showing; it counts every
        // investigation stored, so other tests must remove theirs.
        assertTrue(waitUntil(() -> "إجمالي التحقيقات: 1".equals(((Label) root(list).lookup("#investigationCountLabel")).getText())));
        assertEquals(List.of("1|وكيل النيابة"), column("SELECT case_id || '|' || prosecutor_name FROM prosecution_investigations"));
    }

    @Test
    void anInvestigationEditedWhileFilteredOutIsUpdatedNotCopied() throws Exception {
        // Investigation 80 on lawsuit 1 with an ongoing status; finally deletes it so the count
        // test sees only its own.
        FreshDatabase.exec("INSERT INTO prosecution_investigations(id, case_id, police_report_number, prosecutor_name, prosecution_office, "
                + "investigation_date, investigation_status) VALUES(80, 1, '81', 'وكيل آخر', 'نيابة مكة', '2025-01-01', 'جاري')");
        try {
            FXMLLoader list = show("investigations-listview.fxml");
            InvestigationSessionsListController controller = list.getController();
            // Waits for the first load before changing the filter.
            assertTrue(waitUntil(() -> ((Label) root(list).lookup("#investigationCountLabel")).getText().startsWith("إجمالي التحقيقات")));
            // The completed filter hides the ongoing investigation, as after its status changed.
            fire(list, "completedButton");
            com.example.demo.model.ProsecutionInvestigation inv = db.getAllProsecutionInvestigations().stream()
                    .filter(i -> i.getId() == 80).findFirst().orElseThrow();
            // Editing opens a form window that waits, so it is started later and the form is then
            // found by its title.
            Platform.runLater(() -> controller.editInvestigation(inv));
            assertTrue(waitUntil(() -> formWindow("تعديل تحقيق النيابة") != null));
            // Saving ends in a message box, closed below by closing its stage instead of pressing
            // a button.
            runFx(() -> ((ButtonBase) formWindow("تعديل تحقيق النيابة").getScene().getRoot().lookup("#saveButton")).fire());
            assertTrue(waitUntil(() -> messageBox() != null));
            runFx(() -> ((Stage) messageBox()).close());
            // One row with this prosecutor means the edit updated investigation 80 instead of
            // inserting a copy.
            assertEquals(List.of("1"), column("SELECT count(*) FROM prosecution_investigations WHERE prosecutor_name = 'وكيل آخر'"));
        } finally {
            // The investigations test counts every investigation in the database.
            FreshDatabase.exec("DELETE FROM prosecution_investigations WHERE prosecutor_name = 'وكيل آخر'");
        }
    }

    private static Window formWindow(String title) {
        return Window.getWindows().stream()
                .filter(w -> w.isShowing() && w instanceof Stage s && title.equals(s.getTitle()))
                .findFirst().orElse(null);
    }

    @Test
    void theTaskFiltersKnowTheStatusesAndPriorityTheTaskFormOffers() throws Exception {
        // Three tasks: completed and normal, new and urgent, in progress and medium, all due far
        // ahead. The completed filter leaves 1, the pending one 2 (new and in progress), and high
        // priority 1 (the urgent task).
        FreshDatabase.exec(
                "INSERT INTO administrative_tasks(lawsuit_id, title, status, priority, due_date) VALUES(1, 'أ', 'مكتمل', 'عادي', '2099-01-01')",
                "INSERT INTO administrative_tasks(lawsuit_id, title, status, priority, due_date) VALUES(1, 'ب', 'جديد', 'عاجل', '2099-01-01')",
                "INSERT INTO administrative_tasks(lawsuit_id, title, status, priority, due_date) VALUES(1, 'ج', 'قيد التنفيذ', 'متوسط', '2099-01-01')");
        FXMLLoader list = show("administrative-tasks-listview.fxml");
        Label count = onFx(() -> (Label) root(list).lookup("#taskCountLabel"));
        // The total of 3 needs no other tasks in the database, which is why the edit test deletes
        // its task.
        assertTrue(waitUntil(() -> count.getText().startsWith("إجمالي المهام: 3")));
        fire(list, "completedButton");
        assertTrue(waitUntil(() -> count.getText().contains("المعروضة: 1")));
        fire(list, "pendingButton");
        assertTrue(waitUntil(() -> count.getText().contains("المعروضة: 2")));
        fire(list, "highPriorityButton");
        assertTrue(waitUntil(() -> count.getText().contains("المعروضة: 1")));
    }

    @Test
    void aTaskEditedInTheFormKeepsItsLargeExpensesAndItsLawyer() throws Exception {
        // Lawyer 40, and task 70 on stage 1 with expenses of 12000000, assigned to that lawyer.
        FreshDatabase.exec(
                "INSERT INTO lawyers(id, name, created_date) VALUES(40, 'محامي المهمة', 0)",
                "INSERT INTO administrative_tasks(id, lawsuit_id, stage_id, title, status, priority, due_date, expenses, assigned_lawyer_id) "
                        + "VALUES(70, 1, 1, 'مراجعة', 'جديد', 'عادي', '2099-01-01', 12000000, 40)");
        // The stored task is read back through the facade and loaded into the form unchanged.
        com.example.demo.model.AdministrativeTask task = db.getAdministrativeTaskById(70);
        FXMLLoader form = show("add-administrative-task-form.fxml");
        AddAdministrativeTaskFormController controller = form.getController();
        runFx(() -> {
            controller.setTask(task);
            controller.setListener(new AddAdministrativeTaskFormController.TaskFormListener() {
                @Override public void onSaved(com.example.demo.model.AdministrativeTask t) {
                    try {
                        db.updateAdministrativeTask(t);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
                @Override public void onCancelled() { }
            });
        });
        // Saving without touching any field sends the task to the listener, which updates it
        // through the facade.
        fire(form, "saveButton");
        try {
            // Expenses come back as the real 12000000.0 and the lawyer as 40; ifnull would show -
            // had the lawyer been cleared.
            assertEquals(List.of("12000000.0|40"),
                    column("SELECT expenses || '|' || ifnull(assigned_lawyer_id, '-') FROM administrative_tasks WHERE id = 70"));
        } finally {
            // The tasks list test counts every task in the database.
            FreshDatabase.exec("DELETE FROM administrative_tasks WHERE id = 70");
        }
    }

    @Test
    void anExpertFromTheFormIsShownOnItsCardWhoseButtonsReportItsIndex() throws Exception {
        FXMLLoader form = show("add-expert-form.fxml");
        AddExpertFormController controller = form.getController();
        List<Expert> saved = new ArrayList<>();
        runFx(() -> {
            // Lawsuit 1 becomes the expert's case_id.
            controller.setLawsuitId(1);
            controller.setListener(new AddExpertFormController.FormListener() {
                @Override public void onSave(Expert e) { saved.add(e); }
                @Override public void onCancel() { }
            });
        });
        type(form, "nameField", "خبير المحاسبة");
        fire(form, "saveButton");
        // The test stores the expert handed over; the row is expected on stage 1 though the form
        // was given only the lawsuit id.
        db.addExpert(saved.get(0));
        assertEquals(List.of("1|1|خبير المحاسبة"), column("SELECT case_id || '|' || stage_id || '|' || name FROM experts"));

        FXMLLoader card = show("expert-card.fxml");
        ExpertCardController cardController = card.getController();
        List<String> events = new ArrayList<>();
        runFx(() -> {
            // The card gets index 2, which both buttons report back.
            cardController.setExpert(saved.get(0), 2);
            cardController.setListener(new ExpertCardController.ExpertCardListener() {
                @Override public void onEdit(Expert e, int index) { events.add("edit " + e.getName() + " " + index); }
                @Override public void onDelete(int index) { events.add("delete " + index); }
            });
        });
        fire(card, "editButton");
        fire(card, "deleteButton");
        // Edit passes the expert and its index, delete only the index, in the order they were
        // fired.
        assertEquals(List.of("edit خبير المحاسبة 2", "delete 2"), events);
    }

    @Test
    void aCancelledExpertEditWithAnInvalidFeeLeavesTheHostsExpertUnchanged() throws Exception {
        // An expert built in memory with id, lawsuit, stage and the name the last assertion
        // checks.
        Expert expert = new Expert();
        expert.setId(7);
        expert.setCaseId(1);
        expert.setStageId(1);
        expert.setName("خبير قديم");
        FXMLLoader form = show("add-expert-form.fxml");
        AddExpertFormController controller = form.getController();
        List<String> events = new ArrayList<>();
        runFx(() -> {
            controller.setExpert(expert);
            controller.setListener(new AddExpertFormController.FormListener() {
                @Override public void onSave(Expert e) { events.add("save"); }
                @Override public void onCancel() { events.add("cancel"); }
            });
        });
        type(form, "nameField", "خبير جديد");
        // The fee abc is not a number, so saving is refused with the message below.
        type(form, "estimatedFeesField", "abc");
        assertEquals("الأتعاب التقديرية غير صالحة — أدخل رقماً صحيحاً أو اترك الحقل فارغاً.", fireAndDismiss(form, "saveButton"));
        // The cancel button is found by its text anywhere in the form and fired directly.
        runFx(() -> ScreenDriver.find(root(form), "إلغاء").fire());
        // Only the cancel reached the listener; the refused save sent nothing.
        assertEquals(List.of("cancel"), events);
        // The expert handed to the form still has its old name, so the typed name never reached
        // it.
        assertEquals("خبير قديم", expert.getName());
    }
}
