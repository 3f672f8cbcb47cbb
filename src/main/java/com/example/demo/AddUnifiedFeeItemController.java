/*
 * Backs a dialog that adds or edits a fee item for a lawsuit or company record. The caller sets
 * the record with setClientCase, and may pass an existing item through setItem and a callback
 * through setOnSaved. handleSave validates the form and refuses records that have no client. It
 * then updates the given item, or creates a FeeItem for a lawsuit or a CompanyFeeItem for a company
 * with the due status, and finally runs the callback and closes the window. The runtime type of
 * item decides both how the form is filled and which DAO update method runs.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.FeeItem;
import com.example.demo.model.Invoice;
import com.example.demo.model.CompanyFeeItem;
import com.example.demo.utilities.InputParser;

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

public class AddUnifiedFeeItemController implements Initializable {

    @FXML private Label recordInfoLabel;
    @FXML private TextField descriptionField;
    @FXML private TextField amountField;
    @FXML private DatePicker datePicker;

    private final DataAccess feeDao = new DatabaseFacade();
    private Invoice clientCase;
    private Runnable onSaved;
    /**
     * Holds the FeeItem or CompanyFeeItem being edited; null means a new item is created on save.
     */
    private Object item;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // New items default to today's date.
        datePicker.setValue(LocalDate.now());

        // Reject non-numeric input by restoring the previous text
        amountField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (!InputParser.isNumeric(newVal)) {
                amountField.setText(oldVal);
            }
        });
    }

    /**
     * Must be called before handleSave, which reads both the client id and the record number from
     * this object.
     */
    public void setClientCase(Invoice clientCase) {
        this.clientCase = clientCase;
        recordInfoLabel.setText(String.format("%s: %s - %s", 
            clientCase.getTypeName(),
            clientCase.getTitle(), 
            clientCase.getClientName()));
    }

    public void setOnSaved(Runnable onSaved) {
        this.onSaved = onSaved;
    }

    @FXML
    private void handleSave() {
        if (!validateInput()) return;
        
        // This check runs after form validation and before any database call, and applies to edits
        // too. A client id of 0 or less stops the save.
        if (clientCase.getClientId() <= 0) {
            showError("خطأ", "لا يمكن إضافة أتعاب - هذا السجل غير مرتبط بموكل");
            return;
        }

        try {
            // Validation already parsed this text, so the null branch is a second guard.
            Double amountVal = InputParser.parseDecimal(amountField.getText());
            if (amountVal == null) { showError("خطأ", "المبلغ غير صالح"); return; }
            double amount = amountVal;
            LocalDate date = datePicker.getValue();
            String desc = descriptionField.getText().trim();

            // Which update method runs depends only on the item's runtime type. The record kind is
            // not consulted when editing.
            if (item != null) {
                if (item instanceof FeeItem) {
                    // Edits change only description, amount and date; the status and the ids stay
                    // as loaded.
                    FeeItem fi = (FeeItem) item;
                    fi.setDescription(desc);
                    fi.setAmount(amount);
                    fi.setItemDate(date);
                    feeDao.updateLawsuitFeeItem(fi);
                } else if (item instanceof CompanyFeeItem) {
                    CompanyFeeItem ci = (CompanyFeeItem) item;
                    ci.setDescription(desc);
                    ci.setAmount(amount);
                    ci.setItemDate(date);
                    feeDao.updateCompanyFeeItem(ci);
                }
            } else {
                // The record number goes into the lawsuit id or the company id. The client id
                // comes separately from getClientId.
                if (clientCase.getType() == Invoice.Kind.LAWSUIT) {
                    FeeItem fi = new FeeItem();
                    fi.setLawsuitId(clientCase.getNumber());
                    fi.setClientId(clientCase.getClientId());
                    fi.setDescription(desc);
                    fi.setAmount(amount);
                    fi.setItemDate(date);
                    // New items always start with the due status, in both branches.
                    fi.setStatus("مستحق");
                    feeDao.addLawsuitFeeItem(fi);
                } else {
                    CompanyFeeItem ci = new CompanyFeeItem();
                    ci.setCompanyId(clientCase.getNumber());
                    ci.setClientId(clientCase.getClientId());
                    ci.setDescription(desc);
                    ci.setAmount(amount);
                    ci.setItemDate(date);
                    ci.setStatus("مستحق");
                    feeDao.addCompanyFeeItem(ci);
                }
            }

            // The callback runs only after the DAO call returns without an exception, so listeners
            // refresh only after a successful write.
            if (onSaved != null) {
                onSaved.run();
            }
            closeWindow();
        } catch (SQLException e) {
            // A failed write leaves the dialog open with its input, and the callback is not run.
            showError("خطأ في الحفظ", e.getMessage());
        }
    }

    @FXML
    private void handleCancel() {
        closeWindow();
    }

    /**
     * The checks run in order and stop at the first failure. For example, a blank description is
     * reported even when the amount is also empty.
     */
    private boolean validateInput() {
        if (descriptionField.getText().trim().isEmpty()) {
            showError("خطأ", "يرجى إدخال وصف البند");
            return false;
        }
        if (amountField.getText().trim().isEmpty()) {
            showError("خطأ", "يرجى إدخال المبلغ");
            return false;
        }
        Double amountVal = InputParser.parseDecimal(amountField.getText());
        if (amountVal == null) {
            showError("خطأ", "المبلغ غير صالح");
            return false;
        }
        // Zero and negative amounts are rejected after parsing succeeds.
        if (amountVal <= 0) {
            showError("خطأ", "يجب أن يكون المبلغ أكبر من صفر");
            return false;
        }
        if (datePicker.getValue() == null) {
            showError("خطأ", "يرجى اختيار التاريخ");
            return false;
        }
        return true;
    }

    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    private void closeWindow() {
        Stage stage = (Stage) descriptionField.getScene().getWindow();
        stage.close();
    }

    /**
     * Call this after FXML loading. The amount text is set through String.valueOf and goes through
     * the numeric listener from initialize, just like typed input.
     */
    public void setItem(Object item) {
        this.item = item;
        if (item instanceof FeeItem) {
            FeeItem fi = (FeeItem) item;
            descriptionField.setText(fi.getDescription());
            amountField.setText(String.valueOf(fi.getAmount()));
            datePicker.setValue(fi.getItemDate());
        } else if (item instanceof CompanyFeeItem) {
            CompanyFeeItem ci = (CompanyFeeItem) item;
            descriptionField.setText(ci.getDescription());
            amountField.setText(String.valueOf(ci.getAmount()));
            datePicker.setValue(ci.getItemDate());
        }
    }
}
