/*
 * Builds one fee agreement for the invoice passed to setInvoice and saves it. initialize fills the
 * fee-type and status choices, shows only the input rows that the chosen fee type needs, and
 * limits the numeric fields to digits with at most one dot. On save, handleSave checks that the
 * invoice has a client. buildAgreement then reads the relevant fields into an Agreement with a
 * type-specific sub-object, and the result goes through the compliance validator and then the DAO.
 * The saved callback runs and the window closes only after all of that succeeds.
 */
package com.example.demo;

import com.example.demo.dao.DataAccess;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.Agreement;
import com.example.demo.model.FeeType;
import com.example.demo.model.FixedFee;
import com.example.demo.model.SuccessFee;
import com.example.demo.model.PenaltyRecord;
import com.example.demo.model.FeeRule;
import com.example.demo.model.Invoice;
import com.example.demo.model.ContingentFixedFee;
import com.example.demo.service.AgreementValidator;
import com.example.demo.utilities.InputParser;
import com.example.demo.utilities.ValidationResult;

import java.net.URL;
import java.sql.SQLException;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Controller for the fee agreement dialog
 */
public class FeeAgreementDialogController implements Initializable {

    @FXML private Label recordInfoLabel;
    @FXML private ComboBox<String> feeTypeCombo;
    @FXML private ComboBox<String> statusCombo;

    @FXML private Label amountLabel;
    @FXML private TextField amountField;

    @FXML private Label percentageLabel;
    @FXML private TextField percentageField;

    @FXML private Label rateLabel;
    @FXML private TextField rateField;

    @FXML private Label capLabel;
    @FXML private TextField capField;

    @FXML private Label includedHoursLabel;
    @FXML private TextField includedHoursField;

    @FXML private Label overageRateLabel;
    @FXML private TextField overageRateField;

    @FXML private Label conditionLabel;
    @FXML private TextField conditionField;

    @FXML private TextField notesField;

    /**
     * Both collaborators are created once per controller instance, so each opened dialog works
     * through its own DAO and validator objects.
     */
    private final DataAccess lawsuitDao = new DatabaseFacade();
    private final AgreementValidator agreementValidator = new AgreementValidator();

    /**
     * Set by setInvoice; handleSave refuses to build anything while this is null or its client id
     * is zero or negative.
     */
    private Invoice invoice;
    /**
     * Optional hook run after a successful save and before the window closes; when left null the
     * save still completes.
     */
    private Runnable saveCallback;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The combo holds display names rather than FeeType values, so every later decision maps
        // back by comparing against getDisplayName strings.
        feeTypeCombo.getItems().addAll(
                FeeType.FIXED.getDisplayName(),
                FeeType.SUCCESS_PERCENTAGE.getDisplayName(),
                FeeType.CONTINGENT_FIXED.getDisplayName(),
                FeeType.HOURLY.getDisplayName(),
                FeeType.RETAINER.getDisplayName()
        );
        // Defaulting to FIXED gives updateFieldVisibility a known type on its first call, so the
        // form opens showing only the amount row.
        feeTypeCombo.setValue(FeeType.FIXED.getDisplayName());

        statusCombo.getItems().addAll("مسودة", "سارية", "منتهية", "ملغاة");
        statusCombo.setValue("سارية");

        // The listener is registered and then called directly, so the initial layout and every
        // later choice go through the same visibility logic.
        feeTypeCombo.valueProperty().addListener((obs, old, val) -> {
            updateFieldVisibility();
            // Once the dialog is shown, its window is resized to the rows of the new type.
            if (feeTypeCombo.getScene() != null && feeTypeCombo.getScene().getWindow() != null) {
                feeTypeCombo.getScene().getWindow().sizeToScene();
            }
        });
        updateFieldVisibility();

        // Add numeric input validation
        amountField.textProperty().addListener(createNumericFilter(amountField));
        percentageField.textProperty().addListener(createNumericFilter(percentageField));
        rateField.textProperty().addListener(createNumericFilter(rateField));
        capField.textProperty().addListener(createNumericFilter(capField));
        includedHoursField.textProperty().addListener(createNumericFilter(includedHoursField));
        overageRateField.textProperty().addListener(createNumericFilter(overageRateField));
    }

    /**
     * Returns a listener that undoes any edit leaving text outside the
     * digits-with-one-optional-dot pattern. For example, typing a second dot into "12.5" gives
     * "12.5.", which fails, so the text is reset to "12.5". Empty text, "12." and ".5" all pass,
     * while signs and exponents are rejected. The reset fires the listener again, but with text
     * that already passed, so it does not loop.
     */
    private ChangeListener<String> createNumericFilter(TextField field) {
        return (obs, old, val) -> {
            if (!val.matches("\\d*\\.?\\d*")) {
                field.setText(old);
            }
        };
    }

    /**
     * Stores the invoice and immediately writes its type name, title and client name into the
     * header label, so it must be called after FXML injection.
     */
    public void setInvoice(Invoice invoice) {
        this.invoice = invoice;
        recordInfoLabel.setText(String.format("%s: %s - %s",
                invoice.getTypeName(), invoice.getTitle(), invoice.getClientName()));
    }

    public void setOnSaved(Runnable callback) {
        this.saveCallback = callback;
    }

    /**
     * Each row is toggled with both visible and managed so hidden rows give up their layout space
     * instead of leaving gaps. At most one type flag is true per call; a value matching no display
     * name hides every optional row. For RETAINER, the amount row, the relabelled rate row and the
     * included-hours row are shown.
     */
    private void updateFieldVisibility() {
        String type = feeTypeCombo.getValue();

        boolean isFixed = FeeType.FIXED.getDisplayName().equals(type);
        boolean isPercentage = FeeType.SUCCESS_PERCENTAGE.getDisplayName().equals(type);
        boolean isContingentFixed = FeeType.CONTINGENT_FIXED.getDisplayName().equals(type);
        boolean isHourly = FeeType.HOURLY.getDisplayName().equals(type);
        boolean isRetainer = FeeType.RETAINER.getDisplayName().equals(type);

        // Amount (fixed / contingent fixed / retainer)
        amountLabel.setVisible(isFixed || isContingentFixed || isRetainer);
        amountField.setVisible(isFixed || isContingentFixed || isRetainer);
        amountLabel.setManaged(isFixed || isContingentFixed || isRetainer);
        amountField.setManaged(isFixed || isContingentFixed || isRetainer);
        amountLabel.setText(isRetainer ? "قيمة الاشتراك:" : isHourly ? "الرسم الأساسي:" : "المبلغ:");

        // Percentage (success)
        percentageLabel.setVisible(isPercentage);
        percentageField.setVisible(isPercentage);
        percentageLabel.setManaged(isPercentage);
        percentageField.setManaged(isPercentage);

        // Hourly Rate (hourly / retainer)
        rateLabel.setVisible(isHourly || isRetainer);
        rateField.setVisible(isHourly || isRetainer);
        rateLabel.setManaged(isHourly || isRetainer);
        rateField.setManaged(isHourly || isRetainer);
        rateLabel.setText(isRetainer ? "سعر الساعة الزائدة:" : "سعر الساعة:");

        // Cap (hourly only)
        capLabel.setVisible(isHourly);
        capField.setVisible(isHourly);
        capLabel.setManaged(isHourly);
        capField.setManaged(isHourly);

        // Included hours (retainer only)
        includedHoursLabel.setVisible(isRetainer);
        includedHoursField.setVisible(isRetainer);
        includedHoursLabel.setManaged(isRetainer);
        includedHoursField.setManaged(isRetainer);

        // Overage rate (always hidden)
        overageRateLabel.setVisible(false);
        overageRateField.setVisible(false);
        overageRateLabel.setManaged(false);
        overageRateField.setManaged(false);

        // Condition (contingent fixed)
        conditionLabel.setVisible(isContingentFixed);
        conditionField.setVisible(isContingentFixed);
        conditionLabel.setManaged(isContingentFixed);
        conditionField.setManaged(isContingentFixed);
    }

    @FXML
    private void handleSave() {
        // A client id of zero or below counts as no client, so the user gets an error and nothing
        // is built or saved.
        if (invoice == null || invoice.getClientId() <= 0) {
            showError("خطأ", "لا يمكن إنشاء عقد بدون موكل");
            return;
        }

        Agreement a = buildAgreement();
        if (a == null) return;

        // Validation runs on the fully built agreement; only the primary error is shown, and the
        // dialog stays open so the user can correct the fields.
        ValidationResult result = agreementValidator.validateWithDefaults(a);
        if (!result.isValid()) {
            showError("تعارض مع قواعد الامتثال", result.getPrimaryError());
            return;
        }

        try {
            // The callback and close run only when the DAO returns without SQLException; on
            // failure the dialog remains open with every field intact.
            lawsuitDao.saveFeeAgreement(a);
            if (saveCallback != null) saveCallback.run();
            closeDialog();
        } catch (SQLException e) {
            showError("خطأ في الحفظ", e.getMessage());
        }
    }

    /**
     * Only the fields belonging to the selected type are read, so leftover text in hidden rows
     * from an earlier choice is ignored.
     */
    private Agreement buildAgreement() {
        Agreement a = new Agreement();

        // The invoice kind decides both the title marker and whether its number is stored as a
        // lawsuit id or a stage id; every kind other than LAWSUIT takes the stage path.
        a.setTitle(invoice.getType() == Invoice.Kind.LAWSUIT ? "LAWSUIT" : "COMPANY");
        if (invoice.getType() == Invoice.Kind.LAWSUIT) {
            a.setLawsuitId(invoice.getNumber());
        } else {
            a.setStageId(invoice.getNumber());
        }

        a.setClientId(invoice.getClientId());
        a.setStatus(statusCombo.getValue());
        a.setNotes(notesField.getText().trim());

        String type = feeTypeCombo.getValue();

        // Exactly one branch runs per call; a type matching none leaves the fee type and all fee
        // sub-objects unset, which the validator then receives.
        if (FeeType.FIXED.getDisplayName().equals(type)) {
            a.setFeeType(FeeType.FIXED);
            FixedFee fixedFee = new FixedFee();
            fixedFee.setAmount(parseAmount(amountField.getText()));
            a.setFixedFee(fixedFee);
        }
        else if (FeeType.SUCCESS_PERCENTAGE.getDisplayName().equals(type)) {
            a.setFeeType(FeeType.SUCCESS_PERCENTAGE);
            // The success percentage is carried in a FeeRule attached through
            // setSuccessPercentageFee, marked with a fixed description.
            FeeRule f = new FeeRule();
            f.setPercentage(parseAmount(percentageField.getText()));
            f.setDescription("COLLECTION");
            a.setSuccessPercentageFee(f);
        }
        else if (FeeType.CONTINGENT_FIXED.getDisplayName().equals(type)) {
            a.setFeeType(FeeType.CONTINGENT_FIXED);
            ContingentFixedFee c = new ContingentFixedFee();
            c.setAmount(parseAmount(amountField.getText()));
            c.setTerms(conditionField.getText().trim());
            a.setContingentFixedFee(c);
        }
        else if (FeeType.HOURLY.getDisplayName().equals(type)) {
            a.setFeeType(FeeType.HOURLY);
            // For hourly fees the rate and cap are stored in a SuccessFee as its base and
            // recovered amounts.
            SuccessFee s = new SuccessFee();
            s.setBaseAmount(parseAmount(rateField.getText()));
            s.setRecoveredAmount(parseAmount(capField.getText()));
            a.setHourlyFee(s);
        }
        else if (FeeType.RETAINER.getDisplayName().equals(type)) {
            a.setFeeType(FeeType.RETAINER);
            // The retainer's amount, included hours and extra-hour rate go into a PenaltyRecord as
            // base amount, grace days and rate per day, tagged MONTHLY. Included hours pass
            // through parseCount; non-empty text that is not a whole number, such as "2.5" or
            // ".5", is reported to the user and nothing is built.
            String hoursText = includedHoursField.getText();
            Double hours = InputParser.parseDecimal(hoursText);
            if (!hoursText.isEmpty() && (InputParser.parseInteger(hoursText) == null
                    || hours == null || hours % 1 != 0)) {
                showError("خطأ", "عدد الساعات المشمولة يجب أن يكون عدداً صحيحاً");
                return null;
            }
            PenaltyRecord p = new PenaltyRecord();
            p.setBaseAmount(parseAmount(amountField.getText()));
            p.setGraceDays(parseCount(includedHoursField.getText()));
            p.setRatePerDay(parseAmount(rateField.getText()));
            p.setPenaltyType("MONTHLY");
            a.setRetainerFee(p);
        }

        return a;
    }

    /**
     * A null result from InputParser becomes 0, so unreadable amount text is saved as zero instead
     * of being reported to the user.
     */
    private double parseAmount(String text) {
        Double value = InputParser.parseDecimal(text);
        return value != null ? value : 0;
    }

    /**
     * A null result from InputParser becomes 0, in the same way parseAmount treats decimals.
     */
    private int parseCount(String text) {
        Integer value = InputParser.parseInteger(text);
        return value != null ? value : 0;
    }

    @FXML
    private void handleCancel() {
        closeDialog();
    }

    private void closeDialog() {
        // Closes whichever window hosts the combo; the cast assumes that window is a Stage.
        Stage s = (Stage) feeTypeCombo.getScene().getWindow();
        s.close();
    }

    /**
     * Error alert with no header text and right-to-left layout to match the Arabic messages.
     */
    private void showError(String t, String c) {
        Alert a = new Alert(Alert.AlertType.ERROR);
        a.setTitle(t);
        a.setHeaderText(null);
        a.setContentText(c);
        a.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        a.showAndWait();
    }
}
