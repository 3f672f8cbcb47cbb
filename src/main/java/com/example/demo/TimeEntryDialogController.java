/*
 * Records a block of work time against a fee agreement from a JavaFX dialog. The caller must pass
 * the agreement through setAgreement before the user saves, and may register a callback with
 * setOnSaved. handleSave checks the inputs in order, builds a TimeEntry from the agreement's ids
 * and the form values, and inserts it through the repository. Only after a successful insert does
 * it run the callback and close the window. Every failure appears as a right-to-left error alert.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Agreement;
import com.example.demo.model.TimeEntry;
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
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class TimeEntryDialogController implements Initializable {

    @FXML
    private Label recordInfoLabel;
    @FXML
    private TextField descriptionField;
    @FXML
    private TextField durationField;
    @FXML
    private DatePicker datePicker;
    @FXML
    private CheckBox billableCheck;

/**
 * Each controller instance builds its own DatabaseFacade and uses it through the DataAccess
 * interface.
 */
private final DataAccess repository = new DatabaseFacade() ;


    /**
     * Stays null until setAgreement runs, and handleSave refuses to save while it is null.
     */
    private Agreement agreement;
    /**
     * Optional, and run only after addTimeEntry returns without an SQLException.
     */
    private Runnable onSaved;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        datePicker.setValue(LocalDate.now());
        // Any edit that adds a non-digit is rolled back, so typing "12a" restores "12". The field
        // therefore holds only digits or nothing, and signs and decimal points are rejected.
        durationField.textProperty().addListener((obs, old, val) -> {
            if (!val.matches("\\d*")) durationField.setText(old);
        });
    }

    public void setAgreement(Agreement agreement) {
        this.agreement = agreement;
        // A null fee type or null notes is shown as an empty string, so the label never reads
        // "null".
        String feeTypeName = agreement.getFeeType() != null ? agreement.getFeeType().getDisplayName() : "";
        recordInfoLabel.setText("عقد: " + feeTypeName + " - " + (agreement.getNotes() != null ? agreement.getNotes() : ""));
    }

    public void setOnSaved(Runnable onSaved) { this.onSaved = onSaved; }

    @FXML
    private void handleSave() {
        if (agreement == null) {
            showError("خطأ", "لم يتم تحديد عقد الأتعاب");
            return;
        }
        if (descriptionField.getText().trim().isEmpty()) {
            showError("خطأ", "يرجى إدخال وصف العمل");
            return;
        }
        if (durationField.getText().trim().isEmpty()) {
            showError("خطأ", "يرجى إدخال المدة بالدقائق");
            return;
        }
        // The digits-only filter still lets "0" or "000" through, so a null or non-positive result
        // is rejected here.
        Integer minutes = InputParser.parseInteger(durationField.getText());
        if (minutes == null || minutes <= 0) {
            showError("خطأ", "يرجى إدخال المدة بالدقائق كرقم صحيح أكبر من صفر");
            return;
        }
        try {
            TimeEntry entry = new TimeEntry();
            entry.setAgreementId(agreement.getAgreementId());
            entry.setLawsuitId(agreement.getLawsuitId());
            entry.setDescription(descriptionField.getText().trim());
            entry.setMinutes(minutes);
            entry.setEntryDate(datePicker.getValue());
            entry.setBillable(billableCheck.isSelected());

            // The callback runs before the window closes. On an SQLException neither happens, and
            // the dialog stays open showing the driver's message.
            repository.addTimeEntry(entry);
            if (onSaved != null) onSaved.run();
            closeWindow();
        } catch (SQLException e) {
            showError("خطأ في الحفظ", e.getMessage());
        }
    }

    @FXML
    private void handleCancel() { closeWindow(); }

    /**
     * Reaches the Stage through descriptionField's scene, so the dialog must be shown in a Stage.
     */
    private void closeWindow() {
        ((Stage) descriptionField.getScene().getWindow()).close();
    }

    private void showError(String title, String msg) {
        Alert a = new Alert(Alert.AlertType.ERROR);
        a.setTitle(title); a.setHeaderText(null); a.setContentText(msg);
        // The alert is laid out right to left to match its Arabic text.
        a.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        a.showAndWait();
    }
}
