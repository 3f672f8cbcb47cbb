/*
 * Controller of judgments-listview.fxml: every judgment in one table, read through
 * JudgmentListService's snapshot (stage names and attachment counts come with it). Adding picks a
 * lawsuit first and opens add-judgment-form.fxml, which saves by itself and calls refreshJudgments;
 * editing opens the same form with a listener that updates through JudgmentService; deleting asks
 * first. The back button returns to main-view.fxml.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.JudgmentListDao;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudgmentCollection;
import com.example.demo.service.JudgmentListService;
import com.example.demo.service.JudgmentService;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.StageLayout;
import com.example.demo.utilities.ThemeManager;

import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JudgmentsListController {

    private static final Logger logger = LoggerFactory.getLogger(JudgmentsListController.class);

    @FXML private Button backButton;
    @FXML private Label judgmentCountLabel;
    @FXML private TableView<Judgment> judgmentsTable;
    @FXML private TableColumn<Judgment, String> caseNumberColumn;
    @FXML private TableColumn<Judgment, String> clientColumn;
    @FXML private TableColumn<Judgment, String> stageColumn;
    @FXML private TableColumn<Judgment, String> typeColumn;
    @FXML private TableColumn<Judgment, String> dateColumn;
    @FXML private TableColumn<Judgment, String> appealDeadlineColumn;
    @FXML private TableColumn<Judgment, String> attachmentsColumn;

    /**
     * The stage and attachments columns read this snapshot whenever a cell value is computed, so
     * it must always belong to the same load as the table's items. It starts as an empty
     * collection and is replaced only by refreshJudgments.
     */
    private final JudgmentListService listService = new JudgmentListService();
    private final JudgmentService judgmentService = new JudgmentService();
    private JudgmentCollection snapshot = new JudgmentCollection(null, null, null);

    @FXML
    private void initialize() {
        caseNumberColumn.setCellValueFactory(d -> new SimpleStringProperty(orDash(d.getValue().getCaseNumber())));
        clientColumn.setCellValueFactory(d -> new SimpleStringProperty(orDash(d.getValue().getClientName())));
        // The stage label is not stored on the judgment; it is looked up in the current snapshot
        // by the judgment's stage id.
        stageColumn.setCellValueFactory(d -> new SimpleStringProperty(snapshot.getLabel(d.getValue().getStageId())));
        typeColumn.setCellValueFactory(d -> new SimpleStringProperty(orDash(d.getValue().getJudgmentType())));
        dateColumn.setCellValueFactory(d -> new SimpleStringProperty(dateText(d.getValue().getDecisionDate())));
        appealDeadlineColumn.setCellValueFactory(d -> new SimpleStringProperty(dateText(d.getValue().getAppealDeadline())));
        // The attachment count is looked up in the snapshot by judgment id and shown as plain
        // text.
        attachmentsColumn.setCellValueFactory(d -> new SimpleStringProperty(String.valueOf(snapshot.getCount(d.getValue().getId()))));
        // A double-click on a filled row opens the same edit path as the edit button. The isEmpty
        // check skips the blank rows that fill the rest of the table, which have no item.
        judgmentsTable.setRowFactory(t -> {
            TableRow<Judgment> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) editJudgment(row.getItem());
            });
            return row;
        });
        // Runs after every cell value factory is set, so the first rows are drawn with all their
        // columns.
        refreshJudgments();
    }

    /** يعيد تحميل الأحكام من قاعدة البيانات؛ يستدعيه نموذج الحكم بعد الحفظ. */
    public void refreshJudgments() {
        try {
            // The snapshot is replaced before the items are reset, so the stage and attachment
            // cells of the new rows read the new snapshot. If the load throws, neither line runs
            // and the table keeps its previous rows and snapshot.
            snapshot = listService.loadJudgmentSnapshot();
            judgmentsTable.getItems().setAll(snapshot.getJudgments());
            judgmentCountLabel.setText("عدد الأحكام: " + snapshot.getJudgments().size());
        } catch (Exception e) {
            logger.error("Error loading judgments", e);
            Dialogs.showError("خطأ", "فشل تحميل الأحكام: " + e.getMessage());
        }
    }

    @FXML
    private void handleAddJudgment() {
        try {
            // A judgment is always opened against a lawsuit, so with no lawsuits the form is never
            // shown.
            List<JudgmentListDao.LawsuitPickerRow> rows = listService.loadLawsuitPickerRows();
            if (rows.isEmpty()) {
                Dialogs.showWarning("لا توجد قضايا", "أضف قضية أولاً ثم سجّل الحكم عليها.");
                return;
            }
            // The default choice is null, so nothing is preselected. Each row is wrapped in a
            // PickerChoice only for its toString label.
            ChoiceDialog<PickerChoice> picker = new ChoiceDialog<>(null, rows.stream().map(PickerChoice::new).toList());
            picker.setTitle("اختيار القضية");
            picker.setHeaderText("اختر القضية التي صدر فيها الحكم");
            Optional<PickerChoice> chosen = picker.showAndWait();
            // Cancelling, or pressing OK with nothing picked, returns without opening the form.
            if (chosen.isEmpty() || chosen.get() == null) return;
            // A null judgment makes openJudgmentForm treat this as a new judgment for the chosen
            // lawsuit id.
            openJudgmentForm(chosen.get().row.getId(), null);
        } catch (Exception e) {
            logger.error("Error opening judgment form", e);
            Dialogs.showError("خطأ", "فشل فتح نموذج الحكم: " + e.getMessage());
        }
    }

    @FXML
    private void handleEditJudgment() {
        Judgment selected = judgmentsTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            Dialogs.showWarning("تنبيه", "اختر حكماً من الجدول أولاً.");
            return;
        }
        editJudgment(selected);
    }

    @FXML
    private void handleDeleteJudgment() {
        Judgment selected = judgmentsTable.getSelectionModel().getSelectedItem();
        if (selected == null) {
            Dialogs.showWarning("تنبيه", "اختر حكماً من الجدول أولاً.");
            return;
        }
        // The table is reloaded after a confirmed delete whether or not the delete succeeded, so
        // it shows what the database holds either way.
        if (Dialogs.showConfirmation("تأكيد الحذف", "هل أنت متأكد من حذف الحكم المحدد؟")) {
            if (!judgmentService.deleteJudgment(selected.getId())) {
                Dialogs.showError("خطأ", "فشل حذف الحكم");
            }
            refreshJudgments();
        }
    }

    /**
     * Shared by the double-click handler and handleEditJudgment. Failures to load or show the form
     * are logged and shown here, because openJudgmentForm throws them on.
     */
    private void editJudgment(Judgment judgment) {
        try {
            openJudgmentForm(judgment.getLawsuitId(), judgment);
        } catch (Exception e) {
            logger.error("Error opening judgment form", e);
            Dialogs.showError("خطأ", "فشل فتح نموذج الحكم: " + e.getMessage());
        }
    }

    /**
     * A new judgment is saved by the form itself, which then calls refreshJudgments; an edited one
     * comes back through the listener and is updated here.
     */
    private void openJudgmentForm(int lawsuitId, Judgment judgment) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("add-judgment-form.fxml"));
        Parent root = loader.load();
        AddJudgmentController form = loader.getController();
        form.setJudgmentsListController(this);
        if (judgment == null) {
            // A new judgment needs its lawsuit, which is read fresh by id; an edited judgment is
            // handed to the form as it is.
            form.setLawsuit(new DatabaseFacade().getLawsuitById(lawsuitId));
        } else {
            form.setJudgment(judgment);
        }
        // The title and the 720 by 700 size come from the same null check that chose between add
        // and edit.
        Stage stage = StageLayout.showStage(root, judgmentsTable.getScene().getWindow(),
                judgment == null ? "إضافة حكم" : "تعديل حكم", 720, 700);
        // The listener is only attached for edits and only after showStage returns, because it
        // needs the stage reference to close the window.
        if (judgment != null) {
            form.setListener(new AddJudgmentController.JudgmentSaveListener() {
                @Override
                public void onJudgmentSaved(Judgment saved) {
                    // Attachments are saved only after the update succeeds, and only then is the
                    // window closed and the list reloaded. On failure the form stays open with its
                    // data, so the user can try again.
                    if (judgmentService.updateJudgment(saved)) {
                        form.saveAttachments(saved);
                        stage.close();
                        refreshJudgments();
                    } else {
                        Dialogs.showError("خطأ", "فشل تحديث الحكم");
                    }
                }

                @Override
                public void onCancelled() {
                    stage.close();
                }
            });
        }
    }

    /**
     * Replaces the scene in the same window rather than opening a new one. A failure is only
     * logged and the user stays on this screen.
     */
    @FXML
    private void handleBack() {
        try {
            Stage stage = (Stage) backButton.getScene().getWindow();
            Scene scene = new Scene(FXMLLoader.load(getClass().getResource("main-view.fxml")));
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            StageLayout.maximize(stage);
        } catch (Exception e) {
            logger.error("Error returning to main view", e);
        }
    }

    /**
     * Null, empty and whitespace-only text all become "-", so blank fields never show as empty
     * cells.
     */
    private static String orDash(String text) {
        return text == null || text.isBlank() ? "-" : text;
    }

    /**
     * LocalDate.toString gives the ISO year-month-day form; a missing date shows as "-".
     */
    private static String dateText(LocalDate date) {
        return date != null ? date.toString() : "-";
    }

    /** عنصر في قائمة اختيار القضية. */
    private static final class PickerChoice {
        private final JudgmentListDao.LawsuitPickerRow row;

        private PickerChoice(JudgmentListDao.LawsuitPickerRow row) {
            this.row = row;
        }

        @Override
        public String toString() {
            // Every part passes through orDash. For example, a row with case number 15 and no
            // other data shows as قضية 15/- - - - -.
            return "قضية " + orDash(row.getCaseNumber()) + "/" + orDash(row.getCaseYear())
                    + " - " + orDash(row.getClientName()) + " - " + orDash(row.getCourtName());
        }
    }
}
