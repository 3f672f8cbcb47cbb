/*
 * Edits one lawsuit fee item from the lawsuit fee details window. setFee fills the form from the
 * item; saving writes the description, amount, date, VAT percentage and notes back onto the same
 * FeeItem and updates it through DataAccess, keeping its status, category, stage and links. The
 * VAT field shows and takes a percentage (15), while the item holds a fraction (0.15).
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.FeeItem;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.InputParser;

import java.net.URL;
import java.sql.SQLException;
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
 * تحكم في تعديل بند أتعاب قائم
 */
public class EditLawsuitFeeController implements Initializable {

    @FXML private Label           caseInfoLabel;
    @FXML private TextField       descriptionField;
    @FXML private TextField       amountField;
    @FXML private HijriDatePicker itemDatePicker;
    @FXML private TextField       vatRateField;
    @FXML private TextArea        notesArea;
    @FXML private Button          saveButton;
    @FXML private Button          cancelButton;

    private final DataAccess feeDao = new DatabaseFacade();
    private FeeItem fee;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Same typing filter as the add form: an edit that leaves non-numeric text is undone.
        amountField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (!InputParser.isNumeric(newVal)) amountField.setText(oldVal);
        });
        vatRateField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (!InputParser.isNumeric(newVal)) vatRateField.setText(oldVal);
        });
        saveButton.setOnAction(e -> saveFee());
        cancelButton.setOnAction(e -> closeWindow());
    }

    /**
     * تعبئة النموذج من البند المراد تعديله
     */
    public void setFee(FeeItem fee) {
        this.fee = fee;
        caseInfoLabel.setText("تعديل بند الأتعاب: " + fee.getDescription());
        descriptionField.setText(fee.getDescription());
        amountField.setText(String.valueOf(fee.getAmount()));
        itemDatePicker.setValue(fee.getItemDate());
        // Rounded to two decimals like the add form and shown as the settings show a rate, so a
        // stored 0.14 shows as 14 and not 14.000000000000002.
        vatRateField.setText(fee.getVatRate() != null
                ? SettingsController.formatRate(Math.round(fee.getVatRate() * 10000.0) / 100.0) : "");
        notesArea.setText(fee.getNotes() != null ? fee.getNotes() : "");
    }

    private void saveFee() {
        if (descriptionField.getText().trim().isEmpty()) {
            showError("يرجى إدخال وصف للأتعاب");
            return;
        }
        Double amount = InputParser.parseDecimal(amountField.getText());
        if (amount == null || amount <= 0) {
            showError("يرجى إدخال مبلغ أتعاب صحيح أكبر من صفر");
            return;
        }
        if (itemDatePicker.getValue() == null) {
            showError("يرجى اختيار تاريخ البند");
            return;
        }
        // An empty VAT field clears the rate; otherwise it must be a percentage from 0 to 100.
        Double vatRate = null;
        String vatText = vatRateField.getText().trim();
        if (!vatText.isEmpty()) {
            Double vatPct = InputParser.parseDecimal(vatText);
            if (vatPct == null || vatPct < 0 || vatPct > 100) {
                showError("يجب أن تكون نسبة الضريبة بين 0 و 100.");
                return;
            }
            vatRate = vatPct / 100.0;
        }

        try {
            fee.setDescription(descriptionField.getText().trim());
            fee.setAmount(amount);
            fee.setItemDate(itemDatePicker.getValue());
            fee.setVatRate(vatRate);
            fee.setNotes(notesArea.getText().trim());
            feeDao.updateLawsuitFeeItem(fee);
            closeWindow();
        } catch (SQLException e) {
            showError("حدث خطأ أثناء حفظ بند الأتعاب: " + e.getMessage());
        }
    }

    private void closeWindow() {
        ((Stage) cancelButton.getScene().getWindow()).close();
    }

    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("خطأ");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
