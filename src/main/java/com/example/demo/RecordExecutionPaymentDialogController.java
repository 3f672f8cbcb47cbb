/*
 * Collects one payment for an execution case and saves it, with its attached files, on a
 * background task. The owner must call setExecutionData before saving, because handleSave reads
 * the execution record; the already-paid amount it supplies is used only for the remaining-balance
 * text. initialize defaults the date to today and hands the attachments table and both attachment
 * lists to AttachmentUtils. On save, the amount is validated and an ExecutionPayment is built. While
 * ExecutionStageService records the payment, the save button is disabled; on success the listener
 * is notified and the window closes.
 */
package com.example.demo;

import com.example.demo.dao.DataAccess;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.Attachment;
import com.example.demo.model.ExecutionPayment;
import com.example.demo.model.LegalCase;
import com.example.demo.service.ExecutionStageService;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.HijriDatePicker;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Controller لحوار تسجيل دفعة تنفيذية
 */
public class RecordExecutionPaymentDialogController {

    /**
     * Called on the FX thread after a successful save, just before the dialog closes.
     */
    public interface PaymentSavedListener {
        void onPaymentSaved();
    }

    // ==================== Header ====================
    @FXML private Label fileSubtitleLabel;

    // ==================== Payment Form ====================
    @FXML private TextField amountField;
    @FXML private HijriDatePicker paymentDatePicker;
    @FXML private TextField receiptRefField;
    @FXML private TextArea notesArea;

    // ==================== Buttons ====================
    @FXML private Button saveButton;
    @FXML private ProgressIndicator loadingIndicator;

    // ==================== Attachments ====================
    @FXML private TableView<Attachment> attachmentsTable;
    @FXML private TableColumn<Attachment, String> attachNameCol;
    @FXML private TableColumn<Attachment, String> attachSizeCol;
    @FXML private TableColumn<Attachment, Void> attachActionsCol;
    @FXML private Label attachmentsCountLabel;

    // Data
    private LegalCase execution;
    /**
     * Used only to compute the remaining balance shown in the header; the save path does not
     * compare the new amount with it.
     */
    private double alreadyPaid;
    private PaymentSavedListener paymentListener;
    /**
     * One DAO instance per dialog, handed to a new ExecutionStageService on every save.
     */
    private final DataAccess paymentDao = new DatabaseFacade();
    
    // Attachments
    private final ObservableList<Attachment> attachments = FXCollections.observableArrayList();
    /**
     * Given to AttachmentUtils together with attachments at setup, and copied alongside it when
     * the payment is saved.
     */
    private final List<Attachment> attachmentFiles = new ArrayList<>();

    @FXML
    public void initialize() {
        // The payment date starts as today; if the picker is later cleared, handleSave falls back
        // to today as well.
        paymentDatePicker.setValue(java.time.LocalDate.now());
        
        // Initialize attachments table
        if (attachmentsTable != null) {
            // Table setup is skipped when the FXML has no attachments table.
            AttachmentUtils.setupAttachmentTable(
                attachmentsTable, 
                attachNameCol, 
                attachSizeCol, 
                attachActionsCol,
                attachments, 
                attachmentFiles, 
                attachmentsCountLabel
            );
        }
    }

    /**
     * إضافة مرفق للدفعة
     */
    @FXML
    private void handleAddAttachment() {
        // The owning window is found through the save button's scene; before the button is in a
        // scene, null is passed as the owner.
        Stage stage = saveButton != null && saveButton.getScene() != null 
            ? (Stage) saveButton.getScene().getWindow() 
            : null;
        AttachmentUtils.chooseAndAddFile(stage, attachments, attachmentsCountLabel);
    }

    /**
     * تعيين بيانات الملف التنفيذي والمدفوع مسبقاً
     * @param execution بيانات الملف التنفيذي
     * @param alreadyPaid المبلغ المدفوع مسبقاً
     * @param listener مستمع حدث الحفظ
     */
    public void setExecutionData(LegalCase execution, double alreadyPaid, PaymentSavedListener listener) {
        this.execution = execution;
        this.alreadyPaid = alreadyPaid;
        this.paymentListener = listener;

        if (execution != null) {
            // بناء رسالة العنوان
            StringBuilder subtitle = new StringBuilder();
            // A null or blank case number falls back to a label built from the record id.
            subtitle.append("ملف تنفيذ رقم: ").append(
                execution.getCaseNumber() != null && !execution.getCaseNumber().trim().isEmpty() 
                    ? execution.getCaseNumber() 
                    : "تنفيذ-" + execution.getId()
            );
            subtitle.append(" - المحكمة: ").append(execution.getCourtName());

            // إضافة معلومات الرصيد المتبقي
            if (execution.getExecClaimedAmount() > 0) {
                // The remaining amount is clamped at zero: a claimed amount of 1000 with 1200
                // already paid shows 0.00, not -200.00. A claimed amount of zero or less omits
                // the balance part.
                double remaining = Math.max(0, execution.getExecClaimedAmount() - alreadyPaid);
                subtitle.append(" | المتبقي: ").append(String.format("%.2f", remaining)).append(" ج.م");
            }

            fileSubtitleLabel.setText(subtitle.toString());
        }
    }

    /**
     * معالج زر الحفظ
     */
    @FXML
    private void handleSave() {
        // التحقق من المبلغ
        double amount = 0;
        try {
            String amountText = amountField.getText() != null ? amountField.getText().trim() : "";
            // Empty text also throws NumberFormatException, so blank and non-numeric input both
            // reach the invalid-amount warning.
            amount = Double.parseDouble(amountText);
            
            // Zero and negative amounts are rejected; no upper limit against the remaining balance
            // is applied here.
            if (amount <= 0) {
                Dialogs.showWarning("قيمة غير مقبولة", "يجب أن تكون قيمة الدفعة أكبر من الصفر.");
                amountField.requestFocus();
                return;
            }
        } catch (NumberFormatException e) {
            Dialogs.showWarning("قيمة غير صحيحة", "يرجى إدخال مبلغ صحيح.");
            amountField.requestFocus();
            return;
        }

        // التاريخ
        LocalDate paymentDate = paymentDatePicker.getValue() != null
            ? paymentDatePicker.getValue()
            : LocalDate.now();

        // Create payment entity
        ExecutionPayment payment = new ExecutionPayment();
        // The payment is linked to the execution record through its id, used as the stage id.
        payment.setStageId(execution.getId());
        payment.setAmount(amount);
        payment.setPaymentDate(paymentDate);
        payment.setReceiptRef(receiptRefField.getText() != null 
            ? receiptRefField.getText().trim() : "");
        payment.setNotes(notesArea.getText() != null ? notesArea.getText().trim() : "");

        // إظهار التحميل
        saveButton.setDisable(true);
        // The save button is disabled while saving, so a second click cannot start another save;
        // onFinally re-enables it whatever the outcome.
        loadingIndicator.setVisible(true);

        // حفظ الدفعة مع المرفقات في الخلفية
        BackgroundTask.of(() -> {
            try {
                com.example.demo.service.ExecutionStageService service = 
                    new com.example.demo.service.ExecutionStageService(paymentDao);
                
                // A lawsuit id of zero or less becomes null, which is why a boxed Integer is used.
                // Both attachment lists are passed as copies, so what is saved is fixed when the
                // task runs.
                java.lang.Integer executionFileId = execution.getLawsuitId() > 0 ? execution.getLawsuitId() : null;
                
                // تسجيل الدفعة مع المرفقات
                return service.recordExecutionPayment(
                    payment, 
                    new java.util.ArrayList<>(attachments), 
                    new java.util.ArrayList<>(attachmentFiles),
                    executionFileId, 
                    execution.getId()
                );
            } catch (Exception e) {
                // Checked exceptions are wrapped so the task lambda can throw them and they reach
                // onError.
                throw new RuntimeException(e);
            }
        })
                .setName("تسجيل دفعة تنفيذ")
                .onSuccess(paymentId -> Platform.runLater(() -> {
                    // إشعار المستمع بنجاح الحفظ
                    if (paymentListener != null) {
                        // Runs inside Platform.runLater, so the listener and closeDialog execute
                        // on the FX thread.
                        paymentListener.onPaymentSaved();
                    }
                    // إغلاق الحوار
                    closeDialog();
                }))
                .onError(ex -> Dialogs.showExceptionDialog("خطأ أثناء تسجيل الدفعة", ex))
                .onFinally(() -> {
                    // Runs after either outcome, so the form becomes usable again after a failed
                    // save.
                    saveButton.setDisable(false);
                    loadingIndicator.setVisible(false);
                })
                .run();
    }

    /**
     * معالج زر الإلغاء
     */
    @FXML
    private void handleCancel() {
        closeDialog();
    }

    /**
     * إغلاق الحوار
     */
    private void closeDialog() {
        // The dialog's window is reached through the save button's scene.
        Stage stage = (Stage) saveButton.getScene().getWindow();
        if (stage != null) {
            stage.close();
        }
    }
}
