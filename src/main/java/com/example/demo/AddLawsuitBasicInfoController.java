/*
 * Runs the first step of a JavaFX lawsuit-creation wizard. It loads the client, litigants and any
 * existing lawsuit from the SessionManager builder, or from the static AppState fields when no
 * builder exists, and shows client and litigants read-only beside a form for case type, number,
 * year, codes, dates and classification. initialize wires the combo boxes, keyboard and focus
 * behaviour, and starts a background lookup of the next free case code. On Next, validateForm
 * checks the required fields and queries the database for duplicate codes, fillLawsuit copies the
 * form into the shared Lawsuit, the builder is updated, and a limitation-period check may stop the
 * flow. The session value "navigationOrigin" then picks the next screen, and back navigation uses
 * the same key.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.LawsuitDao;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.service.DeadlineService;
import com.example.demo.utilities.AppState;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.CaseTypeCatalog;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.SettingsStore;
import com.example.demo.jurisdiction.JurisdictionResolver;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLawsuitBasicInfoController {

    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitBasicInfoController.class);

    /**
     * Pick-list of case types. Choosing an entry copies it into customCaseTypeField and then
     * clears the selection, so the text field, not this combo, is what gets validated and saved.
     */
    @FXML
    private ComboBox<String> caseTypeField;
    /**
     * Free-text case type that validateForm requires and fillLawsuit stores. checkDeadline also
     * passes its text to DeadlineService as the internal code.
     */
    @FXML
    private TextField customCaseTypeField;
    @FXML
    private TextField caseSubjectField;
    @FXML
    private TextField caseNumberField;

    /**
     * Holds year strings, not numbers. parseCaseYear and validateForm turn the selected value into
     * an Integer.
     */
    @FXML
    private ComboBox<String> caseYearField;
    /**
     * Optional. fillLawsuit stores a null classification when nothing is selected.
     */
    @FXML
    private ComboBox<String> caseClassificationComboBox;
    @FXML
    private DatePicker caseRegistrationDatePicker;
    /**
     * Optional. When it is empty, checkDeadline skips the limitation-period calculation entirely.
     */
    @FXML
    private DatePicker incidentDatePicker;
    /**
     * Prefilled by assignCaseCode with the next unused numeric code when the field is still empty.
     * It is checked for duplicates on focus loss and again in validateForm.
     */
    @FXML
    private TextField caseCodeField;
    /**
     * Disabled in initialize. It normally shows the auto-generation marker text written by
     * assignCaseCode, and both duplicate checks skip that marker.
     */
    @FXML
    private TextField automaticCaseNumberField;

    /**
     * The client labels show "-" when either the client or the particular value is missing.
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
     * Holds a header row plus one card per litigant. renderLitigantCards keeps only the header
     * HBox and rebuilds every other child.
     */
    @FXML
    private VBox litigantsCardsContainer;
    /**
     * The e-mail and address rows are hidden and unmanaged when the value is missing, so they take
     * no layout space.
     */
    @FXML
    private HBox clientEmailRow;
    @FXML
    private HBox clientAddressRow;

    @FXML
    private Button backButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Button nextButton;
    @FXML
    private ProgressBar progressBar;

    /** The {@link ScrollPane} registered as the form scroll target in FXML. */
    @FXML
    private ScrollPane formScrollPane;

    /**
     * Set by loadSessionData from the builder or AppState, and replaced by setClient or
     * setSession.
     */
    private Client currentClient;
    /**
     * Always replaced with a new list rather than changed in place, by loadSessionData,
     * setLitigants and setSession. renderLitigantCards reads whatever list is current.
     */
    private ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    /**
     * Null means a new lawsuit. When non-null it fills the form, and its own case code and
     * automatic number are not treated as duplicates. handleNext creates one if it is still null.
     */
    private Lawsuit currentLawsuit;
    /**
     * Builder taken from SessionManager in handleNext or passed to setSession. navigateToStages
     * hands it to the next controller.
     */
    private LawsuitBuilder session;

    /**
     * Order matters here. loadSessionData sets currentLawsuit and currentClient before
     * populateFromLawsuit and refreshClientInfo read them. populateCaseYears runs first, so a
     * stored year from the lawsuit overrides the current-year default. assignCaseCode runs after
     * the fields are filled, and its result only lands in a still-empty code field, so an edited
     * lawsuit keeps its code.
     */
    @FXML
    public void initialize() {
        populateCaseYears();
        initCaseTypes();
        setupCaseTypeActions();
        loadClassifications();
        configureComboBoxes();
        loadSessionData();
        if (currentLawsuit != null) {
            populateFromLawsuit();
        }
        refreshClientInfo();
        setupShortcuts();
        assignCaseCode();
        setupCaseCodeListeners();
        setupFocusHandling();
        // Makes the automatic number display-only. Its text comes from the session lawsuit or from
        // assignCaseCode's marker.
        if (automaticCaseNumberField != null) {
            automaticCaseNumberField.setEditable(false);
            automaticCaseNumberField.setDisable(true);
        }
        // Deferred to a later FX pulse, when the view is more likely attached to a Scene. The
        // case-type list is loaded a second time here, and the stylesheet is applied either now or
        // once a scene appears.
        javafx.application.Platform.runLater(() -> {
            loadCaseTypes();
            logger.info("[AddLawsuit] Delayed refresh completed");
            try {
                if (backButton != null) {
                    javafx.scene.Scene scene = backButton.getScene();
                    if (scene != null) {
                        applyStylesheets(scene);
                    } else {
                        // If the button has no scene yet, the stylesheet is applied once it is
                        // placed in one. applyStylesheets skips anything already present, so
                        // repeated calls add nothing twice.
                        backButton.sceneProperty().addListener((obs, oldSc, newSc) -> {
                            if (newSc != null) applyStylesheets(newSc);
                        });
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to load lists.css at Scene level", e);
            }
        });
    }

    /**
     * Builds 21 year strings centred on the current year and preselects the current one. For
     * example, in 2025 the list runs from 2015 to 2035 with 2025 selected.
     */
    private void populateCaseYears() {
        if (caseYearField != null) {
            int currentYear = java.time.LocalDate.now().getYear();
            javafx.collections.ObservableList<String> years = javafx.collections.FXCollections.observableArrayList();
            for (int year = currentYear - 10; year <= currentYear + 10; year++) {
                years.add(String.valueOf(year));
            }
            caseYearField.setItems(years);
            caseYearField.setValue(String.valueOf(currentYear));
        }
    }

    /**
     * Gives the year, classification and case-type combos the same text-only cells and a tooltip
     * that mirrors the value.
     */
    private void configureComboBoxes() {
        configureComboBox(caseYearField);
        configureComboBox(caseClassificationComboBox);
        configureComboBox(caseTypeField);
    }

    /**
     * A missing combo is ignored. Both cell types set the graphic to null, so only the plain
     * string is shown in the button and in the dropdown.
     */
    private void configureComboBox(ComboBox<String> combo) {
        if (combo == null) return;

        // 1. Setup consistent cell factory for the selection button
        combo.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    setGraphic(null);
                }
            }
        });

        // 2. Setup consistent cell factory for the dropdown items
        combo.setCellFactory(lv -> new ListCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    setGraphic(null);
                }
            }
        });

        // 3. Ensure tooltips always mirror the displayed value
        javafx.scene.control.Tooltip tooltip = new javafx.scene.control.Tooltip();
        tooltip.setAutoHide(true);
        combo.setTooltip(tooltip);
        combo.getProperties().put("valueTooltip", tooltip);
        combo.valueProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal != null && !newVal.trim().isEmpty()) {
                tooltip.setText(newVal);
            } else {
                // With no value or a blank value, the tooltip shows the prompt text, or an empty
                // string if there is no prompt.
                tooltip.setText(combo.getPromptText() != null ? combo.getPromptText() : "");
            }
        });
    }

    private void initCaseTypes() {
        loadCaseTypes();
    }

    /**
     * Reads the case types for the country chosen in settings on the calling thread, then replaces
     * the combo's items on the FX thread via runLater. The list is cleared before refilling, so
     * repeated calls do not duplicate entries. Calls come from initialize, the delayed refresh,
     * the context menu and refreshCaseTypes. Any exception is logged and leaves the current items
     * unchanged.
     */
    private void loadCaseTypes() {
        logger.info("[AddLawsuit] === Starting refreshCaseTypeField ===");
        if (caseTypeField == null) {
            logger.error("[AddLawsuit] ERROR: caseTypeField is null!");
            return;
        }
        try {
            String selectedCountry = SettingsStore.getSelectedCountry();
            logger.info("[AddLawsuit] Selected country: " + selectedCountry);
            List<String> merged = CaseTypeCatalog.getCaseTypes(selectedCountry);
            logger.info("[AddLawsuit] Combined case types: " + merged.size() + " - " + merged);
            javafx.application.Platform.runLater(() -> {
                try {
                    caseTypeField.getItems().clear();
                    // An empty catalog result switches to the fixed built-in list below, with a
                    // different prompt text.
                    if (merged != null && !merged.isEmpty()) {
                        caseTypeField.getItems().addAll(merged);
                        logger.info("[AddLawsuit] Successfully loaded " + merged.size() + " case types into ComboBox");
                        caseTypeField.setPromptText("اختر نوع القضية  ");
                    } else {
                        List<String> fallbackTypes = Arrays.asList(
                            "دعوى مدنية", "دعوى تجارية", "دعوى جنائية", "دعوى إدارية", "دعوى أسرة", "دعوى عمالية"
                        );
                        caseTypeField.getItems().addAll(fallbackTypes);
                        logger.info("[AddLawsuit] Added fallback case types: " + fallbackTypes);
                        caseTypeField.setPromptText("اختر من الأنواع الأساسية");
                    }
                    logger.info("[AddLawsuit] ComboBox items after loading: " + caseTypeField.getItems());
                } catch (Exception exception) {
                    logger.error("[AddLawsuit] Error updating ComboBox: " + exception.getMessage());
                    exception.printStackTrace();
                }
            });
        } catch (Exception exception) {
            logger.error("[AddLawsuit] Error in refreshCaseTypeField: " + exception.getMessage());
            exception.printStackTrace();
        }
        logger.info("[AddLawsuit] === Finished refreshCaseTypeField ===");
    }

    /**
     * Selecting from the pick-list copies the value into the free-text field. The selection is
     * cleared in a later pulse, after the combo has finished handling its own action, so the same
     * entry can be chosen again and fire another action.
     */
    private void setupCaseTypeActions() {
        caseTypeField.setOnAction(event -> {
            String selected = caseTypeField.getSelectionModel().getSelectedItem();
            // clearSelection fires this handler again with a null selection, and this guard makes
            // that second call do nothing.
            if (selected != null && !selected.trim().isEmpty()) {
                customCaseTypeField.setText(selected);
                javafx.application.Platform.runLater(() -> caseTypeField.getSelectionModel().clearSelection());
                logger.info("[AddLawsuit] Auto-transferred case type: " + selected);
            }
        });
        customCaseTypeField.setPromptText("أدخل نوع القضية");
        caseTypeField.setPromptText("اختر من القائمة");
        // Right-click menu on the case-type combo that reloads the list on demand.
        ContextMenu contextMenu = new ContextMenu();
        MenuItem refreshTypes = new MenuItem("تحديث الأنواع");
        refreshTypes.setOnAction(e -> {
            logger.info("[AddLawsuit] Manual refresh requested");
            loadCaseTypes();
        });
        contextMenu.getItems().add(refreshTypes);
        caseTypeField.setContextMenu(contextMenu);
    }

    /**
     * Follows the same pattern as loadCaseTypes. It reads from SettingsStore, then clears and
     * refills on the FX thread, using a fixed fallback list when SettingsStore returns null or an
     * empty list.
     */
    private void loadClassifications() {
        if (caseClassificationComboBox == null) {
            logger.error("[AddLawsuit] ERROR: caseClassificationComboBox is null!");
            return;
        }
        try {
            List<String> classifications = SettingsStore.getCaseClassifications();
            logger.info("[AddLawsuit] Loading classifications: " + classifications);
            javafx.application.Platform.runLater(() -> {
                try {
                    caseClassificationComboBox.getItems().clear();
                    if (classifications != null && !classifications.isEmpty()) {
                        caseClassificationComboBox.getItems().addAll(classifications);
                        logger.info("[AddLawsuit] Successfully loaded " + classifications.size() + " classifications into ComboBox");
                        caseClassificationComboBox.setPromptText("اختر تصنيف القضية");
                    } else {
                        List<String> fallbackClassifications = Arrays.asList(
                            "قضايا متداولة", "قضايا منتهية", "قضايا حديثة", "قضايا مستعجلة", "قضايا مؤجلة"
                        );
                        caseClassificationComboBox.getItems().addAll(fallbackClassifications);
                        logger.info("[AddLawsuit] Added fallback classifications: " + fallbackClassifications);
                        caseClassificationComboBox.setPromptText("اختر من التصنيفات الأساسية");
                    }
                } catch (Exception exception) {
                    logger.error("[AddLawsuit] Error updating classification ComboBox: " + exception.getMessage());
                    exception.printStackTrace();
                }
            });
        } catch (Exception exception) {
            logger.error("[AddLawsuit] Error in setupCaseClassificationField: " + exception.getMessage());
            exception.printStackTrace();
        }
    }

    /**
     * Public entry point that reloads the case-type list, with the same effect as the context-menu
     * item.
     */
    public void refreshCaseTypes() {
        logger.info("[AddLawsuit] Public refreshCaseTypes() called");
        loadCaseTypes();
    }

    /**
     * Redraws both the client panel and the litigant cards from the current fields.
     */
    private void refreshClientInfo() {
        updateClientDisplay();
        refreshLitigants();
    }

    /**
     * Each label is null-checked because the view may omit it. For the identifier, the national ID
     * takes priority over the commercial register, and the type label names which one is shown. A
     * client with both shows only the national ID. A client with neither shows "-" and an empty
     * type label.
     */
    private void updateClientDisplay() {
        if (clientNameDisplay != null) {
            if (currentClient != null) {
                clientNameDisplay.setText(currentClient.getName());
            } else {
                clientNameDisplay.setText("-");
            }
        }
        if (clientTypeDisplay != null) {
            if (currentClient != null) {
                clientTypeDisplay.setText(currentClient.getClientType());
            } else {
                clientTypeDisplay.setText("-");
            }
        }
        if (clientPhoneDisplay != null) {
            if (currentClient != null && currentClient.getPhone() != null) {
                clientPhoneDisplay.setText(currentClient.getPhone());
            } else {
                clientPhoneDisplay.setText("-");
            }
        }
        if (clientIdDisplay != null) {
            if (currentClient != null && currentClient.getNationalId() != null) {
                clientIdDisplay.setText(currentClient.getNationalId());
                clientIdTypeDisplay.setText("الرقم القومي");
            } else if (currentClient != null && currentClient.getCommercialRegister() != null) {
                clientIdDisplay.setText(currentClient.getCommercialRegister());
                clientIdTypeDisplay.setText("السجل التجاري");
            } else {
                clientIdDisplay.setText("-");
                clientIdTypeDisplay.setText("");
            }
        }
        if (clientEmailDisplay != null && clientEmailRow != null) {
            // A whitespace-only e-mail or address counts as missing and hides the whole row
            // instead of showing "-".
            if (currentClient != null && currentClient.getEmail() != null && !currentClient.getEmail().trim().isEmpty()) {
                clientEmailDisplay.setText(currentClient.getEmail());
                clientEmailRow.setVisible(true);
                clientEmailRow.setManaged(true);
            } else {
                clientEmailRow.setVisible(false);
                clientEmailRow.setManaged(false);
            }
        }
        if (clientAddressDisplay != null && clientAddressRow != null) {
            if (currentClient != null && currentClient.getAddress() != null && !currentClient.getAddress().trim().isEmpty()) {
                clientAddressDisplay.setText(currentClient.getAddress());
                clientAddressRow.setVisible(true);
                clientAddressRow.setManaged(true);
            } else {
                clientAddressRow.setVisible(false);
                clientAddressRow.setManaged(false);
            }
        }
    }

    private void refreshLitigants() {
        renderLitigantCards();
    }

    /**
     * Rebuilds the litigant cards from scratch on each call. It does nothing if the container is
     * absent.
     */
    private void renderLitigantCards() {
        if (litigantsCardsContainer == null) {
            return;
        }
        // Keeps only an HBox that contains a Label whose text equals the section heading text. Old
        // cards and any earlier empty-state card are removed before the new ones are added.
        litigantsCardsContainer.getChildren().removeIf(node -> 
            !(node instanceof javafx.scene.layout.HBox && 
              ((javafx.scene.layout.HBox) node).getChildren().stream()
                  .anyMatch(child -> child instanceof javafx.scene.control.Label && 
                           ((javafx.scene.control.Label) child).getText().equals("الخصوم"))));
        if (litigants != null && !litigants.isEmpty()) {
            for (int i = 0; i < litigants.size(); i++) {
                // The index is 1-based for display, so the first litigant gets badge 1.
                VBox litigantCard = createLitigantCard(litigants.get(i), i + 1);
                // Each new card fades from fully transparent to fully opaque over 300 ms.
                javafx.animation.FadeTransition fadeIn = new javafx.animation.FadeTransition(javafx.util.Duration.millis(300), litigantCard);
                fadeIn.setFromValue(0);
                fadeIn.setToValue(1);
                fadeIn.play();
                litigantsCardsContainer.getChildren().add(litigantCard);
            }
        } else {
            showNoLitigantsCard();
        }
    }

    /**
     * Builds the header with the name added before the badge, right-aligned. Phone and address
     * rows appear only when the value is non-empty.
     */
    private VBox createLitigantCard(Litigant litigant, int index) {
        VBox card = new VBox(8);
        card.getStyleClass().add("litigant-card-enhanced");
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);
        Label indexLabel = new Label(String.valueOf(index));
        indexLabel.getStyleClass().add("litigant-index-badge");
        Label nameLabel = new Label(litigant.getName());
        nameLabel.getStyleClass().add("litigant-card-name");
        header.getChildren().addAll(nameLabel, indexLabel);
        card.getChildren().add(header);
        if (litigant.getPhone() != null && !litigant.getPhone().isEmpty()) {
            HBox phoneRow = createDetailRow("هاتف :", litigant.getPhone(), "📱");
            card.getChildren().add(phoneRow);
        }
        if (litigant.getAddress() != null && !litigant.getAddress().isEmpty()) {
            // Addresses longer than 30 characters are cut to their first 30 plus "...". A
            // 45-character address therefore shows 33 characters.
            String displayAddress = litigant.getAddress().length() > 30 ? litigant.getAddress().substring(0, 30) + "..." : litigant.getAddress();
            // For addresses the pin emoji is passed as the label text and the icon slot is left
            // empty.
            HBox addressRow = createDetailRow("📍", displayAddress, "");
            card.getChildren().add(addressRow);
        }
        return card;
    }

    /**
     * The row is forced left-to-right and children are added as value, label, icon. The icon
     * therefore sits at the right edge with the label before it, and the value box to their left
     * grows to fill the spare width.
     */
    private HBox createDetailRow(String label, String value, String icon) {
        HBox row = new HBox(10);
        row.getStyleClass().add("litigant-detail-row");
        row.setAlignment(Pos.CENTER_RIGHT);
        row.setPadding(new Insets(5, 0, 5, 0));
        row.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("litigant-detail-value");
        valueLabel.setWrapText(true);
        valueLabel.setAlignment(Pos.CENTER_RIGHT);
        HBox valueBox = new HBox(valueLabel);
        valueBox.getStyleClass().add("litigant-detail-value-box");
        valueBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(valueBox, Priority.ALWAYS);
        Label labelLabel = new Label(label);
        labelLabel.getStyleClass().add("litigant-detail-label");
        // The label keeps its preferred width, so long values wrap instead of squeezing it.
        labelLabel.setMinWidth(Region.USE_PREF_SIZE);
        Label iconLabel = new Label(icon);
        iconLabel.getStyleClass().add("litigant-detail-icon");
        iconLabel.setMinWidth(25);
        iconLabel.setAlignment(Pos.CENTER);
        row.getChildren().addAll(valueBox, labelLabel, iconLabel);
        return row;
    }

    /**
     * Shown in place of the cards when the litigant list is null or empty.
     */
    private void showNoLitigantsCard() {
        VBox emptyCard = new VBox(10);
        emptyCard.setAlignment(Pos.CENTER);
        emptyCard.getStyleClass().add("litigants-empty-card");
        Label emptyIcon = new Label("👥");
        emptyIcon.getStyleClass().add("litigants-empty-icon");
        Label emptyText = new Label("لا يوجد خصوم");
        emptyText.getStyleClass().add("litigants-empty-text");
        emptyCard.getChildren().addAll(emptyIcon, emptyText);
        litigantsCardsContainer.getChildren().add(emptyCard);
    }

    /**
     * Builds a simpler card with the name, or "-" if it is blank, plus an optional phone line. A
     * null litigant, or any exception while reading one, yields the placeholder from
     * createFallbackCard.
     */
    private VBox createLitigantSummary(Litigant litigant) {
        if (litigant == null) {
            return createFallbackCard();
        }
        VBox card = new VBox(8);
        card.getStyleClass().add("litigant-card");
        try {
            String name = litigant.getName();
            Label nameLabel = new Label(name != null && !name.trim().isEmpty() ? name : "-");
            nameLabel.getStyleClass().add("info-value");
            Label nameTypeLabel = new Label("الخصم");
            nameTypeLabel.getStyleClass().add("info-label");
            card.getChildren().addAll(nameLabel, nameTypeLabel);
            String phone = litigant.getPhone();
            if (phone != null && !phone.trim().isEmpty()) {
                Label phoneLabel = new Label("الهاتف: " + phone);
                phoneLabel.getStyleClass().add("info-detail");
                card.getChildren().add(phoneLabel);
            }
        } catch (Exception e) {
            logger.error("Error creating litigant card: " + e.getMessage());
            return createFallbackCard();
        }
        return card;
    }

    /**
     * Placeholder card that shows "-" as the name.
     */
    private VBox createFallbackCard() {
        VBox card = new VBox(8);
        card.getStyleClass().add("info-card-sidebar");
        Label nameLabel = new Label("-");
        nameLabel.getStyleClass().add("info-value");
        Label nameTypeLabel = new Label("الخصم");
        nameTypeLabel.getStyleClass().add("info-label");
        card.getChildren().addAll(nameLabel, nameTypeLabel);
        return card;
    }

    /**
     * Stores the client and updates only the client labels, not the litigant cards.
     */
    public void setClient(Client client) {
        this.currentClient = client;
        updateClientDisplay();
    }

    /**
     * Copies the given list into a new observable list, so later changes to the caller's list are
     * not seen. Null becomes an empty list. It does not redraw the cards.
     */
    public void setLitigants(List<Litigant> litigants) {
        this.litigants = litigants != null ? FXCollections.observableArrayList(litigants) : FXCollections.observableArrayList();
    }

    /**
     * Loads the screen's data from the SessionManager builder when one exists, otherwise from the
     * static AppState fields "settings", "items" and "records". On any exception the error is
     * logged and litigants is made non-null, so rendering never iterates a null list.
     */
    private void loadSessionData() {
        try {
            SessionManager sessionManager = SessionManager.getInstance();
            LawsuitBuilder builder = sessionManager.getBuilder();
            if (builder != null) {
                currentClient = builder.getClient();
                litigants = FXCollections.observableArrayList(builder.getLitigants());
                currentLawsuit = builder.getLawsuit();
            } else {
                currentClient = AppState.settings;
                litigants = AppState.items != null ? FXCollections.observableArrayList(AppState.items) : FXCollections.observableArrayList();
                currentLawsuit = AppState.records;
            }
            // Runs the values back through the setters, so the client labels update and the
            // litigant list is copied once more.
            setClient(currentClient);
            setLitigants(litigants);
        } catch (Exception e) {
            logger.error("Error loading data", e);
            if (litigants == null) {
                litigants = FXCollections.observableArrayList();
            }
        }
    }

    /**
     * A missing field or null text gives an empty string, so callers can test isBlank without null
     * checks.
     */
    private String trimmedText(TextField field) {
        return field != null && field.getText() != null ? field.getText().trim() : "";
    }

    /**
     * Returns null for an empty year. A non-numeric year shows an error dialog and rethrows, so
     * callers should run only after validateForm has rejected such values.
     */
    private Integer parseCaseYear() {
        try {
            String yearValue = caseYearField.getValue();
            return yearValue != null && !yearValue.isBlank() ? Integer.parseInt(yearValue) : null;
        } catch (NumberFormatException ex) {
            showError("خطأ في الإدخال", "سنة القضية يجب أن تكون رقماً صحيحاً (مثال: 2024).");
            throw ex;
        }
    }

    /**
     * Removes the error class from the three required fields only. The code fields keep theirs
     * until they gain focus, when the focus listeners clear them.
     */
    private void clearErrorStyles() {
        if (caseNumberField != null) caseNumberField.getStyleClass().removeAll("error-field");
        if (caseYearField != null) caseYearField.getStyleClass().removeAll("error-field");
        if (customCaseTypeField != null) customCaseTypeField.getStyleClass().removeAll("error-field");
    }

    /**
     * Validates the mandatory form fields and the uniqueness of the case code
     * and automatic number, marking each invalid field with the shared
     * {@code error-field} style.
     * Returns a list of human-readable Arabic messages describing every
     * detected problem; an empty list means the form is valid.
     */
    private List<String> validateForm() {
        List<String> errors = new ArrayList<>();

        // Each failed rule adds one bullet entry and highlights its field. handleNext later joins
        // all entries with spaces into the dialog details.
        if (trimmedText(caseNumberField).isBlank()) {
            errors.add("• رقم القضية");
            showFieldError(caseNumberField, "يرجى إدخال رقم القضية");
        }

        // The year is checked here rather than through parseCaseYear, so a bad value becomes an
        // entry instead of throwing and opening a separate dialog.
        if (caseYearField.getValue() == null || caseYearField.getValue().isBlank()) {
            errors.add("• سنة القضية");
            markYearError("يرجى اختيار سنة القضية");
        } else {
            try {
                Integer.parseInt(caseYearField.getValue());
            } catch (NumberFormatException e) {
                errors.add("• سنة القضية (يجب أن تكون رقماً)");
                markYearError("سنة القضية يجب أن تكون رقماً صحيحاً");
            }
        }

        // The free-text type field is the required one; the pick-list is not checked.
        if (trimmedText(customCaseTypeField).isBlank()) {
            errors.add("• نوع القضية");
            showFieldError(customCaseTypeField, "يرجى إدخال نوع القضية");
        }

        // Check for duplicate values in the database
        try {
            // Opens a new facade for each validation. Both queries run on the calling FX thread,
            // unlike the background checks run on focus loss.
            LawsuitDao dao = new DatabaseFacade();
            String enteredCaseCode = trimmedText(caseCodeField);
            String enteredAutomaticNumber = trimmedText(automaticCaseNumberField);

            // An empty case code is allowed and skips the database query.
            if (enteredCaseCode != null && !enteredCaseCode.trim().isEmpty()) {
                boolean caseCodeExists = dao.checkCaseCodeExists(enteredCaseCode);
                // Only show error if the code exists AND it's not our own code (when editing)
                boolean isOwnCode = currentLawsuit != null && currentLawsuit.getCaseCode() != null
                        && currentLawsuit.getCaseCode().equals(enteredCaseCode);
                // When editing, the lawsuit's own code is not a duplicate. For example, if
                // currentLawsuit has code "12" and the field holds "12", this passes even though
                // "12" exists in the database.
                if (caseCodeExists && !isOwnCode) {
                    errors.add("• رقم الملف مكرر");
                    showFieldError(caseCodeField, "رقم الملف هذا مستخدم بالفعل. يرجى استخدام رقم ملف مختلف.");
                }
            }

            // The auto-generation marker text is not a real number and is never looked up.
            if (enteredAutomaticNumber != null && !enteredAutomaticNumber.trim().isEmpty()
                    && !enteredAutomaticNumber.equals("توليد تلقائي")) {
                boolean autoNumberExists = dao.checkAutomaticCaseNumberExists(enteredAutomaticNumber);
                // Only show error if the number exists AND it's not our own number (when editing)
                boolean isOwnNumber = currentLawsuit != null && currentLawsuit.getAutomaticCaseNumber() != null
                        && currentLawsuit.getAutomaticCaseNumber().equals(enteredAutomaticNumber);
                if (autoNumberExists && !isOwnNumber) {
                    errors.add("• الرقم الآلي مكرر");
                    showFieldError(automaticCaseNumberField, "الرقم الآلي هذا مستخدم بالفعل. يرجى استخدام رقم مختلف.");
                }
            }

        } catch (Exception e) {
            // Any database failure adds one general entry, so the form cannot pass while
            // uniqueness is unknown.
            logger.error("Error checking for duplicate case codes", e);
            errors.add("• خطأ في التحقق من تفرد كود القضية أو الرقم الآلي");
        }

        return errors;
    }

    /**
     * The year combo gets the same error mark and scroll as the text fields, but not the shake
     * animation.
     */
    private void markYearError(String message) {
        ComboBoxBase<?> combo = caseYearField;
        markFieldError((Control) combo, message);
        scrollToControl((Control) combo);
    }

    /**
     * Marks the field, shakes it and scrolls it into view. The shake uses 60 ms steps of 10 px
     * with 6 auto-reversing cycles, which is three round trips in 360 ms ending back at the start.
     */
    private void showFieldError(TextField field, String message) {
        markFieldError(field, message);
        TranslateTransition shake = new TranslateTransition(Duration.millis(60), field);
        shake.setFromX(0);
        shake.setByX(10);
        shake.setCycleCount(6);
        shake.setAutoReverse(true);
        shake.play();
        scrollToControl(field);
    }

    /**
     * Wires up all focus-handling behavior for this form:
     * 1. Auto-focuses the first field (رقم القضية) on load.
     * 2. Implements ENTER navigation between fields.
     * 3. Clears error styles the moment a field is focused.
     * 4. Attaches row-clicking logic to transfer focus.
     */
    private void setupFocusHandling() {
        // Enter navigation is wired first. The remaining steps only add listeners and filters and
        // do not depend on each other's order.
        setupEnterNavigation();

        // Deferred because during initialize the field is not yet in a showing window, so an
        // immediate request would have no effect.
        Platform.runLater(() -> {
            if (caseNumberField != null) {
                caseNumberField.requestFocus();
            }
        });

        // Focusing any of these controls drops its error style and its error tooltip.
        Control[] allControls = {
                caseNumberField, caseYearField, customCaseTypeField,
                caseCodeField, automaticCaseNumberField
        };
        for (Control c : allControls) {
            if (c != null) {
                c.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
                    if (isFocused) {
                        clearFieldError(c);
                    }
                });
            }
        }

        // Attach click-on-row focus behavior
        attachRowFocus(caseNumberField);
        attachRowFocus(caseCodeField);
        attachRowFocus(caseYearField);
        attachRowFocus(caseClassificationComboBox);
        attachRowFocus(caseRegistrationDatePicker);
        attachRowFocus(incidentDatePicker);
        attachRowFocus(customCaseTypeField);
        attachRowFocus(caseSubjectField);
    }

    /**
     * Handles the control's current parent now, and any later parent through the listener. A
     * control with no parent yet is hooked once it is placed.
     */
    private void attachRowFocus(final Control control) {
        if (control == null) return;
        Node parent = control.getParent();
        attachRowFocusTo(control, parent);
        control.parentProperty().addListener((obs, oldP, newP) -> attachRowFocusTo(control, newP));
    }

    /**
     * Only VBox or GridPane parents act as clickable rows. The property marker allows one filter
     * per container, so when several controls share a parent, clicks anywhere in it focus the
     * first control that was attached.
     */
    private void attachRowFocusTo(final Control control, Node parent) {
        if (parent instanceof VBox || parent instanceof GridPane) {
            final Pane row = (Pane) parent;
            if (!row.getProperties().containsKey("rowClickFocusAttached")) {
                row.getProperties().put("rowClickFocusAttached", Boolean.TRUE);
                // An event filter sees the press before the clicked child does. The focus request
                // is deferred so it runs after the default press handling.
                row.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                    if (!control.isFocused()) {
                        Platform.runLater(control::requestFocus);
                    }
                });
            }
        }
    }

    /**
     * Enter moves focus along this fixed order, and the last control hands focus to the Next
     * button. If an entry is null, the control just before it sends focus straight to the Next
     * button.
     */
    private void setupEnterNavigation() {
        List<Control> nav = Arrays.asList(
                caseNumberField,
                caseCodeField,
                caseYearField,
                caseClassificationComboBox,
                caseRegistrationDatePicker,
                incidentDatePicker,
                caseTypeField,
                customCaseTypeField,
                caseSubjectField
        );

        for (int i = 0; i < nav.size(); i++) {
            Control control = nav.get(i);
            if (control == null) continue;

            Control next = (i + 1 < nav.size()) ? nav.get(i + 1) : null;
            
            control.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
                if (event.getCode() != KeyCode.ENTER) return;

                // If a ComboBox popup is currently open, let Enter select the item
                if (control instanceof ComboBoxBase && ((ComboBoxBase<?>) control).isShowing()) {
                    return;
                }

                // Consumed so Enter triggers no other handler or default button.
                event.consume();

                if (next != null) {
                    next.requestFocus();
                } else if (nextButton != null) {
                    nextButton.requestFocus();
                }
            });
        }
    }

    /**
     * Uses the injected scroll pane, or else the nearest ScrollPane ancestor. The vertical value
     * is a 0–1 fraction of the scrollable range, and the target places the control 35% down the
     * viewport. For example, with content 2000, viewport 600 and control at y 1000: (1000 − 210) /
     * 1400 ≈ 0.564, then clamped to [0, 1].
     */
    private void scrollToControl(Control control) {
        if (control == null) return;
        ScrollPane sp = formScrollPane;
        if (sp == null) {
            Node parent = control.getParent();
            while (parent != null && !(parent instanceof ScrollPane)) {
                parent = parent.getParent();
            }
            if (parent instanceof ScrollPane) {
                sp = (ScrollPane) parent;
            }
        }

        if (sp != null && sp.getContent() != null) {
            Bounds contentBounds = sp.getContent().getBoundsInLocal();
            double contentHeight = contentBounds.getHeight();
            double viewportHeight = sp.getViewportBounds().getHeight();

            // No scrolling happens when everything fits. This also keeps the divisor below from
            // being zero or negative.
            if (contentHeight > viewportHeight) {
                // Both points are taken in scene coordinates, so their difference is the control's
                // vertical offset within the content.
                Point2D pointInContent = control.localToScene(0, 0);
                Point2D pointScrollContentTop = sp.getContent().localToScene(0, 0);
                double relativeY = pointInContent.getY() - pointScrollContentTop.getY();
                double targetVvalue = (relativeY - viewportHeight * 0.35) / (contentHeight - viewportHeight);
                targetVvalue = Math.max(0, Math.min(1.0, targetVvalue));
                sp.setVvalue(targetVvalue);
            }
        }
        // Focus is requested even when no scroll pane is found or no scrolling was needed.
        Platform.runLater(control::requestFocus);
    }

    /**
     * Adds the error class once and replaces the tooltip with a red message tooltip. On combos
     * this displaces the value tooltip until clearFieldError puts it back.
     */
    private void markFieldError(Control control, String message) {
        if (control == null) {
            return;
        }
        if (!control.getStyleClass().contains("error-field")) {
            control.getStyleClass().add("error-field");
        }
        Tooltip tooltip = new Tooltip(message);
        tooltip.setStyle("-fx-background-color: #ef4444; -fx-text-fill: white; -fx-font-weight: bold;");
        control.setTooltip(tooltip);
    }

    /**
     * Combo boxes get back the value tooltip saved by configureComboBox; other controls lose their
     * tooltip entirely.
     */
    private void clearFieldError(Control control) {
        if (control == null) {
            return;
        }
        control.getStyleClass().remove("error-field");
        if (control instanceof ComboBox) {
            Object val = control.getProperties().get("valueTooltip");
            control.setTooltip(val instanceof Tooltip ? (Tooltip) val : null);
        } else {
            control.setTooltip(null);
        }
    }

    /**
     * Shorthand with empty details, so the body holds only the fixed suggested-actions text.
     */
    private void showError(String title, String message) {
        showErrorDialog(title, message, "");
    }

    /**
     * Always shown through runLater, so callers return before the dialog appears. The dialog is
     * application-modal and owned by the window holding backButton.
     */
    private void showErrorDialog(String title, String message, String details) {
        Platform.runLater(() -> {
            try {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(title);
                alert.setHeaderText(message);
                
                String content = details;
                // Non-empty details are separated from the fixed suggested-actions text by a blank
                // line.
                if (details != null && !details.isEmpty()) {
                    content += "\n\n";
                }
                content += "الإجراءات المقترحة:\n" +
                          "• تحقق من صحة البيانات المدخلة.\n" +
                          "• تأكد من اتصال قاعدة البيانات.\n" +
                          "• إذا استمر الخطأ، تواصل مع الدعم الفني.";
                alert.setContentText(content);
                
                alert.setResizable(true);
                alert.getDialogPane().setPrefWidth(550);
                alert.getDialogPane().setPrefHeight(350);
                
                DialogPane dialogPane = alert.getDialogPane();
                dialogPane.setStyle(
                    "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif; " +
                    "-fx-font-size: 14px; " +
                    "-fx-background-color: #fff5f5; " +
                    "-fx-border-color: #dc3545; " +
                    "-fx-border-width: 3px; " +
                    "-fx-border-radius: 10px; " +
                    "-fx-background-radius: 10px; " +
                    "-fx-effect: dropshadow(gaussian, rgba(220, 53, 69, 0.5), 15, 0, 0, 0);"
                );
                
                if (dialogPane.getHeader() != null) {
                    dialogPane.getHeader().setStyle(
                        "-fx-font-weight: bold; " +
                        "-fx-font-size: 18px; " +
                        "-fx-text-fill: #dc3545; " +
                        "-fx-padding: 10px;"
                    );
                }
                
                Label errorIcon = new Label("❌");
                errorIcon.setStyle("-fx-font-size: 48px; -fx-text-fill: #dc3545;");
                alert.setGraphic(errorIcon);
                
                Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
                okButton.setText("حسنًا");
                okButton.setStyle(
                    "-fx-background-color: #dc3545; " +
                    "-fx-text-fill: white; " +
                    "-fx-font-weight: bold; " +
                    "-fx-font-size: 14px; " +
                    "-fx-padding: 10px 20px; " +
                    "-fx-border-radius: 6px; " +
                    "-fx-background-radius: 6px; " +
                    "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.3), 4, 0, 0, 2);"
                );
                
                // initOwner must come before showAndWait. If the button has no scene at this
                // point, the exception is caught and the plain fallback alert below is shown.
                alert.initOwner(backButton.getScene().getWindow());
                alert.initModality(Modality.APPLICATION_MODAL);
                
                alert.showAndWait();
                
            } catch (Exception e) {
                logger.error("Error showing save error dialog", e);
                // The fallback alert shows the details only, without the suggested actions or
                // styling.
                Alert fallbackAlert = new Alert(Alert.AlertType.ERROR, details);
                fallbackAlert.setTitle(title);
                fallbackAlert.setHeaderText(message);
                fallbackAlert.showAndWait();
            }
        });
    }

    /**
     * Ctrl+S runs the same path as the Next button, and Escape resets the form. The handler is
     * installed on the button's scene, either now or once the button is placed in one.
     * setOnKeyPressed replaces any earlier scene-level key handler.
     */
    private void setupShortcuts() {
        javafx.event.EventHandler<KeyEvent> shortcutHandler = event -> {
            if (event.getCode() == javafx.scene.input.KeyCode.S && event.isControlDown()) {
                handleNext();
                event.consume();
            } else if (event.getCode() == KeyCode.ESCAPE) {
                resetForm();
                event.consume();
            }
        };
        if (nextButton.getScene() != null) {
            nextButton.getScene().setOnKeyPressed(shortcutHandler);
        }
        nextButton.sceneProperty().addListener((obs, oldSc, newSc) -> {
            if (newSc != null) newSc.setOnKeyPressed(shortcutHandler);
        });
    }

    /**
     * Copies the stored lawsuit into the fields. The year and classification are set only when
     * present, so the current-year default or existing selection stays otherwise.
     */
    private void populateFromLawsuit() {
        if (currentLawsuit == null) {
            return;
        }
        customCaseTypeField.setText(currentLawsuit.getCaseType());
        caseSubjectField.setText(currentLawsuit.getCaseSubject());
        caseNumberField.setText(currentLawsuit.getCaseNumber());
        if (currentLawsuit.getCaseYear() != null) {
            caseYearField.setValue(String.valueOf(currentLawsuit.getCaseYear()));
        }
        caseRegistrationDatePicker.setValue(currentLawsuit.getCaseRegistrationDate());
        if (incidentDatePicker != null) {
            incidentDatePicker.setValue(currentLawsuit.getIncidentDate());
        }
        if (caseCodeField != null) {
            caseCodeField.setText(currentLawsuit.getCaseCode());
        }
        if (automaticCaseNumberField != null) {
            automaticCaseNumberField.setText(currentLawsuit.getAutomaticCaseNumber());
        }
        if (caseClassificationComboBox != null && currentLawsuit.getClassification() != null) {
            caseClassificationComboBox.setValue(currentLawsuit.getClassification());
        }
    }

    /**
     * Writes the form values into the given lawsuit in place. parseCaseYear can throw on a
     * non-numeric year, so this must follow a successful validateForm.
     */
    private void fillLawsuit(Lawsuit lawsuit) {
        lawsuit.setCaseType(trimmedText(customCaseTypeField));
        lawsuit.setCaseSubject(trimmedText(caseSubjectField));
        lawsuit.setCaseNumber(trimmedText(caseNumberField));
        lawsuit.setCaseYear(parseCaseYear());
        // An empty registration date becomes today's date in the lawsuit.
        LocalDate registrationDate = caseRegistrationDatePicker.getValue();
        if (registrationDate == null) {
            registrationDate = LocalDate.now();
        }
        lawsuit.setCaseRegistrationDate(registrationDate);
        lawsuit.setIncidentDate(incidentDatePicker != null ? incidentDatePicker.getValue() : null);
        lawsuit.setCaseCode(trimmedText(caseCodeField));
        // When the number field exists, its text is stored as is, including the marker string. The
        // generated branch below runs only when the view has no such field.
        if (automaticCaseNumberField != null) {
            lawsuit.setAutomaticCaseNumber(trimmedText(automaticCaseNumberField));
        } else {
            // Generate unique automatic case number if field is not present
            try {
                LawsuitDao lawsuitDao = new DatabaseFacade();
                List<Lawsuit> allLawsuits = lawsuitDao.getAllLawsuits();
                // Starts at the lawsuit count plus one and steps up until the value is unused.
                // With 7 lawsuits and numbers 8 and 9 already taken, the result is 10.
                int nextNumber = allLawsuits.size() + 1;

                // Find the next available unique number
                while (lawsuitDao.checkAutomaticCaseNumberExists(String.valueOf(nextNumber))) {
                    nextNumber++;
                }

                lawsuit.setAutomaticCaseNumber(String.valueOf(nextNumber));
            } catch (Exception e) {
                logger.error("Error generating next automatic case number", e);
                // On a database failure, the marker text is stored instead of a number.
                lawsuit.setAutomaticCaseNumber("توليد تلقائي");
            }
        }
        String classification = null;
        if (caseClassificationComboBox != null && caseClassificationComboBox.getValue() != null) {
            classification = caseClassificationComboBox.getValue();
        }
        lawsuit.setClassification(classification);
    }

    /**
     * Order matters: errors are cleared and the form validated, which also guarantees a numeric
     * year for parseCaseYear. Then the builder is fetched or started, the lawsuit and builder are
     * filled, and only then can the deadline check stop the flow. When it stops, the builder and
     * lawsuit have already been updated.
     */
    @FXML
    private void handleNext() {
        clearErrorStyles();

        List<String> errors = validateForm();
        if (!errors.isEmpty()) {
            showErrorDialog("بيانات غير مكتملة",
                    "يرجى ملء الحقول الإلزامية التالية:",
                    String.join(" ", errors));
            return;
        }

        // Get or initialize LawsuitBuilder from session
        SessionManager sessionManager = SessionManager.getInstance();
        // Starts a new builder only when none is active, so data from earlier steps is kept.
        if (!sessionManager.hasActiveBuilder()) {
            sessionManager.startSession();
        }
        // getBuilder's result is checked for null below before anything is written to it.
        session = sessionManager.getBuilder();

        // Validate session
        if (session == null) {
            showError("خطأ في النظام", "فشل في بدء جلسة بناء القضية.");
            return;
        }

        // The first pass creates a new Lawsuit; later passes reuse and overwrite the same object.
        if (currentLawsuit == null) {
            currentLawsuit = new Lawsuit();
        }
        fillLawsuit(currentLawsuit);

        // Update the builder with the collected data
        session.setBasicDetails(trimmedText(customCaseTypeField), trimmedText(caseSubjectField), "");
        // parseCaseYear runs a second time here. The earlier validation makes it parse without
        // throwing.
        session.withCaseNumber(trimmedText(caseNumberField), parseCaseYear());
        // The raw picker value is passed here. An empty date reaches the builder as null, while
        // fillLawsuit stored today's date in the lawsuit.
        session.withFilingDate(caseRegistrationDatePicker.getValue());

        // Deadline check — warns or blocks before allowing progression
        if (!checkDeadline()) {
            return;
        }

        // Check navigation origin to determine next step
        Object navigationOrigin = sessionManager.getData("navigationOrigin");

        // If coming from AddLitigantsController, go directly to stages
        if ("AddLitigantsController".equals(navigationOrigin)) {
            // Any other origin, including null when nothing was recorded, falls through to the
            // litigants screen.
            navigateToStages();
        } else {
            // Otherwise, go to litigants selection
            navigateToLitigants();
        }
    }

    /**
     * Runs the deadline validation against the lawsuit's incident date,
     * the currently selected jurisdiction and the chosen case type.
     * Returns {@code false} only when the deadline is expired and the
     * lawyer chose not to continue; any other outcome returns {@code true}.
     *
     * Never throws — a calculation failure is logged and the wizard proceeds.
     */
    private boolean checkDeadline() {
        try {
            LocalDate incidentDate = incidentDatePicker != null ? incidentDatePicker.getValue() : null;
            // Without an incident date there is nothing to measure, so the wizard continues.
            if (incidentDate == null) {
                return true;
            }
            // The name of the current jurisdiction's Country constant and the case-type text are
            // the keys DeadlineService calculates from.
            String roleKey = JurisdictionResolver.getCurrent().getCountry().name();
            String internalCode = trimmedText(customCaseTypeField);
            DeadlineService.DeadlineInfo dl = DeadlineService.calculate(roleKey, internalCode, incidentDate);

            if (dl.getStatus() == DeadlineService.DeadlineStatus.EXPIRED) {
                // The confirmation's answer becomes the result. Declining returns false, and
                // handleNext stops without navigating.
                return Dialogs.showConfirmation(
                        "انقضاء التقادم ظاهرياً",
                        dl.getMessage() + "\n\n"
                                + "قد توجد وقائع قاطعة أو موقفة للتقادم لا يراها النظام.\n"
                                + "هل تتحمل المسؤولية المهنية وتتابع القيد؟"
                );
            }
            // A warning is informational only; the flow continues after it is dismissed.
            if (dl.getStatus() == DeadlineService.DeadlineStatus.WARN) {
                Dialogs.showWarning("تنبيه تقادم وشيك", dl.getMessage());
            }
            return true;
        } catch (Exception ex) {
            // Failures are advisory only and must not block the wizard.
            logger.error("تعذر حساب التقادم — المتابعة مع تنبيه", ex);
            return true;
        }
    }

    /**
     * Navigates to the litigants selection page.
     */
    private void navigateToLitigants() {
        try {
            // Mark that we're navigating from BasicInfo to Litigants
            SessionManager sessionManager = SessionManager.getInstance();
            // Records this screen as the origin before the switch. Data for the next screen
            // travels only through SessionManager.
            sessionManager.putData("navigationOrigin", "AddLawsuitBasicInfoController");

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-litigants.fxml"));
            Parent root = loader.load();

            // Reuses the current window. No stylesheets are added to the new Scene here.
            Stage stage = (Stage) nextButton.getScene().getWindow();
            stage.setScene(new Scene(root));
            stage.setTitle("إنشاء قضية - الخطوة 2: تعيين أدوار الموكل وإضافة الخصوم");
            logger.info("Navigated to AddLitigantsController from AddLawsuitBasicInfoController");
        } catch (IOException ex) {
            logger.error("Failed to load add-litigants.fxml", ex);
            showError("خطأ في النظام", "تعذر تحميل شاشة الخصوم.");
        }
    }

    /**
     * Lets a caller that already holds a builder take the place of loadSessionData: it replaces
     * lawsuit, client and litigants and redraws. A null session changes nothing. assignCaseCode is
     * not run again.
     */
    public void setSession(LawsuitBuilder session) {
        if (session != null) {
            this.session = session;
            this.currentLawsuit = session.getLawsuit();
            this.currentClient = session.getClient();
            this.litigants = FXCollections.observableArrayList(session.getLitigants());
            populateFromLawsuit();
            refreshClientInfo();
        }
    }

    private void navigateToStages() {
        try {
            // Unlike the litigants path, the data goes to the next controller directly through
            // initData, including the shared builder.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawsuit-stages.fxml"));
            Parent root = loader.load();

            AddLawsuitStagesController controller = loader.getController();
            controller.initData(currentLawsuit, currentClient, litigants, session);

            Stage stage = (Stage) nextButton.getScene().getWindow();
            stage.setScene(new Scene(root));
            stage.setTitle("إنشاء قضية - الخطوة 2: درجات التقاضي");
        } catch (IOException ex) {
            logger.error("Failed to load add-lawsuit-stages.fxml", ex);
            showError("خطأ في النظام", "تعذر تحميل الشاشة التالية.");
        }
    }

    @FXML
    private void resetForm() {
        // Cancel the session
        SessionManager sessionManager = SessionManager.getInstance();
        // Cancels the whole SessionManager session, not just this form.
        sessionManager.cancelSession();

        // Clear local form data
        customCaseTypeField.clear();
        // Clearing the pick-list does not copy anything into the text field, because that action
        // runs only for a non-empty selection.
        caseTypeField.setValue(null);
        caseSubjectField.clear();
        caseNumberField.clear();
        caseRegistrationDatePicker.setValue(null);
        if (incidentDatePicker != null) incidentDatePicker.setValue(null);
        if (caseCodeField != null) caseCodeField.clear();
        if (automaticCaseNumberField != null) automaticCaseNumberField.clear();
        if (caseClassificationComboBox != null)
        {
            caseClassificationComboBox.setValue(null);
        }
        // With no lawsuit, the next Next creates a fresh one, and no stored code is treated as
        // this lawsuit's own anymore. currentClient and litigants are kept, so refreshClientInfo
        // still shows them, and the case code is not reassigned.
        currentLawsuit = null;
        refreshClientInfo();
    }

    /**
     * Chooses the previous screen from navigationOrigin. Going back to the client list or the main
     * view cancels the session. Going back to client entry or litigants keeps it, so their data
     * remains in SessionManager.
     */
    @FXML
    private void navigateBack() {
        SessionManager sm = SessionManager.getInstance();
        Object navigationOrigin = sm.getData("navigationOrigin");

        logger.info("Navigating back from AddLawsuitBasicInfoController, origin: {}", navigationOrigin);

        try {
            String fxmlPath = null;
            String title = null;

            // Navigate based on navigation origin
            if ("AddClientOnlyController".equals(navigationOrigin)) {
                // Coming from add client page
                fxmlPath = "/com/example/demo/add-client-only.fxml";
                title = "إضافة موكل جديد";
                logger.info("Navigating back to AddClientOnlyController");
            } else if ("AddLitigantsController".equals(navigationOrigin)) {
                // Coming from add litigants page
                fxmlPath = "/com/example/demo/add-litigants.fxml";
                title = "إضافة الخصوم";
                // Before loading, the origin is rewritten to the client-list value. Unless another
                // screen writes it again, a later back press from here goes to the client list and
                // cancels the session.
                logger.info("Navigating back to AddLitigantsController");
                
                // Set navigation origin back to ClientListView
                sm.putData("navigationOrigin", "ClientListView");
            } else if ("ClientListView".equals(navigationOrigin)) {
                // Coming from client list view - navigate to client list and cancel session
                sm.cancelSession();
                // Cancelled before loading, so the builder's data is gone even if the screen then
                // fails to load.
                fxmlPath = "/com/example/demo/client-listview.fxml";
                title = "قائمة الموكلين";
                logger.info("Navigating back to ClientListView");
            } else {
                // No specific origin - go to main view and cancel session
                sm.cancelSession();
                fxmlPath = "/com/example/demo/main-view.fxml";
                title = "الواجهة الرئيسية";
                logger.info("No specific origin found, navigating to main view");
            }

            if (fxmlPath != null) {
                java.net.URL resourceUrl = getClass().getResource(fxmlPath);
                if (resourceUrl != null) {
                    FXMLLoader loader = new FXMLLoader(resourceUrl);
                    Parent root = loader.load();

                    if ("AddLitigantsController".equals(navigationOrigin)) {
                        loader.getController();
                        // The data is already in the session via SessionManager, so the controller will load it
                        logger.info("Data will be loaded from session by AddLitigantsController");
                    }

                    Stage stage = (Stage) backButton.getScene().getWindow();
                    Scene scene = new Scene(root);

                    // Apply Bootstrap styles for add-client and add-litigants pages
                    if (fxmlPath.contains("add-client-only") || fxmlPath.contains("add-litigants")) {
                        // Only the client-entry and litigants screens get the BootstrapFX
                        // stylesheet on their new Scene.
                        scene.getStylesheets().add(org.kordamp.bootstrapfx.BootstrapFX.bootstrapFXStylesheet());
                    }

                    stage.setScene(scene);
                    stage.setTitle(title);
                    stage.show();

                    logger.info("Successfully navigated back to: {}", fxmlPath);
                } else {
                    // A missing resource is reported to the user, and the current scene stays in
                    // place.
                    logger.error("ملف الواجهة مفقود: {}", fxmlPath);
                    showError("خطأ", "ملف الواجهة مفقود — أعد تثبيت البرنامج");
                }
            }
        } catch (java.io.IOException e) {
            // A load failure closes the whole window rather than staying on this screen.
            logger.error("Failed to navigate back", e);
            // If we fail, just close the window
            Stage stage = (Stage) backButton.getScene().getWindow();
            stage.close();
        }
    }

    private void assignCaseCode() {
        // The lookup runs in the BackgroundTask body. Results only fill fields that are still
        // empty, so a code typed or loaded in the meantime is kept.
        BackgroundTask.of(() -> {
            try {
                LawsuitDao lawsuitDao = new DatabaseFacade();
                List<Lawsuit> allLawsuits = lawsuitDao.getAllLawsuits();
                // The candidate starts at the lawsuit count plus one and increases until unused.
                // With 3 lawsuits and code "4" taken, the result is "5".
                int nextNumber = allLawsuits.size() + 1;

                // Find the next available unique number
                String nextCode = String.valueOf(nextNumber);
                while (lawsuitDao.checkCaseCodeExists(nextCode)) {
                    nextCode = String.valueOf(Integer.parseInt(nextCode) + 1);
                }

                return nextCode;
            } catch (SQLException e) {
                // The checked SQLException is wrapped so it reaches the onError handler.
                throw new RuntimeException(e);
            }
        })
            .setName("assign-case-code")
            .onSuccess(nextCode -> {
                if (caseCodeField != null && (caseCodeField.getText() == null || caseCodeField.getText().trim().isEmpty())) {
                    caseCodeField.setText(nextCode);
                }
                if (automaticCaseNumberField != null && (automaticCaseNumberField.getText() == null || automaticCaseNumberField.getText().trim().isEmpty())) {
                    // The automatic number is never computed here. An empty field only receives
                    // the marker text.
                    automaticCaseNumberField.setText("توليد تلقائي");
                }
                logger.info("Assigned simple case code: {}", nextCode);
            })
            .onError(ex -> {
                logger.error("Error fetching lawsuits for case code assignment", ex);
                if (caseCodeField != null && (caseCodeField.getText() == null || caseCodeField.getText().trim().isEmpty())) {
                    // On failure, the code falls back to "1" if the field is still empty.
                    caseCodeField.setText("1");
                }
                if (automaticCaseNumberField != null && (automaticCaseNumberField.getText() == null || automaticCaseNumberField.getText().trim().isEmpty())) {
                    automaticCaseNumberField.setText("توليد تلقائي");
                }
            })
            .run();
    }

    /**
     * Sets up listeners for case code and automatic number fields to check for duplicates when user changes values.
     */
    private void setupCaseCodeListeners() {
        // Add listener to caseCodeField to check for duplicates
        if (caseCodeField != null) {
            // The lookup is asynchronous, so the error mark may appear a moment after focus has
            // moved on. An empty or whitespace-only field is never checked.
            caseCodeField.focusedProperty().addListener((obs, oldFocused, newFocused) -> {
                // Check for duplicates when field loses focus
                if (!newFocused) { // Lost focus
                    String enteredCode = caseCodeField.getText();
                    if (enteredCode != null && !enteredCode.trim().isEmpty()) {
                        checkCaseCodeDuplicate(enteredCode.trim());
                    }
                }
            });
        }

        // Add listener to automaticCaseNumberField to check for duplicates
        if (automaticCaseNumberField != null) {
            automaticCaseNumberField.focusedProperty().addListener((obs, oldFocused, newFocused) -> {
                // Check for duplicates when field loses focus
                if (!newFocused) { // Lost focus
                    String enteredNumber = automaticCaseNumberField.getText();
                    if (enteredNumber != null && !enteredNumber.trim().isEmpty() && 
                        !enteredNumber.equals("توليد تلقائي")) {
                        checkAutomaticNumberDuplicate(enteredNumber);
                    }
                }
            });
        }
    }

    /**
     * Checks if a case code already exists in the database.
     * @param caseCode The case code to check
     */
    private void checkCaseCodeDuplicate(String caseCode) {
        // Runs the code rule from validateForm in the background. The field is marked without
        // shaking or scrolling, or cleared when the code is unused or belongs to the lawsuit being
        // edited. A failed lookup is only logged and leaves the field as it was.
        BackgroundTask.of(() -> {
            try {
                LawsuitDao lawsuitDao = new DatabaseFacade();
                return lawsuitDao.checkCaseCodeExists(caseCode);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        })
            .setName("check-case-code-duplicate")
            .onSuccess(entryExists -> {
                if (entryExists) {
                    // Check if it's our own code (when editing)
                    boolean isOwnCode = currentLawsuit != null && currentLawsuit.getCaseCode() != null
                            && currentLawsuit.getCaseCode().equals(caseCode);
                    if (!isOwnCode) {
                        markFieldError(caseCodeField, "رقم الملف هذا مستخدم بالفعل. يرجى استخدام رقم ملف مختلف.");
                    } else {
                        clearFieldError(caseCodeField);
                    }
                } else {
                    // Clear any previous error marks
                    clearFieldError(caseCodeField);
                }
            })
            .onError(ex -> {
                logger.error("Error checking case code existence", ex);
            })
            .run();
    }

    /**
     * Checks if an automatic case number already exists in the database.
     * @param automaticNumber The automatic number to check
     */
    private void checkAutomaticNumberDuplicate(String automaticNumber) {
        // Same pattern as checkCaseCodeDuplicate, applied to the automatic number and its field.
        // The value is looked up exactly as the caller passes it.
        BackgroundTask.of(() -> {
            try {
                LawsuitDao lawsuitDao = new DatabaseFacade();
                return lawsuitDao.checkAutomaticCaseNumberExists(automaticNumber);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        })
            .setName("check-automatic-number-duplicate")
            .onSuccess(entryExists -> {
                if (entryExists) {
                    // Check if it's our own number (when editing)
                    boolean isOwnNumber = currentLawsuit != null && currentLawsuit.getAutomaticCaseNumber() != null
                            && currentLawsuit.getAutomaticCaseNumber().equals(automaticNumber);
                    if (!isOwnNumber) {
                        markFieldError(automaticCaseNumberField, "الرقم الآلي هذا مستخدم بالفعل. يرجى استخدام رقم مختلف.");
                    } else {
                        clearFieldError(automaticCaseNumberField);
                    }
                } else {
                    // Clear any previous error marks
                    clearFieldError(automaticCaseNumberField);
                }
            })
            .onError(ex -> {
                logger.error("Error checking automatic case number existence", ex);
            })
            .run();
    }

    /**
     * Core helper to load and bind custom stylesheets to a Scene instance safely.
     * 
     * @param scene The JavaFX scene to bind styles to.
     */
    private void applyStylesheets(javafx.scene.Scene scene) {
        // Adds the stylesheet URL and the root class only if absent, so the immediate path and the
        // scene listener in initialize can both run without duplicates. A missing resource makes
        // getResource return null, and the resulting exception is logged.
        try {
            String stylesheet = getClass().getResource("/com/example/demo/css/components/lists.css").toExternalForm();
            if (!scene.getStylesheets().contains(stylesheet)) {
                scene.getStylesheets().add(stylesheet);
            }
            // The main-border-pane class goes on whatever root node the scene currently has.
            if (scene.getRoot() != null && !scene.getRoot().getStyleClass().contains("main-border-pane")) {
                scene.getRoot().getStyleClass().add("main-border-pane");
            }
        } catch (Exception e) {
            logger.error("Failed to apply custom stylesheets to scene", e);
        }
    }
}
