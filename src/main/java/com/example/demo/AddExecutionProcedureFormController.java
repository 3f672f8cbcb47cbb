/*
 * Runs a JavaFX form that adds or edits one execution record, held in an ExecutionProcedure, in one of two
 * modes picked by radio buttons: an execution request ("REQUEST") or an execution measure
 * ("MEASURE"). initialize wires the mode toggle to pane visibility and label texts. The host then
 * calls setListener and either setStageId/setLawsuitId for a new record or loadProcedure for an
 * existing one, which loads the stage choices and fills the fields. handleSave checks the input,
 * copies the fields onto an ExecutionProcedure and passes it to the listener, which is left to persist it.
 * Attachments live in an observable list shown in the table, next to a pending list kept by
 * AttachmentUtils.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Attachment;
import com.example.demo.model.LegalCase;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.service.StageService;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.HijriDatePicker;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * وحدة تحكم لنموذج إضافة وتعديل إجراءات وطلبات التنفيذ بتصميم موحد
 * يدعم شكلي إجراء تنفيذي (RADIO: MEASURE) وطلب تنفيذ (RADIO: REQUEST)
 */
public class AddExecutionProcedureFormController {
    private static final Logger logger = LoggerFactory.getLogger(AddExecutionProcedureFormController.class);

    @FXML
    private Label formTitle; // عنوان النموذج الرئيسي
    
    @FXML
    private TextField procedureTypeField; // نوع الإجراء/الطلب
    
    @FXML
    private HijriDatePicker requestDatePicker; // تاريخ طلب التنفيذ/الإجراء
    
    @FXML
    private TextField submissionMethodField; // طريقة التقديم/التنفيذ
    
    @FXML
    private ComboBox<String> statusComboBox; // حالة الطلب التنفيذي
    
    @FXML
    private ComboBox<LegalCase> stageComboBox; // اختيار درجة التقاضي
    
    @FXML
    private HijriDatePicker decisionDatePicker; // تاريخ القرار
    
    @FXML
    private TextArea resultSummaryArea; // ملخص النتيجة (أو ملاحظات إضافية)
    
    @FXML
    private TextArea rulingTextArea; // نص قرار المحكمة بالكامل
    
    @FXML
    private Button saveButton;
    
    @FXML
    private Button cancelButton;

    // أزرار اختيار النوع والأقسام المرتبطة به
    @FXML
    private RadioButton typeRequestRadio;
    @FXML
    private RadioButton typeMeasureRadio;
    @FXML
    private TitledPane measureDetailsPane;
    @FXML
    private TitledPane statusAndDecisionPane;
    @FXML
    private TitledPane resultsAndRulingPane;

    // التسميات التوضيحية الديناميكية
    @FXML
    private Label procedureTypeLabel;
    @FXML
    private Label requestDateLabel;
    @FXML
    private Label submissionMethodLabel;
    @FXML
    private Label rulingTextLabel;

    // حقول الإجراء التنفيذي الإضافية
    @FXML
    private TextField circularNumberField;
    @FXML
    private TextField executionOfficerField;
    @FXML
    private TextField gracePeriodDaysField;

    /**
     * Null means add mode, non-null means edit mode; handleSave writes the field values back into
     * this same instance rather than a copy.
     */
    private ExecutionProcedure procedure;
    private ExecutionProcedureFormListener listener;

    /**
     * Zero means not set; loadStages does nothing while this is zero or negative, and handleSave
     * only copies a positive value onto new records.
     */
    private int lawsuitId = 0;
    private int stageId = 0;

    // الإدارة الموحدة للمرفقات
    @FXML private javafx.scene.control.TableView<Attachment> attachmentsTable;
    @FXML private javafx.scene.control.TableColumn<Attachment, String> attachNameCol;
    @FXML private javafx.scene.control.TableColumn<Attachment, String> attachSizeCol;
    @FXML private javafx.scene.control.TableColumn<Attachment, Void> attachActionsCol;
    @FXML private Label attachmentsCountLabel;

    /**
     * Backs the attachments table; in edit mode it is filled from attachmentDao under the entity
     * key "EXECUTION" and the record id.
     */
    private final ObservableList<Attachment> attachments = FXCollections.observableArrayList();
    /**
     * Handed to AttachmentUtils when the table is set up, and returned as the live list by
     * getPendingAttachments.
     */
    private final List<Attachment> pendingAttachments = new ArrayList<>();
    private final DataAccess attachmentDao = new DatabaseFacade();

    /**
     * واجهة الاستماع للأحداث التي يطلقها النموذج عند حفظ الإجراء أو إلغائه
     */
    public interface ExecutionProcedureFormListener {
        /**
         * Receives the built record, which is the loaded instance when editing; the form itself
         * never saves anything.
         */
        void onSave(ExecutionProcedure procedure);
        void onCancel();
    }

    @FXML
    private void initialize() {
        // تهيئة الأزرار الإشعاعية (Radio Toggles)
        ToggleGroup typeGroup = new ToggleGroup();
        // Sharing one ToggleGroup makes the two modes mutually exclusive, so every binding below
        // sees exactly one selected radio once a mode is chosen; until then the measure pane and
        // the request-only panes are all hidden.
        typeRequestRadio.setToggleGroup(typeGroup);
        typeMeasureRadio.setToggleGroup(typeGroup);

        // ربط ظهور الأقسام التوضيحية والتلخيصية بحسب نوع الأداة الإشعاعية المختارة
        measureDetailsPane.visibleProperty().bind(typeMeasureRadio.selectedProperty());
        // Binding managed as well as visible stops a hidden pane from keeping its layout space;
        // because both properties are bound, code must not set them directly.
        measureDetailsPane.managedProperty().bind(typeMeasureRadio.selectedProperty());

        statusAndDecisionPane.visibleProperty().bind(typeRequestRadio.selectedProperty());
        statusAndDecisionPane.managedProperty().bind(typeRequestRadio.selectedProperty());

        rulingTextArea.visibleProperty().bind(typeRequestRadio.selectedProperty());
        rulingTextArea.managedProperty().bind(typeRequestRadio.selectedProperty());

        rulingTextLabel.visibleProperty().bind(typeRequestRadio.selectedProperty());
        rulingTextLabel.managedProperty().bind(typeRequestRadio.selectedProperty());

        // مستمع لتغيير نوع الاجراء لتحديث عناوين الحقول ديناميكياً
        typeGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
            // Titles depend on whether procedure is already set when the mode changes, so after
            // loadProcedure they read as edit titles and before it as add titles.
            if (typeRequestRadio.isSelected()) {
                formTitle.setText(procedure != null ? "تعديل طلب تنفيذ" : "إضافة طلب تنفيذ");
                saveButton.setText(procedure != null ? "تحديث الطلب" : "حفظ الطلب");
                procedureTypeLabel.setText("نوع الطلب");
                procedureTypeField.setPromptText("مثال: حجز أموال, تنفيذ حكم");
            requestDateLabel.setText("تاريخ الطلب:");
                submissionMethodLabel.setText("طريقة التقديم:");
            } else {
                formTitle.setText(procedure != null ? "تعديل إجراء تنفيذي" : "إضافة إجراء تنفيذي");
                saveButton.setText(procedure != null ? "تحديث الإجراء" : "حفظ الإجراء");
                procedureTypeLabel.setText("نوع الإجراء");
                procedureTypeField.setPromptText("مثال: إعلان السند, حجز تحفظي");
            requestDateLabel.setText("تاريخ التنفيذ:");
                submissionMethodLabel.setText("طريقة التنفيذ:");
            }
        });

        // تعبئة خيارات حالات الطلبات التنفيذية
        statusComboBox.getItems().addAll(
            "قيد الدراسة",
            "تم التقديم",
            "قيد التنفيذ",
            "تم التنفيذ",
            "مرفوض",
            "معلق"
        );
        // New records start with the first status; populateForm overwrites it in edit mode.
        statusComboBox.setValue("قيد الدراسة");
        AttachmentUtils.setupAttachmentTable(attachmentsTable, attachNameCol, attachSizeCol, attachActionsCol, attachments, pendingAttachments, attachmentsCountLabel);
    }

    /**
     * تسجيل مستمع لأحداث الحفظ والإلغاء
     */
    public void setListener(ExecutionProcedureFormListener listener) {
        this.listener = listener;
    }

    /**
     * تحميل الإجراء التنفيذي للتعديل إن وجد
     */
    public void loadProcedure(ExecutionProcedure procedure) {
        // Passing null only stores null and leaves the form in add mode with nothing loaded.
        this.procedure = procedure;
        if (procedure != null) {
            // استخراج lawsuitId و stageId من الإجراء الموجود
            this.lawsuitId = procedure.getLawsuitId();
            this.stageId = procedure.getStageId();
            // إعادة تحميل درجات التقاضي بعد تحديد lawsuitId
            loadStages();
            // Stages load before the fields are filled so the stage combo can preselect the
            // record's stageId, which was set on the line above.
            populateForm();
        }
    }

    /**
     * ضبط معرف الدعوى لتحميل درجات التقاضي
     */
    public void setLawsuitId(int lawsuitId) {
        // Reloads the stage list right away, so setStageId should be called first if a specific
        // stage must be preselected; otherwise the first stage is chosen.
        this.lawsuitId = lawsuitId;
        loadStages();
    }

    /**
     * ضبط معرف درجة التقاضي الحالية
     */
    public void setStageId(int stageId) {
        // Only stores the id; it does not change the combo until the next loadStages, and
        // handleSave falls back to it when the combo has no value.
        this.stageId = stageId;
    }



    /**
     * تحميل درجات التقاضي المرتبطة بالقضية
     */
    private void loadStages() {
        if (lawsuitId <= 0) {
            logger.warn("لا يمكن تحميل الدرجات: lawsuitId غير صالح");
            return;
        }
        
        try {
            // A new service is created for every load, so repeated calls each query afresh.
            StageService stageService = new StageService();
            List<LegalCase> stages = stageService.getLitigationStagesByLawsuitId(lawsuitId);
            
            if (stageComboBox != null) {
            stageComboBox.getItems().clear();
            stageComboBox.getItems().setAll(stages);
            
            if (!stages.isEmpty()) {
                // With a positive stageId the matching stage is selected, and if none has that id
                // this block selects nothing; with no stageId the first stage becomes the default.
                if (stageId > 0) {
                    // البحث عن الدرجة بناءً على stageId
                    stages.stream()
                          .filter(s -> s.getId() == stageId)
                          .findFirst()
                          .ifPresent(stageComboBox::setValue);
                } else {
                    // اختيار الدرجة الأولى افتراضياً
                    stageComboBox.getSelectionModel().selectFirst();
                }
                logger.info("تم تحميل {} درجة تقاضي للقضية {}", stages.size(), lawsuitId);
            } else {
                logger.warn("لا توجد درجات تقاضي للقضية {}", lawsuitId);
            }
            }
        } catch (Exception e) {
            // Any failure, including one from the service, is logged and reported in an alert,
            // leaving the combo as it was.
            logger.error("خطأ في تحميل درجات التقاضي", e);
            showError("خطأ", "فشل تحميل درجات التقاضي: " + e.getMessage());
        }
    }

    /**
     * تعبئة حقول النموذج من الإجراء المحمّل
     */
    private void populateForm() {
        // The comparison ignores case, and any other value, null included, is treated as a
        // measure.
        if ("REQUEST".equalsIgnoreCase(procedure.getExecutionType())) {
            typeRequestRadio.setSelected(true);
            formTitle.setText("تعديل طلب تنفيذ");
            saveButton.setText("تحديث الطلب");
        } else {
            typeMeasureRadio.setSelected(true);
            formTitle.setText("تعديل إجراء تنفيذي");
            saveButton.setText("تحديث الإجراء");
        }

        // handleSave writes these fields through ExecutionProcedure's court-case setters (type via
        // setCaseNumber, method via setCourt, summary via setPlaintiff, ruling via setDefendant,
        // circular number via setJudge, officer via setCity, grace period via setDurationDays), and
        // the getters here read the same fields back, so both must change together.
        procedureTypeField.setText(procedure.getProcedureType());
        requestDatePicker.setValue(procedure.getRequestDate());
        submissionMethodField.setText(procedure.getSubmissionMethod());
        statusComboBox.setValue(procedure.getStatus());
        decisionDatePicker.setValue(procedure.getDecisionDate());
        
        resultSummaryArea.setText(procedure.getResultSummary());
        rulingTextArea.setText(procedure.getRulingText());
        
        circularNumberField.setText(procedure.getCircularNumber());
        executionOfficerField.setText(procedure.getExecutionOfficer());
        gracePeriodDaysField.setText(String.valueOf(procedure.getGracePeriodDays()));

        try {
            // A failure here is only logged, so the form still opens for editing with an empty
            // attachment list.
            List<Attachment> existing = attachmentDao.getAttachmentsByEntity("EXECUTION", procedure.getId());
            attachments.setAll(existing);
            AttachmentUtils.updateCountLabel(attachments, attachmentsCountLabel);
        } catch (Exception e) {
            logger.error("Error loading attachments", e);
        }
    }

    /**
     * بناء الإجراء التنفيذي من الحقول وتمريره للمستمع
     */
    @FXML
    private void handleSave(ActionEvent event) {
        // A blank or whitespace-only type blocks saving in both modes; the message names the field
        // by the current mode.
        if (procedureTypeField.getText() == null || procedureTypeField.getText().trim().isEmpty()) {
            showError("خطأ في الإدخال", (typeRequestRadio.isSelected() ? "نوع الطلب" : "نوع الإجراء") + " هو حقل إلزامي.");
            procedureTypeField.requestFocus();
            return;
        }

        if (typeRequestRadio.isSelected()) {
            // The date order check applies only in request mode and only when both dates are set;
            // a missing date skips it.
            if (requestDatePicker.getValue() != null && decisionDatePicker.getValue() != null) {
            if (decisionDatePicker.getValue().isBefore(requestDatePicker.getValue())) {
                    showError("خطأ في الإدخال", "تاريخ القرار لا يمكن أن يكون قبل تاريخ الطلب.");
                decisionDatePicker.requestFocus();
                return;
                }
            }
        }

        // Editing mutates the loaded object before the listener runs, so the caller's instance
        // changes even if it later declines to store it.
        ExecutionProcedure updatedProcedure = (procedure != null) ? procedure : new ExecutionProcedure();
        updatedProcedure.setCaseType(typeRequestRadio.isSelected() ? "REQUEST" : "MEASURE");
        updatedProcedure.setCaseNumber(trimToNull(procedureTypeField.getText()));
        updatedProcedure.setFilingDate(requestDatePicker.getValue());
        updatedProcedure.setCourt(trimToNull(submissionMethodField.getText()));
        updatedProcedure.setPlaintiff(trimToNull(resultSummaryArea.getText()));

        // Fields that belong to the other mode are cleared, so switching an edited record's mode
        // leaves no stale values; requests always get a grace period of 15.
        if (typeRequestRadio.isSelected()) {
            updatedProcedure.setStatus(statusComboBox.getValue());
            updatedProcedure.setHearingDate(decisionDatePicker.getValue());
            updatedProcedure.setDefendant(trimToNull(rulingTextArea.getText()));
            updatedProcedure.setJudge(null);
            updatedProcedure.setCity(null);
            updatedProcedure.setDurationDays(15);
        } else {
            updatedProcedure.setStatus("نشط");
            updatedProcedure.setHearingDate(null);
            updatedProcedure.setDefendant(null);
            
            updatedProcedure.setJudge(trimToNull(circularNumberField.getText()));
            updatedProcedure.setCity(trimToNull(executionOfficerField.getText()));
            
            // The grace period defaults to 15: "30" gives 30, blank keeps 15, and "abc" logs a
            // warning and keeps 15; a negative number such as "-5" parses and is kept.
            int periodDays = 15;
            if (gracePeriodDaysField.getText() != null && !gracePeriodDaysField.getText().trim().isEmpty()) {
                try {
                    periodDays = Integer.parseInt(gracePeriodDaysField.getText().trim());
                } catch (NumberFormatException e) {
                    logger.warn("فشل في تحويل مهلة الوفاء لرقم: {}", gracePeriodDaysField.getText());
                }
            }
            updatedProcedure.setDurationDays(periodDays);
        }

        // ربط الإجراء الجديد بمعرف الدعوى إن كان صالحاً
        if (procedure == null) { // فقط للإجراءات الجديدة
            if (lawsuitId > 0) {
                updatedProcedure.setLawsuitId(lawsuitId);
            }
        }
        
        // تحديد معرف درجة التقاضي
        if (stageComboBox != null && stageComboBox.getValue() != null) {
            updatedProcedure.setStageId(stageComboBox.getValue().getId());
            logger.info("تم تعيين stage_id = {}", stageComboBox.getValue().getId());
        } else if (stageId > 0) {
            updatedProcedure.setStageId(stageId);
            logger.warn("تم تعيين stage_id من المتغير المباشر = {}", stageId);
        } else {
            // لا توجد درجة محددة: استخدام stage_id = 0
            updatedProcedure.setStageId(0);
            logger.warn("تم تعيين stage_id = 0");
        }

        // Without a listener the save does nothing visible, though an edited record has already
        // been changed above.
        if (listener != null) {
            listener.onSave(updatedProcedure);
        }
    }

    /**
     * دالة إلغاء العملية
     */
    @FXML
    private void handleCancel(ActionEvent event) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    @FXML
    private void handleAddAttachment(ActionEvent event) {
        // The owning window is taken from the field's scene, so this works only while the form is
        // shown.
        Stage stage = (Stage) procedureTypeField.getScene().getWindow();
        AttachmentUtils.chooseAndAddFile(stage, attachments, attachmentsCountLabel);
    }

    public List<Attachment> getAttachments() {
        // Returns a copy, so changes by the caller do not reach the table.
        return new ArrayList<>(attachments);
    }

    public List<Attachment> getPendingAttachments() {
        // Returns the live list, so whatever the caller does to it changes the form's own state.
        return pendingAttachments;
    }

    private String trimToNull(String text) {
        // Trims both ends and maps empty results to null: "  abc " becomes "abc", and "   "
        // becomes null.
        return (text == null || text.trim().isEmpty()) ? null : text.trim();
    }

    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Blocks until the user closes the dialog, so the calling handler continues only
        // afterwards, and it must run on the JavaFX application thread.
        alert.showAndWait();
    }
}
