/*
 * Runs the add and edit form for a litigant, switching between individual and company field groups
 * and collecting attachment files. On save it writes the trimmed field values into either the
 * litigant loaded for editing or a new one. It then passes that litigant, a role and a copy of the
 * attachment list to the FormListener, and resets. initialize wires the type toggle, role picker
 * and phone formatting, and loadForEdit fills the fields from an existing litigant. The litigant
 * reference and the attachment list persist across calls until reset clears them.
 */
package com.example.demo;

import com.example.demo.model.Litigant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LitigantFormController {
    private static final Logger logger = LoggerFactory.getLogger(LitigantFormController.class);

    @FXML private VBox litigantFormRoot;
    @FXML private Label formTitle;

    @FXML private TextField litigantNameField;
    @FXML private TextField litigantPhoneField;
    @FXML private TextField litigantSecondaryPhoneField;
    @FXML private TextField litigantEmailField;
    @FXML private TextField litigantNationalIdField;
    @FXML private TextField litigantCommercialRegisterField;
    @FXML private ComboBox<String> litigantMaritalStatusComboBox;
    @FXML private TextField litigantAddressField;

    @FXML private RadioButton litigantTypeIndividualRadio;
    @FXML private RadioButton litigantTypeCompanyRadio;

    @FXML private Label litigantIdLabel;
    @FXML private Label commercialRegisterLabel;
    @FXML private Label maritalStatusLabel;
    @FXML private TextField litigantRoleField;
    @FXML private ComboBox<String> litigantRoleComboBox; // Role selector
    
    @FXML private TextField litigantAppealRoleField;
    @FXML private TextField litigantCassationRoleField;
    @FXML private Label litigantCassationRoleLabel;
    
    @FXML private GridPane individualFieldsGrid;        // For individual fields layout
    @FXML private GridPane companyFieldsGrid;           // For company fields layout

    @FXML private Label litigantAttachmentsCountLabel;

    private ToggleGroup typeToggleGroup;
    /**
     * Holds only the files picked in this form session, with duplicates removed by File equality.
     * It is never filled from the edited litigant, so an edit starts with an empty list.
     */
    private List<File> attachments = new ArrayList<>();
    /**
     * Non-null only between loadForEdit and reset. It decides whether a save updates that object
     * in place or creates a new one.
     */
    private Litigant litigant = null;
    private FormListener listener;

    /**
     * When editing, onSave receives the same Litigant instance passed to loadForEdit, already
     * modified, together with a separate list of files.
     */
    public interface FormListener {
        void onSave(Litigant litigant, String role, List<File> attachments);
        void onCancel();
    }

    /**
     * Order matters: the toggle group must exist with the individual radio selected before
     * updateTypeVisibility reads that radio.
     */
    @FXML
    public void initialize() {
        createToggleGroup();
        bindTypeAndRoleActions();
        setRolePrompt();
        updateTypeVisibility();
        updateCassationRoleVisibility();
    }
    
    /**
     * Update cassation role field visibility based on settings
     */
    private void updateCassationRoleVisibility() {
        // Read only here, at initialize. The null checks allow an FXML layout without the
        // cassation field or label.
        boolean showCassationRole = com.example.demo.utilities.SettingsStore.shouldShowCassationRole();
        if (litigantCassationRoleField != null) {
            litigantCassationRoleField.setVisible(showCassationRole);
            litigantCassationRoleField.setManaged(showCassationRole);
        }
        if (litigantCassationRoleLabel != null) {
            litigantCassationRoleLabel.setVisible(showCassationRole);
            litigantCassationRoleLabel.setManaged(showCassationRole);
        }
        logger.info("Litigant cassation role visibility updated: {}", showCassationRole);
    }
    
    /**
     * Exactly one of the two grids is shown. The hidden type's inputs are cleared, so switching
     * type and back loses what was typed; a national ID typed before switching to company and back
     * comes back empty.
     */
    private void updateTypeVisibility() {
        boolean isIndividual = litigantTypeIndividualRadio.isSelected();
        
        // Show/hide individual fields
        if (individualFieldsGrid != null) {
            individualFieldsGrid.setVisible(isIndividual);
            individualFieldsGrid.setManaged(isIndividual);
        }
        
        // Show/hide company fields
        if (companyFieldsGrid != null) {
            companyFieldsGrid.setVisible(!isIndividual);
            companyFieldsGrid.setManaged(!isIndividual);
        }
        
        // Clear the fields of the type that is not selected
        if (isIndividual) {
            // Individual - clear company fields
            if (litigantCommercialRegisterField != null) {
                litigantCommercialRegisterField.clear();
            }
        } else {
            // Company - clear individual fields
            if (litigantNationalIdField != null) {
                litigantNationalIdField.clear();
            }
            if (litigantMaritalStatusComboBox != null) {
                litigantMaritalStatusComboBox.getSelectionModel().clearSelection();
            }
        }
    }

    private void createToggleGroup() {
        typeToggleGroup = new ToggleGroup();
        if (litigantTypeIndividualRadio != null) {
            litigantTypeIndividualRadio.setToggleGroup(typeToggleGroup);
        }
        if (litigantTypeCompanyRadio != null) {
            litigantTypeCompanyRadio.setToggleGroup(typeToggleGroup);
        }
        // New forms start as an individual.
        litigantTypeIndividualRadio.setSelected(true);
    }

    private void bindTypeAndRoleActions() {
        if (litigantTypeIndividualRadio != null) {
            litigantTypeIndividualRadio.setOnAction(e -> {
                updateIdLabel();
                updateTypeVisibility();
            });
        }
        if (litigantTypeCompanyRadio != null) {
            litigantTypeCompanyRadio.setOnAction(e -> {
                updateIdLabel();
                updateTypeVisibility();
            });
        }
        // Both controls are needed because the picker only copies its choice into the text field.
        if (litigantRoleComboBox != null && litigantRoleField != null) {
            litigantRoleComboBox.setOnAction(e -> {
                String sel = litigantRoleComboBox.getValue();
                if (sel != null && !sel.isEmpty()) {
                    litigantRoleField.setText(sel);
                    // Clearing is deferred until the current action finishes. Setting the value to
                    // null fires another action, which the check above ignores. The picker returns
                    // to its prompt, so choosing the same entry again is a change and fires once
                    // more.
                    Platform.runLater(() -> litigantRoleComboBox.setValue(null));
                }
            });
        }
        
        // Add focus listeners for automatic phone formatting
        bindFocusFormatting();
    }
    
    /**
     * Bind focus listeners to automatically format phone numbers when focus is lost
     */
    private void bindFocusFormatting() {
        // Format primary phone when focus is lost
        if (litigantPhoneField != null) {
            // Formats only when focus leaves the field, so text is not rewritten while being
            // typed. Blank text is left as it is.
            litigantPhoneField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) { // Focus lost
                    String text = litigantPhoneField.getText();
                    if (text != null && !text.trim().isEmpty()) {
                        String formatted = com.example.demo.utilities.PhoneUtils.normalizePhoneWithDefaultCode(text);
                        litigantPhoneField.setText(formatted);
                    }
                }
            });
        }
        
        // Format secondary phone when focus is lost
        if (litigantSecondaryPhoneField != null) {
            // Same rule as the primary phone: only on focus loss and only for non-blank text.
            litigantSecondaryPhoneField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) { // Focus lost
                    String text = litigantSecondaryPhoneField.getText();
                    if (text != null && !text.trim().isEmpty()) {
                        String formatted = com.example.demo.utilities.PhoneUtils.normalizePhoneWithDefaultCode(text);
                        litigantSecondaryPhoneField.setText(formatted);
                    }
                }
            });
        }
    }

    private void setRolePrompt() {
        if (litigantRoleComboBox != null) {
            litigantRoleComboBox.setPromptText("اختر من القائمة");
        }
    }

    /**
     * Called only from the type radio handlers.
     */
    private void updateIdLabel() {
        if (litigantIdLabel != null) {
            boolean isIndividual = litigantTypeIndividualRadio.isSelected();
            litigantIdLabel.setText(isIndividual ? "رقم الهوية" : "السجل التجاري");
        }
    }

    public void setListener(FormListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the reference so handleSave writes into this same object. The title set here is not
     * restored by reset.
     */
    public void loadForEdit(Litigant litigant, String role) {
        this.litigant = litigant;
        if (formTitle != null) {
            formTitle.setText("تعديل بيانات الخصم");
        }
        populateFields(litigant, role);
    }

    /**
     * Null or whitespace-only values show as empty fields.
     */
    private void populateFields(Litigant litigant, String role) {
        litigantNameField.setText(valueOrDefault(litigant.getName(), ""));
        litigantPhoneField.setText(valueOrDefault(litigant.getPhone(), ""));
        if (litigantSecondaryPhoneField != null) {
            litigantSecondaryPhoneField.setText(valueOrDefault(litigant.getSecondaryPhone(), ""));
        }
        if (litigantEmailField != null) {
            litigantEmailField.setText(valueOrDefault(litigant.getEmail(), ""));
        }
        if (litigantAddressField != null) {
            litigantAddressField.setText(valueOrDefault(litigant.getAddress(), ""));
        }

        String type = litigant.getLitigantType();
        // Only the exact individual value selects the individual radio. A null or any other type
        // opens the form as a company.
        if ("فرد".equals(type)) {
            litigantTypeIndividualRadio.setSelected(true);
            if (litigantNationalIdField != null) {
                litigantNationalIdField.setText(valueOrDefault(litigant.getNationalId(), ""));
            }
            if (litigantMaritalStatusComboBox != null) {
                // The raw value is used, so a null marital status leaves the combo empty.
                litigantMaritalStatusComboBox.setValue(litigant.getMaritalStatus());
            }
        } else {
            litigantTypeCompanyRadio.setSelected(true);
            if (litigantCommercialRegisterField != null) {
                litigantCommercialRegisterField.setText(valueOrDefault(litigant.getCommercialRegister(), ""));
            }
        }

        // A null role leaves whatever text the role field already holds.
        if (litigantRoleField != null && role != null) {
            String[] roleParts = role.split("\\|", -1);
            litigantRoleField.setText(roleParts[0]);
            if (roleParts.length > 1 && litigantAppealRoleField != null) {
                litigantAppealRoleField.setText(roleParts[1]);
            }
            if (roleParts.length > 2 && litigantCassationRoleField != null) {
                litigantCassationRoleField.setText(roleParts[2]);
            }
        }
        
        // Update visibility based on litigant type
        updateTypeVisibility();
    }

    /**
     * The dialog's owner is the window of the form's scene, so the form must already be shown when
     * this runs.
     */
    @FXML
    private void handleAttachFiles(ActionEvent event) {
        FileChooser fc = new FileChooser();
        fc.setTitle("اختر الملفات المرفقة للخصم");
        fc.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("جميع الملفات", "*.*"),
            new FileChooser.ExtensionFilter("ملفات PDF", "*.pdf"),
            new FileChooser.ExtensionFilter("ملفات Word", "*.doc", "*.docx"),
            new FileChooser.ExtensionFilter("ملفات الصور", "*.jpg", "*.jpeg", "*.png")
        );

        Stage stage = (Stage) litigantFormRoot.getScene().getWindow();
        List<File> selectedFiles = fc.showOpenMultipleDialog(stage);
        if (selectedFiles != null && !selectedFiles.isEmpty()) {
            for (File f : selectedFiles) {
                // Missing or unreadable files are skipped, and contains compares paths. Picking
                // a.pdf, then a.pdf and b.pdf, leaves two entries.
                if (f.exists() && f.canRead() && !attachments.contains(f)) {
                    attachments.add(f);
                }
            }
            updateAttachmentsCount();
        }
    }

    /**
     * Zero shows the no-attachments text; otherwise the label shows the number followed by the
     * attached-files suffix.
     */
    private void updateAttachmentsCount() {
        if (litigantAttachmentsCountLabel != null) {
            int count = attachments.size();
            litigantAttachmentsCountLabel.setText(count == 0 ? "لا توجد مرفقات" : count + " ملف مرفق");
        }
    }

    @FXML
    private void handleSave(ActionEvent event) {
        // Validation failure aborts the save and leaves every field as typed.
        if (!validate()) return;

        // Editing mutates the loaded litigant; otherwise a fresh one is built.
        Litigant target = (this.litigant != null) ? this.litigant : new Litigant();
        writeFieldsTo(target);

        String role = valueOrDefault(fieldText(litigantRoleField), "مدعى عليه") + "|" + valueOrDefault(fieldText(litigantAppealRoleField), "غير محدد")
                + "|" + valueOrDefault(fieldText(litigantCassationRoleField), "غير محدد");
        if (listener != null) {
            // A copy is passed because reset on the next line clears attachments. Passing the
            // field itself would hand the listener a list emptied right afterwards.
            listener.onSave(target, role, new ArrayList<>(attachments));
        }
        reset();
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        if (listener != null) listener.onCancel();
        reset();
    }

    /**
     * Only the name is required.
     */
    private boolean validate() {
        if (isFieldBlank(litigantNameField)) {
            showWarning("بيانات ناقصة", "الرجاء إدخال اسم الخصم على الأقل.");
            return false;
        }
        return true;
    }

    /**
     * Values are trimmed, and a missing text field or an empty combo gives an empty string rather
     * than null. The other type's identifiers are set to null, so switching an edited company to
     * an individual drops its commercial register.
     */
    private void writeFieldsTo(Litigant litigant) {
        litigant.setName(fieldText(litigantNameField));
        litigant.setPhone(fieldText(litigantPhoneField));
        litigant.setSecondaryPhone(fieldText(litigantSecondaryPhoneField));
        litigant.setEmail(fieldText(litigantEmailField));
        litigant.setAddress(fieldText(litigantAddressField));

        boolean isIndividual = litigantTypeIndividualRadio.isSelected();
        litigant.setLitigantType(isIndividual ? "فرد" : "شركة");

        if (isIndividual) {
            litigant.setNationalId(fieldText(litigantNationalIdField));
            litigant.setMaritalStatus(comboValue(litigantMaritalStatusComboBox));
            litigant.setCommercialRegister(null);
        } else {
            litigant.setCommercialRegister(fieldText(litigantCommercialRegisterField));
            litigant.setNationalId(null);
            litigant.setMaritalStatus(null);
        }

        // The creation time is set only on the first save, so editing keeps the original value.
        if (litigant.getCreatedDate() == null) {
            litigant.setCreatedDate(java.time.LocalDateTime.now());
        }
    }

    /**
     * Leaves the type radio and the title as they are and reapplies visibility for the current
     * radio. Clearing the litigant reference makes the next save create a new litigant.
     */
    public void reset() {
        if (litigantNameField != null) litigantNameField.clear();
        if (litigantPhoneField != null) litigantPhoneField.clear();
        if (litigantSecondaryPhoneField != null) litigantSecondaryPhoneField.clear();
        if (litigantEmailField != null) litigantEmailField.clear();
        if (litigantNationalIdField != null) litigantNationalIdField.clear();
        if (litigantCommercialRegisterField != null) litigantCommercialRegisterField.clear();
        if (litigantMaritalStatusComboBox != null) litigantMaritalStatusComboBox.getSelectionModel().clearSelection();
        if (litigantAddressField != null) litigantAddressField.clear();
        if (litigantRoleField != null) litigantRoleField.clear();
        if (litigantRoleComboBox != null) litigantRoleComboBox.getSelectionModel().clearSelection();
        if (litigantAppealRoleField != null) litigantAppealRoleField.clear();
        if (litigantCassationRoleField != null) litigantCassationRoleField.clear();

        // Reset visibility for the selected type
        updateTypeVisibility();

        attachments.clear();
        updateAttachmentsCount();

        this.litigant = null;
    }

    // --------- Helpers ---------
    private String valueOrDefault(String value, String fallback) {
        // Whitespace-only values count as missing and get the fallback.
        return (value == null || value.trim().isEmpty()) ? fallback : value;
    }
    
    private boolean isFieldBlank(TextField field) {
        // A null field counts as blank, so a layout without the name field can never pass
        // validation.
        return field == null || field.getText().trim().isEmpty();
    }
    
    private String fieldText(TextField field) {
        return field == null ? "" : field.getText().trim();
    }
    
    private String comboValue(ComboBox<String> combo) {
        return (combo == null || combo.getValue() == null) ? "" : combo.getValue();
    }

    /**
     * The alert is queued to run after the current event handler has returned, and showAndWait
     * then blocks inside that later task.
     */
    private void showWarning(String title, String message) {
        javafx.application.Platform.runLater(() -> {
            javafx.scene.control.Alert alert = new javafx.scene.control.Alert(javafx.scene.control.Alert.AlertType.WARNING);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }
}
