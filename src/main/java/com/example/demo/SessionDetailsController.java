/*
 * Shows one judicial session and its lawsuit in a read-only, right-to-left details dialog.
 * initialize only sets orientation and text-area behaviour, and no data appears until loadSession
 * stores the session and, on a later FX pulse, fetches the lawsuit through the DAO and fills every
 * label. The session and lawsuit fields are then shared by the edit and view handlers. Editing
 * opens the session form modally, saves through the DAO, reloads this view and runs the edit
 * callback. Closing runs the close callback before the window shuts.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionDetailsController {

    private static final Logger logger = LoggerFactory.getLogger(SessionDetailsController.class);

    @FXML private Label dialogTitleLabel;
    @FXML private Label sessionIdLabel;

    // Lawsuit information
    @FXML private Label caseNumberLabel;
    @FXML private Label courtNameLabel;
    @FXML private Label caseTypeLabel;

    // Session information
    @FXML private Label sessionDateLabel;
    @FXML private Label roleNumberLabel;
    @FXML private Label sessionTypeLabel;
    @FXML private Label nextSessionLabel;
    @FXML private Label sessionTimeLabel;

    // Judge information
    @FXML private Label judgeLabel;
    @FXML private Label secretaryLabel;
    @FXML private Label executorLabel;

    // Decision information
    @FXML private TextArea currentDecisionArea;
    @FXML private TextArea previousDecisionArea;
    @FXML private TextArea notesArea;

    // Buttons
    @FXML private Button editSessionButton;
    @FXML private Button viewLawsuitButton;
    @FXML private Button closeButton;

    /**
     * Each controller instance builds its own DAO object, which serves both the lawsuit lookup and
     * the session update.
     */
    private final DataAccess lawsuitDao = new DatabaseFacade();
    /**
     * Year, month and day separated by slashes, with the month and day zero-padded to two digits.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    private JudicialSession session;
    private Lawsuit lawsuit;
    /**
     * Set by the caller and run only after an edited session has been saved without error.
     */
    private Runnable editCallback;
    private Runnable closeCallback;

    @FXML
    public void initialize() {
        logger.info("Initializing SessionDetailsController...");

        // Apply RTL orientation
        applyRightToLeft();

        // Configure text areas for better readability
        configureTextAreas();

        logger.info("SessionDetailsController initialization completed.");
    }

    /**
     * Applies right-to-left orientation to Arabic text displays.
     */
    private void applyRightToLeft() {
        // Every label is null-checked, so an FXML layout that leaves some of them out still loads.
        if (dialogTitleLabel != null)
            dialogTitleLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (sessionIdLabel != null)
            sessionIdLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (caseNumberLabel != null)
            caseNumberLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (courtNameLabel != null)
            courtNameLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (caseTypeLabel != null)
            caseTypeLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (sessionDateLabel != null)
            sessionDateLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (roleNumberLabel != null)
            roleNumberLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (sessionTypeLabel != null)
            sessionTypeLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (nextSessionLabel != null)
            nextSessionLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (judgeLabel != null)
            judgeLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (secretaryLabel != null)
            secretaryLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (executorLabel != null)
            executorLabel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
    }

    /**
     * Configures text areas as read-only, wrapped, right-to-left displays.
     */
    private void configureTextAreas() {
        if (currentDecisionArea != null) {
            // The areas only display stored decisions and notes, so they are made read-only and
            // skipped by keyboard focus.
            currentDecisionArea.setEditable(false);
            currentDecisionArea.setWrapText(true);
            currentDecisionArea.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            currentDecisionArea.setFocusTraversable(false);
        }

        if (previousDecisionArea != null) {
            previousDecisionArea.setEditable(false);
            previousDecisionArea.setWrapText(true);
            previousDecisionArea.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            previousDecisionArea.setFocusTraversable(false);
        }

        if (notesArea != null) {
            notesArea.setEditable(false);
            notesArea.setWrapText(true);
            notesArea.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            notesArea.setFocusTraversable(false);
        }
    }

    /**
     * Loads and displays session details.
     * @param session The judicial session to display
     */
    public void loadSession(JudicialSession session) {
        // A null session leaves the previous session and lawsuit in place and only shows an error.
        if (session == null) {
            showError("خطأ", "لا يمكن عرض تفاصيل جلسة غير محددة.");
            return;
        }

        // The session is stored at once, so handleEditSession can see it even before the deferred
        // label fill has run.
        this.session = session;

        // The lookup and label fill are queued on the FX thread, and any failure there, including
        // the missing-lawsuit exception from loadLawsuit, ends in a logged error and an alert
        // rather than propagating.
        Platform.runLater(() -> {
            try {
                loadLawsuit(session.getLawsuitId());
                populateLabels();
                logger.info("Session details loaded successfully for session ID: " + session.getId());
            } catch (Exception e) {
                logger.error("Error loading session details: " + e.getMessage());
                showError("خطأ في تحميل البيانات", "فشل في تحميل تفاصيل الجلسة: " + e.getMessage());
            }
        });
    }

    /**
     * Loads lawsuit information related to the session.
     * @param lawsuitId The lawsuit ID
     * @throws SQLException if the lawsuit is not found or database access fails
     */
    private void loadLawsuit(int lawsuitId) throws SQLException {
        // The lawsuit field is overwritten even when the result is null, which then makes
        // handleViewLawsuit refuse to open.
        lawsuit = lawsuitDao.getLawsuitById(lawsuitId);
        if (lawsuit == null) {
            throw new SQLException("لم يتم العثور على القضية المرتبطة بالجلسة");
        }
    }

    /**
     * Populates all labels with session and lawsuit information.
     */
    private void populateLabels() {
        // Session ID
        if (sessionIdLabel != null) {
            sessionIdLabel.setText("معرف الجلسة: #" + session.getId());
        }

        // Lawsuit information
        populateLawsuitLabels();

        // Session information
        populateSessionLabels();

        // Judge information
        populateJudgeLabels();

        // Decision information
        populateDecisionAreas();
    }

    /**
     * Populates lawsuit-related labels.
     */
    private void populateLawsuitLabels() {
        // Guards a lawsuit that is still null, for example when the lookup failed.
        if (lawsuit == null) return;

        if (caseNumberLabel != null) {
            String caseNumber = lawsuit.getCaseNumber();
            // A null or zero year is left out, so case number "15" with year 2023 shows "15/2023",
            // and with year 0 it shows "15".
            if (lawsuit.getCaseYear() != null && lawsuit.getCaseYear() != 0) {
                caseNumber += "/" + lawsuit.getCaseYear();
            }
            caseNumberLabel.setText(caseNumber);
        }

        if (courtNameLabel != null) {
            courtNameLabel.setText(textOrDefault(lawsuit.getCourtName(), "غير محددة"));
        }

        if (caseTypeLabel != null) {
            caseTypeLabel.setText(textOrDefault(lawsuit.getCaseType(), "غير محدد"));
        }
    }

    /**
     * Populates session-related labels.
     */
    private void populateSessionLabels() {
        // Session date
        if (sessionDateLabel != null) {
            String dateText = session.getSessionDate() != null ?
                    session.getSessionDate().format(dateFormatter) : "غير محدد";
            sessionDateLabel.setText(dateText);
        }

        // Role number
        if (roleNumberLabel != null) {
            roleNumberLabel.setText(textOrDefault(session.getRoleNumber(), "غير محدد"));
        }

        // Session type
        if (sessionTypeLabel != null) {
            // The session type label shows the session summary text.
            sessionTypeLabel.setText(textOrDefault(session.getSummary(), "غير محدد"));
        }

        // Next session date
        if (nextSessionLabel != null) {
            String nextDateText = session.getNextSessionDate() != null ?
                    session.getNextSessionDate().format(dateFormatter) : "غير محددة";
            nextSessionLabel.setText(nextDateText);
        }

        // Session time
        if (sessionTimeLabel != null) {
            if (session.getSessionTime() != null) {
                LocalTime time = session.getSessionTime();

                // Converts to a 12-hour clock: 13:05 gives hour12 1 with the afternoon marker,
                // 00:30 gives 0, which becomes 12 with the morning marker, and 12:00 also becomes
                // 12 with the afternoon marker.
                int hour24 = time.getHour();
                String period = hour24 < 12 ? "ص" : "م"; // صباحًا / مساءً
                int hour12 = hour24 % 12;
                if (hour12 == 0) hour12 = 12;

                // Minutes are zero-padded, so 9:05 is not printed as 9:5.
                String timeText = String.format("%d:%02d %s", hour12, time.getMinute(), period);
                sessionTimeLabel.setText(timeText);
            } else {
                sessionTimeLabel.setText("غير محدد");
            }
        }
    }

    /**
     * Populates judge and staff labels.
     */
    private void populateJudgeLabels() {
        if (judgeLabel != null) {
            judgeLabel.setText(textOrDefault(session.getJudgeName(), "غير محدد"));
        }

        if (secretaryLabel != null) {
            secretaryLabel.setText(textOrDefault(session.getSessionSecretary(), "غير محدد"));
        }

        if (executorLabel != null) {
            executorLabel.setText(textOrDefault(session.getExecutor(), "غير محدد"));
        }
    }

    /**
     * Populates decision-related text areas.
     */
    private void populateDecisionAreas() {
        if (currentDecisionArea != null) {
            String currentDecision = textOrDefault(session.getDecision(), "لا يوجد قرار مسجل");
            currentDecisionArea.setText(currentDecision);
        }

        if (previousDecisionArea != null) {
            String previousDecision = textOrDefault(session.getPreviousSessionDecision(), "لا يوجد قرار سابق");
            previousDecisionArea.setText(previousDecision);
        }

        if (notesArea != null) {
            String notes = textOrDefault(session.getNotes(), "لا توجد ملاحظات");
            notesArea.setText(notes);
        }
    }

    /**
     * Opens edit session form for modifying session details.
     */
    @FXML
    private void handleEditSession() {
        // Needs a session already stored by loadSession, because the edit form is pre-filled from
        // it.
        if (session == null) {
            showError("خطأ", "لا يمكن تعديل جلسة غير محددة.");
            return;
        }

        try {
            openEditSessionDialog();
        } catch (Exception e) {
            logger.error("Error opening edit session form: " + e.getMessage());
            showError("خطأ في النظام", "فشل في فتح نموذج تعديل الجلسة: " + e.getMessage());
        }
    }

    /**
     * Opens the edit session dialog with pre-filled data.
     * @throws IOException if FXML loading fails
     */
    private void openEditSessionDialog() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judicial-session-form.fxml"));
        Parent root = loader.load();

        AddJudicialSessionFormController controller = loader.getController();
        // The form is pre-filled with the session currently shown before its window is created.
        controller.setSession(session);

        Stage dialogStage = new Stage();
        // The form blocks only this details window, which owns it.
        dialogStage.initModality(Modality.WINDOW_MODAL);
        dialogStage.initOwner(closeButton.getScene().getWindow());
        dialogStage.setTitle("تعديل بيانات الجلسة");
        dialogStage.setScene(new Scene(root));
        dialogStage.getScene().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // Set up callback to handle save/cancel
        controller.setListener(new AddJudicialSessionFormController.SessionFormListener() {
            @Override
            public void onSave(JudicialSession updatedSession) {
                try {
                    // Save the updated session
                    lawsuitDao.updateSession(updatedSession);
                    showInfo("نجاح", "تم تحديث بيانات الجلسة بنجاح.");

                    // Reload the session details to show updates
                    loadSession(updatedSession);

                    if (editCallback != null) {
                        editCallback.run();
                    }
                } catch (SQLException e) {
                    showError("خطأ في قاعدة البيانات",
                            "فشل تحديث بيانات الجلسة: " + e.getMessage());
                }
                dialogStage.close();
            }

            @Override
            public void onCancel() {
                dialogStage.close();
            }
        });

        // Blocks until the form closes, so handleEditSession returns only after a save or a
        // cancel.
        dialogStage.showAndWait();
    }

    /**
     * Handles viewing the full lawsuit details.
     */
    @FXML
    private void handleViewLawsuit() {
        // The lawsuit is set only by a successful loadLawsuit, so this guard also covers a failed
        // or pending load.
        if (lawsuit == null) {
            showError("خطأ", "لا يمكن عرض قضية غير محددة.");
            return;
        }

        try {
            openLawsuitDetailsDialog();
        } catch (Exception e) {
            logger.error("Error opening lawsuit details: " + e.getMessage());
            showError("خطأ في النظام", "فشل في فتح تفاصيل القضية: " + e.getMessage());
        }
    }

    /**
     * Opens the lawsuit details view.
     * @throws IOException if FXML loading fails
     */
    private void openLawsuitDetailsDialog() throws IOException {
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
        Parent root = loader.load();

        LawsuitDetailsController controller = loader.getController();

        // Set callbacks
        controller.setOnBackCallback(() -> {
            Stage stage = (Stage) root.getScene().getWindow();
            stage.close();
        });

        controller.setOnEditCallback(() -> {
            Stage stage = (Stage) root.getScene().getWindow();
            stage.close();
        });

        // Load lawsuit details
        controller.loadLawsuitDetails(lawsuit.getId());

        Stage dialogStage = new Stage();
        // APPLICATION_MODAL blocks input to every other window, but show() returns at once rather
        // than waiting for the window to close.
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.initOwner(closeButton.getScene().getWindow());
        dialogStage.setTitle("تفاصيل القضية");
        dialogStage.setScene(new Scene(root));
        dialogStage.setMaximized(true);
        dialogStage.show();
    }

    /**
     * Handles closing the session details dialog.
     */
    @FXML
    private void handleClose() {
        // The close callback runs before the window closes, while this window is still open.
        if (closeCallback != null) {
            closeCallback.run();
        }
        Stage stage = (Stage) closeButton.getScene().getWindow();
        stage.close();
    }

    // Callback setters
    public void setOnEditCallback(Runnable callback) {
        this.editCallback = callback;
    }

    public void setOnCloseCallback(Runnable callback) {
        this.closeCallback = callback;
    }

    // Utility methods
    private String textOrDefault(String text, String defaultText) {
        // Whitespace-only text counts as empty, and non-empty text is returned untrimmed.
        return (text == null || text.trim().isEmpty()) ? defaultText : text;
    }

    private void showError(String title, String message) {
        // The alert is queued with runLater, so it can be raised from handlers or from the
        // deferred load alike, and it waits for dismissal inside that queued run.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            // The owner is set only once this view is in a scene, for example not when
            // loadSession(null) is called before the window is shown.
            if (closeButton != null && closeButton.getScene() != null) {
                alert.initOwner(closeButton.getScene().getWindow());
            }
            alert.showAndWait();
        });
    }

    private void showInfo(String title, String message) {
        // Builds the same right-to-left alert as showError but with the information type.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            if (closeButton != null && closeButton.getScene() != null) {
                alert.initOwner(closeButton.getScene().getWindow());
            }
            alert.showAndWait();
        });
    }
}
