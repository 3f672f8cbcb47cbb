/*
 * Backs the add-lawsuit form: the FXML loader injects the case fields, and private handlers react
 * to keyboard, tab, hover and button events. validateRequiredFields marks bad fields and returns
 * their labels, and failures and successes are reported through dialogs that are built on the FX
 * thread and owned by the window holding backButton. A successful save shows a non-modal notice
 * that fades out and then swaps the stage back to the main view. Sub-records are kept in
 * per-controller observable lists and are edited or deleted by list index, with each delete
 * deferred to a confirmation callback that also re-renders its list.
 */
package com.example.demo;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.Formats;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * وحدة إضافة قضية جديدة.
 */
public class AddLawsuitController {

    /* حقول نموذج القضية */
    @FXML private ComboBox<String> caseTypeField;
    /**
     * Receives the free-text case type; this field, not the combo box, is what validation checks,
     * so a combo choice counts only after autoTransferCaseType copies it here.
     */
    @FXML private TextField customCaseTypeField;
    @FXML private TextField caseYearField;
    @FXML private TextField courtNameField;
    @FXML private TextField caseNumberField;
    /**
     * Besides being a control, backButton is the anchor every dialog and navigation step uses to
     * find the owning window, so it must already be in a scene when those methods run.
     */
    @FXML private Button backButton;

    // ===================== Dialogs =====================
    /** عرض رسالة خطأ مع تفاصيل إضافية عند فشل الحفظ/الإضافة. */
    private void showErrorWithDetails(String title, String header, String details) {
        // The whole dialog is built inside runLater so callers off the FX thread can report
        // errors; the alert is created on the next pulse, not at call time.
        Platform.runLater(() -> {
            try {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(title);
                alert.setHeaderText(header);

                // A null details becomes empty, and the blank-line separator is added only when
                // there is text. So details "timeout" gives "timeout", a blank line, then the
                // suggestions block, while "" gives the suggestions block alone.
                String message = (details != null ? details : "");
                if (!message.isEmpty()) message += "\n\n";
                message += "الإجراءات المقترحة:\n" +
                        "• تحقق من صحة البيانات المدخلة.\n" +
                        "• تأكد من اتصال قاعدة البيانات.\n" +
                        "• إذا استمر الخطأ، تواصل مع الدعم الفني.";

                alert.setContentText(message);

                // Enhanced dialog properties
                alert.setResizable(true);
                alert.getDialogPane().setPrefWidth(550);
                alert.getDialogPane().setPrefHeight(350);

                // Custom styling
                DialogPane dialogPane = alert.getDialogPane();
                dialogPane.setStyle(
                        "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif; " +
                                "-fx-font-size: 14px; " +
                                "-fx-background-color: #fff5f5; " +
                                "-fx-border-color: #dc3545; " +
                                "-fx-border-width: 3px; " +
                                "-fx-border-radius: 10px; " +
                                "-fx-background-radius: 10px; " +
                                "-fx-effect: dropshadow(gaussian, rgba(220, 53, 69, 0.5), 15, 0, 0, 0);"
                );

                if (dialogPane.getHeader() != null) {
                    dialogPane.getHeader().setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: #dc3545; -fx-padding: 10px;");
                }

                // Custom icon - X mark for errors
                Label icon = new Label("❌");
                icon.setStyle("-fx-font-size: 48px; -fx-text-fill: #dc3545;");
                alert.setGraphic(icon);

                // Style the OK button
                Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
                okButton.setText("حسنًا");
                okButton.setStyle(
                        "-fx-background-color: #dc3545; " +
                                "-fx-text-fill: white; " +
                                "-fx-font-weight: bold; " +
                                "-fx-font-size: 14px; " +
                                "-fx-padding: 10px 20px; " +
                                "-fx-border-radius: 6px; " +
                                "-fx-background-radius: 6px; " +
                                "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.3), 4, 0, 0, 2);"
                );

                // Owner and modality must be set before showAndWait; APPLICATION_MODAL blocks
                // every window of the app until the user presses the relabelled OK button.
                alert.initOwner(backButton.getScene().getWindow());
                alert.initModality(Modality.APPLICATION_MODAL);

                alert.showAndWait();
            } catch (Exception e) {
                // Any styling or owner failure, such as backButton not yet being in a scene, falls
                // back to a plain alert with no owner. That alert shows the raw details without
                // the suggestions and may be null.
                logger.error("Error showing save error dialog", e);
                // Fallback simple error dialog
                Alert simpleAlert = new Alert(Alert.AlertType.ERROR, details);
                simpleAlert.setTitle(title);
                simpleAlert.setHeaderText(header);
                simpleAlert.showAndWait();
            }
        });
    }

    /** رسالة نجاح تظهر لثانيتين ونصف ثم تختفي تلقائيًا. */
    private void showSuccessDialog(String title, String message) {
        Platform.runLater(() -> {
            try {
                // The cast assumes the button's window is a Stage; if the button has no scene yet,
                // the exception lands in the catch below, which still navigates back.
                Stage ownerStage = (Stage) backButton.getScene().getWindow();

                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(title);
                alert.setHeaderText(null);
                alert.setContentText(message);

                // Enhanced dialog properties
                alert.getDialogPane().setPrefWidth(400);

                // Center on parent window
                alert.initOwner(ownerStage);
                // NONE modality plus show() rather than showAndWait() leaves the form usable and
                // returns at once, so the timeline below drives the rest of the flow.
                alert.initModality(Modality.NONE );

                // Custom styling for non-intrusive look
                DialogPane dialogPane = alert.getDialogPane();
                dialogPane.setStyle(
                        "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif; " +
                                "-fx-font-size: 14px; " +
                                "-fx-background-color: #f8fff9; " +
                                "-fx-border-color: #28a745; " +
                                "-fx-border-width: 2px; " +
                                "-fx-border-radius: 12px; " +
                                "-fx-background-radius: 12px; " +
                                "-fx-effect: dropshadow(gaussian, rgba(40, 167, 69, 0.3), 10, 0, 0, 0);"
                );

                // Style the header
                if (dialogPane.getHeader() != null) {
                    dialogPane.getHeader().setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: #28a745; -fx-padding: 15px;");
                }

                // Custom icon - check mark for success
                Label icon = new Label("✅");
                icon.setStyle("-fx-font-size: 48px; -fx-text-fill: #28a745; -fx-effect: dropshadow(gaussian, rgba(40, 167, 69, 0.5), 5, 0, 0, 0);");
                alert.setGraphic(icon);

                // Remove buttons - make it auto-dismiss only
                Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
                // The OK button is hidden rather than removed, so the dialog keeps its button bar
                // while offering nothing to click.
                okButton.setVisible(false);

                // Show the dialog
                alert.show();

                // Auto-close after 2.5 seconds
                Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(2.5), ev -> {
                    // Add fade out animation
                    javafx.animation.FadeTransition fadeOut = new javafx.animation.FadeTransition();
                    // Total life of the notice: 2.5 s visible, then a 500 ms fade of the pane's
                    // opacity from 1 to 0, so navigation happens about 3 s after show().
                    fadeOut.setDuration(Duration.millis(500));
                    fadeOut.setNode(dialogPane);
                    fadeOut.setFromValue(1.0);
                    fadeOut.setToValue(0.0);
                    fadeOut.setOnFinished(fadeEvent -> {
                        // Closing and navigating happen only in the fade's finish handler, so the
                        // main view replaces the form after the notice is gone rather than under
                        // it.
                        alert.close();
                        // Navigate back after dialog is closed
                        logger.info("Success dialog auto-dismissed, navigating back.");
                        navigateToMainView();
                    });
                    fadeOut.play();
                }));
                timeline.play();

            } catch (Exception e) {
                logger.error("Error showing success dialog", e);
                // Fallback - show notification and navigate
                showInfoDialog("نجاح", "تم حفظ القضية بنجاح.");
                navigateToMainView();
            }
        });
    }

    // ===================== Validation =====================
    /** يتحقق من الحقول الإلزامية ويعيد قائمة بأسماء الحقول الناقصة/غير الصحيحة. */
    private List<String> validateRequiredFields() {
        // Checks run in a fixed order (court, number, year, type), so the returned labels always
        // appear in that order. An empty list means the form passed, and every failing field is
        // highlighted, not just the first.
        List<String> missing = new ArrayList<>();
        if (getTrimmedText(courtNameField).isBlank()) {
            missing.add("• اسم المحكمة");
            highlightInvalidField(courtNameField, "يرجى إدخال اسم المحكمة");
        }
        if (getTrimmedText(caseNumberField).isBlank()) {
            missing.add("• رقم القضية");
            highlightInvalidField(caseNumberField, "يرجى إدخال رقم القضية");
        }
        if (getTrimmedText(caseYearField).isBlank()) {
            missing.add("• سنة القضية");
            highlightInvalidField(caseYearField, "يرجى إدخال سنة القضية");
        } else {
            // parseInt enforces both digits and the int range: "2024" passes, while "20a4" or
            // "99999999999" (beyond int range) throw, and either case adds the numeric-year label
            // instead of the blank one. No range check applies, so "0" or "-5" pass.
            try {
                Integer.parseInt(getTrimmedText(caseYearField));
            } catch (NumberFormatException ex) {
                missing.add("• سنة القضية (يجب أن تكون رقماً)");
                highlightInvalidField(caseYearField, "سنة القضية يجب أن تكون رقماً صحيحاً");
            }
        }
        if (getTrimmedText(customCaseTypeField).isBlank()) {
            missing.add("• نوع القضية");
            highlightInvalidField(customCaseTypeField, "يرجى إدخال نوع القضية");
        }
        return missing;
    }

    /**
     * Highlights a field with error styling and tooltip
     */
    private void highlightInvalidField(TextField field, String message) {
        // Marks the field through a style-class name that must match a stylesheet rule, then adds
        // an error tooltip, a shake and a focus listener that undoes the first two.
        field.getStyleClass().add("error-field");

        // Add tooltip with error message
        Tooltip tooltip = new Tooltip(message);
        tooltip.setStyle("-fx-background-color: #f44336; -fx-text-fill: white; -fx-font-weight: bold;");
        field.setTooltip(tooltip);

        // Add shake animation
        javafx.animation.TranslateTransition shake = new javafx.animation.TranslateTransition(Duration.millis(60), field);
        // The field moves 10 px per 60 ms leg over 6 auto-reversing cycles, i.e. three
        // out-and-back swings in 360 ms. The even count ends it back at x = 0.
        shake.setFromX(0);
        shake.setByX(10);
        shake.setCycleCount(6);
        shake.setAutoReverse(true);
        shake.play();

        // Remove error style when the field gains focus
        field.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (isFocused) {
                field.getStyleClass().remove("error-field");
                field.setTooltip(null);
            }
        });
    }

    /** عرض رسالة خطأ بدون تفاصيل إضافية. */
    private void showErrorDialog(String title, String header) {
        // An empty details string makes the dialog body show only the fixed suggestions block.
        showErrorWithDetails(title, header, "");
    }

    // ===================== أدوات مساعدة عامة للواجهة =====================
    /** عرض رسالة معلومات عامة. */
    private void showInfoDialog(String title, String message) {
        // This alert has no owner and blocks with showAndWait, unlike the styled dialogs above.
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    /** الرجوع إلى شاشة الرئيسية. */
    private void navigateToMainView() {
        try {
            // The path is resolved relative to this class's package, so main-view.fxml must sit
            // beside the controller in resources.
            URL url = getClass().getResource("main-view.fxml");
            if (url != null) {
                Parent root = FXMLLoader.load(url);
                Scene scene = new Scene(root);
                Stage stage = (Stage) backButton.getScene().getWindow();
                // The main view replaces this form's scene on the same stage, so the form's state
                // and lists are dropped. Load failures are only logged, and the user stays on the
                // form.
                stage.setScene(scene);
            } else {
                logger.error("Could not find main-view.fxml to navigate back.");
            }
        } catch (IOException e) {
            logger.error("IOException while navigating to previous screen.", e);
        }
    }

    /* ==================== هياكل بيانات داخلية ==================== */

    /**
     * يحتفظ قاموس أنواع القضايا حسب الدولة.
     */
    class CaseTypeCatalog {
        /**
         * The country-keyed map is static, so every controller instance shares one catalog;
         * HashMap is unsynchronized, so it should be touched only from the FX thread.
         */
        public static final Map<String, List<String>> caseTypesByCountry = new HashMap<>();
    }

    /**
     * These lists hold the lawsuit's sub-records for this form only. Their positions are the
     * indexes the edit and delete handlers receive, so an index is valid only until the list
     * changes.
     */
    private ObservableList<ExecutionProcedure> executionProcedures = FXCollections.observableArrayList();
    private ObservableList<JudicialSession> sessions = FXCollections.observableArrayList();
    private ObservableList<PoliceReport> policeReports = FXCollections.observableArrayList();
    private ObservableList<AdministrativeTask> adminTasks = FXCollections.observableArrayList();
    private ObservableList<ProsecutionInvestigation> prosecutionInvestigations = FXCollections.observableArrayList();
    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitController.class);

    private void onPoliceReportDelete(PoliceReport report, int index, ActionEvent e) {
        // The report may be null; the prompt names the trimmed report number when one exists and
        // falls back to a generic question otherwise.
        final String reportNumber = report != null ? report.getReportNumber() : null;
        confirmAction(
            "حذف محضر الشرطة",
            (reportNumber != null && !reportNumber.trim().isEmpty())
                ? "هل أنت متأكد من حذف المحضر رقم «" + reportNumber.trim() + "»؟"
                : "هل أنت متأكد من حذف هذا المحضر؟",
            () -> {
                // List.remove(int) throws IndexOutOfBoundsException if the index no longer
                // matches, so it must still be current when the callback runs; the list is
                // re-rendered right after so row indexes are rebuilt.
                policeReports.remove(index);
                refreshPoliceReports();
                showToast("تم حذف المحضر بنجاح", "#dc3545");
            }
        );
    }

    private void onPoliceReportEdit(PoliceReport report, int index, ActionEvent e) {
        showPoliceReportDialog(report, index);
    }

    private void onRefreshRequested(ActionEvent e) {
        logger.info("[AddLawsuit] Manual refresh requested");
        refreshCaseTypeField();
    }

    // Auto-transfer functionality
    private void autoTransferCaseType(ActionEvent e) {
        String selectedType = caseTypeField.getSelectionModel().getSelectedItem();
        if (selectedType != null && !selectedType.trim().isEmpty()) {
            customCaseTypeField.setText(selectedType);
            // Clearing is deferred until the current action event finishes. The selection change
            // it causes lands here with a null item, which the guard above ignores, so the copied
            // text is not overwritten.
            Platform.runLater(() -> caseTypeField.getSelectionModel().clearSelection());
            logger.info("[AddLawsuit] Auto-transferred case type: " + selectedType);
        }
    }

    /**
     * These static helpers take the target node plus the event so they can be bound as handlers
     * through a lambda that captures the node.
     */
    private static void removeLabel(Pane container, Label label, ActionEvent ev) {
        container.getChildren().remove(label);
    }

    private static void removeHoverOpacity(Button btnCopy, MouseEvent ev) {
        // Removal is a literal string replace, so it works only if the exact text addHoverOpacity
        // appended is still in the style.
        btnCopy.setStyle(btnCopy.getStyle().replace("-fx-opacity: 0.8;", ""));
    }

    private static void addHoverOpacity(Button btnCopy, MouseEvent ev) {
        btnCopy.setStyle(btnCopy.getStyle() + "-fx-opacity: 0.8;");
    }

    // Hover scale effect for cards
    private static void resetCardScale(VBox infoCard, MouseEvent ev) {
        // setToX/ToY without a from-value animate from the current scale, so a hover interrupted
        // halfway still settles at exactly 1.0.
        javafx.animation.ScaleTransition scaleDown2 = new javafx.animation.ScaleTransition(Duration.millis(200), infoCard);
        scaleDown2.setToX(1.0);
        scaleDown2.setToY(1.0);
        scaleDown2.play();
    }

    private static void enlargeCard(VBox infoCard, MouseEvent ev) {
        // Enhanced scale animation on hover
        javafx.animation.ScaleTransition scaleUp = new javafx.animation.ScaleTransition(Duration.millis(200), infoCard);
        scaleUp.setToX(1.02);
        scaleUp.setToY(1.02);
        scaleUp.play();
    }

    // ==============================
    // EXECUTION PROCEDURE CRUD ACTIONS
    // ==============================
    private void onExecutionProcedureDelete(int index, ActionEvent e) {
        // Unlike the other deletes, this goes through askConfirmation and hands the actual removal
        // to deleteExecutionProcedure.
        askConfirmation(
            "حذف طلب التنفيذ",
            "هل تريد حذف طلب التنفيذ هذا؟",
            () -> deleteExecutionProcedure(index)
        );
    }

    private void onExecutionProcedureEdit(int index, ActionEvent e) {
        editExecutionProcedure(index);
    }

    // ==============================
    // ADMINISTRATIVE TASKS CRUD ACTIONS
    // ==============================
    private void onAdminTaskDelete(AdministrativeTask task, int index, ActionEvent e) {
        // A null task or a blank title gives the generic prompt; otherwise the trimmed title is
        // quoted.
        String title = task != null ? task.getTitle() : null;
        confirmAction(
            "حذف المهمة الإدارية",
            (title != null && !title.trim().isEmpty())
                ? "هل أنت متأكد من حذف المهمة «" + title.trim() + "»؟"
                : "هل أنت متأكد من حذف هذه المهمة؟",
            () -> {
                // Removal by index, then re-render, mirrors the police-report delete and has the
                // same precondition that the index is still current.
                adminTasks.remove(index);
                refreshAdminTasks();
                showToast("تم حذف المهمة بنجاح", "#dc3545");
            }
        );
    }

    private void onAdminTaskEdit(AdministrativeTask task, int index, ActionEvent e) {
        showAdministrativeTaskDialog(task, index);
    }

    // Keyboard shortcuts
    private void handleKeyShortcut(javafx.scene.input.KeyEvent event) {
        // Ctrl+S saves and Escape resets the form; consuming the event stops it from reaching
        // other handlers, so Escape does not also act elsewhere.
        if (event.getCode() == javafx.scene.input.KeyCode.S && event.isControlDown()) {
            handleSave();
            event.consume();
        } else if (event.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
            resetForm();
            event.consume();
        }
    }

    // Add hover animation for info cards
    private static void revertCardGradient(VBox infoCard, MouseEvent ev) {
        // Hover-out replaces the appended gradient with the reversed one rather than removing it,
        // so the text must match what applyCardGradient appended exactly.
        infoCard.setStyle(infoCard.getStyle()
                .replace("-fx-background-color: linear-gradient(to bottom, #ffffff, #f8f9fa);",
                        "-fx-background-color: linear-gradient(to bottom, #f8f9fa, #ffffff);"));
    }

    private static void applyCardGradient(VBox infoCard, MouseEvent ev) {
        infoCard.setStyle(infoCard.getStyle() + "-fx-background-color: linear-gradient(to bottom, #ffffff, #f8f9fa);");
    }

    private static void resetStackScale(StackPane searchIcon, MouseEvent ev) {
        javafx.animation.ScaleTransition scaleTransition = new javafx.animation.ScaleTransition(Duration.millis(200), searchIcon);
        scaleTransition.setToX(1.0);
        scaleTransition.setToY(1.0);
        scaleTransition.play();
    }

    private static void enlargeStack(StackPane searchIcon, MouseEvent ev) {
        javafx.animation.ScaleTransition scaleTransition = new javafx.animation.ScaleTransition(Duration.millis(200), searchIcon);
        scaleTransition.setToX(1.1);
        scaleTransition.setToY(1.1);
        scaleTransition.play();
    }

    /**
     * Shaped as a ChangeListener on a Number property such as a tab selection index; only the new
     * index is logged.
     */
    private void onTabChanged(ObservableValue<? extends Number> obs, Number oldIdx, Number newIdx) {
        logTabChange(newIdx.intValue());
    }

    private static void playFadeTransition(javafx.animation.FadeTransition ft, ActionEvent ev) {
        ft.play();
    }

    private static void closeStage(Stage window, ActionEvent ev) {
        window.close();
    }

    private static void removeButtonDimming(Button deleteButton, MouseEvent ev) {
        deleteButton.setStyle(deleteButton.getStyle().replace("-fx-opacity: 0.85;", ""));
    }

    private static void addButtonDimming(Button deleteButton, MouseEvent ev) {
        deleteButton.setStyle(deleteButton.getStyle() + "-fx-opacity: 0.85;");
    }

    private static void restoreRowBackground(HBox rowContainer, MouseEvent ev) {
        // The highlight colour is swapped for white rather than removed, so the row ends with an
        // explicit white background after any hover.
        rowContainer.setStyle(rowContainer.getStyle().replace(
                "-fx-background-color: #f8f9fa;",
                "-fx-background-color: white;"));
        javafx.animation.ScaleTransition scaleOut = new javafx.animation.ScaleTransition(Duration.millis(200), rowContainer);
        scaleOut.setToX(1.0);
        scaleOut.setToY(1.0);
        scaleOut.play();
    }

    private static void highlightRow(HBox rowContainer, MouseEvent ev) {
        rowContainer.setStyle(rowContainer.getStyle() + "-fx-background-color: #f8f9fa;");
        javafx.animation.ScaleTransition scaleIn = new javafx.animation.ScaleTransition(Duration.millis(200), rowContainer);
        // Rows grow 2% on hover over 200 ms, matching the card hover scale; restoreRowBackground
        // animates back to 1.0.
        scaleIn.setToX(1.02);
        scaleIn.setToY(1.02);
        scaleIn.play();
    }

    // ==============================
    // SESSION CRUD ACTIONS
    // ==============================
    private void onSessionDelete(JudicialSession s, int idx, ActionEvent e) {
        // Unlike the other deletes, s is dereferenced directly, so a null session throws here. A
        // null date leaves the name out of the prompt, and a set date is formatted with
        // Formats.DATE_FORMAT.
        confirmAction(
            "حذف الجلسة",
            "هل أنت متأكد من حذف جلسة " + (s.getSessionDate() != null ? s.getSessionDate().format(Formats.DATE_FORMAT) : "") + "؟",
            () -> { sessions.remove(idx); renderSessions(); showToast("تم حذف الجلسة بنجاح", "#dc3545"); }
        );
    }

    private void onSessionEdit(JudicialSession s, int idx, ActionEvent e) {
        openSessionForm(s, idx);
    }

    // ==============================
    // PROSECUTION INVESTIGATION CRUD ACTIONS
    // ==============================
    private void onProsecutionInvestigationDelete(ProsecutionInvestigation investigation, int index, ActionEvent e) {
        // The number comes from resolveCaseNumber and is used as returned, without the trim the
        // other delete prompts apply.
        String investigationNumber = resolveCaseNumber(investigation);
        confirmAction(
            "حذف تحقيق النيابة",
            (investigationNumber != null && !investigationNumber.isEmpty())
                ? "هل أنت متأكد من حذف التحقيق رقم «" + investigationNumber + "»؟"
                : "هل أنت متأكد من حذف هذا التحقيق؟",
            () -> {
                // The index must still be current when the callback runs, and the list is
                // refreshed afterwards so the displayed rows match the new positions.
                prosecutionInvestigations.remove(index);
                refreshProsecutionInvestigationsList();
                showToast("تم حذف التحقيق بنجاح", "#dc3545");
            }
        );
    }

    private void onProsecutionInvestigationEdit(ProsecutionInvestigation investigation, int index, ActionEvent e) {
        showProsecutionInvestigationDialog(investigation, index);
    }

}
