/*
 * Builds and drives a JavaFX form that edits an existing lawsuit, one of its litigation stages,
 * its responsible lawyer and its financial state. `initialize` fills the combo boxes and attaches
 * a lawyer picker to the form. The host must then call `setLawsuit`, which loads the stages if
 * needed and fills the fields; choosing a stage name copies that stage into the court fields.
 * `handleSave` runs in a fixed order: validate, copy the fields back into the shared `lawsuit` and
 * `stage` objects, update both through the repository, apply any financial-state change, notify
 * the listener, then close the window. `handleCancel` only notifies the listener and closes.
 */
package com.example.demo;

import com.example.demo.dao.DataAccess;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.LawsuitStatus;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.CaseStage;
import com.example.demo.model.LegalCase;
import com.example.demo.service.LawsuitFeeService;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.LawyerSelector;
import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.CaseTypeCatalog;

import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditLawsuitController {

        private static final Logger logger = LoggerFactory.getLogger(EditLawsuitController.class);

        @FXML
        private VBox editLawsuitFormRoot;

        @FXML
        private ComboBox<String> stageComboBox;

        // Form fields
        @FXML
        private TextField courtNameField;
        @FXML
        private javafx.scene.control.ComboBox<String> caseTypeField;
        @FXML
        private TextField customCaseTypeField;
        @FXML
        private TextField caseSubjectField;
        @FXML
        private TextField caseNumberField;
        @FXML
        private ComboBox<String> caseYearField;
        @FXML
        private ComboBox<String> caseClassificationComboBox;
        @FXML
        private ComboBox<String> financialStateCombo;
        @FXML
        private HijriDatePicker caseRegistrationDatePicker;
        @FXML
        private TextField circuitNumberField;
        @FXML
        private TextField circuitNameField;
        @FXML
        private TextField judgeNameField;
        @FXML
        private TextField caseCodeField;
        @FXML
        private TextField automaticCaseNumberField;

        // Action buttons
        @FXML
        private Button saveButton;
        @FXML
        private Button cancelButton;

        // Data fields
        private Lawsuit lawsuit;
        /**
         * The litigation stage currently shown in the court fields, taken from
         * `lawsuit.getStages()` by the stage combo's action handler. It stays null when the
         * lawsuit has no stage with an instance level, and then validation and saving skip every
         * stage field.
         */
        private LegalCase stage;
        /**
         * Optional callback told about save or cancel just before the window closes; when it is
         * null, saving and cancelling still work but nobody is notified.
         */
        private LawsuitEditListener listener;
        /**
         * Created in `initialize`, so `setLawsuit` and every save path depend on `initialize`
         * having run first, which FXML loading does before the controller is handed out.
         */
        private DataAccess lawsuitDao;
        /**
         * Built in code rather than in FXML, so it exists even when the form layout gives it no
         * place on screen; `populateForm` and `updateLawsuitFromForm` still read and write it.
         */
        private LawyerSelector lawyerPicker; // Single lawyer picker

        /**
         * Initialize the controller
         */
        @FXML
        public void initialize() {
                try {
                        // The repository is created first because later steps such as
                        // `setLawsuit`, validation and the financial-state load all go through it.
                        // Any exception anywhere in this block skips the remaining setup steps and
                        // shows a single error dialog.
                        this.lawsuitDao = new DatabaseFacade();

                        // The year list and case types are filled before `initComboBoxes` adds its
                        // value listeners, so the year chosen here does not reach the tooltip
                        // until the year changes later.
                        populateYearOptions();
                        loadCaseTypes();
                        bindCaseTypeAction();

                        loadClassifications();
                        // Cell rendering and tooltips are set up only after the lists are filled;
                        // `configureComboBox` itself does not depend on the items, only on the
                        // combo being injected.
                        initComboBoxes();
                        populateFinancialStates();

                        // Bind stage selection
                        bindStageSelection();

                        // Make automatic case number non-editable
                        if (automaticCaseNumberField != null) {
                                // The automatic number is still written by `populateForm` and read
                                // back by `updateLawsuitFromForm`, so its stored value is saved
                                // again unchanged rather than dropped.
                                automaticCaseNumberField.setEditable(false);
                                automaticCaseNumberField.setDisable(true); // لا يمكن التعديل عليه
                        }

                        setupLawyerSection();

                        logger.info("EditLawsuitController initialized successfully");

                } catch (Exception e) {
                        logger.error("Error initializing EditLawsuitController", e);
                        showAlert("خطأ في التهيئة", "فشل في تهيئة نموذج تعديل القضية: " + e.getMessage());
                }
        }

        private void initComboBoxes() {
                configureComboBox(caseYearField);
                configureComboBox(caseClassificationComboBox);
                configureComboBox(caseTypeField);
                configureComboBox(financialStateCombo);
        }

        /**
         * Gives the combo a closed-button cell and a list cell that show the plain string, or
         * nothing for empty or null rows, and a tooltip that follows the value. Null combos, for
         * example ones missing from the FXML, are skipped without error.
         */
        private void configureComboBox(ComboBox<String> combo) {
                if (combo == null)
                        return;

                // Button cell (النص الظاهر في المغلق)
                combo.setButtonCell(new ListCell<>() {
                        @Override
                        protected void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                // Clearing the text for empty cells matters because cells are
                                // reused; without it a recycled cell could keep showing an old
                                // string.
                                setText(!empty && item != null ? item : null);
                                setGraphic(null);
                        }
                });

                // Cell factory (لسطر القائمة)
                combo.setCellFactory(lv -> new ListCell<>() {
                        @Override
                        protected void updateItem(String item, boolean empty) {
                                super.updateItem(item, empty);
                                setText(!empty && item != null ? item : null);
                                setGraphic(null);
                        }
                });

                // Tooltip يعرض الاختيار
                Tooltip tip = new Tooltip();
                tip.setAutoHide(true);
                combo.setTooltip(tip);

                // The listener fires only on later value changes, so a value set before this call
                // leaves the tooltip text unset until the user or code changes it again.
                combo.valueProperty().addListener((obs, oldV, newV) -> {
                        if (newV != null && !newV.trim().isEmpty()) {
                                tip.setText(newV);
                        } else {
                                // A blank or whitespace-only value falls back to the prompt text,
                                // or to an empty string when no prompt is set, so the tooltip
                                // never shows stale text.
                                tip.setText(combo.getPromptText() != null ? combo.getPromptText() : "");
                        }
                });
        }

        private void populateYearOptions() {
                if (caseYearField != null) {
                        // The range is computed from the system clock each time the form opens: 21
                        // entries from ten years before the current year to ten after, for example
                        // current minus 10 through current plus 10. The current year is
                        // preselected.
                        int currentYear = LocalDate.now().getYear();
                        ObservableList<String> years = FXCollections.observableArrayList();

                        // إضافة سنوات من 10 سنوات قبل إلى 10 سنوات بعد السنة الحالية
                        for (int year = currentYear - 10; year <= currentYear + 10; year++) {
                                years.add(String.valueOf(year));
                        }

                        // The items are stored as strings, and `parseCaseYear` turns the chosen
                        // entry back into an Integer when saving.
                        caseYearField.setItems(years);

                        // تعيين السنة الحالية كقيمة افتراضية
                        caseYearField.setValue(String.valueOf(currentYear));

                        // وضع نص توضيحي
                        caseYearField.setPromptText("اختر سنة القضية");
                }
        }

        private void loadCaseTypes() {
                if (caseTypeField != null) {
                        try {
                                // The catalog lookup uses a fixed country key, so the case-type
                                // list is the same on every run; an empty or null result leaves
                                // any existing items and only logs a warning.
                                String selectedCountry = "مصر";

                                List<String> items = CaseTypeCatalog.getCaseTypes(selectedCountry);
                                if (items == null || items.isEmpty()) {
                                        logger.warn("No case types found for country: {}", selectedCountry);
                                } else {
                                        // The items are cleared and refilled in place instead of
                                        // being replaced with a new list, so the combo keeps the
                                        // same list object that any other bindings already hold.
                                        caseTypeField.getItems().clear();
                                        caseTypeField.getItems().addAll(items); // لا تغيّر مرجع الـ items
                                        logger.info("Loaded {} case types for country: {}", items.size(),
                                                        selectedCountry);
                                }

                                // نص توضيحي
                                caseTypeField.setPromptText("اختر من القائمة");

                        } catch (Exception e) {
                                logger.error("Error setting up case type field", e);
                        }
                }
        }

        private void bindCaseTypeAction() {
                if (caseTypeField == null || customCaseTypeField == null)
                        return;

                // The combo acts as a picker that feeds the free-text field: picking a type copies
                // it into `customCaseTypeField`, which is what validation and saving read. The
                // selection is cleared in a later `runLater` rather than during this action event;
                // clearing it fires the action again with a null selection, which the null check
                // ignores.
                caseTypeField.setOnAction(e -> {
                        String selectedType = caseTypeField.getSelectionModel().getSelectedItem();
                        if (selectedType != null && !selectedType.trim().isEmpty()) {
                                // نقل النص للحقل المخصص
                                customCaseTypeField.setText(selectedType);

                                // مسح المُحدد في الكومبو بدون إزالة قائمة الـ items
                                Platform.runLater(() -> caseTypeField.getSelectionModel().clearSelection());

                                logger.debug("Auto-transferred case type: {}", selectedType);
                        }
                });
        }

        private void populateFinancialStates() {
                // These five labels are the only strings that `parseFinancialState` maps to a
                // status, so a label added here without a matching case would be saved as ACTIVE.
                financialStateCombo.getItems().addAll(
                                "نشطة",
                                "كسب",
                                "صلح",
                                "عزل وكيل",
                                "تنفيذ");
        }

        private LawsuitStatus parseFinancialState(String ui) {
                // Turns a combo label into a status; any label not listed, including the active
                // one, falls into the default branch and becomes ACTIVE.
                return switch (ui) {
                        case "كسب" -> LawsuitStatus.WON;
                        case "صلح" -> LawsuitStatus.SETTLED;
                        case "عزل وكيل" -> LawsuitStatus.AGENCY_TERMINATED;
                        case "تنفيذ" -> LawsuitStatus.EXECUTION;
                        default -> LawsuitStatus.ACTIVE; // نشطة
                };
        }

        private String financialStateLabel(LawsuitStatus st) {
                // The inverse of `parseFinancialState`: each listed status maps back to the same
                // label used in the combo, and every other status is shown as the active label, so
                // reloading a saved state selects a matching entry.
                return switch (st) {
                        case WON -> "كسب";
                        case SETTLED -> "صلح";
                        case AGENCY_TERMINATED -> "عزل وكيل";
                        case EXECUTION -> "تنفيذ";
                        default -> "نشطة";
                };
        }

        private void loadClassifications() {
                if (caseClassificationComboBox == null) {
                        logger.error("caseClassificationComboBox is null!");
                        return;
                }

                try {
                        // The classifications are read at once, but the combo is filled in a later
                        // `runLater`, so `populateForm` may set the classification value before
                        // the items are present.
                        List<String> classifications = SettingsStore.getCaseClassifications();
                        logger.info("Loading classifications: {}", classifications);

                        // تحديث UI في الـ FX Thread
                        Platform.runLater(() -> {
                                // Errors while filling the list are caught inside the deferred
                                // task, because an exception there would no longer reach the outer
                                // catch block.
                                try {
                                        caseClassificationComboBox.getItems().clear();

                                        // A null or empty saved list is not shown as an empty
                                        // combo; five built-in classifications are used instead,
                                        // with a different prompt so the user can see the list is
                                        // the default one.
                                        if (classifications != null && !classifications.isEmpty()) {
                                                caseClassificationComboBox.getItems().addAll(classifications);
                                                logger.info("Successfully loaded {} classifications into ComboBox",
                                                                classifications.size());
                                                caseClassificationComboBox.setPromptText("اختر تصنيف القضية");
                                        } else {
                                                // خيارات افتراضية في حالة عدم وجود تصنيفات محفوظة
                                                List<String> defaultClassifications = Arrays.asList(
                                                                "قضايا متداولة", "قضايا منتهية", "قضايا حديثة",
                                                                "قضايا مستعجلة", "قضايا مؤجلة");
                                                caseClassificationComboBox.getItems().addAll(defaultClassifications);
                                                logger.info("Added fallback classifications: {}",
                                                                defaultClassifications);
                                                caseClassificationComboBox.setPromptText("اختر من التصنيفات الأساسية");
                                        }
                                } catch (Exception uiException) {
                                        logger.error("Error updating classification ComboBox: {}",
                                                        uiException.getMessage(),
                                                        uiException);
                                }
                        });

                } catch (Exception e) {
                        logger.error("Error in setupCaseClassificationField: {}", e.getMessage(), e);
                }
        }

        /**
         * Setup lawyer picker section (single lawyer)
         */
        private void setupLawyerSection() {
                // The picker is added to the first VBox inside the ScrollPane that is the root's
                // second child, below the fields declared in FXML. If the layout does not have
                // that exact shape, the section is never attached, yet the picker is still used
                // when loading and saving.
                lawyerPicker = new LawyerSelector(true, true);
                lawyerPicker.getView().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

                // Create label for the lawyer picker
                VBox lawyerSectionContainer = new VBox(12);
                lawyerSectionContainer.getStyleClass().add("form-card");
                lawyerSectionContainer.setPadding(new Insets(18));

                Label lawyerSectionHeader = new Label("المحامي المسؤول");
                lawyerSectionHeader.getStyleClass().add("form-section-header");
                lawyerSectionHeader.setFont(Font.font("Arial", FontWeight.BOLD, 18));

                Label lawyerLabel = new Label("اختر المحامي المسؤول عن متابعة القضية");
                lawyerLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: -text-muted;");

                lawyerSectionContainer.getChildren().addAll(
                                lawyerSectionHeader,
                                lawyerLabel,
                                lawyerPicker.getView());

                // Append to the form content inside the ScrollPane
                if (editLawsuitFormRoot != null && editLawsuitFormRoot.getChildren().size() > 1) {
                        // The position index and both type checks work as a silent guard: any
                        // mismatch leaves the lawyer section out of the form without an error.
                        Node formContent = editLawsuitFormRoot.getChildren().get(1); // ScrollPane context
                        if (formContent instanceof ScrollPane) {
                                ScrollPane sp = (ScrollPane) formContent;
                                Node vbox = sp.getContent();
                                if (vbox instanceof VBox) {
                                        ((VBox) vbox).getChildren().add(lawyerSectionContainer);
                                }
                        }
                }
        }

        /**
         * Bind stage selection listener
         */
        private void bindStageSelection() {
                if (stageComboBox != null) {
                        // This handler is the only place `stage` is set. `populateForm` relies on
                        // it being fired when it selects the first stage name programmatically.
                        stageComboBox.setOnAction(e -> {
                                String selectedStageName = stageComboBox.getValue();
                                // A null selection, which happens when `populateForm` clears the
                                // items, or a lawsuit that has not been set yet leaves `stage` and
                                // the fields unchanged.
                                if (selectedStageName != null && lawsuit != null && lawsuit.getStages() != null) {
                                        // Find and select the corresponding stage
                                        for (LegalCase legalCase : lawsuit.getStages()) {
                                                // Stages are matched by their instance level's
                                                // display name, and the first match wins; two stages
                                                // with the same display name can therefore never
                                                // select the second one. Stages without an instance
                                                // level cannot be chosen, just as they are left out
                                                // of the combo.
                                                if (legalCase.getInstanceLevel() != null &&
                                                                legalCase.getInstanceLevel().getDisplayName()
                                                                                .equals(selectedStageName)) {
                                                        // The field is replaced before `populateStageData`
                                                        // runs because that method reads the stage from this
                                                        // field, not from a parameter.
                                                        this.stage = legalCase;
                                                        populateStageData();
                                                        break;
                                                }
                                        }
                                }
                        });
                }
        }

        /**
         * Set the lawsuit to edit
         */
        public void setLawsuit(Lawsuit lawsuit) {
                // The reference is kept, not copied; `updateLawsuitFromForm` later changes this
                // same object, so the caller sees the edited values even before the listener is
                // notified.
                this.lawsuit = lawsuit;
                if (lawsuit != null) {
                        // Ensure stages are loaded
                        if (lawsuit.getStages() == null || lawsuit.getStages().isEmpty()) {
                                try {
                                        // Stages are fetched only when the lawsuit has none
                                        // loaded. If the query fails, the list is left as it was
                                        // and the form opens with an empty stage combo instead of
                                        // failing.
                                        List<LegalCase> stages = lawsuitDao
                                                        .getLitigationStagesByLawsuitId(lawsuit.getId());
                                        lawsuit.setStages(stages);
                                } catch (SQLException e) {
                                        logger.error("Error fetching stages", e);
                                }
                        }
                        // Filling the form here also selects the first stage, which through the
                        // combo's action handler sets `stage` and fills the court fields.
                        populateForm();
                        logger.info("Set lawsuit for edit: ID = {}", lawsuit.getId());
                }
        }

        /**
         * Set the edit listener
         */
        public void setListener(LawsuitEditListener listener) {
                this.listener = listener;
        }

        /**
         * Populate form with lawsuit data
         */
        private void populateForm() {
                // Field values are written without null checks for the case type and subject
                // fields, so any exception falls to the catch below, which shows one error dialog
                // for the whole load.
                if (lawsuit == null)
                        return;

                try {
                        // Basic lawsuit data
                        customCaseTypeField.setText(lawsuit.getCaseType());
                        caseSubjectField.setText(lawsuit.getCaseSubject());

                        // تحديد قيمة العرض الأساسية
                        if (caseClassificationComboBox != null && lawsuit.getClassification() != null) {
                                // A null classification leaves whatever the combo already shows,
                                // and `updateLawsuitFromForm` only writes back a non-null value,
                                // so a missing classification stays missing.
                                caseClassificationComboBox.setValue(lawsuit.getClassification());
                        }

                        // The financial state is not part of the lawsuit object; it is read from
                        // the repository by lawsuit id each time the form is filled.
                        loadFinancialState();

                        // Case code
                        if (caseCodeField != null) {
                                caseCodeField.setText(lawsuit.getCaseCode());
                        }

                        if (automaticCaseNumberField != null) {
                                automaticCaseNumberField.setText(lawsuit.getAutomaticCaseNumber());
                        }

                        // Set up stages combo
                        if (stageComboBox != null) {
                                // Clearing the items fires the stage handler with a null value,
                                // which it ignores, so the previous `stage` stays in place until
                                // the first entry is selected below.
                                stageComboBox.getItems().clear();
                                if (lawsuit.getStages() != null) {
                                        for (LegalCase s : lawsuit.getStages()) {
                                                if (s.getInstanceLevel() != null) {
                                                        stageComboBox.getItems().add(s.getInstanceLevel()
                                                                        .getDisplayName());
                                                }
                                        }

                                        // Select first stage
                                        if (!stageComboBox.getItems().isEmpty()) {
                                                // Selecting the first entry sets the combo value and
                                                // fires its action handler, which sets `stage` and
                                                // fills the court fields; the first entry comes from
                                                // the first stage in list order that has an instance
                                                // level.
                                                stageComboBox.getSelectionModel().selectFirst();
                                                // stage is already auto-selected by bindStageSelection listener
                                        }
                                }
                        }

                        // Set lawyer data (single lawyer)
                        if (lawyerPicker != null) {
                                // The picker is given the lawyer id as stored;
                                // `updateLawsuitFromForm` reads it back, so a save without
                                // touching the picker writes the same id.
                                lawyerPicker.setSelectedLawyerId(lawsuit.getResponsibleLawyerId());
                        }

                        logger.info("Form populated with lawsuit data successfully");

                } catch (Exception e) {
                        logger.error("Error populating form with lawsuit data", e);
                        showAlert("خطأ في تحميل البيانات", "فشل في تحميل بيانات القضية: " + e.getMessage());
                }
        }

        /**
         * Populate stage data in the form
         */
        private void populateStageData() {
                // Without a selected stage, the court, number, year, date, circuit and judge
                // fields keep their current contents.
                if (stage == null)
                        return;

                try {
                        // Stage data
                        courtNameField.setText(stage.getCourtName());
                        caseNumberField.setText(stage.getCaseNumber());
                        // A null year keeps the year combo on its current value, which at first is
                        // the current year from `populateYearOptions`. Saving then writes that
                        // year into the stage.
                        if (stage.getCaseYear() != null) {
                                caseYearField.setValue(String.valueOf(stage.getCaseYear()));
                        }
                        // Unlike the year, the date is set even when it is null, which clears the
                        // picker.
                        caseRegistrationDatePicker.setValue(stage.getCaseRegistrationDate());
                        circuitNumberField.setText(stage.getCircuitNumber());
                        circuitNameField.setText(stage.getCircuitName());
                        judgeNameField.setText(stage.getJudgeName());

                } catch (Exception e) {
                        logger.error("Error populating stage data", e);
                }
        }

        /**
         * Handle save action
         */
        @FXML
        private void handleSave(ActionEvent event) {
                try {
                        // Saving before `setLawsuit` has given a lawsuit only shows an error and
                        // keeps the window open.
                        if (lawsuit == null) {
                                showAlert("خطأ", "لا توجد قضية للتعديل");
                                return;
                        }

                        // Validate form
                        List<String> validationErrors = validateForm();
                        // Validation runs before the form is copied into the model. This order is
                        // needed, because the duplicate-code check compares the entered code with
                        // the lawsuit's stored code, which would already be overwritten otherwise.
                        if (!validationErrors.isEmpty()) {
                                showValidationErrors(validationErrors);
                                return;
                        }

                        // Update lawsuit and stage data from the form
                        updateLawsuitFromForm();

                        // Update stage data if a stage is selected
                        if (stage != null) {
                                // Save both lawsuit and stage
                                lawsuitDao.updateLawsuit(lawsuit);
                                // The lawsuit and the stage are written in two separate repository
                                // calls. If the stage update throws, the lawsuit row has already
                                // been written, and the in-memory objects keep the form values
                                // while the window stays open.
                                lawsuitDao.updateLitigationStage(stage);
                        } else {
                                // Save lawsuit only
                                lawsuitDao.updateLawsuit(lawsuit);
                        }

                        // The financial state is applied only after the main updates succeed. Its
                        // own database errors are logged inside the method and stop the listener
                        // call and the closing of the window.
                        applyFinancialStateChange();

                        logger.info("Lawsuit updated successfully: ID = {}", lawsuit.getId());

                        // Notify listener
                        if (listener != null) {
                                // The listener gets the same edited lawsuit instance that was
                                // passed to `setLawsuit`.
                                listener.onLawsuitSaved(lawsuit);
                        }

                        // Close window
                        closeWindow();

                } catch (SQLException e) {
                        logger.error("Database error while updating lawsuit", e);
                        showAlert("خطأ في قاعدة البيانات", "فشل في حفظ التعديلات: " + e.getMessage());
                } catch (Exception e) {
                        logger.error("Unexpected error while saving lawsuit", e);
                        showAlert("خطأ غير متوقع", "حدث خطأ أثناء حفظ التعديلات: " + e.getMessage());
                }
        }

        /**
         * Handle cancel action
         */
        @FXML
        private void handleCancel(ActionEvent event) {
                logger.info("Edit cancelled by user");

                // Notify listener
                if (listener != null) {
                        // Cancelling changes neither the lawsuit nor the stage, because the fields
                        // are copied into them only in `handleSave`.
                        listener.onEditCancelled();
                }

                // Close window
                closeWindow();
        }

        /**
         * Update lawsuit object from form fields
         */
        private void updateLawsuitFromForm() {
                if (lawsuit == null)
                        return;

                // `trimmedText` turns missing fields and null text into empty strings, so empty
                // fields are saved as empty strings, not null.
                lawsuit.setCaseType(trimmedText(customCaseTypeField));
                lawsuit.setCaseSubject(trimmedText(caseSubjectField));

                // النص الظاهر من الكومبو
                if (caseClassificationComboBox != null && caseClassificationComboBox.getValue() != null) {
                        // Only a non-null combo value replaces the classification; an unselected
                        // combo keeps the classification the lawsuit already had.
                        lawsuit.setClassification(caseClassificationComboBox.getValue());
                }

                lawsuit.setCaseCode(trimmedText(caseCodeField));
                lawsuit.setAutomaticCaseNumber(trimmedText(automaticCaseNumberField));

                // Update stage data if available
                if (stage != null) {
                        // The stage fields are written only into the selected stage; the lawsuit's
                        // other stages keep whatever values they were loaded with.
                        stage.setCourtName(trimmedText(courtNameField));
                        stage.setCaseNumber(trimmedText(caseNumberField));
                        // The year goes through `parseCaseYear`, so a blank or non-numeric combo
                        // value becomes null on the stage instead of an exception.
                        stage.setCaseYear(parseCaseYear());
                        stage.setCaseRegistrationDate(caseRegistrationDatePicker.getValue());
                        stage.setCircuitNumber(trimmedText(circuitNumberField));
                        stage.setCircuitName(trimmedText(circuitNameField));
                        stage.setJudgeName(trimmedText(judgeNameField));
                }

                // Set single lawyer ID
                if (lawyerPicker != null) {
                        // Whatever id the picker reports replaces the stored one, so clearing the
                        // picker also clears the lawsuit's responsible lawyer.
                        lawsuit.setResponsibleLawyerId(lawyerPicker.getSelectedLawyerId());
                }

        }

        /**
         * Validate form inputs
         */
        private List<String> validateForm() {
                // All problems are collected instead of stopping at the first one, so the user
                // sees every missing field in one dialog; an empty list means the save may go on.
                List<String> errors = new ArrayList<>();

                // Required fields validation
                if (trimmedText(customCaseTypeField).isBlank())
                        errors.add("• نوع القضية مطلوب");

                // Duplicate case code check (only when a case code is entered)
                String caseCode = trimmedText(caseCodeField);
                // A blank case code is allowed and skips the database check, so many lawsuits can
                // have no code.
                if (!caseCode.isBlank()) {
                        try {
                                // If the check itself fails with a database error, it is logged
                                // and an error is added, so the save does not go on without the
                                // duplicate check.
                                boolean exists = lawsuitDao.checkCaseCodeExists(caseCode);
                                // لو موجود، لكن هو نفس القضية الحالية، فلا يعتبر مكرر
                                boolean isSameCase = lawsuit != null && lawsuit.getCaseCode() != null
                                                && lawsuit.getCaseCode().equals(caseCode);
                                // An existing code counts as a duplicate unless it equals this
                                // lawsuit's stored code. For example, reopening a lawsuit with
                                // code A and saving it unchanged finds A in use but passes as the
                                // same case.
                                if (exists && !isSameCase) {
                                        errors.add("• رقم الملف مكرر (مستخدم في قضية أخرى)");
                                }
                        } catch (SQLException e) {
                                logger.error("Error checking duplicate case code", e);
                                errors.add("• تعذر التحقق من تكرار رقم الملف");
                        }
                }

                // Stage-specific required fields
                if (stage != null) {
                        // Court name, case number and year are required only when a stage is
                        // selected; a lawsuit without stages needs only the case type.
                        if (trimmedText(courtNameField).isBlank())
                                errors.add("• اسم المحكمة مطلوب للدرجة المحددة");
                        if (trimmedText(caseNumberField).isBlank())
                                errors.add("• رقم القضية مطلوب للدرجة المحددة");
                        // The year is read straight from the combo value, so a non-null, non-blank
                        // entry passes here even if `parseCaseYear` later cannot turn it into a
                        // number.
                        if (caseYearField.getValue() == null || caseYearField.getValue().isBlank())
                                errors.add("• سنة القضية مطلوبة للدرجة المحددة");

                }

                return errors;
        }

        /**
         * Show validation errors
         */
        private void showValidationErrors(List<String> errors) {
                // Each error already begins with its own bullet, so the list is only joined line
                // by line under a fixed heading.
                StringBuilder message = new StringBuilder("يرجى تصحيح الأخطاء التالية:\n\n");
                for (String error : errors) {
                        message.append(error).append("\n");
                }
                showAlert("بيانات غير مكتملة", message.toString());
        }

        /**
         * Parse case year with error handling
         */
        private Integer parseCaseYear() {
                try {
                        String yearStr = caseYearField.getValue();
                        // The combo holds strings, so the value is parsed here. A null or blank
                        // value gives null without a warning, and a non-numeric value such as text
                        // typed into the combo is logged and also gives null.
                        return (yearStr == null || yearStr.isBlank())
                                        ? null
                                        : Integer.parseInt(yearStr);
                } catch (NumberFormatException e) {
                        logger.warn("Invalid case year format: {}", caseYearField.getValue());
                        return null;
                }
        }

        /**
         * Safely get trimmed text from text field
         */
        private String trimmedText(TextField field) {
                // Never returns null, which lets callers use `isBlank` and setters without extra
                // null checks.
                return field == null || field.getText() == null ? "" : field.getText().trim();
        }

        private void loadFinancialState() {
                if (lawsuit == null || financialStateCombo == null)
                        return;
                try {
                        // The status shown comes from the stored financial state, and the returned
                        // label is always one of the combo's five entries because
                        // `financialStateLabel` maps every other status to the active label.
                        CaseStage fs = lawsuitDao.getLawsuitFinancialState(lawsuit.getId());
                        financialStateCombo.setValue(financialStateLabel(fs.getStatus()));
                } catch (SQLException e) {
                        logger.error("Error loading financial state", e);
                        // On a database error the combo is left empty, so a later save does not
                        // change the stored state unless the user picks one.
                        financialStateCombo.setValue(null);
                }
        }

        private void applyFinancialStateChange() {
                if (lawsuit == null || financialStateCombo == null || financialStateCombo.getValue() == null)
                        return;

                try {
                        // The current state is read again at save time instead of being kept from
                        // `loadFinancialState`, so the comparison uses what the database holds
                        // now.
                        CaseStage current = lawsuitDao.getLawsuitFinancialState(lawsuit.getId());
                        LawsuitStatus target = parseFinancialState(financialStateCombo.getValue());

                        // The fee service runs only when the status really changes. For example, a
                        // stored WON with the combo still on its label maps back to WON and causes
                        // no call, while switching it to the settlement label asks for a change to
                        // SETTLED.
                        if (current.getStatus() != target) {
                                LawsuitFeeService lfs = new LawsuitFeeService();
                                // The change goes through the fee service, not a plain update, and
                                // takes the lawsuit id, the target status and a fixed note string.
                                lfs.changeFinancialState(
                                                lawsuit.getId(),
                                                target,
                                                "تحديث من شاشة تعديل القضية");
                        }
                } catch (SQLException e) {
                        logger.error("Error applying financial state transition", e);
                        // أوقف الحفظ وأبلغ المستخدم بالخطأ.
                        throw new IllegalStateException("فشل في تحديث الحالة المالية: " + e.getMessage(), e);
                }
        }

        /**
         * Close the edit window
         */
        private void closeWindow() {
                // The local variable shadows the `stage` field here; the window is found through
                // the root node's scene, so this needs the form to be shown in a Stage.
                Stage stage = (Stage) editLawsuitFormRoot.getScene().getWindow();
                stage.close();
        }

        /**
         * Show alert dialog
         */
        private void showAlert(String title, String message) {
                // All messages, including validation problems, use the error alert type with no
                // header text.
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(title);
                alert.setHeaderText(null);
                alert.setContentText(message);
                // Blocks until the user closes the dialog, so for example the save handler returns
                // only after the error has been acknowledged.
                alert.showAndWait();
        }

        /**
         * Interface for lawsuit edit events
         */
        public interface LawsuitEditListener {
                /**
                 * Called after both repository updates and the financial-state step, just before
                 * the window closes, with the edited lawsuit.
                 */
                void onLawsuitSaved(Lawsuit lawsuit);

                /**
                 * Called only from the cancel handler, before the window closes; nothing has been
                 * changed in the lawsuit at that point.
                 */
                void onEditCancelled();
        }
}
