/*
 * Drives a JavaFX form that either creates a new police report or edits an existing one for a
 * lawsuit. After initialize wires the attachment table, the caller uses loadReport for editing, or
 * setStageId and then setLawsuitId for a new report, because loadStages reads stageId when it
 * runs. handleSave validates the input, copies the fields into a PoliceReport and passes it to the
 * listener; nothing is persisted here. Once the caller has saved the report and it has an id, it
 * calls uploadAttachments, which sends both attachment lists to AttachmentUtils under the
 * "POLICE_REPORT" entity key.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Attachment;
import com.example.demo.model.LegalCase;
import com.example.demo.model.PoliceReport;
import com.example.demo.service.StageService;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.HijriDatePicker;

import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddPoliceReportFormController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(AddPoliceReportFormController.class);

    @FXML private VBox policeReportFormRoot;
    @FXML private Label formTitle;

    // حقول المحضر
    @FXML private TextField reportNumberField;
    @FXML private ComboBox<LegalCase> stageComboBox;
    @FXML private HijriDatePicker reportDatePicker;
    @FXML private TextField policeStationField;
    @FXML private TextField officerNameField;
    @FXML private HijriDatePicker incidentDatePicker;
    @FXML private TextField incidentTimeField;
    @FXML private TextArea incidentDescriptionArea;
    @FXML private TextField initialReportNumberField;
    @FXML private TextField dispatchNumberField;
    @FXML private TextField administrativeNumberField;
    @FXML private TextField primaryCaseNumberField;
    @FXML private TextArea notesArea;
    @FXML private TableView<Attachment> attachmentsTable;
    @FXML private TableColumn<Attachment, String> attachNameCol;
    @FXML private TableColumn<Attachment, String> attachSizeCol;
    @FXML private TableColumn<Attachment, Void> attachActionsCol;
    @FXML private Label attachmentsCountLabel;
    @FXML private Button saveButton;
    @FXML private Button cancelButton;

    /**
     * Null means a new report is being created; otherwise handleSave writes the edits into this
     * same object.
     */
    private PoliceReport report;
    private Integer lawsuitId;
    /**
     * Zero means no stage. The value is used twice: for preselection in loadStages and as a
     * fallback in handleSave when the combo has no value.
     */
    private int stageId = 0;
    private ReportFormListener listener;
    private DataAccess attachmentRepository;
    /**
     * Backs the attachments table; AttachmentUtils adds to it and reads it while saving.
     */
    private final ObservableList<Attachment> attachments = FXCollections.observableArrayList();
    /**
     * Shared with AttachmentUtils by reference, and getPendingAttachments returns this live list
     * rather than a copy.
     */
    private final List<Attachment> pendingAttachments = new ArrayList<>();

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Created here, so loadAttachments and uploadAttachments only find a repository after FXML
        // loading has run initialize.
        attachmentRepository = new DatabaseFacade();
        AttachmentUtils.setupAttachmentTable(
                attachmentsTable,
                attachNameCol,
                attachSizeCol,
                attachActionsCol,
                attachments,
                pendingAttachments,
                attachmentsCountLabel);
    }

    public void setListener(ReportFormListener listener) {
        this.listener = listener;
    }

    /**
     * A null report is stored but nothing loads, so the form stays in create mode with its default
     * title.
     */
    public void loadReport(PoliceReport report) {
        this.report = report;
        if (report != null) {
            this.lawsuitId = report.getCaseId();
            this.stageId = report.getStageId();
            loadStages();
            populateForm();
        }
    }

    /**
     * Stages load immediately, so a stage id must already be set for it to be preselected.
     */
    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
        loadStages();
    }


    public void setStageId(int stageId){
        this.stageId = stageId;
    }
    /**
     * Example: stages with ids 4 and 7. A stageId of 7 selects 7, and 0 selects 4. A stageId of 9
     * leaves nothing selected, so handleSave then rejects the form until a stage is picked.
     */
    private void loadStages() {
        if (lawsuitId == null || lawsuitId <= 0) {
            return;
        }
        StageService stageService = new StageService();
        List<LegalCase> stages = stageService.getLitigationStagesByLawsuitId(lawsuitId);
        stageComboBox.getItems().setAll(stages);
        if (!stages.isEmpty()) {
            if (stageId > 0) {
                stages.stream()
                        .filter(stage -> stage.getId() == stageId)
                        .findFirst()
                        .ifPresent(stageComboBox::setValue);
            } else {
                stageComboBox.getSelectionModel().selectFirst();
            }
        }
    }

    private void populateForm() {
        formTitle.setText("تعديل محضر شرطة");
        saveButton.setText("تحديث المحضر");
        reportNumberField.setText(report.getReportNumber());
        reportDatePicker.setValue(report.getReportDate());
        policeStationField.setText(report.getPoliceStation());
        officerNameField.setText(report.getOfficerName());
        // LocalTime.toString omits zero seconds, giving for example "14:30", which LocalTime.parse
        // in buildIncidentDateTime reads back unchanged.
        if (report.getIncidentDateTime() != null){
            LocalDate date = report.getIncidentDateTime().toLocalDate();
            LocalTime time = report.getIncidentDateTime().toLocalTime();
            incidentDatePicker.setValue(date);
            incidentTimeField.setText(time.toString());

        }
        incidentDescriptionArea.setText(report.getIncidentDescription());
        // These four fields carry the initial, dispatch, administrative and primary case numbers;
        // handleSave uses the same mapping in reverse.
        initialReportNumberField.setText(report.getInitialReportNumber());
        dispatchNumberField.setText(report.getDispatchNumber());
        administrativeNumberField.setText(report.getAdministrativeNumber());
        primaryCaseNumberField.setText(report.getPrimaryCaseNumber());
        notesArea.setText(report.getNotes());
        // Only a report that already has a database id can have stored attachments.
        if (report.getId() > 0) {
            loadAttachments(report.getId());
        }
    }

    @FXML
    private void handleAddAttachment() {
        AttachmentUtils.chooseAndAddFile(
                (Stage) policeReportFormRoot.getScene().getWindow(),
                attachments,
                attachmentsCountLabel);
    }

    private void loadAttachments(int reportId) {
        if (reportId <= 0 || attachmentRepository == null) {
            return;
        }
        try {
            // Uses the same entity key as uploadAttachments, so saved files reappear on edit.
            attachments.setAll(attachmentRepository.getAttachmentsByEntity("POLICE_REPORT", reportId));
            AttachmentUtils.updateCountLabel(attachments, attachmentsCountLabel);
        } catch (Exception e) {
            logger.error("فشل تحميل مرفقات المحضر: " + e.getMessage());
        }
    }

    /**
     * Must run after the report is saved, since a missing or non-positive id makes it a no-op.
     * Example: with a blank number and id 12 the title becomes "محضر #12". A stage id of 0 is
     * passed as null.
     */
    public void uploadAttachments(PoliceReport savedReport) {
        if (savedReport == null || savedReport.getId() <= 0) {
            return;
        }
        String title = savedReport.getReportNumber() == null || savedReport.getReportNumber().trim().isEmpty()
                ? "محضر #" + savedReport.getId()
                : "محضر " + savedReport.getReportNumber();
        AttachmentUtils.saveAttachments(
                attachmentRepository,
                getAttachments(),
                getPendingAttachments(),
                "POLICE_REPORT",
                savedReport.getId(),
                savedReport.getCaseId(),
                savedReport.getStageId() > 0 ? savedReport.getStageId() : null,
                title);
    }

    /**
     * Returns a snapshot so callers cannot change the rows shown in the table.
     */
    public List<Attachment> getAttachments() {
        return new ArrayList<>(attachments);
    }

    public List<Attachment> getPendingAttachments() {
        return pendingAttachments;
    }



    @FXML
    private void handleSave(ActionEvent event) {
        // validateRequired returns true when the field is invalid, so the return stops the save.
        if (validateRequired(reportNumberField, "رقم المحضر مطلوب.")) return;

        // A stage is required only when the lawsuit actually has stages loaded.
        if (!stageComboBox.getItems().isEmpty() && stageComboBox.getValue() == null) {
            showError("خطأ في الإدخال", "درجة التقاضي مطلوبة.");
            stageComboBox.requestFocus();
            return;
        }

        if (incidentDatePicker.getValue() != null && reportDatePicker.getValue() != null) {
            // isBefore is strict, so a report filed on the same day as the incident passes.
            if (reportDatePicker.getValue().isBefore(incidentDatePicker.getValue())) {
                showError("خطأ في الإدخال", "تاريخ تقديم المحضر لا يمكن أن يكون قبل تاريخ وقوع الحادث.");
                reportDatePicker.requestFocus();
                return;
            }
        }

        // The existing report is changed in place before the listener runs, so its fields already
        // hold the edits even if the listener's save fails.
        PoliceReport target = report != null ? report : new PoliceReport();
        if (stageComboBox.getValue() != null) {
            target.setStageId(stageComboBox.getValue().getId());
        } else {
            target.setStageId(0);
        }
        target.setReportNumber(trimOrEmpty(reportNumberField.getText()));
        target.setReportDate(reportDatePicker.getValue());
        target.setPoliceStation(trimOrEmpty(policeStationField.getText()));
        target.setOfficerName(trimOrEmpty(officerNameField.getText()));
        target.setIncidentDescription(trimOrEmpty(incidentDescriptionArea.getText()));
        target.setNotes(trimOrEmpty(notesArea.getText()));
        target.setIncidentDateTime(buildIncidentDateTime());
        target.setInitialReportNumber(trimOrEmpty(initialReportNumberField.getText()));
        target.setDispatchNumber(trimOrEmpty(dispatchNumberField.getText()));
        target.setAdministrativeNumber(trimOrEmpty(administrativeNumberField.getText()));
        target.setPrimaryCaseNumber(trimOrEmpty(primaryCaseNumberField.getText()));

        // Keeps an existing report's case; the lawsuit id only fills in an unset case id.
        if (target.getCaseId() == 0 && lawsuitId != null) {
            target.setCaseId(lawsuitId);
        }
        // Falls back to the externally supplied stage when the combo offered no selection, for
        // example when no stages loaded.
        if (target.getStageId() == 0 && stageId > 0) {
            target.setStageId(stageId);
        }

        // Persistence belongs to the listener; with none set, the built report is discarded.
        if (listener != null) {
            listener.onSave(target);
        }
    }

    /**
     * Without a date there is no incident time at all, even if time text was typed.
     */
    private LocalDateTime buildIncidentDateTime() {
        LocalDate date = incidentDatePicker.getValue();
        if (date == null) {
            return null;
        }
        // LocalTime.parse expects ISO form, so "9:05" fails and falls back to midnight while
        // "09:05" succeeds.
        String timeText = incidentTimeField.getText().trim();
        if (timeText == null || timeText.isEmpty()) {
            return date.atStartOfDay();
        }
        try {
            LocalTime time = LocalTime.parse(timeText);
            return LocalDateTime.of(date, time);
        } catch (DateTimeParseException ex) {
            logger.error("تنسيق الوقت غير صحيح: " + timeText + " - سيتم استخدام منتصف الليل.");
            return date.atStartOfDay();
        }
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    // =============== Helpers ===============
    private boolean validateRequired(TextField field, String message) {
        if (field.getText() == null || field.getText().trim().isEmpty()) {
            logger.error(message);
            showError("خطأ في الإدخال", message);
            field.requestFocus();
            return true;
        }
        return false;
    }

    private String trimOrEmpty(String text) {
        // Blank or null input becomes an empty string, so the report never receives null from
        // these fields.
        return text == null || text.trim().isEmpty() ? "" : text.trim();
    }

    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Blocks until the user closes the dialog, so handleSave returns only afterward.
        alert.showAndWait();
    }

    /**
     * Implemented by the caller hosting the form; onSave receives the filled report, and the
     * caller then persists it and calls uploadAttachments.
     */
    public interface ReportFormListener {
        void onSave(PoliceReport report);
        void onCancel();
    }
}
