/*
 * Backs the add/edit lawsuit form. It loads a client, litigants and a lawsuit from the
 * SessionManager builder, or from AppState when no builder exists. It fills the client labels and
 * the litigants sidebar, and copies trimmed text fields into a Lawsuit. Child records (execution
 * procedures, administrative tasks, police reports) are kept only in observable lists and edited
 * through modal dialogs loaded from FXML. Each dialog's listener replaces the entry at the given
 * index, or appends when the index is -1, then re-renders and closes the dialog. For a lawsuit
 * whose id is above zero, police reports, prosecution investigations and experts are also read
 * from the dao.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.Expert;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase2;
import com.example.demo.model.Litigant;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AppState;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.ThemeManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AddLawsuitController - Controller for the Add/Edit Lawsuit Form
 *
 * This controller manages the lawsuit form including:
 * - Client and litigant information display
 * - Case details input (court, number, type, subject, etc.)
 * - Execution procedures, administrative tasks and police reports (modal dialogs)
 * - Sessions management
 */
public class AddLawsuitController {

    /**
     * Sidebar box that rebuildLitigantsSidebar empties and refills on every refresh; when it is
     * not injected, that method does nothing.
     */
    @FXML
    private VBox litigantsContainer;

    /**
     * Litigants shown in the sidebar. loadInitialData swaps this reference for a new list, while
     * resetForm clears the existing list in place, so this field must never be left null.
     */
    private ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    // ==================== Execution Procedures Fields ====================
    private ObservableList<LegalCase2> executionProcedures = FXCollections.observableArrayList();


    // ==================== Police Reports Fields ====================
    private ObservableList<PoliceReport> policeReports = FXCollections.observableArrayList();

    /**
     * Administrative tasks edited through showAdministrativeTaskDialog, whose listener either
     * replaces the element at the edited index or appends a new one.
     */
    private ObservableList<AdministrativeTask> adminTasks = FXCollections.observableArrayList();

    /**
     * Filled with setAll from the dao for saved lawsuits, so the same list instance is kept and
     * only its contents change.
     */
    private ObservableList<ProsecutionInvestigation> prosecutionInvestigations = FXCollections.observableArrayList();

    /**
     * Experts of a saved lawsuit, loaded the same way as the investigations: setAll on the
     * existing list, left untouched when the dao returns null or fails.
     */
    private ObservableList<Expert> experts = FXCollections.observableArrayList();

    /**
     * Lawsuit being edited, or null for none. An id above zero is treated as a stored lawsuit
     * whose related records can be fetched.
     */
    private Lawsuit lawsuit;

    /**
     * Client whose details fill the header labels; null makes updateClientDisplays show "-"
     * placeholders and hide the optional rows.
     */
    private Client client;

    /**
     * Shared class logger used for every load and render failure in this controller.
     */
    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitController.class);


    /**
     * Client labels are only written by updateClientDisplays, which checks each for null before
     * use.
     */
    @FXML
    private Label clientNameDisplay;

    @FXML
    private Label clientTypeDisplay;

    @FXML
    private Label clientPhoneDisplay;

    @FXML
    private Label clientIdDisplay;

    @FXML
    private Label clientIdTypeDisplay;

    @FXML
    private Label clientEmailDisplay;

    @FXML
    private Label clientAddressDisplay;

    /**
     * The email and address rows are hidden with managed set to false, so an empty value also
     * frees the layout space.
     */
    @FXML
    private HBox clientEmailRow;

    @FXML
    private HBox clientAddressRow;


    // ==================== Basic Case Information Fields ====================

    @FXML
    private TextField courtNameField;

    /**
     * Only cleared by resetForm; the case type that is loaded and saved goes through
     * customCaseTypeField instead.
     */
    @FXML
    private ComboBox<String> caseTypeField;

    @FXML
    private TextField customCaseTypeField;

    @FXML
    private TextField caseSubjectField;

    @FXML
    private TextField caseNumberField;

    @FXML
    private TextField caseYearField;

    /**
     * Its value is passed straight to the lawsuit's registration date and back, with no conversion
     * here.
     */
    @FXML
    private HijriDatePicker caseRegistrationDatePicker;

    @FXML
    private TextField circuitNumberField;

    @FXML
    private TextField circuitNameField;

    @FXML
    private TextField judgeNameField;

    @FXML
    private TextField caseFileNumberField;

    // ==================== Action Buttons ====================

    @FXML
    private Button saveButton;


    /**
     * Police reports read from the dao for a saved lawsuit, kept apart from the policeReports
     * list. It stays null until a load succeeds, and resetForm sets it back to null.
     */
    private List<PoliceReport> casePoliceReports;

    /**
     * Data access object, created once per controller as a DatabaseFacade and used through the
     * LawsuitDao3 type.
     */
    private final LawsuitDao3 dao = new DatabaseFacade();

    /**
     * Populate form fields from a Lawsuit object
     */
    private void populateFormFromLawsuit() {
        // With no lawsuit there is nothing to copy, so every field keeps its current text.
        if (lawsuit == null) return;

        // Populate case information fields
        courtNameField.setText(lawsuit.getCourtName());
        // The stored case type is shown as free text in customCaseTypeField, and the combo box is
        // left as it is.
        customCaseTypeField.setText(lawsuit.getCaseType());
        caseSubjectField.setText(lawsuit.getCaseSubject());
        caseNumberField.setText(lawsuit.getCaseNumber());

        // A null year leaves the year field holding whatever text it already had; a year of 2024
        // becomes the text "2024".
        if (lawsuit.getCaseYear() != null) {
            caseYearField.setText(String.valueOf(lawsuit.getCaseYear()));
        }

        caseRegistrationDatePicker.setValue(lawsuit.getCaseRegistrationDate());
        circuitNumberField.setText(lawsuit.getCircuitNumber());
        circuitNameField.setText(lawsuit.getCircuitName());
        judgeNameField.setText(lawsuit.getJudgeName());
        caseFileNumberField.setText(lawsuit.getCaseFileNumber());
        // Load police reports, investigations and experts of a saved lawsuit
        if (lawsuit.getId() > 0) {
            // Each related load has its own try block, so a failure in one is logged and the other
            // two still run. A failed load leaves casePoliceReports as it was.
            try {
                this.casePoliceReports = this.dao.getPoliceReportsByCaseId(lawsuit.getId());
            } catch (SQLException e) {
                logger.error("Failed to load police report for lawsuit {}", lawsuit.getId(), e);
            }

            try {
                List<ProsecutionInvestigation> investigations = this.dao.getProsecutionInvestigationsByCaseId(lawsuit.getId());
                // A null result is ignored rather than passed to setAll, so the list keeps its
                // previous contents.
                if (investigations != null) {
                    this.prosecutionInvestigations.setAll(investigations);
                }
            } catch (SQLException e) {
                logger.error("Failed to load prosecution investigations for lawsuit {}", lawsuit.getId(), e);
            }

            try {
                List<Expert> loadedExperts = this.dao.getExpertsByCaseId(lawsuit.getId());
                if (loadedExperts != null) {
                    this.experts.setAll(loadedExperts);
                }
            } catch (SQLException e) {
                logger.error("Failed to load experts for lawsuit {}", lawsuit.getId(), e);
            }
        }


        // This local shadows the client field; setClient receives the lawsuit's client, which may
        // be null.
        Client client = lawsuit.getClient();
        this.setClient(client);

        // The litigants come from AppState.items rather than from the lawsuit, and this local
        // shadows the litigants field.
        List<Litigant> litigants = AppState.items;
        this.setLawsuits(litigants);
    }

    /**
     * Apply form fields to a Lawsuit object
     */
    private void applyFormToLawsuit(Lawsuit target) {
        // getTrimmedText turns a null field or null text into "", so blank inputs are stored as
        // empty strings, never null.
        target.setCourtName(getTrimmedText(courtNameField));
        target.setCaseType(getTrimmedText(customCaseTypeField));
        target.setCaseSubject(getTrimmedText(caseSubjectField));
        target.setCaseNumber(getTrimmedText(caseNumberField));
        // parseCaseYear may throw NumberFormatException after showing an error dialog. The court
        // name, case type, subject and number are already set on target by then, so a bad year
        // leaves target partly updated.
        target.setCaseYear(parseCaseYear());
        target.setCaseRegistrationDate(caseRegistrationDatePicker.getValue());
        target.setCircuitNumber(getTrimmedText(circuitNumberField));
        target.setCircuitName(getTrimmedText(circuitNameField));
        target.setJudgeName(getTrimmedText(judgeNameField));
        target.setCaseFileNumber(getTrimmedText(caseFileNumberField));
    }


    // ==================== Execution Procedures Methods ====================

    @FXML
    private void openExecutionProcedureDialog() {
        // A null procedure with index -1 opens an empty form whose result is appended.
        showExecutionProcedureDialog(null, -1);
    }

    /**
     * Opens the execution procedure form as a modal dialog. A null procedure gives an add form;
     * otherwise the form is prefilled, and on save the procedure at that index is replaced. For
     * example, editing index 2 sets element 2, while index -1 appends to the end.
     */
    private void showExecutionProcedureDialog(LegalCase2 procedure, int index) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-execution-procedure-form.fxml"));
            Parent formRoot = loader.load();

            // The controller only exists after load(), so it must be fetched after that call and
            // before any prefill.
            AddExecutionProcedureFormController controller = loader.getController();

            if (procedure != null) {
                controller.loadProcedure(procedure);
            }

            Stage dialog = new Stage();
            dialog.initModality(Modality.APPLICATION_MODAL);
            // The dialog gets an owner window only when the save button is already in a scene;
            // otherwise it opens without an owner but is still application-modal.
            if (saveButton != null && saveButton.getScene() != null) {
                dialog.initOwner(saveButton.getScene().getWindow());
            }
            dialog.setTitle(procedure == null ? "إضافة طلب تنفيذ" : "تعديل طلب تنفيذ");
            // Scene creation and sizing are delegated to StageLayout at 800 by 650, unlike the
            // other dialogs, which build their Scene here.
            StageLayout.showCenteredScene(dialog, formRoot, 800.0, 650.0);

            // The listener is attached before showAndWait, so it is in place before the user can
            // press save or cancel.
            controller.setListener(new AddExecutionProcedureFormController.ExecutionProcedureFormListener() {
                @Override
                public void onSave(LegalCase2 procedure) {
                    // The captured index decides between replacing and appending: any value of
                    // zero or above overwrites, and -1 adds a new entry.
                    if (index >= 0) {
                        executionProcedures.set(index, procedure);
                    } else {
                        executionProcedures.add(procedure);
                    }
                    renderExecutionProcedures();
                    showToast("تم حفظ طلب التنفيذ بنجاح", "#28a745");
                    dialog.close();
                }

                @Override
                public void onCancel() {
                    dialog.close();
                }
            });

            // showAndWait blocks until one of the listener callbacks closes the dialog.
            dialog.showAndWait();

        } catch (IOException ex) {
            // A failed FXML load is logged and shown to the user; no dialog opens and the list
            // stays unchanged.
            logger.error("Failed to load execution procedure form.", ex);
            showErrorWithDetails("خطأ فادح", "لا يمكن تحميل نموذج طلب التنفيذ", ex.getMessage());
        }
    }

    /**
     * Indexes outside the list, such as -1 or size(), are silently ignored instead of opening a
     * dialog.
     */
    private void editExecutionProcedure(int index) {
        if (index >= 0 && index < executionProcedures.size()) {
            LegalCase2 procedure = executionProcedures.get(index);
            showExecutionProcedureDialog(procedure, index);
        }
    }

    // ==================== Session Methods ====================

    @FXML
    private void openSessionDialog() {
        // The cast gives the null argument an explicit JudicialSession type; -1 marks a new
        // session.
        openSessionForm((JudicialSession) null, -1);
    }


    // ==================== Administrative Tasks Methods (Modal Dialog) ====================

    private void showAdministrativeTaskDialog(AdministrativeTask task, int index) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-administrative-task-form.fxml"));
            Parent formRoot = loader.load();

            AddAdministrativeTaskFormController controller = loader.getController();

            if (task != null) {
                controller.setTask(task);
            }

            Stage dialog = new Stage();
            dialog.initModality(Modality.APPLICATION_MODAL);
            if (saveButton != null && saveButton.getScene() != null) {
                dialog.initOwner(saveButton.getScene().getWindow());
            }
            dialog.setTitle(task == null ? "إضافة مهمة إدارية" : "تعديل مهمة إدارية");
            dialog.setScene(new Scene(formRoot));
            // The theme is applied after setScene because it reads the dialog's scene, which is
            // null before that call.
            ThemeManager.applyThemeToScene(dialog.getScene());

            controller.setListener(new AddAdministrativeTaskFormController.TaskFormListener() {
                @Override
                public void onSaved(AdministrativeTask task) {
                    // Index 0 or above replaces the task being edited; -1 from openAdminTaskDialog
                    // appends.
                    if (index >= 0) {
                        adminTasks.set(index, task);
                    } else {
                        adminTasks.add(task);
                    }
                    refreshAdminTasks();
                    showToast("تم حفظ المهمة الإدارية بنجاح", "#28a745");
                    dialog.close();
                }

                @Override
                public void onCancelled() {
                    dialog.close();
                }
            });

            dialog.showAndWait();

        } catch (IOException ex) {
            logger.error("Failed to load administrative task form.", ex);
            showErrorWithDetails("خطأ فادح", "لا يمكن تحميل نموذج المهمة الإدارية", ex.getMessage());
        }
    }

    @FXML
    private void openAdminTaskDialog() {
        // Opens an empty task form whose saved result is appended to adminTasks.
        showAdministrativeTaskDialog(null, -1);
    }


    /**
     * Parse case year from text field
     */
    private Integer parseCaseYear() {
        // Trims the year text and parses it. For example, " 2024 " gives 2024, an empty or blank
        // field gives null, and "20a4" shows an error dialog and rethrows.
        try {
            String text = getTrimmedText(caseYearField);
            return text.isBlank() ? null : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            showErrorDialog("خطأ في الإدخال", "سنة القضية يجب أن تكون رقماً صحيحاً (مثال: 2024).");
            // Rethrowing after the dialog stops the caller, so a malformed year is never stored as
            // null.
            throw e;
        }
    }

    /**
     * Get trimmed text from a TextField safely
     */
    private String getTrimmedText(TextField field) {
        // A missing field or a null text both give "", so callers can call isBlank or store the
        // result without null checks.
        return field == null || field.getText() == null
                ? ""
                : field.getText().trim();
    }

    /**
     * Clear error styles from all form fields
     */
    private void clearErrorStyles() {
        // removeAll drops every copy of the error class, so a field marked more than once is still
        // fully cleared.
        if (courtNameField != null) courtNameField.getStyleClass().removeAll("error-field");
        if (caseNumberField != null) caseNumberField.getStyleClass().removeAll("error-field");
        if (caseYearField != null) caseYearField.getStyleClass().removeAll("error-field");
        if (customCaseTypeField != null) customCaseTypeField.getStyleClass().removeAll("error-field");
    }

    /**
     * Set save button state during save operation
     */
    private void setSaveInProgress(boolean inProgress) {
        if (saveButton != null) {
            // Only the label changes between "saving" and "save"; the button is not disabled here.
            saveButton.setText(inProgress ? "جاري الحفظ..." : "حفظ");
        }
    }

    // ==================== Data Loading ====================

    /**
     * Load initial data from SessionManager or AppState
     */
    private void loadInitialData() {
        // Prefers the SessionManager builder and falls back to AppState.settings, AppState.items
        // and AppState.records. After either branch the client and litigants are pushed to
        // setClient and setLawsuits.
        try {
            LawsuitBuilder builder = SessionManager.getInstance().getBuilder();
            if (builder != null) {
                client = builder.getClient();
                // The builder's litigants are copied into a new observable list, replacing the
                // field's previous reference.
                litigants = FXCollections.observableArrayList(builder.getLitigants());
                lawsuit = builder.getLawsuit();
            } else {
                // Fallback to AppState
                client = AppState.settings;
                // A null AppState.items gives an empty list, so litigants is never null on this
                // path.
                litigants = AppState.items != null ?
                        FXCollections.observableArrayList(AppState.items) :
                        FXCollections.observableArrayList();
                lawsuit = AppState.records;
            }
            this.setClient(client);
            this.setLawsuits(litigants);

        } catch (Exception e) {
            logger.error("Error loading data", e);
            if (litigants == null) {
                litigants = FXCollections.observableArrayList();
            }
        }
    }

    /**
     * Refresh all UI displays with current data
     */
    private void refreshAllDisplays() {
        updateClientDisplays();
        rebuildLitigantsSidebar();

    }

    /**
     * Update client display labels with current client data
     */
    private void updateClientDisplays() {
        // Update client name
        if (clientNameDisplay != null) {
            // Name and type are written as returned, so a client with a null name shows an empty
            // label; only a missing client gives "-".
            if (client != null) {
                clientNameDisplay.setText(client.getName());
            } else {
                clientNameDisplay.setText("-");
            }
        }

        // Update client type
        if (clientTypeDisplay != null) {
            if (client != null) {
                clientTypeDisplay.setText(client.getClientType());
            } else {
                clientTypeDisplay.setText("-");
            }
        }

        // Update client phone
        if (clientPhoneDisplay != null) {
            // The phone shows "-" both when there is no client and when the client has no phone.
            if (client != null && client.getPhone() != null) {
                clientPhoneDisplay.setText(client.getPhone());
            } else {
                clientPhoneDisplay.setText("-");
            }
        }

        // Update client ID (National ID or Commercial Register)
        if (clientIdDisplay != null) {
            // The national ID wins over the commercial register. A client with both shows the
            // national ID; one with only a register shows that number and its type label; one with
            // neither shows "-" and an empty type.
            if (client != null && client.getNationalId() != null) {
                clientIdDisplay.setText(client.getNationalId());
                clientIdTypeDisplay.setText("الرقم القومي");


            } else if (client != null && client.getCommercialRegister() != null) {
                clientIdDisplay.setText(client.getCommercialRegister());
                clientIdTypeDisplay.setText("السجل التجاري");

            } else {
                clientIdDisplay.setText("-");
                clientIdTypeDisplay.setText("");
            }
        }

        // Update client email - show/hide row
        if (clientEmailDisplay != null && clientEmailRow != null) {
            // The email is trimmed only for the emptiness test, so "  " hides the row while " a@b
            // " is shown untrimmed.
            if (client != null && client.getEmail() != null && !client.getEmail().trim().isEmpty()) {
                clientEmailDisplay.setText(client.getEmail());
                clientEmailRow.setVisible(true);
                clientEmailRow.setManaged(true);
            } else {
                clientEmailRow.setVisible(false);
                clientEmailRow.setManaged(false);
            }
        }

        // Update client address - show/hide row
        if (clientAddressDisplay != null && clientAddressRow != null) {
            // Same rule as email: a null or whitespace-only address hides and unmanages the row.
            if (client != null && client.getAddress() != null && !client.getAddress().trim().isEmpty()) {
                clientAddressDisplay.setText(client.getAddress());
                clientAddressRow.setVisible(true);
                clientAddressRow.setManaged(true);
            } else {
                clientAddressRow.setVisible(false);
                clientAddressRow.setManaged(false);
            }
        }
    }

    /**
     * Rebuild the litigants sidebar with current litigants list
     */
    private void rebuildLitigantsSidebar() {
        // Without the container there is nowhere to render, so the sidebar is skipped.
        if (litigantsContainer == null) return;

        // Clear all existing children
        litigantsContainer.getChildren().clear();

        // Re-add title label
        Label titleLabel = new Label("معلومات الخصوم");
        // The title is recreated on each rebuild because clearing the container removed it along
        // with the cards.
        titleLabel.getStyleClass().add("sidebar-title");
        litigantsContainer.getChildren().add(titleLabel);

        // Add litigant names or placeholder
        if (litigants != null && !litigants.isEmpty()) {
            for (Litigant litigant : litigants) {
                if (litigant != null) {
                    VBox litigantCard = createLitigantCard(litigant);
                    if (litigantCard != null) {
                        litigantsContainer.getChildren().add(litigantCard);
                    }
                }
            }
        }

        // If no litigants, add placeholder
        if (litigants == null || litigants.isEmpty()) {
            // The placeholder card is added only for a null or empty list and matches
            // createPlaceholderLitigantCard.
            VBox placeholderCard = new VBox(8);
            placeholderCard.getStyleClass().add("info-card-sidebar");
            Label placeholderValue = new Label("-");
            placeholderValue.getStyleClass().add("info-value");
            Label placeholderLabel = new Label("الخصم");
            placeholderLabel.getStyleClass().add("info-label");
            placeholderCard.getChildren().addAll(placeholderValue, placeholderLabel);
            litigantsContainer.getChildren().add(placeholderCard);
        }
    }

    /**
     * Create a card for a litigant
     */
    private VBox createLitigantCard(Litigant litigant) {
        // A null litigant yields the "-" placeholder card rather than an empty card.
        if (litigant == null) {
            return createPlaceholderLitigantCard();
        }

        // Litigant cards use the "litigant-card" style, while placeholders use
        // "info-card-sidebar".
        VBox card = new VBox(8);
        card.getStyleClass().add("litigant-card");

        try {
            String name = litigant.getName();
            // A null or blank name is shown as "-".
            Label nameLabel = new Label(name != null && !name.trim().isEmpty() ? name : "-");
            nameLabel.getStyleClass().add("info-value");

            Label roleLabel = new Label("الخصم");
            roleLabel.getStyleClass().add("info-label");

            card.getChildren().addAll(nameLabel, roleLabel);

            // Add phone if available
            String phone = litigant.getPhone();
            // The phone line is added only for a non-blank phone, so cards vary between two and
            // three labels.
            if (phone != null && !phone.trim().isEmpty()) {
                Label phoneLabel = new Label("الهاتف: " + phone);
                phoneLabel.getStyleClass().add("info-detail");
                card.getChildren().add(phoneLabel);
            }

            return card;
        } catch (Exception e) {
            // Any exception while reading the litigant logs only its message and falls back to the
            // placeholder card.
            logger.error("Error creating litigant card: " + e.getMessage());
            return createPlaceholderLitigantCard();
        }
    }

    /**
     * Create a placeholder card when no litigant data is available
     */
    private VBox createPlaceholderLitigantCard() {
        // Shared placeholder of a "-" value over the litigant label, styled like the sidebar info
        // cards.
        VBox card = new VBox(8);
        card.getStyleClass().add("info-card-sidebar");
        Label placeholderValue = new Label("-");
        placeholderValue.getStyleClass().add("info-value");
        Label placeholderLabel = new Label("الخصم");
        placeholderLabel.getStyleClass().add("info-label");
        card.getChildren().addAll(placeholderValue, placeholderLabel);
        return card;
    }

    /**
     * Cancels the session, empties every case field, and drops the lawsuit, cached police reports,
     * client and litigants, then redraws the header and sidebar. The execution procedure, task,
     * report, investigation and expert lists are not cleared here.
     */
    @FXML
    private void resetForm() {
        SessionManager.getInstance().cancelSession();

        courtNameField.clear();
        customCaseTypeField.clear();
        caseTypeField.setValue(null);
        caseSubjectField.clear();
        caseNumberField.clear();
        caseYearField.clear();
        caseRegistrationDatePicker.setValue(null);
        circuitNumberField.clear();
        circuitNameField.clear();
        judgeNameField.clear();
        caseFileNumberField.clear();
        lawsuit = null;
        casePoliceReports = null;
        client = null;
        // Cleared in place rather than replaced, so this relies on litigants never being null.
        litigants.clear();

        // Redraws with a null client and an empty list, giving "-" labels, hidden rows and the
        // placeholder litigant card.
        this.refreshAllDisplays();
    }

    // ==================== Police Report Methods ====================

    private void showPoliceReportDialog(PoliceReport report, int index) {
        // Modal police report form following the same replace-or-append pattern. It also receives
        // the current lawsuit's id and copies the form's attachment lists onto the saved report.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-police-report-form.fxml"));
            Parent formRoot = loader.load();

            AddPoliceReportFormController controller = loader.getController();
            // The lawsuit id is passed only when a lawsuit exists; without one the form gets no id
            // from here.
            if (lawsuit != null) controller.setLawsuitId(lawsuit.getId());

            if (report != null) {
                controller.loadReport(report);
            }

            Stage dialog = new Stage();
            dialog.initModality(Modality.APPLICATION_MODAL);
            if (saveButton != null && saveButton.getScene() != null) {
                dialog.initOwner(saveButton.getScene().getWindow());
            }
            dialog.setTitle(report == null ? "إضافة محضر شرطة" : "تعديل محضر شرطة");
            dialog.setScene(new Scene(formRoot));
            ThemeManager.applyThemeToScene(dialog.getScene());

            controller.setListener(new AddPoliceReportFormController.ReportFormListener() {
                @Override
                public void onSave(PoliceReport savedReport) {
                    // Save attachments to report
                    savedReport.setParties(new ArrayList<>(controller.getAttachments()));
                    // Both lists are copied into new ArrayLists, so the report holds its own
                    // lists. getAttachments fills parties and getPendingAttachments fills
                    // relatedParties.
                    savedReport.setRelatedParties(new ArrayList<>(controller.getPendingAttachments()));

                    // Index 0 or above overwrites the edited report; -1 appends a new one.
                    if (index >= 0) {
                        policeReports.set(index, savedReport);
                    } else {
                        policeReports.add(savedReport);
                    }
                    refreshPoliceReports();
                    showToast("تمت العملية بنجاح", "#28a745");
                    dialog.close();
                }

                @Override
                public void onCancel() {
                    dialog.close();
                }
            });

            // Blocks until the listener closes the dialog on save or cancel.
            dialog.showAndWait();

        } catch (IOException ex) {
            // A load failure is logged and shown with the exception message; the report list is
            // left unchanged.
            logger.error("فشل في تحميل نموذج محضر الشرطة.", ex);
            showErrorWithDetails("خطأ فادح", "لا يمكن تحميل نموذج محضر الشرطة", ex.getMessage());
        }
    }



    /**
     * Create a police report card
     */
    private Node createPoliceReportCard(PoliceReport report, int index) {
        // Builds one row of the report list: number and date on one side, edit and delete buttons
        // on the other.
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");
        // The inline style is set on the node, so it takes precedence over the
        // "session-card-enhanced" stylesheet rules for the same properties.
        card.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 10; " +
                      "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 8, 0, 0, 3); " +
                      "-fx-border-color: #e9ecef; -fx-border-width: 1; -fx-border-radius: 10;");

        // Info section (right side)
        VBox infoSection = new VBox(8);
        infoSection.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(infoSection, Priority.ALWAYS);

        // Report number
        Label title = new Label("محضر رقم: " + (report.getReportNumber() != null ? report.getReportNumber() : "N/A"));
        // A missing report number is shown as "N/A".
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        // Report date
        Label dateLabel = new Label("بتاريخ: " + (report.getReportDate() != null ? report.getReportDate().toString() : "غير محدد"));
        // A missing date is shown with an "unspecified" label; otherwise the date's toString
        // output is used.
        dateLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        infoSection.getChildren().addAll(title, dateLabel);

        // Action buttons section (left side)
        HBox actionsSection = new HBox(8);

        // Edit button
        Button editBtn = createActionButton("تعديل", "#17a2b8", "\u270f\ufe0f");
        // The report and index are captured when the card is built, so editing opens this report
        // and writes back to that same position.
        editBtn.setOnAction(e -> showPoliceReportDialog(report, index));

        // Delete button
        Button deleteBtn = createActionButton("حذف", "#dc3545", "\ud83d\uddd1\ufe0f");
        // Removes the entry at the index captured when this card was built, then re-renders the
        // list and shows a success toast.
        deleteBtn.setOnAction(e -> {
            policeReports.remove(index);
            refreshPoliceReports();
            showToast("تم حذف محضر الشرطة بنجاح", "#28a745");
        });

        actionsSection.getChildren().addAll(editBtn, deleteBtn);

        // The growing spacer pushes the action buttons to the opposite end of the row from the
        // info section.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        card.getChildren().addAll(infoSection, spacer, actionsSection);
        return card;
    }

}
