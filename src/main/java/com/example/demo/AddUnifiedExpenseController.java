/*
 * Backs a dialog that adds a new expense, or edits an existing one, for a lawsuit or company
 * record, and can charge a judicial expense to that record's trust fund. FXML loading runs
 * initialize first. The caller must then call setClientCase, which loads the trust fund and
 * refreshes its controls, and may call setEditingExpense and setOnSaved. handleSave validates the
 * form and writes through the DAO, either by updating the edited expense or by building a new
 * Mandate. It then runs the callback and closes the window. The trustFund field is shared by the
 * display refresh and the save.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Fee;
import com.example.demo.model.Invoice;
import com.example.demo.model.Mandate;
import com.example.demo.utilities.InputParser;

import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class AddUnifiedExpenseController implements Initializable {

    @FXML private Label recordInfoLabel;
    @FXML private TextField descriptionField;
    @FXML private TextField amountField;
    @FXML private DatePicker datePicker;
    @FXML private ComboBox<String> categoryCombo;
    @FXML private CheckBox useTrustFundCheck;
    @FXML private Label trustFundInfoLabel;

    /**
     * One DAO instance serves both the trust fund lookup and the expense writes.
     */
    private final DataAccess expenseDao = new DatabaseFacade();
    /**
     * Null when the record has no trust fund or the lookup failed, and both cases are handled the
     * same way.
     */
    private Fee trustFund;
    private Invoice clientCase;
    private Runnable onSaved;
    /**
     * A non-null value switches handleSave from creating an expense to updating this one.
     */
    private Mandate editingExpense;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        datePicker.setValue(LocalDate.now());
        // The first entry is the judicial category. updateTrustFundInfo and setEditingExpense
        // compare against the same literal, so all three must stay identical.
        categoryCombo.getItems().addAll("قضائي", "إداري", "آخر");
        // This default is set before the category listener is registered below, so it triggers no
        // refresh; setClientCase does the first refresh.
        categoryCombo.setValue("قضائي");

        // Reject non-numeric input by restoring the previous text
        amountField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (!InputParser.isNumeric(newVal)) {
                amountField.setText(oldVal);
            }
        });
        
        // Every category change re-runs the visibility and enablement logic, so the trust fund
        // controls follow the current choice.
        categoryCombo.valueProperty().addListener((obs, oldVal, newVal) -> updateTrustFundInfo());
    }

    /**
     * Must be called before handleSave, which reads clientCase without a null check.
     */
    public void setClientCase(Invoice clientCase) {
        this.clientCase = clientCase;
        recordInfoLabel.setText(String.format("%s: %s - %s", 
            clientCase.getTypeName(),
            clientCase.getTitle(), 
            clientCase.getClientName()));
        loadTrustFund();
    }

    private void loadTrustFund() {
        try {
            // The record number serves as the lawsuit id or the company id, depending on the
            // record's kind.
            if (clientCase.getType() == Invoice.Kind.LAWSUIT) {
                trustFund = expenseDao.getExpenseTrustFundByLawsuitId(clientCase.getNumber());
            } else {
                trustFund = expenseDao.getExpenseTrustFundByCompanyId(clientCase.getNumber());
            }
        } catch (SQLException e) {
            // A lookup failure is shown as "no trust fund", with the checkbox disabled, and no
            // error alert appears.
            trustFund = null;
        }
        updateTrustFundInfo();
    }
    
    // Trust fund controls are only shown for the judicial category
    private void updateTrustFundInfo() {
        boolean judicial = "قضائي".equals(categoryCombo.getValue());
        useTrustFundCheck.setVisible(judicial);
        // setManaged(false) takes hidden controls out of layout, so non-judicial expenses leave no
        // empty gap.
        useTrustFundCheck.setManaged(judicial);
        trustFundInfoLabel.setVisible(judicial);
        trustFundInfoLabel.setManaged(judicial);
        
        // For non-judicial categories the label text is left as it is, since the label is hidden
        // anyway.
        if (judicial && trustFund != null) {
            trustFundInfoLabel.setText(String.format("رصيد الأمانة المتاح: %.2f", trustFund.getBalance()));
            // Balances at or below 0.01 disable the checkbox, so a balance of 0.005 disables it
            // and 0.02 enables it.
            useTrustFundCheck.setDisable(trustFund.getBalance() <= 0.01);
        } else if (judicial) {
            trustFundInfoLabel.setText("لا توجد أمانة مسجلة لهذا السجل.");
            useTrustFundCheck.setDisable(true);
        }
    }

    public void setOnSaved(Runnable onSaved) {
        this.onSaved = onSaved;
    }

    @FXML
    private void handleSave() {
        if (!validateInput()) return;

        try {
            // validateInput has already parsed the amount, so this null check is a second guard on
            // the same text.
            Double amountVal = InputParser.parseDecimal(amountField.getText());
            if (amountVal == null) { showError("خطأ", "المبلغ غير صالح"); return; }
            double amount = amountVal;
            LocalDate date = datePicker.getValue();
            String desc = descriptionField.getText().trim();

            // The edit path writes description, amount, date, category, the active flag and the
            // trust fund link.
            if (editingExpense != null) {
                editingExpense.setDescription(desc);
                editingExpense.setAmount(amount);
                editingExpense.setDate(date);
                editingExpense.setScope(categoryCombo.getValue());
                editingExpense.setActive(true);
                if (!editingExpense.isJudicial() || !useTrustFundCheck.isSelected()) {
                    editingExpense.setPhaseId(new Mandate().getPhaseId());
                } else if (trustFund != null) {
                    editingExpense.setPhaseId(trustFund.getFundId());
                }
                expenseDao.updateExpense(editingExpense);
            } else {
                Mandate expense = new Mandate();
                expense.setDescription(desc);
                expense.setAmount(amount);
                expense.setDate(date);
                expense.setScope(categoryCombo.getValue());
                expense.setActive(true);

                // Both branches store the record number as the client id; only the mandate type
                // differs.
                if (clientCase.getType() == Invoice.Kind.LAWSUIT) {
                    expense.setMandateType(Mandate.MandateType.LAWSUIT);
                    expense.setClientId(clientCase.getNumber());
                } else {
                    expense.setMandateType(Mandate.MandateType.COMPANY);
                    expense.setClientId(clientCase.getNumber());
                }
                // The expense is linked to the trust fund by copying the fund's id. This
                // happens only when all three conditions hold; otherwise the phase id keeps the
                // new Mandate's default.
                if (expense.isJudicial() && useTrustFundCheck.isSelected() && trustFund != null) {
                    expense.setPhaseId(trustFund.getFundId());
                }
                expenseDao.addExpense(expense);
            }

            if (onSaved != null) {
                onSaved.run();
            }
            closeWindow();
        } catch (SQLException e) {
            showError("خطأ في الحفظ", e.getMessage());
        }
    }

    @FXML
    private void handleCancel() {
        closeWindow();
    }

    /**
     * The checks run in order and stop at the first failure, so at most one alert is shown.
     */
    private boolean validateInput() {
        if (descriptionField.getText().trim().isEmpty()) {
            showError("خطأ", "يرجى إدخال وصف المصروف");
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
        // Zero and negative amounts are rejected; for example, "0" parses but fails here.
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
        // Right-to-left orientation matches the Arabic message text.
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    private void closeWindow() {
        // Any control in the scene would work here; the window is cast to Stage.
        Stage stage = (Stage) descriptionField.getScene().getWindow();
        stage.close();
    }

    /**
     * Call this after FXML loading, since it writes to injected controls. Passing null leaves the
     * form at its defaults.
     */
    public void setEditingExpense(Mandate expense) {
        this.editingExpense = expense;
        if (expense != null) {
            expense.setActive(true);
            descriptionField.setText(expense.getDescription());
            amountField.setText(String.valueOf(expense.getAmount()));
            datePicker.setValue(expense.getDate());
            // A null scope falls back to the judicial category. If the value changes, the category
            // listener refreshes the trust fund controls.
            categoryCombo.setValue(expense.getScope() != null ? expense.getScope() : "قضائي");
            // A positive phase id means the expense is already linked to a trust fund.
            useTrustFundCheck.setSelected(expense.getPhaseId() > 0);
        }
    }
}
