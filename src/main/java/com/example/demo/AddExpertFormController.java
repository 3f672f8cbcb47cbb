/*
 * Backs a JavaFX form for adding or editing an expert attached to a lawsuit and, optionally, one
 * of its litigation stages. The host sets a listener and the lawsuit and stage ids, or passes an
 * existing expert, and the controller fills the stage combo box and any saved attachments. On save
 * it validates the inputs and copies them into an Expert. It then hands that object to the
 * listener rather than persisting it, and the host reads attachments back through the two getters.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Attachment;
import com.example.demo.model.Expert;
import com.example.demo.model.LegalCase;
import com.example.demo.service.StageService;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.InputParser;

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
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class AddExpertFormController {

    @FXML private Label formTitle;
    @FXML private ComboBox<LegalCase> stageComboBox;
    @FXML private TextField nameField, specializationField, phoneNumberField,
            addressField, appointmentDecisionNumberField, issuingAuthorityField,
            estimatedFeesField, paidFeesField;
    @FXML private HijriDatePicker appointmentDatePicker, reportDueDateField;
    @FXML private ComboBox<String> reportStatusComboBox;
    @FXML private TextArea notesArea;
    @FXML private Button saveButton;

    /**
     * Null means the form is adding a new expert; when set, handleSave writes the inputs into this
     * same instance instead of creating one.
     */
    private Expert selectedExpert;
    private FormListener listener;
    /**
     * Zero means no id has been given; loadStages does nothing while lawsuitId is zero or
     * negative.
     */
    private int stageId = 0;
    private int lawsuitId = 0;

    // نظام المرفقات
    @FXML private TableView<Attachment> attachmentsTable;
    @FXML private TableColumn<Attachment, String> attachNameCol, attachSizeCol;
    @FXML private TableColumn<Attachment, Void> attachActionsCol;
    @FXML private Label attachmentsCountLabel;

    /**
     * Holds every attachment the table shows, both loaded ones and ones picked in this session.
     */
    private final ObservableList<Attachment> attachments = FXCollections.observableArrayList();
    /**
     * Passed to AttachmentUtils together with the table, and returned as-is by getNewAttachments.
     */
    private final List<Attachment> newAttachments = new java.util.ArrayList<>();
    private final DataAccess attachmentDao = new DatabaseFacade();

    /**
     * Runs after FXML injection, so the status combo starts at its first option and the attachment
     * table is wired before any setter is called.
     */
    @FXML
    private void initialize() {
        reportStatusComboBox.getItems().addAll(
                "قيد الإعداد", "تم الإيداع", "متأخر"
        );
        reportStatusComboBox.setValue("قيد الإعداد");

        // إعداد جدول المرفقات
        AttachmentUtils.setupAttachmentTable(
                attachmentsTable, attachNameCol, attachSizeCol, attachActionsCol,
                attachments, newAttachments, attachmentsCountLabel
        );
    }

    public void setListener(FormListener listener) {
        this.listener = listener;
    }

    /**
     * Loads stages at once, so a stage id meant for preselection must be set before this call. For
     * example, setStageId(5) followed by setLawsuitId(3) selects stage 5 if lawsuit 3 has it; the
     * reverse order selects the first stage.
     */
    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
        loadStages();
    }

    public void setStageId(int stageId) {
        this.stageId = stageId;
    }

    /**
     * Replaces the combo items with the lawsuit's stages. If stageId is positive but matches no
     * stage, nothing is selected, and handleSave will then refuse to save until the user picks
     * one.
     */
    private void loadStages() {
        if (lawsuitId <= 0) return;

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

    /**
     * Takes the lawsuit and stage ids from the expert, overriding any set earlier, then loads
     * stages before filling the fields so the stored stage can be preselected. A null expert
     * leaves the form in add mode.
     */
    public void setExpert(Expert expert) {
        this.selectedExpert = expert;
        if (expert != null) {
            this.lawsuitId = expert.getCaseId();
            this.stageId = expert.getStageId();
            loadStages();
            populateFields();
        }
    }

    /**
     * Each input pairs with the Expert property of the same name, for example phoneNumberField
     * with phoneNumber and addressField with address. handleSave writes them back with the same
     * pairing, so both methods must change together.
     */
    private void populateFields() {
        formTitle.setText("تعديل بيانات الخبير");
        saveButton.setText("تحديث البيانات");

        nameField.setText(selectedExpert.getName());
        specializationField.setText(selectedExpert.getSpecialization());
        phoneNumberField.setText(selectedExpert.getPhoneNumber());
        addressField.setText(selectedExpert.getAddress());
        appointmentDecisionNumberField.setText(selectedExpert.getAppointmentDecisionNumber());
        appointmentDatePicker.setValue(selectedExpert.getAppointmentDate());
        issuingAuthorityField.setText(selectedExpert.getIssuingAuthority());
        reportDueDateField.setValue(selectedExpert.getReportDueDate());
        reportStatusComboBox.setValue(selectedExpert.getReportStatus());
        estimatedFeesField.setText(String.valueOf(selectedExpert.getEstimatedFees()));
        paidFeesField.setText(String.valueOf(selectedExpert.getPaidFees()));
        notesArea.setText(selectedExpert.getNotes());

        // If loading attachments fails, the trace is printed and the form stays usable with
        // whatever the list held before.
        try {
            List<Attachment> existingAttachments = attachmentDao.getAttachmentsByEntity("EXPERT", selectedExpert.getId());
            attachments.setAll(existingAttachments);
            AttachmentUtils.updateCountLabel(attachments, attachmentsCountLabel);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks run in order: name, stage, dates, then fees. The first failure shows an error,
     * focuses its input and returns, so the listener is called only when every check passes.
     */
    @FXML
    private void handleSave() {
        // التحقق من صحة البيانات
        if (nameField.getText() == null || nameField.getText().trim().isEmpty()) {
            showError("خطأ في الإدخال", "اسم الخبير هو حقل إلزامي.");
            nameField.requestFocus();
            return;
        }

        // A stage is required only when the lawsuit has stages to offer; with an empty list the
        // expert is saved with stage id 0.
        if (!stageComboBox.getItems().isEmpty() && stageComboBox.getValue() == null) {
            showError("خطأ في الإدخال", "يجب اختيار درجة التقاضي.");
            stageComboBox.requestFocus();
            return;
        }

        // التحقق من التواريخ: لا مقارنة إذا كان أحدهما فارغاً
        if (reportDueDateField.getValue() != null && appointmentDatePicker.getValue() != null
                && !reportDueDateField.getValue().isAfter(appointmentDatePicker.getValue())) {
            showError("خطأ في الإدخال", "أجل إيداع التقرير يجب أن يكون بعد تاريخ قرار الندب");
            reportDueDateField.requestFocus();
            return;
        }

        // تحويل الإدخالات إلى الأرقام مع معالجة الأخطاء
        Double estimatedFees = InputParser.parseDecimal(estimatedFeesField.getText());
        if (estimatedFees == null) {
            if (!estimatedFeesField.getText().trim().isEmpty()) {
                showError("خطأ في الإدخال", "الأتعاب التقديرية غير صالحة — أدخل رقماً صحيحاً أو اترك الحقل فارغاً.");
                estimatedFeesField.requestFocus();
                return;
            }
            estimatedFees = 0.0;
        }

        Double paidFees = InputParser.parseDecimal(paidFeesField.getText());
        if (paidFees == null) {
            if (!paidFeesField.getText().trim().isEmpty()) {
                showError("خطأ في الإدخال", "الأتعاب المدفوعة غير صالحة — أدخل رقماً صحيحاً أو اترك الحقل فارغاً.");
                paidFeesField.requestFocus();
                return;
            }
            paidFees = 0.0;
        }

        // إنشاء/تحديث الكائن
        Expert expert = selectedExpert != null ? selectedExpert : new Expert();

        // تُحفظ القيمة 0 إذا لم تُختر مرحلة
        if (stageComboBox.getValue() != null) {
            expert.setStageId(stageComboBox.getValue().getId());
        } else {
            expert.setStageId(0);
        }
        expert.setCaseId(this.lawsuitId);

        expert.setName(nameField.getText());
        expert.setSpecialization(specializationField.getText());
        expert.setPhoneNumber(phoneNumberField.getText());
        expert.setAddress(addressField.getText());
        expert.setAppointmentDecisionNumber(appointmentDecisionNumberField.getText());
        expert.setAppointmentDate(appointmentDatePicker.getValue());
        expert.setIssuingAuthority(issuingAuthorityField.getText());
        expert.setReportDueDate(reportDueDateField.getValue());
        expert.setReportStatus(reportStatusComboBox.getValue());
        expert.setNotes(notesArea.getText());

        expert.setEstimatedFees(estimatedFees);

        expert.setPaidFees(paidFees);

        // With no listener set, the built expert is discarded and nothing happens.
        if (listener != null) {
            listener.onSave(expert);
        }
    }

    @FXML
    private void handleCancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    @FXML
    private void handleAddAttachment(ActionEvent event) {
        // Uses the window holding the form as the owner of the file chooser.
        Stage stage = (Stage) nameField.getScene().getWindow();
        AttachmentUtils.chooseAndAddFile(stage, attachments, attachmentsCountLabel);
    }



    /**
     * The host implements this to receive the finished expert or learn the user cancelled.
     */
    public interface FormListener {
        void onSave(Expert expert);
        void onCancel();
    }

    /**
     * Shows a modal error with no header and blocks until the user closes it.
     */
    private void showError(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.showAndWait();
    }

    /**
     * Returns a copy, so changes the caller makes do not alter the table.
     */
    public List<Attachment> getAttachments() {
        return new java.util.ArrayList<>(attachments);
    }

    /**
     * Returns the controller's own list, so changes the caller makes to it also change the
     * controller's list.
     */
    public List<Attachment> getNewAttachments() {
        return newAttachments;
    }
}
