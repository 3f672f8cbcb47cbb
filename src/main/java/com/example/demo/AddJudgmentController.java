/*
 * Drives a JavaFX form that records a court judgment for a lawsuit, either fresh or prefilled from
 * an existing Judgment. The opener injects context through the setters; setLawsuit, setLawsuitId
 * and setJudgment each reload the stage list, so stageId must be set first for a stage to be
 * preselected. On save the form is validated and copied into a Judgment. With a listener, the
 * judgment (plus an optional fee receivable) is handed over unsaved; without one, it is written
 * through the repository together with attachments and any awarded fee, then the window closes.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Attachment;
import com.example.demo.model.Judgment;
import com.example.demo.model.LegalCase;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Receivable;
import com.example.demo.service.StageService;
import com.example.demo.utilities.HijriDatePicker;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class AddJudgmentController {

    @FXML
    private VBox rootPane;

    @FXML
    private Label lawsuitInfoLabel;

    @FXML
    private TextField caseNumberField;

    @FXML
    private TextField caseYearField;

    @FXML
    private TextField authorityNameField;

    @FXML
    private ComboBox<LegalCase> stageComboBox;

    @FXML
    private ComboBox<String> typeComboBox;

    @FXML
    private TextField awardedFeeAmountField;

    @FXML
    private ComboBox<String> disposalTypeCombo;

    @FXML
    private HijriDatePicker judgmentDatePicker;

    @FXML
    private HijriDatePicker receptionDatePicker;

    @FXML
    private Spinner<Integer> appealDurationSpinner;

    @FXML
    private HijriDatePicker appealDeadlinePicker;

    @FXML
    private TextArea verdictTextArea;

    // المرفقات
    @FXML
    private Button browseButton;

    @FXML
    private TableView<Attachment> attachmentsTable;

    @FXML
    private TableColumn<Attachment, String> attachNameCol;

    @FXML
    private TableColumn<Attachment, String> attachSizeCol;

    @FXML
    private TableColumn<Attachment, Void> attachActionsCol;

    @FXML
    private Label attachmentsCountLabel;

    @FXML
    private Button saveButton;

    @FXML
    private Button cancelButton;

    private Lawsuit lawsuit;
    /**
     * -1 means no lawsuit known yet; loadStages and handleSave both treat any value at or below
     * zero as unset.
     */
    private int lawsuitId = -1;
    /**
     * Zero means no preferred stage, so loadStages falls back to the first stage in the list.
     */
    private int stageId = 0;
    private JudgmentsListController judgmentsListController;
    private JudgmentSaveListener listener;
    private Judgment judgment;
    private DataAccess judgmentRepository;
    /**
     * Attachments shown in the table. They are filled from the repository in edit mode or by the
     * file chooser.
     */
    private final ObservableList<Attachment> attachments = FXCollections.observableArrayList();
    /**
     * Filled through AttachmentUtils.setupAttachmentTable, which receives this list together with
     * the table. saveAttachments later receives it alongside a copy of the shown
     * attachments.
     */
    private final List<Attachment> pendingAttachments = new ArrayList<>();

    /**
     * Creates the repository before any setter can run, so loadAttachments can use it when
     * setJudgment is called later.
     */
    public void initialize() {
        judgmentRepository = new DatabaseFacade();

        // إعداد ComboBox نوع الحكم
        typeComboBox.getItems().addAll(
                "قطعي",
                "تمهيدي",
                "تكميلي",
                "وقف تعليقي",
                "تصحيح"
        );
        // Defaults keep both combos non-null, so handleSave never stores a null judgment type, and
        // the fee channel resolves to OFFICE unless the second option is chosen.
        typeComboBox.setValue("قطعي");

        disposalTypeCombo.getItems().addAll(
                "تؤول للمكتب",
                "تخصم من مستحقات الموكل"
        );
        disposalTypeCombo.setValue("تؤول للمكتب");

        // إعداد Spinner
        SpinnerValueFactory.IntegerSpinnerValueFactory valueFactory =
                new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 365, 30);
        // The duration is clamped to 0–365 days and starts at 30.
        appealDurationSpinner.setValueFactory(valueFactory);

        // Either input changing re-derives the deadline. A deadline typed by hand is overwritten
        // on the next change to reception date or duration.
        receptionDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> recalculateAppealDeadline());
        appealDurationSpinner.valueProperty().addListener((obs, oldVal, newVal) -> recalculateAppealDeadline());

        // إعداد جدول المرفقات
        com.example.demo.utilities.AttachmentUtils.setupAttachmentTable(
                attachmentsTable, attachNameCol, attachSizeCol, attachActionsCol,
                attachments, pendingAttachments, attachmentsCountLabel);
    }

    /**
     * A null lawsuit changes nothing but the field. Otherwise the id, the stage list and the
     * read-only case fields come from it.
     */
    public void setLawsuit(Lawsuit lawsuit) {
        this.lawsuit = lawsuit;
        if (lawsuit != null) {
            this.lawsuitId = lawsuit.getId();
            loadStages();
            // تعبئة معلومات القضية
            lawsuitInfoLabel.setText("القضية: " + lawsuit.getCaseNumber() + "/" + lawsuit.getCaseYear());
            caseNumberField.setText(lawsuit.getCaseNumber());
            if (lawsuit.getCaseYear() != null) {
                caseYearField.setText(String.valueOf(lawsuit.getCaseYear()));
            }
            if (lawsuit.getAuthorityName() != null) {
                authorityNameField.setText(lawsuit.getAuthorityName());
            }
            // لا تسمح بتعديل بيانات القضية
            caseNumberField.setEditable(false);
            caseYearField.setEditable(false);
            authorityNameField.setEditable(false);
        }
    }

    /**
     * Loads the stages for this id using whatever stageId is set at the time of the call.
     */
    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
        loadStages();
    }

    /**
     * Replaces loaded stages directly. The explicit selection wins; otherwise the first stage is
     * chosen, and an empty list leaves nothing selected.
     */
    public void setStages(List<LegalCase> stages, LegalCase selectedStage) {
        stageComboBox.getItems().setAll(stages);
        if (selectedStage != null) {
            stageComboBox.setValue(selectedStage);
        } else if (!stages.isEmpty()) {
            stageComboBox.getSelectionModel().selectFirst();
        }
    }

    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    /**
     * Does nothing until a positive lawsuit id is known. When stageId matches no loaded stage,
     * this method selects nothing, and save can then stop at the stage check.
     */
    private void loadStages() {
        if (lawsuitId <= 0) return;
        StageService stageService = new StageService();
        List<LegalCase> stages = stageService.getLitigationStagesByLawsuitId(lawsuitId);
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
        }
    }

    public void setListener(JudgmentSaveListener listener) {
        this.listener = listener;
    }

    /**
     * lawsuitId and stageId are copied before loadStages so the judgment's own stage is
     * preselected. Each field is only overwritten when the stored value is non-null, keeping the
     * defaults from initialize otherwise.
     */
    public void setJudgment(Judgment judgment) {
        this.judgment = judgment;
        if (judgment != null) {
            this.lawsuitId = judgment.getLawsuitId();
            this.stageId = judgment.getStageId();
            loadStages();
            if (judgment.getCaseNumber() != null) caseNumberField.setText(judgment.getCaseNumber());
            // The case year is shown in caseYearField, and handleSave writes that field back
            // through setCaseYear, so the value round-trips.
            if (judgment.getCaseYear() != null) caseYearField.setText(judgment.getCaseYear());
            if (judgment.getAuthorityName() != null) authorityNameField.setText(judgment.getAuthorityName());
            if (judgment.getJudgmentType() != null) typeComboBox.setValue(judgment.getJudgmentType());
            if (judgment.getDecisionDate() != null) judgmentDatePicker.setValue(judgment.getDecisionDate());
            if (judgment.getReceptionDate() != null) receptionDatePicker.setValue(judgment.getReceptionDate());
            // The appeal duration is in days, matching how handleSave stores the spinner
            // value.
            if (judgment.getAppealDuration() != null) appealDurationSpinner.getValueFactory().setValue(judgment.getAppealDuration());
            if (judgment.getAppealDeadline() != null) appealDeadlinePicker.setValue(judgment.getAppealDeadline());
            if (judgment.getVerdictText() != null) verdictTextArea.setText(judgment.getVerdictText());
            loadAttachments(judgment.getId());
            if (lawsuitInfoLabel != null) lawsuitInfoLabel.setText("تعديل الحكم");
        }
    }

    public void setJudgmentsListController(JudgmentsListController controller) {
        this.judgmentsListController = controller;
    }

    /**
     * Example: reception day D with duration 30 gives a deadline of D+30. A duration of 0 or a
     * missing reception date leaves the current deadline untouched.
     */
    private void recalculateAppealDeadline() {
        LocalDate reception = receptionDatePicker.getValue();
        Integer duration = appealDurationSpinner.getValue();
        if (reception != null && duration != null && duration > 0) {
            LocalDate deadline = reception.plusDays(duration);
            appealDeadlinePicker.setValue(deadline);
        }
    }

    @FXML
    private void handleAddAttachment() {
        javafx.stage.Stage stage = (javafx.stage.Stage) rootPane.getScene().getWindow();
        com.example.demo.utilities.AttachmentUtils.chooseAndAddFile(stage, attachments, attachmentsCountLabel);
    }

    @FXML
    private void handleSave() {
        // Passes when either a lawsuit object or a positive id was supplied.
        if (lawsuitId <= 0 && lawsuit == null) {
            showError("خطأ", "لم يتم تحديد القضية");
            return;
        }
        if (stageComboBox.getValue() == null) {
            showError("خطأ", "الرجاء اختيار درجة التقاضي");
            return;
        }
        if (judgmentDatePicker.getValue() == null) {
            showError("خطأ", "يجب تحديد تاريخ صدور الحكم");
            return;
        }
        // The checks run in order and stop at the first failure, focusing the offending picker. A
        // missing reception or deadline date skips the comparison that needs it.
        if (judgmentDatePicker.getValue() != null && receptionDatePicker.getValue() != null &&
                receptionDatePicker.getValue().isBefore(judgmentDatePicker.getValue())) {
            showError("خطأ", "تاريخ استلام الحكم لا يمكن أن يكون قبل تاريخ صدور الحكم");
            receptionDatePicker.requestFocus();
            return;
        }
        if (receptionDatePicker.getValue() != null && appealDeadlinePicker.getValue() != null &&
                appealDeadlinePicker.getValue().isBefore(receptionDatePicker.getValue())) {
            showError("خطأ", "تاريخ آخر موعد للاستئناف لا يمكن أن يكون قبل تاريخ استلام الحكم");
            appealDeadlinePicker.requestFocus();
            return;
        }

        try {
            // Edit mode reuses the passed Judgment, so its id and unlisted fields survive; the
            // lawsuit object's id takes precedence over lawsuitId.
            Judgment judgmentToSave = judgment != null ? judgment : new Judgment();
            // ضمان ربط الحكم بالقضية
            if (lawsuit != null) judgmentToSave.setLawsuitId(lawsuit.getId());
            else if (lawsuitId > 0) judgmentToSave.setLawsuitId(lawsuitId);

            judgmentToSave.setStageId(stageComboBox.getValue().getId());
            // The stage name is taken from the selected stage's instance level name, not typed by the
            // user.
            judgmentToSave.setStageName(stageComboBox.getValue().getInstanceLevelName());
            judgmentToSave.setCaseNumber(caseNumberField.getText());
            judgmentToSave.setCaseYear(caseYearField.getText());
            judgmentToSave.setAuthorityName(authorityNameField.getText());
            judgmentToSave.setJudgmentType(typeComboBox.getValue());
            judgmentToSave.setDecisionDate(judgmentDatePicker.getValue());
            judgmentToSave.setReceptionDate(receptionDatePicker.getValue());
            judgmentToSave.setAppealDuration(appealDurationSpinner.getValue());
            judgmentToSave.setAppealDeadline(appealDeadlinePicker.getValue());
            judgmentToSave.setVerdictText(verdictTextArea.getText());
            // The attachment path is cleared on every save, including edits.
            judgmentToSave.setAttachmentPath(null);
            double awardedFeeAmount = readAwardedFeeAmount();

            // In listener mode nothing is persisted here. The fee travels on the judgment as a
            // receivable set through setAwardedFee, and the owner can read attachments through
            // getAttachments and getPendingAttachments.
            if (listener != null) {
                if (awardedFeeAmount > 0) {
                    Receivable receivable = new Receivable();
                    receivable.setAmount(awardedFeeAmount);
                    receivable.setDueDate(judgmentToSave.getDecisionDate());
                    receivable.setStatus("مستحقة");
                    receivable.setPaidAmount(0.0);
                    receivable.setCollectionChannel("تؤول للمكتب".equals(disposalTypeCombo.getValue()) ? "OFFICE" : "DEDUCT");
                    judgmentToSave.setAwardedFee(receivable);
                }
                listener.onJudgmentSaved(judgmentToSave);
            } else {
                // Only a positive returned id counts as success. Attachments and the fee are
                // stored after it, and an exception from either reaches the catch after the
                // judgment row already exists, leaving the window open.
                int newId = judgmentRepository.addJudgment(judgmentToSave);
                if (newId > 0) {
                    saveAttachments(judgmentToSave);
                    if (awardedFeeAmount > 0) {
                        saveAwardedFee(judgmentToSave.getLawsuitId(), judgmentToSave.getStageId(), newId, awardedFeeAmount, judgmentToSave.getDecisionDate());
                    }
                    showInfo("نجاح", "تم إضافة الحكم بنجاح");
                    if (judgmentsListController != null) judgmentsListController.refreshJudgments();
                    closeWindow();
                } else {
                    showError("خطأ", "فشل إضافة الحكم");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError("خطأ", "فشل إضافة الحكم: " + e.getMessage());
        }
    }

    /**
     * Ids at or below zero mean an unsaved judgment, so nothing is queried. A load failure only
     * shows an alert and leaves the current list.
     */
    private void loadAttachments(int rowId) {
        if (rowId <= 0 || judgmentRepository == null) return;
        try {
            attachments.setAll(judgmentRepository.getAttachmentsByEntity("JUDGMENT", rowId));
            com.example.demo.utilities.AttachmentUtils.updateCountLabel(attachments, attachmentsCountLabel);
        } catch (Exception ex) {
            showError("خطأ", "فشل تحميل مرفقات الحكم: " + ex.getMessage());
        }
    }

    public void saveAttachments(Judgment judgment) {
        // Requires a persisted judgment id. A stage id of zero or below is passed as null.
        if (judgment == null || judgment.getId() <= 0) return;
        com.example.demo.utilities.AttachmentUtils.saveAttachments(
                judgmentRepository, getAttachments(), getPendingAttachments(),
                "JUDGMENT", judgment.getId(), judgment.getLawsuitId(),
                judgment.getStageId() > 0 ? judgment.getStageId() : null,
                describeJudgment(judgment));
    }

    public List<Attachment> getAttachments() {
        // Returns a snapshot, so callers cannot change the table through it.
        return new ArrayList<>(attachments);
    }

    public List<Attachment> getPendingAttachments() {
        // Returned live, not copied.
        return pendingAttachments;
    }

    /**
     * Example: case number " 12 " gives "حكم 12", while a null or blank number on judgment 7 gives
     * "حكم #7".
     */
    private String describeJudgment(Judgment judgment) {
        String number = judgment.getCaseNumber() != null ? judgment.getCaseNumber().trim() : "";
        return number.isEmpty()
                ? "حكم #" + judgment.getId()
                : "حكم " + number;
    }

    @FXML
    private void handleCancel() {
        // With a listener, the owner decides how to close; only the standalone form closes its own
        // window.
        if (listener != null) {
            listener.onCancelled();
        } else {
            closeWindow();
        }
    }

    private void closeWindow() {
        Stage stage = (Stage) rootPane.getScene().getWindow();
        stage.close();
    }

    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Right-to-left layout matches the Arabic messages.
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    /**
     * Blank, null or unparsable text yields 0.0, which the callers treat as no fee. Example:
     * "1500.5" gives 1500.5, "abc" gives 0.0, and "-20" parses but fails the amount > 0 checks, so
     * no fee is created.
     */
    private double readAwardedFeeAmount() {
        String raw = awardedFeeAmountField.getText();
        if (raw == null || raw.trim().isEmpty()) return 0.0;
        try {
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * The new judgment id is stored as the assignee id. The fee is due on the decision date,
     * starts unpaid, and its channel is OFFICE only when the first disposal option is selected.
     */
    private void saveAwardedFee(int lawsuitId, int stageId, int judgmentId, double amount, LocalDate createdDate) throws SQLException {
        Receivable fee = new Receivable();
        fee.setLawsuitId(lawsuitId);
        fee.setStageId(stageId);
        fee.setAssigneeId(judgmentId);
        fee.setAmount(amount);
        fee.setDueDate(createdDate);
        fee.setStatus("مستحقة");
        fee.setPaidAmount(0.0);
        fee.setCollectionChannel("تؤول للمكتب".equals(disposalTypeCombo.getValue()) ? "OFFICE" : "DEDUCT");
        judgmentRepository.addAwardedFee(fee);
    }

    private void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    /**
     * Implemented by an embedding view that takes over persistence and closing. The judgment
     * passed to it may carry a fee receivable that has not been stored.
     */
    public interface JudgmentSaveListener {
        void onJudgmentSaved(Judgment judgment);
        void onCancelled();
    }
}
