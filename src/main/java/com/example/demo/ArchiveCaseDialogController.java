/*
 * Dialog behind archive-case-dialog.fxml: archives one lawsuit. setCase shows the lawsuit and
 * builds its closure report (ClosureReportService) in the background, listing every check with
 * its status; a blocked report disables the archive button. handleArchive passes the chosen
 * resolution, the reason text and the report as JSON to LawsuitLifecycleService.archiveLawsuit,
 * then runs the caller's callback and closes the window.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitResolution;
import com.example.demo.service.ClosureReportService;
import com.example.demo.service.LawsuitLifecycleService;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.Dialogs;

import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Controller لحوار أرشفة وحفظ القضية
 */
public class ArchiveCaseDialogController {

    /**
     * showReport fills this with one wrapped Label per check item.
     */
    @FXML private Label caseLabel;
    @FXML private VBox checklistContainer;
    @FXML private ComboBox<LawsuitResolution> resolutionCombo;
    @FXML private TextArea reasonArea;
    @FXML private Button archiveButton;
    @FXML private ProgressIndicator loadingIndicator;

    /**
     * This and report are set by setCase and showReport; handleArchive does nothing until both are
     * present.
     */
    private Lawsuit lawsuit;
    private Runnable onArchived;
    private ClosureReportService.ClosureReport report;
    private final LawsuitLifecycleService lifecycleService = new LawsuitLifecycleService();

    @FXML
    private void initialize() {
        resolutionCombo.getItems().setAll(LawsuitResolution.values());
        resolutionCombo.setValue(LawsuitResolution.FINISHED);
        // Only toString is used to show display names. fromString returns null, so typed text
        // never becomes a value.
        resolutionCombo.setConverter(new javafx.util.StringConverter<>() {
            @Override
            public String toString(LawsuitResolution r) { return r == null ? "" : r.getDisplayName(); }

            @Override
            public LawsuitResolution fromString(String s) { return null; }
        });
        // The button stays disabled until a report arrives, so archiving cannot start before the
        // closure check has finished.
        archiveButton.setDisable(true);
    }

    /**
     * تعيين القضية المراد أرشفتها وإجراء فحص الإغلاق
     */
    public void setCase(Lawsuit lawsuit, Runnable onArchived) {
        this.lawsuit = lawsuit;
        this.onArchived = onArchived;
        // A missing case number shows the no-number text, and a missing year drops the " / year"
        // part.
        caseLabel.setText("قضية رقم: " + (lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "بدون رقم")
                + (lawsuit.getCaseYear() != null ? " / " + lawsuit.getCaseYear() : ""));

        // The report is built off the JavaFX thread with a fresh DatabaseFacade. On failure an
        // error dialog appears and the archive button stays disabled.
        BackgroundTask.of(() -> ClosureReportService.buildClosureReport(lawsuit.getId(), new DatabaseFacade()))
                .setName("فحص جاهزية الإغلاق")
                .withIndicator(loadingIndicator)
                .onSuccess(this::showReport)
                .onError(ex -> Dialogs.showExceptionDialog("تعذر فحص جاهزية القضية للإغلاق", ex))
                .run();
    }

    private void showReport(ClosureReportService.ClosureReport report) {
        this.report = report;
        // Clearing first keeps a repeated call from stacking rows.
        checklistContainer.getChildren().clear();
        for (ClosureReportService.CheckItem item : report.getItems()) {
            Label row = new Label(item.getStatus().getLabel() + " — " + item.getTitle()
                    + (item.getDetails() != null && !item.getDetails().isEmpty() ? ": " + item.getDetails() : ""));
            row.setWrapText(true);
            checklistContainer.getChildren().add(row);
        }
        // A blocked report keeps the button disabled; any other report enables it.
        archiveButton.setDisable(report.isBlocked());
    }

    @FXML
    private void handleArchive() {
        if (lawsuit == null || report == null) return;
        // Null text is treated as an empty reason.
        String reason = reasonArea.getText() != null ? reasonArea.getText().trim() : "";
        LawsuitResolution resolution = resolutionCombo.getValue();
        // All inputs are read here on the JavaFX thread, because the task body below runs on
        // another thread.
        String checklist = report.toJson();

        // Disabling the button stops a second click from starting another archive while this one
        // runs.
        archiveButton.setDisable(true);
        BackgroundTask.of(() -> {
            try {
                lifecycleService.archiveLawsuit(lawsuit.getId(), resolution, reason, checklist, "المحامي");
            } catch (SQLException e) {
                // The checked SQLException is wrapped so the task fails and the onError handler
                // receives it.
                throw new RuntimeException(e);
            }
            return null;
        }).setName("أرشفة القضية")
                .withIndicator(loadingIndicator)
                .onSuccess(r -> {
                    // The window closes before the caller's callback runs.
                    closeDialog();
                    if (onArchived != null) onArchived.run();
                })
                .onError(ex -> {
                    // The button is enabled again on failure so the user can retry.
                    archiveButton.setDisable(false);
                    Dialogs.showExceptionDialog("فشلت أرشفة القضية", ex);
                })
                .run();
    }

    @FXML
    private void handleCancel() {
        closeDialog();
    }

    private void closeDialog() {
        Stage stage = (Stage) archiveButton.getScene().getWindow();
        if (stage != null) {
            stage.close();
        }
    }
}
