/*
 * Drives a JavaFX screen that lists litigants in pages, shows the selected litigant's details,
 * attachments and lawsuits, and lets the user edit, delete, message or attach files to that
 * litigant. Database and file work runs on background threads, either CompletableFuture's default
 * pool or the cached executor. Every result comes back to the FX thread through Platform.runLater
 * before it touches nodes or the observable list. Paging state is shared by the debounced search,
 * the list-cell trigger and the debounced scroll check, and a flag lets only one page request run
 * at a time. Selecting a row sets selectedLitigant, which the detail, attachment, case and action
 * methods all read. The lawsuits are kept in currentCases and shown one card at a time through
 * caseIndex.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.Expert;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Litigant;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DateFormatter;
import com.example.demo.utilities.DialCodes;
import com.example.demo.utilities.FileManager;
import com.example.demo.utilities.SettingsStore;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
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
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LitigantListController {

    private static final Logger LOG = LoggerFactory.getLogger(LitigantListController.class);
    // --- Paths ---
    private static final String ICONS_PATH = "/com/example/demo/icons/";

    /**
     * Classpath prefix for FXML resources; the leading slash makes getClass().getResource resolve
     * it from the classpath root instead of relative to this class's package.
     */
    private static final String RESOURCE_PATH = "/com/example/demo/";

    /**
     * Screen loaded by navigateToMainView through loadScene, which prepends RESOURCE_PATH.
     */
    private static final String MAIN_VIEW_FXML = "main-view.fxml";
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    // --- UI Constants ---
    private static final int SMALL_ICON_SIZE = 16;
    private static final int MEDIUM_ICON_SIZE = 20;
    private static final int ATTACHMENT_ICON_SIZE = 32;
    /**
     * Rows requested per database call. A page that returns fewer rows than this ends paging, and
     * getLastVisibleIndex also uses this value in its fallback index.
     */
    private static final int PAGE_SIZE = 20;

    // --- FXML Variables ---
    @FXML private BorderPane rootPane;

    /**
     * Overlay layer that hosts the edit form above the rest of the view; showFormOverlay and
     * hideFormOverlay toggle its visibility and fade its opacity.
     */
    @FXML private StackPane formOverlayContainer;
    /**
     * Holds at most one form root: it is cleared before a form is added and again after the
     * fade-out finishes.
     */
    @FXML private VBox formContentContainer;

    // --- Left Pane ---
    @FXML private ListView<Litigant> litigantListView;

    // --- Center Pane ---
    @FXML private VBox litigantCasesContainer; // Container for the case card
    @FXML private VBox litigantDetailsPane; // Pane shown when details are loaded
    @FXML private VBox placeholderPane; // Pane shown initially
    @FXML private TilePane attachmentsContainer; // Container for attachments
    /**
     * Shows the attachment count in parentheses, e.g. "(3)"; reset to "(0)" whenever the
     * attachment area is cleared or a scan starts.
     */
    @FXML private Label attachmentCountLabel; // Label for attachment count

    // --- Details View Labels ---
    @FXML private Label litigantNameDetailsLabel;
    @FXML private Label litigantPhoneDetailsLabel;
    @FXML private Label litigantAddressDetailsLabel;
    @FXML private Label litigantSecondaryPhoneDetailsLabel;
    @FXML private Label litigantEmailDetailsLabel;
    @FXML private Label litigantTypeDetailsLabel;
    @FXML private Label litigantNationalIdDetailsLabel;
    @FXML private Label litigantCommercialRegisterDetailsLabel;
    @FXML private Label litigantMaritalStatusDetailsLabel;
    @FXML private Label litigantIdIssuingAuthorityDetailsLabel;
    @FXML private Label litigantTaxCardDetailsLabel;
    @FXML private Label litigantCreatedDateDetailsLabel;

    // --- Case Navigation Controls ---
    @FXML private HBox caseNavigationBox; // Box containing navigation buttons and counter
    @FXML private Label caseCounterLabel; // Label showing "X / Y"

    // --- Controls ---
    @FXML private TextField searchField;
    @FXML private Button backButton;
    @FXML private Button editButton;
    @FXML private Button deleteButton;
    @FXML private Button whatsappButton;
    @FXML private Button prevCaseButton; // Navigation button
    @FXML private Button nextCaseButton; // Navigation button

    @FXML private Button addAttachmentButton;
    @FXML private Button openAttachmentFolderButton;
    @FXML private ProgressIndicator listLoadingIndicator; // Loading indicator for the list
    // --- File Buttons ---
    @FXML private HBox filesDisplayBox; // Box containing file buttons
    @FXML private Button sessionsFilesButton;
    @FXML private Button executionFilesButton;
    @FXML private Button investigationFilesButton;
    @FXML private Button policeFilesButton;

    // --- Data and Services ---
    private final ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    /**
     * Currently shown litigant, or null. Set by selectLitigant and resetView. Background lambdas
     * in refreshAttachments, refreshFilesButtonState and loadCasesForLitigant read this field
     * again when they run, rather than a copy taken when they were scheduled.
     */
    private Litigant selectedLitigant;

    /**
     * Data access through the DataAccess interface; every call used here can throw SQLException.
     * Most calls run in background tasks, but the investigation and police-report queries run
     * while a case card is built on the FX thread.
     */
    private final DataAccess litigantRepository = new DatabaseFacade();
    /**
     * Folder and file operations keyed by Client; litigants are passed to it as the minimal Client
     * built by createLitigantRecord.
     */
    private final FileManager attachmentStorage = new FileManager();
    /**
     * Icon cache keyed by "path@size". Values are weak references, so an image no longer
     * referenced elsewhere can be collected and is then reloaded on the next request. The
     * concurrent map lets worker threads and the FX thread share it.
     */
    private final Map<String, WeakReference<Image>> imageCache = new ConcurrentHashMap<>();
    // --- Multi-Case Handling ---
    private List<Lawsuit> currentCases = new ArrayList<>(); // Holds all cases for the selected litigant
    /**
     * -1 means no case is shown; otherwise a valid index into currentCases, which holds the
     * selected litigant's lawsuits in display order and is replaced as a whole when
     * loadCasesForLitigant finishes. The navigation methods keep the index in range.
     */
    private int caseIndex = -1; // Index of the currently displayed case

    // --- State Management for Pagination and Search ---
    private int litigantOffset = 0;
    /**
     * Lets only one page request run at a time. It is set on the FX thread before the query starts
     * and cleared in both the success and the failure callback. Every trigger that fires while it
     * is true simply returns.
     */
    private boolean loadingInProgress = false;
    /**
     * Stays true until a page comes back with fewer than PAGE_SIZE rows; the cell and scroll
     * triggers stop asking for pages once it is false.
     */
    private boolean hasMorePages = true;
    /**
     * Trimmed term of the last accepted query. filterAndDisplayLitigants compares the field text
     * against it; a difference resets litigantOffset, the count of rows already loaded that serves
     * as the next query's offset, back to 0.
     */
    private String searchTerm = "";

    // --- Async Handling ---
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private List<File> selectedFiles = new ArrayList<>();


    // --- Debouncing Timeline ---
    private Timeline searchTimeline;
    /**
     * Pending 100 ms scroll check, replaced on every qualifying scroll event; searchTimeline plays
     * the same role for the 300 ms search debounce, and stopTimelines releases both.
     */
    private Timeline scrollTimeline;

    // ============================================
    // Initialization and Setup
    // ============================================

    @FXML
    public void initialize() {
        // Order matters. Actions and the search listener are bound first, and installTooltips sets
        // the initial pane visibility. The list gets its items and cell factory before the first
        // page is requested, and resetView runs last so the view starts with no selection and the
        // placeholder showing while that page loads.
        bindButtonActions();
        installTooltips();
        bindListView();
        filterAndDisplayLitigants(); // Load initial page (empty search)
        resetView(); // Ensure placeholder is shown initially
    }

    /**
     * Besides the tooltips, this puts the view into its empty state; resetView repeats most of it
     * later.
     */
    private void installTooltips() {
        Tooltip.install(backButton, new Tooltip("العودة للشاشة الرئيسية"));
        Tooltip.install(editButton, new Tooltip("تعديل بيانات الخصم"));
        Tooltip.install(deleteButton, new Tooltip("حذف الخصم"));
        Tooltip.install(whatsappButton, new Tooltip("إرسال رسالة واتساب"));
        Tooltip.install(addAttachmentButton, new Tooltip("إضافة مرفق"));
        Tooltip.install(openAttachmentFolderButton, new Tooltip("فتح مجلد المرفقات"));
        Tooltip.install(prevCaseButton, new Tooltip("القضية السابقة"));
        Tooltip.install(nextCaseButton, new Tooltip("القضية التالية"));

        // Initially hide case navigation
        caseNavigationBox.setVisible(false);
        // Hidden and unmanaged so the navigation row takes no layout space until
        // updateCaseNavigation finds more than one case.
        caseNavigationBox.setManaged(false);
        // Stays disabled until refreshFilesButtonState has confirmed on a worker thread that the
        // attachment folder exists on disk.
        openAttachmentFolderButton.setDisable(true);
        listLoadingIndicator.setVisible(false);
        // Initially show placeholder, hide details
        if (placeholderPane != null) {
            // placeholderPane is null-checked everywhere, so the view still works when the FXML
            // does not inject it; the other injected nodes are used without checks.
            placeholderPane.setVisible(true);
            placeholderPane.setManaged(true);
        }
        litigantDetailsPane.setVisible(false);
        litigantDetailsPane.setManaged(false);
    }

    /**
     * Wires the top buttons and the attachment buttons; the previous and next case buttons get
     * their handlers from the FXML instead.
     */
    private void bindButtonActions() {
        backButton.setOnAction(event -> navigateToMainView());
        editButton.setOnAction(event -> openEditLitigantForm());
        deleteButton.setOnAction(event -> handleDeleteLitigant());
        whatsappButton.setOnAction(event -> handleOpenWhatsApp());

        // Case navigation listeners are bound in FXML

        addAttachmentButton.setOnAction(event -> handleAddAttachment());
        openAttachmentFolderButton.setOnAction(event -> handleOpenAttachmentFolder());

        // Debounces search: each text change stops the pending timeline and starts a new 300 ms
        // one, so only the last change in a burst runs filterAndDisplayLitigants. Typing three
        // characters 100 ms apart gives a single query, 300 ms after the third character.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (searchTimeline != null) {
                searchTimeline.stop();
            }
            searchTimeline = new Timeline(new KeyFrame(Duration.millis(300), e -> filterAndDisplayLitigants()));
            searchTimeline.play();
        });
    }

    private void bindListView() {
        litigantListView.setItems(litigants);
        // The handler is deferred with runLater so selectLitigant runs after the selection change
        // has finished. A cleared selection arrives here as null and leads to
        // clearLitigantDetails.
        litigantListView.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            Platform.runLater(() -> selectLitigant(newSelection));
        });
        configureListCells();
    }

    private void configureListCells() {
        // Each cell also acts as a paging trigger, so scrolling near the end of the loaded rows
        // fetches the next page.
        litigantListView.setCellFactory(lv -> {
            LitigantListCell cell = new LitigantListCell();

            // Add item property listener for pagination
            cell.itemProperty().addListener((observable, oldValue, newValue) -> {
                // When a cell is given an item within the last five loaded rows, the next page is
                // scheduled. With 20 rows loaded, a cell showing index 15 or later triggers it.
                // loadNextPage checks the flags again, so several cells firing together start at
                // most one request.
                if (newValue != null && !loadingInProgress && hasMorePages) {
                    // indexOf scans the list comparing by equals, so its cost grows with the
                    // number of loaded rows.
                    int index = litigants.indexOf(newValue);
                    if (index >= litigants.size() - 5) { // Load more when near the end
                        Platform.runLater(this::loadNextPage);
                    }
                }
            });

            return cell;
        });

        // Add scroll listener with debouncing
        litigantListView.addEventFilter(ScrollEvent.SCROLL, event -> {
            // An event filter sees the scroll before the list handles it; the check is scheduled
            // only when another page can be requested.
            if (!loadingInProgress && hasMorePages) {
                scheduleScrollCheck();
            }
        });
    }

    // ============================================
    // Data Loading and Management
    // ============================================

    @FXML
    private void filterAndDisplayLitigants() {
        String currentSearchTerm = searchField.getText() != null ? searchField.getText().trim() : "";

        // A call made while a page is loading is dropped, not queued, and its term is not
        // recorded, so the term is compared again on the next call.
        if (loadingInProgress) {
            return;
        }

        // A different term restarts paging from offset 0 with an empty list. With the same term
        // the offset is kept, so the call requests the page after the rows already loaded.
        if (!currentSearchTerm.equals(searchTerm)) {
            litigantOffset = 0;
            searchTerm = currentSearchTerm;
            litigants.clear();
            hasMorePages = true;
        }

        // The spinner variant also reselects selectedLitigant once the page arrives.
        loadLitigantPage(currentSearchTerm, true);
    }

    /**
     * Fetches one page for the given term at litigantOffset and merges it into litigants. The
     * parameter shadows the field; callers pass either the field value or the term they have just
     * stored in it.
     */
    private void loadLitigantPage(String searchTerm, boolean showSpinner) {
        if (loadingInProgress)
            return;
        // Set before the async work starts so that any trigger firing in the meantime sees the
        // flag and returns.
        loadingInProgress = true;
        if (showSpinner)
            showListLoading();

        // Runs on the default pool. An empty term reads the plain page; otherwise the search query
        // runs. A null result becomes an empty list, and an SQLException is wrapped so the
        // exceptionally stage receives it.
        CompletableFuture.supplyAsync(() -> {
            try {
                List<Litigant> newLitigants;
                if (searchTerm.isEmpty()) {
                    newLitigants = litigantRepository.getLitigantsPage(litigantOffset, PAGE_SIZE);
                } else {
                    newLitigants = litigantRepository.searchLitigants(searchTerm, litigantOffset, PAGE_SIZE);
                }
                return newLitigants != null ? newLitigants : new ArrayList<Litigant>();
            } catch (SQLException e) {
                LOG.error("خطأ في تحميل الخصوم من قاعدة البيانات", e);
                throw new RuntimeException(e);
            }
        }).thenAcceptAsync(newLitigants -> {
            // Runs on the FX thread via Platform::runLater. A first page (offset 0) replaces the
            // list; later pages are appended.
            if (litigantOffset == 0) {
                litigants.setAll(newLitigants);
            } else {
                litigants.addAll(newLitigants);
            }

            // A short page marks the end. From offset 40, a page of 20 moves the offset to 60 and
            // paging continues; a page of 7 moves it to 47 and stops paging. An empty page leaves
            // the offset unchanged.
            hasMorePages = newLitigants.size() >= PAGE_SIZE;
            if (newLitigants.size() > 0)
                this.litigantOffset += newLitigants.size();

            // Only spinner-backed loads restore the selection. The extra runLater performs the
            // select and scroll after this callback has finished updating the list, and after any
            // selectLitigant posted before the page arrived. The page holds new copies, so the row
            // with the selected litigant's id is the one selected.
            if (showSpinner) {
                Platform.runLater(() -> {
                    if (selectedLitigant == null)
                        return;
                    Litigant row = litigants.stream().filter(l -> l.getId() == selectedLitigant.getId())
                            .findFirst().orElse(selectedLitigant);
                    litigantListView.getSelectionModel().select(row);
                    litigantListView.scrollTo(row);
                });
            }

            // Cleared here and in the failure path; if either path skipped it, no later page could
            // ever load.
            loadingInProgress = false;
            if (showSpinner) {
                hideListLoading();
            }
        }, Platform::runLater).exceptionally(ex -> {
            Platform.runLater(() -> {
                loadingInProgress = false;
                if (showSpinner) {
                    hideListLoading();
                }
                showError("خطأ في تحميل البيانات", "فشل تحميل قائمة الخصوم: " + ex.getMessage());
            });
            return null;
        });
    }

    // ============================================
    // Litigant Selection and Details
    // ============================================
    private void selectLitigant(Litigant litigant) {
        // Handles both a new selection and a cleared one. showLitigantDetails already starts the
        // attachment refresh, and the case load and folder check run their blocking work in
        // background tasks, so this method returns quickly.
        this.selectedLitigant = litigant;
        if (litigant != null) {
            LOG.info("Selected litigant: {} (ID: {})", litigant.getName(), litigant.getId());
            showLitigantDetails(litigant);
            loadCasesForLitigant(); // Load all cases for this litigant
            refreshFilesButtonState(); // Check attachment folder availability
            updateFilesDisplay(); // Update file buttons display
        } else {
            clearLitigantDetails();
        }
    }

    private void showLitigantDetails(Litigant litigant) {
        // Each detail line is a fixed prefix plus the value; valueOrDefault substitutes a
        // placeholder for null or blank values.
        litigantNameDetailsLabel.setText("الاسم: " + valueOrDefault(litigant.getName(), "غير متوفر"));
        litigantPhoneDetailsLabel.setText("الهاتف: " + valueOrDefault(litigant.getPhone(), "غير متوفر"));
        litigantAddressDetailsLabel.setText("العنوان: " + valueOrDefault(litigant.getAddress(), "غير متوفر"));
        litigantSecondaryPhoneDetailsLabel.setText("الهاتف الثانوي: " + valueOrDefault(litigant.getSecondaryPhone(), "غير متوفر"));
        litigantEmailDetailsLabel.setText("البريد الإلكتروني: " + valueOrDefault(litigant.getEmail(), "غير متوفر"));
        litigantTypeDetailsLabel.setText("نوع الخصم: " + valueOrDefault(litigant.getLitigantType(), "غير محدد"));
        // Visibility logic: Show relevant fields based on type
        if ("شركة".equals(litigant.getLitigantType())) {
            // The type is compared exactly with the literal. A match shows the commercial register
            // and hides the national ID; every other value, null included, takes the person
            // branch. setManaged follows setVisible so a hidden label leaves no gap.
            litigantNationalIdDetailsLabel.setVisible(false);
            litigantNationalIdDetailsLabel.setManaged(false);
            litigantCommercialRegisterDetailsLabel.setText("السجل التجاري: " + valueOrDefault(litigant.getCommercialRegister(), "غير متوفر"));
            litigantCommercialRegisterDetailsLabel.setVisible(true);
            litigantCommercialRegisterDetailsLabel.setManaged(true);
        } else { // Person
            litigantCommercialRegisterDetailsLabel.setVisible(false);
            litigantCommercialRegisterDetailsLabel.setManaged(false);
            litigantNationalIdDetailsLabel.setText("الرقم القومي: " + valueOrDefault(litigant.getNationalId(), "غير متوفر"));
            litigantNationalIdDetailsLabel.setVisible(true);
            litigantNationalIdDetailsLabel.setManaged(true);

        }
        litigantMaritalStatusDetailsLabel.setText("الحالة الاجتماعية: " + valueOrDefault(litigant.getMaritalStatus(), "غير متوفر"));

        // The stored value is reduced to its date part with toLocalDate before DateFormatter
        // formats it; a null value shows the not-available text.
        String formattedCreatedDate = litigant.getCreatedDate() != null ? DateFormatter.getInstance().format(litigant.getCreatedDate().toLocalDate()) : "غير متوفر";
        litigantCreatedDateDetailsLabel.setText("تاريخ الإنشاء: " + formattedCreatedDate);


        // Update visibility: Show details pane, hide placeholder
        if (placeholderPane != null) {
            placeholderPane.setVisible(false);
            placeholderPane.setManaged(false);
        }
        litigantDetailsPane.setVisible(true);
        litigantDetailsPane.setManaged(true);

        // refreshAttachments reads selectedLitigant, which selectLitigant sets before calling this
        // method.
        refreshAttachments(); // Load attachments
        updateFilesDisplay(); // Update file buttons
    }



    /**
     * Empties the detail labels and the case and attachment areas after the selection is cleared.
     * Both ID labels are made visible again so the next showLitigantDetails starts from a known
     * state; the placeholder swap is left to resetView.
     */
    private void clearLitigantDetails() {
        litigantNameDetailsLabel.setText("");
        litigantPhoneDetailsLabel.setText("");
        litigantAddressDetailsLabel.setText("");
        litigantSecondaryPhoneDetailsLabel.setText("");
        litigantEmailDetailsLabel.setText("");
        litigantTypeDetailsLabel.setText("");
        litigantNationalIdDetailsLabel.setText("");
        litigantNationalIdDetailsLabel.setVisible(true); // Reset visibility
        litigantNationalIdDetailsLabel.setManaged(true);
        litigantCommercialRegisterDetailsLabel.setText("");
        litigantCommercialRegisterDetailsLabel.setVisible(true); // Reset visibility
        litigantCommercialRegisterDetailsLabel.setManaged(true);
        litigantMaritalStatusDetailsLabel.setText("");
        litigantIdIssuingAuthorityDetailsLabel.setText("");
        litigantCreatedDateDetailsLabel.setText("");


        // Removes the case card or its spinner; currentCases and caseIndex are not touched here.
        litigantCasesContainer.getChildren().clear();
        attachmentsContainer.getChildren().clear();
        attachmentCountLabel.setText("(0)");

        // Hide details
        litigantDetailsPane.setVisible(false);
    }

    // ============================================
    // UI Updates and Helpers
    // ============================================
    private void resetView() {
        // Returns the screen to its initial empty state: no selection, no cases, placeholder
        // visible, folder button disabled, file buttons hidden and no pending debounce timelines.
        // Used by initialize and after a successful delete.
        LOG.info("Clearing litigant details view.");
        // Clearing the selection fires the selection listener, which later calls
        // clearLitigantDetails with null. The fields are also reset directly below so the view is
        // consistent at once.
        litigantListView.getSelectionModel().clearSelection();
        selectedLitigant = null;
        currentCases.clear();
        caseIndex = -1;

        // Clear all details fields for safety
        litigantNameDetailsLabel.setText("بيانات الخصم");
        litigantPhoneDetailsLabel.setText("");
        litigantAddressDetailsLabel.setText("");
        litigantSecondaryPhoneDetailsLabel.setText("");
        litigantEmailDetailsLabel.setText("");
        litigantTypeDetailsLabel.setText("");
        litigantNationalIdDetailsLabel.setText("");
        litigantNationalIdDetailsLabel.setVisible(true); // Reset visibility
        litigantNationalIdDetailsLabel.setManaged(true);
        litigantCommercialRegisterDetailsLabel.setText("");
        litigantCommercialRegisterDetailsLabel.setVisible(true); // Reset visibility
        litigantCommercialRegisterDetailsLabel.setManaged(true);

        litigantMaritalStatusDetailsLabel.setText("");
        litigantIdIssuingAuthorityDetailsLabel.setText("");
        litigantCreatedDateDetailsLabel.setText("");

        litigantCasesContainer.getChildren().clear();
        attachmentsContainer.getChildren().clear();
        attachmentCountLabel.setText("(0)");

        // Show main content area placeholder, hide details pane
        litigantDetailsPane.setVisible(false);
        litigantDetailsPane.setManaged(false);
        if (placeholderPane != null) {
            placeholderPane.setVisible(true);
            placeholderPane.setManaged(true);
        }

        caseNavigationBox.setVisible(false);
        caseNavigationBox.setManaged(false);
        openAttachmentFolderButton.setDisable(true);

        // Hide file buttons
        if (filesDisplayBox != null) {
            filesDisplayBox.setVisible(false);
            filesDisplayBox.setManaged(false);
        }

        // Stops the search and scroll debounces, so a search typed just before this call never
        // runs.
        stopTimelines();
    }

    /**
     * Whitespace-only counts as blank, but a non-blank value is returned untrimmed: "  " gives the
     * default, while " x " comes back as " x ".
     */
    private String valueOrDefault(String value, String defaultValue) {
        return (value == null || value.trim().isEmpty()) ? defaultValue : value;
    }
    // Displays a specific case from the currentCases list
    private void displayCaseByIndex(int index) {
        // Always clears first, so at most one case card is shown. An index outside 0..size-1, such
        // as -1 when there are no cases, shows a placeholder label instead.
        litigantCasesContainer.getChildren().clear();
        if (index >= 0 && index < currentCases.size()) {
            Lawsuit caseData = currentCases.get(index);
            LOG.info("Displaying case index " + index + ", Lawsuit ID: " + caseData.getId());
            Node caseCard = buildCaseCard(caseData);
            litigantCasesContainer.getChildren().add(caseCard);
        } else {
            litigantCasesContainer.getChildren().add(createPlaceholderLabel("لا توجد قضية لعرضها."));
            LOG.info("displayCaseByIndex: Invalid index " + index);
        }
    }
    // ============================================
    // Case Navigation
    // ============================================
    @FXML
    private void showPreviousCase() {
        // Does nothing on the first case; otherwise steps back one card and refreshes the counter
        // and button states.
        if (caseIndex > 0) {
            caseIndex--;
            displayCaseByIndex(caseIndex);
            updateCaseNavigation();
        }
    }

    /**
     * Does nothing on the last case. With 3 cases and caseIndex 1 it moves to index 2, after which
     * updateCaseNavigation disables the next button.
     */
    @FXML
    private void showNextCase() {
        if (caseIndex < currentCases.size() - 1) {
            caseIndex++;
            displayCaseByIndex(caseIndex);
            updateCaseNavigation();
        }
    }

    /**
     * The navigation row appears only with two or more cases. The counter is 1-based: caseIndex 1
     * of 3 cases shows "2 / 3" with both buttons enabled. With no cases the counter is emptied and
     * the buttons keep their previous state.
     */
    private void updateCaseNavigation() {
        boolean showNav = currentCases.size() > 1;
        caseNavigationBox.setVisible(showNav);
        caseNavigationBox.setManaged(showNav);
        if (!currentCases.isEmpty()) {
            prevCaseButton.setDisable(caseIndex <= 0);
            nextCaseButton.setDisable(caseIndex >= currentCases.size() - 1);
            caseCounterLabel.setText(String.format("%d / %d", caseIndex + 1, currentCases.size()));
        } else {
            caseCounterLabel.setText("");
        }
    }
    // ============================================
    // Button Actions (Edit, Delete, etc.)
    // ============================================
    private void openEditLitigantForm() {
        // Requires a selection. The form is loaded fresh on every call and shown inside the
        // overlay, not in a new window.
        if (selectedLitigant == null) {
            showWarning("لم يتم تحديد خصم", "الرجاء تحديد الخصم أولاً لتعديل بياناته.");
            return;
        }
        try {
            // The form controller is filled with the selected litigant, and the listener below
            // performs the save. loadForEdit receives an empty string as its second argument.
            FXMLLoader loader = new FXMLLoader(getClass().getResource(RESOURCE_PATH + "add-litigant-form.fxml"));
            Parent formRoot = loader.load();
            LitigantFormController formController = loader.getController();
            formController.loadForEdit(selectedLitigant, "");
            formController.setListener(new LitigantFormController.FormListener() {
                @Override
                public void onSave(Litigant litigant, String reason, List<File> files) {
                    // Runs on whichever thread calls onSave. The database and file work happen
                    // there, and all UI changes are posted with runLater. Attachments are copied
                    // only after updateLitigant succeeds.
                    try {
                        litigantRepository.updateLitigant(litigant);
                        if (files != null && !files.isEmpty()) {
                            Client clientRecord = createLitigantRecord(litigant);
                            attachmentStorage.addClientAttachments(clientRecord, files);
                        }
                        Platform.runLater(() -> {
                            showInfo("تم التحديث", "تم تحديث بيانات الخصم بنجاح.");
                            hideFormOverlay();
                            // Forgetting the last term makes filterAndDisplayLitigants clear the
                            // list and reload it from the first page, so the edited row and the
                            // details show the saved values. The select below keeps the edited
                            // litigant selected until the page arrives and selects its new row.
                            searchTerm = null;
                            filterAndDisplayLitigants();
                            litigantListView.getSelectionModel().select(litigant);
                            litigantListView.scrollTo(litigant);
                        });
                    } catch (SQLException e) {
                        Platform.runLater(() ->
                                showError("خطأ في التحديث", "فشل حفظ التعديلات: " + e.getMessage()));
                    } catch (IOException e) {
                        // Reached when the attachment copy fails. The litigant update has already
                        // been saved by then, and the overlay stays open.
                        Platform.runLater(() ->
                                showError("خطأ في المرفقات", "فشل حفظ المرفقات: " + e.getMessage()));
                    }
                }

                @Override
                public void onCancel() {
                    // Cancelling only fades the overlay out; nothing is saved.
                    Platform.runLater(() -> hideFormOverlay());
                }
            });
            showFormOverlay(formRoot);
        } catch (IOException e) {
            LOG.error("Failed to load the litigant form.", e);
            showError("خطأ في النظام", "لا يمكن فتح نموذج تعديل الخصم: " + e.getMessage());
        }
    }

    // ============================================
    // Overlay Management
    // ============================================
    private void showFormOverlay(Parent formRoot) {
        // Replaces any previous form, makes the overlay visible and fades it from 0 to 1 over 300
        // ms. Opacity is set to 0 first so the fade starts from transparent even if an earlier
        // fade-out stopped part-way.
        formContentContainer.getChildren().clear();
        formContentContainer.getChildren().add(formRoot);

        formOverlayContainer.setVisible(true);
        formOverlayContainer.setManaged(true);

        // Fade-in animation
        formOverlayContainer.setOpacity(0);
        Timeline fadeIn = new Timeline(new KeyFrame(Duration.millis(300),
                new KeyValue(formOverlayContainer.opacityProperty(), 1.0)));
        fadeIn.play();
    }

    /**
     * Fades to 0 over 300 ms and only then hides the overlay and removes the form, so the form
     * stays in the scene graph during the fade.
     */
    private void hideFormOverlay() {
        // Fade-out animation
        Timeline fadeOut = new Timeline(new KeyFrame(Duration.millis(300),
                new KeyValue(formOverlayContainer.opacityProperty(), 0.0)));
        fadeOut.setOnFinished(e -> {
            formOverlayContainer.setVisible(false);
            formOverlayContainer.setManaged(false);
            formContentContainer.getChildren().clear(); // Clear content on hide
        });
        fadeOut.play();
    }


    /**
     * Asks for confirmation, then deletes the selected litigant on the executor. The view is reset
     * and the row removed from the list only after the delete succeeds.
     */
    @FXML
    private void handleDeleteLitigant() {
        if (selectedLitigant == null) {
            showWarning("لم يتم تحديد خصم", "الرجاء تحديد الخصم الذي ترغب في حذفه.");
            return;
        }

        Optional<ButtonType> confirmation = showConfirmation(
                "تأكيد الحذف", String.format("هل أنت متأكد أنك تريد حذف الخصم '%s'؟%n%nسيتم حذف جميع بياناته نهائياً.", selectedLitigant.getName())
        );

        // Only an explicit OK proceeds; closing the dialog yields an empty Optional or a cancel
        // result and does nothing.
        if (confirmation.isPresent() && confirmation.get() == ButtonType.OK) {
            // Copied into a local so the background task and the list removal use the litigant
            // that was confirmed, even if the selection changes while the delete runs.
            Litigant litigantToDelete = selectedLitigant; // Capture for lambda
            CompletableFuture.runAsync(() -> {
                try {
                    litigantRepository.deleteLitigant(litigantToDelete.getId());
                    Platform.runLater(() -> {
                        resetView();
                        if (litigants.remove(litigantToDelete) && litigantOffset > 0) {
                            litigantOffset--;
                        }
                        showInfo("تم الحذف", "تم حذف الخصم بنجاح.");
                    });
                } catch (Exception e) {
                    // Any exception, not only SQLException, is reported in an error alert.
                    Platform.runLater(() -> showError("فشل الحذف", "حدث خطأ أثناء حذف الخصم: " + e.getMessage()));
                }
            }, executor);
        }
    }

    @FXML
    private void handleOpenWhatsApp() {
        // Builds an international number from the stored phone and opens a wa.me link in the
        // default browser via Desktop.browse.
        if (selectedLitigant == null) {
            showWarning("لم يتم تحديد خصم", "الرجاء تحديد الخصم أولاً.");
            return;
        }

        String rawPhoneNumber = selectedLitigant.getPhone();
        if (rawPhoneNumber == null || rawPhoneNumber.trim().isEmpty()) {
            showWarning("رقم هاتف غير صالح", "لا يوجد رقم هاتف مسجل لهذا الخصم.");
            return;
        }

        // Dial code for the country chosen in the settings; it is applied only to numbers that
        // look local.
        String selectedCountry = SettingsStore.getSelectedCountry();
        String countryCode = DialCodes.getDialCode(selectedCountry);

        // Keeps only digits and '+', e.g. "(010) 123-4567" becomes "0101234567". The branches
        // below then run in order; with a dial code of 20, "00201001234567" and "+201001234567"
        // lose their prefix to give "201001234567", "01001234567" drops its leading zero and gains
        // the code, a number already starting with the code is left as is, and a 9 to 11 digit
        // number without it gets the code prepended.
        String formattedPhoneNumber = rawPhoneNumber.replaceAll("[^\\d+]", "");

        // Handle international format
        if (formattedPhoneNumber.startsWith("00")) {
            formattedPhoneNumber = formattedPhoneNumber.substring(2); // Remove 00
        } else if (formattedPhoneNumber.startsWith("+")) {
            formattedPhoneNumber = formattedPhoneNumber.substring(1); // Remove +
        } else if (formattedPhoneNumber.startsWith("0")) {
            // Assume local number starting with 0
            formattedPhoneNumber = countryCode + formattedPhoneNumber.substring(1);
        } else if (!formattedPhoneNumber.startsWith(countryCode)) {
            // Only add country code if it looks like a local number (9 to 11 digits)
            if (formattedPhoneNumber.length() >= 9 && formattedPhoneNumber.length() <= 11) {
                formattedPhoneNumber = countryCode + formattedPhoneNumber;
            } else {
                // This warning does not stop the method; the length check below decides. An
                // 8-digit "12345678" gets this warning, then fails the length check and gets a
                // second warning.
                showWarning("تنسيق رقم الهاتف؟", "تنسيق رقم الهاتف غير مؤكد (" + rawPhoneNumber + "). حاول استخدام التنسيق الدولي مثل +" + countryCode + "xxxxxxxxx.");
            }
        }

        // Final basic length check
        if (formattedPhoneNumber.length() < 10 || formattedPhoneNumber.length() > 15) {
            // Reached when the normalised number is shorter than 10 or longer than 15 characters;
            // the method stops before any URL is built.
            showWarning("رقم هاتف غير صالح", "رقم الهاتف (" + rawPhoneNumber + ") يبدو غير صالح بعد التنسيق: " + formattedPhoneNumber);
            return;
        }

        // The message is empty, so the link opens a chat with an empty text parameter.
        String messageText = "";
        try {
            // URLEncoder encodes for form data, so a space in a message would become '+'.
            String encodedMessage = URLEncoder.encode(messageText, StandardCharsets.UTF_8.toString());
            String whatsappUrl = "https://wa.me/" + formattedPhoneNumber + "?text=" + encodedMessage;
            LOG.info("Opening WhatsApp URL: " + whatsappUrl + " (Country: " + selectedCountry + ", Code: " + countryCode + ")");
            // Failures while opening are reported by the handlers below: I/O or URI errors, a
            // platform without browse support, and a SecurityException.
            Desktop.getDesktop().browse(new URI(whatsappUrl));
        } catch (IOException | URISyntaxException e) {
            showError("خطأ فتح واتساب", "لا يمكن فتح واتساب. تأكد من تثبيته أو وجود اتصال بالإنترنت." + e.getMessage());
        } catch (UnsupportedOperationException e) {
            showError("غير مدعوم", "فتح الروابط غير مدعوم على هذا النظام.");
        } catch (SecurityException e) {
            showError("خطأ أمني", "لا توجد صلاحيات كافية لفتح رابط واتساب.");
        }
    }


    // ============================================
    // Utility Methods
    // ============================================

    private Label createPlaceholderLabel(String text) {
        // Common style for the empty and error messages in the case, attachment and section areas;
        // the label stretches to the container width and wraps.
        Label placeholder = new Label(text);
        placeholder.getStyleClass().add("placeholder-label");
        placeholder.setAlignment(Pos.CENTER);
        placeholder.setWrapText(true);
        placeholder.setMaxWidth(Double.MAX_VALUE);
        return placeholder;
    }

    private void showListLoading() {
        if (listLoadingIndicator != null) {
            listLoadingIndicator.setVisible(true);
        }
    }

    private void hideListLoading() {
        if (listLoadingIndicator != null) {
            listLoadingIndicator.setVisible(false);
        }
    }

    /**
     * Called from the cell trigger and the scroll check. It uses the stored searchTerm and no
     * spinner, so the user only sees rows being appended.
     */
    private void loadNextPage() {
        if (!loadingInProgress && hasMorePages) {
            LOG.debug("Loading more litigants. Current offset: {}, Search term: '{}'", litigantOffset, searchTerm);
            loadLitigantPage(searchTerm, false); // Pass current search term
        }
    }

    /**
     * Debounces scrolling: 100 ms after the last scroll, the next page is loaded when the last
     * visible row is within three rows of the end. With 40 rows loaded, a last visible index of 37
     * or more triggers it.
     */
    private void scheduleScrollCheck() {
        if (scrollTimeline != null) {
            scrollTimeline.stop();
        }
        scrollTimeline = new Timeline(new KeyFrame(Duration.millis(100), e -> {
            try {
                int lastVisibleIndex = getLastVisibleIndex();
                if (lastVisibleIndex >= litigants.size() - 3) {
                    if (!loadingInProgress && hasMorePages) {
                        loadNextPage();
                    }
                }
            } catch (Exception ex) {
                // Failures while probing the list are only logged at debug level; the next scroll
                // schedules a new check.
                LOG.debug("Error checking scroll position: {}", ex.getMessage());
            }
        }));
        scrollTimeline.play();
    }

    // Helper method to stop timelines during cleanup
    private void stopTimelines() {
        // Setting the fields to null makes the next listener event create a fresh timeline.
        if (searchTimeline != null) {
            searchTimeline.stop();
            searchTimeline = null; // Release reference
        }
        if (scrollTimeline != null) {
            scrollTimeline.stop();
            scrollTimeline = null; // Release reference
        }
    }
    /**
     * Replaces this screen with the main view on the same stage; if loading fails, the current
     * screen stays and an error is shown.
     */
    private void navigateToMainView() {
        try {
            loadScene(MAIN_VIEW_FXML, "الشاشة الرئيسية");
        } catch (IOException e) {
            showError("خطأ في النظام", "حدث خطأ أثناء العودة للصفحة الرئيسية: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void loadScene(String fxmlFile, String title) throws IOException {
        // Ensure path starts correctly for ClassLoader
        String resourcePath = RESOURCE_PATH + fxmlFile;
        // RESOURCE_PATH already starts with '/', so the path normally passes through unchanged.
        if (!resourcePath.startsWith("/")) {
            resourcePath = "/" + resourcePath;
        }
        Parent newRoot = new FXMLLoader(getClass().getResource(resourcePath)).load();

        // The current window is found through rootPane, so the view must be attached to a stage;
        // the new scene replaces this view entirely.
        Stage stage = (Stage) rootPane.getScene().getWindow();
        Scene newScene = new Scene(newRoot);
        stage.setScene(newScene);
        stage.setTitle(title);
        stage.show();
    }

    // ============================================
    // Attachment Handling
    // ============================================

    @FXML
    private void handleAddAttachment() {
        // Three steps: make sure the litigant has a folder (on the executor), let the user choose
        // files (on the FX thread), then copy them with copyAttachments.
        if (selectedLitigant == null) {
            showWarning("لم يتم تحديد خصم", "الرجاء تحديد الخصم أولاً لإضافة مرفق.");
            return;
        }

        // Client snapshot taken on the FX thread; the background step updates both it and the
        // litigant selected at this point when a folder path has to be generated.
        Litigant folderOwner = selectedLitigant;
        Client preparedClient = createLitigantRecord(selectedLitigant);

        CompletableFuture.supplyAsync(() -> {
            try {
                // On first use the generated path is stored on the snapshot and on the litigant
                // and saved to the database, so later calls reuse the same folder.
                if (preparedClient.getAttachmentsFolder() == null || preparedClient.getAttachmentsFolder().trim().isEmpty()) {
                    String folderPath = attachmentStorage.generateClientFolderPath(preparedClient);
                    preparedClient.setAttachmentsFolder(folderPath);
                    folderOwner.setAttachmentsFolder(folderPath);
                    litigantRepository.updateLitigant(folderOwner);
                }
                // Runs every time, so a folder deleted on disk is recreated before files are
                // copied into it.
                attachmentStorage.createClientAttachmentFolder(preparedClient);
                return true;
            } catch (IOException | SecurityException ex) {
                throw new RuntimeException("لا يمكن إنشاء أو الوصول لمجلد المرفقات: " + ex.getMessage(), ex);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor).thenAcceptAsync(folderReady -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("اختر ملفاً أو أكثر لإضافته كمرفق");

            fileChooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("كل الملفات", "*.*"),
                    new FileChooser.ExtensionFilter("مستندات PDF", "*.pdf"),
                    new FileChooser.ExtensionFilter("مستندات Word", "*.doc", "*.docx"),
                    new FileChooser.ExtensionFilter("جداول Excel", "*.xls", "*.xlsx"),
                    new FileChooser.ExtensionFilter("صور", "*.jpg", "*.jpeg", "*.png", "*.gif", "*.bmp")
            );

            // Returns null when the user cancels, in which case nothing is copied.
            List<File> selectedFiles = fileChooser.showOpenMultipleDialog(rootPane.getScene().getWindow());

            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                copyAttachments(selectedFiles, preparedClient);
            }
        }, Platform::runLater).exceptionally(ex -> {
            // The message comes from a CompletionException, so it starts with the wrapped
            // exception's class name before the folder error text.
            Platform.runLater(() -> showError("خطأ في المجلد", ex.getMessage()));
            return null;
        });
    }

    /**
     * Adapts a litigant to the Client type that FileManager works with, copying only id, name and
     * attachment folder; other Client fields keep their defaults.
     */
    private Client createLitigantRecord(Litigant litigant) {
        Client tempClient = new Client();
        tempClient.setId(litigant.getId());
        tempClient.setName(litigant.getName());
        tempClient.setAttachmentsFolder(litigant.getAttachmentsFolder());
        return tempClient;
    }

    private void copyAttachments(List<File> files, Client client) {

        // Built from the requested file count before copying starts.
        String successMessage = "تمت إضافة " + files.size() + " ملف(ات) بنجاح للخصم.";

        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(200);
        Label progressText = new Label("جاري نسخ الملفات...");
        VBox progressBox = new VBox(5, progressText, progressBar);
        progressBox.setAlignment(Pos.CENTER);
        progressBox.setPadding(new Insets(10));
        // The progress box is inserted as the first tile and is removed in both completion paths.
        attachmentsContainer.getChildren().add(0, progressBox);

        CompletableFuture.supplyAsync(() -> {
            try {
                final int totalFiles = files.size();
                // The loop only posts bar and label updates; the copy itself is the single
                // addClientAttachments call after it. For 4 files the bar is posted at 0, 0.25,
                // 0.5 and 0.75, each label reading file i+1 of 4.
                for (int i = 0; i < files.size(); i++) {
                    File file = files.get(i);
                    final int progress = i;
                    Platform.runLater(() -> {
                        progressBar.setProgress((double) progress / totalFiles);
                        progressText.setText(String.format("جاري نسخ الملف %d من %d", progress + 1, totalFiles));
                    });
                }
                attachmentStorage.addClientAttachments(client, files);
                return files.size();
            } catch (IOException e) {
                throw new RuntimeException("فشل في إضافة بعض أو كل المرفقات: " + e.getMessage(), e);
            }
        }, executor).thenAcceptAsync(successfulCopies -> {
            attachmentsContainer.getChildren().remove(progressBox);
            showInfo("نجاح", successMessage);
            refreshAttachments(); // Refresh list
        }, Platform::runLater).exceptionally(ex -> {
            Platform.runLater(() -> {
                attachmentsContainer.getChildren().remove(progressBox);
                LOG.error("Error during addAttachments: " + ex.getMessage());
                showError("خطأ في الإضافة", ex.getMessage());
                refreshAttachments(); // Refresh list to show error state
            });
            return null;
        });
    }

    /**
     * Needs a selected litigant whose folder path is set. An existing directory is opened; a
     * missing one can be created on request, parent directories included, and then opened.
     */
    @FXML
    private void handleOpenAttachmentFolder() {
        if (selectedLitigant == null || selectedLitigant.getAttachmentsFolder() == null || selectedLitigant.getAttachmentsFolder().isEmpty()) {
            showWarning("لم يتم تحديد خصم/مجلد", "الرجاء تحديد خصم له مجلد مرفقات محدد.");
            return;
        }

        File folderToOpen = new File(selectedLitigant.getAttachmentsFolder());
        if (folderToOpen.exists() && folderToOpen.isDirectory()) {
            openFolder(folderToOpen);
        } else {
            // Option to create if it doesn't exist but path is set
            Optional<ButtonType> result = showConfirmation("المجلد غير موجود", "مجلد المرفقات المحدد غير موجود:\n" + folderToOpen.getPath() + "\nهل ترغب في إنشائه الآن؟");
            if (result.isPresent() && result.get() == ButtonType.OK) {
                try {
                    Files.createDirectories(folderToOpen.toPath());
                    showInfo("تم الإنشاء", "تم إنشاء المجلد بنجاح. يمكنك الآن إضافة مرفقات.");
                    // Re-checks the folder on a worker thread so the open-folder button becomes
                    // enabled now that the directory exists.
                    refreshFilesButtonState(); // Re-evaluate button based on the newly created folder
                    openFolder(folderToOpen); // Open the newly created folder
                } catch (IOException e) {
                    showError("فشل الإنشاء", "لم يتمكن من إنشاء المجلد: " + e.getMessage());
                }
            }
        }
    }
    /**
     * Reloads the attachment tiles for selectedLitigant. With no litigant, or no folder path, a
     * hint is shown at once. Otherwise a spinner shows while FileManager rescans the folder in the
     * background, and the result is rendered in batches.
     */
    private void refreshAttachments() {
        attachmentsContainer.getChildren().clear();

        if (selectedLitigant == null) {
            attachmentCountLabel.setText("(0)");
            attachmentsContainer.getChildren().add(createPlaceholderLabel("اختر خصماً لعرض مرفقاته"));
            return;
        }

        if (selectedLitigant.getAttachmentsFolder() == null || selectedLitigant.getAttachmentsFolder().trim().isEmpty()) {
            attachmentCountLabel.setText("(0)");
            attachmentsContainer.getChildren().add(createPlaceholderLabel("لم يتم تحديد مجلد المرفقات - قم بإضافة مرفق أولاً"));
            return;
        }

        attachmentsContainer.getChildren().clear();
        attachmentCountLabel.setText("(0)");
        refreshFilesButtonState(); // Update button state early

        ProgressIndicator loader = new ProgressIndicator();
        loader.setPrefSize(30, 30);
        attachmentsContainer.getChildren().add(loader);

        // Snapshot passed to FileManager; refreshClientAttachments fills its attachment list,
        // which is read right after.
        Litigant requestedLitigant = selectedLitigant;
        Client preparedClient = createLitigantRecord(selectedLitigant);

        CompletableFuture.supplyAsync(() -> {
            try {
                // A path generated here is set only on the in-memory litigant, not saved. A
                // failure to generate one is logged and the scan continues.
                if (selectedLitigant.getAttachmentsFolder() == null || selectedLitigant.getAttachmentsFolder().trim().isEmpty()) {
                    try {
                        String generatedPath = attachmentStorage.generateClientFolderPath(preparedClient);
                        selectedLitigant.setAttachmentsFolder(generatedPath);
                        LOG.debug(
                                "Generated attachment folder path for litigant {}: {}",
                                selectedLitigant.getId(),
                                generatedPath
                        );
                    } catch (Exception ex) {
                        LOG.warn(
                                "Could not generate folder path for litigant {}: {}",
                                selectedLitigant.getId(),
                                ex.getMessage()
                        );
                    }
                }
                attachmentStorage.refreshClientAttachments(preparedClient);
                List<File> attachments = preparedClient.getAttachments();

                // Keeps only files that still exist, are regular files and are readable, so the
                // count and tiles match what can be opened; a null list becomes empty.
                if (attachments != null) {
                    attachments = attachments.stream()
                            .filter(File::exists)
                            .filter(File::isFile)
                            .filter(file -> file.canRead())
                            .collect(Collectors.toList());
                }

                return attachments != null ? attachments : new ArrayList<File>();

            } catch (IOException ex) {
                // Both handlers wrap the error, so the exceptionally stage below shows the error
                // placeholder.
                LOG.error("Error refreshing attachments for litigant {}: {}", selectedLitigant.getId(), ex.getMessage());
                throw new RuntimeException("فشل في تحديث المرفقات: " + ex.getMessage(), ex);
            } catch (Exception ex) {
                LOG.error("Unexpected error loading attachments for litigant {}: {}", selectedLitigant.getId(), ex.getMessage());
                throw new RuntimeException("خطأ غير متوقع في تحميل المرفقات: " + ex.getMessage(), ex);
            }


        }).thenAcceptAsync(attachments -> {
            if (selectedLitigant != requestedLitigant) {
                return;
            }
            attachmentsContainer.getChildren().clear();
            // The count shown is the size of the filtered list.
            int count = attachments.size();
            attachmentCountLabel.setText("(" + count + ")");

            if (attachments.isEmpty()) {
                attachmentsContainer.getChildren().add(createPlaceholderLabel("لا توجد مرفقات"));
            } else {
                // Animate attachments loading
                animateAttachmentBatches(attachments);
            }

            refreshFilesButtonState(); // Update button state after loading
        }, Platform::runLater).exceptionally(ex -> {
            Platform.runLater(() -> {
                attachmentsContainer.getChildren().clear();
                attachmentsContainer.getChildren().add(createPlaceholderLabel("خطأ في قراءة المرفقات"));
                refreshFilesButtonState(); // Update button state on error

                // Log the error for debugging
                if (ex.getCause() != null && ex.getCause() instanceof IOException) {
                    LOG.error("IO Error loading attachments: " + ex.getCause().getMessage());
                } else {
                    LOG.error("Error loading attachments: " + ex.getMessage());
                }
            });
            return null;
        });
    }

    /**
     * Splits the list into views of up to 10 files, each on its own timeline 50 ms after the
     * previous one, so large folders fill in gradually. 25 files give batches of 10, 10 and 5 at
     * 0, 50 and 100 ms.
     */
    private void animateAttachmentBatches(List<File> attachments) {
        final int batchSize = 10;
        final int delayBetweenBatches = 50;

        List<List<File>> batches = new ArrayList<>();
        for (int i = 0; i < attachments.size(); i += batchSize) {
            // subList returns views of the filtered list, which is not changed after this point.
            batches.add(attachments.subList(i, Math.min(i + batchSize, attachments.size())));
        }

        for (int i = 0; i < batches.size(); i++) {
            final int batchIndex = i;
            List<File> batch = batches.get(i);

            Timeline batchTimeline = new Timeline(new KeyFrame(
                    Duration.millis(batchIndex * delayBetweenBatches),
                    e -> renderAttachmentTiles(batch)));
            batchTimeline.play();
        }
    }

    /**
     * Builds the entries on the executor and adds the tiles on the FX thread. Each batch is a
     * separate task, so nothing here makes tiles from different batches arrive in batch order.
     */
    private void renderAttachmentTiles(List<File> batch) {
        CompletableFuture.supplyAsync(() -> {
            return batch.stream()
                    .map(this::toAttachmentEntry)
                    .collect(Collectors.toList());
        }, executor).thenAcceptAsync(entries -> {
            for (AttachmentEntry entry : entries) {
                VBox tile = buildAttachmentTile(entry);
                attachmentsContainer.getChildren().add(tile);
            }
        }, Platform::runLater);
    }

    /**
     * Turns a file into the display data for a tile: its name, an extension-based icon path under
     * ICONS_PATH and the tooltip text.
     */
    private AttachmentEntry toAttachmentEntry(File file) {
        String name = file.getName();
        String iconFilePath = ICONS_PATH + iconFileName(name);
        String tooltip = "فتح: " + name;
        return new AttachmentEntry(name, iconFilePath, file, tooltip);
    }

    /**
     * Builds a 90 by 90 tile whose 32 px icon is fetched through the cache on the executor and set
     * once ready, so the tile can appear before its icon.
     */
    private VBox buildAttachmentTile(AttachmentEntry entry) {
        VBox tile = new VBox(5);
        tile.setAlignment(Pos.CENTER);
        tile.setPadding(new Insets(5));
        tile.setPrefWidth(90);
        tile.setPrefHeight(90);

        String baseStyle = "-fx-background-color: #f8f9fa; -fx-border-color: #dee2e6; " +
                "-fx-border-width: 1; -fx-background-radius: 4; -fx-border-radius: 4;";
        tile.setStyle(baseStyle);

        ImageView iconView = new ImageView();
        iconView.setFitWidth(ATTACHMENT_ICON_SIZE);
        iconView.setFitHeight(ATTACHMENT_ICON_SIZE);

        CompletableFuture.supplyAsync(() -> {
            return loadCachedImage(entry.iconPath, ATTACHMENT_ICON_SIZE);
        }, executor).thenAcceptAsync(image -> {
            if (image != null) {
                iconView.setImage(image);
            }
        }, Platform::runLater);

        Label nameLabel = new Label(entry.name);
        nameLabel.setWrapText(true);
        nameLabel.setMaxWidth(80);
        nameLabel.setTextAlignment(TextAlignment.CENTER);
        nameLabel.setStyle("-fx-font-size: 16px;");

        tile.getChildren().addAll(iconView, nameLabel);

        // Hover appends a second background colour to the base style. In an inline style the later
        // declaration wins, so only the fill changes, and leaving the tile restores the base
        // style.
        tile.setOnMouseEntered(e ->
                tile.setStyle(baseStyle + "-fx-background-color: #e9ecef;"));
        tile.setOnMouseExited(e ->
                tile.setStyle(baseStyle));
        tile.setOnMouseClicked(e -> {
            // Only a double click with the primary button opens the file.
            if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
                openFileAsync(entry.file);
            }
        });

        Tooltip.install(tile, new Tooltip(entry.tooltip));

        return tile;
    }
    /**
     * Picks the icon from the lower-cased extension, so "Scan.PDF" maps to pdf-icon.png. Only .jpg
     * and .png map to the image icon; .jpeg, .gif and every other extension fall back to
     * attach.png.
     */
    private String iconFileName(String fileName) {
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".pdf")) return "pdf-icon.png";
        if (lower.endsWith(".doc") || lower.endsWith(".docx")) return "word-icon.png";
        if (lower.endsWith(".xls") || lower.endsWith(".xlsx")) return "excel-icon.png";
        if (lower.endsWith(".jpg") || lower.endsWith(".png")) return "image-icon.png";
        return "attach.png";
    }
    /**
     * Enables the open-folder button only when a folder path is set and that directory exists. The
     * disk check runs on the executor and the button is updated on the FX thread; without a path
     * the button is disabled at once.
     */
    private void refreshFilesButtonState() {
        boolean enable = selectedLitigant != null
                && selectedLitigant.getAttachmentsFolder() != null
                && !selectedLitigant.getAttachmentsFolder().trim().isEmpty();

        if (enable && selectedLitigant.getAttachmentsFolder() != null) {
            CompletableFuture.supplyAsync(() -> {
                File folder = new File(selectedLitigant.getAttachmentsFolder());
                return folder.exists() && folder.isDirectory();
            }, executor).thenAcceptAsync(exists -> {
                openAttachmentFolderButton.setDisable(!exists);
            }, Platform::runLater);
        } else {
            openAttachmentFolderButton.setDisable(true);
        }
    }
    /**
     * Checks desktop support, null and existence on the FX thread, then opens the file with the
     * system's default application on the executor; errors come back as alerts through runLater.
     */
    private void openFileAsync(File file) {
        if (!Desktop.isDesktopSupported() || file == null || !file.exists()) {
            showWarning("خطأ", "لا يمكن فتح الملف أو الملف غير موجود.");
            return;
        }

        CompletableFuture.runAsync(() -> {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException e) {
                Platform.runLater(() ->
                        showError("خطأ في الفتح", "لا يمكن فتح الملف: " + e.getMessage()));
            } catch (UnsupportedOperationException e) {
                Platform.runLater(() ->
                        showError("غير مدعوم", "فتح الملفات غير مدعوم على هذا النظام."));
            } catch (SecurityException e) {
                Platform.runLater(() ->
                        showError("خطأ أمني", "لا توجد صلاحيات كافية لفتح رابط الملف."));
            }
        }, executor);
    }
    /**
     * Returns silently when desktop operations are unsupported. The open call is wrapped in
     * BackgroundTask and started with run(); an IOException is reported as an alert.
     */
    private void openFolder(File folder) {
        if (!Desktop.isDesktopSupported() || folder == null) {
            return;
        }

        BackgroundTask.ofRunnable(() -> {
                    try {
                        Desktop.getDesktop().open(folder);
                    } catch (IOException e) {
                        Platform.runLater(() ->
                                showError("خطأ في الفتح", "لا يمكن فتح الملف: " + e.getMessage()));
                    }
                }
        ).run();
    }

    /**
     * Immutable data for one attachment tile, built on a worker thread and read by
     * buildAttachmentTile on the FX thread.
     */
    private static class AttachmentEntry {
        final String name;
        final String iconPath;
        final File file;
        final String tooltip;

        AttachmentEntry(String name, String iconPath, File file, String tooltip) {
            this.name = name;
            this.iconPath = iconPath;
            this.file = file;
            this.tooltip = tooltip;
        }
    }


    // ============================================
    // Case Display Logic
    // ============================================
    // Builds the visual card for displaying case details

    private Node buildCaseCard(Lawsuit lawsuit) {
        // Called on the FX thread by displayCaseByIndex. The card stacks a header with number,
        // year and badges, a two-column parties grid, a details grid and collapsible
        // related-record sections. The investigation and police-report sections query the
        // repository while the card is being built.
        VBox box = new VBox(20);
        box.getStyleClass().add("enhanced-case-card");

        // Create header section with title and status
        VBox headerBox = new VBox(12);
        headerBox.getStyleClass().add("case-header-section");

        // Main title with case number and year
        HBox titleBox = new HBox(15);
        titleBox.setAlignment(Pos.CENTER_LEFT);

        VBox titleInfo = new VBox(5);
        String caseNumber = lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "غير محدد";
        // A missing year is shown as 0, e.g. case number "15" with no year gives a title ending in
        // "15 / 0".
        int caseYear = lawsuit.getCaseYear() != null ? lawsuit.getCaseYear() : 0;

        Label mainTitle = new Label(String.format("القضية رقم: %s / %d", caseNumber, caseYear));
        mainTitle.getStyleClass().add("case-number-title");

        // Case type
        String caseType = lawsuit.getCaseType() != null ? lawsuit.getCaseType() : "غير محدد";
        Label typeLabel = new Label("نوع القضية: " + caseType);
        typeLabel.getStyleClass().add("case-type-subtitle");

        // Code and automatic case number display
        HBox codeBox = new HBox(10);
        // Badges for the file code and the automatic number are added only when non-blank, so the
        // box may stay empty.
        codeBox.setAlignment(Pos.CENTER_RIGHT);
        
        if (lawsuit.getCaseCode() != null && !lawsuit.getCaseCode().trim().isEmpty()) {
            Label codeLabel = new Label("رقم الملف: " + lawsuit.getCaseCode());
            codeLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: #e74c3c; -fx-padding: 6 10; -fx-background-color: #ffebee; -fx-background-radius: 8;");
            codeBox.getChildren().add(codeLabel);
        }
        
        if (lawsuit.getAutomaticCaseNumber() != null && !lawsuit.getAutomaticCaseNumber().trim().isEmpty()) {
            Label automaticCaseLabel = new Label("الرقم الآلي: " + lawsuit.getAutomaticCaseNumber());
            automaticCaseLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: #3498db; -fx-padding: 6 10; -fx-background-color: #e3f2fd; -fx-background-radius: 8;");
            codeBox.getChildren().add(automaticCaseLabel);
        }
        
        titleInfo.getChildren().addAll(mainTitle, typeLabel, codeBox);
        HBox.setHgrow(titleInfo, Priority.ALWAYS);

        // Action buttons
        HBox actionButtons = new HBox(8);
        actionButtons.setAlignment(Pos.CENTER_RIGHT);

        Button viewButton = new Button("", loadIcon("/com/example/demo/icons/view.png", MEDIUM_ICON_SIZE));
        viewButton.getStyleClass().add("case-action-button");
        Tooltip.install(viewButton, new Tooltip("عرض التفاصيل الكاملة"));
        // Opens the full lawsuit screen in a modal window; the lambda captures this card's
        // lawsuit.
        viewButton.setOnAction(event -> showLawsuitDetails(lawsuit));

        actionButtons.getChildren().add(viewButton);

        titleBox.getChildren().addAll(titleInfo, actionButtons);

        // Status and dates row
        HBox statusBox = new HBox(20);
        statusBox.setAlignment(Pos.CENTER_LEFT);
        statusBox.getStyleClass().add("case-status-box");

        // The registration date and circuit badges appear only when those values are present.
        if (lawsuit.getCaseRegistrationDate() != null) {
            Label regDateLabel = new Label("تاريخ القيد: " + DateFormatter.getInstance().format(lawsuit.getCaseRegistrationDate()));
            regDateLabel.getStyleClass().add("case-date-info");
            statusBox.getChildren().add(regDateLabel);
        }

        // Circuit information
        if (lawsuit.getCircuitNumber() != null && !lawsuit.getCircuitNumber().trim().isEmpty()) {
            Label circuitLabel = new Label("الدائرة: " + lawsuit.getCircuitNumber());
            circuitLabel.getStyleClass().add("case-circuit-info");
            statusBox.getChildren().add(circuitLabel);
        }

        headerBox.getChildren().addAll(titleBox, new Separator(), statusBox);

        // Create parties section
        VBox partiesBox = new VBox(15);
        partiesBox.getStyleClass().add("parties-section");

        Label partiesTitle = new Label("أطراف القضية");
        partiesTitle.getStyleClass().add("section-title");

        GridPane partiesGrid = new GridPane();
        partiesGrid.setHgap(25);
        partiesGrid.setVgap(15);
        partiesGrid.getStyleClass().add("parties-grid");

        // Configure columns
        ColumnConstraints leftColumn = new ColumnConstraints();
        // Two equal 50% columns: clients in column 0 and litigants in column 1, both on row 0.
        leftColumn.setPercentWidth(50);
        ColumnConstraints rightColumn = new ColumnConstraints();
        rightColumn.setPercentWidth(50);
        partiesGrid.getColumnConstraints().addAll(leftColumn, rightColumn);

        // Clients section - only show clients, not litigants
        VBox clientsSection = buildPartiesSection("الموكلون", lawsuit.getClients(), lawsuit, true);
        // Passing true selects the Client branch in buildPartiesSection, so only Client entries
        // get their names and roles filled in.
        GridPane.setColumnIndex(clientsSection, 0);
        GridPane.setRowIndex(clientsSection, 0);

        // Litigants section
        VBox litigantsSection = buildPartiesSection("الخصوم", lawsuit.getLitigants(), lawsuit, false);
        GridPane.setColumnIndex(litigantsSection, 1);
        GridPane.setRowIndex(litigantsSection, 0);

        partiesGrid.getChildren().addAll(clientsSection, litigantsSection);
        partiesBox.getChildren().addAll(partiesTitle, partiesGrid);

        // Create detailed case information section
        VBox caseDetailsBox = new VBox(15);
        caseDetailsBox.getStyleClass().add("case-details-section");

        // Case details section
        Label caseDetailsTitle = new Label("تفاصيل القضية");
        caseDetailsTitle.getStyleClass().add("section-title");

        GridPane caseDetailsGrid = buildCaseDetailsGrid(lawsuit);
        caseDetailsGrid.getStyleClass().add("enhanced-lawsuit-details-grid");

        caseDetailsBox.getChildren().addAll(caseDetailsTitle, caseDetailsGrid);

        // Create collapsible sections for additional info
        VBox collapsibleSections = new VBox(15);
        collapsibleSections.getStyleClass().add("related-info-section");

        // Sessions section
        VBox sessionsSection = buildCollapsibleSection("الجلسات", buildSessionsSection(lawsuit));

        // Investigations section
        VBox investigationsSection = buildCollapsibleSection("التحقيقات", buildInvestigationsSection(lawsuit));

        // Police reports section
        VBox policeReportsSection = buildCollapsibleSection("المحاضر", buildPoliceReportsSection(lawsuit));

        // Execution procedures section
        VBox executionSection = buildCollapsibleSection("إجراءات التنفيذ", buildExecutionSection(lawsuit));

        // Administrative tasks section
        VBox tasksSection = buildCollapsibleSection("المهام الإدارية", buildTasksSection(lawsuit));

        // Experts section
        VBox expertsSection = buildCollapsibleSection("الخبراء", buildExpertsSection(lawsuit));

        // Each section's content starts expanded, and the order here is the order on screen.
        collapsibleSections.getChildren().addAll(
                sessionsSection, investigationsSection, policeReportsSection,
                executionSection, tasksSection, expertsSection
        );

        // Opposing counsel section
        if (lawsuit.getOpposingCounsel() != null) {
            // The opposing-counsel section is added only when the lawsuit has one.
            VBox counselSection = buildCollapsibleSection("محامي الخصوم", buildCounselCard(lawsuit.getOpposingCounsel()));
            collapsibleSections.getChildren().add(counselSection);
        }

        // Add all sections to main box
        box.getChildren().addAll(
                headerBox,
                partiesBox,
                caseDetailsBox,
                collapsibleSections
        );

        return box;
    }

    /**
     * Never returns null: on a missing resource or an error it returns an empty ImageView of the
     * same size, so layouts keep their spacing.
     */
    private ImageView loadIcon(String path, int size) {
        try {
            Image image = loadCachedImage(path, size);
            if (image != null) {
                ImageView imageView = new ImageView(image);
                imageView.setFitWidth(size);
                imageView.setFitHeight(size);
                return imageView;
            }
        } catch (Exception e) {
            LOG.debug("Could not load icon: {}", path);
        }
        // Return empty ImageView if icon fails to load
        ImageView emptyIcon = new ImageView();
        emptyIcon.setFitWidth(size);
        emptyIcon.setFitHeight(size);
        return emptyIcon;
    }

    /**
     * Opens the lawsuit details screen as a maximized, application-modal window owned by this
     * window. The controller loads the lawsuit by id before the window is shown.
     */
    private void showLawsuitDetails(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent detailsView = loader.load();
            
            LawsuitDetailsController controller = loader.getController();
            
            // Closing the details window returns to the litigant view
            controller.setOnBackCallback(() -> {
                // The stage is looked up from the view's scene when the callback runs, which works
                // because the scene is attached below before the window is shown.
                Stage stage = (Stage) detailsView.getScene().getWindow();
                stage.close();
            });
            
            // Load the lawsuit details
            controller.loadLawsuitDetails(lawsuit.getId());
            
            // Create a new stage for the details view
            Stage detailsStage = new Stage();
            detailsStage.initModality(Modality.APPLICATION_MODAL);
            detailsStage.initOwner(rootPane.getScene().getWindow());
            detailsStage.setTitle("تفاصيل القضية رقم: " + lawsuit.getCaseNumber() + "/" + lawsuit.getCaseYear());
            
            Scene scene = new Scene(detailsView);
            detailsStage.setScene(scene);
            detailsStage.setMaximized(true);
            detailsStage.show();
            
        } catch (IOException e) {
            LOG.error("Failed to load lawsuit details view", e);
            showError("خطأ في النظام", "لا يمكن فتح شاشة تفاصيل القضية: " + e.getMessage());
        }
    }

    /**
     * Builds one column of the parties grid. isClients decides whether entries are read as Client
     * or Litigant and which role lookups are used; an entry of the other type gets a card with the
     * default name and no roles.
     */
    private VBox buildPartiesSection(String title, List<?> parties, Lawsuit lawsuit, boolean isClients) {
        VBox section = new VBox(12);
        section.getStyleClass().add("enhanced-parties-container");

        // Section header
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);

        Label sectionTitle = new Label(title);
        sectionTitle.getStyleClass().add("parties-container-title");
        HBox.setHgrow(sectionTitle, Priority.ALWAYS);

        header.getChildren().add(sectionTitle);
        section.getChildren().add(header);

        if (parties != null && !parties.isEmpty()) {
            VBox partiesList = new VBox(8);
            partiesList.getStyleClass().add("parties-list");

            for (Object party : parties) {
                VBox partyCard = new VBox(8);
                partyCard.getStyleClass().add("enhanced-party-card");

                String name = "";
                String contact = "";
                String initialRole = "";
                String appealRole = "";
                String cassationRole = "";

                // Role parts 1, 2 and 4 feed the three badges below; the client and litigant
                // branches use parallel lookups keyed by the party's id.
                if (isClients && party instanceof Client) {
                    Client client = (Client) party;
                    name = client.getName();
                    contact = client.getPhone();
                    
                    // Get initial role
                    initialRole = lawsuit.getClientRolePart1(client.getId());

                    appealRole = lawsuit.getClientRolePart2(client.getId());
                    cassationRole = lawsuit.getClientRolePart4(client.getId());
                } else if (!isClients && party instanceof Litigant) {
                    Litigant litigant = (Litigant) party;
                    name = litigant.getName();
                    contact = litigant.getPhone();

                    initialRole = lawsuit.getLitigantRolePart1(litigant.getId());
                    appealRole = lawsuit.getLitigantRolePart2(litigant.getId());
                    cassationRole = lawsuit.getLitigantRolePart4(litigant.getId());
                }

                // Create party name row
                HBox nameRow = new HBox(8);
                nameRow.setAlignment(Pos.CENTER_LEFT);
                
                Label partyName = new Label(valueOrDefault(name, "غير محدد"));
                partyName.getStyleClass().add("party-name");
                HBox.setHgrow(partyName, Priority.ALWAYS);
                
                nameRow.getChildren().add(partyName);

                // Create roles section
                VBox rolesBox = new VBox(2);

                // Add role badges if they exist
                if (initialRole != null && !initialRole.trim().isEmpty() && !initialRole.equals("غير محدد")) {
                    // A badge is added only for a non-null, non-blank role that differs from the
                    // not-specified literal; each of the three badges has its own colour.
                    Label initialRoleLabel = new Label("ابتدائي: " + initialRole);
                    initialRoleLabel.getStyleClass().add("party-role");
                    initialRoleLabel.setStyle("-fx-text-fill: #27ae60; -fx-font-weight: bold;");
                    rolesBox.getChildren().add(initialRoleLabel);
                }

                if (appealRole != null && !appealRole.trim().isEmpty() && !appealRole.equals("غير محدد")) {
                    Label appealLabel = new Label("استئناف: " + appealRole);
                    appealLabel.getStyleClass().add("party-role");
                    appealLabel.setStyle("-fx-text-fill: #f39c12; -fx-font-weight: bold;");
                    rolesBox.getChildren().add(appealLabel);
                }

                if (cassationRole != null && !cassationRole.trim().isEmpty() && !cassationRole.equals("غير محدد")) {
                    Label cassationLabel = new Label("تمييز: " + cassationRole);
                    cassationLabel.getStyleClass().add("party-role");
                    cassationLabel.setStyle("-fx-text-fill: #e74c3c; -fx-font-weight: bold;");
                    rolesBox.getChildren().add(cassationLabel);
                }

                partyCard.getChildren().add(nameRow);

                // The roles box is added only when at least one badge exists, so cards without
                // roles have no empty gap.
                if (!rolesBox.getChildren().isEmpty()) {
                    partyCard.getChildren().add(rolesBox);
                }

                // The contact line appears only for a non-blank phone, so valueOrDefault here
                // always returns the phone itself.
                if (contact != null && !contact.trim().isEmpty()) {
                    Label partyContact = new Label("📞 " + valueOrDefault(contact, "غير متوفر"));
                    partyContact.getStyleClass().add("party-contact");
                    partyCard.getChildren().add(partyContact);
                }

                partiesList.getChildren().add(partyCard);
            }
            section.getChildren().add(partiesList);
        } else {
            // The empty message names clients or litigants depending on isClients.
            Label empty = new Label("لا يوجد " + (isClients ? "موكلون" : "خصوم") + " مسجلون");
            empty.getStyleClass().add("empty-parties-label");
            section.getChildren().add(empty);
        }

        return section;
    }

    /**
     * Adds a label and value row only for fields that are present, and row advances only when a
     * row is added, so the grid has no gaps. With number and year set and type blank, the number
     * is row 0, the year row 1 and the subject, if set, row 2.
     */
    private GridPane buildCaseDetailsGrid(Lawsuit lawsuit) {
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(12);

        ColumnConstraints labelColumn = new ColumnConstraints();
        // The label column is 120 to 150 px wide, and the value column takes the remaining width.
        labelColumn.setMinWidth(120);
        labelColumn.setPrefWidth(150);
        ColumnConstraints valueColumn = new ColumnConstraints();
        valueColumn.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(labelColumn, valueColumn);

        int row = 0;

        // Basic case information
        if (lawsuit.getCaseNumber() != null && !lawsuit.getCaseNumber().trim().isEmpty()) {
            addGridRow(grid, row++, "رقم القضية:", lawsuit.getCaseNumber());
        }

        if (lawsuit.getCaseYear() != null) {
            addGridRow(grid, row++, "سنة القضية:", lawsuit.getCaseYear().toString());
        }

        if (lawsuit.getCaseType() != null && !lawsuit.getCaseType().trim().isEmpty()) {
            addGridRow(grid, row++, "نوع الدعوى:", lawsuit.getCaseType());
        }

        if (lawsuit.getCaseSubject() != null && !lawsuit.getCaseSubject().trim().isEmpty()) {
            addGridRow(grid, row++, "موضوع الدعوى:", lawsuit.getCaseSubject());
        }

        if (lawsuit.getCourtName() != null && !lawsuit.getCourtName().trim().isEmpty()) {
            addGridRow(grid, row++, "المحكمة:", lawsuit.getCourtName());
        }

        if (lawsuit.getCaseRegistrationDate() != null) {
            addGridRow(grid, row++, "تاريخ القيد:", DateFormatter.getInstance().format(lawsuit.getCaseRegistrationDate()));
        }

        if (lawsuit.getCircuitName() != null && !lawsuit.getCircuitName().trim().isEmpty()) {
            addGridRow(grid, row++, "النيابة:", lawsuit.getCircuitName());
        }

        if (lawsuit.getClassification() != null && !lawsuit.getClassification().trim().isEmpty()) {
            addGridRow(grid, row++, "تصنيف القضية:", lawsuit.getClassification());
        }

        if (lawsuit.getLawyerName() != null && !lawsuit.getLawyerName().trim().isEmpty()) {
            addGridRow(grid, row++, "اسم المحامي:", lawsuit.getLawyerName());
        }

        // Additional identification numbers
        if (lawsuit.getCaseCode() != null && !lawsuit.getCaseCode().trim().isEmpty()) {
            addGridRow(grid, row++, "رقم الملف:", lawsuit.getCaseCode());
        }

        if (lawsuit.getAutomaticCaseNumber() != null && !lawsuit.getAutomaticCaseNumber().trim().isEmpty()) {
            addGridRow(grid, row++, "الرقم الآلي:", lawsuit.getAutomaticCaseNumber());
        }

        // Degree numbers
        if (lawsuit.getFirstDegreeNumber() != null && !lawsuit.getFirstDegreeNumber().trim().isEmpty()) {
            addGridRow(grid, row++, "رقم أول درجة:", lawsuit.getFirstDegreeNumber());
        }

        if (lawsuit.getAppealNumber() != null && !lawsuit.getAppealNumber().trim().isEmpty()) {
            addGridRow(grid, row++, "رقم الاستئناف:", lawsuit.getAppealNumber());
        }

        if (lawsuit.getCassationNumber() != null && !lawsuit.getCassationNumber().trim().isEmpty()) {
            addGridRow(grid, row++, "الرقم بالتمييز:", lawsuit.getCassationNumber());
        }

        if (lawsuit.getPowerOfAttorneyNumber() != null && !lawsuit.getPowerOfAttorneyNumber().trim().isEmpty()) {
            addGridRow(grid, row++, "رقم التوكيل:", lawsuit.getPowerOfAttorneyNumber());
        }

        return grid;
    }

    /**
     * Wraps content under a header with a toggle button; the content starts expanded, shown by the
     * down arrow.
     */
    private VBox buildCollapsibleSection(String title, VBox content) {
        VBox section = new VBox(10);
        section.getStyleClass().add("collapsible-section");

        // Header with toggle
        HBox header = new HBox(10);
        header.getStyleClass().add("collapsible-header");
        header.setAlignment(Pos.CENTER_LEFT);

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("collapsible-title");
        HBox.setHgrow(titleLabel, Priority.ALWAYS);

        Button toggleButton = new Button("▼");
        toggleButton.getStyleClass().add("toggle-button");

        header.getChildren().addAll(titleLabel, toggleButton);

        // Content starts expanded
        content.setVisible(true);
        content.setManaged(true);

        // Toggle functionality
        toggleButton.setOnAction(event -> {
            // visible and managed flip together so collapsed content frees its space; the arrow
            // shows the new state, right for collapsed and down for expanded.
            boolean isVisible = content.isVisible();
            content.setVisible(!isVisible);
            content.setManaged(!isVisible);
            toggleButton.setText(isVisible ? "▶" : "▼");
        });

        section.getChildren().addAll(header, content);
        return section;
    }

    /**
     * Adds the label and value in columns 0 and 1 of the given row; a null or blank value shows
     * "-", and long values wrap.
     */
    private void addGridRow(GridPane grid, int row, String label, String value) {
        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("grid-label");

        Label valueNode = new Label(value != null && !value.trim().isEmpty() ? value : "-");
        valueNode.getStyleClass().add("grid-value");
        valueNode.setWrapText(true);

        grid.add(labelNode, 0, row);
        grid.add(valueNode, 1, row);
    }

    /**
     * Lists the lawsuit's sessions newest first, with undated ones last. The sorting happens on a
     * stream, so the lawsuit's own list keeps its order.
     */
    private VBox buildSessionsSection(Lawsuit lawsuit) {
        VBox sessionsContainer = new VBox(10);
        sessionsContainer.setStyle("-fx-padding: 15 0 0 0;");

        // Section header
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");

        Label title = new Label("الجلسات القضائية");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);

        header.getChildren().add(title);
        sessionsContainer.getChildren().add(header);

        List<JudicialSession> sessions = lawsuit.getSessions();

        if (sessions != null && !sessions.isEmpty()) {
            // Sort sessions by date (newest first)
            sessions.stream()
                    .sorted(Comparator.comparing(JudicialSession::getSessionDate,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(session -> sessionsContainer.getChildren().add(buildSessionCard(session)));
        } else {
            Label empty = createPlaceholderLabel("لا توجد جلسات مسجلة لهذه القضية.");
            sessionsContainer.getChildren().add(empty);
        }

        return sessionsContainer;
    }

    /**
     * Unlike sessions, investigations are queried from the repository here, on the thread building
     * the card. A query failure is logged and shown as a placeholder inside this section while the
     * other sections still build.
     */
    private VBox buildInvestigationsSection(Lawsuit lawsuit) {
        VBox investigationsContainer = new VBox(10);
        investigationsContainer.setStyle("-fx-padding: 15 0 0 0;");

        // Section header
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");

        Label title = new Label("جلسات التحقيق");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);

        header.getChildren().add(title);
        investigationsContainer.getChildren().add(header);

        try {

            List<ProsecutionInvestigation> investigations = litigantRepository.getProsecutionInvestigationsByCaseId(lawsuit.getId());

            if (investigations != null && !investigations.isEmpty()) {
                // Newest first, with undated investigations last.
                investigations.stream()
                        .sorted(Comparator.comparing(ProsecutionInvestigation::getInvestigationDate,
                                Comparator.nullsLast(Comparator.reverseOrder())))
                        .forEach(investigation -> investigationsContainer.getChildren().add(buildInvestigationCard(investigation)));
            } else {
                Label empty = createPlaceholderLabel("لا توجد جلسات تحقيق مسجلة لهذه القضية.");
                investigationsContainer.getChildren().add(empty);
            }
        } catch (SQLException e) {
            LOG.error("خطأ في جلب جلسات التحقيق للقضية {}: {}",
                    lawsuit.getId(), e.getMessage());
            Label error = createPlaceholderLabel("خطأ في تحميل جلسات التحقيق.");
            investigationsContainer.getChildren().add(error);
        }

        return investigationsContainer;
    }

    /**
     * Same pattern as investigations: police reports are queried while the card is built and
     * sorted newest first with undated reports last, and a query failure becomes a placeholder.
     */
    private VBox buildPoliceReportsSection(Lawsuit lawsuit) {
        VBox reportsContainer = new VBox(10);
        reportsContainer.setStyle("-fx-padding: 15 0 0 0;");

        // Section header
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");

        Label title = new Label("محاضر الشرطة");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);

        header.getChildren().add(title);
        reportsContainer.getChildren().add(header);

        try {

            List<PoliceReport> reports = litigantRepository.getPoliceReportsByCaseId(lawsuit.getId());

            if (reports != null && !reports.isEmpty()) {
                reports.stream()
                        .sorted(Comparator.comparing(PoliceReport::getReportDate,
                                Comparator.nullsLast(Comparator.reverseOrder())))
                        .forEach(report -> reportsContainer.getChildren().add(buildPoliceReportCard(report)));
            } else {
                Label empty = createPlaceholderLabel("لا توجد محاضر شرطة مسجلة لهذه القضية.");
                reportsContainer.getChildren().add(empty);
            }
        } catch (SQLException e) {
            LOG.error("خطأ في جلب محاضر الشرطة للقضية {}: {}",
                    lawsuit.getId(), e.getMessage());
            Label error = createPlaceholderLabel("خطأ في تحميل محاضر الشرطة.");
            reportsContainer.getChildren().add(error);
        }

        return reportsContainer;
    }

    /**
     * Execution procedures come from the lawsuit filled in by loadCasesForLitigant and are sorted
     * by request date, newest first, undated last.
     */
    private VBox buildExecutionSection(Lawsuit lawsuit) {
        VBox executionContainer = new VBox(10);
        executionContainer.setStyle("-fx-padding: 15 0 0 0;");

        // Section header
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");

        Label title = new Label("إجراءات التنفيذ");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);

        header.getChildren().add(title);
        executionContainer.getChildren().add(header);

        List<ExecutionProcedure> procedures = lawsuit.getExecutionProcedures();

        if (procedures != null && !procedures.isEmpty()) {
            procedures.stream()
                    .sorted(Comparator.comparing(ExecutionProcedure::getRequestDate,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(procedure -> executionContainer.getChildren().add(buildExecutionCard(procedure)));
        } else {
            Label empty = createPlaceholderLabel("لا توجد إجراءات تنفيذ مسجلة لهذه القضية.");
            executionContainer.getChildren().add(empty);
        }

        return executionContainer;
    }

    /**
     * Administrative tasks from the loaded lawsuit, newest creation time first and tasks without
     * one last.
     */
    private VBox buildTasksSection(Lawsuit lawsuit) {
        VBox tasksContainer = new VBox(10);
        tasksContainer.setStyle("-fx-padding: 15 0 0 0;");

        // Section header
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");

        Label title = new Label("المهام الإدارية");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);

        header.getChildren().add(title);
        tasksContainer.getChildren().add(header);

        List<AdministrativeTask> tasks = lawsuit.getAdministrativeTasks();

        if (tasks != null && !tasks.isEmpty()) {
            tasks.stream()
                    .sorted(Comparator.comparing(AdministrativeTask::getCreatedAt,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(task -> tasksContainer.getChildren().add(buildTaskCard(task)));
        } else {
            Label empty = createPlaceholderLabel("لا توجد مهام إدارية مسجلة لهذه القضية.");
            tasksContainer.getChildren().add(empty);
        }

        return tasksContainer;
    }

    /**
     * Experts are listed in the order the lawsuit holds them, without sorting.
     */
    private VBox buildExpertsSection(Lawsuit lawsuit) {
        VBox expertsContainer = new VBox(10);
        expertsContainer.setStyle("-fx-padding: 15 0 0 0;");

        // Section header
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");

        Label title = new Label("الخبراء المنتدبون");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);

        header.getChildren().add(title);
        expertsContainer.getChildren().add(header);

        List<Expert> experts = lawsuit.getExperts();

        if (experts != null && !experts.isEmpty()) {
            experts.forEach(expert -> expertsContainer.getChildren().add(buildExpertCard(expert)));
        } else {
            Label empty = createPlaceholderLabel("لا يوجد خبراء مسجلون لهذه القضية.");
            expertsContainer.getChildren().add(empty);
        }

        return expertsContainer;
    }

    /**
     * The name label is inserted at index 0 after the optional phone and address lines, so it is
     * always the first line of the card.
     */
    private VBox buildCounselCard(OpposingCounsel counsel) {
        VBox wrapper = new VBox(10);
        wrapper.setStyle("-fx-padding: 15 0 0 0;");

        // Header for the section
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("lawsuit-card-header");

        Label title = new Label("محامي الخصوم");
        title.getStyleClass().add("details-section-title");
        header.getChildren().add(title);

        wrapper.getChildren().add(header);

        if (counsel == null) {
            Label empty = createPlaceholderLabel("لا يوجد محامي خصوم مسجل لهذه القضية.");
            wrapper.getChildren().add(empty);
        } else {
            VBox card = new VBox(8);
            card.setPadding(new Insets(12));
            card.getStyleClass().add("session-card");

            Label name = new Label("الاسم: " + (counsel.getName() != null ? counsel.getName() : "غير محدد"));
            name.getStyleClass().add("session-card-title");

            // Add contact details if available
            if (counsel.getPhone() != null && !counsel.getPhone().trim().isEmpty()) {
                Label phone = new Label("الهاتف: " + counsel.getPhone());
                phone.getStyleClass().add("session-card-detail");
                card.getChildren().add(phone);
            }

            if (counsel.getAddress() != null && !counsel.getAddress().trim().isEmpty()) {
                Label address = new Label("العنوان: " + counsel.getAddress());
                address.getStyleClass().add("session-card-detail");
                card.getChildren().add(address);
            }

            card.getChildren().add(0, name);
            wrapper.getChildren().add(card);
        }

        return wrapper;
    }

    /**
     * With no litigant the file buttons are hidden at once. Otherwise a task on the executor posts
     * the visibility back to the FX thread, where the flag below keeps them hidden.
     */
    private void updateFilesDisplay() {
        if (selectedLitigant == null) {
            if (filesDisplayBox != null) {
                filesDisplayBox.setVisible(false);
                filesDisplayBox.setManaged(false);
            }
            return;
        }

        CompletableFuture.runAsync(() -> {
            try {
                boolean hasFiles = false; // File display stays hidden for litigants

                Platform.runLater(() -> {
                    if (filesDisplayBox != null) {
                        filesDisplayBox.setVisible(hasFiles);
                        filesDisplayBox.setManaged(hasFiles);
                    }
                });

            } catch (Exception e) {
                LOG.error("Error updating file display buttons for litigant", e);
                Platform.runLater(() -> {
                    if (filesDisplayBox != null) {
                        filesDisplayBox.setVisible(false);
                        filesDisplayBox.setManaged(false);
                    }
                });
            }
        }, executor);
    }

    /**
     * Loads every lawsuit of selectedLitigant with its related records and shows the first one. A
     * spinner fills the case area while a default-pool task runs the queries; the result replaces
     * currentCases on the FX thread.
     */
    private void loadCasesForLitigant() {
        litigantCasesContainer.getChildren().clear();
        if (selectedLitigant == null) {
            litigantCasesContainer.getChildren().add(createPlaceholderLabel("الرجاء تحديد خصم لعرض قضاياه."));
            currentCases.clear();
            caseIndex = -1;
            updateCaseNavigation();
            return;
        }

        Litigant requestedLitigant = selectedLitigant;
        ProgressIndicator loader = new ProgressIndicator();
        loader.setPrefSize(30, 30);
        litigantCasesContainer.getChildren().add(loader);

        CompletableFuture.supplyAsync(() -> {
            try {
                // selectedLitigant is read when the task runs, not when it was scheduled.
                List<Lawsuit> lawsuits = litigantRepository.getCasesByLitigantId(selectedLitigant.getId());

                // Eight independent sub-queries per lawsuit run in parallel on the executor, e.g.
                // 40 tasks for 5 lawsuits. Each catches its own SQLException and stores an empty
                // list, an empty map or null, so one failed query leaves only that part empty
                // instead of failing the whole load.
                List<CompletableFuture<Void>> futures = new ArrayList<>();
                for (Lawsuit lawsuit : lawsuits) {
                    futures.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setClients(litigantRepository.getClientsByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            LOG.error("Failed to load clients for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setClients(new ArrayList<>());
                        }
                    }, executor));

                    futures.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setLitigants(litigantRepository.getLitigantsByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            LOG.error("Failed to load litigants for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setLitigants(new ArrayList<>());
                        }
                    }, executor));

                    futures.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setOpposingCounsel(litigantRepository.getOpposingCounselByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            LOG.error("Failed to load opposing counsel for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setOpposingCounsel(null);
                        }
                    }, executor));

                    futures.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setSessions(litigantRepository.getSessionsByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            LOG.error("Failed to load sessions for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setSessions(new ArrayList<>());
                        }
                    }, executor));

                    futures.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setExecutionProcedures(litigantRepository.getExecutionProceduresByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            LOG.error("Failed to load execution procedures for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setExecutionProcedures(new ArrayList<>());
                        }
                    }, executor));

                    futures.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setAdministrativeTasks(litigantRepository.getAdministrativeTasksByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            LOG.error("Failed to load administrative tasks for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setAdministrativeTasks(new ArrayList<>());
                        }
                    }, executor));

                    futures.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setClientRoles(litigantRepository.loadClientRoles(lawsuit.getId()));
                        } catch (SQLException e) {
                            LOG.error("Failed to load client roles for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setClientRoles(new HashMap<>());
                        }
                    }, executor));

                    futures.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setLitigantRoles(litigantRepository.loadLitigantRoles(lawsuit.getId()));
                        } catch (SQLException e) {
                            LOG.error("Failed to load litigant roles for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setLitigantRoles(new HashMap<>());
                        }
                    }, executor));
                }

                // Blocks this worker until every sub-query has finished, so the lawsuits are fully
                // populated before they are sorted and handed to the FX thread.
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

                // Higher years come first and missing years last. Within a year, case numbers
                // compare as strings, so "15" comes before "2", and missing numbers go last.
                lawsuits.sort(Comparator.comparing(Lawsuit::getCaseYear,
                                Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(Lawsuit::getCaseNumber,
                                Comparator.nullsLast(Comparator.naturalOrder())));


                return lawsuits;
            } catch (SQLException e) {
                LOG.error("Error loading cases for litigant {}: {}", selectedLitigant.getId(), e.getMessage());
                throw new RuntimeException(e);

            }
        }).thenAcceptAsync(lawsuits -> {
            // Runs on the FX thread: the spinner is removed and the first case shown, or a
            // placeholder is shown with caseIndex -1 when there are none.
            if (selectedLitigant != requestedLitigant) {
                return;
            }
            litigantCasesContainer.getChildren().clear();
            this.currentCases = lawsuits;

            if (currentCases.isEmpty()) {
                litigantCasesContainer.getChildren().add(createPlaceholderLabel("لا توجد دعاوى مسجلة لهذا الخصم."));
                caseIndex = -1;
            } else {
                caseIndex = 0;
                displayCaseByIndex(caseIndex);
            }
            updateCaseNavigation();
        }, Platform::runLater).exceptionally(ex -> {
            // The error alert blocks first; only after it is closed are the placeholder added,
            // currentCases emptied, caseIndex reset and the navigation hidden.
            Platform.runLater(() -> {
                litigantCasesContainer.getChildren().clear();
                showError("خطأ تحميل القضايا", "فشل تحميل قضايا الخصم: " + ex.getMessage());
                litigantCasesContainer.getChildren().add(createPlaceholderLabel("خطأ في تحميل القضايا."));
                currentCases.clear();
                caseIndex = -1;
                updateCaseNavigation();
            });
            return null;
        });
    }



    /**
     * Finds the list's virtual flow by its style class and calls getLastVisibleCell and getIndex
     * on it by reflection. Any failure falls back to min(size - 1, PAGE_SIZE). With 60 rows loaded
     * that gives 20, below the 57 that scheduleScrollCheck needs; with 22 rows it also gives 20,
     * which reaches the threshold of 19 and loads a page.
     */
    private int getLastVisibleIndex() {
        try {
            Node cell = litigantListView.lookup(".virtual-flow");
            if (cell != null) {
                var method = cell.getClass().getMethod("getLastVisibleCell");
                method.setAccessible(true);
                Object lastVisible = method.invoke(cell);
                if (lastVisible != null) {
                    var indexMethod = lastVisible.getClass().getMethod("getIndex");
                    indexMethod.setAccessible(true);
                    return (int) indexMethod.invoke(lastVisible);
                }
            }
        } catch (Exception e) {
            // Fallback: assume we're near the beginning if we can't determine
        }
        return Math.min(litigants.size() - 1, PAGE_SIZE);
    }

    // ============================================
    // Image and Alert Handling

    private Image loadCachedImage(String path, int size) {
        // Returns the cached image while its weak reference is still live. Otherwise it loads the
        // resource scaled to fit size by size, keeping the aspect ratio and smoothing, and stores
        // a new weak reference under "path@size". A missing resource is logged and returns null.
        // Two threads that miss at once may both load the image; the last put wins.
        final String key = path + "@" + size;
        WeakReference<Image> ref = imageCache.get(key);

        if (ref != null) {
            Image cached = ref.get();
            if (cached != null) {
                return cached;
            }
        }

        try (InputStream is = getClass().getResourceAsStream(path)) {
            if (is == null) {
                LOG.error("Icon not found: " + path);
                return null;
            }
            // Load scaled to the requested size
            Image image = new Image(is, size, size, true, true);
            imageCache.put(key, new WeakReference<>(image));
            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }



    /**
     * Shows a right-to-left alert and waits for it to close, so it must run on the FX thread;
     * background code reaches it through runLater. When the view has a window the alert blocks
     * only that window; otherwise it blocks the whole application.
     */
    private void showAlert(Alert.AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // Set owner to main stage for modality if available
        try {
            if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                alert.initOwner(rootPane.getScene().getWindow());
                // Window modal: blocks interaction with the owner window
                alert.initModality(Modality.WINDOW_MODAL);
            } else {
                // Default to application modal if owner is not available
                alert.initModality(Modality.APPLICATION_MODAL);
            }
        } catch (Exception e) {
            LOG.error("Could not set owner/modality for alert: " + e.getMessage());
            alert.initModality(Modality.APPLICATION_MODAL); // Fallback
        }

        alert.showAndWait();
    }

    /**
     * Error alert with a fixed header text; callers supply only the title and the message.
     */
    private void showError(String title, String content) {
        showAlert(Alert.AlertType.ERROR, title, "خطأ", content);
    }

    private void showWarning(String title, String content) {
        showAlert(Alert.AlertType.WARNING, title, "تنبيه", content);
    }

    private void showInfo(String title, String content) {
        showAlert(Alert.AlertType.INFORMATION, title, "نجاح", content);
    }

    /**
     * Same owner and modality rules as showAlert, but the button result is returned; callers act
     * only on ButtonType.OK.
     */
    private Optional<ButtonType> showConfirmation(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText("تأكيد الإجراء");
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // Set owner to main stage for modality if available
        try {
            if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                alert.initOwner(rootPane.getScene().getWindow());
                alert.initModality(Modality.WINDOW_MODAL);
            } else {
                alert.initModality(Modality.APPLICATION_MODAL);
            }
        } catch (Exception e) {
            LOG.error("Could not set owner/modality for confirmation alert: " + e.getMessage());
            alert.initModality(Modality.APPLICATION_MODAL);
        }

        return alert.showAndWait();
    }

    /**
     * Session card: the formatted date, or a not-specified text, as its title, plus a fixed detail
     * line.
     */
    private Node buildSessionCard(JudicialSession session) {
        VBox box = new VBox(8);
        box.setPadding(new Insets(12));
        box.getStyleClass().add("session-card");

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        Label dateLabel = new Label("جلسة " + (session.getSessionDate() != null ? DateFormatter.getInstance().format(session.getSessionDate()) : "غير محدد"));
        dateLabel.getStyleClass().add("session-card-title");
        HBox.setHgrow(dateLabel, Priority.ALWAYS);

        header.getChildren().add(dateLabel);

        VBox detailsBox = new VBox(5);

        Label type = new Label("جلسة قضائية");
        type.getStyleClass().add("session-card-detail");
        detailsBox.getChildren().add(type);

        box.getChildren().addAll(header, new Separator(), detailsBox);
        return box;
    }

    /**
     * Investigation card with the number and date in its header; the result line is added only
     * when non-blank.
     */
    private Node buildInvestigationCard(ProsecutionInvestigation investigation) {
        VBox box = new VBox(8);
        box.setPadding(new Insets(12));
        box.getStyleClass().add("session-card");

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        Label titleLabel = new Label("تحقيق رقم: " + (investigation.getInvestigationNumber() != null ? investigation.getInvestigationNumber() : "غير محدد"));
        titleLabel.getStyleClass().add("session-card-title");

        Label dateLabel = new Label(investigation.getInvestigationDate() != null ? DateFormatter.getInstance().format(investigation.getInvestigationDate()) : "غير محدد");
        dateLabel.getStyleClass().add("session-card-date");

        header.getChildren().addAll(titleLabel, dateLabel);

        VBox details = new VBox(5);
        if (investigation.getInvestigationResult() != null && !investigation.getInvestigationResult().trim().isEmpty()) {
            Label result = new Label("النتيجة: " + investigation.getInvestigationResult());
            result.getStyleClass().add("session-card-detail");
            details.getChildren().add(result);
        }

        box.getChildren().addAll(header, new Separator(), details);
        return box;
    }

    /**
     * Police report card with the number and date in its header and a fixed detail line.
     */
    private Node buildPoliceReportCard(PoliceReport report) {
        VBox box = new VBox(8);
        box.setPadding(new Insets(12));
        box.getStyleClass().add("session-card");

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        Label titleLabel = new Label("محضر رقم: " + (report.getReportNumber() != null ? report.getReportNumber() : "غير محدد"));
        titleLabel.getStyleClass().add("session-card-title");

        Label dateLabel = new Label(report.getReportDate() != null ? DateFormatter.getInstance().format(report.getReportDate()) : "غير محدد");
        dateLabel.getStyleClass().add("session-card-date");

        header.getChildren().addAll(titleLabel, dateLabel);

        VBox details = new VBox(5);
        Label statement = new Label("محضر شرطة");
        statement.getStyleClass().add("session-card-detail");
        details.getChildren().add(statement);

        box.getChildren().addAll(header, new Separator(), details);
        return box;
    }

    /**
     * Execution card titled with the procedure id and its request date; the procedure-type line is
     * added only when non-blank.
     */
    private Node buildExecutionCard(ExecutionProcedure procedure) {
        VBox box = new VBox(8);
        box.setPadding(new Insets(12));
        box.getStyleClass().add("session-card");

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        Label titleLabel = new Label("طلب تنفيذ: " + procedure.getId());
        titleLabel.getStyleClass().add("session-card-title");

        Label dateLabel = new Label(procedure.getRequestDate() != null ? DateFormatter.getInstance().format(procedure.getRequestDate()) : "غير محدد");
        dateLabel.getStyleClass().add("session-card-date");

        header.getChildren().addAll(titleLabel, dateLabel);

        VBox details = new VBox(5);
        if (procedure.getProcedureType() != null && !procedure.getProcedureType().trim().isEmpty()) {
            Label type = new Label("النوع: " + procedure.getProcedureType());
            type.getStyleClass().add("session-card-detail");
            details.getChildren().add(type);
        }

        Label taskType = new Label("إجراء تنفيذ");
        taskType.getStyleClass().add("session-card-detail");
        details.getChildren().add(taskType);

        box.getChildren().addAll(header, new Separator(), details);
        return box;
    }

    /**
     * Task card with the title or a fallback text, plus type and status lines when they are
     * present.
     */
    private Node buildTaskCard(AdministrativeTask task) {
        VBox box = new VBox(8);
        box.setPadding(new Insets(12));
        box.getStyleClass().add("session-card");

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        Label titleLabel = new Label(task.getTitle() != null ? task.getTitle() : "مهمة غير مسماة");
        titleLabel.getStyleClass().add("session-card-title");
        HBox.setHgrow(titleLabel, Priority.ALWAYS);

        header.getChildren().add(titleLabel);

        VBox details = new VBox(5);
        if (task.getTaskType() != null && !task.getTaskType().trim().isEmpty()) {
            Label type = new Label("النوع: " + task.getTaskType());
            type.getStyleClass().add("session-card-detail");
            details.getChildren().add(type);
        }

        if (task.getStatus() != null && !task.getStatus().trim().isEmpty()) {
            Label status = new Label("الحالة: " + task.getStatus());
            status.getStyleClass().add("session-card-detail");
            details.getChildren().add(status);
        }

        box.getChildren().addAll(header, new Separator(), details);
        return box;
    }

    /**
     * Expert card with the name or a fallback text and up to two detail lines for non-blank
     * values.
     */
    private Node buildExpertCard(Expert expert) {
        VBox box = new VBox(8);
        box.setPadding(new Insets(12));
        box.getStyleClass().add("session-card");

        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        Label nameLabel = new Label(expert.getName() != null ? expert.getName() : "خبير غير مسمى");
        nameLabel.getStyleClass().add("session-card-title");
        HBox.setHgrow(nameLabel, Priority.ALWAYS);

        header.getChildren().add(nameLabel);

        VBox details = new VBox(5);
        if (expert.getSpecialization() != null && !expert.getSpecialization().trim().isEmpty()) {
            Label specialization = new Label("التخصص: " + expert.getSpecialization());
            specialization.getStyleClass().add("session-card-detail");
            details.getChildren().add(specialization);
        }

        if (expert.getPhoneNumber() != null && !expert.getPhoneNumber().trim().isEmpty()) {
            Label phone = new Label("الهاتف: " + expert.getPhoneNumber());
            phone.getStyleClass().add("session-card-detail");
            details.getChildren().add(phone);
        }

        box.getChildren().addAll(header, new Separator(), details);
        return box;
    }
    // ============================================
    // Custom List Cell (Inner Class)
    // ============================================
    private class LitigantListCell extends ListCell<Litigant> {
        /**
         * Reusable list cell that renders a litigant as a three-row card of icons and text. The
         * layout is built once per cell, and only the texts and images change when the cell is
         * reused for another item.
         */
        private final VBox cardLayout;
        private final ImageView nameIcon;
        private final ImageView phoneIcon;
        private final ImageView typeIcon;
        private final Label nameLabel;
        private final Label phoneLabel;
        private final Label typeLabel;


        public LitigantListCell() {
            cardLayout = new VBox(5);
            cardLayout.getStyleClass().add("litigant-card");

            nameLabel = new Label();
            nameLabel.getStyleClass().add("litigant-card-name");

            phoneLabel = new Label();
            phoneLabel.getStyleClass().add("litigant-card-phone");

            typeLabel = new Label();
            typeLabel.getStyleClass().add("litigant-card-type");

            nameIcon = new ImageView();
            nameIcon.setFitWidth(SMALL_ICON_SIZE);
            nameIcon.setFitHeight(SMALL_ICON_SIZE);

            phoneIcon = new ImageView();
            phoneIcon.setFitWidth(SMALL_ICON_SIZE);
            phoneIcon.setFitHeight(SMALL_ICON_SIZE);

            typeIcon = new ImageView();
            typeIcon.setFitWidth(SMALL_ICON_SIZE);
            typeIcon.setFitHeight(SMALL_ICON_SIZE);

            HBox nameBox = new HBox(8, nameIcon, nameLabel);
            nameBox.setAlignment(Pos.CENTER_LEFT);
            HBox phoneBox = new HBox(8, phoneIcon, phoneLabel);
            phoneBox.setAlignment(Pos.CENTER_LEFT);
            HBox typeBox = new HBox(8, typeIcon, typeLabel);
            typeBox.setAlignment(Pos.CENTER_LEFT);

            cardLayout.getChildren().addAll(nameBox, phoneBox, typeBox);
        }

        @Override
        protected void updateItem(Litigant litigant, boolean empty) {
            super.updateItem(litigant, empty);
            // Empty or null items clear the graphic; since no text is ever set, cells show only
            // the graphic.
            if (empty || litigant == null) {
                setGraphic(null);
            } else {
                // Icons come from loadCachedImage, so reused cells usually hit the cache instead
                // of reloading resources. The type icon uses the same literal comparison as the
                // details pane.
                nameLabel.setText(litigant.getName() + " (خصم)");
                nameIcon.setImage(loadCachedImage(ICONS_PATH + "litigant.png", SMALL_ICON_SIZE));

                phoneIcon.setImage(loadCachedImage(ICONS_PATH + "phone.png", SMALL_ICON_SIZE));
                phoneLabel.setText(valueOrDefault(litigant.getPhone(), "لا يوجد رقم هاتف"));

                String type = litigant.getLitigantType();
                if ("شركة".equals(type)) {
                    typeIcon.setImage(loadCachedImage(ICONS_PATH + "company.png", SMALL_ICON_SIZE));
                } else {
                    typeIcon.setImage(loadCachedImage(ICONS_PATH + "person.png", SMALL_ICON_SIZE));
                }
                typeLabel.setText("النوع: " + valueOrDefault(type, "غير محدد"));
                setGraphic(cardLayout);
            }
        }
    }
}
