/*
 * Records deposits to, and refunds from, the expense trust fund of a client matter, which is
 * either a lawsuit or a company. setClientMatter must be called first: it loads any existing fund
 * into expenseTrustFund and shows its balance. On save, the first deposit for a matter with no
 * fund creates the fund itself, with initial amount and balance both equal to the amount. Any later
 * deposit or refund becomes a ledger transaction linked to the fund's id. A refund is capped at
 * the loaded balance. After a successful write the dialog runs the optional onSaved callback and
 * closes.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Fee;
import com.example.demo.model.Invoice;
import com.example.demo.model.ExpenseTrustTransaction;
import com.example.demo.utilities.InputParser;

import java.net.URL;
import java.sql.SQLException;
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

public class TrustFundDialogController implements Initializable {

    @FXML
    private Label recordInfoLabel;
    @FXML
    private Label balanceLabel;
    @FXML
    private ComboBox<String> transactionTypeCombo;
    @FXML
    private TextField amountField;
    @FXML
    private DatePicker datePicker;
    @FXML
    private TextField notesField;

private final DataAccess repository = new DatabaseFacade() ;

    /**
     * Dereferenced without a null check in refreshBalance and handleSave, so setClientMatter must
     * run before either.
     */
    private Invoice clientMatter;
    /**
     * Null means either that no fund exists or that the lookup failed. refreshBalance sets it, and
     * the first deposit fills it in.
     */
    private Fee expenseTrustFund;
    private boolean fundLookupFailed;
    private Runnable onSaved;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        datePicker.setValue(LocalDate.now());
        // handleSave compares the combo value against the deposit label, so changing that label
        // means changing the comparison there too. Any other value counts as a refund.
        transactionTypeCombo.getItems().addAll("إيداع", "استرداد");
        transactionTypeCombo.setValue("إيداع");
        // Rolls back any edit that InputParser.isNumeric rejects, restoring the previous text.
        amountField.textProperty().addListener((obs, old, val) -> {
            if (!InputParser.isNumeric(val)) amountField.setText(old);
        });
    }

    public void setClientMatter(Invoice cm) {
        this.clientMatter = cm;
        recordInfoLabel.setText(String.format("%s: %s - %s", cm.getTypeName(), cm.getTitle(), cm.getClientName()));
        refreshBalance();
    }

    public void setOnSaved(Runnable onSaved) { this.onSaved = onSaved; }

    private void refreshBalance() {
        try {
            // A LAWSUIT matter is looked up by lawsuit id, and any other kind by company id, using
            // getNumber in both cases.
            fundLookupFailed = false;
            if (clientMatter.getType() == Invoice.Kind.LAWSUIT) {
                expenseTrustFund = repository.getExpenseTrustFundByLawsuitId(clientMatter.getNumber());
            } else {
                expenseTrustFund = repository.getExpenseTrustFundByCompanyId(clientMatter.getNumber());
            }
        } catch (SQLException e) {
            // A database error leaves the fund unknown. The label then shows the no-fund message,
            // and handleSave repeats the lookup before writing anything.
            expenseTrustFund = null;
            fundLookupFailed = true;
        }
        if (expenseTrustFund != null) {
            // Formats the balance to two decimals, so 1234.5 is shown as 1234.50.
            balanceLabel.setText(String.format("الرصيد الحالي: %.2f", expenseTrustFund.getBalance()));
        } else {
            balanceLabel.setText("لا توجد أمانة مسجلة. سيتم إنشاؤها عند الإيداع الأول.");
        }
    }

    @FXML
    private void handleSave() {
        if (amountField.getText().trim().isEmpty()) {
            showError("خطأ", "يرجى إدخال المبلغ");
            return;
        }
        Double amount = InputParser.parseDecimal(amountField.getText());
        if (amount == null || amount <= 0) {
            showError("خطأ", "المبلغ غير صالح — أدخل رقماً أكبر من صفر");
            return;
        }

        try {
            if (fundLookupFailed) {
                refreshBalance();
                if (fundLookupFailed) {
                    showError("خطأ", "تعذر التحقق من الأمانة الحالية، يرجى المحاولة لاحقاً");
                    return;
                }
            }
            // A null combo value also counts as a refund.
            boolean deposit = "إيداع".equals(transactionTypeCombo.getValue());

            // The first deposit creates the fund record itself. This path writes no separate
            // ledger transaction.
            if (expenseTrustFund == null && deposit) {
                expenseTrustFund = new Fee();
                // For a company matter the matter number is stored as the contract id, not as a
                // lawsuit id.
                expenseTrustFund.setRecordType(clientMatter.getType() == Invoice.Kind.LAWSUIT ? "LAWSUIT" : "COMPANY");
                if (clientMatter.getType() == Invoice.Kind.LAWSUIT) {
                    expenseTrustFund.setLawsuitId(clientMatter.getNumber());
                } else {
                    expenseTrustFund.setCompanyId(clientMatter.getNumber());
                }
                expenseTrustFund.setClientId(clientMatter.getClientId());
                expenseTrustFund.setInitialAmount(amount);
                expenseTrustFund.setBalance(amount);
                expenseTrustFund.setNotes(notesField.getText().trim());
                // The id returned by the insert is stored as the fund id, which later
                // transactions use to reference this fund.
                int id;
                try {
                    id = repository.addExpenseTrustFund(expenseTrustFund);
                } catch (SQLException e) {
                    expenseTrustFund = null;
                    throw e;
                }
                expenseTrustFund.setFundId(id);
                if (onSaved != null) onSaved.run();
                closeWindow();
                return;
            }

            // Reaching here with no fund means the request is a refund, which has nothing to draw
            // on.
            if (expenseTrustFund == null) {
                showError("خطأ", "لا يوجد رصيد للاسترداد");
                return;
            }

            // The 0.001 tolerance absorbs floating-point error. With a balance of 100.0, an amount
            // of 100.0005 passes, while 100.01 is rejected.
            if (!deposit && amount - expenseTrustFund.getBalance() > 0.001) {
                showError("خطأ", "المبلغ يتجاوز رصيد الأمانة المتاح (" + expenseTrustFund.getBalance() + ")");
                return;
            }

            // Deposits and refunds on an existing fund are stored as ledger rows of kind DEPOSIT
            // or REFUND, tied to the fund by its fund id.
            ExpenseTrustTransaction txn = new ExpenseTrustTransaction();
            txn.setFundId(expenseTrustFund.getFundId());
            txn.setTransactionType(deposit ? "DEPOSIT" : "REFUND");
            txn.setAmount(amount);
            txn.setEntryDate(datePicker.getValue());
            txn.setNotes(notesField.getText().trim());

            // The callback and the close run only if the insert throws no SQLException. Otherwise
            // the dialog stays open with the error message.
            repository.addExpenseTrustTransaction(txn);
            if (onSaved != null) onSaved.run();
            closeWindow();

        } catch (SQLException e) {
            showError("خطأ في الحفظ", e.getMessage());
        }
    }

    @FXML
    private void handleCancel() { closeWindow(); }

    /**
     * Reaches the Stage through amountField's scene.
     */
    private void closeWindow() {
        ((Stage) amountField.getScene().getWindow()).close();
    }

    private void showError(String title, String msg) {
        Alert a = new Alert(Alert.AlertType.ERROR);
        a.setTitle(title); a.setHeaderText(null); a.setContentText(msg);
        a.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        a.showAndWait();
    }
}
