/*
 * Backs a JavaFX form for entering or editing a prosecution investigation record. It checks the
 * required fields and the date order, and copies a chosen document into application storage. It
 * then hands the finished object to a listener instead of saving it itself. After FXML injection,
 * initialize fills the combo boxes, adds blur validators, wires the buttons and prepares the
 * attachments table. The host then calls setListener, and either setLawsuitId/setStageId for a new
 * record or setInvestigation for an existing one. In edit mode, saved attachments are loaded into
 * the table, and new ones gather in the lists exposed by the two getters.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Attachment;
import com.example.demo.model.LegalCase;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.service.AttachmentService;
import com.example.demo.service.StageService;
import com.example.demo.utilities.HijriDatePicker;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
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
import javafx.scene.control.Tooltip;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddProsecutionInvestigationFormController implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(AddProsecutionInvestigationFormController.class);

    @FXML private TextField policeReportNumberField;
    @FXML private TextField prosecutionLocalNumberField;
    @FXML private TextField prosecutionCentralNumberField;
    @FXML private HijriDatePicker investigationDatePicker;
    @FXML private TextField prosecutorNameField;
    @FXML private TextField prosecutionOfficeField;
    @FXML private ComboBox<String> investigationTypeCombo;
    @FXML private ComboBox<LegalCase> stageComboBox;
    @FXML private TextArea chargesArea;
    @FXML private TextArea investigationResultArea;
    @FXML private TextArea witnessesArea;
    @FXML private TextArea evidenceArea;
    @FXML private TextArea defendantStatementArea;
    @FXML private TextArea victimStatementArea;
    @FXML private HijriDatePicker nextHearingDatePicker;
    @FXML private ComboBox<String> investigationStatusCombo;
    @FXML private TextArea notesArea;
    @FXML private TextField documentPathField;
    @FXML private Button browseDocumentButton;
    @FXML private Button saveButton;
    @FXML private Button cancelButton;

    /**
     * Receives the result of save or cancel; while it is null, both buttons do nothing beyond
     * validation and the document copy.
     */
    private ProsecutionInvestigationListener listener;
    /**
     * The record passed to setInvestigation; handleSave writes into this same instance when
     * editMode is true.
     */
    private ProsecutionInvestigation investigation;
    /**
     * Becomes true only through setInvestigation; it decides whether save mutates the existing
     * object or builds a new one.
     */
    private boolean editMode = false;
    /**
     * Zero means no lawsuit was supplied; a positive value enables stage loading and becomes the
     * case id of a new record.
     */
    private int lawsuitId = 0;
    /**
     * Fallback stage id, used when no stage is selected in the combo box; it also picks the
     * preselected stage in loadStages.
     */
    private int stageId = 0;

    @FXML private TableView<Attachment> attachmentsTable;
    @FXML private TableColumn<Attachment, String> attachNameCol;
    @FXML private TableColumn<Attachment, String> attachSizeCol;
    @FXML private TableColumn<Attachment, Void> attachActionsCol;
    @FXML private Label attachmentsCountLabel;

    /**
     * Backs the attachments table, so adding or removing here updates the view and the count
     * label.
     */
    private final ObservableList<Attachment> attachments = FXCollections.observableArrayList();
    /**
     * Shared with AttachmentUtils at setup time; getPendingAttachments returns this live list, not
     * a copy.
     */
    private final List<Attachment> pendingAttachments = new ArrayList<>();
    /**
     * Used only to read already saved attachments when an existing record is shown.
     */
    private final DataAccess attachmentRepository = new DatabaseFacade();

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        populateComboBoxes();
        addRequiredFieldValidators();
        bindButtonActions();

        // Setup Attachments table
        com.example.demo.utilities.AttachmentUtils.setupAttachmentTable(attachmentsTable, attachNameCol, attachSizeCol, attachActionsCol, attachments, pendingAttachments, attachmentsCountLabel);
    }

    /**
     * Fills the default values for a new record: the status combo gets its first entry and the
     * investigation date gets today; populateFields later overwrites both in edit mode.
     */
    private void populateComboBoxes() {
        investigationTypeCombo.getItems().addAll(
                "تحقيق أولي",
                "تحقيق تكميلي",
                "تحقيق إضافي",
                "إعادة تحقيق",
                "تحقيق استئناف",
                "تحقيق خبرة"
        );
        investigationStatusCombo.getItems().addAll(
                "قيد التحقيق",
                "تم الحفظ",
                "تم الإحالة للمحاكمة",
                "معلق",
                "تم الإغلاق",
                "في انتظار الاستئناف"
        );
        investigationStatusCombo.setValue("قيد التحقيق");
        investigationDatePicker.setValue(LocalDate.now());
    }

    private void addRequiredFieldValidators() {
        addFocusValidation(policeReportNumberField, "رقم المحضر مطلوب");
        addFocusValidation(prosecutorNameField, "اسم وكيل النيابة مطلوب");
        addFocusValidation(prosecutionOfficeField, "مكتب النيابة مطلوب");
    }

    /**
     * Checks only when the field loses focus, and whitespace-only text counts as empty, so a field
     * holding just spaces is flagged too.
     */
    private void addFocusValidation(TextField field, String message) {
        field.focusedProperty().addListener((obs, old, focused) -> {
            if (!focused) {
                if (field.getText().trim().isEmpty()) {
                    field.getStyleClass().add("error-field");
                    field.setTooltip(new Tooltip(message));
                } else {
                    field.getStyleClass().remove("error-field");
                    field.setTooltip(null);
                }
            }
        });
    }

    private void bindButtonActions() {
        browseDocumentButton.setOnAction(e -> browseForDocument());
        saveButton.setOnAction(e -> handleSave());
        cancelButton.setOnAction(e -> handleCancel());
    }

    @FXML
    private void browseForDocument() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("اختر ملف المستندات");

        FileChooser.ExtensionFilter allFiles = new FileChooser.ExtensionFilter(
                "جميع الملفات", "*.*");
        FileChooser.ExtensionFilter pdfFiles = new FileChooser.ExtensionFilter(
                "ملفات PDF", "*.pdf");
        FileChooser.ExtensionFilter wordFiles = new FileChooser.ExtensionFilter(
                "ملفات Word", "*.doc", "*.docx");
        FileChooser.ExtensionFilter imageFiles = new FileChooser.ExtensionFilter(
                "الصور", "*.png", "*.jpg", "*.jpeg");
        fileChooser.getExtensionFilters().addAll(allFiles, pdfFiles, wordFiles, imageFiles);

        // The dialog blocks until the user picks a file or cancels; a cancel returns null and
        // leaves the current path untouched. Only the path text is stored here, and copying
        // happens at save time.
        File selectedFile = fileChooser.showOpenDialog(
                (Stage) browseDocumentButton.getScene().getWindow());
        if (selectedFile != null) {
            documentPathField.setText(selectedFile.getAbsolutePath());
        }
    }

    @FXML
    private void handleSave() {
        // An invalid form has already been marked and alerted by validateForm, so save stops
        // before any field of the record is touched.
        if (!validateForm()) return;

        try {
            // A null result means the copy failed and an alert was shown; returning here skips the
            // listener, so nothing counts as saved.
            String resolvedDocumentPath = resolveDocumentPath();
            if (resolvedDocumentPath == null) {
                return;
            }

            // In edit mode the caller's own instance is written field by field, so values set
            // before a later return or exception stay on that object.
            ProsecutionInvestigation inv = editMode ? investigation : new ProsecutionInvestigation();

            // الحقول الأساسية
            inv.setPoliceReportNumber(getFieldText(policeReportNumberField));
            inv.setInvestigationNumber(getFieldText(prosecutionLocalNumberField));
            inv.setProsecutionCentralNumber(getFieldText(prosecutionCentralNumberField));
            inv.setInvestigationDate(investigationDatePicker.getValue());
            inv.setProsecutorName(getFieldText(prosecutorNameField));
            inv.setProsecutionOffice(getFieldText(prosecutionOfficeField));
            inv.setInvestigationType(investigationTypeCombo.getValue());

            // الحقول النصية
            inv.setCharges(getAreaText(chargesArea));
            inv.setInvestigationResult(getAreaText(investigationResultArea));
            inv.setWitnesses(getAreaText(witnessesArea));
            inv.setEvidence(getAreaText(evidenceArea));
            inv.setDefendantStatement(getAreaText(defendantStatementArea));
            inv.setVictimStatement(getAreaText(victimStatementArea));

            // الجلسة القادمة والحالة
            inv.setNextHearingDate(nextHearingDatePicker.getValue());
            inv.setInvestigationStatus(investigationStatusCombo.getValue());

            // الملاحظات والمستند
            inv.setNotes(getAreaText(notesArea));
            inv.setDocumentPath(resolvedDocumentPath);

            // معلومات النظام
            if (!editMode) {
                inv.setCreatedDate(LocalDateTime.now());
                if (lawsuitId > 0) {
                    inv.setCaseId(lawsuitId);
                }
            }

            // Stage ID
            if (stageComboBox.getValue() != null) {
                inv.setStageId(stageComboBox.getValue().getId());
                log.info("تم تعيين stage_id = {}", stageComboBox.getValue().getId());
            } else if (stageId > 0) {
                inv.setStageId(stageId);
                log.warn("تم تعيين stage_id من المتغير المباشر = {}", stageId);
            } else {
                inv.setStageId(0);
                log.warn("تم تعيين stage_id = 0 (سيتم تحديثه لاحقاً)");
            }

            // Persisting is left to the listener; this controller only builds the object.
            if (listener != null) listener.onSaved(inv);
        } catch (Exception e) {
            log.error("Error saving prosecution investigation", e);
            showErrorAlert("خطأ في الحفظ", "حدث خطأ أثناء حفظ بيانات التحقيق: " + e.getMessage());
        }
    }

    @FXML
    private void handleCancel() {
        if (listener != null) listener.onCancelled();
    }

    /**
     * Old error styles are cleared first so fixed fields lose their red mark. Every required field
     * is checked before returning, so all missing ones are marked at once.
     */
    private boolean validateForm() {
        boolean valid = true;
        clearErrorStyles();

        if (getFieldText(policeReportNumberField).isEmpty()) {
            markFieldError(policeReportNumberField, "رقم المحضر مطلوب");
            valid = false;
        }

        if (getFieldText(prosecutorNameField).isEmpty()) {
            markFieldError(prosecutorNameField, "اسم وكيل النيابة مطلوب");
            valid = false;
        }

        if (getFieldText(prosecutionOfficeField).isEmpty()) {
            markFieldError(prosecutionOfficeField, "مكتب النيابة مطلوب");
            valid = false;
        }

        // Date validation
        if (investigationDatePicker.getValue() == null) {
            investigationDatePicker.getStyleClass().add("error-field");
            valid = false;
        }

        // Validate that next hearing date is after investigation date
        if (investigationDatePicker.getValue() != null && nextHearingDatePicker.getValue() != null) {
            if (!nextHearingDatePicker.getValue().isAfter(investigationDatePicker.getValue())) {
                nextHearingDatePicker.getStyleClass().add("error-field");
                showErrorAlert("خطأ في التواريخ", "تاريخ الجلسة القادمة يجب أن يكون بعد تاريخ التحقيق");
                valid = false;
            }
        }

        // General alert only when no date alert has been shown
        if (!valid) {
            // True when the investigation date is missing, or the next hearing is empty or later,
            // which are the cases where the date-order alert above did not fire.
            if (investigationDatePicker.getValue() == null ||
                    (nextHearingDatePicker.getValue() == null ||
                            nextHearingDatePicker.getValue().isAfter(investigationDatePicker.getValue()))) {
                showErrorAlert("بيانات غير مكتملة", "يرجى ملء جميع الحقول المطلوبة");
            }
        }

        return valid;
    }

    private void clearErrorStyles() {
        policeReportNumberField.getStyleClass().remove("error-field");
        prosecutorNameField.getStyleClass().remove("error-field");
        prosecutionOfficeField.getStyleClass().remove("error-field");
        investigationDatePicker.getStyleClass().remove("error-field");
        nextHearingDatePicker.getStyleClass().remove("error-field");
    }

    private void markFieldError(TextField field, String message) {
        field.getStyleClass().add("error-field");
        field.setTooltip(new Tooltip(message));
    }

    /**
     * A null text becomes an empty string, so callers can test isEmpty without a null check.
     */
    private String getFieldText(TextField field) {
        return field.getText() != null ? field.getText().trim() : "";
    }

    private String getAreaText(TextArea area) {
        return area.getText() != null ? area.getText().trim() : "";
    }

    /**
     * Returns the path unchanged when it is blank, cannot be parsed, is relative, is not a regular
     * file or already lies in app storage. Otherwise it copies the file into the "prosecution"
     * folder and returns the new absolute path, or returns null after an alert if the copy fails.
     */
    private String resolveDocumentPath() {
        String rawPath = getFieldText(documentPathField);
        if (rawPath.isBlank()) {
            return rawPath;
        }

        Path sourcePath;
        try {
            sourcePath = Path.of(rawPath);
        } catch (InvalidPathException ignored) {
            return rawPath;
        }

        if (!sourcePath.isAbsolute() || !Files.isRegularFile(sourcePath)) {
            return rawPath;
        }
        if (AttachmentService.isInsideAppStorage(sourcePath)) {
            return rawPath;
        }

        try {
            Path copiedPath = AttachmentService.copyFileToAppFolder(sourcePath, "prosecution");
            log.info("تم نسخ ملف المستندات إلى مجلد التطبيق: {} -> {}", sourcePath, copiedPath);
            String copiedPathText = copiedPath.toAbsolutePath().toString();
            // Writing the copied path back into the field means a repeated save sends that path
            // through the storage check above.
            documentPathField.setText(copiedPathText);
            return copiedPathText;
        } catch (IOException e) {
            log.error("فشل نسخ ملف المستندات إلى مجلد التطبيق: {}", sourcePath, e);
            showErrorAlert("خطأ في الحفظ", "تعذر نسخ ملف المستندات إلى مجلد التطبيق: " + e.getMessage());
            return null;
        }
    }

    /**
     * showAndWait blocks the calling handler until the user dismisses the alert; a null header
     * leaves only the title and the message.
     */
    private void showErrorAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    public void setListener(ProsecutionInvestigationListener listener) {
        this.listener = listener;
    }

    /**
     * Call this after the FXML has loaded, since it fills the injected controls. It may also
     * replace lawsuitId and stageId with the record's values.
     */
    public void setInvestigation(ProsecutionInvestigation inv) {
        this.investigation = inv;
        this.editMode = true;
        populateFields(inv);
    }

    /**
     * Stages load immediately, so setStageId must be called first for its value to choose the
     * selection. Otherwise the first stage is selected, or the combo stays empty when the lawsuit
     * has none.
     */
    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
        loadStages();
    }

    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    /**
     * A non-positive lawsuitId leaves the combo untouched. When stageId matches no loaded stage,
     * nothing is selected, and handleSave then falls back to the stageId field.
     */
    private void loadStages() {
        if (lawsuitId <= 0) {
            log.warn("لا يمكن تحميل الدرجات: lawsuitId غير صالح");
            return;
        }

        try {
            StageService stageService = new StageService();
            List<LegalCase> stages = stageService.getLitigationStagesByLawsuitId(lawsuitId);

            stageComboBox.getItems().clear();
            stageComboBox.getItems().setAll(stages);

            if (!stages.isEmpty()) {
                if (stageId > 0) {
                    stages.stream()
                            .filter(s -> s.getId() == stageId)
                            .findFirst()
                            .ifPresent(stageComboBox::setValue);
                } else {
                    stageComboBox.getSelectionModel().selectFirst();
                }
                log.info("تم تحميل {} درجة تقاضي للقضية {}", stages.size(), lawsuitId);
            } else {
                log.warn("لا توجد درجات تقاضي للقضية {}", lawsuitId);
            }
        } catch (Exception e) {
            log.error("خطأ في تحميل درجات التقاضي", e);
            showErrorAlert("خطأ", "فشل تحميل درجات التقاضي: " + e.getMessage());
        }
    }

    private void populateFields(ProsecutionInvestigation inv) {
        if (inv == null) return;

        // stageId is copied from the record before loadStages runs so that the stored stage is
        // preselected; records without a case id skip stage loading.
        if (inv.getCaseId() > 0) {
            this.lawsuitId = inv.getCaseId();
            this.stageId = inv.getStageId();
            loadStages();
        }

        policeReportNumberField.setText(inv.getPoliceReportNumber());
        prosecutionLocalNumberField.setText(inv.getInvestigationNumber());
        prosecutionCentralNumberField.setText(inv.getProsecutionCentralNumber());
        investigationDatePicker.setValue(inv.getInvestigationDate());
        prosecutorNameField.setText(inv.getProsecutorName());
        prosecutionOfficeField.setText(inv.getProsecutionOffice());
        investigationTypeCombo.setValue(inv.getInvestigationType());
        chargesArea.setText(inv.getCharges());
        investigationResultArea.setText(inv.getInvestigationResult());
        witnessesArea.setText(inv.getWitnesses());
        evidenceArea.setText(inv.getEvidence());
        defendantStatementArea.setText(inv.getDefendantStatement());
        victimStatementArea.setText(inv.getVictimStatement());
        nextHearingDatePicker.setValue(inv.getNextHearingDate());
        investigationStatusCombo.setValue(inv.getInvestigationStatus());
        notesArea.setText(inv.getNotes());
        documentPathField.setText(inv.getDocumentPath());

        // Load Attachments
        try {
            // Attachments are looked up by the "INVESTIGATION" entity key and this record's id; a
            // failure is only logged and the table stays as it was.
            List<Attachment> savedAttachments = attachmentRepository.getAttachmentsByEntity("INVESTIGATION", inv.getId());
            attachments.setAll(savedAttachments);
            com.example.demo.utilities.AttachmentUtils.updateCountLabel(attachments, attachmentsCountLabel);
        } catch (Exception e) {
            log.error("Error loading attachments", e);
        }
    }

    @FXML
    private void handleAddAttachment(ActionEvent event) {
        com.example.demo.utilities.AttachmentUtils.chooseAndAddFile(
            (Stage) policeReportNumberField.getScene().getWindow(),
            attachments,
            attachmentsCountLabel
        );
    }
    
    /**
     * Returns a snapshot, so changes by the caller do not reach the table.
     */
    public List<Attachment> getAttachments() {
        return new ArrayList<>(attachments);
    }

    public List<Attachment> getPendingAttachments() {
        return pendingAttachments;
    }

    /**
     * onSaved receives the built record only after validation and any document copy succeed;
     * onCancelled is raised by the cancel button.
     */
    public interface ProsecutionInvestigationListener {
        void onSaved(ProsecutionInvestigation investigation);
        void onCancelled();
    }
}
