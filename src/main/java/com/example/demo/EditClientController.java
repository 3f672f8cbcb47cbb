/*
 * Backs a JavaFX form that edits an existing Client. setClient copies the client's values into the
 * controls and loads its stored attachments. handleSaveChanges writes the trimmed control values
 * back into that same object and hands it to the registered ClientEditListener. The type radio
 * pair decides which identity fields show and which are kept on save, and the source radio pair
 * toggles a free-text field. Attachments live in an observable list shown by the table plus a
 * separate pending list; both go to AttachmentUtils at setup and again in saveAttachments, which
 * needs a client with a positive id. initialize, called by the FXML loader, must run before
 * setClient because it creates the toggle groups, listeners and repository.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Attachment;
import com.example.demo.model.Client;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.PhoneUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class EditClientController {

    @FXML
    private VBox rootPane;
    @FXML
    private TextField nameField;
    @FXML
    private RadioButton typeIndividualRadio;
    @FXML
    private RadioButton typeCompanyRadio;
    @FXML
    private TextField phoneField;
    @FXML
    private TextField secondaryPhoneField;
    @FXML
    private TextField emailField;
    @FXML
    private TextField addressField;
    @FXML
    private Label nationalIdLabel;
    @FXML
    private TextField nationalIdField;
    @FXML
    private Label maritalStatusLabel;
    @FXML
    private ComboBox<String> maritalStatusComboBox;
    @FXML
    private Label commercialRegisterLabel;
    @FXML
    private TextField commercialRegisterField;
    @FXML
    private RadioButton sourceOfficeRadio;
    @FXML
    private RadioButton sourceExternalRadio;
    @FXML
    private TextField externalSourceField;
    @FXML
    private Button saveButton;

    // مرفقات
    @FXML
    private TableView<Attachment> attachmentsTable;
    @FXML
    private TableColumn<Attachment, String> attachNameCol;
    @FXML
    private TableColumn<Attachment, String> attachSizeCol;
    @FXML
    private TableColumn<Attachment, Void> attachActionsCol;
    @FXML
    private Label attachmentsCountLabel;
    /**
     * Created in initialize and used both to load attachments in setClient and to save them in
     * saveAttachments, so neither works before initialize has run.
     */
    private DataAccess repository;
    /**
     * Backing list of the attachments table; loadAttachments replaces its contents with setAll,
     * and getAttachments hands out copies of it.
     */
    private final ObservableList<Attachment> attachments = FXCollections.observableArrayList();
    /**
     * Passed by reference to AttachmentUtils at setup and copied when saving;
     * getPendingAttachments returns this same list, so callers see and can change its live
     * contents.
     */
    private final List<Attachment> pendingAttachments = new ArrayList<>();

    /**
     * Must be set through setClient before the save handler runs, because that handler writes into
     * this object directly.
     */
    private Client client;
    private ToggleGroup typeGroup;
    private ToggleGroup sourceGroup;
    /**
     * Optional; both handlers do nothing beyond their own work when it is null.
     */
    private ClientEditListener listener;

    public interface ClientEditListener {
        void onSave(Client client);
        void onCancel();
    }

    public void setListener(ClientEditListener listener) {
        this.listener = listener;
    }

    @FXML
    public void initialize() {
        // تجميع أزرار النوع
        typeGroup = new ToggleGroup();
        typeIndividualRadio.setToggleGroup(typeGroup);
        typeCompanyRadio.setToggleGroup(typeGroup);
        // This listener fires only when the selected toggle changes, which is why populateFields
        // also calls updateFieldVisibility directly.
        typeGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
            updateFieldVisibility();
        });

        // تجميع أزرار المصدر
        sourceGroup = new ToggleGroup();
        // The source radios may be absent from the layout, so every later use of them is
        // null-checked.
        if (sourceOfficeRadio != null && sourceExternalRadio != null) {
            sourceOfficeRadio.setToggleGroup(sourceGroup);
            sourceExternalRadio.setToggleGroup(sourceGroup);
            // أي مصدر مختلف عن مكتب يظهر حقل نصي مخصص
            sourceOfficeRadio.setSelected(true);
            sourceGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
                // A null value means no toggle is selected and is ignored. Going back to office
                // hides and empties the external field: typing text, choosing external and then
                // office leaves it blank.
                if (newVal != null) {
                    boolean isExternal = newVal == sourceExternalRadio;
                    if (externalSourceField != null) {
                        externalSourceField.setVisible(isExternal);
                        externalSourceField.setManaged(isExternal);
                    }
                    if (!isExternal && externalSourceField != null) {
                        externalSourceField.clear();
                    }
                }
            });
        }

        // تهيئة ComboBox
        maritalStatusComboBox.setItems(FXCollections.observableArrayList(
                "أعزب", "متزوج", "مطلق", "أرمل"
        ));

        // تعطيل زر الحفظ إذا كان حقل الاسم فارغاً
        saveButton.disableProperty().bind(Bindings.createBooleanBinding(
                () -> nameField.getText().trim().isEmpty(),
                nameField.textProperty()
        ));

        // تحسينات لإدخال الأرقام
        installPhoneFormatting();
        repository = new DatabaseFacade();
        // Hands both attachment lists and the count label to AttachmentUtils, so the table and its
        // count work from the same lists that saveAttachments later copies.
        AttachmentUtils.setupAttachmentTable(attachmentsTable, attachNameCol, attachSizeCol,
                attachActionsCol, attachments, pendingAttachments, attachmentsCountLabel);
    }

    @FXML
    private void handleAddAttachment() {
        // The Stage comes from the scene's window, so the action silently does nothing until the
        // form sits in a scene.
        if (rootPane == null || rootPane.getScene() == null) return;
        AttachmentUtils.chooseAndAddFile((Stage) rootPane.getScene().getWindow(),
                attachments, attachmentsCountLabel);
    }

    /**
     * يحفظ المرفقات المرتبطة بالموكل المحفوظ.
     */
    public void saveAttachments(Client saved) {
        // A client with an id of zero or below has not been stored, so nothing is saved for it.
        // The title falls back to a fixed prefix plus the id when the name is null or blank; a
        // name of spaces with id 7 gives the prefix followed by #7.
        if (saved == null || saved.getId() <= 0) return;
        String entityTitle = saved.getName() != null && !saved.getName().trim().isEmpty()
                ? saved.getName() : ("موكل #" + saved.getId());
        // New lists are passed, so later changes to the form's lists do not alter the arguments of
        // this call.
        AttachmentUtils.saveAttachments(repository, new ArrayList<>(attachments),
                new ArrayList<>(pendingAttachments),
                "CLIENT", saved.getId(), null, null, entityTitle);
    }

    /** المرفقات المعروضة/المختارة. */
    public List<Attachment> getAttachments() { return new ArrayList<>(attachments); }

    /**
     * Returns the live list rather than a copy, unlike getAttachments.
     */
    public List<Attachment> getPendingAttachments() { return pendingAttachments; }

    private void installPhoneFormatting() {
        // تحسين حقول الهاتف باستخدام دوال PhoneUtils فقط عند فقدان التركيز
        if (phoneField != null) {
            // Normalizes only when focus leaves the field and the text is not blank, so input is
            // never rewritten while typing and an empty field stays empty.
            phoneField.focusedProperty().addListener((obs, oldVal, isFocused) -> {
                if (!isFocused) {
                    String txt = phoneField.getText();
                    if (txt != null && !txt.trim().isEmpty()) {
                        String formatted = PhoneUtils.normalizePhoneWithDefaultCode(txt);
                        phoneField.setText(formatted);
                    }
                }
            });
        }
        if (secondaryPhoneField != null) {
            // Same rule as the primary phone field.
            secondaryPhoneField.focusedProperty().addListener((obs, oldVal, isFocused) -> {
                if (!isFocused) {
                    String txt = secondaryPhoneField.getText();
                    if (txt != null && !txt.trim().isEmpty()) {
                        String formatted = PhoneUtils.normalizePhoneWithDefaultCode(txt);
                        secondaryPhoneField.setText(formatted);
                    }
                }
            });
        }
    }

    public void setClient(Client client) {
        this.client = client;
        // Fields are filled before attachments load; a client without a positive id gets its
        // fields filled but no attachment lookup.
        populateFields();
        loadAttachments();
    }
    private void loadAttachments() {
        if (client == null || client.getId() <= 0) return;
        try {
            // Failures are printed and swallowed, and a null or empty result leaves the list and
            // count label as they were, so the form still opens.
            List<Attachment> loadedAttachments = repository.getAttachmentsByEntity("CLIENT", client.getId());
            if (loadedAttachments != null && !loadedAttachments.isEmpty()) {
                attachments.setAll(loadedAttachments);
                AttachmentUtils.updateCountLabel(attachments, attachmentsCountLabel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void populateFields() {
        if (client == null) return;

        nameField.setText(client.getName());
        phoneField.setText(client.getPhone());
        secondaryPhoneField.setText(client.getSecondaryPhone());
        emailField.setText(client.getEmail());
        addressField.setText(client.getAddress());

        // تحديد النوع
        if ("شركة".equals(client.getClientType())) {
            typeCompanyRadio.setSelected(true);
        } else {
            typeIndividualRadio.setSelected(true);
        }

        // تحديد بيانات الأفراد
        nationalIdField.setText(client.getNationalId());
        maritalStatusComboBox.setValue(client.getMaritalStatus());

        // تحديد بيانات الشركات
        commercialRegisterField.setText(client.getCommercialRegister());

        // تحديد المصدر
        if (sourceOfficeRadio != null && sourceExternalRadio != null) {
            // Only the exact external-source literal selects external. Selecting it also fires the
            // source listener, and the field is then shown explicitly and filled with the stored
            // external source.
            if ("مصدر خارجي".equals(client.getClientSource())) {
                sourceExternalRadio.setSelected(true);
                if (externalSourceField != null) {
                    externalSourceField.setVisible(true);
                    externalSourceField.setManaged(true);
                    externalSourceField.setText(client.getExternalSource());
                }
            } else {
                sourceOfficeRadio.setSelected(true);
            }
        }

        // تحديث إظهار الحقول حسب النوع
        updateFieldVisibility();
    }

    private void updateFieldVisibility() {
        // Before any type is selected this is false, so the commercial register fields show and
        // the individual fields hide.
        boolean isIndividual = typeIndividualRadio.isSelected();

        setVisibleAndManaged(nationalIdLabel, isIndividual);
        setVisibleAndManaged(nationalIdField, isIndividual);
        setVisibleAndManaged(maritalStatusLabel, isIndividual);
        setVisibleAndManaged(maritalStatusComboBox, isIndividual);

        setVisibleAndManaged(commercialRegisterLabel, !isIndividual);
        setVisibleAndManaged(commercialRegisterField, !isIndividual);

    }

    /**
     * Managed is set together with visible so a hidden node also gives up its layout space; a null
     * node, meaning a control missing from the layout, is skipped.
     */
    private void setVisibleAndManaged(Node node, boolean visible) {
        if (node != null) {
            node.setVisible(visible);
            node.setManaged(visible);
        }
    }

    /**
     * Returns an empty string for a missing field or null text, so the setters below never receive
     * null from it.
     */
    private String trimmedText(TextField field) {
        return field == null || field.getText() == null ? "" : field.getText().trim();
    }

    @FXML
    private void handleSaveChanges(ActionEvent event) {
        // بيانات مشتركة
        client.setName(trimmedText(nameField));
        client.setPhone(trimmedText(phoneField));
        client.setSecondaryPhone(trimmedText(secondaryPhoneField));
        client.setEmail(trimmedText(emailField));
        client.setAddress(trimmedText(addressField));

        // Fields of the unselected type are overwritten with null, so turning a company into an
        // individual drops its commercial register on save.
        if (typeIndividualRadio.isSelected()) {
            client.setClientType("فرد");
            client.setNationalId(trimmedText(nationalIdField));
            client.setMaritalStatus(maritalStatusComboBox.getValue());
            client.setCommercialRegister(null);
        } else {
            client.setClientType("شركة");
            client.setCommercialRegister(trimmedText(commercialRegisterField));
            client.setNationalId(null);
            client.setMaritalStatus(null);

        }
        // External keeps the trimmed free text; otherwise the office literal is stored and any
        // external text is set to null.
        if (sourceExternalRadio != null && sourceExternalRadio.isSelected()) {
            client.setClientSource("مصدر خارجي");
            client.setExternalSource(trimmedText(externalSourceField));
        } else {
            client.setClientSource("موكل مكتب");
            client.setExternalSource(null);
        }

        if (sourceExternalRadio != null && sourceExternalRadio.isSelected()) {
            client.setClientSource("مصدر خارجي");
            client.setExternalSource(trimmedText(externalSourceField));
        } else {
            client.setClientSource("موكل مكتب");
            client.setExternalSource(null);
        }
        // The listener gets the same Client instance passed to setClient, now modified; without a
        // listener the edits remain only on that object.
        if (listener != null) {
            listener.onSave(client);
        }
    }

    @FXML
    private void handleCancel(ActionEvent event) {
        // Cancel leaves the client object unchanged, since values are copied into it only by the
        // save handler.
        if (listener != null) {
            listener.onCancel();
        }
    }
}
