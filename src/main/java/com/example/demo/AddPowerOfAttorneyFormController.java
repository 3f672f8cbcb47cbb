/*
 * Drives a JavaFX form that creates or edits a power-of-attorney record, gathers its attachments
 * and an optional document file, and hands the filled model to a listener instead of storing it
 * itself. initialize wires the lawyer selector, status choices, focus validation, button handlers
 * and attachment table; a caller may then call setClient and edit, which loads a record into the
 * fields and its stored attachments into the shared attachments list. On save, handleSave
 * validates, copies the fields into the model, copies any chosen file into AppPaths.poaDir, calls
 * listener.save, and in edit mode stores attachments under the POWER_OF_ATTORNEY entity type.
 * Cancel asks for confirmation only when hasUnsavedChanges finds a difference.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Attachment;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.User;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.FileManager;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.LawyerSelector;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the Power of Attorney form.
 * Supports both creating new POA records and editing existing ones (via edit()).
 *
 * <p>On save the controller builds a {@link PowerOfAttorney} object and hands it to the
 * registered {@link PowerOfAttorneyListener} ({@code listener.save(poa)}). On cancel,
 * {@code listener.cancel()} is invoked.
 */
public class AddPowerOfAttorneyFormController implements Initializable {
    private static final Logger log = LoggerFactory.getLogger(AddPowerOfAttorneyFormController.class);

    // FXML Fields
    @FXML private TextField poaNumberField;
    @FXML private TextField poaOfficeNumberField;
    /**
     * Host for the LawyerSelector view, which is built in code rather than injected; initialize
     * adds the view only when this container exists.
     */
    @FXML private HBox lawyerSelectorContainer;

    /**
     * Both pickers hold LocalDate values; a listener on the expiry picker rejects any expiry date
     * earlier than the current issue date.
     */
    @FXML private HijriDatePicker issueDatePicker;
    @FXML private HijriDatePicker expiryDatePicker;
    @FXML private TextField poaTypeField;
    @FXML private TextField issuingAuthorityField;
    /**
     * Filled with four fixed status strings by populateStatusOptions; whatever value it holds is
     * copied unchanged to the model on save.
     */
    @FXML private ComboBox<String> statusCombo;
    /**
     * Shows only a file name after browsing, or the stored path in edit mode; saveDocument falls
     * back to its text when no new file was picked.
     */
    @FXML private TextField documentPathField;
    @FXML private Button browseDocumentButton;

    @FXML private Button saveButton;
    @FXML private Button cancelButton;

    // Attachments tab
    @FXML private TableView<Attachment> attachmentsTable;
    @FXML private TableColumn<Attachment, String> attachNameCol;
    @FXML private TableColumn<Attachment, String> attachSizeCol;
    @FXML private TableColumn<Attachment, Void> attachActionsCol;
    /**
     * Kept current by AttachmentUtils after loads and additions, so it always reflects the size of
     * the attachments list.
     */
    @FXML private Label attachmentsCountLabel;

    // Callback
    private PowerOfAttorneyListener listener;

    // Edit mode support
    private PowerOfAttorney poa;
    /**
     * Set only by edit(); it decides whether handleSave reuses poa or builds a new model, whether
     * attachments are saved afterwards, and which comparison hasUnsavedChanges runs.
     */
    private boolean editMode = false;

    // Client context
    private int clientId = 0;
    /**
     * A clientId of zero means no client context, and handleSave sets the model's client ID only
     * when it is positive, so an edited record otherwise keeps its own client. clientName is read
     * only by the deferred title update in setClient.
     */
    private String clientName = null;

    private final FileManager formHelper = new FileManager();

    // File selection
    private File selectedDocument;

    // Lawyer selector helper - handles all lawyer selection logic
    private LawyerSelector lawyerSelector;

    // Storage
    private DataAccess attachmentDao;

    // Observable list for all attachments (existing + new)
    private final ObservableList<Attachment> attachments = FXCollections.observableArrayList();
    // Tracks pending (not yet saved) attachments
    private final List<Attachment> pendingAttachments = new ArrayList<>();

    /**
     * Runs after FXML injection. The lawyer selector must exist before validateForm,
     * clearValidationStyles and hasUnsavedChanges use it, and attachmentDao must be set before any
     * edit() call, because loadAttachments returns early while it is null.
     */
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Initialize lawyer selector
        lawyerSelector = new LawyerSelector(false, true);
        // The selector view is forced to right-to-left layout to match the rest of the form.
        lawyerSelector.getView().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // Add lawyer selector to the UI
        if (lawyerSelectorContainer != null) {
            lawyerSelectorContainer.getChildren().add(lawyerSelector.getView());
        }

        populateStatusOptions();
        addValidationListeners();
        // setOnAction replaces any handler set earlier on these buttons, so Save and Cancel each
        // run exactly one handler.
        bindEventHandlers();
        
        // Set default issue date to today
        issueDatePicker.setValue(java.time.LocalDate.now());

        // Attachments storage
        this.attachmentDao = new DatabaseFacade();
        // The same attachments and pendingAttachments lists are handed over here and later read by
        // the getters and saveAttachments, so rows added through the table are what gets saved.
        AttachmentUtils.setupAttachmentTable(attachmentsTable, attachNameCol, attachSizeCol, attachActionsCol, attachments, pendingAttachments, attachmentsCountLabel);
        applyStemuliStyles();
    }

    @FXML
    private void handleAddAttachment() {
        // The owner window comes from the save button's scene; before the form sits in a window
        // there is no scene, and the click is ignored.
        if (saveButton == null || saveButton.getScene() == null) return;
        AttachmentUtils.chooseAndAddFile((Stage) saveButton.getScene().getWindow(), attachments, attachmentsCountLabel);
    }

    private void loadAttachments(int poaId) {
        // A non-positive ID means the record was never stored, so there is nothing to fetch. A
        // failed query is only logged and leaves the current list untouched.
        if (poaId <= 0 || attachmentDao == null) return;
        try {
            List<Attachment> list = attachmentDao.getAttachmentsByEntity("POWER_OF_ATTORNEY", poaId);
            // setAll replaces rather than appends, so editing a second record shows only that
            // record's attachments.
            attachments.setAll(list);
            AttachmentUtils.updateCountLabel(attachments, attachmentsCountLabel);
        } catch (Exception e) {
            log.error("Failed to load attachments for POA {}", poaId, e);
        }
    }

    /**
     * Saves the form's attachments for a POA that already has a valid ID.
     */
    public void saveAttachments(PowerOfAttorney poa) {
        // Does nothing for a null or unsaved record. The label is a fixed Arabic prefix plus the
        // POA number; a blank number falls back to the prefix, a hash and the ID, such as "#45"
        // for ID 45.
        if (poa == null || poa.getId() <= 0) return;
        String caseName = (poa.getPoaNumber() != null && !poa.getPoaNumber().trim().isEmpty())
            ? "توكيل " + poa.getPoaNumber()
            : "توكيل #" + poa.getId();

        // The full list and the pending subset are both passed, keyed by entity type
        // POWER_OF_ATTORNEY and the record ID, the same key loadAttachments queries.
        AttachmentUtils.saveAttachments(
            attachmentDao,
            getAttachments(),
            getPendingAttachments(),
            "POWER_OF_ATTORNEY",
            poa.getId(),
            null,
            null,
            caseName
        );
    }

    /**
     * Gets the combined list of all attachments (existing + pending)
     */
    public List<Attachment> getAttachments() {
        // Returns a snapshot, so callers can change it without touching the table's list.
        return new ArrayList<>(attachments);
    }

    /**
     * Gets pending attachments that need to be saved
     */
    public List<Attachment> getPendingAttachments() {
        // Returns the live list, not a copy; caller changes alter what saveAttachments will store.
        return pendingAttachments;
    }

    private void applyStemuliStyles() {
        // Apply form control styles
        if (poaNumberField != null) poaNumberField.getStyleClass().addAll("form-control", "form-control-lg");
        if (poaOfficeNumberField != null) poaOfficeNumberField.getStyleClass().addAll("form-control", "form-control-lg");
        if (poaTypeField != null) poaTypeField.getStyleClass().addAll("form-control", "form-control-lg");
        if (issuingAuthorityField != null) issuingAuthorityField.getStyleClass().addAll("form-control", "form-control-lg");
        if (documentPathField != null) documentPathField.getStyleClass().addAll("form-control", "form-control-lg");
        if (statusCombo != null) statusCombo.getStyleClass().addAll("form-control", "form-select", "form-select-lg");

        // Apply button styles
        if (saveButton != null) saveButton.getStyleClass().addAll("btn", "btn-primary", "btn-lg");
        if (cancelButton != null) cancelButton.getStyleClass().addAll("btn", "btn-secondary", "btn-lg");
        if (browseDocumentButton != null) browseDocumentButton.getStyleClass().addAll("btn", "btn-outline-primary");
    }

    private void populateStatusOptions() {
        statusCombo.getItems().addAll("ساري", "منتهي", "ملغي", "معلق");
        // The first option is the default for new records; populateForm replaces it only when the
        // record has a non-null status.
        statusCombo.setValue("ساري");
    }

    private void addValidationListeners() {
        // The same three fields are required again by validateForm; the issue date and lawyer are
        // checked only on save.
        addFocusValidation(poaNumberField, "رقم التوكيل مطلوب");
        addFocusValidation(issuingAuthorityField, "جهة الإصدار مطلوبة");
        addFocusValidation(poaTypeField, "نوع التوكيل مطلوب");
    }

    private void addFocusValidation(TextField field, String message) {
        // Validate the field when it loses focus
        field.focusedProperty().addListener((obs, oldVal, isFocused) -> {
            // The listener fires on every focus change but acts only on focus loss. A field of
            // spaces alone counts as empty because the text is trimmed first.
            if (!isFocused) {
                if (field.getText().trim().isEmpty()) {
                    field.getStyleClass().add("is-invalid");
                    field.getStyleClass().remove("is-valid");
                    field.setTooltip(new Tooltip(message));
                } else {
                    field.getStyleClass().remove("is-invalid");
                    field.getStyleClass().add("is-valid");
                    field.setTooltip(null);
                }
            }
        });
    }

    private void bindEventHandlers() {
        browseDocumentButton.setOnAction(e -> browseForDocument());
        saveButton.setOnAction(e -> handleSave());
        cancelButton.setOnAction(e -> handleCancel());

        // Date validation
        expiryDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && issueDatePicker.getValue() != null &&
                    newVal.isBefore(issueDatePicker.getValue())) {
                showError("تاريخ غير صحيح", "تاريخ الانتهاء يجب أن يكون بعد تاريخ الإصدار");
                expiryDatePicker.setValue(null);
            }
        });
    }

    /**
     * Sets the form to Edit mode with existing POA data
     */
    public void edit(PowerOfAttorney poa) {
        // Must run after initialize, since it writes into injected controls and reads
        // attachmentDao.
        if (poa == null) {
            log.warn("Attempted to edit null PowerOfAttorney");
            return;
        }

        // The caller's object is kept and later mutated in place by handleSave, so the caller's
        // reference sees the edits even if the listener stores nothing.
        this.poa = poa;
        this.editMode = true;

        // Update window title and button text for edit mode
        Platform.runLater(() -> {
            try {
                Stage stage = (Stage) saveButton.getScene().getWindow();
                if (stage != null) {
                    stage.setTitle("تعديل التوكيل - " + poa.getPoaNumber());
                }
            } catch (Exception e) {
                log.debug("Could not update window title: {}", e.getMessage());
            }
        });
        saveButton.setText("حفظ التعديلات");

        populateForm(poa);
        // Load any existing attachments for this POA
        if (poa.getId() > 0) {
            // Only stored records, with a positive ID, can have attachments; loadAttachments
            // repeats this check.
            loadAttachments(poa.getId());
        }
        log.info("Form set to edit mode for POA: {}", poa.getPoaNumber());
    }

    // Event Handlers
    @FXML
    private void browseForDocument() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("اختر ملف التوكيل");
        // The single filter accepts every file type, so no extension is enforced on the document.
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("جميع الملفات", "*.*")
        );

        // Set initial directory to POA folder
        try {
            // AppPaths.poaDir is the starting folder when it exists; any failure resolving it is
            // logged and the dialog opens at its default location.
            if (Files.exists(AppPaths.poaDir)) {
                fileChooser.setInitialDirectory(AppPaths.poaDir.toFile());
            }
        } catch (Exception e) {
            log.debug("Could not set initial directory to POA folder: {}", e.getMessage());
        }

        // Set initial directory if current path exists
        String currentPath = readText(documentPathField);
        // Overrides the POA folder when the field holds a path whose parent directory exists. A
        // bare file name, as saveDocument stores, has no parent, so the POA folder stays the start
        // point in edit mode.
        if (!currentPath.isEmpty()) {
            File currentFile = new File(documentPathField.getText());
            if (currentFile.getParentFile() != null && currentFile.getParentFile().exists()) {
                fileChooser.setInitialDirectory(currentFile.getParentFile());
            }
        }

        // showOpenDialog blocks until closed and returns null on cancel, which leaves any earlier
        // selection in place.
        File selectedFile = fileChooser.showOpenDialog((Stage) browseDocumentButton.getScene().getWindow());
        if (selectedFile != null) {
            // Only the name is shown while the full File is kept here; saveDocument copies from
            // this field, so editing the text box does not change which file is copied.
            selectedDocument = selectedFile;
            documentPathField.setText(selectedFile.getName());
            log.info("Document selected: {}", selectedFile.getAbsolutePath());
        }
    }

    @FXML
    private void handleSave() {
        // On failure validateForm has already shown its own dialog, so the form simply stays open.
        if (!validateForm()) {
            return;
        }

        try {
            // In edit mode the original object is updated in place; otherwise a fresh model is
            // filled.
            PowerOfAttorney poa = editMode ? this.poa : new PowerOfAttorney();

            // Basic Information
            poa.setPoaNumber(readText(poaNumberField));
            poa.setPoaOfficeNumber(readText(poaOfficeNumberField));
            // Client ID: use provided clientId regardless of edit mode when form is opened from client context
            if (clientId > 0) {
                poa.setClientId(clientId);
            }

            // Lawyer
            User selectedLawyer = lawyerSelector.getSelectedLawyer();
            // validateForm has already rejected a missing lawyer, so the else branch runs only if
            // the selection changed since validation.
            if (selectedLawyer != null) {
                poa.setLawyerId(selectedLawyer.getId());
                poa.setLawyerName(selectedLawyer.getName());
            } else {
                poa.setLawyerId(0);
                poa.setLawyerName("");
            }

            // Dates
            poa.setIssueDate(issueDatePicker.getValue());
            poa.setExpiryDate(expiryDatePicker.getValue());

            // POA Details
            poa.setPoaType(readText(poaTypeField));
            poa.setIssuingAuthority(readText(issuingAuthorityField));
            poa.setStatus(statusCombo.getValue());

            // Document handling - save the document first
            String documentPath = saveDocument(poa);
            poa.setDocumentPath(documentPath);

            // Validate dates
            if (poa.getExpiryDate() != null && poa.getIssueDate() != null &&
                    poa.getExpiryDate().isBefore(poa.getIssueDate())) {
                // Returning here leaves the form open without calling the listener.
                showError("خطأ في التواريخ", "تاريخ الانتهاء لا يمكن أن يكون قبل تاريخ الإصدار");
                return;
            }

            // Set attachments on the model
            List<Attachment> existingAttachmentsList = getAttachments();
            List<Attachment> pendingAttachmentsList = getPendingAttachments();
            
            poa.setParties(existingAttachmentsList);
            poa.setRelatedParties(pendingAttachmentsList);

            // Hand the POA to the listener for persistence
            if (listener != null) {
                // Persistence happens inside the listener; with no listener the model is filled
                // but nothing stores it, and the method still proceeds.
                listener.save(poa);
                log.info("POA saved successfully: {}", poa.getPoaNumber());
            }

            // Save pending attachments now that POA has a valid ID (in edit mode)
            if (editMode && poa.getId() > 0) {
                // For a new record nothing is saved here; the public saveAttachments can be called
                // once the record has a positive ID.
                saveAttachments(poa);
            }

            // Close form
            requestClose();

        } catch (Exception e) {
            log.error("Error saving Power of Attorney", e);
            // Any exception from filling the model, copying the file or the listener is logged and
            // its message shown, and the form stays open.
            showError("خطأ في الحفظ", "حدث خطأ أثناء حفظ بيانات التوكيل: " + e.getMessage());
        }
    }

    @FXML
    private void handleCancel() {
        // The confirmation dialog appears only when hasUnsavedChanges is true; without changes the
        // listener is told to cancel at once.
        if (hasUnsavedChanges()) {
            Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
            confirmAlert.setTitle("تأكيد الإلغاء");
            confirmAlert.setHeaderText("هناك تغييرات غير محفوظة");
            confirmAlert.setContentText("هل أنت متأكد من إلغاء التغييرات؟");

            confirmAlert.getButtonTypes().setAll(
                    new ButtonType("نعم، إلغاء", ButtonBar.ButtonData.YES),
                    new ButtonType("لا، البقاء", ButtonBar.ButtonData.NO)
            );

            confirmAlert.showAndWait().ifPresent(response -> {
                // Any response other than the YES-type button keeps the form open and skips the
                // listener.
                if (response.getButtonData() == ButtonBar.ButtonData.YES) {
                    if (listener != null) listener.cancel();
                    requestClose();
                }
            });
        } else {
            if (listener != null) listener.cancel();
            requestClose();
        }
    }

    private boolean validateForm() {
        // Every required input is checked rather than stopping at the first failure, so all
        // invalid controls are marked together. markInvalid requests focus each time, so if both
        // number and authority are empty the authority field ends with focus.
        boolean isValid = true;
        // Removes marks from the previous attempt so fields that are now filled lose their invalid
        // style.
        clearValidationStyles();

        // Required fields validation
        if (readText(poaNumberField).isEmpty()) {
            markInvalid(poaNumberField, "رقم التوكيل مطلوب");
            isValid = false;
        }

        if (readText(poaTypeField).isEmpty()) {
            markInvalid(poaTypeField, "نوع التوكيل مطلوب");
            isValid = false;
        }

        if (issueDatePicker.getValue() == null) {
            // The date picker is marked by style class only and gets no tooltip.
            issueDatePicker.getStyleClass().add("is-invalid");
            isValid = false;
        }

        if (readText(issuingAuthorityField).isEmpty()) {
            markInvalid(issuingAuthorityField, "جهة الإصدار مطلوبة");
            isValid = false;
        }

        if (lawyerSelector.getSelectedLawyer() == null) {
            // The selector's combo box carries the mark, since the selector itself is not a
            // control.
            lawyerSelector.getComboBox().getStyleClass().add("is-invalid");
            isValid = false;
        }

        if (!isValid) {
            showError("بيانات غير مكتملة", "يرجى ملء جميع الحقول المطلوبة (*)");
        }

        return isValid;
    }

    private void clearValidationStyles() {
        // Only is-invalid and error-field are removed; tooltips set by markInvalid and is-valid
        // classes from the focus listener stay in place.
        poaNumberField.getStyleClass().removeAll("is-invalid", "error-field");
        poaTypeField.getStyleClass().removeAll("is-invalid", "error-field");
        issuingAuthorityField.getStyleClass().removeAll("is-invalid", "error-field");
        lawyerSelector.getComboBox().getStyleClass().removeAll("is-invalid", "error-field");
        issueDatePicker.getStyleClass().removeAll("is-invalid", "error-field");
        statusCombo.getStyleClass().removeAll("is-invalid", "error-field");
    }

    private void markInvalid(TextField field, String message) {
        // Shared by the text-field checks in validateForm.
        field.getStyleClass().add("is-invalid");
        field.setTooltip(new Tooltip(message));
        field.requestFocus();
    }

    // Utility methods
    private String readText(TextField field) {
        // Null text reads as empty and surrounding whitespace is dropped, so "  12 " is stored as
        // "12" and a blank field counts as missing.
        return field.getText() != null ? field.getText().trim() : "";
    }

    private void showError(String title, String msg) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(msg);

        // Attach the alert to the form's window
        try {
            // Owning the alert by the form's window ties the dialog to it; if no window can be
            // found the alert is shown without an owner.
            if (saveButton != null && saveButton.getScene() != null && saveButton.getScene().getWindow() != null) {
                alert.initOwner(saveButton.getScene().getWindow());
            }
        } catch (Exception e) {
            log.debug("Could not set alert owner: {}", e.getMessage());
        }

        // showAndWait blocks the calling handler until dismissed, so the expiry listener clears
        // the date only after the user closes the error.
        alert.showAndWait();
    }

    /**
     * Replaces any earlier listener; with null, save and cancel run without callbacks.
     */
    public void setListener(PowerOfAttorneyListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the client context for this form so that when saving a POA it is associated
     * with the correct client.
     *
     * @param clientId the ID of the client to bind this POA to
     * @param clientName optional client name shown in the window title; can be null
     */
    public void setClient(int clientId, String clientName) {
        // The title change is deferred because the window may not exist yet. Platform.runLater
        // runs tasks in order, so an edit() called afterwards sets the final title.
        this.clientId = clientId;
        this.clientName = clientName;
        // If there's a client name, update window title accordingly
        if (clientName != null && !clientName.trim().isEmpty()) {
            Platform.runLater(() -> {
                try {
                    if (saveButton != null && saveButton.getScene() != null) {
                        Stage stage = (Stage) saveButton.getScene().getWindow();
                        if (stage != null) {
                            stage.setTitle("إضافة توكيل للموكل: " + clientName);
                        }
                    }
                } catch (Exception e) {
                    log.debug("Could not update window title: {}", e.getMessage());
                }
            });
        }
    }

    public int getClientId() {
        // Zero when setClient was never called.
        return clientId;
    }

    /**
     * Populates the form with data from a PowerOfAttorney object
     */
    private void populateForm(PowerOfAttorney poa) {
        // Null text values become empty strings, matching how hasUnsavedChanges reads them. The
        // issue date is set before the expiry date so the expiry listener compares with the
        // record's issue date rather than the default of today; otherwise a stored expiry before
        // today would be cleared.
        if (poa == null) return;

        // Basic Information
        poaNumberField.setText(poa.getPoaNumber() != null ? poa.getPoaNumber() : "");
        poaOfficeNumberField.setText(poa.getPoaOfficeNumber() != null ? poa.getPoaOfficeNumber() : "");

        // POA Details
        poaTypeField.setText(poa.getPoaType() != null ? poa.getPoaType() : "");
        issuingAuthorityField.setText(poa.getIssuingAuthority() != null ? poa.getIssuingAuthority() : "");
        documentPathField.setText(poa.getDocumentPath() != null ? poa.getDocumentPath() : "");

        // Dates
        issueDatePicker.setValue(poa.getIssueDate());
        expiryDatePicker.setValue(poa.getExpiryDate());

        // Status
        if (poa.getStatus() != null) {
            // A null status keeps the default first option.
            statusCombo.setValue(poa.getStatus());
        }

        // Lawyer
        if (poa.getLawyerId() > 0) {
            // An ID of zero or less means no lawyer assigned and leaves the selector as it was.
            lawyerSelector.setSelectedLawyerId(poa.getLawyerId());
        }

        log.info("Form populated with POA data: {}", poa.getPoaNumber());
    }

    /**
     * Checks if there are unsaved changes in the form compared to the original POA
     */
    private boolean hasUnsavedChanges() {
        // Get current lawyer ID using LawyerSelector helper
        int currentLawyerId = lawyerSelector.getSelectedLawyerId() != null ? lawyerSelector.getSelectedLawyerId() : 0;

        // For a new record, any non-blank text field or a chosen lawyer counts as a change; the
        // prefilled issue date and status are not compared. In edit mode each text field is
        // compared with the record, nulls read as empty, along with lawyer ID and dates; an expiry
        // cleared to null is not counted as a change.
        if (!editMode) {
            // New POA - check if any field has content
            return !readText(poaNumberField).isEmpty() ||
                   !readText(poaOfficeNumberField).isEmpty() ||
                   !readText(poaTypeField).isEmpty() ||
                   !readText(issuingAuthorityField).isEmpty() ||
                   !readText(documentPathField).isEmpty() ||
                   currentLawyerId != 0;
        }

        // Edit mode - compare with original POA
        return !readText(poaNumberField).equals(poa.getPoaNumber() != null ? poa.getPoaNumber() : "") ||
               !readText(poaOfficeNumberField).equals(poa.getPoaOfficeNumber() != null ? poa.getPoaOfficeNumber() : "") ||
               !readText(poaTypeField).equals(poa.getPoaType() != null ? poa.getPoaType() : "") ||
               !readText(issuingAuthorityField).equals(poa.getIssuingAuthority() != null ? poa.getIssuingAuthority() : "") ||
               !readText(documentPathField).equals(poa.getDocumentPath() != null ? poa.getDocumentPath() : "") ||
               currentLawyerId != poa.getLawyerId() ||
               !java.util.Objects.equals(issueDatePicker.getValue(), poa.getIssueDate()) ||
               (expiryDatePicker.getValue() != null && !expiryDatePicker.getValue().equals(poa.getExpiryDate()));
    }

    /**
     * Signals that the form should be closed; the actual closing is left to the caller.
     */
    private void requestClose() {
        // Only logs; closing the window is left to the listener or the code that opened the form.
        log.info("POA form close requested - callback will handle UI update");
    }

    private String saveDocument(PowerOfAttorney poa) throws IOException {
        // Without a newly chosen file the field text is returned as is, so edit mode keeps the
        // stored name unchanged.
        if (selectedDocument == null) {
            return readText(documentPathField);
        }

        try {
            // Create POA directory if it doesn't exist
            Files.createDirectories(AppPaths.poaDir);

            // Generate target filename
            String originalName = selectedDocument.getName();
            String nameWithoutExt = originalName;
            String extension = "";

            int lastDotIndex = originalName.lastIndexOf('.');
            // Splits at the last dot only when it is neither first nor last: "scan.pdf" gives
            // "scan" and ".pdf", while ".hidden" and "file." keep the whole name and no extension.
            if (lastDotIndex > 0 && lastDotIndex < originalName.length() - 1) {
                nameWithoutExt = originalName.substring(0, lastDotIndex);
                extension = originalName.substring(lastDotIndex);
            }

            // Use POA number in filename if available
            String targetFileName;
            String poaNumber = readText(poaNumberField);
            // With POA number "A/12" and file "my scan.pdf" the target is "POA_A_12_my_scan.pdf".
            if (!poaNumber.isEmpty()) {
                targetFileName = String.format("POA_%s_%s%s",
                    sanitizeFileName(poaNumber), sanitizeFileName(nameWithoutExt), extension);
            } else {
                targetFileName = String.format("POA_%s_%s%s",
                    DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").format(java.time.LocalDate.now()),
                    sanitizeFileName(nameWithoutExt), extension);
            }

            // Ensure unique filename
            Path targetPath = AppPaths.poaDir.resolve(targetFileName);
            int counter = 1;
            // Adds a counter before the extension until the name is free: if "POA_7_x.pdf" exists
            // the next tries are "POA_7_x_1.pdf", then "POA_7_x_2.pdf". The base always comes from
            // the first target name, so counters never stack.
            while (Files.exists(targetPath)) {
                String baseName = targetFileName;
                String ext = "";
                int dot = targetFileName.lastIndexOf('.');
                if (dot > 0) {
                    baseName = targetFileName.substring(0, dot);
                    ext = targetFileName.substring(dot);
                }
                targetPath = AppPaths.poaDir.resolve(baseName + "_" + counter + ext);
                counter++;
            }

            // Copy file
            Files.copy(selectedDocument.toPath(), targetPath, StandardCopyOption.REPLACE_EXISTING);
            log.info("POA document saved to: {}", targetPath);

            // Return the relative path (just filename since we're in the POA folder)
            return targetPath.getFileName().toString();

        } catch (IOException e) {
            log.error("Error saving POA document to folder", e);
            // Rethrown with an Arabic message and the original cause; handleSave catches it and
            // shows the message.
            throw new IOException("فشل في حفظ مستند التوكيل: " + e.getMessage(), e);
        }
    }

    private String sanitizeFileName(String name) {
        if (name == null) return "unknown";
        // Null becomes "unknown". Characters not allowed in Windows file names become underscores,
        // whitespace runs become one underscore, and underscore runs collapse, so "a  b::c"
        // becomes "a_b_c".
        return name.replaceAll("[<>:\"/\\\\|?*]", "_")
                   .replaceAll("\\s+", "_")
                   .replaceAll("_+", "_")
                   .trim();
    }

    /**
     * Listener interface for POA form callbacks.
     */
    public interface PowerOfAttorneyListener {
        /**
         * Called when the user confirms saving the form.
         */
        void save(PowerOfAttorney poa);

        /**
         * Called when the operation is canceled.
         */
        void cancel();
    }
}
