/*
 * Records a money receipt against a lawsuit and then lets `LawsuitFeeService` spread it over the
 * lawsuit's fees. The opener must call `setLawsuit` before saving, and may register `onSaved` to
 * refresh itself. Saving validates the amount, stores an `CollectionReceipt` through the DAO, then
 * calls `collectFees`. The result is reported when above one cent, then the callback runs and the
 * window closes. Any `SQLException` keeps the dialog open with an error.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.CollectionReceipt;
import com.example.demo.model.Lawsuit;
import com.example.demo.service.LawsuitFeeService;

import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class CollectionReceiptDialogController implements Initializable {
    @FXML private Label recordInfoLabel;
    @FXML private TextField amountField;
    @FXML private DatePicker datePicker;
    @FXML private TextField notesField;

    private final DataAccess dao = new DatabaseFacade();
    private Lawsuit lawsuit;
    private Runnable onSaved;
    private CollectionReceipt storedReceipt;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Defaults the receipt date to today.
        datePicker.setValue(LocalDate.now());
        // Rejects each edit that would not be digits with at most one dot by restoring the old
        // text, e.g. "12.5" stays but typing "12.5." reverts to "12.5".
        amountField.textProperty().addListener((obs, o, n) -> { if (!n.matches("\\d*\\.?\\d*")) amountField.setText(o); });
    }

    public void setLawsuit(Lawsuit lawsuit) {
        this.lawsuit = lawsuit;
        recordInfoLabel.setText("القضية: " + lawsuit.getCaseNumber() + " - " + lawsuit.getCaseSubject());
    }

    public void setOnSaved(Runnable onSaved) { this.onSaved = onSaved; }

    @FXML
    private void handleSave() {
        if (lawsuit == null) { showError("خطأ", "لم يتم تحديد القضية"); return; }
        if (amountField.getText().trim().isEmpty()) { showError("خطأ", "يرجى إدخال المبلغ المحصل"); return; }
        double amount;
        // The field filter lets "." through, which `parseDouble` rejects here; zero and negatives
        // are sent into the same catch by the explicit throw, so "0" also shows the invalid-amount
        // message.
        try { amount = Double.parseDouble(amountField.getText().trim()); if (amount <= 0) throw new NumberFormatException(); }
        catch (NumberFormatException e) { showError("خطأ", "المبلغ غير صالح"); return; }

        try {
            CollectionReceipt receipt = storedReceipt;
            if (receipt == null) {
                receipt = new CollectionReceipt();
                receipt.setLawsuitId(lawsuit.getId());
                receipt.setAmount(amount);
                receipt.setDate(datePicker.getValue());
                receipt.setNotes(notesField.getText().trim());
                // The receipt is stored before fees are collected, so `collectFees` receives an
                // already saved receipt. A later save only repeats the fee collection.
                dao.addCollectionReceipt(receipt);
                storedReceipt = receipt;
                amountField.setDisable(true);
                datePicker.setDisable(true);
                notesField.setDisable(true);
            }

            LawsuitFeeService feeService = new LawsuitFeeService();
            double passedOver = feeService.collectFees(lawsuit.getId(), receipt);
            // Amounts of one cent or less are treated as nothing to report.
            if (passedOver > 0.01) {
                showInfo("تم التحصيل", String.format("تم إنشاء بند أتعاب نجاح بقيمة %.2f", passedOver));
            }

            if (onSaved != null) onSaved.run();
            // Reached only when both the insert and fee collection succeed.
            closeWindow();
        } catch (SQLException e) { showError("خطأ في الحفظ", e.getMessage()); }
    }

    @FXML private void handleCancel() { closeWindow(); }
    private void closeWindow() { ((Stage) amountField.getScene().getWindow()).close(); }

    private void showError(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title); alert.setHeaderText(null); alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    private void showInfo(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title); alert.setHeaderText(null); alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }
}
