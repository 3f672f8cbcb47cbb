/*
 * Drives one police-report card. setReport stores the report and its list index and fills the
 * labels, while the buttons and the hover and entrance animations act on the card's root VBox.
 * User actions go to the ReportActions listener, which receives the stored index so the owner can
 * locate the report in its own list. Deletion asks for confirmation first, and the listener is
 * told only after a fade-out finishes.
 */
package com.example.demo;

import com.example.demo.model.PoliceReport;

import java.time.format.DateTimeFormatter;
import java.util.Optional;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class PoliceReportCardController {

    @FXML private Label reportNumberLabel;
    @FXML private Label policeStationLabel;
    @FXML private Label reportDateLabel;
    @FXML private Label officerNameLabel;
    @FXML private Label descriptionPreviewLabel;
    @FXML private Button viewDetailsButton;
    @FXML private Button editButton;
    @FXML private Button deleteButton;
    @FXML private VBox cardContainer;

    private PoliceReport report;
    private int reportIndex;
    private ReportActions actions;

    /**
     * Callback contract for the hosting view; edit and delete receive the index passed to
     * setReport, not a position the card works out itself.
     */
    public interface ReportActions {
        void edit(PoliceReport report, int index);
        void delete(int index);
        void viewDetails(PoliceReport report);
    }

    /**
     * Each binding is skipped when its node was not injected, so layouts that omit the container
     * or any button still load.
     */
    @FXML
    public void initialize() {

        // تأثيرات التمرير
        if (cardContainer != null) {
            bindHoverEffects();
        }

        // ربط الأحداث
        if (viewDetailsButton != null) {
            viewDetailsButton.setOnAction(e -> handleViewDetails());
        }
        if (editButton != null) {
            editButton.setOnAction(e -> handleEdit());
        }
        if (deleteButton != null) {
            deleteButton.setOnAction(e -> handleDelete());
        }
    }

    /**
     * Must be called after FXML injection, because updateLabels writes to the labels without null
     * checks.
     */
    public void setReport(PoliceReport report, int index) {
        this.report = report;
        this.reportIndex = index;
        updateLabels();
    }

    public void setListener(ReportActions listener) {
        this.actions = listener;
    }

    private void updateLabels() {
        // A null report leaves the labels with whatever text they already had.
        if (report == null) return;

        reportNumberLabel.setText("محضر #" + (report.getReportNumber() != null ? report.getReportNumber() : "-"));
        policeStationLabel.setText(report.getPoliceStation() != null ? report.getPoliceStation() : "-");

        if (report.getReportDate() != null) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
            reportDateLabel.setText(report.getReportDate().format(formatter));
        } else {
            reportDateLabel.setText("-");
        }

        officerNameLabel.setText(report.getOfficerName() != null ? report.getOfficerName() : "-");

        // مقتطف من الوصف
        String description = report.getIncidentDescription();
        // Example: a 50-character description shows its first 35 characters plus "...", 38 in all;
        // one of exactly 35 characters is shown whole, and an empty one gets the placeholder text.
        if (description != null && description.length() > 35) {
            description = description.substring(0, 35) + "...";
        } else if (description == null || description.isEmpty()) {
            description = "لا يوجد وصف";
        }
        descriptionPreviewLabel.setText(description);
    }

    private void bindHoverEffects() {
        cardContainer.setOnMouseEntered(e -> {
            // Only end values are set, so each hover transition starts from the card's current
            // scale rather than jumping to a fixed start.
            ScaleTransition scaleIn = new ScaleTransition(Duration.millis(200), cardContainer);
            scaleIn.setToX(1.02);
            scaleIn.setToY(1.02);
            scaleIn.play();

            // The shadow is appended to any existing inline style; the exit handler later strips
            // it out with a regex.
            cardContainer.setStyle(cardContainer.getStyle() +
                    "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.15), 12, 0, 0, 4);");
        });

        cardContainer.setOnMouseExited(e -> {
            ScaleTransition scaleOut = new ScaleTransition(Duration.millis(200), cardContainer);
            scaleOut.setToX(1.0);
            scaleOut.setToY(1.0);
            scaleOut.play();

            // The pattern escapes the parentheses and the dot so it matches the appended shadow
            // text literally, and replaceAll removes every copy left by repeated enter events.
            cardContainer.setStyle(cardContainer.getStyle().replaceAll(
                    "-fx-effect: dropshadow\\(gaussian, rgba\\(0,0,0,0\\.15\\), 12, 0, 0, 4\\);", ""));
        });
    }

    // ============= Event Handlers =============

    @FXML
    private void handleEdit() {
        if (actions != null) {
            actions.edit(report, reportIndex);
        }
    }

    @FXML
    private void handleDelete() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد الحذف");
        confirm.setHeaderText("حذف محضر الشرطة");
        confirm.setContentText("هل أنت متأكد من حذف محضر الشرطة رقم: " +
                report.getReportNumber() + "؟\n\nهذا الإجراء لا يمكن التراجع عنه.");

        // تنسيق الـ DialogPane
        DialogPane dialogPane = confirm.getDialogPane();
        dialogPane.setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 14px; " +
                "-fx-background-color: #fff3cd; " +
                "-fx-border-color: #ffeaa7; -fx-border-radius: 8px;");

        // تغيير نصوص الأزرار
        ButtonType deleteBtn = new ButtonType("حذف");
        ButtonType cancelBtn = new ButtonType("إلغاء");
        confirm.getButtonTypes().setAll(deleteBtn, cancelBtn);

        // The custom button types are compared by identity, so only the delete choice goes ahead
        // and any other result does nothing.
        Optional<ButtonType> result = confirm.showAndWait();
        // The listener is checked only after the dialog closes, so without one the confirmation
        // still appears but has no effect.
        if (result.isPresent() && result.get() == deleteBtn && actions != null) {

            // تأثير الحذف
            FadeTransition fadeOut = new FadeTransition(Duration.millis(300), cardContainer);
            fadeOut.setFromValue(1.0);
            fadeOut.setToValue(0.0);
            // The owner's delete runs only when the 300 ms fade completes, so the card has already
            // faded out before the owner is told.
            fadeOut.setOnFinished(e -> actions.delete(reportIndex));
            fadeOut.play();
        }
    }

    @FXML
    private void handleViewDetails() {
        if (actions != null) {
            actions.viewDetails(report);
        }
    }

    // ============= Animation Methods =============

    public void playEntranceAnimation() {
        if (cardContainer == null) return;

        // Both transitions start together and last 400 ms. The card jumps to transparent at 80%
        // scale, then eases to full size and full opacity.
        FadeTransition fadeIn = new FadeTransition(Duration.millis(400), cardContainer);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);

        ScaleTransition scaleIn = new ScaleTransition(Duration.millis(400), cardContainer);
        scaleIn.setFromX(0.8);
        scaleIn.setFromY(0.8);
        scaleIn.setToX(1.0);
        scaleIn.setToY(1.0);

        fadeIn.play();
        scaleIn.play();
    }
}
