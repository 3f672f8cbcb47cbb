/*
 * Lists prosecution investigations either as cards or as a table, narrowed by a status button and
 * a free-text search, and lets the user open the linked lawsuit, view details, and add, edit or
 * delete an investigation. initialize wires the controls and the table, then loadInvestigations
 * reads every investigation and caches each linked lawsuit. applyFilters derives
 * filteredInvestigations from allInvestigations, and refreshCountAndView redraws whichever view
 * tableMode selects. Cards, table cells and the details dialog all read the shared lawsuitCache
 * and stageCache, so a lawsuit missing from the cache is shown as unlinked. Add and edit go
 * through a modal form whose listener writes to the repository and reloads the whole list; delete
 * also reloads after a confirmation.
 */
package com.example.demo;

import com.example.demo.dao.DataAccess;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.Dialogs;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller to display a list of prosecution investigations with full
 * interactivity. Users can view, search, filter, edit, and delete
 * investigations.
 */
public class InvestigationSessionsListController {
    /**
     * Class-wide SLF4J logger. Several failures are only logged here and the screen carries on
     * with what it already has: lawsuit preloads, icon and attachment loading, and the client
     * lookup.
     */
    private static final Logger logger = LoggerFactory.getLogger(InvestigationSessionsListController.class);

    /**
     * Maps a stage id to the instance-level name of its litigation stage and memoises the lookups
     * in stageCache. An id of zero or below returns the default label without touching the
     * repository, and so does a stage that is missing or fails to load.
     */
    private String getStageName(int stageId) {
        if (stageId <= 0)
            return "ابتدائي";
        // computeIfAbsent records nothing when the mapping function returns null. A failed or
        // empty lookup is therefore not cached, and it is tried again every time the same id is
        // rendered, for example on each table refresh or card rebuild.
        LegalCase stage = stageCache.computeIfAbsent(stageId, id -> {
            try {
                return caseRepository.getLitigationStageById(id);
            } catch (SQLException e) {
                // The SQLException is swallowed here. Returning null keeps the id out of the cache
                // and sends the caller to the default label below.
                return null;
            }
        });
        return (stage != null) ? stage.getInstanceLevelName() : "ابتدائي";
    }

    @FXML
    private VBox investigationsContainer;
    @FXML
    private Label investigationCountLabel;
    @FXML
    private Button backButton;
    @FXML
    private Button addInvestigationButton;
    @FXML
    private TextField searchField;
    @FXML
    private Button allButton;
    @FXML
    private Button completedButton;
    @FXML
    private Button ongoingButton;
    @FXML
    private Button archivedButton;
    /**
     * Optional in the FXML: bindViewToggle wires it only when present. Once clicked,
     * toggleViewMode uses cardsView and tableView without checks.
     */
    @FXML
    private Button viewModeToggleButton;
    /**
     * cardsView and tableView are the two container panes that toggleViewMode switches through
     * visible and managed. tableView is a VBox wrapping the table; the TableView itself is
     * investigationsTableView.
     */
    @FXML
    private VBox cardsView;
    @FXML
    private VBox tableView;

    /**
     * May be absent: setupTable and showTableView both return early on null, and card mode is then
     * the only view that gets populated.
     */
    @FXML
    private TableView<ProsecutionInvestigation> investigationsTableView;

    /**
     * None of these columns binds to a property of ProsecutionInvestigation. Each cell value
     * factory in configureColumns builds a display string per row and wraps it in a new
     * SimpleStringProperty.
     */
    @FXML
    private TableColumn<ProsecutionInvestigation, String> investigationIdColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> caseNumberColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> localNumberColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> centralNumberColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> investigationDateColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> prosecutorColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> officeColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> chargesColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> resultColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> statusColumn;
    @FXML
    private TableColumn<ProsecutionInvestigation, String> nextHearingColumn;
    /**
     * Optional column; configureColumns sets it up only when the FXML declares it.
     */
    @FXML
    private TableColumn<ProsecutionInvestigation, String> stageTypeColumn;

    /**
     * Carries no value (Void). Its cells show the action buttons built in setupActionsColumn, and
     * they find their investigation through the cell's current index.
     */
    @FXML
    private TableColumn<ProsecutionInvestigation, Void> actionsColumn;

    /**
     * Single data-access object for every read and write on this screen. Calls go through
     * synchronously on the calling thread, which for event handlers and runLater blocks is the
     * JavaFX application thread.
     */
    private final DataAccess caseRepository = new DatabaseFacade();
    /**
     * Stage id to LegalCase, filled lazily by getStageName and kept for the controller's lifetime.
     * Only non-null lookups are ever stored.
     */
    private final Map<Integer, LegalCase> stageCache = new HashMap<>();
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /**
     * false means card view. Only toggleViewMode flips it, and refreshCountAndView reads it to
     * decide which view to rebuild.
     */
    private boolean tableMode = false;
    /**
     * One of "all", "completed", "ongoing" or "archived", as set by the filter buttons.
     * matchesStatus treats any other value like "all".
     */
    private String statusFilter = "all";
    /**
     * Raw text of the search field, updated on every keystroke. matchesSearch lowercases it but
     * never trims it.
     */
    private String searchText = "";

    /**
     * caseId to Lawsuit, filled in loadInvestigations for ids above zero. Entries are only added
     * and never refreshed: an id already present is skipped on later reloads. Card headers, the
     * case-number column, the details dialog and the enabled state of the case buttons all depend
     * on it.
     */
    private final Map<Integer, Lawsuit> lawsuitCache = new HashMap<>();

    /**
     * Last full load from the repository. Each reload replaces it with a new list rather than
     * mutating it.
     */
    private List<ProsecutionInvestigation> allInvestigations = new ArrayList<>();
    /**
     * Rebuilt from allInvestigations by applyFilters. Both views, the count label and
     * editInvestigation's row-index lookup all read this list, not the full one.
     */
    private List<ProsecutionInvestigation> filteredInvestigations = new ArrayList<>();

    /**
     * Inline styles swapped by highlightFilterButton to mark the active status filter. setStyle
     * replaces the node's entire previous inline style.
     */
    private final String primaryButtonStyle = "-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-size: 13px; -fx-padding: 5 10; -fx-background-radius: 4;";
    private final String secondaryButtonStyle = "-fx-background-color: #e9ecef; -fx-text-fill: #495057; -fx-font-size: 13px; -fx-padding: 5 10; -fx-background-radius: 4;";

    /**
     * Values such as -status-info-bg and -bg-card are CSS looked-up colors. They only resolve when
     * a stylesheet on the scene or on a parent node defines them.
     */
    private static final String stageBadgeStyle = "-fx-background-color: -status-info-bg; -fx-text-fill: -status-info-strong; "
            +
            "-fx-font-size: 13px; -fx-font-weight: bold; -fx-padding: 2 8; -fx-background-radius: 10;";
    /**
     * Base card look. buildInvestigationCard appends a larger min height to it, and
     * attachHoverEffect snapshots the combined string to restore after a hover.
     */
    private static final String cardStyle = "-fx-background-color: -bg-card; -fx-background-radius: 8px; " +
            "-fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 8px; " +
            "-fx-padding: 15px; -fx-effect: -shadow-sm; -fx-cursor: hand; " +
            "-fx-min-height: 150px; -fx-spacing: 10px;";
    private static final String panelStyle = "-fx-background-color: -bg-card; -fx-background-radius: 6px; -fx-border-color: -border-default; "
            +
            "-fx-border-width: 1px; -fx-border-radius: 6px; -fx-padding: 15px; -fx-effect: -shadow-sm;";
    private static final String headingStyle = "-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: -text-primary;";
    private static final String subHeadingStyle = "-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: -text-secondary;";
    private static final String bodyStyle = "-fx-font-size: 17px; -fx-text-fill: -text-primary;";

    /**
     * Called by FXMLLoader after injection. The bindings are set before any data arrives, so the
     * first applyFilters inside the deferred load already sees the "all" filter and an empty
     * search. The table gets its column and row factories before loadInvestigations is queued.
     */
    @FXML
    public void initialize() {
        // A pref width of -1 is Region.USE_COMPUTED_SIZE. The min height of USE_PREF_SIZE stops
        // the container from being laid out shorter than its stacked cards need.
        if (investigationsContainer != null) {
            investigationsContainer.setFillWidth(true);
            investigationsContainer.setSpacing(20);
            investigationsContainer.setPrefWidth(-1);
            investigationsContainer.setMaxWidth(Double.MAX_VALUE);
            investigationsContainer.setMinHeight(Region.USE_PREF_SIZE);
        }

        // Right-to-left orientation mirrors the horizontal layout for the Arabic interface, and
        // TOP_RIGHT anchors the cards at the right edge. showPlaceholder later switches this
        // alignment to CENTER.
        investigationsContainer.setAlignment(Pos.TOP_RIGHT);
        investigationsContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        bindFilterButtons();
        bindSearchField();
        bindViewToggle();
        setupTable();
        loadInvestigations();
    }

    /**
     * Each button stores one status key through setStatusFilter. "all" is highlighted at startup
     * to match the initial statusFilter value.
     */
    private void bindFilterButtons() {
        allButton.setOnAction(event -> setStatusFilter("all"));
        completedButton.setOnAction(event -> setStatusFilter("completed"));
        ongoingButton.setOnAction(event -> setStatusFilter("ongoing"));
        archivedButton.setOnAction(event -> setStatusFilter("archived"));
        highlightFilterButton(allButton);
    }

    private void bindSearchField() {
        // Every text change refilters the full list synchronously. In card mode that rebuilds
        // every card, and each card queries its attachments, so typing a five-letter word runs
        // five complete rebuilds.
        searchField.textProperty().addListener((obs, oldValue, newValue) -> {
            searchText = newValue;
            applyFilters();
        });
    }

    private void bindViewToggle() {
        if (viewModeToggleButton != null) {
            viewModeToggleButton.setOnAction(event -> toggleViewMode());
        }
    }

    /**
     * Installs the column factories and a row factory with click handling. The whole step is
     * skipped when the FXML has no table.
     */
    private void setupTable() {
        if (investigationsTableView == null)
            return;

        // Configure table columns
        configureColumns();

        investigationsTableView.setRowFactory(tv -> {
            TableRow<ProsecutionInvestigation> row = new InvestigationTableRow(this);

            // Click handlers for row interaction
            row.setOnMouseClicked(event -> {
                // Ignores clicks on empty rows and null items. A single click only selects the
                // row, and the lawsuit opens from the actions column; a count of 2 goes to the
                // investigation details dialog.
                if (!row.isEmpty()) {
                    ProsecutionInvestigation investigation = row.getItem();
                    if (investigation != null) {
                        if (event.getClickCount() == 2) {
                            // Double click - show investigation details
                            showInvestigationDetails(investigation);
                        }
                    }
                }
            });

            return row;
        });

        // Apply table styling
        investigationsTableView.setEffect(
                new javafx.scene.effect.DropShadow(
                        javafx.scene.effect.BlurType.GAUSSIAN,
                        javafx.scene.paint.Color.rgb(0, 0, 0, 0.1),
                        10, 0, 0, 2));
    }

    /**
     * Reloads everything; it runs at startup and after each save or delete. The work is queued
     * with Platform.runLater, so it executes on the JavaFX application thread after the current
     * event finishes, and the repository calls block that thread while they run.
     */
    private void loadInvestigations() {
        javafx.application.Platform.runLater(() -> {
            try {
                // Load all investigations
                allInvestigations = caseRepository.getAllProsecutionInvestigations();

                // Load lawsuit details for investigations that have case IDs
                for (ProsecutionInvestigation investigation : allInvestigations) {
                    // Fetches each distinct linked lawsuit once. Investigations with case ids 7, 7
                    // and 0 give a single query for 7, because 0 means unlinked and the second 7
                    // is already cached. A null result is not stored, so that id is queried again
                    // each time it appears. A single failing lookup only loses that entry: the
                    // investigation still shows, just as unlinked.
                    if (investigation.getCaseId() > 0 && !lawsuitCache.containsKey(investigation.getCaseId())) {
                        try {
                            Lawsuit lawsuit = caseRepository.getLawsuitById(investigation.getCaseId());
                            if (lawsuit != null) {
                                lawsuitCache.put(investigation.getCaseId(), lawsuit);
                            }
                        } catch (SQLException e) {
                            // Log error but continue with other investigations
                            logger.error("Error loading lawsuit " + investigation.getCaseId() + ": " + e.getMessage());
                        }
                    }
                }

                // Filtering runs only after the lawsuit cache is filled, so the first render
                // already shows case numbers and court names.
                applyFilters();
            } catch (SQLException ex) {
                // When the list query itself fails, allInvestigations keeps its previous contents
                // (empty on the first load). An error alert is queued and the card container is
                // replaced by an error placeholder.
                showErrorAlert("خطأ في قاعدة البيانات", "فشل تحميل قائمة التحقيقات: " + ex.getMessage());
                showPlaceholder(investigationsContainer, "خطأ في تحميل البيانات.");
            }
        });
    }

    /**
     * Every column follows the same pattern. A value factory turns the row's investigation into
     * text, with a fallback for missing values; the column gets a style class; and
     * createStyledCell adds a per-column cell class.
     */
    private void configureColumns() {
        // Setup each column's value and cell factories
        investigationIdColumn.setCellValueFactory(cellData -> {
            // Prefixes the numeric id, e.g. 42 becomes "#42".
            String id = "#" + cellData.getValue().getId();
            return new SimpleStringProperty(id);
        });
        investigationIdColumn.getStyleClass().add("col-seq");
        investigationIdColumn.setCellFactory(column -> createStyledCell("cell-seq"));

        caseNumberColumn.setCellValueFactory(cellData -> {
            ProsecutionInvestigation investigation = cellData.getValue();
            // Reads only the cache, never the repository; a missing lawsuit gives the unlinked
            // text. Case number "15" with year 2021 shows "15/2021", while a null or zero year
            // shows just "15".
            Lawsuit lawsuit = lawsuitCache.get(investigation.getCaseId());
            if (lawsuit != null) {
                String caseNumber = lawsuit.getCaseNumber();
                if (lawsuit.getCaseYear() != null && lawsuit.getCaseYear() != 0) {
                    caseNumber += "/" + lawsuit.getCaseYear();
                }
                return new SimpleStringProperty(caseNumber);
            }
            return new SimpleStringProperty("غير مرتبط");
        });
        caseNumberColumn.getStyleClass().add("col-case-number");
        caseNumberColumn.setCellFactory(column -> createStyledCell("cell-case-number"));

        localNumberColumn.setCellValueFactory(cellData -> {
            // valueOrDefault turns null or whitespace-only text into the placeholder; any other
            // value passes through unchanged.
            String localNumber = valueOrDefault(cellData.getValue().getInvestigationNumber(), "غير محدد");
            return new SimpleStringProperty(localNumber);
        });
        localNumberColumn.getStyleClass().add("col-local-number");
        localNumberColumn.setCellFactory(column -> createStyledCell("cell-local-number"));

        centralNumberColumn.setCellValueFactory(cellData -> {
            // This column's text comes from getProsecutionCentralNumber, the same value the card grid
            // shows beside the local number.
            String centralNumber = valueOrDefault(cellData.getValue().getProsecutionCentralNumber(), "غير محدد");
            return new SimpleStringProperty(centralNumber);
        });
        centralNumberColumn.getStyleClass().add("col-central-number");
        centralNumberColumn.setCellFactory(column -> createStyledCell("cell-central-number"));

        investigationDateColumn.setCellValueFactory(cellData -> {
            LocalDate date = cellData.getValue().getInvestigationDate();
            // Formatted through the shared DateFormatter utility rather than the dateFormatter
            // field. A null date shows the placeholder text.
            String formattedDate = (date != null)
                    ? com.example.demo.utilities.DateFormatter.getInstance().format(date)
                    : "غير محدد";
            return new SimpleStringProperty(formattedDate);
        });
        investigationDateColumn.getStyleClass().add("col-investigation-date");
        investigationDateColumn.setCellFactory(column -> createStyledCell("cell-investigation-date"));

        prosecutorColumn.setCellValueFactory(cellData -> {
            String prosecutor = valueOrDefault(cellData.getValue().getProsecutorName(), "غير محدد");
            return new SimpleStringProperty(prosecutor);
        });
        prosecutorColumn.getStyleClass().add("col-prosecutor");
        prosecutorColumn.setCellFactory(column -> createStyledCell("cell-prosecutor"));

        officeColumn.setCellValueFactory(cellData -> {
            String office = valueOrDefault(cellData.getValue().getProsecutionOffice(), "غير محدد");
            return new SimpleStringProperty(office);
        });
        officeColumn.getStyleClass().add("col-prosecution-office");
        officeColumn.setCellFactory(column -> createStyledCell("cell-prosecution-office"));

        chargesColumn.setCellValueFactory(cellData -> {
            String charges = valueOrDefault(cellData.getValue().getCharges(), "لا توجد");
            // Truncates to 30 characters in total. A 45-character charge list shows its first 27
            // characters plus "...", while exactly 30 characters are shown whole.
            if (charges.length() > 30) {
                charges = charges.substring(0, 27) + "...";
            }
            return new SimpleStringProperty(charges);
        });
        chargesColumn.getStyleClass().add("col-charges");
        chargesColumn.setCellFactory(column -> createStyledCell("cell-charges"));

        resultColumn.setCellValueFactory(cellData -> {
            String result = valueOrDefault(cellData.getValue().getInvestigationResult(), "لا يوجد");
            // Same scheme with a 40-character limit: a 50-character result shows 37 characters
            // plus "...".
            if (result.length() > 40) {
                result = result.substring(0, 37) + "...";
            }
            return new SimpleStringProperty(result);
        });
        resultColumn.getStyleClass().add("col-investigation-result");
        resultColumn.setCellFactory(column -> createStyledCell("cell-investigation-result"));

        statusColumn.setCellValueFactory(cellData -> {
            // Shows the stored status verbatim. matchesStatus compares exactly this raw string
            // against the filter labels.
            String status = valueOrDefault(cellData.getValue().getInvestigationStatus(), "غير محدد");
            return new SimpleStringProperty(status);
        });
        statusColumn.getStyleClass().add("col-investigation-status");
        statusColumn.setCellFactory(column -> createStyledCell("cell-investigation-status"));

        nextHearingColumn.setCellValueFactory(cellData -> {
            LocalDate nextDate = cellData.getValue().getNextHearingDate();
            String formattedDate = (nextDate != null)
                    ? com.example.demo.utilities.DateFormatter.getInstance().format(nextDate)
                    : "غير محددة";
            return new SimpleStringProperty(formattedDate);
        });
        nextHearingColumn.getStyleClass().add("col-next-hearing");
        nextHearingColumn.setCellFactory(column -> createStyledCell("cell-next-hearing"));

        // getStageName may query the repository during cell rendering the first time a given stage
        // id is displayed.
        if (stageTypeColumn != null) {
            stageTypeColumn.setCellValueFactory(cellData -> {
                return new SimpleStringProperty(getStageName(cellData.getValue().getStageId()));
            });
            stageTypeColumn.getStyleClass().add("col-stage-type");
            stageTypeColumn.setCellFactory(column -> createStyledCell("cell-stage-type"));
        }

        setupActionsColumn();
    }

    /**
     * Table cells are reused as the table scrolls. Both classes are removed first and re-added
     * only for non-empty items; otherwise each update would append duplicates, and empty cells
     * would keep the styling of the last value they showed.
     */
    private TableCell<ProsecutionInvestigation, String> createStyledCell(String cellClass) {
        return new TableCell<ProsecutionInvestigation, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Remove any existing classes to avoid accumulation
                getStyleClass().removeAll("styled-table-cell", cellClass);

                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    // Add our defined CSS classes
                    getStyleClass().addAll("styled-table-cell", cellClass);
                }
            }
        };
    }

    private void setupActionsColumn() {
        // The four buttons are fields of the cell, created once per cell instance in the
        // initializer block and reused across every updateItem call.
        actionsColumn.setCellFactory(column -> new TableCell<>() {
            private final javafx.scene.control.Button viewButton = new javafx.scene.control.Button();
            private final javafx.scene.control.Button detailsButton = new javafx.scene.control.Button();
            private final javafx.scene.control.Button editButton = new javafx.scene.control.Button();
            private final javafx.scene.control.Button deleteButton = new javafx.scene.control.Button();

            {
                // Initialize buttons with icons (fallback to text if icon not found)
                ImageView viewIcon = loadIcon("folder.png");
                // loadIcon returns null when an icon is missing or fails to load. The button is
                // then left with no graphic and no text, only its tooltip.
                ImageView editIcon = loadIcon("edit.png");
                ImageView deleteIcon = loadIcon("delete.png");

                ImageView detailsIcon = loadIcon("details.png"); // optional icon if exists

                viewButton.setGraphic(viewIcon);
                viewButton.setTooltip(new Tooltip("ملف القضية"));
                viewButton.getStyleClass().add("icon-action-button");

                detailsButton.setGraphic(detailsIcon);
                detailsButton.setTooltip(new Tooltip("تفاصيل التحقيق"));
                detailsButton.getStyleClass().add("icon-action-button");

                editButton.setGraphic(editIcon);
                editButton.setTooltip(new Tooltip("تعديل"));
                editButton.getStyleClass().add("icon-action-button");

                deleteButton.setGraphic(deleteIcon);
                deleteButton.setTooltip(new Tooltip("حذف"));
                deleteButton.getStyleClass().add("icon-action-button");

                viewButton.setOnAction(event -> {
                    // The handlers look up the item by getIndex when clicked, not when created, so
                    // they act on whichever row the reused cell is showing at that moment.
                    ProsecutionInvestigation investigation = getTableView().getItems().get(getIndex());
                    openLawsuitDetailsSafely(investigation.getCaseId());
                });

                detailsButton.setOnAction(event -> {
                    ProsecutionInvestigation investigation = getTableView().getItems().get(getIndex());
                    showInvestigationDetails(investigation);
                });

                editButton.setOnAction(event -> {
                    ProsecutionInvestigation investigation = getTableView().getItems().get(getIndex());
                    editInvestigation(investigation);
                });

                deleteButton.setOnAction(event -> {
                    ProsecutionInvestigation investigation = getTableView().getItems().get(getIndex());
                    confirmDelete(investigation);
                });
            }

            // Builds a new HBox on every update but reuses the same buttons. A JavaFX node can
            // have only one parent, so adding them to the new box removes them from the previous
            // one.
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);

                if (empty) {
                    setGraphic(null);
                } else {
                    javafx.scene.layout.HBox buttonBox = new javafx.scene.layout.HBox(8);
                    buttonBox.setAlignment(javafx.geometry.Pos.CENTER);
                    buttonBox.setStyle("-fx-padding: 0 8px 0 8px; -fx-background-color: transparent;");

                    buttonBox.getChildren().addAll(viewButton, detailsButton, editButton, deleteButton);
                    setGraphic(buttonBox);
                }
            }
        });
    }

    /**
     * Reads the icon from the classpath folder and decodes it at 16×16, preserving the ratio with
     * smooth scaling; the fit size is also set to 16. The stream is closed by try-with-resources.
     * The method returns null both when the resource is absent and when any exception occurs.
     */
    final ImageView loadIcon(String iconName) {
        try {
            try (var stream = getClass().getResourceAsStream("/com/example/demo/icons/" + iconName)) {
                if (stream != null) {
                    ImageView icon = new ImageView(new javafx.scene.image.Image(stream, 16, 16, true, true));
                    icon.setFitWidth(16);
                    icon.setFitHeight(16);
                    return icon;
                }
            }
        } catch (Exception e) {
            logger.error("Failed to load icon: " + iconName);
        }
        return null;
    }

    /**
     * Stores the key, moves the highlight and refilters against the current search text. An
     * unrecognised key changes no highlight and filters like "all".
     */
    private void setStatusFilter(String filter) {
        statusFilter = filter;
        switch (filter) {
            case "all" -> highlightFilterButton(allButton);
            case "completed" -> highlightFilterButton(completedButton);
            case "ongoing" -> highlightFilterButton(ongoingButton);
            case "archived" -> highlightFilterButton(archivedButton);
        }
        applyFilters();
    }

    /**
     * Resets all four buttons to the secondary style before marking the active one. Passing null
     * leaves every button unmarked.
     */
    private void highlightFilterButton(Button active) {
        allButton.setStyle(secondaryButtonStyle);
        completedButton.setStyle(secondaryButtonStyle);
        ongoingButton.setStyle(secondaryButtonStyle);
        archivedButton.setStyle(secondaryButtonStyle);
        if (active != null) {
            active.setStyle(primaryButtonStyle);
        }
    }

    /**
     * Applies the status predicate and then the search predicate; both read the controller fields
     * at call time. The result is a new list that replaces filteredInvestigations.
     */
    private void applyFilters() {
        filteredInvestigations = allInvestigations.stream()
                .filter(this::matchesStatus)
                .filter(this::matchesSearch)
                .collect(Collectors.toList());

        refreshCountAndView();
    }

    /**
     * Uses exact string equality with the stored status, with no trimming or case folding.
     * "archived" accepts either of two labels. A null status fails every filter except "all".
     */
    private boolean matchesStatus(ProsecutionInvestigation investigation) {
        return switch (statusFilter) {
            case "completed" -> "مكتمل".equals(investigation.getInvestigationStatus());
            case "ongoing" -> "جاري".equals(investigation.getInvestigationStatus());
            case "archived" -> "تم الحفظ".equals(investigation.getInvestigationStatus())
                    || "محفوظ".equals(investigation.getInvestigationStatus());
            default -> true;
        };
    }

    /**
     * Blank search text matches everything. Otherwise the lowercased text must appear as a
     * substring of one of six investigation fields; "ali" matches a prosecutor "Ali Hassan".
     * Lawsuit fields such as the case number are not searched. Because the text is not trimmed, "
     * ali" with a leading space needs that space in the field.
     */
    private boolean matchesSearch(ProsecutionInvestigation investigation) {
        if (searchText == null || searchText.trim().isEmpty()) {
            return true;
        }

        String lowerCaseSearch = searchText.toLowerCase();
        return (investigation.getInvestigationNumber() != null
                && investigation.getInvestigationNumber().toLowerCase().contains(lowerCaseSearch)) ||
                (investigation.getProsecutionCentralNumber() != null
                        && investigation.getProsecutionCentralNumber().toLowerCase().contains(lowerCaseSearch))
                ||
                (investigation.getProsecutorName() != null
                        && investigation.getProsecutorName().toLowerCase().contains(lowerCaseSearch)) ||
                (investigation.getProsecutionOffice() != null
                        && investigation.getProsecutionOffice().toLowerCase().contains(lowerCaseSearch)) ||
                (investigation.getCharges() != null
                        && investigation.getCharges().toLowerCase().contains(lowerCaseSearch))
                ||
                (investigation.getInvestigationResult() != null
                        && investigation.getInvestigationResult().toLowerCase().contains(lowerCaseSearch));
    }

    /**
     * The label counts the filtered list, not the full load. The view rebuild depends on
     * tableMode.
     */
    private void refreshCountAndView() {
        investigationCountLabel.setText("إجمالي التحقيقات: " + filteredInvestigations.size());
        if (tableMode) {
            showTableView();
        } else {
            showCardView();
        }
    }

    /**
     * Clears the container and rebuilds every card from scratch. Each build asks the repository
     * for that investigation's attachments, so the cost grows with the number of filtered
     * investigations.
     */
    private void showCardView() {
        investigationsContainer.getChildren().clear();
        if (filteredInvestigations.isEmpty()) {
            showPlaceholder(investigationsContainer, "لا توجد تحقيقات تطابق المعايير.");
        } else {
            for (ProsecutionInvestigation investigation : filteredInvestigations) {
                Node card = buildInvestigationCard(investigation);
                investigationsContainer.getChildren().add(card);
            }
        }
    }

    /**
     * Hands the table a fresh ObservableList copy. Later changes to filteredInvestigations reach
     * the table only when this method is called again.
     */
    private void showTableView() {
        if (investigationsTableView != null) {
            investigationsTableView.setItems(FXCollections.observableArrayList(filteredInvestigations));
        }
    }

    /**
     * Setting managed to false takes the hidden pane out of layout, so it occupies no space. The
     * newly shown view is refreshed from filteredInvestigations, since refreshCountAndView only
     * redraws the view that was active.
     */
    private void toggleViewMode() {
        tableMode = !tableMode;
        if (tableMode) {
            cardsView.setVisible(false);
            cardsView.setManaged(false);
            tableView.setVisible(true);
            tableView.setManaged(true);
            viewModeToggleButton.setText("عرض بطاقات");
            showTableView();
        } else {
            tableView.setVisible(false);
            tableView.setManaged(false);
            cardsView.setVisible(true);
            cardsView.setManaged(true);
            viewModeToggleButton.setText("عرض جدول");
            showCardView();
        }
    }

    /**
     * Assembles the card in order: header, separator, details grid, optional charges and
     * next-hearing box, optional result, optional attachments, then the action buttons. The
     * lawsuit is taken from the cache only.
     */
    private Node buildInvestigationCard(ProsecutionInvestigation investigation) {
        VBox cardContainer = new VBox(12);
        cardContainer.setStyle(cardStyle + "-fx-min-height: 180px;");
        cardContainer.setAlignment(Pos.TOP_RIGHT);
        cardContainer.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT); // Force LTR

        // Remove fixed heights to allow content fitting
        cardContainer.setMaxWidth(Double.MAX_VALUE);
        // -1 equals Region.USE_COMPUTED_SIZE for both the pref width and the max height, so the
        // card sizes to its content.
        cardContainer.setPrefWidth(-1);
        cardContainer.setMaxHeight(-1);
        cardContainer.setMinHeight(Region.USE_PREF_SIZE);
        cardContainer.setFillWidth(true);

        // These are layout constraints for the parent VBox. With Vgrow NEVER, cards keep their
        // natural height instead of stretching to fill spare space.
        VBox.setMargin(cardContainer, new Insets(5, 0, 15, 0));
        VBox.setVgrow(cardContainer, javafx.scene.layout.Priority.NEVER);

        // Header section with investigation details
        Lawsuit lawsuit = lawsuitCache.get(investigation.getCaseId());
        // A null lawsuit makes the header show the unlinked label and disables the card's
        // case-details button.
        HBox header = buildHeader(investigation, lawsuit);
        cardContainer.getChildren().add(header);

        // Separator
        cardContainer.getChildren().add(new Separator());

        // Main content grid
        VBox mainContent = buildDetailsGrid(investigation);
        cardContainer.getChildren().add(mainContent);

        // Charges section
        VBox chargesSection = buildChargesBox(investigation);
        // buildChargesBox always returns a box. It has children only when there are non-blank
        // charges or a next hearing date.
        if (chargesSection.getChildren().size() > 0) {
            cardContainer.getChildren().add(chargesSection);
        }

        // Investigation result section
        if (investigation.getInvestigationResult() != null && !investigation.getInvestigationResult().trim().isEmpty()) {
            // Only non-blank results get a section; whitespace-only text is treated as absent.
            VBox resultSection = buildResultBox(investigation.getInvestigationResult());
            cardContainer.getChildren().add(resultSection);
        }

        // Attachments section
        VBox attachmentsSection = buildAttachmentsBox(investigation);
        // null means there are no attachments or they failed to load; either way the card simply
        // has no attachments section.
        if (attachmentsSection != null) {
            cardContainer.getChildren().add(attachmentsSection);
        }

        // Footer with action buttons
        HBox footerButtons = buildActionButtons(investigation, lawsuit);
        footerButtons.setOnMouseClicked(event -> event.consume());
        cardContainer.getChildren().add(footerButtons);

        // Add hover effect
        attachHoverEffect(cardContainer);

        // Card-level click handler - opens lawsuit details
        cardContainer.setOnMouseClicked(event -> {
            // A single click anywhere on the card opens the linked lawsuit. Clicks inside the
            // attachments section or the footer buttons are consumed there and never reach this
            // handler.
            if (event.getClickCount() == 1) {
                openLawsuitDetailsSafely(investigation.getCaseId());
            }
        });

        return cardContainer;
    }

    /**
     * Builds the attachments box for an investigation card.
     * Loads the investigation's attachments from the database.
     * Returns null if there are no attachments or they cannot be loaded.
     */
    private VBox buildAttachmentsBox(ProsecutionInvestigation investigation) {
        // Queries attachments by entity type and investigation id on every card build. A
        // SQLException is logged and yields null, so the card is still shown.
        try {
            // Load attachments using the investigation's own ID
            List<com.example.demo.model.Attachment> atts =
                    caseRepository.getAttachmentsByEntity("INVESTIGATION", investigation.getId());
            // Both null and an empty list mean "no section".
            if (atts == null || atts.isEmpty()) {
                return null;
            }

            VBox section = new VBox(6);
            section.setAlignment(Pos.TOP_RIGHT);
            section.setMaxWidth(Double.MAX_VALUE);
            section.setStyle("-fx-background-color: -bg-main; -fx-background-radius: 8px; " +
                    "-fx-border-color: -border-default; -fx-border-width: 1px; " +
                    "-fx-border-radius: 8px; -fx-padding: 10px;");

            Label title = new Label("📎 مرفقات التحقيق (" + atts.size() + "):");
            title.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -secondary-color;");

            // Gaps of 8 pixels in both directions; attachment buttons wrap onto further lines when
            // the card is narrow.
            javafx.scene.layout.FlowPane attachmentsFlow = new javafx.scene.layout.FlowPane(8, 8);
            attachmentsFlow.setAlignment(Pos.TOP_RIGHT);
            attachmentsFlow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

            for (com.example.demo.model.Attachment att : atts) {
                Button btn = new Button(att.getFileName());
                String btnStyle = "-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;";
                String btnHover = "-fx-background-color: #bee3f8; -fx-text-fill: #2779bd; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;";
                btn.setStyle(btnStyle);
                btn.setOnMouseEntered(evt -> btn.setStyle(btnHover));
                btn.setOnMouseExited(evt -> btn.setStyle(btnStyle));
                btn.setOnAction(evt -> {
                    evt.consume();
                    // Prefers the attachment's in-memory source file and falls back to a File
                    // built from the stored path.
                    File target = att.getSourceFile() != null ? att.getSourceFile() : new File(att.getFilePath());
                    // The existence check runs on the application thread. A missing file produces
                    // a warning dialog and nothing is opened.
                    if (target.exists()) {
                        // The desktop open is wrapped in a BackgroundTask runnable named after the
                        // file. On failure the error is logged, and the dialog is posted with
                        // Platform.runLater so it appears on the JavaFX application thread
                        // whichever thread runs the task.
                        com.example.demo.utilities.BackgroundTask.ofRunnable(() -> {
                            try {
                                Desktop.getDesktop().open(target);
                            } catch (Exception ex) {
                                logger.error("Error opening investigation attachment: " + target.getName() + " - " + ex.getMessage());
                                javafx.application.Platform.runLater(() -> Dialogs.showError("خطأ في فتح الملف",
                                        "تعذّر فتح الملف: " + ex.getMessage()));
                            }
                        }).setName("فتح مرفق التحقيق: " + target.getName()).run();
                    } else {
                        Dialogs.showWarning("الملف غير موجود",
                                "ملف المرفق غير موجود في المسار المخصص أو تم حذفه.");
                    }
                });
                attachmentsFlow.getChildren().add(btn);
            }

            section.getChildren().addAll(title, attachmentsFlow);
            // Consuming mouse clicks on the section stops them from bubbling up to the card's
            // handler, which would otherwise also open the lawsuit.
            EventHandler<javafx.scene.input.MouseEvent> stopPropagation = event -> event.consume();
            section.setOnMouseClicked(stopPropagation);
            return section;
        } catch (SQLException e) {
            logger.error("Failed to load attachments for investigation: " + investigation.getId() + " - " + e.getMessage());
            return null;
        }
    }

    /**
     * A linked case gets case number and year, court and a stage badge; an unlinked one gets a
     * single warning label. The investigation id sits in a separate box beside it.
     */
    private HBox buildHeader(ProsecutionInvestigation investigation, Lawsuit lawsuit) {
        HBox header = new HBox(15);
        header.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        header.setMaxWidth(Double.MAX_VALUE);

        // Case info
        VBox infoBox = new VBox(3);
        infoBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        header.setAlignment(Pos.CENTER_RIGHT);

        if (lawsuit != null) {
            String caseNumber = valueOrDefault(lawsuit.getCaseNumber(), "غير محدد");
            // Year 2019 gives "15/2019"; a null or zero year leaves only the case number, with no
            // trailing slash.
            String caseYear = (lawsuit.getCaseYear() != null && lawsuit.getCaseYear() != 0)
                    ? String.valueOf(lawsuit.getCaseYear())
                    : "";

            String caseInfo = "القضية: " + (caseYear.isEmpty() ? caseNumber : caseNumber + "/" + caseYear);
            Label caseLabel = createStyledLabel(caseInfo,
                    "-fx-font-weight: bold; -fx-font-size: 20px; -fx-text-fill: -text-primary;");

            Label courtLabel = createStyledLabel(
                    "المحكمة: " + valueOrDefault(lawsuit.getCourtName(), "غير محددة"),
                    "-fx-font-size: 16px; -fx-text-fill: -text-secondary;");

            Label stageBadge = new Label(getStageName(investigation.getStageId()));
            stageBadge.setStyle(stageBadgeStyle);

            infoBox.getChildren().addAll(caseLabel, courtLabel, stageBadge);
        } else {
            Label notLinked = createStyledLabel("غير مرتبط بقضية",
                    "-fx-font-style: italic; -fx-text-fill: -status-danger-strong; -fx-font-weight: bold; -fx-font-size: 16px;");
            infoBox.getChildren().add(notLinked);
        }

        // Investigation ID
        VBox idBox = new VBox(3);
        idBox.setAlignment(Pos.TOP_RIGHT);
        idBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        Label idLabel = createStyledLabel("معرف التحقيق: #" + investigation.getId(),
                "-fx-font-size: 14px; -fx-text-fill: -text-muted; -fx-font-style: italic;");
        idBox.getChildren().add(idLabel);

        // The info box takes all spare width, which pushes the id box to the far edge of the
        // header.
        HBox.setHgrow(infoBox, javafx.scene.layout.Priority.ALWAYS);
        header.getChildren().addAll(infoBox, idBox);
        return header;
    }

    /**
     * Lays out six fields in two columns, three rows: row 0 holds local number and unit, row 1
     * date and status, row 2 prosecutor and office.
     */
    private VBox buildDetailsGrid(ProsecutionInvestigation investigation) {
        VBox container = new VBox(8);
        container.setAlignment(Pos.TOP_RIGHT);
        container.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        container.setMaxWidth(Double.MAX_VALUE);

        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(8);
        grid.setMaxWidth(Double.MAX_VALUE);
        grid.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        grid.setAlignment(Pos.TOP_RIGHT);

        int row = 0;
        addGridRow(grid, "الرقم المحلي:",
                valueOrDefault(investigation.getInvestigationNumber(), "غير محدد"), 0, row);
        // Post-increment: this call uses the current row and then advances it, so the next pair
        // starts on a new row.
        addGridRow(grid, "رقم الحصر:",
                valueOrDefault(investigation.getProsecutionCentralNumber(), "غير محدد"), 1, row++);

        addGridRow(grid, "تاريخ التحقيق:",
                investigation.getInvestigationDate() != null
                        ? com.example.demo.utilities.DateFormatter.getInstance()
                                .format(investigation.getInvestigationDate())
                        : "غير محدد",
                0, row);
        addGridRow(grid, "الحالة:",
                valueOrDefault(investigation.getInvestigationStatus(), "غير محدد"), 1, row++);

        addGridRow(grid, "وكيل النيابة:",
                valueOrDefault(investigation.getProsecutorName(), "غير محدد"), 0, row);
        addGridRow(grid, "مكتب النيابة:",
                valueOrDefault(investigation.getProsecutionOffice(), "غير محدد"), 1, row++);

        container.getChildren().add(grid);
        return container;
    }

    /**
     * May return an empty box. buildInvestigationCard checks its child count before adding it.
     */
    private VBox buildChargesBox(ProsecutionInvestigation investigation) {
        VBox container = new VBox(8);
        container.setMaxWidth(Double.MAX_VALUE);
        container.setAlignment(Pos.TOP_RIGHT);
        container.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);

        if (investigation.getCharges() != null && !investigation.getCharges().trim().isEmpty()) {
            VBox chargesBox = buildColoredInfoBox(
                    "التهم الموجهة:",
                    investigation.getCharges(),
                    "-status-warning-bg",
                    "-status-warning-strong");
            chargesBox.setMaxWidth(Double.MAX_VALUE);
            chargesBox.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
            chargesBox.setAlignment(Pos.TOP_RIGHT);
            container.getChildren().add(chargesBox);
        }

        // The next hearing is shown whenever a date is set, independently of the charges text.
        if (investigation.getNextHearingDate() != null) {
            Label nextHearingLabel = createStyledLabel(
                    "الجلسة القادمة: " + com.example.demo.utilities.DateFormatter.getInstance()
                            .format(investigation.getNextHearingDate()),
                    "-fx-font-size: 17px; -fx-text-fill: #e67e22; -fx-font-weight: bold;");
            container.getChildren().add(nextHearingLabel);
        }

        return container;
    }

    /**
     * Called only with non-blank text. Both labels wrap and are right-aligned for Arabic content.
     */
    private VBox buildResultBox(String theResult) {
        VBox resultContainer = new VBox(6);
        resultContainer.setAlignment(Pos.TOP_RIGHT);
        resultContainer.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        resultContainer.setMaxWidth(Double.MAX_VALUE);

        String resultBoxStyle = "-fx-background-color: -status-success-bg; " +
                "-fx-background-radius: 6px; -fx-border-color: -status-success-strong; -fx-border-width: 1px; " +
                "-fx-border-radius: 6px; -fx-padding: 10px;";
        resultContainer.setStyle(resultBoxStyle);

        Label title = new Label("نتيجة التحقيق:");
        title.setStyle("-fx-font-size: 17px; -fx-font-weight: bold; -fx-text-fill: -status-success-strong;");
        title.setMaxWidth(Double.MAX_VALUE);
        title.setWrapText(true);
        title.setAlignment(Pos.CENTER_RIGHT);
        title.setTextAlignment(TextAlignment.RIGHT);

        Label content = new Label(theResult);
        content.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-primary; -fx-wrap-text: true; -fx-font-weight: 400;");
        content.setMaxWidth(Double.MAX_VALUE);
        content.setWrapText(true);
        content.setAlignment(Pos.CENTER_RIGHT);
        content.setTextAlignment(TextAlignment.RIGHT);

        resultContainer.getChildren().addAll(title, content);
        return resultContainer;
    }

    /**
     * bgColor and borderColor are inserted straight into the CSS, so looked-up color names work
     * here. The border color is also used as the title's text color.
     */
    private VBox buildColoredInfoBox(String title, String content, String bgColor, String borderColor) {
        VBox infoBox = new VBox(6);
        infoBox.setAlignment(Pos.TOP_RIGHT);
        infoBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        infoBox.setMaxWidth(Double.MAX_VALUE);

        String boxStyle = "-fx-background-color: " + bgColor + "; " +
                "-fx-background-radius: 6px; -fx-border-color: " + borderColor + "; -fx-border-width: 1px; " +
                "-fx-border-radius: 6px; -fx-padding: 10px;";
        infoBox.setStyle(boxStyle);

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-size: 17px; -fx-font-weight: bold; -fx-text-fill: " + borderColor + ";");
        titleLabel.setAlignment(Pos.CENTER_RIGHT);
        titleLabel.setTextAlignment(TextAlignment.RIGHT);

        Label contentLabel = new Label(content);
        contentLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-primary; -fx-wrap-text: true; -fx-font-weight: 400;");
        contentLabel.setAlignment(Pos.CENTER_RIGHT);
        contentLabel.setTextAlignment(TextAlignment.RIGHT);

        infoBox.getChildren().addAll(titleLabel, contentLabel);
        return infoBox;
    }

    private HBox buildActionButtons(ProsecutionInvestigation investigation, Lawsuit lawsuit) {
        HBox actions = new HBox(10);
        actions.setAlignment(Pos.CENTER_LEFT);
        actions.setPadding(new Insets(10, 0, 0, 0));
        actions.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);

        Button btnViewCase = new Button("تفاصيل القضية");
        btnViewCase.setStyle(
                "-fx-background-color: #3498db; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 6 12; -fx-background-radius: 4;");
        Button btnViewInvestigation = new Button("تفاصيل التحقيق");
        btnViewInvestigation.setStyle(
                "-fx-background-color: #6c757d; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 6 12; -fx-background-radius: 4;");
        Button btnEdit = new Button("تعديل");
        btnEdit.setStyle(
                "-fx-background-color: #2ecc71; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 6 12; -fx-background-radius: 4;");
        Button btnDelete = new Button("حذف");
        btnDelete.setStyle(
                "-fx-background-color: #e74c3c; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 6 12; -fx-background-radius: 4;");
        btnViewCase.setOnAction(e -> openLawsuitDetailsSafely(investigation.getCaseId()));
        btnViewInvestigation.setOnAction(e -> showInvestigationDetails(investigation));
        btnEdit.setOnAction(e -> editInvestigation(investigation));
        btnDelete.setOnAction(e -> confirmDelete(investigation));
        // Only the case button depends on the cached lawsuit. Edit stays enabled, because
        // editInvestigation re-reads the lawsuit from the repository and reports a missing link
        // itself.
        btnViewCase.setDisable(lawsuit == null);
        actions.getChildren().addAll(btnViewCase, btnViewInvestigation, btnEdit, btnDelete);
        return actions;
    }

    private void attachHoverEffect(VBox card) {
        // Snapshots the style at attach time, so it must run after the card's last setStyle.
        // Entering appends hover properties; leaving restores the exact saved string and discards
        // any inline style set in between.
        final String originalStyle = card.getStyle();
        card.setOnMouseEntered(e -> card
                .setStyle(originalStyle + " -fx-background-color: -bg-hover; -fx-effect: -shadow-md;"));
        card.setOnMouseExited(e -> card.setStyle(originalStyle));
    }

    private void addGridRow(GridPane grid, String labelText, String valueText, int col, int row) {
        HBox labelValueBox = new HBox(8);
        labelValueBox.setAlignment(Pos.CENTER_RIGHT);
        labelValueBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        labelValueBox.setMaxWidth(200);

        Label label = new Label(labelText);
        label.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: -text-secondary;");
        label.setAlignment(Pos.CENTER_RIGHT);
        label.setTextAlignment(TextAlignment.RIGHT);
        label.setMinWidth(80);

        // The value is defaulted again here, so callers may pass null. The label keeps at least 80
        // pixels, the value wraps within 120, and the pair is capped at 200 pixels.
        Label value = new Label(valueOrDefault(valueText, "غير محدد"));
        value.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-primary; -fx-wrap-text: true;");
        value.setWrapText(true);
        value.setMaxWidth(120);
        value.setAlignment(Pos.CENTER_RIGHT);
        value.setTextAlignment(TextAlignment.RIGHT);
        HBox.setHgrow(value, Priority.ALWAYS);

        labelValueBox.getChildren().addAll(label, value);
        grid.add(labelValueBox, col, row);
    }

    @FXML
    private void handleAddInvestigation(ActionEvent event) {
        // Cancelling the picker does nothing. A null investigation with a row index of -1 selects
        // the add branch in the form listener.
        Optional<Lawsuit> selected = pickLawsuit();
        selected.ifPresent(lawsuit -> openInvestigationForm(lawsuit, null, -1));
    }

    final void editInvestigation(ProsecutionInvestigation investigationToEdit) {
        try {
            // Fetches the lawsuit from the repository rather than the cache. When none is found,
            // an error alert is shown and no form opens.
            Lawsuit lawsuit = caseRepository.getLawsuitById(investigationToEdit.getCaseId());
            if (lawsuit == null) {
                showErrorAlert("خطأ", "لا يمكن تعديل تحقيق غير مرتبط بقضية.");
                return;
            }
            // Finds the edited investigation's position in filteredInvestigations by id, or -1 if
            // it is not there. openInvestigationForm uses this index to choose between update and
            // add.
            int rowIndex = -1;
            for (int i = 0; i < filteredInvestigations.size(); i++) {
                if (filteredInvestigations.get(i).getId() == investigationToEdit.getId()) {
                    rowIndex = i;
                    break;
                }
            }
            openInvestigationForm(lawsuit, investigationToEdit, rowIndex);
        } catch (SQLException e) {
            showErrorAlert("خطأ", "فشل في جلب بيانات القضية للتحقيق: " + e.getMessage());
        }
    }

    final void confirmDelete(ProsecutionInvestigation investigationToDelete) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تأكيد الحذف");
        alert.setHeaderText("حذف التحقيق رقم: " + investigationToDelete.getInvestigationNumber());
        alert.setContentText("هل أنت متأكد من رغبتك في حذف هذا التحقيق؟ لا يمكن التراجع عن هذا الإجراء.");
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // showAndWait blocks until the dialog closes. Only OK deletes; Cancel or closing the
        // window leaves everything unchanged.
        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                try {
                    // After a successful delete, the success alert is queued and the whole list
                    // reloads from the repository.
                    caseRepository.deleteProsecutionInvestigation(investigationToDelete.getId());
                    showInfoAlert("نجاح", "تم حذف التحقيق بنجاح.");
                    loadInvestigations();
                } catch (SQLException e) {
                    showErrorAlert("خطأ في قاعدة البيانات", "فشل حذف التحقيق: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Loads the form FXML, passes the lawsuit id and, when editing, the investigation, then shows
     * it as an application-modal window. The repository write happens in this class's listener,
     * not in the form. showAndWait blocks until the form window closes.
     */
    private void openInvestigationForm(Lawsuit lawsuit, ProsecutionInvestigation investigation, int rowIndex) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));
            Parent formRoot = loader.load();
            AddProsecutionInvestigationFormController controller = loader.getController();

            controller.setLawsuitId(lawsuit.getId());
            if (investigation != null) {
                controller.setInvestigation(investigation);
            }

            Stage formStage = new Stage();
            formStage.initModality(Modality.APPLICATION_MODAL);
            // The owner is set only when the add button is attached to a scene; otherwise the form
            // opens without an owner window.
            if (addInvestigationButton != null && addInvestigationButton.getScene() != null) {
                formStage.initOwner(addInvestigationButton.getScene().getWindow());
            }
            formStage.setTitle(investigation == null ? "إضافة تحقيق نيابة جديد" : "تعديل تحقيق النيابة");
            formStage.setScene(new Scene(formRoot));
            formStage.getScene().getStylesheets().add(getClass().getResource("/com/example/demo/css/domain/investigations.css").toExternalForm());
            controller.setListener(new AddProsecutionInvestigationFormController.ProsecutionInvestigationListener() {
                // Updates when an investigation was passed in; every other case adds
                // savedInvestigation as a new record. A successful save triggers a full reload.
                @Override
                public void onSaved(ProsecutionInvestigation savedInvestigation) {
                    try {
                        if (investigation != null) {
                            caseRepository.updateProsecutionInvestigation(savedInvestigation);
                            showInfoAlert("نجاح", "تم تحديث بيانات التحقيق بنجاح.");
                        } else {
                            caseRepository.addProsecutionInvestigation(savedInvestigation);
                            showInfoAlert("نجاح", "تمت إضافة التحقيق الجديد بنجاح.");
                        }
                        loadInvestigations();
                        // The form closes only after a successful save; on failure it stays open
                        // and the user sees the queued error alert.
                        formStage.close();
                    } catch (SQLException e) {
                        logger.error("Failed to save prosecution investigation", e);
                        showErrorAlert("خطأ في قاعدة البيانات",
                                (investigation != null ? "فشل تحديث التحقيق: " : "فشل إضافة التحقيق: ") + e.getMessage());
                    }
                }

                // Cancel closes the form without writing anything.
                @Override
                public void onCancelled() {
                    formStage.close();
                }
            });
            formStage.showAndWait();
        } catch (IOException e) {
            logger.error("فشل في تحميل نموذج تحقيق النيابة.", e);
            showErrorAlert("خطأ فادح", "لا يمكن تحميل نموذج تحقيق النيابة: " + e.getMessage());
        }
    }

    /**
     * Ids of zero or below mean no linked lawsuit and produce an error alert. Any exception raised
     * while opening the details screen, runtime ones included, is caught and shown as an alert.
     */
    private void openLawsuitDetailsSafely(int caseId) {
        if (caseId <= 0) {
            showErrorAlert("خطأ", "التحقيق غير مرتبط بقضية لعرض تفاصيلها.");
            return;
        }

        try {
            openLawsuitDetails(caseId);
        } catch (Exception ex) {
            showErrorAlert("خطأ في النظام", "لا يمكن فتح شاشة تفاصيل القضية: " + ex.getMessage());
        }
    }

    private void openLawsuitDetails(int caseId) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent detailsRoot = loader.load();

            LawsuitDetailsController controller = loader.getController();

            // Both callbacks look up the details window through detailsRoot's scene when they run,
            // then close it. Back and edit behave identically here.
            controller.setOnBackCallback(() -> {
                Stage currentStage = (Stage) detailsRoot.getScene().getWindow();
                currentStage.close();
            });

            controller.setOnEditCallback(() -> {
                Stage currentStage = (Stage) detailsRoot.getScene().getWindow();
                currentStage.close();
            });

            // The details are loaded into the controller before the stage exists, so the window
            // opens already filled.
            controller.loadLawsuitDetails(caseId);

            Stage detailsStage = new Stage();
            detailsStage.initModality(Modality.APPLICATION_MODAL);
            // The owner comes from the card container's scene, which requires that container to be
            // attached to a window.
            detailsStage.initOwner(investigationsContainer.getScene().getWindow());
            detailsStage.setTitle("تفاصيل القضية");
            Scene scene = new Scene(detailsRoot);
            detailsStage.setScene(scene);
            detailsStage.setMaximized(true);
            // show() does not block. The window is modal and maximized, and the list is not
            // reloaded when it closes.
            detailsStage.show();

        } catch (IOException e) {
            showErrorAlert("خطأ في النظام", "لا يمكن فتح شاشة تفاصيل القضية: " + e.getMessage());
        }
    }

    /**
     * Modal lawsuit picker that pages through results 50 at a time. It returns the chosen lawsuit,
     * or an empty Optional when cancelled or closed.
     */
    private Optional<Lawsuit> pickLawsuit() {
        Dialog<Lawsuit> dlg = new Dialog<>();
        dlg.setTitle("اختيار القضية");
        dlg.setHeaderText("الرجاء تحديد القضية لربط التحقيق بها.");
        dlg.initModality(Modality.WINDOW_MODAL);
        dlg.initOwner(addInvestigationButton.getScene().getWindow());
        dlg.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        dlg.getDialogPane().setPrefWidth(600);
        dlg.getDialogPane().setPrefHeight(500);

        ButtonType selectButtonType = new ButtonType("اختيار", ButtonBar.ButtonData.OK_DONE);
        dlg.getDialogPane().getButtonTypes().addAll(selectButtonType, ButtonType.CANCEL);

        VBox dialogContent = new VBox(10);
        dialogContent.setPadding(new Insets(20));
        dialogContent.setFillWidth(true);

        // This local field hides the controller's searchField of the same name. It only searches
        // when Enter fires its onAction, not on every keystroke.
        TextField searchField = new TextField();
        searchField.setPromptText("ابحث عن قضية (رقم القضية، السنة، اسم الموكل، المحكمة)...");
        searchField.setMaxWidth(Double.MAX_VALUE);
        searchField.setStyle("-fx-font-size: 14px;");

        ListView<Lawsuit> lawsuitList = new ListView<>();
        lawsuitList.setPrefHeight(300);
        lawsuitList.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(lawsuitList, Priority.ALWAYS);

        // Paging state lives in single-element arrays because lambdas may capture only effectively
        // final locals, yet these values change between calls.
        final int PAGE_SIZE = 50;
        final int[] currentPage = { 0 };
        final boolean[] hasMore = { true };
        final String[] currentQuery = { "" };
        final javafx.beans.property.BooleanProperty hasMoreVisible = new javafx.beans.property.SimpleBooleanProperty(true);

        List<Lawsuit> allLoadedLawsuits = new ArrayList<>();

        lawsuitList.setCellFactory(param -> new InvestigationLawsuitCell(this));

        // Fetches page currentPage starting at page × 50, so page 2 starts at row 100. An empty
        // query pages through all lawsuits; otherwise searchLawsuits applies the query. A null or
        // empty page, or one shorter than 50, ends paging.
        Runnable loadMore = () -> {
            try {
                int start = currentPage[0] * PAGE_SIZE;
                List<Lawsuit> pageResults;

                if (currentQuery[0].isEmpty()) {
                    pageResults = caseRepository.getLawsuitsPage(start, PAGE_SIZE);
                } else {
                    pageResults = caseRepository.searchLawsuits(currentQuery[0], start, PAGE_SIZE);
                }

                if (pageResults == null || pageResults.isEmpty()) {
                    hasMore[0] = false;
                } else {
                    allLoadedLawsuits.addAll(pageResults);
                    lawsuitList.getItems().addAll(pageResults);

                    if (pageResults.size() < PAGE_SIZE) {
                        hasMore[0] = false;
                    }
                }
            } catch (SQLException e) {
                // A load failure leaves the list as it was and queues an error alert.
                javafx.application.Platform.runLater(() -> {
                    showErrorAlert("خطأ قاعدة البيانات", "فشل تحميل قائمة القضايا: " + e.getMessage());
                });
            }
            hasMoreVisible.set(hasMore[0]);
        };

        // The first page is loaded synchronously before the dialog appears.
        loadMore.run();

        lawsuitList.setOnScroll(scrollEvent -> {
            if (scrollEvent.getDeltaY() < 0) {
                double scrollPosition = lawsuitList.getItems().size() > 0
                        ? (double) (lawsuitList.getItems().size() - 5) / lawsuitList.getItems().size()
                        : 0;

                // On a downward wheel scroll, the next page is fetched once the loaded count
                // reaches (page + 1) × 50 − 10. With page 0 and 50 items, 50 ≥ 40 loads page 1. At
                // page 1 with 100 items, 100 ≥ 90 loads page 2. If page 1 returned only 20 items,
                // hasMore is false and scrolling stops loading.
                if (hasMore[0] && lawsuitList.getItems().size() > 0 &&
                        lawsuitList.getItems().size() - 1 > 0 &&
                        lawsuitList.getItems().size() >= (currentPage[0] + 1) * PAGE_SIZE - 10) {
                    currentPage[0]++;
                    loadMore.run();
                }
            }
        });

        // Enter restarts everything: a new trimmed query, page 0, paging re-enabled and cleared
        // lists. Blank text returns to unfiltered paging.
        searchField.setOnAction(e -> {
            currentQuery[0] = searchField.getText().trim();
            currentPage[0] = 0;
            hasMore[0] = true;
            allLoadedLawsuits.clear();
            lawsuitList.getItems().clear();
            loadMore.run();
        });

        Label instructionLabel = new Label("اضغط مرتين على القضية لاختيارها، أو اختر واضغط 'اختيار'");
        instructionLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d; -fx-font-style: italic;");

        Button loadMoreButton = new Button("تحميل المزيد");
        loadMoreButton.setStyle("-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-size: 14px;");
        loadMoreButton.setMaxWidth(Double.MAX_VALUE);
        // Loads the next page only while hasMore is true.
        loadMoreButton.setOnAction(e -> {
            if (hasMore[0]) {
                currentPage[0]++;
                loadMore.run();
            }
        });
        loadMoreButton.visibleProperty().bind(hasMoreVisible);

        dialogContent.getChildren().addAll(
                new Label("ابحث عن القضية:"),
                searchField,
                new Label("القضايا المتاحة:"),
                lawsuitList,
                loadMoreButton,
                instructionLabel);

        dlg.getDialogPane().setContent(dialogContent);

        // The select button stays disabled while nothing is selected, so the converter never
        // returns a missing selection through that button.
        javafx.scene.Node okButton = dlg.getDialogPane().lookupButton(selectButtonType);
        okButton.disableProperty().bind(Bindings.isNull(lawsuitList.getSelectionModel().selectedItemProperty()));

        lawsuitList.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2 && lawsuitList.getSelectionModel().getSelectedItem() != null) {
                dlg.setResult(lawsuitList.getSelectionModel().getSelectedItem());
                dlg.close();
            }
        });

        // The select button returns the selected lawsuit. Cancel returns null, which showAndWait
        // delivers as an empty Optional.
        dlg.setResultConverter(btn -> {
            if (btn == selectButtonType) {
                return lawsuitList.getSelectionModel().getSelectedItem();
            }
            return null;
        });

        return dlg.showAndWait();
    }

    /**
     * Returns the first client linked to the lawsuit, or null when there is none or the query
     * fails.
     */
    final com.example.demo.model.Client fetchClientForLawsuit(int caseId) {
        try {
            List<com.example.demo.model.Client> clients = caseRepository.getClientsByLawsuitId(caseId);
            return (clients != null && !clients.isEmpty()) ? clients.get(0) : null;
        } catch (SQLException e) {
            logger.error("Error fetching client for lawsuit " + caseId + ": " + e.getMessage());
            return null;
        }
    }

    private Label createStyledLabel(String text, String style) {
        Label label = new Label(text);
        label.setStyle(style);
        label.setTextAlignment(TextAlignment.RIGHT);
        label.setAlignment(Pos.CENTER_RIGHT);
        label.setWrapText(true);
        label.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        return label;
    }

    /**
     * Whitespace-only text counts as missing. A non-blank value is returned untrimmed, so "  A "
     * stays "  A ".
     */
    final String valueOrDefault(String value, String defaultValue) {
        return value != null && !value.trim().isEmpty() ? value : defaultValue;
    }

    /**
     * Runs later on the application thread, after any clear the caller made. The CENTER alignment
     * set on a VBox remains after the placeholder is replaced.
     */
    private void showPlaceholder(javafx.scene.layout.Pane container, String message) {
        javafx.application.Platform.runLater(() -> {
            container.getChildren().clear();
            Label placeholder = new Label(message);
            placeholder.setStyle("-fx-font-size: 14px; -fx-text-fill: #6c757d; -fx-padding: 20px;");
            placeholder.setTextAlignment(TextAlignment.CENTER);
            placeholder.setMaxWidth(Double.MAX_VALUE);
            if (container instanceof VBox) {
                ((VBox) container).setAlignment(Pos.CENTER);
            }
            container.getChildren().add(placeholder);
        });
    }

    private void showInfoAlert(String title, String msg) {
        showAlert(Alert.AlertType.INFORMATION, title, msg);
    }

    private void showErrorAlert(String title, String msg) {
        showAlert(Alert.AlertType.ERROR, title, msg);
    }

    /**
     * Queued with runLater, so this returns immediately and the caller continues, for example
     * reloading the list while a success alert is still pending.
     */
    private void showAlert(Alert.AlertType type, String title, String msg) {
        javafx.application.Platform.runLater(() -> {
            Alert a = new Alert(type);
            a.setTitle(title);
            a.setHeaderText(null);
            a.setContentText(msg);
            a.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            a.showAndWait();
        });
    }

    /**
     * A null investigation gets an error alert. Otherwise a modal dialog blocks until closed, and
     * the info log line is written only after it closes.
     */
    final void showInvestigationDetails(ProsecutionInvestigation investigation) {
        if (investigation == null) {
            showErrorAlert("خطأ", "لا يمكن عرض تفاصيل تحقيق غير محدد.");
            return;
        }

        try {
            Dialog<Void> detailsDialog = new Dialog<>();
            detailsDialog.setTitle("تفاصيل التحقيق رقم: " + investigation.getInvestigationNumber());
            detailsDialog.setHeaderText("معلومات شاملة عن التحقيق");
            detailsDialog.initModality(Modality.APPLICATION_MODAL);
            detailsDialog.initOwner(investigationsContainer.getScene().getWindow());

            detailsDialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            detailsDialog.getDialogPane().setMinWidth(800);
            detailsDialog.getDialogPane().setMinHeight(600);
            detailsDialog.getDialogPane().setPrefWidth(1000);
            detailsDialog.getDialogPane().setPrefHeight(700);

            ButtonType closeButtonType = new ButtonType("إغلاق", ButtonBar.ButtonData.OK_DONE);
            detailsDialog.getDialogPane().getButtonTypes().add(closeButtonType);

            VBox mainContainer = buildDetailsContent(investigation);

            ScrollPane scrollPane = new ScrollPane(mainContainer);
            scrollPane.setFitToWidth(true);
            scrollPane.setStyle("-fx-background-color: transparent;");
            detailsDialog.getDialogPane().setContent(scrollPane);

            // Any exception while building or showing the dialog is logged, alerted and printed.
            detailsDialog.showAndWait();

            logger.info("Investigation details dialog opened for investigation ID: " + investigation.getId());

        } catch (Exception e) {
            logger.error("Error opening investigation details dialog: " + e.getMessage());
            showErrorAlert("خطأ في النظام", "فشل في فتح نافذة تفاصيل التحقيق: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private VBox buildDetailsContent(ProsecutionInvestigation investigation) {
        VBox container = new VBox(20);
        container.setAlignment(Pos.TOP_RIGHT);
        container.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        container.setPadding(new Insets(20));
        container.setStyle("-fx-background-color: #f8f9fa;");

        Label titleLabel = new Label("تفاصيل التحقيق رقم: " + investigation.getInvestigationNumber());
        titleLabel.setStyle(
                "-fx-font-size: 24px; -fx-font-weight: bold; -fx-text-fill: #2c3e50; -fx-padding: 0 0 20 0;");
        container.getChildren().add(titleLabel);

        // The case section comes from the cache only; an uncached lawsuit simply omits it.
        Lawsuit lawsuit = lawsuitCache.get(investigation.getCaseId());
        if (lawsuit != null) {
            VBox caseSection = buildSection("معلومات القضية المرتبطة", buildLawsuitInfo(lawsuit));
            container.getChildren().add(caseSection);
        }

        VBox investigationSection = buildSection("معلومات التحقيق", buildInvestigationInfo(investigation));
        container.getChildren().add(investigationSection);

        // && binds tighter than ||, so each field's null and blank checks group together. The
        // section appears when either field has text.
        if (investigation.getCharges() != null && !investigation.getCharges().trim().isEmpty() ||
                investigation.getInvestigationResult() != null && !investigation.getInvestigationResult().trim().isEmpty()) {
            VBox chargesResultSection = buildSection("التهم ونتائج التحقيق", buildChargesAndResultSection(investigation));
            container.getChildren().add(chargesResultSection);
        }

        // The footer buttons sit inside the scrolling content, so they scroll with the sections
        // rather than staying pinned.
        HBox buttonsBar = buildFooterButtons(investigation, lawsuit);
        container.getChildren().add(buttonsBar);

        return container;
    }

    private VBox buildSection(String title, Node content) {
        VBox section = new VBox(15);
        section.setStyle("-fx-background-color: -bg-card; -fx-background-radius: 6px; " +
                "-fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 6px; " +
                "-fx-padding: 15px; -fx-effect: -shadow-sm;");
        section.setAlignment(Pos.TOP_RIGHT);
        section.setMaxWidth(Double.MAX_VALUE);

        Label sectionTitle = new Label(title);
        sectionTitle.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: -text-primary;");
        section.getChildren().addAll(sectionTitle, content);

        return section;
    }

    /**
     * One label/value pair per row, in columns 0 and 1 via addRow.
     */
    private GridPane buildLawsuitInfo(Lawsuit lawsuit) {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(15);
        grid.setAlignment(Pos.TOP_RIGHT);
        grid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        int row = 0;
        addRow(grid, "رقم القضية:", lawsuit.getCaseNumber() +
                (lawsuit.getCaseYear() != null && lawsuit.getCaseYear() != 0 ? "/" + lawsuit.getCaseYear() : ""), 0, row++);
        addRow(grid, "المحكمة:", valueOrDefault(lawsuit.getCourtName(), "غير محددة"), 0, row++);
        addRow(grid, "نوع الدعوى:", valueOrDefault(lawsuit.getCaseType(), "غير محدد"), 0, row++);

        return grid;
    }

    private GridPane buildInvestigationInfo(ProsecutionInvestigation investigation) {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(15);
        grid.setAlignment(Pos.TOP_RIGHT);
        grid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        int i = 0;
        // Java evaluates arguments left to right, so labelRow receives i and valueRow receives the
        // same i before it increments. The first pair lands on row 0 and the second on row 1.
        addLabeledPair(grid, "معرف التحقيق:", "#" + investigation.getId(), 0, i, 1, i++);
        addLabeledPair(grid, "الرقم المحلي:", valueOrDefault(investigation.getInvestigationNumber(), "غير محدد"), 0, i,
                1, i++);
        addLabeledPair(grid, "رقم الحصر:", valueOrDefault(investigation.getProsecutionCentralNumber(), "غير محدد"), 0, i, 1,
                i++);
        addLabeledPair(grid, "تاريخ التحقيق:", investigation.getInvestigationDate() != null
                ? com.example.demo.utilities.DateFormatter.getInstance().format(investigation.getInvestigationDate())
                : "غير محدد", 0, i, 1, i++);
        addLabeledPair(grid, "وكيل النيابة:", valueOrDefault(investigation.getProsecutorName(), "غير محدد"), 0, i, 1,
                i++);
        addLabeledPair(grid, "مكتب النيابة:", valueOrDefault(investigation.getProsecutionOffice(), "غير محدد"), 0, i, 1,
                i++);
        addLabeledPair(grid, "حالة التحقيق:", valueOrDefault(investigation.getInvestigationStatus(), "غير محدد"), 0, i,
                1, i++);

        // The next-hearing row is added only when a date is set, as the last row.
        if (investigation.getNextHearingDate() != null) {
            addLabeledPair(grid, "الجلسة القادمة:",
                    com.example.demo.utilities.DateFormatter.getInstance()
                            .format(investigation.getNextHearingDate()),
                    0, i, 1, i++);
        }

        return grid;
    }

    /**
     * Each present block takes two rows: its label, then a read-only text area spanning both
     * columns. When there are no charges, the result block starts at row 0.
     */
    private GridPane buildChargesAndResultSection(ProsecutionInvestigation investigation) {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(15);
        grid.setAlignment(Pos.TOP_RIGHT);
        grid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        int row = 0;

        if (investigation.getCharges() != null && !investigation.getCharges().trim().isEmpty()) {
            Label chargesLabel = new Label("التهم الموجهة:");
            chargesLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: -text-secondary;");

            TextArea chargesTextArea = new TextArea(investigation.getCharges());
            chargesTextArea.setEditable(false);
            chargesTextArea.setWrapText(true);
            chargesTextArea.setPrefRowCount(3);
            chargesTextArea.setStyle("-fx-font-size: 14px; -fx-background-color: #fff3e0; -fx-border-color: #ff9800;");

            grid.add(chargesLabel, 0, row);
            grid.add(chargesTextArea, 0, row + 1);
            GridPane.setColumnSpan(chargesTextArea, 2);
            row += 2;
        }

        if (investigation.getInvestigationResult() != null && !investigation.getInvestigationResult().trim().isEmpty()) {
            Label resultLabel = new Label("نتيجة التحقيق:");
            resultLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: -text-secondary;");

            TextArea resultTextArea = new TextArea(investigation.getInvestigationResult());
            resultTextArea.setEditable(false);
            resultTextArea.setWrapText(true);
            resultTextArea.setPrefRowCount(4);
            resultTextArea.setStyle("-fx-font-size: 14px; -fx-background-color: #e8f5e8; -fx-border-color: #4caf50;");

            grid.add(resultLabel, 0, row);
            grid.add(resultTextArea, 0, row + 1);
            GridPane.setColumnSpan(resultTextArea, 2);
            row += 2;
        }

        return grid;
    }

    private HBox buildFooterButtons(ProsecutionInvestigation investigation, Lawsuit lawsuit) {
        HBox footer = new HBox(15);
        footer.setAlignment(Pos.CENTER_LEFT);
        footer.setPadding(new Insets(20, 0, 0, 0));
        footer.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);

        Button editButton = new Button("تعديل التحقيق");
        editButton.setStyle(
                "-fx-background-color: #28a745; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 10 20; -fx-background-radius: 4;");
        editButton.setOnAction(e -> editInvestigation(investigation));

        Button viewCaseButton = new Button("تفاصيل القضية");
        viewCaseButton.setStyle(
                "-fx-background-color: #007bff; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 10 20; -fx-background-radius: 4;");
        viewCaseButton.setOnAction(e -> openLawsuitDetailsSafely(investigation.getCaseId()));
        // Disabled when the lawsuit is not cached, matching the card's case button.
        viewCaseButton.setDisable(lawsuit == null);

        Button deleteButton = new Button("حذف التحقيق");
        deleteButton.setStyle(
                "-fx-background-color: #dc3545; -fx-text-fill: white; -fx-font-size: 14px; -fx-padding: 10 20; -fx-background-radius: 4;");
        deleteButton.setOnAction(e -> confirmDelete(investigation));

        footer.getChildren().addAll(viewCaseButton, editButton, deleteButton);
        return footer;
    }

    /**
     * A blank value shows the placeholder. The value wraps within 300 pixels, and label and value
     * may sit in any cells the caller picks.
     */
    private void addLabeledPair(GridPane grid, String label, String value, int labelCol, int labelRow, int valueCol,
            int valueRow) {
        Label labelNode = new Label(label);
        labelNode.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: -text-secondary;");

        Label valueNode = new Label(valueOrDefault(value, "غير محدد"));
        valueNode.setStyle("-fx-font-size: 17px; -fx-text-fill: -text-primary;");
        valueNode.setWrapText(true);
        valueNode.setMaxWidth(300);

        grid.add(labelNode, labelCol, labelRow);
        grid.add(valueNode, valueCol, valueRow);
    }

    /**
     * Places the value in the column immediately after the label, on the same row.
     */
    private void addRow(GridPane grid, String label, String value, int labelCol, int row) {
        addLabeledPair(grid, label, value, labelCol, row, labelCol + 1, row);
    }

    /**
     * Swaps the current window's scene for the main view. This screen and its caches are dropped
     * with the old scene, and a load failure leaves the window unchanged apart from a queued error
     * alert.
     */
    @FXML
    private void handleBackButton(ActionEvent event) {
        try {
            Parent mainRoot = FXMLLoader.load(Objects.requireNonNull(getClass().getResource("/com/example/demo/main-view.fxml")));
            Stage stage = (Stage) backButton.getScene().getWindow();
            stage.setScene(new Scene(mainRoot));
            stage.setTitle("الواجهة الرئيسية");
        } catch (IOException e) {
            e.printStackTrace();
            showErrorAlert("خطأ فادح", "لا يمكن تحميل الواجهة الرئيسية.");
        }
    }
}
