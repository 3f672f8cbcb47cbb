/*
 * Backs a dialog that records or edits a payment for a lawsuit or company record, or turns a new
 * payment into a deposit to the record's expense trust fund. setClientCase shows the record's
 * balance due, styled by its sign. setPayment switches to edit mode and locks the purpose choice.
 * handleSave validates the form and then does one of three things: updates the Payment or CompanyPayment
 * passed in, calls depositToTrustFund when the deposit purpose is chosen, or adds a new Payment
 * for a lawsuit or CompanyPayment for a company. It then runs onSaved and closes; any SQLException keeps
 * the dialog open with an alert.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Fee;
import com.example.demo.model.Invoice;
import com.example.demo.model.ExpenseTrustTransaction;
import com.example.demo.model.Payment;
import com.example.demo.model.CompanyPayment;
import com.example.demo.utilities.InputParser;

import java.net.URL;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class AddUnifiedPaymentController implements Initializable {

    @FXML private Label recordInfoLabel;
    @FXML private Label remainingLabel;
    @FXML private TextField amountField;
    @FXML private DatePicker datePicker;
    @FXML private TextField notesField;
    @FXML private ComboBox<String> purposeCombo;

    private final DataAccess paymentDao = new DatabaseFacade();
    /**
     * Groups thousands and always shows two decimals: 1234.5 becomes "1,234.50" and 0 becomes
     * "0.00".
     */
    private final DecimalFormat amountFormat = new DecimalFormat("#,##0.00");
    private Invoice clientCase;
    private Runnable onSaved;
    /**
     * Holds the Payment or CompanyPayment being edited; null means handleSave creates a payment or a
     * deposit.
     */
    private Object payment;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        datePicker.setValue(LocalDate.now());
        // Choosing the second option routes a new save to depositToTrustFund instead of creating a
        // payment.
        purposeCombo.getItems().addAll("دفعة عادية", "إيداع أمانة مصروفات");
        purposeCombo.setValue("دفعة عادية");
    }

    public void setClientCase(Invoice clientCase) {
        this.clientCase = clientCase;
        recordInfoLabel.setText(String.format("%s: %s - %s", 
            clientCase.getTypeName(),
            clientCase.getTitle(), 
            clientCase.getClientName()));

        // The balance is read from the record passed in and is not queried again here.
        double remaining = clientCase.getBalanceDue();
        remainingLabel.setText(amountFormat.format(remaining));

        // Only a strictly positive balance gets the positive style, so 0 or a negative value such
        // as -20 gets the zero style.
        if (remaining > 0) {
            // Removing the other class first, and adding only when absent, keeps exactly one of
            // the two classes even when this method is called repeatedly.
            remainingLabel.getStyleClass().removeAll("due-zero-label");
            if (!remainingLabel.getStyleClass().contains("due-positive-label")) {
                remainingLabel.getStyleClass().add("due-positive-label");
            }
        } else {
            remainingLabel.getStyleClass().removeAll("due-positive-label");
            if (!remainingLabel.getStyleClass().contains("due-zero-label")) {
                remainingLabel.getStyleClass().add("due-zero-label");
            }
        }
    }

    public void setOnSaved(Runnable onSaved) {
        this.onSaved = onSaved;
    }

    @FXML
    private void handleSave() {
        if (!validateInput()) return;

        try {
            Double amountVal = InputParser.parseDecimal(amountField.getText());
            if (amountVal == null) { showError("خطأ", "المبلغ غير صالح"); return; }
            double amount = amountVal;
            LocalDate date = datePicker.getValue();
            String notes = notesField.getText().trim();

            // The edit path ignores the purpose combo, which setPayment disables while editing.
            if (payment != null) {
                if (payment instanceof Payment) {
                    Payment lp = (Payment) payment;
                    lp.setAmount(amount);
                    lp.setPaymentDate(date);
                    // Blank notes are replaced by a default text. Every payment path does the
                    // same, so stored notes are never empty.
                    lp.setNotes(notes.isEmpty() ? "دفعة" : notes);
                    paymentDao.updateLawsuitPayment(lp);
                } else if (payment instanceof CompanyPayment) {
                    CompanyPayment cp = (CompanyPayment) payment;
                    cp.setAmount(amount);
                    cp.setPaymentDate(date);
                    cp.setNotes(notes.isEmpty() ? "دفعة" : notes);
                    paymentDao.updateCompanyPayment(cp);
                }
            } else {
                // Purpose is checked before record kind, so a deposit for either kind goes only to
                // the trust fund and no payment row is added.
                if ("إيداع أمانة مصروفات".equals(purposeCombo.getValue())) {
                    depositToTrustFund(amount, date, notes);
                } else if (clientCase.getType() == Invoice.Kind.LAWSUIT) {
                    Payment lp = new Payment();
                    lp.setLawsuitId(clientCase.getNumber());
                    lp.setAmount(amount);
                    lp.setPaymentDate(date);
                    lp.setNotes(notes.isEmpty() ? "دفعة" : notes);
                    paymentDao.addLawsuitPayment(lp);
                } else {
                    CompanyPayment cp = new CompanyPayment();
                    // Company payments are keyed by company id, which takes the record number.
                    cp.setCompanyId(clientCase.getNumber());
                    cp.setAmount(amount);
                    cp.setPaymentDate(date);
                    cp.setNotes(notes.isEmpty() ? "دفعة" : notes);
                    paymentDao.addCompanyPayment(cp);
                }
            }

            if (onSaved != null) {
                onSaved.run();
            }
            closeWindow();
        } catch (SQLException e) {
            // On failure the callback and the close are skipped, and the dialog keeps its input.
            showError("خطأ في الحفظ", e.getMessage());
        }
    }

    @FXML
    private void handleCancel() {
        closeWindow();
    }

    /**
     * Notes are optional and are not checked here; the amount and the date are required.
     */
    private boolean validateInput() {
        if (amountField.getText().trim().isEmpty()) {
            showError("خطأ", "يرجى إدخال المبلغ");
            return false;
        }
        Double amountVal = InputParser.parseDecimal(amountField.getText());
        if (amountVal == null) {
            showError("خطأ", "المبلغ غير صالح");
            return false;
        }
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
        Stage stage = (Stage) amountField.getScene().getWindow();
        stage.close();
    }

    // Creates the trust fund with the deposit as its opening balance, or records a deposit transaction on the existing one
    private void depositToTrustFund(double amount, LocalDate date, String notes) throws SQLException {
        Fee trustFund;
        if (clientCase.getType() == Invoice.Kind.LAWSUIT) {
            trustFund = paymentDao.getExpenseTrustFundByLawsuitId(clientCase.getNumber());
            if (trustFund == null) {
                trustFund = new Fee();
                trustFund.setRecordType("LAWSUIT");
                trustFund.setLawsuitId(clientCase.getNumber());
                trustFund.setClientId(clientCase.getClientId());
                trustFund.setInitialAmount(amount);
                trustFund.setBalance(amount);
                trustFund.setNotes(notes.isEmpty() ? "أمانة مصروفات قضائية" : notes);
                // The id returned by addExpenseTrustFund is stored as the fund's id, the
                // same field that deposit entries and expenses use to refer to it.
                trustFund.setFundId(paymentDao.addExpenseTrustFund(trustFund));
                // No deposit entry is written for the opening deposit, because initial amount and
                // balance already include it. For example, a first deposit of 500 creates a fund
                // with a balance of 500 and no ledger entry.
                return;
            }
        } else {
            trustFund = paymentDao.getExpenseTrustFundByCompanyId(clientCase.getNumber());
            if (trustFund == null) {
                trustFund = new Fee();
                trustFund.setRecordType("COMPANY");
                trustFund.setCompanyId(clientCase.getNumber());
                trustFund.setClientId(clientCase.getClientId());
                trustFund.setInitialAmount(amount);
                trustFund.setBalance(amount);
                trustFund.setNotes(notes.isEmpty() ? "أمانة مصروفات شركة" : notes);
                trustFund.setFundId(paymentDao.addExpenseTrustFund(trustFund));
                return;
            }
        }

        ExpenseTrustTransaction entry = new ExpenseTrustTransaction();
        // The entry is tied to the existing fund through its fund id. A later deposit of 200
        // therefore adds one DEPOSIT entry of 200 to that fund.
        entry.setFundId(trustFund.getFundId());
        entry.setTransactionType("DEPOSIT");
        entry.setAmount(amount);
        entry.setEntryDate(date);
        entry.setNotes(notes.isEmpty() ? "إيداع أمانة" : notes);
        paymentDao.addExpenseTrustTransaction(entry);
    }

    public void setPayment(Object payment) {
        this.payment = payment;
        // The purpose choice is locked while editing, since edits always update the existing
        // payment. Passing null unlocks it and leaves the fields unchanged.
        purposeCombo.setDisable(payment != null);
        // Only Payment and CompanyPayment fill the form; for any other object, the fields keep their
        // defaults.
        if (payment instanceof Payment) {
            Payment lp = (Payment) payment;
            amountField.setText(String.valueOf(lp.getAmount()));
            datePicker.setValue(lp.getPaymentDate());
            notesField.setText(lp.getNotes());
        } else if (payment instanceof CompanyPayment) {
            CompanyPayment cp = (CompanyPayment) payment;
            amountField.setText(String.valueOf(cp.getAmount()));
            datePicker.setValue(cp.getPaymentDate());
            notesField.setText(cp.getNotes());
        }
    }
}
