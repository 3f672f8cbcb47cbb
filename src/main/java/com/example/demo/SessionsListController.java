/*
 * Controller of sessions-listview.fxml: every judicial session in one table, read through
 * SessionSnapshotLoader (JdbcCaseDao), with each session's lawsuit, stage and attachment count
 * looked up in the LitigationIndex. Adding a session picks a lawsuit or one of its stages in a
 * tree drawn by SessionTreeCell and opens add-judicial-session-form.fxml; a double click opens the
 * session details dialog (session-details.fxml). The back button returns to main-view.fxml.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.model.LitigationIndex;
import com.example.demo.service.StageService;
import com.example.demo.service.SessionSnapshotLoader;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.StageLayout;
import com.example.demo.utilities.ThemeManager;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows every judicial session in one table and resolves each row's lawsuit, stage and attachment
 * count through the LitigationIndex held in index, so the cell value factories and refreshSessions
 * must agree on that one field.
 */
public class SessionsListController {

    private static final Logger logger = LoggerFactory.getLogger(SessionsListController.class);

    @FXML private Button backButton;
    @FXML private Label sessionCountLabel;
    @FXML private TableView<JudicialSession> sessionsTable;
    @FXML private TableColumn<JudicialSession, String> dateColumn;
    @FXML private TableColumn<JudicialSession, String> timeColumn;
    @FXML private TableColumn<JudicialSession, String> caseNumberColumn;
    @FXML private TableColumn<JudicialSession, String> clientColumn;
    @FXML private TableColumn<JudicialSession, String> stageColumn;
    @FXML private TableColumn<JudicialSession, String> typeColumn;
    @FXML private TableColumn<JudicialSession, String> decisionColumn;
    @FXML private TableColumn<JudicialSession, String> nextSessionColumn;
    @FXML private TableColumn<JudicialSession, String> attachmentsColumn;

    private final SessionSnapshotLoader snapshotLoader = new SessionSnapshotLoader();
    private final DataAccess lawsuitDao = new DatabaseFacade();
    /**
     * Replaced as a whole by each successful refreshSessions; the column lambdas read this field
     * when they run, not when they are created, so they always use whichever index was last
     * assigned.
     */
    private LitigationIndex index = new LitigationIndex(null, null, null, null);

    @FXML
    private void initialize() {
        // A missing session date shows as "-" through dateText rather than as an empty cell.
        dateColumn.setCellValueFactory(d -> new SimpleStringProperty(dateText(d.getValue().getSessionDate())));
        timeColumn.setCellValueFactory(d -> new SimpleStringProperty(
                d.getValue().getSessionTime() != null ? d.getValue().getSessionTime().toString() : "-"));
        // The session stores only a lawsuit id, so the case number comes from the index; an id
        // absent from the index or a blank number both give "-".
        caseNumberColumn.setCellValueFactory(d -> {
            Lawsuit lawsuit = index.getLawsuit(d.getValue().getLawsuitId());
            return new SimpleStringProperty(lawsuit != null ? orDefault(lawsuit.getCaseNumber(), "-") : "-");
        });
        clientColumn.setCellValueFactory(d -> {
            Lawsuit lawsuit = index.getLawsuit(d.getValue().getLawsuitId());
            // Both the lawsuit and its client are checked for null before the name is read, so a
            // lawsuit without a client shows "-" instead of failing.
            return new SimpleStringProperty(lawsuit != null && lawsuit.getClient() != null
                    ? orDefault(lawsuit.getClient().getName(), "-") : "-");
        });
        stageColumn.setCellValueFactory(d -> {
            // The stage is looked up by the session's stage id through getHearing; an unknown id,
            // or a stage with a blank level name, shows "-".
            LegalCase stage = index.getHearing(d.getValue().getStageId());
            return new SimpleStringProperty(stage != null ? orDefault(stage.getInstanceLevelName(), "-") : "-");
        });
        typeColumn.setCellValueFactory(d -> new SimpleStringProperty(orDefault(d.getValue().getSummary(), "-")));
        decisionColumn.setCellValueFactory(d -> new SimpleStringProperty(orDefault(d.getValue().getDecision(), "-")));
        nextSessionColumn.setCellValueFactory(d -> new SimpleStringProperty(dateText(d.getValue().getNextSessionDate())));
        // The count is looked up by session id in the same snapshot, so it only changes when
        // refreshSessions loads a new index.
        attachmentsColumn.setCellValueFactory(d -> new SimpleStringProperty(String.valueOf(index.getCount(d.getValue().getId()))));
        // A custom row is needed to catch double clicks; the isEmpty check ignores the blank
        // filler rows below the last session, whose item is null.
        sessionsTable.setRowFactory(t -> {
            TableRow<JudicialSession> row = new TableRow<>();
            row.setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && !row.isEmpty()) openSessionDetails(row.getItem());
            });
            return row;
        });
        // The first load runs directly on the calling thread during FXML initialisation, after
        // every column is wired.
        refreshSessions();
    }

    /** النص نفسه، أو البديل إذا كان فارغاً. */
    static String orDefault(String text, String fallback) {
        // isBlank treats whitespace-only text as empty, so "  " gives the fallback, while
        // non-blank text is returned untrimmed.
        return text == null || text.isBlank() ? fallback : text;
    }

    private void refreshSessions() {
        try {
            // The index is assigned before the items are set so the cells of the new rows read the
            // new snapshot; on SQLException both the old index and the old rows stay.
            index = snapshotLoader.loadSessionSnapshot();
            sessionsTable.getItems().setAll(index.getSessions());
            // The label counts every session in the snapshot, since this table has no filter.
            sessionCountLabel.setText("عدد الجلسات: " + index.getSessions().size());
        } catch (SQLException e) {
            logger.error("Error loading sessions", e);
            Dialogs.showError("خطأ", "فشل تحميل الجلسات: " + e.getMessage());
        }
    }

    @FXML
    private void handleAddSession() {
        try {
            List<Lawsuit> lawsuits = lawsuitDao.getAllLawsuits();
            // With no lawsuits there is nothing to attach a session to, so the picker is never
            // built.
            if (lawsuits.isEmpty()) {
                Dialogs.showWarning("لا توجد قضايا", "أضف قضية أولاً ثم سجّل جلساتها.");
                return;
            }
            // The root is hidden, so each lawsuit is a top-level item and its stages are its
            // children; a lawsuit without stages appears as a leaf.
            TreeItem<Object> root = new TreeItem<>();
            StageService stageService = new StageService();
            for (Lawsuit lawsuit : lawsuits) {
                TreeItem<Object> lawsuitItem = new TreeItem<>(lawsuit);
                for (LegalCase stage : stageService.getLitigationStagesByLawsuitId(lawsuit.getId())) {
                    lawsuitItem.getChildren().add(new TreeItem<>(stage));
                }
                root.getChildren().add(lawsuitItem);
            }
            TreeView<Object> tree = new TreeView<>(root);
            tree.setShowRoot(false);
            tree.setCellFactory(t -> new SessionTreeCell());
            tree.setPrefSize(520, 380);

            Dialog<ButtonType> picker = new Dialog<>();
            picker.setTitle("اختيار القضية");
            picker.setHeaderText("اختر القضية أو درجة التقاضي التي تُسجَّل عليها الجلسة");
            picker.getDialogPane().setContent(tree);
            picker.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
            picker.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            // Cancel, closing the dialog, or OK with nothing selected all end as null:
            // Optional.map turns a null selection into an empty Optional.
            TreeItem<Object> chosen = picker.showAndWait().filter(b -> b == ButtonType.OK)
                    .map(b -> tree.getSelectionModel().getSelectedItem()).orElse(null);
            if (chosen == null) return;
            // A stage item supplies its own lawsuit id and its stage id; a lawsuit item supplies
            // stage 0, which openSessionForm treats as no fixed stage.
            if (chosen.getValue() instanceof LegalCase stage) {
                openSessionForm(stage.getLawsuitId(), stage.getId());
            } else {
                openSessionForm(((Lawsuit) chosen.getValue()).getId(), 0);
            }
        } catch (Exception e) {
            logger.error("Error opening session form", e);
            Dialogs.showError("خطأ", "فشل فتح نموذج الجلسة: " + e.getMessage());
        }
    }

    /** يفتح نموذج الجلسة للقضية؛ درجة موجبة تُثبَّت في النموذج. */
    private void openSessionForm(int lawsuitId, int stageId) throws Exception {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("add-judicial-session-form.fxml"));
        Parent root = loader.load();
        AddJudicialSessionFormController form = loader.getController();
        // Only a positive id locks the stage, so 0 from a lawsuit pick leaves the stage for the
        // user to choose.
        if (stageId > 0) form.setStageIdReadOnly(stageId);
        form.setLawsuitId(lawsuitId);
        // The window is opened before the listener is set because the listener needs this stage
        // reference to close it.
        Stage stage = StageLayout.showStage(root, sessionsTable.getScene().getWindow(), "إضافة جلسة قضائية", 700, 650);
        form.setListener(new AddJudicialSessionFormController.SessionFormListener() {
            @Override
            public void onSave(JudicialSession session) {
                try {
                    // The session is stored first; the attachments are then saved under "SESSION"
                    // with the session's id, its lawsuit and its stage id. On SQLException the
                    // window stays open so the user can retry.
                    lawsuitDao.addSession(session, lawsuitId);
                    AttachmentUtils.saveAttachments(lawsuitDao, form.getAttachments(), form.getPendingAttachments(),
                            "SESSION", session.getId(), lawsuitId, session.getStageId());
                    stage.close();
                    refreshSessions();
                } catch (SQLException e) {
                    logger.error("Error saving session", e);
                    Dialogs.showError("خطأ", "حدث خطأ أثناء حفظ الجلسة: " + e.getMessage());
                }
            }

            @Override
            public void onCancel() {
                // Cancelling closes the window without writing anything or reloading the list.
                stage.close();
            }
        });
    }

    private void openSessionDetails(JudicialSession session) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("session-details.fxml"));
            Parent root = loader.load();
            SessionDetailsController details = loader.getController();
            // An edit made in the details dialog calls back here to reload the whole snapshot, so
            // the table reflects it.
            details.setOnEditCallback(this::refreshSessions);
            details.loadSession(session);
            StageLayout.showStage(root, sessionsTable.getScene().getWindow(), "تفاصيل الجلسة", 760, 700);
        } catch (Exception e) {
            logger.error("Error opening session details", e);
            Dialogs.showError("خطأ", "فشل فتح تفاصيل الجلسة: " + e.getMessage());
        }
    }

    @FXML
    private void handleBack() {
        try {
            // The current window is reused and only its scene is replaced, so no new stage is
            // created.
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
     * LocalDate.toString gives the ISO yyyy-MM-dd form, which differs from the dd/MM/yyyy form
     * used on the powers-of-attorney screen.
     */
    private static String dateText(LocalDate date) {
        return date != null ? date.toString() : "-";
    }
}
