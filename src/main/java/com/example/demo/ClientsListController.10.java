/*
 * Drives a JavaFX screen that lists clients, loads them page by page as a search term changes, and
 * shows one selected client's details with their lawsuits browsed one at a time. The search box
 * and list paging share the offset, loading, hasMore and searchTerm fields. The selected client's
 * lawsuits sit in cases with caseIndex as the cursor, which the navigation controls and case
 * display read. Police reports are added through an overlay form or edited in a modal dialog; each
 * save goes to caseRepository and then refreshAfterUpdate with the lawsuit id. clearClientDetails
 * returns the view to its empty state and stops the pending timelines.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.PoliceReport;
import com.example.demo.utilities.HijriDatePicker;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    @FXML private BorderPane rootPane;
    @FXML private ListView<Client> clientListView;
    @FXML private VBox clientCasesContainer;
    @FXML private VBox clientDetailsPane;
    @FXML private VBox placeholderPane;
    @FXML private TilePane attachmentsContainer;
    @FXML private Label attachmentCountLabel;
    @FXML private Label clientNameDetailsLabel;
    @FXML private Label clientPhoneDetailsLabel;
    @FXML private Label clientAddressDetailsLabel;
    @FXML private Label clientSecondaryPhoneDetailsLabel;
    @FXML private Label clientEmailDetailsLabel;
    @FXML private Label clientTypeDetailsLabel;
    @FXML private Label clientNationalIdDetailsLabel;
    @FXML private Label clientCommercialRegisterDetailsLabel;
    @FXML private Label clientMaritalStatusDetailsLabel;
    @FXML private Label clientSourceDetailsLabel;
    @FXML private Label clientIdIssuingAuthorityDetailsLabel;
    @FXML private Label clientTaxCardDetailsLabel;
    @FXML private Label clientCreatedDateDetailsLabel;
    @FXML private HBox caseNavigationBox;
    @FXML private Label caseCounterLabel;
    @FXML private TextField searchField;
    @FXML private Button prevCaseButton;
    @FXML private Button nextCaseButton;
    @FXML private Button openAttachmentFolderButton;
    @FXML private ProgressIndicator listLoadingIndicator;
    @FXML private HBox filesDisplayBox;

    /**
     * Backing list of the clients loaded so far; a new search clears it, and later pages are
     * expected to be appended to it.
     */
    private final ObservableList<Client> clients = FXCollections.observableArrayList();
    private Client client;
    /**
     * Reads and writes for lawsuits and police reports go through this DatabaseFacade, typed as
     * LawsuitDao3.
     */
    private final LawsuitDao3 caseRepository = new DatabaseFacade();
    private List<Lawsuit> cases = new ArrayList<>();
    /**
     * Cursor into cases; -1 means no case is selected, which displayCaseByIndex treats as out of
     * range and answers with a placeholder.
     */
    private int caseIndex = -1;
    /**
     * Paging state for loadClients: the offset is reset to 0 only when the trimmed search text
     * changes, and loading and hasMore gate both filterAndDisplayClients and loadMoreClients.
     */
    private int clientOffset = 0;
    private boolean loading = false;
    private boolean hasMore = true;
    private String searchTerm = "";
    private Timeline animationTimeline;
    /**
     * pendingTimeline holds the delayed playback from scheduleTimelinePlayback; stopTimelines
     * stops and drops both timelines.
     */
    private Timeline pendingTimeline;

    private void showAddPoliceReportDialog(Lawsuit Lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-police-report-form.fxml"));
            VBox formRoot = loader.load();
            AddPoliceReportFormController controller = loader.getController();
            controller.setLawsuitId(Lawsuit.getId());
            controller.setListener(new AddPoliceReportFormController.ReportFormListener() {
                @Override public void onSave(PoliceReport report) {
                    try {
                        // The report is stored before its attachments are uploaded. A SQLException
                        // here skips the upload, the success message and the refresh, and goes
                        // straight to the error message.
                        caseRepository.addPoliceReport(report);
                        controller.uploadAttachments(report);
                        showInfo("نجاح", "تمت إضافة محضر الشرطة بنجاح.");
                        // Reloads the view for this lawsuit so the new report appears.
                        refreshAfterUpdate(Lawsuit.getId());
                    } catch (SQLException e) {
                        showError("خطأ في قاعدة البيانات", "فشل في إضافة محضر الشرطة: " + e.getMessage());
                    }
                    // Runs after both success and a database failure, so the overlay closes either
                    // way.
                    fadeOutOverlay();
                }
                @Override public void onCancel() { fadeOutOverlay(); }
            });
            // The overlay stays open until the listener calls fadeOutOverlay, from a save or a
            // cancel.
            showOverlayForm(formRoot);
        } catch (IOException e) {
            logger.error("Failed to load police report form.", e);
            showError("خطأ فادح", "لا يمكن تحميل نموذج محضر الشرطة: " + e.getMessage());
        }
    }

    private void showEditPoliceReportDialog(PoliceReport report) {
        try {
            Dialog<PoliceReport> dialog = new Dialog<>();
            dialog.setTitle("تعديل محضر الشرطة");
            dialog.setHeaderText("تعديل بيانات المحضر رقم: " + textOrUnavailable(report.getReportNumber()));
            
            // Apply dialog styles
            DialogPane dialogPane = dialog.getDialogPane();
            // If the stylesheet resource is missing, getResource returns null and toExternalForm
            // throws; the outer catch then reports the error, and no dialog opens.
            dialogPane.getStylesheets().add(getClass().getResource("/com/example/demo/css/components/dialogs.css").toExternalForm());
            dialogPane.setPrefWidth(600);
            
            // Create form content
            VBox content = new VBox(15);
            content.setPadding(new Insets(20));
            content.getStyleClass().add("dialog-content");
            
            // Two-column grid: labels in column 0 take 25% of the width, and inputs in column 1
            // take the other 75%. Rows 0 through 10 each hold one label and one field.
            GridPane form = new GridPane();
            form.setHgap(15);
            form.setVgap(10);
            ColumnConstraints col1 = new ColumnConstraints();
            col1.setPercentWidth(25);
            ColumnConstraints col2 = new ColumnConstraints();
            col2.setPercentWidth(75);
            form.getColumnConstraints().addAll(col1, col2);
            
            TextField reportNumber = new TextField(report.getReportNumber());
            HijriDatePicker reportDate = new HijriDatePicker(report.getReportDate());
            TextField policeStation = new TextField(report.getPoliceStation());
            TextField officerName = new TextField(report.getOfficerName());
            HijriDatePicker incidentDate = new HijriDatePicker();
            // Only the date part of incidentDateTime is shown. The picker stays empty when the
            // report has no incident time.
            if (report.getIncidentDateTime() != null) incidentDate.setValue(report.getIncidentDateTime().toLocalDate());
            TextField primaryNumber = new TextField(report.getReportingUnit());
            TextField issuerNumber = new TextField(report.getReportingRegion());
            TextField administrativeNumber = new TextField(report.getReportingCity());
            TextField judicialNumber = new TextField(report.getReportingDistrict());
            TextArea incidentDescription = new TextArea(report.getIncidentDescription());
            incidentDescription.setPrefRowCount(3);
            incidentDescription.setWrapText(true);
            TextArea notes = new TextArea(report.getNotes());
            notes.setPrefRowCount(3);
            notes.setWrapText(true);
            
            form.add(new Label("رقم المحضر:"), 0, 0);
            form.add(reportNumber, 1, 0);
            form.add(new Label("تاريخ المحضر:"), 0, 1);
            form.add(reportDate, 1, 1);
            form.add(new Label("قسم الشرطة:"), 0, 2);
            form.add(policeStation, 1, 2);
            form.add(new Label("اسم الضابط:"), 0, 3);
            form.add(officerName, 1, 3);
            form.add(new Label("تاريخ الحادث:"), 0, 4);
            form.add(incidentDate, 1, 4);
            form.add(new Label("الرقم الأولي:"), 0, 5);
            form.add(primaryNumber, 1, 5);
            form.add(new Label("رقم الصادر:"), 0, 6);
            form.add(issuerNumber, 1, 6);
            form.add(new Label("الرقم الإداري:"), 0, 7);
            form.add(administrativeNumber, 1, 7);
            form.add(new Label("رقم القضية الأساسي:"), 0, 8);
            form.add(judicialNumber, 1, 8);
            form.add(new Label("وصف الحادث:"), 0, 9);
            form.add(incidentDescription, 1, 9);
            form.add(new Label("ملاحظات:"), 0, 10);
            form.add(notes, 1, 10);
            
            content.getChildren().addAll(form);
            dialogPane.setContent(content);
            
            ButtonType saveButtonType = new ButtonType("حفظ التعديلات", ButtonBar.ButtonData.OK_DONE);
            ButtonType cancelButtonType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
            dialogPane.getButtonTypes().addAll(saveButtonType, cancelButtonType);
            
            // The result converter passes the pressed button, the save button type, the original
            // report and every input to lambda$made$30, which yields the dialog's result.
            dialog.setResultConverter(dialogButton -> lambda$made$30(saveButtonType, report, reportNumber, reportDate,
                    policeStation, officerName, incidentDate, primaryNumber, issuerNumber, administrativeNumber,
                    judicialNumber, incidentDescription, notes, dialogButton));
            
            // showAndWait blocks until the dialog closes. The update runs only when the converter
            // produced a report.
            dialog.showAndWait().ifPresent(updatedReport -> {
                try {
                    caseRepository.updatePoliceReport(updatedReport);
                    // Refreshes using the case id carried by the updated report, not a lawsuit
                    // passed in. A failed update reaches the catch before the refresh or the
                    // success message.
                    refreshAfterUpdate(updatedReport.getCaseId());
                    showInfo("تم التحديث", "تم تحديث محضر الشرطة بنجاح");
                } catch (Exception e) {
                    showError("خطأ في التحديث", "فشل تحديث محضر الشرطة: " + e.getMessage());
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            showError("خطأ", "حدث خطأ أثناء فتح نافذة تعديل المحضر: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void updateCaseNavigation() {
        // Example: with 3 cases and caseIndex 0, the box is shown, Previous is disabled, Next is
        // enabled and the counter reads "1 / 3". With one case the box is hidden and the counter
        // reads "1 / 1".
        boolean hasMultipleCases = cases.size() > 1;
        caseNavigationBox.setVisible(hasMultipleCases);
        caseNavigationBox.setManaged(hasMultipleCases);
        if (!cases.isEmpty()) {
            prevCaseButton.setDisable(caseIndex <= 0);
            nextCaseButton.setDisable(caseIndex >= cases.size() - 1);
            caseCounterLabel.setText(String.format("%d / %d", caseIndex + 1, cases.size()));
        } else {
            // With no cases, only the counter is blanked; the buttons keep their last disabled
            // state inside the already hidden box.
            caseCounterLabel.setText("");
        }
    }

    private String valueOrDefault(String value, String defaultValue) {
        // Null, empty and whitespace-only values all yield the default. Any other value is
        // returned untrimmed, so "  x " comes back as "  x ".
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        return value;
    }

    private void showAttachmentsDialog(java.util.List<File> files, String title) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText("الملفات المرتبطة - " + title);
        // Window-modal and owned by the window holding rootPane, so rootPane must already be in a
        // shown scene or getScene() returns null and this throws.
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(rootPane.getScene().getWindow());
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        
        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setPrefWidth(500);
        content.setPrefHeight(400);
        content.getStyleClass().add("dialog-content");
        
        Label countLabel = new Label("عدد الملفات: " + files.size());
        countLabel.getStyleClass().add("dialog-title");
        content.getChildren().add(countLabel);
        
        // Add a note for power of attorney
        if (title.contains("توكيل")) {
            Label noteLabel = new Label("ملاحظة: يمكنك فتح ملفات التوكيل بالنقر المزدوج أو استخدام زر الفتح");
            noteLabel.getStyleClass().add("dialog-info");
            content.getChildren().add(noteLabel);
        }
        
        ListView<File> fileList = new ListView<>();
        fileList.getItems().addAll(files);
        fileList.setPrefHeight(300);
        fileList.getStyleClass().add("file-list");
        
        // The cell factory and both click handlers are lambda$made$28, lambda$made$27 and
        // lambda$made$26, each given the list itself.
        fileList.setCellFactory(view -> lambda$made$28(view));
        fileList.setOnMouseClicked(event -> lambda$made$27(fileList, event));
        
        content.getChildren().add(fileList);
        
        // Add open button
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        
        Button openBtn = new Button("فتح");
        openBtn.getStyleClass().add("primary-button");
        openBtn.setOnAction(event -> lambda$made$26(fileList, event));
        
        Button closeBtn = new Button("إغلاق");
        closeBtn.getStyleClass().add("secondary-button");
        closeBtn.setOnAction(event -> lambda$made$25(dialog, event));
        
        buttonBox.getChildren().addAll(openBtn, closeBtn);
        content.getChildren().add(buttonBox);
        
        dialog.getDialogPane().setContent(content);
        // Adds a standard Close button type beside the custom buttons, so the dialog can be
        // dismissed through the dialog's own button bar as well as through closeBtn.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.showAndWait();
    }

    private ImageView loadImageView(String path, int size) {
        // Returns null when loadIcon yields no image, so callers must check for null before adding
        // the view to a scene.
        Image img = loadIcon(path, size);
        if (img != null) {
            ImageView iv = new ImageView(img);
            iv.setCache(true);
            // Caches the rendered icon and favours drawing speed over quality when it is
            // transformed.
            iv.setCacheHint(CacheHint.SPEED);
            return iv;
        }
        return null;
    }

    /**
     * Both helpers tolerate a missing indicator, since that field may not be injected.
     */
    private void showListLoading() { if (listLoadingIndicator != null) listLoadingIndicator.setVisible(true); }
    private void hideListLoading() { if (listLoadingIndicator != null) listLoadingIndicator.setVisible(false); }

    private void clearClientDetails() {
        logger.info("Clearing client details view.");
        // Selection is cleared first so the list shows nothing selected while the fields below are
        // reset.
        clientListView.getSelectionModel().clearSelection();
        this.client = null;
        this.cases.clear();
        this.caseIndex = -1;
        clientNameDetailsLabel.setText("بيانات الموكل");
        clientPhoneDetailsLabel.setText("");
        clientAddressDetailsLabel.setText("");
        clientSecondaryPhoneDetailsLabel.setText("");
        clientEmailDetailsLabel.setText("");
        clientTypeDetailsLabel.setText("");
        clientNationalIdDetailsLabel.setText("");
        clientCommercialRegisterDetailsLabel.setText("");
        clientMaritalStatusDetailsLabel.setText("");
        clientIdIssuingAuthorityDetailsLabel.setText("");
        clientTaxCardDetailsLabel.setText("");
        if(clientSourceDetailsLabel != null) clientSourceDetailsLabel.setText("");
        clientCreatedDateDetailsLabel.setText("");
        clientCasesContainer.getChildren().clear();
        attachmentsContainer.getChildren().clear();
        attachmentCountLabel.setText("(0)");
        clientDetailsPane.setVisible(false);
        clientDetailsPane.setManaged(false);
        if (placeholderPane != null) {
            placeholderPane.setVisible(true);
            placeholderPane.setManaged(true);
        }
        caseNavigationBox.setVisible(false);
        caseNavigationBox.setManaged(false);
        openAttachmentFolderButton.setDisable(true);
        // Restores the ID and register labels to visible and managed, so the next client shown
        // starts with both in place whatever was hidden for the last one.
        clientNationalIdDetailsLabel.setVisible(true);
        clientNationalIdDetailsLabel.setManaged(true);
        clientCommercialRegisterDetailsLabel.setVisible(true);
        clientCommercialRegisterDetailsLabel.setManaged(true);
        if (filesDisplayBox != null) {
            filesDisplayBox.setVisible(false);
            filesDisplayBox.setManaged(false);
        }
        // Stops any pending playback so a delayed timeline does not act on a view that has just
        // been emptied.
        stopTimelines();
    }

    private void stopTimelines() {
        if (animationTimeline != null) {
            animationTimeline.stop();
            // Each reference is set to null after stopping, so a later call finds nothing to stop
            // and the next schedule starts fresh.
            animationTimeline = null;
        }
        if (pendingTimeline != null) {
            pendingTimeline.stop();
            pendingTimeline = null;
        }
    }

    @FXML private void filterAndDisplayClients() {
        // A null text is treated as empty, and surrounding spaces are dropped before comparing
        // with the stored term.
        String searchText = searchField.getText() != null ? searchField.getText().trim() : "";
        // While a page is loading, the keystroke is ignored and no load is queued.
        if (loading) return;
        // A changed term restarts paging at offset 0 with an empty list. The same term, such as
        // "ali" followed by "ali ", keeps the offset and existing clients and still calls
        // loadClients with true.
        if (!searchText.equals(searchTerm)) {
            clientOffset = 0;
            searchTerm = searchText;
            clients.clear();
            hasMore = true;
        }
        loadClients(searchText, true);
    }

    private void displayCaseByIndex(int index) {
        // The container always holds exactly one child afterwards: the case card or the
        // placeholder.
        clientCasesContainer.getChildren().clear();
        if (index >= 0 && index < cases.size()) {
            Lawsuit Lawsuit = cases.get(index);
            logger.info("Displaying case index " + index + ", Lawsuit ID: " + Lawsuit.getId());
            clientCasesContainer.getChildren().add(buildCaseCard(Lawsuit));
        } else {
            clientCasesContainer.getChildren().add(createPlaceholderLabel("لا توجد قضية لعرضها."));
            logger.info("displayCaseByIndex: Invalid index " + index);
        }
    }

    private Label createPlaceholderLabel(String text) {
        Label lbl = new Label(text);
        lbl.getStyleClass().add("placeholder-label");
        lbl.setAlignment(Pos.CENTER);
        lbl.setWrapText(true);
        lbl.setMaxWidth(Double.MAX_VALUE);
        return lbl;
    }

    private void loadMoreClients() {
        // Skips when a load is running or the last load reported no more rows, and reuses the
        // stored term, not the current text in the field.
        if (loading || !hasMore) return;
        logger.debug("Loading more clients. Current offset: {}, Search term: '{}'", clientOffset, searchTerm);
        loadClients(searchTerm, false);
    }

    private void scheduleTimelinePlayback() {
        // Restarting on every call makes this a debounce: calls closer than 100 ms apart cancel
        // each other, and only the last one fires lambda$made$24.
        if (pendingTimeline != null) {
            pendingTimeline.stop();
        }
        
        pendingTimeline = new Timeline(new KeyFrame(Duration.millis(100), event -> lambda$made$24(event)));
        pendingTimeline.play();
    }

    private void navigateToMainView() {
        try {
            // The main view replaces this screen's scene in the same window; a load failure leaves
            // the current screen in place and shows an error.
            loadFxmlIntoWindow("main-view.fxml", "الشاشة الرئيسية");
        } catch (IOException e) {
            showError("خطأ في النظام", "حدث خطأ أثناء العودة للصفحة الرئيسية: " + e.getMessage());
            e.printStackTrace();
        }
    }
    private void loadFxmlIntoWindow(String fxmlPath, String title) throws IOException {
        String resourcePath = "/com/example/demo/" + fxmlPath;
        if (!resourcePath.startsWith("/")) resourcePath = "/" + resourcePath;
        // Throws IOException if the FXML cannot be loaded, before the stage is touched, so the old
        // scene stays on failure.
        Parent root = new FXMLLoader(getClass().getResource(resourcePath)).load();
        Stage stage = (Stage) rootPane.getScene().getWindow();
        // A new Scene replaces the current one on the stage that holds rootPane, so this
        // controller's view is discarded.
        stage.setScene(new Scene(root));
        stage.setTitle(title);
        stage.show();
    }

    /**
     * Immutable holder of an attachment's title, two description strings and its file.
     */
    private static class Attachment {
        final String title;
        final String description;
        final File file;
        final String description2;

        Attachment(String title, String description, File file, String description2) {
            this.title = title;
            this.description = description;
            this.file = file;
            this.description2 = description2;
        }
    }
}
