/*
 * Records a payment against a single lawsuit, rejecting amounts above the outstanding balance.
 * initialize creates the DAO and binds the buttons. It also filters typing so that only text
 * InputParser accepts as numeric stays in the amount field. setLawsuitData must then supply the
 * lawsuit id, case number and remaining amount. savePayment validates and parses the amount, then
 * writes it through recordLawsuitPayment synchronously on the FX thread. It then shows a
 * confirmation and closes the window.
 */
package com.example.demo;

import com.example.demo.dao.DataAccess;
import com.example.demo.utilities.InputParser;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Controller لتسجيل دفعة على مستوى القضية الواحدة
 */
public class RecordLawsuitPaymentController implements Initializable {

    // ==================== Header ====================
    @FXML private Label caseInfoLabel;

    // ==================== Outstanding Amount ====================
    @FXML private Label remainingAmountLabel;

    // ==================== Payment Form ====================
    @FXML private TextField paymentAmountField;
    @FXML private TextArea notesArea;

    // ==================== Buttons ====================
    @FXML private Button recordButton;
    @FXML private Button cancelButton;

    // ==================== Data ====================
    private DataAccess paymentDao;
    private int lawsuitId;
    private String caseNumber;
    /**
     * Upper bound checked in validateInput; it stays 0 until setLawsuitData runs, and while it is
     * 0 every positive amount is rejected.
     */
    private double remainingAmount;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The DAO is created here, so saving works only after the FXML has been loaded and
        // initialize has run.
        paymentDao = new com.example.demo.dao.DatabaseFacade();

        // ربط زر التسجيل
        recordButton.setOnAction(e -> savePayment());

        // ربط زر الإلغاء
        cancelButton.setOnAction(e -> closeWindow());

        // التحقق من صحة المبلغ أثناء الكتابة
        paymentAmountField.textProperty().addListener((obs, oldValue, newValue) -> {
            // An edit that yields non-numeric text is undone by restoring the previous value of
            // the field.
            if (!InputParser.isNumeric(newValue)) {
                paymentAmountField.setText(oldValue);
            }
        });
    }

    /**
     * تعيين بيانات القضية
     */
    public void setLawsuitData(int lawsuitId, String caseNumber, double remainingAmount,
                               java.util.List<com.example.demo.model.FeeItem> feeItems) {
        this.lawsuitId = lawsuitId;
        this.caseNumber = caseNumber;
        this.remainingAmount = remainingAmount;

        // Labels are refreshed right away from the values just stored.
        updateLabels();
    }

    /**
     * تحديث العناصر المرئية
     */
    private void updateLabels() {
        caseInfoLabel.setText("تسجيل دفعة للقضية: " + caseNumber);
        // The currency from SettingsStore is placed before the caption, and the amount is shown
        // with two decimals, so 150.5 prints as 150.50.
        remainingAmountLabel.setText(String.format(com.example.demo.utilities.SettingsStore.getCurrency() + "المبلغ المستحق: %.2f  ",
                remainingAmount));
    }

    /**
     * حفظ الدفعة
     */
    private void savePayment() {
        if (!validateInput()) {
            return;
        }

        try {
            // The amount is parsed again after validation, and the null check repeats
            // validateInput's guard.
            Double paymentAmount = InputParser
                    .parseDecimal(paymentAmountField.getText());
            if (paymentAmount == null) {
                showError("خطأ في المبلغ", "يرجى إدخال مبلغ الدفعة صحيحاً.");
                return;
            }
            String notes = notesArea.getText().trim();

            // تسجيل الدفعة
            paymentDao.recordLawsuitPayment(lawsuitId, paymentAmount, notes);

            // The confirmation is modal, so the window closes only after the user dismisses it.
            showInfo("تم بنجاح", "تم تسجيل الدفعة بنجاح");
            closeWindow();

        } catch (NumberFormatException e) {
            showError("خطأ في المبلغ", "يرجى إدخال مبلغ صحيح.");
        } catch (Exception e) {
            // Any other failure, such as one from the DAO, is shown with its message, and the
            // window stays open so the user can try again.
            showError("خطأ", "حدث خطأ أثناء تسجيل الدفعة: " + e.getMessage());
        }
    }

    /**
     * التحقق من صحة الإدخالات
     */
    private boolean validateInput() {
        // Errors are gathered into one message, so all problems appear in a single dialog.
        StringBuilder errorMessage = new StringBuilder();

        if (paymentAmountField.getText().trim().isEmpty()) {
            errorMessage.append("- يرجى إدخال مبلغ الدفعة\n");
        } else {
            Double amount = InputParser.parseDecimal(paymentAmountField.getText());
            if (amount == null) {
                errorMessage.append("- يرجى إدخال مبلغ الدفعة صحيحاً\n");
            } else {
                double value = amount;
                if (value <= 0) {
                    errorMessage.append("- يجب أن يكون مبلغ الدفعة أكبر من صفر\n");
                }
                // Paying exactly the outstanding amount is allowed: with 500 outstanding, 500
                // passes and 500.01 fails.
                if (value > remainingAmount) {
                    errorMessage.append("- مبلغ الدفعة أكبر من المبلغ المستحق\n");
                }
            }
        }

        if (errorMessage.length() > 0) {
            showError("بيانات غير مكتملة", "يرجى تصحيح الأخطاء التالية:\n\n" + errorMessage.toString());
            return false;
        }

        return true;
    }

    /**
     * إغلاق النافذة
     */
    private void closeWindow() {
        // The window is found through the cancel button's scene; both save and cancel close it
        // this way.
        Stage stage = (Stage) cancelButton.getScene().getWindow();
        stage.close();
    }

    // ==================== Helper Dialogs ====================

    private void showInfo(String title, String message) {
        // The header is cleared so only the title and content show, and showAndWait blocks until
        // the alert is closed.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
