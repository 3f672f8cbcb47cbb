/*
 * Drives a JavaFX screen that lists clients page by page, shows the selected client's details and
 * shows which file categories exist for that client. initialize wires the button handlers, the
 * search listener, the list items, the cell factory and the scroll filter, then starts the first
 * display and clears the details. loadClients fetches a page off the FX thread through the
 * DatabaseFacade, then on the FX thread replaces or appends list items and advances offset and
 * hasMore, with loading guarding against overlapping fetches. Selecting a client fills the labels,
 * switches between company and individual fields, refreshes related sections, and then
 * updateFileButtons scans the cases on the executor and hands visibility back through
 * Platform.runLater.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.ClientRole;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.LegalCase;
import com.example.demo.model.Litigant;
import com.example.demo.model.Matter;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.service.ConflictChecker;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.AppState;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DateFormatter;
import com.example.demo.utilities.DialCodes;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.FileManager;
import com.example.demo.utilities.Formats;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.StepTracker;
import com.example.demo.utilities.ThemeManager;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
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
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.CacheHint;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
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

/**
 * Controller displaying the lawsuits associated with a selected client,
 * with detailed information about each case.
 * <p>
 * The builders copy model values into plain labels rather than binding them, so after a model
 * changes, the affected card or section must be rebuilt for the screen to show the change.
 */
public class ClientsListController {

    /**
     * Messages use {} placeholders filled from the trailing arguments; when the last argument is
     * an exception, it is logged with its stack trace.
     */
    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    private static final String ICONS_PATH                  = "/com/example/demo/icons/";
    private static final String RESOURCE_BASE_PATH          = "/com/example/demo/";
    private static final String MAIN_VIEW_FXML              = "main-view.fxml";

    private static final int    SMALL_ICON_SIZE                     = 16;
    /**
     * Rows requested per database fetch; a page that comes back with fewer rows than this ends
     * paging, e.g. 13 rows set hasMore to false and move offset on by 13.
     */
    private static final int    CLIENT_PAGE_SIZE                    = 20;
    private static final int    AVATAR_ICON_SIZE                    = 32;
    private static final int    MEDIUM_ICON_SIZE                    = 20;
    private static final double SCROLL_LOAD_THRESHOLD               = 0.8;

    @FXML private BorderPane rootPane;
    /**
     * Layer whose opacity is animated by fadeInOverlay and fadeOutOverlay; once a form is shown,
     * clicks on it go to onOverlayMouseClicked.
     *
     * Overlay layer for forms. It is hidden with both setVisible(false) and setManaged(false), so
     * it neither draws nor takes layout space.
     */
    @FXML private StackPane formOverlayContainer;
    /**
     * Holds one form at a time, because showOverlayForm clears it before adding the new form.
     */
    @FXML private VBox formContentContainer;
    @FXML private ListView<Client> clientListView;
    @FXML private VBox clientCasesContainer;
    @FXML private VBox clientDetailsPane;
    @FXML private VBox placeholderPane;
    @FXML private TilePane attachmentsContainer;
    /**
     * Shows the number of readable attachment files in parentheses; it is reset to (0) whenever a
     * load starts or no folder is known.
     */
    @FXML private Label attachmentCountLabel;
    @FXML private Label clientNameDetailsLabel;
    @FXML private StackPane clientDetailsAvatarContainer;
    @FXML private ImageView clientDetailsAvatarIcon;
    @FXML private Label clientPhoneDetailsLabel;
    @FXML private Label clientAddressDetailsLabel;
    @FXML private Label clientSecondaryPhoneDetailsLabel;
    @FXML private Label clientEmailDetailsLabel;
    @FXML private Label clientTypeDetailsLabel;
    @FXML private Label clientNationalIdDetailsLabel;
    @FXML private Label clientCommercialRegisterDetailsLabel;
    @FXML private Label clientMaritalStatusDetailsLabel;
    @FXML private Label clientSourceDetailsLabel;
    @FXML private Label clientIdIssuingAuthorityDetailsLabel;
    @FXML private Label clientTaxCardDetailsLabel;
    @FXML private Label clientCreatedDateDetailsLabel;
    @FXML private HBox caseNavigationBox;
    @FXML private Label caseCounterLabel;
    @FXML private TextField searchField;
    @FXML private Button backButton;
    @FXML private Button editButton;
    @FXML private Button deleteButton;
    @FXML private Button whatsappButton;
    @FXML private Button documentButton;
    @FXML private Button prevCaseButton;
    @FXML private Button nextCaseButton;
    @FXML private Button addAttachmentButton;
    /**
     * Enabled only after a background check confirms that the client's attachments folder exists
     * as a directory; see updateOpenFolderButton.
     */
    @FXML private Button openAttachmentFolderButton;
    /**
     * Rebuilt from scratch by refreshPoaList, which returns early while this is null.
     */
    @FXML private VBox poaContainer;
    /**
     * Shows the record count as "(n)", e.g. "(3)" for three records; it is optional and skipped
     * when null.
     */
    @FXML private Label poaCountLabel;
    @FXML private ProgressIndicator listLoadingIndicator;
    @FXML private VBox companiesContainer;
    @FXML private Label companiesCountLabel;
    @FXML private Button addCompanyEstablishmentBtn;
    @FXML private Button addCommercialRegisterBtn;
    @FXML private HBox filesDisplayBox;
    @FXML private Button sessionsFilesButton;
    @FXML private Button executionFilesButton;
    @FXML private Button investigationFilesButton;
    @FXML private Button policeFilesButton;
    @FXML private Button poaFilesButton;

    /**
     * Backing list of clientListView; loadClients replaces its contents when offset is zero and
     * appends to it otherwise, always from the FX thread.
     *
     * Observable list of clients; removing an entry here is how a deleted client leaves the
     * in-memory list.
     *
     * Backing list for the clients view; its size is what `handleScrollPosition` measures the last
     * visible index against.
     *
     * Backing list of loaded clients. The near-end check looks items up here, so it must hold the
     * same objects the cells display.
     */
    private final ObservableList<Client> clients = FXCollections.observableArrayList();
    /**
     * Client shown in the details pane, set by showClientDetails; loadClients reselects it after a
     * new search, and updateFileButtons hides every file button while it is null.
     *
     * Client whose records are shown. While it is null, refreshPoaList and collectPoaDocuments do
     * nothing and handleAddPowerOfAttorney warns and stops.
     *
     * Remembered so refresh can reload the same client; it stays null until set, and refresh does
     * nothing while it is null.
     *
     * Null until a client is chosen; every file and new-lawsuit handler checks it first and only
     * shows a warning while it is null.
     *
     * Client whose files are on screen; `editCompany` passes it to the builder as plaintiff
     * without checking for null.
     */
    private Client client;

    /**
     * Every database query in this class goes through this facade, some from background threads
     * (the fetch in loadClients and the file scans in updateFileButtons).
     *
     * Typed as the DataAccess interface with DatabaseFacade as the implementation;
     * loadClientCases calls it from many executor threads at once, one call per related-record
     * type per lawsuit.
     *
     * A single repository instance per controller, used from the background loader and again
     * synchronously when the investigations section is built.
     *
     * Read by loadCompanies to fetch the client's companies; the SQL runs on whatever thread calls
     * loadCompanies.
     *
     * Every database call here goes through this facade, one per controller instance, and each
     * call can throw `SQLException`.
     */
    private final DataAccess caseRepository = new DatabaseFacade();
    private final FileManager fileManager = new FileManager();
    private final Map<String, WeakReference<Image>> imageCache = new ConcurrentHashMap<>();

    // Application state
    /**
     * Replaced wholesale by the sorted result of loadClientCases; because the list is sorted
     * year-descending, index 0 is the newest case.
     *
     * Replaced wholesale on each successful load rather than merged, so it always holds exactly
     * the last client's cases.
     *
     * Lawsuits whose first entry becomes the target of document drafting.
     */
    private List<Lawsuit> cases   = new ArrayList<>();
    /**
     * Starts at -1, before any valid index into cases.
     *
     * -1 means no case is shown (no client, no cases, or a load error); a successful non-empty
     * load resets it to 0.
     *
     * Cursor into cases; -1 means no case is selected, which displayCaseByIndex treats as out of
     * range and answers with a placeholder.
     */
    private int           caseIndex = -1;

    /**
     * Rows already loaded for the current term, passed as the offset of the next page query; it is
     * zero for a first page, which makes loadClients replace the list instead of appending.
     *
     * Paging state for loadClients: the offset is reset to 0 by every filterAndDisplayClients
     * call, and loading and hasMore gate both filterAndDisplayClients and loadMoreClients.
     */
    private int offset         = 0;

    /**
     * Set before a fetch starts and cleared on both the success and the failure path, each time on
     * the FX thread; hasMore turns false once a page comes back short.
     *
     * Together with `hasMore`, this guards paging: `handleScrollPosition` asks for the next page
     * only while `loading` is false and `hasMore` is true.
     *
     * Paging guards: the scroll and near-end triggers fire only while no load is running and more
     * clients may exist.
     */
    private boolean loading  = false;
    private boolean hasMore  = true;

    /**
     * Empty text stands for no filter, matching the convention of loadClients where an empty term
     * loads the plain page instead of a search.
     */
    private String  searchTerm = "";

    /**
     * Cached pool that runs the file scans of updateFileButtons, creating threads on demand so a
     * slow disk scan does not block the FX thread.
     *
     * Cached pool used by openDocument so the desktop call never runs on the FX thread; threads
     * are created on demand and reused while idle.
     *
     * A cached pool creates threads on demand and reuses idle ones, so the twelve per-lawsuit
     * loading tasks each get a thread rather than waiting in a queue.
     *
     * Cached pool that creates threads as needed and reuses idle ones; delete and
     * attachment-folder work run on it.
     *
     * Cached pool that creates threads on demand, so several attachment copies started close
     * together each get a worker instead of waiting in a queue.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * pendingTimeline holds the delayed playback from scheduleTimelinePlayback; stopTimelines
     * stops and drops both timelines.
     */
    private Timeline pendingTimeline;
    private Timeline animationTimeline;
    private CompletableFuture<Void> pendingTask;

    /**
     * Builds the client's folder path and re-reads the client's attachment list from disk; it is
     * called only from the background stage of refreshAttachments.
     */
    private final FileManager attachmentService = new FileManager();
    private CompletableFuture<Void> attachmentLoadTask; // Pending attachment load, cancelled when a new one starts
    private int attachmentLoadGeneration; // Bumped on each refresh so results of earlier loads are dropped

    private boolean active = true;
    /**
     * Weak references let the garbage collector reclaim icons that nothing else holds, so an entry
     * can be present yet empty and must be checked. A concurrent map is used, so it can be read
     * from more than one thread.
     */
    private final Map<String, WeakReference<Image>> iconCache = new ConcurrentHashMap<>();

    /* ──────────────────── Initialization ──────────────────── */

    @FXML
    public void initialize() {
        // The scene can still be null while initialize runs because the root may not be attached
        // yet; the theme is only applied when it exists.
        if (rootPane.getScene() != null) {
            ThemeManager.applyThemeToScene(rootPane.getScene());
        }
        bindActions();

        installTooltips();
        bindClientList();

        // Items and the selection listener are bound first so the first results appear in the list
        // and later selections reach onClientChanged.
        filterAndDisplayClients();
        // The first load completes asynchronously, so this clearing runs before any client rows
        // arrive.
        clearClientDetails(); // Start with a clear state
    }


    /**
     * Besides tooltips this sets the starting layout: case navigation hidden, folder button
     * disabled, spinner hidden, placeholder shown and details hidden.
     */
    private void installTooltips() {
        Tooltip.install(backButton,              new Tooltip("العودة للشاشة الرئيسية"));
        Tooltip.install(editButton,              new Tooltip("تعديل بيانات الموكل"));
        Tooltip.install(deleteButton,            new Tooltip("حذف الموكل"));
        Tooltip.install(whatsappButton,          new Tooltip("إرسال رسالة واتساب"));
        Tooltip.install(documentButton,          new Tooltip("صياغة مستند للموكل"));
        Tooltip.install(addAttachmentButton,     new Tooltip("إضافة مرفق"));
        Tooltip.install(openAttachmentFolderButton, new Tooltip("فتح مجلد المرفقات"));
        Tooltip.install(prevCaseButton,          new Tooltip("القضية السابقة"));
        Tooltip.install(nextCaseButton,          new Tooltip("القضية التالية"));

        // setVisible(false) alone would keep the node's space in layout; pairing it with
        // setManaged(false) removes the space too, a pattern used throughout this class.
        caseNavigationBox.setVisible(false);
        caseNavigationBox.setManaged(false);
        openAttachmentFolderButton.setDisable(true);
        listLoadingIndicator.setVisible(false);

        // Initial UI state
        if (placeholderPane != null) {
            placeholderPane.setVisible(true);
            placeholderPane.setManaged(true);
        }
        clientDetailsPane.setVisible(false);
        clientDetailsPane.setManaged(false);

    }



    private void bindActions() {
        backButton.setOnAction(this::onNavigateToMainAction);
        editButton.setOnAction(this::onUpdateClientAction);
        deleteButton.setOnAction(this::onDeleteClientAction);
        whatsappButton.setOnAction(this::onOpenWhatsAppAction);
        documentButton.setOnAction(this::onCraftDocumentAction);
        addAttachmentButton.setOnAction(this::onAddAttachmentAction);
        openAttachmentFolderButton.setOnAction(this::onOpenAttachmentFolderAction);

        // The listener fires on every text change, not only on enter.
        searchField.textProperty().addListener(this::onSearchTextChanged);
    }

    private void bindClientList() {
        clientListView.setItems(clients);
        clientListView.getSelectionModel().selectedItemProperty().addListener(this::onClientChanged);
        bindClientListCells();
    }

    private void bindClientListCells() {
        clientListView.setCellFactory(listView -> createClientCell(listView));
        // An event filter receives scroll events before the list's own handlers, so onClientsScroll sees
        // every wheel movement over the list.
        clientListView.addEventFilter(ScrollEvent.SCROLL, this::onClientsScroll);
    }

    /* ──────────────────── Client List Logic ──────────────────── */

    /**
     * Loads clients from the database, either as a new search or as the next page.
     * @param term The search term. Use "" to load all.
     * @param isNewSearch True if this is a new search or initial load.
     */
    private void loadClients(String term, boolean isNewSearch) {
        // A call made while another fetch is running is dropped, not queued, so a new search typed
        // during a page fetch does not start its own fetch.
        if (loading) return;
        loading = true;

        if (isNewSearch) {
            // The spinner is shown only for new searches; appended pages load without it.
            showListLoading();
        }

        // supplyAsync without an executor runs on the common ForkJoinPool, and offset is read
        // there when the task runs.
        CompletableFuture.supplyAsync(() -> {
            try {
                List<Client> result;
                if (term.isEmpty()) {
                    result = caseRepository.getClientsPage(offset, CLIENT_PAGE_SIZE);
                } else {
                    result = caseRepository.searchClients(term, offset, CLIENT_PAGE_SIZE);
                }
                // Rows with an id of zero or less are removed here, and hasMore and offset below
                // use the count after this filtering.
                return result.stream()
                        .filter(c -> c.getId() > 0)
                        .collect(Collectors.toList());
            } catch (SQLException e) {
                logger.error("خطأ في تحميل الموكلين من قاعدة البيانات", e);
                // Wrapping makes the future complete exceptionally, so thenAcceptAsync is skipped
                // and the exceptionally handler runs instead.
                throw new RuntimeException(e);
            }
        }).thenAcceptAsync(newClients -> {
            // Passing Platform::runLater as the executor puts this continuation on the FX thread,
            // where list and flag changes are allowed.
            if (offset == 0) {
                clients.setAll(newClients);
            } else {
                clients.addAll(newClients);
            }

            // With 20 rows hasMore stays true and offset moves from 0 to 20; a following page of 7
            // rows leaves hasMore false and offset at 27.
            hasMore = newClients.size() >= CLIENT_PAGE_SIZE;
            // An empty page leaves offset unchanged.
            if (!newClients.isEmpty()) {
                offset += newClients.size();
            }

            // After a new search the previously shown client is selected and scrolled into view
            // again; runLater defers this until after the current pulse has taken the new items.
            if (client != null && isNewSearch) {
                Platform.runLater(() -> {
                    clientListView.getSelectionModel().select(client);
                    clientListView.scrollTo(client);
                });
            }

            // The guard is cleared only after the list, offset and hasMore are updated, so a
            // scroll during the update cannot start a fetch with a stale offset.
            loading = false;
            if (isNewSearch) {
                hideListLoading();
            }
        }, Platform::runLater).exceptionally(ex -> {
            // exceptionally can run on whichever thread completed the future, so the flag reset
            // and the dialog are posted to the FX thread.
            Platform.runLater(() -> {
                loading = false;
                if (isNewSearch) {
                    hideListLoading();
                }
                // ex is normally a CompletionException wrapping the RuntimeException above, so its
                // message carries the nested exception text.
                showError("خطأ في تحميل البيانات", "فشل تحميل قائمة الموكلين: " + ex.getMessage());
            });
            // Returning null completes the chain normally so the failure is not reported again.
            return null;
        });
    }

    /**
     * A null client clears the pane; a negative id clears it and warns, while an id of zero passes
     * this check.
     */
    private void showClientDetails(Client client) {
        if (client == null) {
            clearClientDetails();
            return;
        }
        if (client.getId() < 0) {
            clearClientDetails();
            showWarning("تحديد غير صحيح", "هذه الشاشة مخصصة للموكلين فقط.");
            return;
        }

        // Stored before the labels are filled so the refresh calls at the end and
        // updateFileButtons work on this client.
        this.client = client;
        logger.info("Selected Client: " + client.getName() + " (ID: " + client.getId() + ")");

        // Populate common basic data
        clientNameDetailsLabel.setText(client.getName());
        // Each optional field is shown with a fallback text passed to valueOrDefault.
        clientPhoneDetailsLabel.setText("الهاتف: " + valueOrDefault(client.getPhone(), "غير متوفر"));
        clientAddressDetailsLabel.setText("العنوان: " + valueOrDefault(client.getAddress(), "غير متوفر"));
        clientSecondaryPhoneDetailsLabel.setText("الهاتف الثانوي: " + valueOrDefault(client.getSecondaryPhone(), "غير متوفر"));
        clientEmailDetailsLabel.setText("البريد الإلكتروني: " + valueOrDefault(client.getEmail(), "غير متوفر"));
        clientTypeDetailsLabel.setText("نوع الموكل: " + valueOrDefault(client.getClientType(), "غير محدد"));

        // The type is matched with equals on the company literal, so null or any other value takes
        // the individual path.
        String clientType = client.getClientType();
        
        // Update avatar based on client type
        if (clientDetailsAvatarContainer != null && clientDetailsAvatarIcon != null) {
            // Remove existing type classes
            clientDetailsAvatarContainer.getStyleClass().removeAll("avatar-company", "avatar-person");
            
            // Add appropriate class based on client type
            if ("شركة".equals(clientType)) {
                // Load company icon
                clientDetailsAvatarIcon.setImage(loadIcon(ICONS_PATH + "company.png", AVATAR_ICON_SIZE));
                clientDetailsAvatarContainer.getStyleClass().add("avatar-company");
            } else {
                // Load person icon (default for individuals)
                clientDetailsAvatarIcon.setImage(loadIcon(ICONS_PATH + "person.png", AVATAR_ICON_SIZE));
                clientDetailsAvatarContainer.getStyleClass().add("avatar-person");
            }
        }

        // Type-specific data display
        if ("شركة".equals(clientType)) {
            // Hide individual-specific fields
            clientNationalIdDetailsLabel.setVisible(false);
            clientNationalIdDetailsLabel.setManaged(false);
            clientMaritalStatusDetailsLabel.setVisible(false);
            clientMaritalStatusDetailsLabel.setManaged(false);
            clientIdIssuingAuthorityDetailsLabel.setVisible(false);
            clientIdIssuingAuthorityDetailsLabel.setManaged(false);

            // Show company-specific fields
            clientCommercialRegisterDetailsLabel.setText("السجل التجاري: " + valueOrDefault(client.getCommercialRegister(), "غير متوفر"));
            clientCommercialRegisterDetailsLabel.setVisible(true);
            clientCommercialRegisterDetailsLabel.setManaged(true);

            // For companies the tax card label is always shown, with the fallback text when the
            // value is missing.
            clientTaxCardDetailsLabel.setText("البطاقة الضريبية: " + valueOrDefault(client.getTaxCard(), "غير متوفر"));
            clientTaxCardDetailsLabel.setVisible(true);
            clientTaxCardDetailsLabel.setManaged(true);

        } else {
            // It's an Individual (or undefined type)
            // Hide company-specific fields
            clientCommercialRegisterDetailsLabel.setVisible(false);
            clientCommercialRegisterDetailsLabel.setManaged(false);

            // Show individual-specific fields
            clientNationalIdDetailsLabel.setText("الرقم القومي: " + valueOrDefault(client.getNationalId(), "غير متوفر"));
            clientNationalIdDetailsLabel.setVisible(true);
            clientNationalIdDetailsLabel.setManaged(true);

            clientMaritalStatusDetailsLabel.setText("الحالة الاجتماعية: " + valueOrDefault(client.getMaritalStatus(), "غير متوفر"));
            clientMaritalStatusDetailsLabel.setVisible(true);
            clientMaritalStatusDetailsLabel.setManaged(true);

            clientIdIssuingAuthorityDetailsLabel.setText("جهة إصدار الهوية: " + valueOrDefault(client.getIdIssuingAuthority(), "غير متوفر"));
            clientIdIssuingAuthorityDetailsLabel.setVisible(true);
            clientIdIssuingAuthorityDetailsLabel.setManaged(true);

            // Show tax card if available for individuals
            String taxCard = client.getTaxCard();
            // For individuals the label appears only for a non-blank value; a value of only spaces
            // hides it.
            if (taxCard != null && !taxCard.trim().isEmpty()) {
                clientTaxCardDetailsLabel.setText("البطاقة الضريبية: " + taxCard);
                clientTaxCardDetailsLabel.setVisible(true);
                clientTaxCardDetailsLabel.setManaged(true);
            } else {
                clientTaxCardDetailsLabel.setVisible(false);
                clientTaxCardDetailsLabel.setManaged(false);
            }
        }

        // Populate other less common fields
        if (clientSourceDetailsLabel != null) {
            // The source label is optional in the layout; getSourceLabel is shown without a
            // fallback.
            clientSourceDetailsLabel.setText("مصدر الموكل: " + client.getSourceLabel());
        }

        // A missing creation date shows the fallback; otherwise only the date part is formatted
        // through the shared DateFormatter instance.
        String date = client.getCreatedDate() != null ? DateFormatter.getInstance().format(client.getCreatedDate().toLocalDate()) : "غير متوفر";
        clientCreatedDateDetailsLabel.setText("تاريخ الإنشاء: " + date);

        // Switch UI to show details pane
        if (placeholderPane != null) {
            // Swap the placeholder for the details pane now that it is filled.
            placeholderPane.setVisible(false);
            placeholderPane.setManaged(false);
        }
        clientDetailsPane.setVisible(true);
        clientDetailsPane.setManaged(true);

        // These refreshes run in sequence; updateFileButtons runs once the cases load finishes,
        // because its background task reads whatever cases holds when the task runs.
        loadClientCases();
        refreshAttachments();
        refreshPoaList();
        loadCompanies();
        
    }
    
    /**
     * Updates the file display buttons visibility based on available files in each category.
     */
    private void updateFileButtons() {
        // With no client, all five buttons and their box are hidden right away and no scan is
        // started.
        if (client == null) {
            sessionsFilesButton.setVisible(false);
            sessionsFilesButton.setManaged(false);
            executionFilesButton.setVisible(false);
            executionFilesButton.setManaged(false);
            investigationFilesButton.setVisible(false);
            investigationFilesButton.setManaged(false);
            policeFilesButton.setVisible(false);
            policeFilesButton.setManaged(false);
            poaFilesButton.setVisible(false);
            poaFilesButton.setManaged(false);
            filesDisplayBox.setVisible(false);
            filesDisplayBox.setManaged(false);
            return;
        }

        // Database queries and directory listings run on the executor; only the resulting
        // booleans, which are effectively final, are carried into the runLater block.
        CompletableFuture.runAsync(() -> {
            try {
                // Check sessions
                List<File> sessionFiles = collectSessionFiles();
                boolean hasSessions = !sessionFiles.isEmpty();

                // Check executions
                List<File> executionFiles = collectExecutionFiles();
                boolean hasExecutions = !executionFiles.isEmpty();

                // Check investigations
                List<File> investigationFiles = collectInvestigationFiles();
                boolean hasInvestigations = !investigationFiles.isEmpty();

                // Check police reports
                List<File> policeReportFiles = collectPoliceReportFiles();
                boolean hasPoliceReports = !policeReportFiles.isEmpty();

                // Check POA documents
                List<File> poaFiles = collectPoaDocuments();
                boolean hasPoa = !poaFiles.isEmpty();

                // Check if any files exist at all
                boolean hasAnyFiles = hasSessions || hasExecutions || hasInvestigations || hasPoliceReports || hasPoa;

                // Update UI on main thread
                Platform.runLater(() -> {
                    sessionsFilesButton.setVisible(hasSessions);
                    sessionsFilesButton.setManaged(hasSessions);
                    
                    executionFilesButton.setVisible(hasExecutions);
                    executionFilesButton.setManaged(hasExecutions);
                    
                    investigationFilesButton.setVisible(hasInvestigations);
                    investigationFilesButton.setManaged(hasInvestigations);
                    
                    policeFilesButton.setVisible(hasPoliceReports);
                    policeFilesButton.setManaged(hasPoliceReports);
                    
                    poaFilesButton.setVisible(hasPoa);
                    poaFilesButton.setManaged(hasPoa);
                    
                    // Hide the entire HBox if no files exist at all
                    filesDisplayBox.setVisible(hasAnyFiles);
                    filesDisplayBox.setManaged(hasAnyFiles);
                    
                    logger.debug("File display buttons updated - Session: {}, Execution: {}, Investigation: {}, Police: {}", 
                            hasSessions, hasExecutions, hasInvestigations, hasPoliceReports);
                });

            } catch (Exception e) {
                // SQL failures are already caught per lawsuit inside the collect methods, so this
                // catch handles other exceptions; it hides the box but leaves each button's
                // earlier state untouched.
                logger.error("Error updating file display buttons", e);
                Platform.runLater(() -> {
                    filesDisplayBox.setVisible(false);
                    filesDisplayBox.setManaged(false);
                });
            }
        }, executor);
    }
    
    /**
     * Collects session files for the current client's cases.
     */
    private List<File> collectSessionFiles() {
        List<File> sessionFiles = new ArrayList<>();

        // A null or empty cases list yields an empty result; a query failure for one lawsuit is
        // logged and the loop continues.
        if (cases != null) {
            for (Lawsuit lawsuit : cases) {
                try {
                    // Sessions are loaded but contribute no files
                    caseRepository.getSessionsByLawsuitId(lawsuit.getId());
                } catch (SQLException e) {
                    logger.error("Error loading sessions for lawsuit: " + lawsuit.getId(), e);
                }
            }
        }

        return sessionFiles;
    }
    
    /**
     * Collects all execution files for the current client's cases.
     * Execution procedures store folder paths in their attachments folder field.
     */
    private List<File> collectExecutionFiles() {
        List<File> executionFiles = new ArrayList<>();

        if (cases != null) {
            for (Lawsuit lawsuit : cases) {
                try {
                    // Each procedure's attachments folder is read as a folder path; one lawsuit's SQL failure
                    // is logged without stopping the others.
                    List<ExecutionProcedure> procedures = caseRepository.getExecutionProceduresByLawsuitId(lawsuit.getId());
                    for (ExecutionProcedure procedure : procedures) {
                        // Null or blank folders are skipped, and so is any path that does not
                        // exist or is not a directory.
                        if (procedure.getAttachmentsFolder() != null && !procedure.getAttachmentsFolder().trim().isEmpty()) {
                            File folder = new File(procedure.getAttachmentsFolder());
                            if (folder.exists() && folder.isDirectory()) {
                                // Scan folder for files
                                File[] files = folder.listFiles();
                                if (files != null) {
                                    for (File file : files) {
                                        if (file.isFile()) {
                                            executionFiles.add(file);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    logger.error("Error loading execution procedures for lawsuit: " + lawsuit.getId(), e);
                }
            }
        }

        return executionFiles;
    }
    
    /**
     * Collects all investigation files for the current client's cases.
     */
    private List<File> collectInvestigationFiles() {
        List<File> investigationFiles = new ArrayList<>();

        if (cases != null) {
            for (Lawsuit lawsuit : cases) {
                try {
                    // An investigation's document path may name a single file, which is added
                    // directly, or a folder, whose top-level files are added.
                    List<ProsecutionInvestigation> investigations =
                        caseRepository.getProsecutionInvestigationsByCaseId(lawsuit.getId());
                    for (ProsecutionInvestigation investigation : investigations) {
                        if (investigation.getDocumentPath() != null && !investigation.getDocumentPath().trim().isEmpty()) {
                            // A path that does not exist matches neither branch and adds nothing;
                            // a blank path is skipped before this.
                            File file = new File(investigation.getDocumentPath());
                            if (file.exists() && file.isFile()) {
                                investigationFiles.add(file);
                            } else if (file.exists() && file.isDirectory()) {
                                // If document path is a directory, scan it
                                File[] files = file.listFiles();
                                if (files != null) {
                                    for (File f : files) {
                                        if (f.isFile()) {
                                            investigationFiles.add(f);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    // A failure for one lawsuit is logged and the scan goes on with the next
                    // lawsuit.
                    logger.error("Error loading prosecution investigations for lawsuit: " + lawsuit.getId(), e);
                }
            }
        }

        return investigationFiles;
    }

    /*
     * Backs a JavaFX screen for one client, showing that client's powers of attorney as cards loaded
     * from poa-card.fxml and letting the user add, edit, delete, inspect and open them. Every change
     * goes through caseRepository and then refreshPoaList, which rebuilds all cards from a fresh query
     * instead of patching the existing ones. Add and edit share add-poa-form.fxml, shown inside an
     * overlay that fades in and out. Details and delete confirmation use modal dialogs owned by
     * rootPane's window. Documents are opened by the desktop on executor threads, and any failure is
     * routed back to the FX thread.
     */

    /**
     * Gathers document files for the police reports of every lawsuit in cases, with one repository
     * query per lawsuit. A path naming a regular file is added directly, and a path naming a
     * directory adds only its direct child files, not nested folders. Blank or missing paths add
     * nothing. Relative paths are resolved as java.io.File resolves them, against the process
     * working directory, unlike the POA paths below.
     */
    private List<File> collectPoliceReportFiles() {
        List<File> files = new ArrayList<>();
        if (cases != null) {
            for (Lawsuit caze : cases) {
                // The try sits inside the loop, so a SQLException for one lawsuit is logged and
                // the remaining lawsuits are still processed.
                try {
                    List<PoliceReport> policeReports = caseRepository.getPoliceReportsByCaseId(caze.getId());
                    for (PoliceReport report : policeReports) {
                        if (report.getDocumentPath() != null && !report.getDocumentPath().trim().isEmpty()) {
                            File file = new File(report.getDocumentPath());
                            if (file.exists() && file.isFile()) {
                                files.add(file);
                            } else if (file.exists() && file.isDirectory()) {
                                // إذا كان المسار مجلداً، نضيف جميع الملفات داخله
                                File[] reportFiles = file.listFiles();
                                // listFiles returns null when the directory cannot be listed, so
                                // that case adds nothing instead of throwing.
                                if (reportFiles != null) {
                                    for (File f : reportFiles) {
                                        if (f.isFile()) {
                                            files.add(f);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    logger.error("Error loading police reports for lawsuit: " + caze.getId(), e);
                }
            }
        }
        return files;
    }

    /**
     * Returns the client's POA document files that exist, are regular files and are readable. An
     * unset client, or a SQLException from the query, yields an empty list.
     */
    private List<File> collectPoaDocuments() {
        List<File> files = new ArrayList<>();
        if (client != null) {
            try {
                List<PowerOfAttorney> poas = caseRepository.getPowerOfAttorneysByClientId(client.getId());
                logger.debug("Found {} POAs for client {}", poas.size(), client.getId());

                for (PowerOfAttorney poa : poas) {
                    if (poa.getDocumentPath() == null || poa.getDocumentPath().trim().isEmpty()) {
                        logger.debug("POA {} has no document path set", poa.getId());
                        continue;
                    }

                    String documentPath = poa.getDocumentPath();
                    File file;

                    // Check if path is absolute or relative
                    if (new File(documentPath).isAbsolute()) {
                        file = new File(documentPath);
                        logger.debug("Using absolute path for POA {}: {}", poa.getId(), documentPath);
                    } else {
                        file = AppPaths.poaDir.resolve(documentPath).toFile();
                        logger.debug("Resolved relative path for POA {} to: {}", poa.getId(), file.getAbsolutePath());
                    }

                    // The three checks are logged together so the warning shows which one failed;
                    // such records are skipped without ending the whole collection.
                    if (!file.exists() || !file.isFile() || !file.canRead()) {
                        logger.warn("POA document not accessible: {} (Exists: {}, IsFile: {}, CanRead: {}) - POA ID: {}",
                                file.getAbsolutePath(), file.exists(), file.isFile(), file.canRead(), poa.getId());
                        continue;
                    }

                    files.add(file);
                    logger.debug("Added POA document: {} (Size: {} bytes)", file.getName(), file.length());
                }

                logger.info("Collected {} accessible POA documents for client {}", files.size(), client.getId());
            } catch (SQLException e) {
                logger.error("Error loading power of attorneys for client: " + client.getId(), e);
            }
        }
        return files;
    }

    // تحديث قائمة التوكيلات
    private void refreshPoaList() {
        if (client == null || poaContainer == null) return;

        try {
            // The query runs before clear(), so a SQLException leaves the earlier cards on screen
            // and the catch below only logs it.
            List<PowerOfAttorney> poas = caseRepository.getPowerOfAttorneysByClientId(client.getId());
            poaContainer.getChildren().clear();
            if (poaCountLabel != null) {
                poaCountLabel.setText("(" + poas.size() + ")");
            }

            // An empty result shows a single placeholder label saying no powers of attorney are
            // recorded for this client, so the container is never left blank.
            if (poas.isEmpty()) {
                Label placeholder = new Label("لا توجد توكيلات مسجلة لهذا الموكل");
                placeholder.getStyleClass().add("placeholder-text");
                poaContainer.getChildren().add(placeholder);
            } else {
                for (int i = 0; i < poas.size(); i++) {
                    PowerOfAttorney poa = poas.get(i);
                    // Each card has its own try, so a card whose FXML fails to load is logged and
                    // skipped while the rest are still added.
                    try {
                        // Load the POA card FXML
                        javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                                getClass().getResource("/com/example/demo/poa-card.fxml")
                        );
                        // A fresh loader is created per card because each load produces one new
                        // root node and one new controller.
                        javafx.scene.Node poaCard = loader.load();
                        PowerOfAttorneyCardController controller = loader.getController();

                        // Setup card
                        controller.setPoa(poa, i, client.getName(), poa.getLawyerName());
                        // The card gets its position i and the names it displays, and the listener
                        // routes each card action back to this controller. Delete receives only an
                        // index, so it acts on the poa captured from this loop iteration, while
                        // edit, details and document use the object the card passes in.
                        controller.setListener(new PowerOfAttorneyCardController.PoaActions() {
                            @Override
                            public void edit(PowerOfAttorney poa, int index) {
                                editPowerOfAttorney(poa);
                            }

                            @Override
                            public void delete(int index) {
                                confirmDeletePowerOfAttorney(poa, index);
                            }

                            @Override
                            public void viewDetails(PowerOfAttorney poa) {
                                showPowerOfAttorneyDetails(poa);
                            }

                            @Override
                            public void viewDocument(PowerOfAttorney poa) {
                                openPoaDocument(poa);
                            }
                        });
                        poaContainer.getChildren().add(poaCard);
                    } catch (IOException e) {
                        logger.error("Error loading POA card", e);
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("Error loading client power of attorneys", e);
        }
    }

    /**
     * Resolves the stored path the same way collectPoaDocuments does, using absolute paths as
     * stored and resolving relative ones under AppPaths.poaDir. It opens the file if it exists and
     * is readable; unlike that method, it does not require a regular file. A blank or absent path
     * gives a warning that no document is attached, and a missing file gives a warning that it
     * cannot be found.
     */
    private void openPoaDocument(PowerOfAttorney poa) {
        if (poa != null && poa.getDocumentPath() != null && !poa.getDocumentPath().trim().isEmpty()) {
            try {
                String documentPath = poa.getDocumentPath();
                File file;

                // Check if path is absolute or relative
                if (new File(documentPath).isAbsolute()) {
                    file = new File(documentPath);
                } else {
                    file = AppPaths.poaDir.resolve(documentPath).toFile();
                }

                if (file.exists() && file.canRead()) {
                    openDocument(file);
                } else {
                    showWarning("ملف غير موجود", "لا يمكن العثور على مستند التوكيل في المسار المحدد.");
                }
            } catch (Exception e) {
                // Any exception from building the path, e.g. a string that resolve rejects as an
                // invalid path, is logged and reported in an error dialog with its message.
                logger.error("Error opening POA document", e);
                showError("خطأ", "حدث خطأ أثناء فتح مستند التوكيل: " + e.getMessage());
            }
        } else {
            showWarning("لا يوجد مستند", "لا يوجد مستند مرفق لهذا التوكيل.");
        }
    }

    /**
     * Checks its preconditions on the calling thread, then hands Desktop.open to executor so a
     * slow external application launch does not freeze the UI. The catch blocks run on the pool
     * thread, so each dialog is posted back with Platform.runLater, because JavaFX controls must
     * be shown on the FX application thread.
     */
    private void openDocument(File file) {
        if (!Desktop.isDesktopSupported() || file == null || !file.exists()) {
            showWarning("خطأ", "لا يمكن فتح الملف أو الملف غير موجود.");
            return;
        }
        java.util.concurrent.CompletableFuture.runAsync(() -> {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException ex) {
                Platform.runLater(() ->
                        showError("خطأ في الفتح", "لا يمكن فتح الملف: " + ex.getMessage())
                );
            } catch (UnsupportedOperationException ex) {
                Platform.runLater(() ->
                        showError("غير مدعوم", "فتح الملفات غير مدعوم على هذا النظام.")
                );
            } catch (SecurityException ex) {
                Platform.runLater(() ->
                        showError("خطأ أمني", "لا توجد صلاحيات كافية لفتح رابط الملف.")
                );
            }
        }, executor);
    }

    // =========================================================================
    // Client Management
    // =========================================================================

    @FXML
    private void handleAddClient() {
        // An IOException from loading the add-client screen is shown to the user, and its stack
        // trace is printed.
        try {
            loadFxmlIntoWindow("add-client-only.fxml", "إضافة موكل جديد");
        } catch (IOException e) {
            showError("خطأ في النظام", "حدث خطأ أثناء فتح شاشة إضافة موكل: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** Opens the selected client's fee items in a modal window. */
    @FXML
    private void handleShowFeeItems() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(RESOURCE_BASE_PATH + "fee-items-manager.fxml"));
            Parent root = loader.load();
            FeeItemsManagerController controller = loader.getController();
            controller.setClient(client);
            showClientWindow(root, "بنود الأتعاب: " + client.getName());
        } catch (IOException e) {
            logger.error("Failed to load the fee items view", e);
            showError("خطأ في النظام", "لا يمكن فتح شاشة بنود الأتعاب: " + e.getMessage());
        }
    }

    /** Opens the selected client's payments in a modal window. */
    @FXML
    private void handleShowPayments() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(RESOURCE_BASE_PATH + "payments-manager.fxml"));
            Parent root = loader.load();
            PaymentsManagerController controller = loader.getController();
            controller.setClient(client);
            showClientWindow(root, "الدفعات: " + client.getName());
        } catch (IOException e) {
            logger.error("Failed to load the payments view", e);
            showError("خطأ في النظام", "لا يمكن فتح شاشة الدفعات: " + e.getMessage());
        }
    }

    /**
     * Opens the selected client's profile in its own window (its back button closes that window).
     * The profile reads the client id from the session while it initializes.
     */
    @FXML
    private void handleShowProfile() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        try {
            SessionManager.getInstance().putData("currentClientId", client.getId());
            Parent root = new FXMLLoader(getClass().getResource(RESOURCE_BASE_PATH + "client-profile-view.fxml")).load();
            showClientWindow(root, "ملف الموكل: " + client.getName());
        } catch (IOException e) {
            logger.error("Failed to load the client profile view", e);
            showError("خطأ في النظام", "لا يمكن فتح ملف الموكل: " + e.getMessage());
        }
    }

    private void showClientWindow(Parent root, String title) {
        Stage stage = new Stage();
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.initOwner(rootPane.getScene().getWindow());
        stage.setTitle(title);
        Scene scene = new Scene(root);
        ThemeManager.applyThemeToScene(scene);
        stage.setScene(scene);
        stage.show();
    }

    // =========================================================================
    // Power of Attorney Management
    // =========================================================================

    @FXML
    private void handleAddPowerOfAttorney() {
        // Adding requires a selected client, because the saved record takes its clientId from it.
        if (client == null) {
            showWarning("خطأ", "يجب تحديد موكل أولاً");
            return;
        }

        try {
            // Load the form FXML
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/example/demo/add-poa-form.fxml")
            );
            // A new form and controller are loaded on every call, so no field values carry over
            // from a previous add or edit.
            javafx.scene.layout.VBox form = loader.load();
            AddPowerOfAttorneyFormController controller = loader.getController();

            // Setup listener
            controller.setListener(new AddPowerOfAttorneyFormController.PowerOfAttorneyListener() {
                @Override
                public void save(PowerOfAttorney poa) {
                    // clientId is set before the insert so the stored record belongs to the
                    // current client.
                    poa.setClientId(client.getId());
                    try {
                        // Attachments are saved only after the insert succeeds. If
                        // addPowerOfAttorney throws, saveAttachments, the refresh and the success
                        // message are all skipped.
                        caseRepository.addPowerOfAttorney(poa);
                        // Handle attachments if any
                        controller.saveAttachments(poa);
                        refreshPoaList();
                        showInfo("تم الحفظ", "تم حفظ التوكيل بنجاح");
                    } catch (SQLException e) {
                        logger.error("Error saving POA", e);
                        showError("خطأ", "فشل في حفظ التوكيل: " + e.getMessage());
                    }
                    // The overlay fades out after both success and failure, so after an error the
                    // form is closed and the user must open it again.
                    fadeOutOverlay();
                }

                @Override
                public void cancel() {
                    fadeOutOverlay();
                }
            });

            // Show overlay with the form
            showOverlayForm(form);
        } catch (IOException e) {
            logger.error("Error loading POA form", e);
            showError("خطأ", "فشل في فتح نموذج التوكيل");
        }
    }

    /**
     * Replaces whatever form the overlay held, wires overlay clicks and then starts the fade.
     * Calls must come from the FX thread, since they change the scene graph.
     */
    private void showOverlayForm(javafx.scene.layout.VBox formContent) {
        // Set the content
        if (formContentContainer != null) {
            formContentContainer.getChildren().clear();
            formContentContainer.getChildren().add(formContent);
        }

        // Setup overlay click to close
        if (formOverlayContainer != null) {
            formOverlayContainer.setOnMouseClicked(this::onOverlayMouseClicked);
        }

        // Show overlay with animation
        fadeInOverlay();
    }

    /**
     * Makes the overlay visible and managed so it takes layout space, and lets it stretch to its
     * parent by restoring computed preferred sizes and lifting the maximums. It then animates
     * opacity from 0 to 1 over 300 ms.
     */
    private void fadeInOverlay() {
        if (formOverlayContainer == null) return;

        formOverlayContainer.setVisible(true);
        formOverlayContainer.setManaged(true);

        // Remove any constraints that prevent full width
        formOverlayContainer.setPrefWidth(Region.USE_COMPUTED_SIZE);
        formOverlayContainer.setPrefHeight(Region.USE_COMPUTED_SIZE);
        formOverlayContainer.setMaxWidth(Double.MAX_VALUE);
        formOverlayContainer.setMaxHeight(Double.MAX_VALUE);

        // Simple fade animation
        formOverlayContainer.setOpacity(0);
        // Opacity is forced to 0 first so the overlay does not show at full opacity for a frame
        // before the timeline starts.
        javafx.animation.Timeline timeline = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.ZERO,
                        new javafx.animation.KeyValue(formOverlayContainer.opacityProperty(), 0)),
                new javafx.animation.KeyFrame(javafx.util.Duration.millis(300),
                        new javafx.animation.KeyValue(formOverlayContainer.opacityProperty(), 1))
        );
        timeline.play();
    }

    /**
     * Animates opacity from 1 to 0 over 200 ms without changing visibility or managed state
     * itself; onCloseOverlay runs only when the timeline completes.
     */
    private void fadeOutOverlay() {
        if (formOverlayContainer == null) return;

        javafx.animation.Timeline timeline = new javafx.animation.Timeline(
                new javafx.animation.KeyFrame(javafx.util.Duration.ZERO,
                        new javafx.animation.KeyValue(formOverlayContainer.opacityProperty(), 1)),
                new javafx.animation.KeyFrame(javafx.util.Duration.millis(200),
                        new javafx.animation.KeyValue(formOverlayContainer.opacityProperty(), 0))
        );
        timeline.setOnFinished(e -> onCloseOverlay(e));
        timeline.play();
    }


    /**
     * Opens edit form for existing POA
     */
    private void editPowerOfAttorney(PowerOfAttorney poa) {
        // The listener is installed before edit(poa) fills the form, and the overlay is shown
        // last. On save, the object returned by the form is passed to updatePowerOfAttorney as it
        // is, with no clientId set here, and the overlay fades out whether the update succeeded or
        // not.
        try {
            // Load the form FXML
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/example/demo/add-poa-form.fxml")
            );
            javafx.scene.layout.VBox form = loader.load();
            AddPowerOfAttorneyFormController controller = loader.getController();

            // Setup listener
            controller.setListener(new AddPowerOfAttorneyFormController.PowerOfAttorneyListener() {
                @Override
                public void save(PowerOfAttorney updatedPoa) {
                    try {
                        caseRepository.updatePowerOfAttorney(updatedPoa);
                        refreshPoaList();
                        showInfo("تم التحديث", "تم تحديث التوكيل بنجاح");
                    } catch (SQLException e) {
                        logger.error("Error updating POA", e);
                        showError("خطأ", "فشل في تحديث التوكيل: " + e.getMessage());
                    }
                    fadeOutOverlay();
                }

                @Override
                public void cancel() {
                    fadeOutOverlay();
                }
            });

            // Edit with existing POA data
            controller.edit(poa);

            // Show overlay with the form
            showOverlayForm(form);
        } catch (IOException e) {
            logger.error("Error loading POA edit form", e);
            showError("خطأ", "فشل في فتح نموذج تعديل التوكيل");
        }
    }

    /**
     * Confirms and deletes POA
     */
    private void confirmDeletePowerOfAttorney(PowerOfAttorney poa, int index) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تأكيد الحذف");
        alert.setHeaderText("حذف التوكيل");
        alert.setContentText("هل أنت متأكد من حذف التوكيل رقم: " + poa.getPoaNumber() + "?");
        // Setting the owner requires rootPane to be in a scene that already has a window.
        alert.initOwner(rootPane.getScene().getWindow());

        // The record is deleted only when the user presses OK. Closing the dialog any other way
        // gives an empty or non-OK result, and nothing is removed.
        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                try {
                    caseRepository.deletePowerOfAttorney(poa.getId());
                    refreshPoaList();
                    showInfo("تم الحذف", "تم حذف التوكيل بنجاح");
                } catch (SQLException e) {
                    logger.error("Error deleting POA", e);
                    showError("خطأ", "فشل في حذف التوكيل: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Shows POA details in a dialog
     */
    private void showPowerOfAttorneyDetails(PowerOfAttorney poa) {
        // WINDOW_MODAL with rootPane's window as owner blocks input to that window while
        // showAndWait waits for Close. The right-to-left orientation set on the dialog pane is
        // inherited by the rows inside it.
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("تفاصيل التوكيل");
        dialog.setHeaderText("توكيل رقم: " + poa.getPoaNumber());
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(rootPane.getScene().getWindow());
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setPrefWidth(400);

        // Add details
        content.getChildren().addAll(
                createDetailRow("رقم التوكيل:", poa.getPoaNumber()),
                createDetailRow("نوع التوكيل:", poa.getPoaType()),
                createDetailRow("جهة الإصدار:", poa.getIssuingAuthority()),
                createDetailRow("تاريخ الإصدار:", poa.getIssueDate() != null ?
                        DateFormatter.getInstance().format(poa.getIssueDate()) : "غير محدد"),
                createDetailRow("تاريخ الانتهاء:", poa.getExpiryDate() != null ?
                        DateFormatter.getInstance().format(poa.getExpiryDate()) : "غير محدد"),
                createDetailRow("الحالة:", poa.getStatus())
        );

        // Add document link if exists
        if (poa.getDocumentPath() != null && !poa.getDocumentPath().trim().isEmpty()) {
            // The separator and the open-document button are added only when a non-blank path is
            // stored; the button's click goes to onOpenPowerOfAttorney with this poa.
            Separator sep = new Separator();
            Button viewDocBtn = new Button("عرض مستند التوكيل");
            viewDocBtn.getStyleClass().add("primary-button");
            viewDocBtn.setOnAction(e -> onOpenPowerOfAttorney(poa, e));
            content.getChildren().addAll(sep, viewDocBtn);
        }

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.showAndWait();
    }

    /**
     * Helper to create detail row
     */
    private HBox createDetailRow(String label, String value) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_RIGHT);

        Label lblLabel = new Label(label);
        lblLabel.getStyleClass().add("detail-label");

        // A null value shows the same unspecified-value text used above for missing dates, so
        // every getter shown in the details dialog may return null.
        Label lblValue = new Label(value != null ? value : "غير محدد");
        lblValue.getStyleClass().add("detail-value");

        // The value is added before the label. Under the right-to-left orientation inherited in
        // the details dialog, the first child is laid out at the right edge.
        row.getChildren().addAll(lblValue, lblLabel);
        return row;
    }

    /*
     * Drives a client's detail panel: it shows the selected client's attachment files as clickable
     * icon tiles, and it loads that client's lawsuits, with all their related records, for
     * case-by-case display. Both loads follow the same pattern. On the JavaFX thread they clear the
     * container and show a progress spinner, then file or database work runs on background threads.
     * The results return through Platform.runLater, which rebuilds the UI or shows a placeholder or an
     * error. The client field is the shared input for both paths, cases and caseIndex hold the
     * navigation state, and the cached executor runs the per-item background work.
     */

    // Display data for one attachment card: name, icon path, file and tooltip text
    private static class Attachment {
        /**
         * The file's name, as shown on the card label.
         */
        final String title;
        /**
         * Holds the classpath resource path of the icon image rather than text;
         * createAttachmentCard passes it to loadIcon.
         */
        final String iconPath;
        final File file;
        /**
         * Tooltip text: a fixed prefix followed by the file name.
         */
        final String tooltipText;

        Attachment(String title, String iconPath, File file, String tooltipText) {
            this.title = title;
            this.iconPath = iconPath;
            this.file = file;
            this.tooltipText = tooltipText;
        }
    }

    /**
     * Rebuilds the attachment tiles for the current client. With no client or no folder set, it
     * shows a placeholder and a (0) count and returns at once. Otherwise it shows a spinner and
     * refreshes and filters the file list in the background. Then, on the JavaFX thread, it
     * replaces the spinner with the count and either a placeholder or batched cards. A failure in
     * either stage ends in an error placeholder.
     */
    private void refreshAttachments() {
        attachmentLoadGeneration++;
        attachmentsContainer.getChildren().clear();

        if (client == null) {
            attachmentCountLabel.setText("(0)");
            attachmentsContainer.getChildren().add(createPlaceholderLabel("اختر موكلاً لعرض مرفقاته"));
            return;
        }

        // A blank or whitespace-only path counts as unset, so a value of spaces stops here just
        // like null.
        if (client.getAttachmentsFolder() == null || client.getAttachmentsFolder().trim().isEmpty()) {
            attachmentCountLabel.setText("(0)");
            attachmentsContainer.getChildren().add(createPlaceholderLabel("لم يتم تحديد مجلد المرفقات - قم بإضافة مرفق أولاً"));
            return;
        }

        // Cancel previous loading task if new one is triggered
        if (attachmentLoadTask != null && !attachmentLoadTask.isDone()) {
            attachmentLoadTask.cancel(true);
        }

        attachmentsContainer.getChildren().clear();
        attachmentCountLabel.setText("(0)");
        // The button is refreshed now so that it reflects the current client while the load runs,
        // not the previous one.
        updateOpenFolderButton();

        if (client == null) { // Re-check client in case it was nulled during cancellation
            attachmentsContainer.getChildren().add(createPlaceholderLabel("اختر موكلاً لعرض مرفقاته"));
            return;
        }

        // Show loading indicator
        ProgressIndicator progress = new ProgressIndicator();
        progress.setPrefSize(30, 30);
        attachmentsContainer.getChildren().add(progress);

        // supplyAsync without an executor runs this stage on the common ForkJoinPool, not on the
        // cached executor.
        final int generation = attachmentLoadGeneration;
        attachmentLoadTask = CompletableFuture.supplyAsync(() -> {
            try {
                // Only generate folder path if attachments folder isn't set
                if (client.getAttachmentsFolder() == null || client.getAttachmentsFolder().trim().isEmpty()) {
                    try {
                        String folderPath = attachmentService.generateClientFolderPath(client);
                        client.setAttachmentsFolder(folderPath);
                        logger.debug("Generated attachment folder path for client {}: {}", client.getId(), folderPath);
                    } catch (Exception e) {
                        logger.warn("Could not generate folder path for client {}: {}", client.getId(), e.getMessage());
                    }
                }
                // Re-reads client.getAttachments() from disk; an IOException here is caught below
                // and rethrown unchecked so the future completes exceptionally.
                attachmentService.refreshClientAttachments(client);

                List<File> attachments = client.getAttachments();
                if (attachments != null) {
                    // Drops entries that no longer exist, are directories or are unreadable, so
                    // the count covers only files the user can open; e.g. five entries, one
                    // deleted and one a subfolder, give (3).
                    List<File> validAttachments = attachments.stream()
                            .filter(File::exists)
                            .filter(File::isFile)
                            .filter(f -> f.canRead())
                            .collect(Collectors.toList());
                    return validAttachments;
                }
                // A null attachment list is treated as empty and leads to the no-attachments
                // placeholder.
                return new ArrayList<File>();
            } catch (IOException e) {
                logger.error("Error refreshing attachments for client {}: {}", client.getId(), e.getMessage());
                // Wrapped because a Supplier cannot throw checked exceptions; the original
                // IOException is kept as the cause.
                throw new RuntimeException("فشل في تحديث المرفقات: " + e.getMessage(), e);
            } catch (Exception e) {
                logger.error("Unexpected error loading attachments for client {}: {}", client.getId(), e.getMessage());
                throw new RuntimeException("خطأ غير متوقع في تحميل المرفقات: " + e.getMessage(), e);
            }
        }).thenAcceptAsync(files -> {
            if (generation != attachmentLoadGeneration) return;
            // Runs on the JavaFX application thread because Platform::runLater is this stage's
            // executor; clearing removes the spinner.
            attachmentsContainer.getChildren().clear();

            int count = files.size();
            attachmentCountLabel.setText("(" + count + ")");

            if (files.isEmpty()) {
                attachmentsContainer.getChildren().add(createPlaceholderLabel("لا توجد مرفقات"));
            } else {
                // Cards are not built in this callback; they appear later in timed batches of ten.
                showAttachmentCards(files);
            }

            updateOpenFolderButton();
        }, Platform::runLater).exceptionally(throwable -> {
            // exceptionally runs on whichever thread completed the chain with an error, so UI
            // changes are posted with runLater; it also receives failures thrown by the UI stage
            // above.
            Platform.runLater(() -> {
                if (generation != attachmentLoadGeneration) return;
                attachmentsContainer.getChildren().clear();
                attachmentsContainer.getChildren().add(createPlaceholderLabel("خطأ في قراءة المرفقات"));
                updateOpenFolderButton();

                // Log the error
                if (throwable.getCause() != null && throwable.getCause() instanceof IOException) {
                    logger.error("IO Error loading attachments: " + throwable.getCause().getMessage());
                } else {
                    logger.error("Error loading attachments: " + throwable.getMessage());
                }
            });
            // Returning null completes the chain normally, so attachmentLoadTask counts as done
            // afterwards.
            return null;
        });
    }

    // Shows attachment cards in batches, each batch started after a short delay
    private void showAttachmentCards(List<File> files) {
        // Each batch is scheduled after batchIndex * delayMs; e.g. 25 files give batches of 10, 10
        // and 5, starting at 0, 50 and 100 ms.
        int batchSize = 10;
        int delayMs = 50; // Delay between batches

        List<List<File>> batches = new ArrayList<>();
        for (int i = 0; i < files.size(); i += batchSize) {
            // subList returns views backed by files, so that list must not be modified while
            // batches are pending; Math.min trims the last batch.
            batches.add(files.subList(i, Math.min(i + batchSize, files.size())));
        }

        for (int i = 0; i < batches.size(); i++) {
            List<File> batch = batches.get(i);
            final int batchIndex = i;
            final int generation = attachmentLoadGeneration;

            // Each one-frame Timeline fires once on the JavaFX thread after its delay and then
            // stops.
            Timeline timeline = new Timeline(new KeyFrame(
                    Duration.millis(batchIndex * delayMs),
                    e -> { if (generation == attachmentLoadGeneration) loadAttachmentCards(batch); }
            ));
            timeline.play();
        }
    }

    /**
     * Builds the display data for one batch on the executor, then appends one card per file on the
     * JavaFX thread, in the batch's order. Cards are appended after whatever is already in the
     * tile pane, so refreshAttachments must have cleared it beforehand.
     */
    private void loadAttachmentCards(List<File> attachments) {
        final int generation = attachmentLoadGeneration;
        CompletableFuture.supplyAsync(() -> {
            return attachments.stream().map(this::buildAttachmentInfo).collect(Collectors.toList());
        }, executor).thenAcceptAsync(attachmentList -> {
            if (generation != attachmentLoadGeneration) return;
            for (Attachment att : attachmentList) {
                VBox card = createAttachmentCard(att);
                attachmentsContainer.getChildren().add(card);
            }
        }, Platform::runLater);
    }

    /**
     * Opens the lawsuit details screen in a new maximized modal window owned by this panel's
     * window. Both callbacks close the window that holds the loaded root. The root's scene is
     * looked up when a callback runs, which is after setScene below has attached it. The edit
     * callback closes the details window first and then calls openEditForm with the same lawsuit.
     * If the FXML cannot be loaded, the error is logged and shown in a dialog instead.
     */
    private void openLawsuitDetails(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent root = loader.load();

            LawsuitDetailsController controller = loader.getController();
            controller.setOnBackCallback(() -> {
                Stage stage = (Stage) root.getScene().getWindow();
                stage.close();
            });
            controller.setOnEditCallback(() -> {
                // Close the details view when edit is requested
                Stage stage = (Stage) root.getScene().getWindow();
                stage.close();
                // Open the edit form
                openEditForm(lawsuit);
            });

            // The details controller receives only the id, not this Lawsuit object, and the call
            // is made before the stage exists.
            controller.loadLawsuitDetails(lawsuit.getId());

            Stage stage = new Stage();
            // APPLICATION_MODAL blocks input to every other window of the application until this
            // one closes.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());
            // The title joins case number and year with a slash, e.g. 12/2023 for case 12 of the
            // year 2023.
            stage.setTitle("تفاصيل القضية رقم: " + lawsuit.getCaseNumber() + "/" + lawsuit.getCaseYear());
            stage.setScene(new Scene(root));
            stage.setMaximized(true);
            stage.show();

        } catch (IOException e) {
            logger.error("Failed to load lawsuit details view", e);
            showError("خطأ في النظام", "لا يمكن فتح شاشة تفاصيل القضية: " + e.getMessage());
        }
    }

    /**
     * Maps a file to card data. For example, Report.DOCX gives the title Report.DOCX, the icon
     * path /com/example/demo/icons/word-icon.png, and a tooltip made of the prefix plus the name.
     * It runs on the executor, called from loadAttachmentCards.
     */
    private Attachment buildAttachmentInfo(File doc) {
        String name = doc.getName();
        String icon = "/com/example/demo/icons/" + iconFileName(name);
        String desc = "فتح: " + name;
        return new Attachment(name, icon, doc, desc);
    }

    /**
     * Picks the icon by extension after lowercasing, so REPORT.PDF and report.pdf both map to
     * pdf-icon.png. Only the listed extensions match; .jpeg, .gif and names without an extension
     * get attach.png.
     */
    final String iconFileName(String name) {
        name = name.toLowerCase();
        if (name.endsWith(".pdf")) return "pdf-icon.png";
        if (name.endsWith(".doc") || name.endsWith(".docx")) return "word-icon.png";
        if (name.endsWith(".xls") || name.endsWith(".xlsx")) return "excel-icon.png";
        if (name.endsWith(".jpg") || name.endsWith(".png")) return "image-icon.png";
        return "attach.png";
    }

    /**
     * Builds a 90x90 tile with a 32px icon and a wrapping, centred name label. The icon starts
     * empty and is filled in when loadIcon finishes on the executor; a null image leaves it empty.
     * Hovering sets an inline style, leaving replaces it, clicking opens the file, and the tooltip
     * shows tooltipText.
     */
    private VBox createAttachmentCard(Attachment att) {
        VBox card = new VBox(5);
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(5));
        card.setPrefWidth(90);
        card.setPrefHeight(90);
        card.getStyleClass().add("attachment-card");

        ImageView icon = new ImageView();
        icon.setFitWidth(32);
        icon.setFitHeight(32);

        CompletableFuture.supplyAsync(() -> loadIcon(att.iconPath, 32), executor)
                .thenAcceptAsync(img -> {
                    if (img != null) icon.setImage(img);
                }, Platform::runLater);

        Label nameLabel = new Label(att.title);
        nameLabel.setWrapText(true);
        // Matches the card's 90 width minus 5 padding on each side, so long names wrap inside the
        // tile.
        nameLabel.setMaxWidth(80);
        nameLabel.setTextAlignment(TextAlignment.CENTER);
        nameLabel.getStyleClass().add("attachment-card-name");


        card.getChildren().addAll(icon, nameLabel);

        card.getStyleClass().add("attachment-card");

        // Inline setStyle takes precedence over the attachment-card stylesheet rule for the
        // properties it sets.
        card.setOnMouseEntered(e -> {
            card.setStyle("-fx-background-color: #e0f0ff; -fx-border-color: #0678be; -fx-border-radius: 8; -fx-background-radius: 8;");
        });
        // The exit style is a fixed value, not whatever style the card had before hovering.
        card.setOnMouseExited(e -> {
            card.setStyle("-fx-border-radius: 8; -fx-background-radius: 8; -fx-border-color: #204080; -fx-background-color: #f0f0f0;");
        });
        card.setOnMouseClicked(e -> openFile(att.file));
        Tooltip.install(card, new Tooltip(att.tooltipText));

        return card;
    }

    /**
     * Disables the button at once when the client has no usable folder path. Otherwise the
     * existence check runs on the executor, and the button is set on the JavaFX thread when the
     * check returns; until then it keeps its previous state.
     */
    private void updateOpenFolderButton() {
        boolean clientHasFolderPath = (client != null && client.getAttachmentsFolder() != null && !client.getAttachmentsFolder().trim().isEmpty());

        // If we have a path, check if the folder actually exists on a background thread;
        // otherwise disable the button immediately
        if (clientHasFolderPath && client.getAttachmentsFolder() != null) {
            CompletableFuture.supplyAsync(() -> {
                // The folder path is read again on the background thread, so the check uses the
                // client's value at the time the task runs.
                File folder = new File(client.getAttachmentsFolder());
                return folder.exists() && folder.isDirectory();
            }, executor).thenAcceptAsync(folderExists -> {
                this.openAttachmentFolderButton.setDisable(!folderExists);
            }, Platform::runLater);
        } else {
            openAttachmentFolderButton.setDisable(true);
        }
    }

    /**
     * Loads the current client's lawsuits, fills each one with its related records, and then shows
     * the first. The case query runs on the common ForkJoinPool. For each lawsuit, twelve executor
     * tasks load clients, litigants, opposing counsel, sessions, both role maps, police reports,
     * procedures, tasks, experts, judgments and stages, and the outer task waits for all of them.
     * The sorted result is handed to the JavaFX thread, which replaces cases, sets caseIndex and
     * refreshes navigation.
     */
    private void loadClientCases() {
        clientCasesContainer.getChildren().clear();

        // With no client the previous case list is cleared too, so navigation holds no stale
        // cases.
        if (client == null) {
            clientCasesContainer.getChildren().add(createPlaceholderLabel("الرجاء تحديد موكل لعرض قضاياه."));
            cases.clear();
            caseIndex = -1;
            updateCaseNavigation();
            return;
        }

        ProgressIndicator progress = new ProgressIndicator();
        progress.setPrefSize(30, 30);
        clientCasesContainer.getChildren().add(progress);

        CompletableFuture.supplyAsync(() -> {
            try {
                // This local list shadows the cases field; the field is replaced only later, on
                // the JavaFX thread.
                List<Lawsuit> cases = caseRepository.getCasesByClientId(client.getId());

                // Load all related data for each case
                List<CompletableFuture<Void>> loadTasks = new ArrayList<>();
                // Each task catches its own SQLException and stores an empty list, an empty map,
                // or null for opposing counsel, so one failed query leaves only that part empty.
                // For an empty case list no tasks are created and allOf completes at once.
                for (Lawsuit lawsuit : cases) {
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setClients(caseRepository.getClientsByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load clients for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setClients(new ArrayList<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setLitigants(caseRepository.getLitigantsByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load litigants for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setLitigants(new ArrayList<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setOpposingCounsel(caseRepository.getOpposingCounselByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load opposing counsel for lawsuit {}", lawsuit.getId(), e);
                            // Unlike the other fallbacks this one is null, so code that reads
                            // opposing counsel must handle null.
                            lawsuit.setOpposingCounsel(null);
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setSessions(caseRepository.getSessionsByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load sessions for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setSessions(new ArrayList<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setClientRoles(caseRepository.loadClientRoles(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load client roles for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setClientRoles(new HashMap<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setLitigantRoles(caseRepository.loadLitigantRoles(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load litigant roles for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setLitigantRoles(new HashMap<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setPoliceReports(caseRepository.getPoliceReportsByCaseId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load police reports for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setPoliceReports(new ArrayList<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setExecutionProcedures(caseRepository.getExecutionProceduresByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load execution procedures for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setExecutionProcedures(new ArrayList<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setAdministrativeTasks(caseRepository.getAdministrativeTasksByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load administrative tasks for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setAdministrativeTasks(new ArrayList<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setExperts(caseRepository.getExpertsByCaseId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load experts for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setExperts(new ArrayList<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            lawsuit.setJudgments(caseRepository.getJudgmentsByLawsuitId(lawsuit.getId()));
                        } catch (SQLException e) {
                            logger.error("Failed to load judgments for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setJudgments(new ArrayList<>());
                        }
                    }, executor));
                    loadTasks.add(CompletableFuture.runAsync(() -> {
                        try {
                            // A lawsuit's stages, and each stage's seven queries, run one after
                            // another inside this single task. Each query has its own fallback, so
                            // one failure does not skip the rest of the stage. A failure of the
                            // stage query itself leaves the lawsuit with no stages.
                            List<LegalCase> stages = caseRepository.getLitigationStagesByLawsuitId(lawsuit.getId());
                            for (LegalCase stage : stages) {
                                try {
                                    stage.setSessions(caseRepository.getSessionsByStageId(stage.getId()));
                                } catch (SQLException e) {
                                    // Stage-level failures are logged at warn level without the
                                    // exception, unlike the lawsuit-level ones.
                                    logger.warn("Failed to load sessions for stage {}", stage.getId());
                                    stage.setSessions(new ArrayList<>());
                                }
                                try {
                                    stage.setJudgments(caseRepository.getJudgmentsByStageId(stage.getId()));
                                } catch (SQLException e) {
                                    logger.warn("Failed to load judgments for stage {}", stage.getId());
                                    stage.setJudgments(new ArrayList<>());
                                }
                                try {
                                    stage.setExperts(caseRepository.getExpertsByStageId(stage.getId()));
                                } catch (SQLException e) {
                                    logger.warn("Failed to load experts for stage {}", stage.getId());
                                    stage.setExperts(new ArrayList<>());
                                }
                                try {
                                    stage.setAdministrativeTasks(caseRepository.getAdministrativeTasksByStageId(stage.getId()));
                                } catch (SQLException e) {
                                    logger.warn("Failed to load tasks for stage {}", stage.getId());
                                    stage.setAdministrativeTasks(new ArrayList<>());
                                }
                                try {
                                    stage.setPoliceReports(caseRepository.getPoliceReportsByStageId(stage.getId()));
                                } catch (SQLException e) {
                                    logger.warn("Failed to load police reports for stage {}", stage.getId());
                                    stage.setPoliceReports(new ArrayList<>());
                                }
                                try {
                                    stage.setProsecutionInvestigations(caseRepository.getProsecutionInvestigationsByStageId(stage.getId()));
                                } catch (SQLException e) {
                                    logger.warn("Failed to load investigations for stage {}", stage.getId());
                                    stage.setProsecutionInvestigations(new ArrayList<>());
                                }
                                try {
                                    stage.setExecutionProcedures(caseRepository.getExecutionProceduresByStageId(stage.getId()));
                                } catch (SQLException e) {
                                    logger.warn("Failed to load execution procedures for stage {}", stage.getId());
                                    stage.setExecutionProcedures(new ArrayList<>());
                                }
                            }
                            lawsuit.setStages(stages);
                        } catch (SQLException e) {
                            logger.error("Failed to load stages for lawsuit {}", lawsuit.getId(), e);
                            lawsuit.setStages(new ArrayList<>());
                        }
                    }, executor));
                }

                // join blocks this pool thread until every task finishes. Because each task
                // handles its SQLExceptions, only an unchecked exception gets here, as a
                // CompletionException, and it fails the whole load.
                CompletableFuture.allOf(loadTasks.toArray(new CompletableFuture[0])).join();
                // Sorts newest year first and then by ascending case number, with null years or
                // numbers last; e.g. 2023/5, 2024/2, 2023/1 and a case with no year become 2024/2,
                // 2023/1, 2023/5, then the one with no year.
                cases.sort(Comparator.comparing(Lawsuit::getCaseYear, Comparator.nullsLast(Comparator.reverseOrder()))
                        .thenComparing(Lawsuit::getCaseNumber, Comparator.nullsLast(Comparator.naturalOrder())));
                return cases;
            } catch (SQLException e) {
                // An SQLException from the case query itself is wrapped so that the future fails
                // and the error branch below runs.
                throw new RuntimeException(e);
            }
        }).thenAcceptAsync(loadedCases -> {
            // Replaces the spinner; this runs on the JavaFX thread because Platform::runLater is
            // the stage's executor.
            clientCasesContainer.getChildren().clear();
            this.cases = loadedCases;
            if (this.cases.isEmpty()) {
                clientCasesContainer.getChildren().add(createPlaceholderLabel("لا توجد دعاوى مسجلة لهذا الموكل."));
                caseIndex = -1;
            } else {
                // After the sort, index 0 is the newest case.
                caseIndex = 0;
                displayCaseByIndex(caseIndex);
            }
            updateCaseNavigation();
            updateFileButtons();
        }, javafx.application.Platform::runLater).exceptionally(throwable -> {
            // Error branch: shows a dialog with the failure message and an error placeholder, and
            // resets cases and caseIndex so navigation has no case to show.
            javafx.application.Platform.runLater(() -> {
                clientCasesContainer.getChildren().clear();
                showError("خطأ تحميل القضايا", "فشل تحميل قضايا الموكل: " + throwable.getMessage());
                clientCasesContainer.getChildren().add(createPlaceholderLabel("خطأ في تحميل القضايا."));
                // Clears the existing field list in place, which is the list from the previous
                // successful load if there was one.
                cases.clear();
                caseIndex = -1;
                updateCaseNavigation();
                updateFileButtons();
            });
            return null;
        });
    }

    /*
     * Builds the JavaFX view of a client's lawsuits. Each lawsuit becomes a card with a header,
     * quick-action buttons, a two-column parties grid, a details grid and one tab per litigation
     * stage. Each stage tab stacks a stage-info box above collapsible sections for sessions,
     * investigations, reports, procedures, tasks, experts and judgments, and dated lists are shown
     * newest first. Editing opens a modal FXML form whose controller reports back through a listener.
     * On save, this controller reloads the cases and then refreshes the view. The builder methods
     * create fresh nodes on every call, and the root pane's window serves as owner for dialogs.
     */

    /**
     * Opens the lawsuit edit form in a modal window owned by this view's window. The method
     * returns as soon as the window is shown, and results arrive later through the listener
     * callbacks registered below.
     */
    private void openEditForm(Lawsuit lawsuit) {
        // Guards against a missing lawsuit before any FXML is loaded. The lawsuit's id is read
        // later for the title and logs, so a null here would otherwise fail further down.
        if (lawsuit == null) {
            showError("خطأ", "لا يمكن تحديد القضية المراد تعديلها.");
            return;
        }

        // Only IOException from loading the FXML is caught here. A NullPointerException from an
        // unattached rootPane, or any runtime error from the controller setters, propagates to the
        // caller.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/edit-lawsuit-form.fxml"));
            Parent root = loader.load();

            // The controller instance exists only after load() has run, so these calls must follow
            // it. The lawsuit is handed over before the window is shown so the form can display
            // its data.
            EditLawsuitController controller = loader.getController();
            controller.setLawsuit(lawsuit);

            // The anonymous listener lets the edit controller notify this view without holding a
            // reference to it. Save triggers a reload and refresh, while cancel only logs.
            controller.setListener(new EditLawsuitController.LawsuitEditListener() {
                @Override
                public void onLawsuitSaved(Lawsuit updatedLawsuit) {
                    // Refresh the case display after successful update
                    refreshAfterUpdate(updatedLawsuit.getId());
                    // The confirmation is shown after refreshAfterUpdate returns, so the user sees
                    // it once the reload and refresh calls have completed.
                    showInfo("تم التحديث", "تم تحديث بيانات القضية بنجاح.");
                    logger.info("Lawsuit updated successfully: ID = {}", updatedLawsuit.getId());
                }

                @Override
                public void onEditCancelled() {
                    logger.info("Lawsuit edit cancelled by user");
                    // No action needed on cancel
                }
            });

            // APPLICATION_MODAL blocks input to the application's other windows while the form is
            // open. initOwner ties the dialog to this view's window, and it requires rootPane to
            // already be in a scene, otherwise getScene() returns null.
            Stage editStage = new Stage();
            editStage.initModality(Modality.APPLICATION_MODAL);
            editStage.initOwner(rootPane.getScene().getWindow());
            editStage.setTitle("تعديل القضية #" + lawsuit.getId());
            editStage.setScene(new Scene(root));
            editStage.setResizable(true);
            // show() does not wait for the window to close, unlike showAndWait(), so the log line
            // below runs right after the form appears.
            editStage.show();

            logger.info("Opened edit lawsuit form for lawsuit ID: {}", lawsuit.getId());

        } catch (IOException e) {
            // The full exception goes to the log, while the user sees only its message appended to
            // the Arabic error text.
            logger.error("Failed to load edit lawsuit form", e);
            showError("خطأ في النظام", "لا يمكن فتح نموذج تعديل القضية: " + e.getMessage());
        }
    }

    /**
     * Reloads the cases and rebuilds the view through refresh, so the display reads the reloaded
     * data rather than the stale list.
     */
    private void refreshAfterUpdate(int lawsuitId) {
        refresh();
    }

    /**
     * Builds a single lawsuit card with its header, parties, details and stages,
     * plus quick action buttons.
     */
    private Node buildCaseCard(Lawsuit lawsuit) {
        // Assembles the card from four stacked sections in a fixed order: header, parties, details
        // and related stage information. The spacing of 20 separates those sections.
        VBox card = new VBox(20);
        card.getStyleClass().add("enhanced-case-card");

        // --- Header Section with Quick Actions ---
        VBox headerSection = new VBox(12);
        headerSection.getStyleClass().add("case-header-section");

        HBox headerTopRow = new HBox(15);
        headerTopRow.setAlignment(Pos.CENTER_LEFT);

        VBox headerInfo = new VBox(5);
        // Missing values get fallbacks, so the title never shows "null". For example, with a null
        // case number and a null year the title becomes "القضية رقم: غير محدد / 0", because a null
        // year becomes 0 for the %d slot.
        String caseNum = lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "غير محدد";
        int caseYear = lawsuit.getCaseYear() != null ? lawsuit.getCaseYear() : 0;
        Label caseTitle = new Label(String.format("القضية رقم: %s / %d", caseNum, caseYear));
        caseTitle.getStyleClass().add("case-number-title");

        String caseTypeText = lawsuit.getCaseType() != null ? lawsuit.getCaseType() : "غير محدد";
        Label caseType = new Label("نوع القضية: " + caseTypeText);
        caseType.getStyleClass().add("case-type-subtitle");

        // Case codes display
        HBox codesRow = new HBox(10);
        codesRow.setAlignment(Pos.CENTER_RIGHT);

        // Codes that are null or whitespace only are skipped entirely rather than shown as empty
        // labels. If both are missing, codesRow stays empty but is still added.
        if (lawsuit.getCaseCode() != null && !lawsuit.getCaseCode().trim().isEmpty()) {
            Label caseCode = new Label("رقم الملف: " + lawsuit.getCaseCode());
            caseCode.getStyleClass().add("case-code-label");
            codesRow.getChildren().add(caseCode);
        }

        if (lawsuit.getAutomaticCaseNumber() != null && !lawsuit.getAutomaticCaseNumber().trim().isEmpty()) {
            Label autoNumber = new Label("الرقم الآلي: " + lawsuit.getAutomaticCaseNumber());
            autoNumber.getStyleClass().add("auto-number-label");
            codesRow.getChildren().add(autoNumber);
        }

        headerInfo.getChildren().addAll(caseTitle, caseType, codesRow);
        // headerInfo takes all spare horizontal space in the top row, which pushes the
        // quick-action buttons to the far end.
        HBox.setHgrow(headerInfo, Priority.ALWAYS);

        // Quick Action Buttons
        HBox quickActions = new HBox(8);
        quickActions.setAlignment(Pos.CENTER_RIGHT);

        Button editButton = new Button("", loadImageView("/com/example/demo/icons/edit.png", 20));
        editButton.getStyleClass().add("case-action-button");
        Tooltip.install(editButton, new Tooltip("تعديل بيانات القضية"));
        // Each lambda captures this card's own lawsuit, so a button always acts on the lawsuit it
        // was built with, even after the card list is rebuilt.
        editButton.setOnAction(e -> onEditForm(lawsuit, e));

        Button viewDetailsButton = new Button("", loadImageView("/com/example/demo/icons/view.png", 20));
        viewDetailsButton.getStyleClass().add("case-action-button");
        Tooltip.install(viewDetailsButton, new Tooltip("عرض التفاصيل الكاملة"));
        viewDetailsButton.setOnAction(e -> onLawsuitDetails(lawsuit, e));

        quickActions.getChildren().addAll(editButton, viewDetailsButton);

        headerTopRow.getChildren().addAll(headerInfo, quickActions);

        // Status and Dates Row
        HBox statusRow = new HBox(20);
        statusRow.setAlignment(Pos.CENTER_LEFT);
        statusRow.getStyleClass().add("case-status-box");

        // Registration date
        if (lawsuit.getCaseRegistrationDate() != null) {
            // The date is shown using its own toString(), with no formatter, so the displayed text
            // follows that type's default form.
            Label regDate = new Label("تاريخ القيد: " + lawsuit.getCaseRegistrationDate().toString());
            regDate.getStyleClass().add("case-date-info");
            statusRow.getChildren().add(regDate);
        }

        // Circuit number
        if (lawsuit.getCircuitNumber() != null && !lawsuit.getCircuitNumber().trim().isEmpty()) {
            Label circuit = new Label("الدائرة: " + lawsuit.getCircuitNumber());
            circuit.getStyleClass().add("case-circuit-info");
            statusRow.getChildren().add(circuit);
        }

        // The separator sits between the title/actions row and the status row. If neither the date
        // nor the circuit is present, statusRow is still added, but empty.
        headerSection.getChildren().addAll(headerTopRow, new Separator(), statusRow);


        // --- Parties Section ---
        VBox partiesSection = new VBox(15);
        partiesSection.getStyleClass().add("parties-section");

        Label partiesSectionTitle = new Label("أطراف القضية");
        partiesSectionTitle.getStyleClass().add("section-title");

        GridPane partiesGrid = new GridPane();
        partiesGrid.setHgap(25);
        partiesGrid.setVgap(15);
        partiesGrid.getStyleClass().add("parties-grid");

        // Two equal columns
        ColumnConstraints col1 = new ColumnConstraints();
        // Fixing both columns at 50% keeps the clients and litigants halves the same width
        // regardless of how long the names in them are.
        col1.setPercentWidth(50);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);
        partiesGrid.getColumnConstraints().addAll(col1, col2);

        // Clients Section
        VBox clientsSection = buildPartiesSection("الموكلون", lawsuit.getClients(), lawsuit, true);
        GridPane.setColumnIndex(clientsSection, 0);
        GridPane.setRowIndex(clientsSection, 0);

        // Litigants Section
        VBox litigantsSection = buildPartiesSection("الخصوم", lawsuit.getLitigants(), lawsuit, false);
        GridPane.setColumnIndex(litigantsSection, 1);
        GridPane.setRowIndex(litigantsSection, 0);

        partiesGrid.getChildren().addAll(clientsSection, litigantsSection);
        partiesSection.getChildren().addAll(partiesSectionTitle, partiesGrid);

        // --- Case Details Section ---
        VBox detailsSection = new VBox(15);
        detailsSection.getStyleClass().add("case-details-section");

        Label detailsSectionTitle = new Label("تفاصيل القضية");
        detailsSectionTitle.getStyleClass().add("section-title");

        GridPane detailsGrid = buildCaseDetailsGrid(lawsuit);
        detailsGrid.getStyleClass().add("enhanced-lawsuit-details-grid");

        detailsSection.getChildren().addAll(detailsSectionTitle, detailsGrid);

        // --- Related Information Section ---
        VBox relatedInfoSection = new VBox(15);
        relatedInfoSection.getStyleClass().add("related-info-section");

        // Legal Stages Tabs
        TabPane stagesTabPane = buildStagesTabs(lawsuit);
        relatedInfoSection.getChildren().add(stagesTabPane);

        // Opponent Counsel Section (if exists)
        if (lawsuit.getOpposingCounsel() != null) {
            VBox counselSection = buildCollapsibleSection("محامي الخصوم",
                    createOpponentDetails(lawsuit.getOpposingCounsel()));
            relatedInfoSection.getChildren().add(counselSection);
        }

        card.getChildren().addAll(headerSection, partiesSection, detailsSection, relatedInfoSection);
        return card;
    }

    private TabPane buildStagesTabs(Lawsuit lawsuit) {
        TabPane stagesTabPane = new TabPane();
        // Tabs cannot be closed by the user, so every stage tab, or the single placeholder, stays
        // visible.
        stagesTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        stagesTabPane.getStyleClass().add("stages-tab-pane");

        List<LegalCase> stages = lawsuit.getStages();
        // A null or empty stage list yields a single placeholder tab, and the method returns
        // early, so the per-stage loop never runs on missing data.
        if (stages == null || stages.isEmpty()) {
            Tab placeholderTab = new Tab("لا توجد درجات تقاضي");
            VBox placeholder = new VBox(20);
            placeholder.setAlignment(Pos.CENTER);
            placeholder.setPadding(new Insets(40));

            Label placeholderText = new Label("لم يتم إضافة أي درجة تقاضي لهذه القضية بعد.");
            placeholderText.getStyleClass().add("placeholder-text");

            placeholder.getChildren().add(placeholderText);
            placeholderTab.setContent(placeholder);
            stagesTabPane.getTabs().add(placeholderTab);
            return stagesTabPane;
        }

        for (LegalCase stage : stages) {
            String tabTitle = stage.getInstanceLevelName();
            // A non-blank stage case number is appended in parentheses. For example, a stage with
            // case number 15 gets the tab title "<stageName> (15)", while a blank or null number
            // leaves just the stage name.
            if (stage.getCaseNumber() != null && !stage.getCaseNumber().trim().isEmpty()) {
                tabTitle += " (" + stage.getCaseNumber() + ")";
            }

            Tab stageTab = new Tab(tabTitle);

            // Scroll pane holding all of the stage's content
            ScrollPane stageScrollPane = new ScrollPane();
            // fitToWidth makes the content match the viewport width, and with the horizontal bar
            // disabled the stage content scrolls only vertically.
            stageScrollPane.setFitToWidth(true);
            stageScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            stageScrollPane.getStyleClass().add("stage-scroll-pane");

            VBox stageContent = new VBox(15);
            stageContent.setPadding(new Insets(20));
            stageContent.getStyleClass().add("stage-content");

            // Stage Information Section
            VBox stageInfoSection = buildStageInfo(stage);
            stageContent.getChildren().add(stageInfoSection);

            // Collapsible Sections for Stage Data
            VBox sessionsSection = buildCollapsibleSection("الجلسات",
                    buildSessionsSection(lawsuit, stage));

            VBox investigationsSection = buildCollapsibleSection("التحقيقات",
                    buildInvestigationsSection(lawsuit, stage));

            VBox reportsSection = buildCollapsibleSection("المحاضر",
                    buildReportsSection(lawsuit, stage));

            VBox proceduresSection = buildCollapsibleSection("إجراءات التنفيذ",
                    buildProcedureSection(lawsuit, stage));

            VBox tasksSection = buildCollapsibleSection("المهام الإدارية",
                    buildTaskSection(lawsuit, stage));

            VBox experstSection = buildCollapsibleSection("الخبراء",
                    buildStageExpertSection(lawsuit, stage));

            VBox judgmentsSection = buildCollapsibleSection("الأحكام",
                    buildJudgmentSection(lawsuit, stage));

            // The sections are added in this fixed order, which is the order they appear top to
            // bottom in each stage tab.
            stageContent.getChildren().addAll(
                    sessionsSection, investigationsSection, reportsSection,
                    proceduresSection, tasksSection, experstSection, judgmentsSection);

            stageScrollPane.setContent(stageContent);
            stageTab.setContent(stageScrollPane);
            stagesTabPane.getTabs().add(stageTab);
        }

        return stagesTabPane;
    }

    private VBox buildStageInfo(LegalCase stage) {
        VBox stageInfo = new VBox(12);
        stageInfo.getStyleClass().add("stage-info-box");
        // These inline styles use looked-up colors such as -bg-card and -shadow-sm. These must be
        // defined by a stylesheet on this node or an ancestor for JavaFX to resolve them.
        stageInfo.setStyle(
                "-fx-background-color: linear-gradient(to bottom, -bg-card, -bg-hover);" +
                        "-fx-padding: 15;" +
                        "-fx-border-radius: 10;" +
                        "-fx-background-radius: 10;" +
                        "-fx-border-color: -border-default;" +
                        "-fx-border-width: 1;" +
                        "-fx-effect: -shadow-sm;"
        );

        HBox stageHeader = new HBox(10);
        stageHeader.setAlignment(Pos.CENTER_LEFT);

        Label stageTitle = new Label("معلومات الدرجة الأساسية");
        stageTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: -text-primary;");

        Region spacer = new Region();
        // The growing spacer takes the free width in the header, pushing the status badge to the
        // opposite end from the title.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // A null or blank status shows "غير محدد". The badge's colors are fixed in the style below
        // and do not vary with the status text.
        Label statusBadge = new Label(stage.getStatus() != null && !stage.getStatus().trim().isEmpty() ? stage.getStatus() : "غير محدد");
        statusBadge.setStyle(
                "-fx-background-color: -status-success-bg; " +
                        "-fx-text-fill: -status-success-strong; " +
                        "-fx-padding: 5 12; " +
                        "-fx-background-radius: 15; " +
                        "-fx-font-size: 12px; " +
                        "-fx-font-weight: bold;"
        );

        stageHeader.getChildren().addAll(stageTitle, spacer, statusBadge);

        GridPane infoGrid = new GridPane();
        infoGrid.setHgap(30);
        infoGrid.setVgap(12);
        infoGrid.setPadding(new Insets(10, 0, 0, 0));

        // The row counter advances only when a field is present, so the rows stay contiguous. For
        // example, if only the court and the judge are set, they land in rows 0 and 1.
        int row = 0;

        if (stage.getCaseNumber() != null && !stage.getCaseNumber().trim().isEmpty()) {
            // The year is appended only when non-null. A case number 7 with year 2020 shows "7 /
            // 2020", while with no year it shows just "7".
            addGridRow(infoGrid, row++, "رقم القضية",
                    stage.getCaseNumber() + (stage.getCaseYear() != null ? " / " + stage.getCaseYear() : ""));
        }

        if (stage.getCourtName() != null && !stage.getCourtName().trim().isEmpty()) {
            addGridRow(infoGrid, row++, "المحكمة", stage.getCourtName());
        }

        if (stage.getCircuitName() != null && !stage.getCircuitName().trim().isEmpty()) {
            addGridRow(infoGrid, row++, "الدائرة", stage.getCircuitName());
        }

        if (stage.getJudgeName() != null && !stage.getJudgeName().trim().isEmpty()) {
            addGridRow(infoGrid, row++, "القاضي", stage.getJudgeName());
        }

        if (stage.getClientRole() != null && !stage.getClientRole().trim().isEmpty()) {
            addGridRow(infoGrid, row++, "صفة الموكل", stage.getClientRole());
        }

        if (stage.getOpponentRole() != null && !stage.getOpponentRole().trim().isEmpty()) {
            addGridRow(infoGrid, row++, "صفة الخصم", stage.getOpponentRole());
        }

        stageInfo.getChildren().addAll(stageHeader, new Separator(), infoGrid);
        return stageInfo;
    }

    /**
     * Builds the sessions section of a stage, newest first.
     */
    private VBox buildSessionsSection(Lawsuit lawsuit, LegalCase stage) {
        VBox sessionsContainer = new VBox(10);
        // Top padding of 15 separates the list from whatever sits above it inside the collapsible
        // section.
        sessionsContainer.setStyle("-fx-padding: 15 0 0 0;");

        // Add header with button
        HBox sessionsHeader = new HBox(10);
        sessionsHeader.setAlignment(Pos.CENTER_LEFT);
        sessionsHeader.getStyleClass().add("lawsuit-card-header");

        Label sessionsTitle = new Label("الجلسات القضائية");
        sessionsTitle.getStyleClass().add("details-section-title");
        // The title grows to fill the header, which keeps the add button at the far end of the
        // row.
        HBox.setHgrow(sessionsTitle, Priority.ALWAYS);

        Button addSessionBtn = new Button("إضافة جلسة");
        addSessionBtn.getStyleClass().add("success-button-small");
        addSessionBtn.setOnAction(e -> onAddNewJudicialSession(lawsuit, e));

        sessionsHeader.getChildren().addAll(sessionsTitle, addSessionBtn);
        sessionsContainer.getChildren().add(sessionsHeader);

        List<JudicialSession> sessions = stage.getSessions();
        if (sessions != null && !sessions.isEmpty()) {
            // Sorting runs on a stream, so the stage's own list keeps its order. Sessions are
            // ordered newest date first, and sessions with no date go last; with dates A < B and
            // one null, the cards appear as B, A, null.
            sessions.stream()
                    .sorted(Comparator.comparing(JudicialSession::getSessionDate,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(session -> {
                        Node sessionCard = createSessionCard(session, lawsuit);
                        sessionsContainer.getChildren().add(sessionCard);
                    });
        } else {
            Label noSessionsLabel = createPlaceholderLabel("لا توجد جلسات مسجلة لهذه المرحلة.");
            sessionsContainer.getChildren().add(noSessionsLabel);
        }

        return sessionsContainer;
    }

    /**
     * Builds the investigations section of a stage, newest first.
     */
    private VBox buildInvestigationsSection(Lawsuit lawsuit, LegalCase stage) {
        VBox investigationsContainer = new VBox(10);
        investigationsContainer.setStyle("-fx-padding: 15 0 0 0;");

        // Add header with button
        HBox investigationsHeader = new HBox(10);
        investigationsHeader.setAlignment(Pos.CENTER_LEFT);
        investigationsHeader.getStyleClass().add("lawsuit-card-header");

        Label investigationsTitle = new Label("جلسات التحقيق");
        investigationsTitle.getStyleClass().add("details-section-title");
        HBox.setHgrow(investigationsTitle, Priority.ALWAYS);

        Button addInvestigationBtn = new Button("إضافة تحقيق");
        addInvestigationBtn.getStyleClass().add("success-button-small");
        addInvestigationBtn.setOnAction(e -> onAddProsecutionInvestigation(lawsuit, e));

        investigationsHeader.getChildren().addAll(investigationsTitle, addInvestigationBtn);
        investigationsContainer.getChildren().add(investigationsHeader);

        List<ProsecutionInvestigation> investigations = stage.getProsecutionInvestigations();
        if (investigations != null && !investigations.isEmpty()) {
            // Uses the same ordering as sessions: the latest investigation date comes first, and
            // undated investigations come last. The stage's list itself is not reordered.
            investigations.stream()
                    .sorted(Comparator.comparing(ProsecutionInvestigation::getInvestigationDate,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(investigation -> {
                        Node investigationCard = buildInvestigationCard(investigation, lawsuit);
                        investigationsContainer.getChildren().add(investigationCard);
                    });
        } else {
            Label noInvestigationsLabel = createPlaceholderLabel("لا توجد جلسات تحقيق مسجلة لهذه المرحلة.");
            investigationsContainer.getChildren().add(noInvestigationsLabel);
        }

        return investigationsContainer;
    }

    /**
     * Builds the police reports section of a stage, newest first.
     */
    private VBox buildReportsSection(Lawsuit lawsuit, LegalCase stage) {
        VBox reportsContainer = new VBox(10);
        reportsContainer.setStyle("-fx-padding: 15 0 0 0;");

        // Add header with button
        HBox reportsHeader = new HBox(10);
        reportsHeader.setAlignment(Pos.CENTER_LEFT);
        reportsHeader.getStyleClass().add("lawsuit-card-header");

        Label reportsTitle = new Label("المحاضر");
        reportsTitle.getStyleClass().add("details-section-title");
        HBox.setHgrow(reportsTitle, Priority.ALWAYS);

        Button addReportBtn = new Button("إضافة محضر");
        addReportBtn.getStyleClass().add("success-button-small");
        addReportBtn.setOnAction(e -> handleAddPoliceReport(lawsuit, e));

        reportsHeader.getChildren().addAll(reportsTitle, addReportBtn);
        reportsContainer.getChildren().add(reportsHeader);

        List<PoliceReport> reports = stage.getPoliceReports();
        if (reports != null && !reports.isEmpty()) {
            // Reports are ordered by report date descending with nulls last, and each one is
            // rendered through buildSessionCard.
            reports.stream()
                    .sorted(Comparator.comparing(PoliceReport::getReportDate,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(report -> {
                        Node reportNode = buildSessionCard(report);
                        reportsContainer.getChildren().add(reportNode);
                    });
        } else {
            // An empty or null report list leaves only the header with its add button, followed by
            // this placeholder label.
            Label noReportsLabel = createPlaceholderLabel("لا توجد محاضر مسجلة لهذه المرحلة.");
            reportsContainer.getChildren().add(noReportsLabel);
        }

        return reportsContainer;
    }

    /*
     * Builds the JavaFX nodes for a lawsuit's details view: stage sections for execution procedures,
     * administrative tasks, experts and judgments, plus lawsuit-wide expert and judgment sections.
     * Each section is a header with a title and an add button, followed by either one card per item or
     * a placeholder label when there are no items. Cards combine a title row of action buttons with a
     * label/value grid and an optional attachments box. Most sections read their items from the model
     * objects they are given; the stage judgment section instead queries the repository each time it
     * is built. The judgment add and delete flows open modal windows, write through the repository and
     * then call refresh() so that the sections are rebuilt.
     */

    // Holds three texts and a file together.
    private static class FileEntry {
        /**
         * All four fields are final, so an entry cannot change once it is built. The constructor
         * stores its arguments without checking them, so any of them may be null.
         */
        final String name;
        final String description;
        final File file;
        final String type;

        FileEntry(String name, String description, File file, String type) {
            this.name = name;
            this.description = description;
            this.file = file;
            this.type = type;
        }
    }

    /* =========================
       إجراءات تنفيذ (Execution Procedures)
       ========================= */

    private VBox buildProcedureSection(Lawsuit lawsuit, LegalCase stage) {           // List section: Execution Procedures
        // The inline padding adds space only above the section, which separates it from whatever
        // precedes it.
        VBox c = new VBox(10);
        c.setStyle("-fx-padding: 15 0 0 0;");

        HBox h = new HBox(10);
        h.setAlignment(Pos.CENTER_LEFT);
        h.getStyleClass().add("lawsuit-card-header");

        Label t = new Label("إجراءات التنفيذ");
        t.getStyleClass().add("details-section-title");

        // Letting the title grow takes up the spare header width, which pushes the add button to
        // the far end of the row.
        HBox.setHgrow(t, Priority.ALWAYS);

        Button add = new Button("إضافة إجراء");                                       // إضافة عنصر لهذا القسم (إجراء).
        add.getStyleClass().add("success-button-small");
        // The handler receives the lawsuit and not the stage, even though the list below comes
        // from the stage.
        add.setOnAction(event -> handleExecutionProcedureFromSection(lawsuit, event));

        h.getChildren().addAll(t, add);
        c.getChildren().add(h);

        // Load procedures for this stage
        List<ExecutionProcedure> procedures = stage.getExecutionProcedures();
        // A null list and an empty list both fall through to the placeholder, so a stage that was
        // never populated looks the same as one with no procedures.
        if (procedures != null && !procedures.isEmpty()) {
            // Sorted newest request date first, with undated procedures last. For example,
            // procedures filed 3 days ago, filed 10 days ago and undated appear in that order. The
            // sort works on a stream copy, so the stage's own list keeps its order.
            procedures.stream()
                    .sorted(Comparator.comparing(ExecutionProcedure::getRequestDate,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(p -> c.getChildren().add(buildProcedureCard(p)));
        } else {
            c.getChildren().add(createPlaceholderLabel("لا توجد إجراءات تنفيذ مسجلة لهذه المرحلة."));
        }

        return c;
    }

    /* =========================
       مهام إدارية (Administrative Tasks)
       ========================= */

    private VBox buildTaskSection(Lawsuit lawsuit, LegalCase stage) {                // List section: Administrative Tasks
        VBox c = new VBox(10);
        c.setStyle("-fx-padding: 15 0 0 0;");

        HBox h = new HBox(10);
        h.setAlignment(Pos.CENTER_LEFT);
        h.getStyleClass().add("lawsuit-card-header");

        Label t = new Label("المهام الإدارية");
        t.getStyleClass().add("details-section-title");

        HBox.setHgrow(t, Priority.ALWAYS);

        Button add = new Button("إضافة مهمة");                                        // إضافة عنصر لهذا القسم (مهمة).
        add.getStyleClass().add("success-button-small");
        add.setOnAction(event -> handleAdministrativeTaskFromSection(lawsuit, event));

        h.getChildren().addAll(t, add);
        c.getChildren().add(h);

        // Load tasks for this stage
        List<AdministrativeTask> tasks = stage.getAdministrativeTasks();
        // A null list and an empty list are treated the same, and both show the placeholder.
        if (tasks != null && !tasks.isEmpty()) {
            // Unlike procedures, tasks sort by due date ascending, so the soonest due comes first.
            // For example, tasks due in 2 days, due in 9 days and with no due date appear in that
            // order, because nullsLast keeps undated tasks at the end.
            tasks.stream()
                    .sorted(Comparator.comparing(AdministrativeTask::getDueDate,
                            Comparator.nullsLast(Comparator.naturalOrder())))
                    .forEach(t1 -> c.getChildren().add(buildTaskCard(t1)));
        } else {
            c.getChildren().add(createPlaceholderLabel("لا توجد مهام إدارية مسجلة لهذه المرحلة."));
        }

        return c;
    }

    /* =========================
       خبراء في المرحلة
       ========================= */

    private VBox buildStageExpertSection(Lawsuit lawsuit, LegalCase stage) {         // List section: خبراء
        // Mirrors the lawsuit-level expert section, but it reads experts from the stage and its
        // add button calls a different handler.
        VBox c = new VBox(10);
        c.setStyle("-fx-padding: 15 0 0 0;");

        HBox h = new HBox(10);
        h.setAlignment(Pos.CENTER_LEFT);
        h.getStyleClass().add("lawsuit-card-header");

        Label t = new Label("الخبراء المنتدبون");
        t.getStyleClass().add("details-section-title");

        HBox.setHgrow(t, Priority.ALWAYS);

        Button add = new Button("إضافة خبير");                                        // إضافة عنصر لهذا القسم (خبير).
        add.getStyleClass().add("success-button-small");
        add.setOnAction(event -> handleAddExpertFromSection(lawsuit, event));

        h.getChildren().addAll(t, add);
        c.getChildren().add(h);

        // Load experts for this stage
        List<Expert> experts = stage.getExperts();
        if (experts != null && !experts.isEmpty()) {
            // Experts are shown in the order the stage list holds them, with no sorting.
            experts.forEach(expert -> c.getChildren().add(buildExpertCard(expert, lawsuit)));
        } else {
            c.getChildren().add(createPlaceholderLabel("لا يوجد خبراء منتدبون لهذه المرحلة."));
        }

        return c;
    }

    /* =========================
       أحكام قضائية
       ========================= */

    private VBox buildJudgmentSection(Lawsuit lawsuit, LegalCase stage) {            // List section: أحكام قضائية
        VBox c = new VBox(10);
        c.setStyle("-fx-padding: 15 0 0 0;");

        HBox h = new HBox(10);
        h.setAlignment(Pos.CENTER_LEFT);
        h.getStyleClass().add("lawsuit-card-header");

        Label t = new Label("الأحكام القضائية");
        t.getStyleClass().add("details-section-title");

        HBox.setHgrow(t, Priority.ALWAYS);

        Button add = new Button("إضافة حكم");                                         // إضافة عنصر لهذا القسم (حكم).
        add.getStyleClass().add("success-button-small");
        add.setOnAction(event -> handleAddJudgmentFromSection(lawsuit, event));

        h.getChildren().addAll(t, add);
        c.getChildren().add(h);

        // Load judgments
        try {
            // The judgments are fetched from the database on every build instead of being read
            // from the stage object. The result therefore reflects the latest stored rows even
            // when the model is stale.
            List<Judgment> judgments = caseRepository.getJudgmentsByStageId(stage.getId());     // جلب الأحكام الصادرة بشأن هذه المرحلة من قاعدة البيانات.

            if (judgments != null && !judgments.isEmpty()) {
                // Newest decision first, with undated judgments at the end. This is the same
                // ordering rule as execution procedures.
                judgments.stream()
                        .sorted(Comparator.comparing(Judgment::getDecisionDate,
                                Comparator.nullsLast(Comparator.reverseOrder())))
                        .forEach(judgment -> c.getChildren().add(buildJudgmentCard(judgment, lawsuit)));
            } else {
                c.getChildren().add(createPlaceholderLabel("لا توجد أحكام مسجلة لهذه المرحلة."));
            }
        } catch (SQLException e) {
            logger.error("خطأ في جلب الأحكام للمرحلة {}: {}", stage.getId(), e.getMessage());
            c.getChildren().add(createPlaceholderLabel("خطأ في تحميل الأحكام."));
        }

        return c;
    }

    /* =========================
       خبراء منتدبون في القضية
       ========================= */

    private VBox buildLawsuitExpertSection(Lawsuit lawsuit) {                        // List section: خبراء منتدبون في القضية
        VBox c = new VBox(10);
        c.setStyle("-fx-padding: 15 0 0 0;");

        HBox h = new HBox(10);
        h.setAlignment(Pos.CENTER_LEFT);
        h.getStyleClass().add("lawsuit-card-header");

        Label t = new Label("الخبراء المنتدبون");
        t.getStyleClass().add("details-section-title");

        HBox.setHgrow(t, Priority.ALWAYS);

        Button add = new Button("إضافة خبير");                                        // إضافة عنصر لهذا القسم (خبير).
        add.getStyleClass().add("success-button-small");
        add.setOnAction(event -> handleAddExpert(lawsuit, event));

        h.getChildren().addAll(t, add);
        c.getChildren().add(h);

        // Load experts
        List<Expert> experts = lawsuit.getExperts();
        if (experts != null && !experts.isEmpty()) {
            // The expert card receives the lawsuit so that its edit and delete handlers know which
            // lawsuit the expert belongs to.
            experts.forEach(expert -> c.getChildren().add(buildExpertCard(expert, lawsuit)));
        } else {
            c.getChildren().add(createPlaceholderLabel("لا يوجد خبراء مسجلون لهذه القضية."));
        }

        return c;
    }

    /* =========================
       بطاقات العرض - خبير
       ========================= */

    private Node buildExpertCard(Expert expert, Lawsuit lawsuit) {
        // The card layout is a title row with edit and delete buttons, a separator, a details
        // grid, and optionally an attachments box.
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");

        HBox h = new HBox(10);
        h.setAlignment(Pos.CENTER_LEFT);

        // When the name is missing, the title falls back to a default label rather than staying
        // blank.
        Label t = new Label(valueOrDefault(expert.getName(), "خبير غير مسمى"));
        t.getStyleClass().add("session-card-title");
        HBox.setHgrow(t, Priority.ALWAYS);

        Button edit = new Button("تعديل");                                            // زر إجراء.
        edit.getStyleClass().add("edit-button-small");
        edit.setOnAction(event -> handleEditExpert(expert, lawsuit, event));

        Button del = new Button("حذف");                                               // زر إجراء.
        del.getStyleClass().add("delete-button-small");
        del.setOnAction(event -> handleConfirmDeleteExpert(expert, lawsuit, event));

        h.getChildren().addAll(t, edit, del);

        GridPane d = new GridPane();
        d.setHgap(15);
        d.setVgap(5);

        // The row index is post-incremented on each call, so every row takes the next grid line
        // starting from zero.
        int r = 0;
        addGridRow(d, r++, "التخصص:", valueOrDefault(expert.getSpecialization(), "-"));
        addGridRow(d, r++, "رقم الهاتف:", valueOrDefault(expert.getPhoneNumber(), "-"));
        addGridRow(d, r++, "تاريخ الندب:",
                expert.getAppointmentDate() != null ? DateFormatter.getInstance().format(expert.getAppointmentDate()) : "-");
        addGridRow(d, r++, "حالة التقرير:", valueOrDefault(expert.getReportStatus(), "-"));
        // Shows paid fees over estimated fees to two decimals. For example, 1500 paid of 3000
        // estimated renders as "1500.00 / 3000.00". String.format uses the default locale, so the
        // decimal separator follows that locale.
        addGridRow(d, r++, "الأمانة:",
                String.format("%.2f / %.2f", expert.getPaidFees(), expert.getEstimatedFees()));

        card.getChildren().addAll(h, new Separator(), d);

        // Add attachments for this expert
        VBox attachments = buildAttachmentsBox("EXPERT", expert.getId());    // تحميل المرفقات الخاصة بهذا الخبير.
        // The attachments box is added only when one is returned. A null result leaves the card
        // without an attachments area.
        if (attachments != null) {
            card.getChildren().add(attachments);
        }

        return card;
    }

    /* =========================
       أحكام قضائية - قضية
       ========================= */

    private VBox buildLawsuitJudgmentSection(Lawsuit lawsuit) {                      // List section: أحكام قضائية - قضية
        VBox c = new VBox(10);
        c.setStyle("-fx-padding: 15 0 0 0;");

        HBox h = new HBox(10);
        h.setAlignment(Pos.CENTER_LEFT);
        h.getStyleClass().add("lawsuit-card-header");

        Label t = new Label("الأحكام القضائية");
        t.getStyleClass().add("details-section-title");

        HBox.setHgrow(t, Priority.ALWAYS);

        Button add = new Button("إضافة حكم");                                         // إضافة عنصر لهذا القسم (حكم).
        add.getStyleClass().add("success-button-small");
        add.setOnAction(event -> handleAddJudgment(lawsuit, event));

        h.getChildren().addAll(t, add);
        c.getChildren().add(h);

        // Load judgments
        List<Judgment> judgments = lawsuit.getJudgments();
        if (judgments != null && !judgments.isEmpty()) {
            // Lawsuit-level judgments keep the list's own order, unlike the stage section, which
            // sorts by decision date.
            judgments.forEach(judgment -> c.getChildren().add(buildJudgmentCard(judgment, lawsuit)));
        } else {
            c.getChildren().add(createPlaceholderLabel("لا توجد أحكام مسجلة لهذه القضية."));
        }

        return c;
    }

    /* =========================
       بطاقات العرض - حكم
       ========================= */

    private Node buildJudgmentCard(Judgment judgment, Lawsuit lawsuit) {
        // A judgment card has the same structure as an expert card, except that its background is
        // tinted by the judgment type and it has a view-document button instead of an edit button.
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");

        // Status-based background color
        String statusBg = statusBackgroundStyle(judgment.getJudgmentType());
        // The colour is appended to the card's current inline style rather than replacing it. The
        // value is a looked-up colour name that the stylesheet must define.
        card.setStyle(card.getStyle() + "-fx-background-color: " + statusBg + ";");

        HBox h = new HBox(10);
        h.setAlignment(Pos.CENTER_LEFT);

        // The judgment type serves as both the card title and the key for the background colour,
        // so a null type gives the generic title and the default background.
        String judgmentText = (judgment.getJudgmentType() != null) ? judgment.getJudgmentType() : "حكم";
        Label t = new Label(judgmentText);
        t.getStyleClass().add("session-card-title");
        HBox.setHgrow(t, Priority.ALWAYS);

        // Document access button - only show if document exists
        Button viewDoc = new Button("عرض المستند");                                   // زر إجراء.
        viewDoc.getStyleClass().add("view-button-small");
        // The button shows only when the document path holds something other than whitespace. For
        // example, a path of "   " hides it.
        viewDoc.setVisible(judgment.getAttachmentPath() != null && !judgment.getAttachmentPath().trim().isEmpty());
        // Tying managed to visible means a hidden button also gives up its layout space, so the
        // title row does not leave a gap.
        viewDoc.setManaged(viewDoc.isVisible());
        viewDoc.setOnAction(event -> handleOpenJudgmentDocument(judgment, event));
        Tooltip.install(viewDoc, new Tooltip("فتح مستند الحكم"));

        Button del = new Button("حذف");                                              // زر إجراء.
        del.getStyleClass().add("delete-button-small");
        del.setOnAction(event -> handleConfirmDeleteJudgment(judgment, lawsuit, event));

        h.getChildren().addAll(t, viewDoc, del);

        GridPane d = new GridPane();
        d.setHgap(15);
        d.setVgap(5);

        // Optional rows below increment the index only when they are actually added, so the grid
        // has no empty lines. Stage, date and authority take rows 0 to 2. The deadline takes row 3
        // when present, and the verdict text takes row 3 or 4.
        int r = 0;
        addGridRow(d, r++, "المرحلة:", valueOrDefault(judgment.getStageName(), "-"));
        addGridRow(d, r++, "تاريخ الحكم:",
                judgment.getDecisionDate() != null ? DateFormatter.getInstance().format(judgment.getDecisionDate()) : "-");
        addGridRow(d, r++, "الجهة:", valueOrDefault(judgment.getAuthorityName(), "-"));

        // The deadline row exists only when a deadline is set. Its value is a pre-styled Label
        // added through addDetailRow, because the colour depends on how near the date is.
        if (judgment.getAppealDeadline() != null) {
            String style = deadlineStyle(judgment.getAppealDeadline());
            Label deadlineLabel = new Label(DateFormatter.getInstance().format(judgment.getAppealDeadline()));
            deadlineLabel.setStyle(style);
            addDetailRow(d, r++, "آخر موعد للاعتراض:", deadlineLabel);
        }

        if (judgment.getVerdictText() != null && !judgment.getVerdictText().trim().isEmpty()) {
            // Verdict texts longer than 100 characters are cut to their first 100 characters plus
            // "...". A 150-character text becomes 103 characters, while one of exactly 100
            // characters is shown unchanged.
            String summary = judgment.getVerdictText().length() > 100 
                ? judgment.getVerdictText().substring(0, 100) + "..." 
                : judgment.getVerdictText();
            addGridRow(d, r++, "منطوق الحكم:", summary);
        }

        card.getChildren().addAll(h, new Separator(), d);

        // Add attachments for this judgment
        VBox attachments = buildAttachmentsBox("JUDGMENT", judgment.getId()); // تحميل المرفقات الخاصة بهذا الحكم.
        if (attachments != null) {
            card.getChildren().add(attachments);
        }

        return card;
    }

    // Background color variable for a judgment type
    private String statusBackgroundStyle(String status) {
        // The null guard is required because a switch on a null String throws a
        // NullPointerException.
        if (status == null) return "-bg-card";

        // Matching is exact. A decision with extra spaces or different wording, such as "قطعي "
        // with a trailing space, falls to the default card background.
        return switch (status) {
            case "قطعي" -> "-status-success-bg";    // FINAL
            case "تمهيدي" -> "-status-warning-bg";  // PRELIMINARY
            case "تكميلي" -> "-status-info-bg";    // SUPPLEMENTARY
            case "وقف تعليقي" -> "-status-danger-bg";   // SUSPENSION
            case "تصحيح" -> "-bg-hover";           // CORRECTION
            default -> "-bg-card";                 // Default card background
        };
    }

    // Text style for a deadline date, based on how close it is
    private String deadlineStyle(LocalDate deadlineDate) {
        // The comparison is against the current system date, so the same deadline changes colour
        // as days pass.
        LocalDate today = LocalDate.now();
        // A date before today is overdue. A date of today itself is not before today, so it falls
        // into the within-a-week band.
        if (deadlineDate.isBefore(today)) {
            return "-fx-text-fill: -status-danger-strong; -fx-font-weight: bold;"; // Overdue
        } else if (deadlineDate.isBefore(today.plusDays(7))) {
            return "-fx-text-fill: -status-warning-strong; -fx-font-weight: bold;"; // Within a week
        }
        return "-fx-text-fill: -status-success-strong; -fx-font-weight: bold;";   // Later
    }

    /* =========================
       مساعد - إضافة صف تفاصيل
       ========================= */

    private void addDetailRow(GridPane p, int r, String label, Node value) {
        // The value is a ready-made node, which lets the caller style it. The label goes in column
        // 0 and the value in column 1 on the same row.
        Label l = new Label(label);
        l.getStyleClass().add("detail-label");
        p.add(l, 0, r);
        p.add(value, 1, r);
    }

    /* =========================
       مساعد - فتح نموذج إضافة حكم
       ========================= */

    private void openAddJudgmentDialog(Lawsuit lawsuit) {
        try {
            // The resource path is resolved relative to this class's package.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-judgment-form.fxml"));
            Parent root = loader.load();
            // The controller exists only after load() returns, so setLawsuit must follow the load
            // call.
            AddJudgmentController controller = loader.getController();      // جلب وحدة التحكم استعدادًا لتمرير البيانات.
            controller.setLawsuit(lawsuit);

            Stage stage = new Stage();
            // Application-modal mode blocks input to every other window, and showAndWait does not
            // return until the dialog closes.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setTitle("إضافة حكم جديد - " + lawsuit.getCaseNumber() + "/" + lawsuit.getCaseYear());
            stage.setScene(new Scene(root));
            stage.showAndWait();

            // Refresh runs after any close, whether or not a judgment was saved, so the view
            // always reloads once the dialog ends.
            refresh();
        } catch (IOException e) {
            logger.error("Error opening add judgment form", e);
            showError("خطأ", "فشل فتح نافذة إضافة الحكم: " + e.getMessage());
        }
    }

    /* =========================
       مساعد - تأكيد حذف حكم
       ========================= */

    private void confirmDeleteJudgment(Judgment judgment, Lawsuit lawsuit) {
        // Create a descriptive confirmation message
        String decisionText = (judgment.getJudgmentType() != null && !judgment.getJudgmentType().trim().isEmpty()) 
                             ? judgment.getJudgmentType().trim() : "";

        // Here the date uses Formats.DATE_FORMAT, whereas the cards format dates through
        // DateFormatter.
        String dateText = (judgment.getDecisionDate() != null) ? 
                         judgment.getDecisionDate().format(Formats.DATE_FORMAT) : null;

        // Each optional part is added only when present. For example, a type of "قطعي" with a
        // date produces the question naming both, while a judgment with neither produces just the
        // base question ending in "؟".
        String confirmMessage = "هل أنت متأكد من حذف الحكم" +
                               (!decisionText.isEmpty() ? " " + decisionText : "") +
                               (dateText != null ? " بتاريخ " + dateText : "") +
                               "؟";

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد الحذف");
        confirm.setHeaderText(confirmMessage);
        confirm.setContentText("نوع الحكم: " + judgment.getJudgmentType() + 
                              (dateText != null ? "\nتاريخ الحكم: " + dateText : ""));
        // Right-to-left orientation lays out the Arabic text and buttons in reading order.
        confirm.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        confirm.showAndWait().ifPresent(b -> {
            // Only the OK button deletes. Any other choice, or no result at all, leaves the
            // judgment untouched.
            if (b == ButtonType.OK) {
                try {
                    caseRepository.deleteJudgment(judgment.getId());   // حذف الحكم من قاعدة البيانات باستخدام معرفه.
                    showInfo("نجاح", "تم حذف الحكم بنجاح");
                    // Refresh runs only after a successful delete. When deletion fails, the error
                    // dialog is shown and the view keeps the judgment card.
                    refresh();
                } catch (SQLException e) {
                    logger.error("Error deleting judgment", e);
                    showError("خطأ", "فشل حذف الحكم: " + e.getMessage());
                }
            }
        });
    }

    /*
     * Shows the lawsuits of one selected client: loading fetches the client's cases and their
     * judgments off the JavaFX thread, then replaces the container's content and points the case index
     * at the first case. Helper builders assemble the on-screen pieces from a Lawsuit: a four-column
     * details grid, party lists and cards, and sections for judicial sessions, prosecution
     * investigations and police reports, each with an add button wired to a dialog handler. Sessions
     * and police reports come from data already held on the Lawsuit, while investigations are queried
     * from the repository each time their section is built. Judgment documents are opened from a
     * stored path, resolved against the judgments directory when it is relative.
     */

    /**
     * Fails fast with a warning when there is no judgment or its attachment path is null or
     * blank, because that value is the stored document path.
     */
    private void openJudgmentDocument(Judgment judgment) {
        if (judgment == null || judgment.getAttachmentPath() == null || judgment.getAttachmentPath().trim().isEmpty()) {
            showWarning("لا يوجد مستند", "لا يوجد مستند مرفق لهذا الحكم.");
            return;
        }

        try {
            // An absolute stored path is used as is; otherwise it is resolved under
            // AppPaths.judgmentsDir, so a stored "ruling.pdf" becomes judgmentsDir/ruling.pdf.
            String storedPath = judgment.getAttachmentPath();
            File file;
            
            // Check if it's already an absolute path
            if (new File(storedPath).isAbsolute()) {
                file = new File(storedPath);
                logger.debug("Using absolute path for judgment document: {}", storedPath);
            } else {
                // Otherwise, construct the path relative to the judgments directory
                file = AppPaths.judgmentsDir.resolve(storedPath).toFile();
                logger.debug("Resolved relative path for judgment {} to: {}", 
                    judgment.getId(), file.getAbsolutePath());
            }
            
            // Both checks are needed: a path that exists but cannot be read falls into the warning
            // branch, which logs exists, isFile and canRead together and shows the full resolved
            // path to the user.
            if (file.exists() && file.canRead()) {
                logger.info("Opening judgment document: {} (Size: {} bytes)", 
                    file.getName(), file.length());
                openDocument(file);
            } else {
                logger.warn("Judgment document not accessible: {} (Exists: {}, IsFile: {}, CanRead: {})",
                    file.getAbsolutePath(), file.exists(), file.isFile(), file.canRead());
                showWarning("ملف غير موجود", "لا يمكن العثور على مستند الحكم في المسار المحدد:\n" + file.getAbsolutePath());
            }
        } catch (Exception e) {
            // Catches anything from path resolution or opening; judgment is known to be non-null
            // here because the null case returned earlier, so getId is reached without a null
            // check.
            logger.error("Error opening judgment document for judgment ID: {}", judgment.getId(), e);
            showError("خطأ", "حدث خطأ أثناء فتح مستند الحكم: " + e.getMessage());
        }
    }

    /**
     * Re-runs the full asynchronous load for the current client, discarding whatever is on screen.
     */
    private void refresh() {
        if (client != null) {
            loadClientCases();
        }
    }

    /**
     * Build a parties section (clients or litigants) with header and list of party cards
     */
    private VBox buildPartiesSection(String title, List<?> parties, Lawsuit lawsuit, boolean isClient) {
        // Takes List<?> because the same builder serves clients and litigants; isClient decides
        // how each entry is cast and labelled.
        VBox container = new VBox(12);
        container.getStyleClass().add("enhanced-parties-container");

        // Header with title
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("parties-container-title");
        HBox.setHgrow(titleLabel, Priority.ALWAYS);

        // Add button for adding new party
        if (!isClient) { // Only litigants can be added here
            // The add button appears only in the litigants section; the clients section gets the
            // title alone.
            Button addButton = new Button("+ إضافة");
            addButton.getStyleClass().add("add-party-button");
            addButton.setOnAction(e -> handleAddLitigant(lawsuit, e));
            header.getChildren().addAll(titleLabel, addButton);
        } else {
            header.getChildren().add(titleLabel);
        }

        container.getChildren().add(header);

        // A null list and an empty list both fall to the same "none registered" label, whose noun
        // is chosen by isClient.
        if (parties != null && !parties.isEmpty()) {
            VBox listContainer = new VBox(8);
            listContainer.getStyleClass().add("parties-list");

            // Each entry becomes a card of its own, in the order the list provides.
            for (Object party : parties) {
                VBox partyCard = buildPartyCard(party, lawsuit, isClient);
                listContainer.getChildren().add(partyCard);
            }
            container.getChildren().add(listContainer);
        } else {
            Label emptyLabel = new Label("لا يوجد " + (isClient ? "موكلون" : "خصوم") + " مسجلون");
            emptyLabel.getStyleClass().add("empty-parties-label");
            container.getChildren().add(emptyLabel);
        }

        return container;
    }

    /**
     * Build a party card showing the party's name and phone
     */
    private VBox buildPartyCard(Object party, Lawsuit lawsuit, boolean isClient) {
        VBox card = new VBox(8);
        card.getStyleClass().add("enhanced-party-card");

        // Defaults to empty strings, so a party whose type does not match isClient still yields a
        // card showing the "unavailable" text and no phone row.
        String name = "";
        String phone = "";
        String roleText = "";
        String role1 = "";
        String role2 = "";

        // The pattern match casts only when isClient agrees with the object's type; a Client
        // passed with isClient false matches neither branch.
        if (isClient && party instanceof com.example.demo.model.Client client) {
            name = client.getName();
            phone = client.getPhone();
            lawsuit.getClientRolePart1(client.getId());
            lawsuit.getClientRolePart2(client.getId());
            lawsuit.getClientRolePart4(client.getId());
        } else if (!isClient && party instanceof Litigant litigant) {
            name = litigant.getName();
            phone = litigant.getPhone();
            lawsuit.getLitigantRolePart1(litigant.getId());
            lawsuit.getLitigantRolePart2(litigant.getId());
            lawsuit.getLitigantRolePart4(litigant.getId());
        }

        // Name row
        HBox nameRow = new HBox(8);
        nameRow.setAlignment(Pos.CENTER_LEFT);

        // Null or empty names show the "unavailable" text; a name of only spaces is shown as is,
        // because textOrUnavailable does not trim.
        Label nameLabel = new Label(textOrUnavailable(name));
        nameLabel.getStyleClass().add("party-name");
        HBox.setHgrow(nameLabel, Priority.ALWAYS);
        nameRow.getChildren().add(nameLabel);

        // Phone
        if (phone != null && !phone.trim().isEmpty()) {
            // The phone row is added only for a non-blank value, so a card has either one row or
            // two.
            Label phoneLabel = new Label("📞 " + phone);
            phoneLabel.getStyleClass().add("party-contact");
            card.getChildren().addAll(nameRow, phoneLabel);
        } else {
            card.getChildren().add(nameRow);
        }

        return card;
    }

    /**
     * Build case details grid with a 4-column layout
     */
    private GridPane buildCaseDetailsGrid(Lawsuit lawsuit) {
        // Each row holds up to four cells, placed by explicit column and row indices through
        // addDetailItem.
        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(12);
        grid.getStyleClass().add("enhanced-details-grid");

        // Set column constraints for 4-column layout
        ColumnConstraints col1 = new ColumnConstraints();
        // Four 25% constraints split the width evenly whatever the label lengths.
        col1.setPercentWidth(25);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(25);
        ColumnConstraints col3 = new ColumnConstraints();
        col3.setPercentWidth(25);
        ColumnConstraints col4 = new ColumnConstraints();
        col4.setPercentWidth(25);

        grid.getColumnConstraints().addAll(col1, col2, col3, col4);

        // Rows 0 and 1 are always filled; row 2 exists only when a power-of-attorney number is
        // present.
        int row = 0;

        // Row 1: Case Number, Year, Case Code, Automatic Number
        addDetailItem(grid, "رقم القضية:", textOrUnavailable(lawsuit.getCaseNumber()), 0, row);
        // The year is not a String, so it is converted here and gets the "unspecified" text on
        // null instead of going through textOrUnavailable.
        addDetailItem(grid, "سنة القضية:", lawsuit.getCaseYear() != null ? lawsuit.getCaseYear().toString() : "غير محدد", 1, row);
        addDetailItem(grid, "رقم الملف:", textOrUnavailable(lawsuit.getCaseCode()), 2, row);
        addDetailItem(grid, "الرقم الآلي:", textOrUnavailable(lawsuit.getAutomaticCaseNumber()), 3, row);
        row++;

        // Row 2: Case Type, Case Subject, Classification, Registration Date
        addDetailItem(grid, "نوع الدعوى:", textOrUnavailable(lawsuit.getCaseType()), 0, row);
        addDetailItem(grid, "موضوع الدعوى:", textOrUnavailable(lawsuit.getCaseSubject()), 1, row);
        addDetailItem(grid, "تصنيف القضية:", textOrUnavailable(lawsuit.getClassification()), 2, row);
        // The registration date goes through the shared DateFormatter instance only when present,
        // otherwise the "unspecified" text.
        addDetailItem(grid, "تاريخ القيد:", lawsuit.getCaseRegistrationDate() != null
                ? DateFormatter.getInstance().format(lawsuit.getCaseRegistrationDate())
                : "غير محدد", 3, row);
        row++;

        // Row 3: Power of Attorney (if available)
        if (lawsuit.getPowerOfAttorneyNumber() != null && !lawsuit.getPowerOfAttorneyNumber().trim().isEmpty()) {
            // Reached only for a non-blank number, so placing it in column 0 of row 2 leaves the
            // other three columns of that row empty.
            addDetailItem(grid, "رقم التوكيل:", textOrUnavailable(lawsuit.getPowerOfAttorneyNumber()), 0, row);
            row++;
        }

        return grid;
    }

    /**
     * Add a styled detail item to the grid with label and value
     */
    private void addDetailItem(GridPane grid, String labelText, String valueText, int col, int row) {
        // Stacks the caption over its value in one VBox so the pair occupies a single grid cell.
        VBox item = new VBox(3);
        item.getStyleClass().add("detail-item-box");

        Label label = new Label(labelText);
        label.getStyleClass().add("detail-label");

        Label value = new Label(valueText);
        value.getStyleClass().add("detail-value");

        item.getChildren().addAll(label, value);

        // Setting both indices before adding places the item as grid.add(item, col, row) would.
        GridPane.setColumnIndex(item, col);
        GridPane.setRowIndex(item, row);
        grid.getChildren().add(item);
    }

    /**
     * Build a collapsible section with toggle functionality
     */
    private VBox buildCollapsibleSection(String title, VBox content) {
        // The header and the content box are siblings, so hiding the content leaves the header
        // clickable.
        VBox container = new VBox(10);
        container.getStyleClass().add("collapsible-section");

        // Header with toggle icon
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);
        header.getStyleClass().add("collapsible-header");

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("collapsible-title");

        // The content starts visible, which matches the downward arrow; the icon is passed to the
        // toggle handler along with the content.
        Label toggleIcon = new Label("▼");
        toggleIcon.getStyleClass().add("expand-icon");

        header.getChildren().addAll(toggleIcon, titleLabel);

        // Content container
        VBox contentContainer = new VBox();
        // Wrapping the caller's content lets the toggle act on this wrapper without touching the
        // passed VBox directly.
        contentContainer.getStyleClass().add("collapsible-content");
        contentContainer.getChildren().add(content);

        // Toggle functionality
        header.setOnMouseClicked(e -> toggleVisibility(contentContainer, toggleIcon, e));

        // The header goes first so it stays on top whether or not the content is showing.
        container.getChildren().addAll(header, contentContainer);
        return container;
    }

    /**
     * Checks for empty, not blank: null and "" become the "unavailable" text, while " " comes back
     * unchanged.
     */
    private String textOrUnavailable(String value) {
        return value == null || value.isEmpty() ? "غير متوفر" : value;
    }

    /**
     * Unlike textOrUnavailable, this trims, so null, "" and "   " all show "-", and the value
     * label wraps long text.
     */
    private void addGridRow(GridPane grid, int row, String label, String value) {
        Label labelNode = new Label(label);
        labelNode.getStyleClass().add("grid-label");

        Label valueNode = new Label((value == null || value.trim().isEmpty()) ? "-" : value);
        valueNode.getStyleClass().add("grid-value");
        valueNode.setWrapText(true);

        // Labels always go in column 0 and values in column 1 of the given row.
        grid.add(labelNode, 0, row);
        grid.add(valueNode, 1, row);
    }

    // --- Mini-card builders ---
    private VBox buildSessionsSection(Lawsuit lawsuit) {
        VBox container = new VBox(10);
        // Padding is set inline here, the same top padding the other sections use.
        container.setStyle("-fx-padding: 15 0 0 0;");

        // Header row with title and add button
        HBox headerRow = new HBox(10);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        headerRow.getStyleClass().add("lawsuit-card-header");

        Label header = new Label("الجلسات القضائية");
        header.getStyleClass().add("details-section-title");
        HBox.setHgrow(header, Priority.ALWAYS);

        // The add button receives the lawsuit so the dialog handler knows which case to attach the
        // session to.
        Button addButton = new Button("إضافة جلسة");
        addButton.getStyleClass().add("success-button-small");
        addButton.setOnAction(e -> handleNewJudicialSession(lawsuit, e));

        headerRow.getChildren().addAll(header, addButton);
        container.getChildren().add(headerRow);

        // Sessions are read from the Lawsuit object itself; nothing is fetched from the repository
        // in this method.
        List<JudicialSession> sessions = lawsuit.getSessions();
        if (sessions != null && !sessions.isEmpty()) {
            // Sorts a stream, not the list, so the Lawsuit's own order is untouched: dates 3,
            // null, 7 render as 7, 3, null, newest first with undated sessions last.
            sessions.stream()
                    .sorted(Comparator.comparing(JudicialSession::getSessionDate, Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(s -> container.getChildren().add(createSessionCard(s, lawsuit)));
        } else {
            container.getChildren().add(createPlaceholderLabel("لا توجد جلسات مسجلة لهذه القضية."));
        }
        return container;
    }

    private VBox buildInvestigationsSection(Lawsuit lawsuit) {
        // Built like the sessions section, except its rows come from a fresh repository query made
        // while building.
        VBox container = new VBox(10);
        container.setStyle("-fx-padding: 15 0 0 0;");

        // Header row with title and add button
        HBox headerRow = new HBox(10);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        headerRow.getStyleClass().add("lawsuit-card-header");

        Label header = new Label("جلسات التحقيق");
        header.getStyleClass().add("details-section-title");
        HBox.setHgrow(header, Priority.ALWAYS);

        Button addButton = new Button("إضافة تحقيق");
        addButton.getStyleClass().add("success-button-small");
        addButton.setOnAction(e -> handleAddProsecutionInvestigation(lawsuit, e));

        headerRow.getChildren().addAll(header, addButton);
        container.getChildren().add(headerRow);

        try {
            // A synchronous call made on whatever thread builds the section, repeated each time
            // the section is rebuilt.
            List<ProsecutionInvestigation> investigations = caseRepository.getProsecutionInvestigationsByCaseId(lawsuit.getId());
            if (investigations != null && !investigations.isEmpty()) {
                // The same newest-first ordering with undated investigations at the end, applied
                // to a sorted stream copy.
                investigations.stream()
                        .sorted(Comparator.comparing(ProsecutionInvestigation::getInvestigationDate, Comparator.nullsLast(Comparator.reverseOrder())))
                        .forEach(i -> container.getChildren().add(buildInvestigationCard(i, lawsuit)));
            } else {
                container.getChildren().add(createPlaceholderLabel("لا توجد جلسات تحقيق مسجلة لهذه القضية."));
            }
        } catch (SQLException e) {
            // Logs only the exception message and shows an error placeholder, so the header and
            // add button still render when the query fails.
            logger.error("خطأ في جلب جلسات التحقيق للقضية {}: {}", lawsuit.getId(), e.getMessage());
            container.getChildren().add(createPlaceholderLabel("خطأ في تحميل جلسات التحقيق."));
        }
        return container;
    }

    private Node buildInvestigationCard(ProsecutionInvestigation investigation, Lawsuit lawsuit) {
        // Reuses the session-card style classes, so investigations look like session cards.
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");

        // Header with title and action buttons
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);

        // A null investigation number falls back to the "unspecified" text instead of printing
        // "null".
        Label title = new Label("تحقيق رقم: " + (investigation.getInvestigationNumber() != null ? investigation.getInvestigationNumber() : "غير محدد"));
        title.getStyleClass().add("session-card-title");

        Label date = new Label(investigation.getInvestigationDate() != null
                ? DateFormatter.getInstance().format(investigation.getInvestigationDate())
                : "غير محدد");
        date.getStyleClass().add("session-card-date");

        // The growing spacer pushes the date and the edit and delete buttons to the far end of the
        // header row.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button editButton = new Button("تعديل");
        editButton.getStyleClass().add("edit-button-small");
        editButton.setOnAction(e -> handleEditProsecutionInvestigation(investigation, lawsuit, e));

        Button deleteButton = new Button("حذف");
        deleteButton.getStyleClass().add("delete-button-small");
        deleteButton.setOnAction(e -> handleDeleteProsecutionInvestigation(investigation, lawsuit, e));

        header.getChildren().addAll(title, spacer, date, editButton, deleteButton);

        // Details
        VBox details = new VBox(5);
        details.setPadding(new Insets(8, 0, 0, 0));

        // Each detail line is added only for a non-null, non-empty value, so a bare investigation
        // shows just its header.
        if (investigation.getProsecutorName() != null && !investigation.getProsecutorName().isEmpty()) {
            Label prosecutor = new Label("وكيل النيابة: " + investigation.getProsecutorName());
            prosecutor.getStyleClass().add("session-card-detail");
            details.getChildren().add(prosecutor);
        }

        if (investigation.getProsecutionOffice() != null && !investigation.getProsecutionOffice().isEmpty()) {
            Label office = new Label("مكتب النيابة: " + investigation.getProsecutionOffice());
            office.getStyleClass().add("session-card-detail");
            details.getChildren().add(office);
        }

        if (investigation.getInvestigationType() != null && !investigation.getInvestigationType().isEmpty()) {
            Label type = new Label("نوع التحقيق: " + investigation.getInvestigationType());
            type.getStyleClass().add("session-card-detail");
            details.getChildren().add(type);
        }

        if (investigation.getCharges() != null && !investigation.getCharges().isEmpty()) {
            Label charges = new Label("التهم: " + investigation.getCharges());
            charges.getStyleClass().add("session-card-detail");
            // Charges can run long, so only this line wraps.
            charges.setWrapText(true);
            details.getChildren().add(charges);
        }

        if (investigation.getInvestigationStatus() != null && !investigation.getInvestigationStatus().isEmpty()) {
            Label status = new Label("الحالة: " + investigation.getInvestigationStatus());
            status.getStyleClass().add("session-card-detail");
            details.getChildren().add(status);
        }

        // Header and details are added before attachments, keeping the attachments box at the
        // bottom of the card.
        card.getChildren().addAll(header, details);

        // Attachments section
        VBox attachmentsSection = buildAttachmentsBox("INVESTIGATION", investigation.getId());
        // The attachments builder is keyed by the "INVESTIGATION" type and the investigation id; a
        // null result adds nothing to the card.
        if (attachmentsSection != null) {
            card.getChildren().add(attachmentsSection);
        }

        return card;
    }

    private VBox buildPoliceReportsSection(Lawsuit lawsuit) {
        // Police reports use the same section layout, with an add button that opens the
        // police-report dialog for this lawsuit.
        VBox container = new VBox(10);
        container.setStyle("-fx-padding: 15 0 0 0;");

        // Header row with title and add button
        HBox headerRow = new HBox(10);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        headerRow.getStyleClass().add("lawsuit-card-header");

        Label header = new Label("محاضر الشرطة");
        header.getStyleClass().add("details-section-title");
        HBox.setHgrow(header, Priority.ALWAYS);

        Button addButton = new Button("إضافة محضر");
        addButton.getStyleClass().add("success-button-small");
        addButton.setOnAction(e -> handleAddPoliceReportFromSection(lawsuit, e));

        headerRow.getChildren().addAll(header, addButton);
        container.getChildren().add(headerRow);

        // Like sessions, reports come from the Lawsuit object, but they are shown in list order
        // without sorting.
        List<PoliceReport> policeReports = lawsuit.getPoliceReports();
        if (policeReports != null && !policeReports.isEmpty()) {
            // Each report is rendered through buildSessionCard, one card per entry.
            policeReports.forEach(p -> container.getChildren().add(buildSessionCard(p)));
        } else {
            container.getChildren().add(createPlaceholderLabel("لا توجد محاضر شرطة مسجلة لهذه القضية."));
        }
        return container;
    }

    /*
     * Builds the JavaFX detail views for a case: a card for a police report, a section listing
     * execution procedures, and a section listing administrative tasks. Each of these is built from a
     * model object whose values are copied into labels at build time. Each card follows the same
     * layout: a header box, a separator, a two-column GridPane of detail rows, and then an optional
     * attachments box keyed by a record type and id. Buttons capture the model object in lambdas and
     * pass it to the edit or add handlers along with the click event. Optional fields are skipped
     * entirely, and a row counter keeps the grid rows contiguous.
     */


    /**
     * Renders one police report as a card: a header with an edit button and the report number, a
     * grid of label/value rows, and attachments if any exist. Required fields always get a row,
     * even when their value is missing; optional reference numbers, the incident time and notes
     * get a row only when present.
     */
    private Node buildSessionCard(PoliceReport report) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(10));
        card.getStyleClass().add("session-card");

        // Create header with report number and edit button
        HBox headerBox = new HBox(10);
        // Right alignment, with the edit button added before the title, places the title at the
        // right edge, which suits the right-to-left Arabic labels.
        headerBox.setAlignment(Pos.CENTER_RIGHT);
        
        Button editButton = new Button("تعديل");
        editButton.getStyleClass().add("edit-button");
        Tooltip.install(editButton, new Tooltip("تعديل بيانات المحضر"));
        // The lambda captures this specific report, so each card's edit button opens the report it
        // was built from.
        editButton.setOnAction(event -> handleEditPoliceReport(report, event));
        
        Label sessionTitle = new Label("محضر رقم: " + textOrUnavailable(report.getReportNumber()));
        sessionTitle.getStyleClass().add("session-card-title");
        headerBox.getChildren().addAll(editButton, sessionTitle);

        GridPane details = new GridPane();
        details.setHgap(10);
        details.setVgap(5);
        // Post-increment hands the current index to addGridRow and then advances it, so
        // conditional rows never leave gaps. For example, if only the second optional field is
        // present, it lands at row 3 right after the three fixed rows.
        int row = 0;

        // A null report date is shown as a literal dash here, while the other required fields go
        // through textOrUnavailable.
        addGridRow(details, row++, "تاريخ المحضر:", report.getReportDate() != null ? com.example.demo.utilities.DateFormatter.getInstance().format(report.getReportDate()) : "-");
        addGridRow(details, row++, "قسم الشرطة:", textOrUnavailable(report.getPoliceStation()));
        addGridRow(details, row++, "اسم الضابط:", textOrUnavailable(report.getOfficerName()));

        // Optional reference numbers, shown only when present
        if (report.getInitialReportNumber() != null && !report.getInitialReportNumber().isEmpty()) {
            // These checks use isEmpty without trim, so a value made only of spaces still gets a
            // row, unlike the task card, which trims before testing.
            addGridRow(details, row++, "الرقم الأولي للمحضر:", textOrUnavailable(report.getInitialReportNumber()));
        }
        if (report.getDispatchNumber() != null && !report.getDispatchNumber().isEmpty()) {
            addGridRow(details, row++, "رقم الصادر:", textOrUnavailable(report.getDispatchNumber()));
        }
        if (report.getAdministrativeNumber() != null && !report.getAdministrativeNumber().isEmpty()) {
            addGridRow(details, row++, "الرقم الإداري:", textOrUnavailable(report.getAdministrativeNumber()));
        }
        if (report.getPrimaryCaseNumber() != null && !report.getPrimaryCaseNumber().isEmpty()) {
            addGridRow(details, row++, "الرقم الأساسي للقضية:", textOrUnavailable(report.getPrimaryCaseNumber()));
        }

        if (report.getIncidentDateTime() != null) {
            // The incident time uses formatDateTime rather than format, so it keeps the time
            // of day; a null value skips the row instead of showing a placeholder.
            addGridRow(details, row++, "تاريخ ووقت الحادث:", com.example.demo.utilities.DateFormatter.getInstance().formatDateTime(report.getIncidentDateTime()));
        }
        addGridRow(details, row++, "وصف الحادث:", textOrUnavailable(report.getIncidentDescription()));
        if (report.getNotes() != null && !report.getNotes().isEmpty()) {
            addGridRow(details, row++, "ملاحظات:", textOrUnavailable(report.getNotes()));
        }

        // The header, separator and grid are added first so that the attachments box, when
        // present, always sits at the bottom of the card.
        card.getChildren().addAll(headerBox, new Separator(Orientation.HORIZONTAL), details);

        // Attachments section for police report
        VBox attachmentsBox = buildAttachmentsBox("POLICE_REPORT", report.getId());
        // buildAttachmentsBox may return null, which means nothing is appended to the card.
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }
        
        return card;
    }

    /**
     * Builds the execution-procedures block for a lawsuit: a header with a title and an add
     * button, followed by one card per procedure in list order, or a single placeholder label when
     * there are none.
     */
    private VBox buildProcedureSection(Lawsuit lawsuit) {
        VBox section = new VBox(10);
        section.setStyle("-fx-padding: 15 0 0 0;");

        // Create header with title and add button
        HBox headerBox = new HBox(10);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        headerBox.getStyleClass().add("lawsuit-card-header");
        
        Label title = new Label("إجراءات التنفيذ");
        title.getStyleClass().add("details-section-title");
        // Letting the title grow fills the spare width and pushes the add button to the far edge
        // of the header.
        HBox.setHgrow(title, Priority.ALWAYS);
        
        Button addButton = new Button("إضافة إجراء");
        addButton.getStyleClass().add("success-button-small");
        // The add handler receives the owning lawsuit, so a new procedure is attached to the
        // lawsuit whose section was clicked.
        addButton.setOnAction(event -> handleExecutionProcedure(lawsuit, event));
        
        headerBox.getChildren().addAll(title, addButton);
        section.getChildren().add(headerBox);

        // Add procedures as cards
        List<ExecutionProcedure> procedures = lawsuit.getExecutionProcedures();
        
        // Both a null list and an empty list produce the placeholder, so the section is never left
        // with only a header.
        if (procedures != null && !procedures.isEmpty()) {
            for (ExecutionProcedure procedure : procedures) {
                Node procedureCard = buildProcedureCard(procedure);
                section.getChildren().add(procedureCard);
            }
        } else {
            Label placeholder = createPlaceholderLabel("لا توجد إجراءات تنفيذ مسجلة");
            section.getChildren().add(placeholder);
        }

        return section;
    }
    
    /**
     * Renders one execution procedure as a card. The header shows the procedure type, the procedure
     * id and a colored status badge; the grid shows dates side by side and then full-width text
     * blocks; attachments keyed by "EXECUTION" follow. Grid rows are allocated only for fields
     * that have values.
     */
    private Node buildProcedureCard(ExecutionProcedure procedure) {
        // Create card container
        VBox card = new VBox(12);
        card.setPadding(new Insets(15));
        // The inline style sets the border, the rounded corners and the shadow from looked-up
        // color names, so these names must be defined in the active stylesheet for them to
        // resolve.
        card.getStyleClass().add("enhanced-procedure-card");
        
        // Add shadow and rounded corners
        card.setStyle("-fx-background-color: -bg-card; " +
                     "-fx-border-color: -border-default; " +
                     "-fx-border-width: 1; " +
                     "-fx-border-radius: 8; " +
                     "-fx-background-radius: 8; " +
                     "-fx-effect: -shadow-sm;");

        // Header with Procedure Type and Status
        HBox headerBox = new HBox(15);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        
        // Procedure type section
        VBox procedureTypeBox = new VBox(3);
        // A null procedure type falls back to a fixed placeholder text rather than showing "null".
        Label procedureTypeTitle = new Label(procedure.getProcedureType() != null ? procedure.getProcedureType() : "غير محدد");
        procedureTypeTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 20px; -fx-text-fill: -text-primary;");
        
        // Case ID as additional info
        Label caseIdLabel = new Label("طلب رقم: " + procedure.getId());
        // The id is concatenated directly after the prefix, so whatever getId returns appears as
        // is.
        caseIdLabel.setStyle("-fx-font-size: 17px; -fx-text-fill: -text-secondary;");
        
        procedureTypeBox.getChildren().addAll(procedureTypeTitle, caseIdLabel);
        
        // Spacer
        Region spacer = new Region();
        // The growing spacer pushes the status badge to the opposite edge from the procedure type
        // box.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        // Status with color coding
        Label statusLabel = new Label(procedure.getStatus() != null ? procedure.getStatus() : "غير محدد");
        // The badge background comes from statusColor, so the badge text needs to match one of its
        // known values exactly to get a specific color; anything else gets the muted fallback.
        String statusColor = statusColor(procedure.getStatus());
        statusLabel.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 4 12; " +
                                        "-fx-background-radius: 15; -fx-font-size: 17px; -fx-font-weight: bold;", statusColor));
        
        headerBox.getChildren().addAll(procedureTypeBox, spacer, statusLabel);
        
        // Separator
        Separator separator = new Separator();
        separator.setStyle("-fx-background-color: -border-default;");
        
        // Main grid for details
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(20);
        detailsGrid.setVgap(8);
        detailsGrid.setPadding(new Insets(5, 0, 0, 0));
        
        int row = 0;
        
        // Dates in single row if both exist
        if (procedure.getRequestDate() != null) {
            // The request date goes in column 0 and the decision date in column 1 of the same row,
            // so the two appear side by side.
            addDetailItem(detailsGrid, "تاريخ الطلب:", com.example.demo.utilities.DateFormatter.getInstance().format(procedure.getRequestDate()), 0, row);
        }
        if (procedure.getDecisionDate() != null) {
            addDetailItem(detailsGrid, "تاريخ القرار:", com.example.demo.utilities.DateFormatter.getInstance().format(procedure.getDecisionDate()), 1, row);
        }
        
        // The row advances once if either date exists. For example, with only a decision date, it
        // sits at row 0 column 1 and row becomes 1 for the next field; with neither, row stays 0.
        if (procedure.getRequestDate() != null || procedure.getDecisionDate() != null) {
            row++;
        }
        
        // Filing method
        if (procedure.getSubmissionMethod() != null && !procedure.getSubmissionMethod().trim().isEmpty()) {
            // The submission method is displayed under the filing-method label and takes a whole row of
            // its own.
            addDetailItem(detailsGrid, "طريقة التقديم:", procedure.getSubmissionMethod(), 0, row);
            row++;
        }
        
        // Result summary (full width)
        if (procedure.getResultSummary() != null && !procedure.getResultSummary().trim().isEmpty()) {
            // The result summary is displayed in a wrapped, boxed label;
            // trim means a whitespace-only value is treated as absent.
            VBox summaryBox = new VBox(5);
            Label summaryTitle = new Label("ملخص النتيجة:");
            summaryTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: -text-primary;");
            Label summaryLabel = new Label(procedure.getResultSummary());
            summaryLabel.setWrapText(true);
            summaryLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-secondary; " +
                                "-fx-background-color: -bg-hover; -fx-padding: 8; " +
                                "-fx-background-radius: 5; -fx-border-color: -border-default; -fx-border-width: 1;");
            summaryBox.getChildren().addAll(summaryTitle, summaryLabel);
            // Spanning two columns lets the text use the full grid width. The column index is
            // never set, so it defaults to 0.
            GridPane.setColumnSpan(summaryBox, 2);
            GridPane.setRowIndex(summaryBox, row);
            detailsGrid.getChildren().add(summaryBox);
            row++;
        }
        
        // Judgment/decision text (full width)
        if (procedure.getRulingText() != null && !procedure.getRulingText().trim().isEmpty()) {
            // The ruling text is displayed as the decision text with warning colors. No row
            // increment follows because nothing is placed after it in the grid.
            VBox decisionBox = new VBox(5);
            Label decisionTitle = new Label("نص الحكم/القرار:");
            decisionTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: -text-primary;");
            Label decisionLabel = new Label(procedure.getRulingText());
            decisionLabel.setWrapText(true);
            decisionLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-primary; " +
                                 "-fx-background-color: -status-warning-bg; -fx-padding: 8; " +
                                 "-fx-background-radius: 5; -fx-border-color: -status-warning-strong; -fx-border-width: 1;");
            decisionBox.getChildren().addAll(decisionTitle, decisionLabel);
            GridPane.setColumnSpan(decisionBox, 2);
            GridPane.setRowIndex(decisionBox, row);
            detailsGrid.getChildren().add(decisionBox);
        }
        
        // Attachments are appended after these three nodes, so they always appear at the bottom of
        // the card.
        card.getChildren().addAll(headerBox, separator, detailsGrid);

        // Attachments section for execution procedure
        VBox attachmentsBox = buildAttachmentsBox("EXECUTION", procedure.getId());
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }
        
        return card;
    }
    
    /**
     * Maps the four recognized status strings to looked-up color names for the badge background.
     * Matching is exact and case-sensitive.
     */
    private String statusColor(String status) {
        // The null check must come before the switch, because switching on a null String throws
        // NullPointerException.
        if (status == null) return "-text-muted";
        switch (status) {
            case "تم التنفيذ": return "-status-success-strong";
            case "قيد التنفيذ": return "-primary-color";
            case "معلق": return "-status-warning-strong";
            case "ملغي": return "-status-danger-strong";
            default: return "-text-muted";
        }
    }
    
    /**
     * Builds the administrative-tasks block for a lawsuit: a header with an add button, followed
     * by a list of task cards or a placeholder. Unlike the procedure section, the cards are
     * wrapped in their own VBox beneath the header.
     */
    private VBox buildTaskSection(Lawsuit lawsuit) {
        VBox section = new VBox(10);
        section.setPadding(new Insets(10));
        section.getStyleClass().add("details-group-box");

        // Create header with title and add button
        HBox headerBox = new HBox(10);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        
        Label title = new Label("المهام الإدارية");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        
        Button addButton = new Button("إضافة مهمة");
        addButton.getStyleClass().add("success-button-small");
        addButton.setOnAction(event -> handleAdministrativeTask(lawsuit, event));
        
        headerBox.getChildren().addAll(title, addButton);

        // Create list of task cards
        VBox tasksList = new VBox(8);
        // A null task list and an empty one both show the placeholder label.
        if (lawsuit.getAdministrativeTasks() != null && !lawsuit.getAdministrativeTasks().isEmpty()) {
            for (com.example.demo.model.AdministrativeTask task : lawsuit.getAdministrativeTasks()) {
                tasksList.getChildren().add(buildTaskCard(task));
            }
        } else {
            Label placeholder = new Label("لا توجد مهام إدارية لهذه القضية");
            placeholder.getStyleClass().add("placeholder-text");
            tasksList.getChildren().add(placeholder);
        }

        section.getChildren().addAll(headerBox, tasksList);
        return section;
    }
    
    /**
     * Renders one administrative task as a card with a title and id header, status and priority
     * badges, paired detail rows, full-width text blocks and attachments keyed by "TASK". Paired
     * fields share a row, one in each column, and a row is used only if at least one of the pair
     * is present.
     */
    private Node buildTaskCard(com.example.demo.model.AdministrativeTask task) {
        // Create card container for enhanced task visualization
        VBox card = new VBox(12);
        card.setPadding(new Insets(15));
        card.getStyleClass().add("enhanced-task-card");
        
        // Add shadow and rounded corners
        card.setStyle("-fx-background-color: -bg-card; " +
                     "-fx-border-color: -border-default; " +
                     "-fx-border-width: 1; " +
                     "-fx-border-radius: 8; " +
                     "-fx-background-radius: 8; " +
                     "-fx-effect: -shadow-sm;");

        // Header with Title and Priority
        HBox headerBox = new HBox(15);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        
        // Title section
        VBox titleBox = new VBox(3);
        // An untitled task shows a fixed fallback title instead of being left blank.
        Label titleLabel = new Label(task.getTitle() != null ? task.getTitle() : "مهمة بدون عنوان");
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 20px; -fx-text-fill: -text-primary;");
        
        // Task ID as additional info
        Label idLabel = new Label("مهمة رقم: " + task.getId());
        idLabel.setStyle("-fx-font-size: 17px; -fx-text-fill: -text-secondary;");
        
        titleBox.getChildren().addAll(titleLabel, idLabel);
        
        // Spacer
        Region spacer = new Region();
      // The spacer absorbs the extra width so the badges line up at the far edge from the title.
      HBox.setHgrow(spacer, Priority.ALWAYS);
    
    // Status and priority badges in RTL order
    HBox rightBadges = new HBox(8);
    // The badges are kept in their own box so they stay together and aligned to the right.
    rightBadges.setAlignment(Pos.CENTER_RIGHT);
    
    
    // Status badge with color coding
    Label statusLabel = new Label(task.getStatus() != null ? task.getStatus() : "غير محدد");
    // The model supplies the badge background directly as a CSS color value; only when it is null
    // does the badge fall back to the muted color.
    String statusStyle = task.getStatusStyle() != null ? task.getStatusStyle() : "-text-muted";
    statusLabel.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: -text-on-primary; -fx-padding: 4 12; " +
                                     "-fx-background-radius: 15; -fx-font-size: 17px; -fx-font-weight: bold;", statusStyle));
    
    // Priority badge with color coding
    Label priorityLabel = new Label(task.getPriority() != null ? task.getPriority() : "عادية");
    String priorityStyle = task.getPriorityStyle() != null ? task.getPriorityStyle() : "-text-muted";
    priorityLabel.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: -text-on-primary; -fx-padding: 4 12; " +
                                       "-fx-background-radius: 15; -fx-font-size: 17px; -fx-font-weight: bold;", priorityStyle));
    
    // Status is added before priority, so the status badge appears first in the badge box.
    rightBadges.getChildren().addAll( statusLabel, priorityLabel);
    
    headerBox.getChildren().addAll(titleBox, spacer, rightBadges);
        
        // Separator
        Separator separator = new Separator();
        separator.setStyle("-fx-background-color: -border-default;");
        
        // Main grid for task details
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(20);
        detailsGrid.setVgap(8);
        detailsGrid.setPadding(new Insets(5, 0, 0, 0));
        
        int row = 0;
        
        // Task Type and Category in same row
        if (task.getTaskType() != null && !task.getTaskType().trim().isEmpty()) {
            // Type goes in column 0 and category in column 1 of the same row.
            addDetailItem(detailsGrid, "النوع:", task.getTaskType(), 0, row);
        }
        if (task.getCategory() != null && !task.getCategory().trim().isEmpty()) {
            addDetailItem(detailsGrid, "الفئة:", task.getCategory(), 1, row);
        }
        
        // This condition repeats the two field tests above, so the row advances only when at least
        // one of them was placed.
        if ((task.getTaskType() != null && !task.getTaskType().trim().isEmpty()) || 
            (task.getCategory() != null && !task.getCategory().trim().isEmpty())) {
            row++;
        }
        
        // Assignee and responsible person in same row
        if (task.getAssignee() != null && !task.getAssignee().trim().isEmpty()) {
            // The assignee goes in column 0 and the location in column 1, using the same
            // shared-row pattern as type and subject.
            addDetailItem(detailsGrid, "مكلف إلى:", task.getAssignee(), 0, row);
        }
        if (task.getLocation() != null && !task.getLocation().trim().isEmpty()) {
            addDetailItem(detailsGrid, "المسؤول:", task.getLocation(), 1, row);
        }
        
        if ((task.getAssignee() != null && !task.getAssignee().trim().isEmpty()) || 
            (task.getLocation() != null && !task.getLocation().trim().isEmpty())) {
            row++;
        }
        
        // Due Date and Completed Date in same row
        if (task.getDueDate() != null) {
            addDetailItem(detailsGrid, "تاريخ الاستحقاق:", com.example.demo.utilities.DateFormatter.getInstance().format(task.getDueDate()), 0, row);
        }
        if (task.getCompletedDate() != null) {
            addDetailItem(detailsGrid, "تاريخ الإنجاز:", com.example.demo.utilities.DateFormatter.getInstance().format(task.getCompletedDate()), 1, row);
        }
        
        // For example, with only a completed date, it sits in column 1, and the due-date cell in
        // column 0 stays empty.
        if (task.getDueDate() != null || task.getCompletedDate() != null) {
            row++;
        }
        
        // Expenses (if any)
        if (task.getExpenses() > 0) {
            // Only strictly positive expenses are shown, so zero or negative amounts have no row.
            // The amount is formatted to two decimals, for example 150 becomes "150.00".
            addDetailItem(detailsGrid, "المصاريف:", String.format("%.2f", task.getExpenses()), 0, row);
            row++;
        }
        
        // Description (full width)
        if (task.getDescription() != null && !task.getDescription().trim().isEmpty()) {
            // Description, actions and notes each get a full-width block spanning both columns, in
            // that fixed order.
            VBox descBox = new VBox(5);
            Label descLabel = new Label("الوصف:");
            descLabel.getStyleClass().add("detail-label");
            Label descValue = new Label(task.getDescription());
            descValue.getStyleClass().add("detail-value");
            descValue.setWrapText(true);
            descBox.getChildren().addAll(descLabel, descValue);
            GridPane.setColumnSpan(descBox, 2);
            GridPane.setRowIndex(descBox, row);
            detailsGrid.getChildren().add(descBox);
            row++;
        }
        
        // Actions (full width)
        if (task.getActions() != null && !task.getActions().trim().isEmpty()) {
            // Actions go on the row after the description, or on the description's row if there
            // was no description.
            VBox actionsBox = new VBox(5);
            Label actionsLabel = new Label("الإجراءات المتخذة:");
            actionsLabel.getStyleClass().add("detail-label");
            Label actionsValue = new Label(task.getActions());
            actionsValue.getStyleClass().add("detail-value");
            actionsValue.setWrapText(true);
            actionsBox.getChildren().addAll(actionsLabel, actionsValue);
            GridPane.setColumnSpan(actionsBox, 2);
            GridPane.setRowIndex(actionsBox, row);
            detailsGrid.getChildren().add(actionsBox);
            row++;
        }
        
        // Notes (full width)
        if (task.getNotes() != null && !task.getNotes().trim().isEmpty()) {
            // Notes are the last grid item, so the row counter is not advanced afterward.
            VBox notesBox = new VBox(5);
            Label notesLabel = new Label("الملاحظات:");
            notesLabel.getStyleClass().add("detail-label");
            Label notesValue = new Label(task.getNotes());
            notesValue.getStyleClass().add("detail-value");
            notesValue.setWrapText(true);
            notesBox.getChildren().addAll(notesLabel, notesValue);
            GridPane.setColumnSpan(notesBox, 2);
            GridPane.setRowIndex(notesBox, row);
            detailsGrid.getChildren().add(notesBox);
        }
        
        // The order is fixed as header, separator, grid, and then the attachments box when it is
        // not null.
        card.getChildren().addAll(headerBox, separator, detailsGrid);

        // Attachments section for task
        VBox attachmentsBox = buildAttachmentsBox("TASK", task.getId());
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }
        return card;
    }

    /* ──────────────────── Session cards, opponent details, investigation, expert and litigant dialogs ──────────────────── */

    private Node createSessionCard(JudicialSession session, Lawsuit lawsuit) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("session-card");

        // --- 1. Card Header with Date and Edit Button ---
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_LEFT);

        String sessionDateStr = (session.getSessionDate() != null)
                ? DateFormatter.getInstance().format(session.getSessionDate())
                : "غير محدد";

        Label dateLabel = new Label("تاريخ الجلسة: " + sessionDateStr);
        dateLabel.getStyleClass().add("session-card-date");
        HBox.setHgrow(dateLabel, Priority.ALWAYS);

        Button editButton = new Button("", loadImageView("/com/example/demo/icons/edit.png", 16));
        editButton.getStyleClass().add("transparent-icon-button");
        Tooltip.install(editButton, new Tooltip("تعديل بيانات الجلسة"));
        editButton.setOnAction(e -> handleEditJudicialSession(session, lawsuit, e));

        header.getChildren().addAll(dateLabel, editButton);

        // --- 2. Details Grid ---
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(15);
        detailsGrid.setVgap(5);
        int row = 0;

        addTextRow(detailsGrid, row++, "نوع الجلسة:", session.getSummary());
        addTextRow(detailsGrid, row++, "القاضي:", session.getJudgeName());
        addTextRow(detailsGrid, row++, "سكرتير الجلسة:", session.getSessionSecretary());

        // Decision
        Label decisionLabel = new Label(valueOrDefault(session.getDecision(), "لا يوجد قرار مسجل بعد."));
        decisionLabel.setWrapText(true);
        decisionLabel.getStyleClass().add("grid-value");
        addNodeRow(detailsGrid, row++, "القرار:", decisionLabel);

        // Next Session Date
        String nextSessionDateStr = session.getNextSessionDate() != null
                ? DateFormatter.getInstance().format(session.getNextSessionDate())
                : null;
        addTextRow(detailsGrid, row++, "تاريخ الجلسة القادمة:", nextSessionDateStr);

        // Previous Session Decision
        Label prevDecisionLabel = new Label(textOrUnavailable(session.getPreviousSessionDecision()));
        prevDecisionLabel.setWrapText(true);
        prevDecisionLabel.getStyleClass().add("grid-value");
        addNodeRow(detailsGrid, row++, "قرار الجلسة السابقة:", prevDecisionLabel);

        // Notes
        addTextRow(detailsGrid, row++, "ملاحظات:", session.getNotes());

        card.getChildren().addAll(header, new Separator(Orientation.HORIZONTAL), detailsGrid);

        // --- Render Attachments ---
        VBox attachmentsBox = buildAttachmentsBox("SESSION", session.getId());
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }

        return card;
    }

    /**
     * Creates a details section for the lawsuit's Opponent Counsel.
     */
    private VBox createOpponentDetails(OpposingCounsel oc) {
        VBox box = new VBox(10);
        box.setPadding(new Insets(10));
        box.getStyleClass().add("details-group-box");
        box.setStyle("-fx-border-color: -border-default; -fx-border-width: 1 0 0 0; -fx-padding-top: 15;");

        Label title = new Label("محامي الخصم");
        title.getStyleClass().add("details-section-title");

        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(8);
        grid.setPadding(new Insets(5, 0, 0, 0));

        int row = 0;
        addGridRow(grid, row++, "الاسم:", valueOrDefault(oc.getName(), "غير متوفر"));
        addGridRow(grid, row++, "الهاتف:", valueOrDefault(oc.getPhone(), "غير متوفر"));
        addGridRow(grid, row++, "البريد الإلكتروني:", valueOrDefault(oc.getEmail(), "غير متوفر"));
        addGridRow(grid, row++, "اسم المكتب:", valueOrDefault(oc.getFirmName(), "غير متوفر"));
        addGridRow(grid, row++, "التخصص:", valueOrDefault(oc.getSpecialization(), "غير محدد"));

        ColumnConstraints col1 = new ColumnConstraints();
        col1.setMinWidth(Region.USE_PREF_SIZE);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setHgrow(Priority.ALWAYS);
        grid.getColumnConstraints().addAll(col1, col2);

        box.getChildren().addAll(title, grid);
        return box;
    }

    /**
     * Helper for card info rows (adds a label row only if value is not null/empty).
     */
    private void addTextRow(GridPane grid, int row, String labelText, String value) {
        if (value == null || value.trim().isEmpty()) {
            return;
        }
        Label label = new Label(labelText);
        label.getStyleClass().add("grid-label");
        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("grid-value");
        valueLabel.setWrapText(true); // Allow value to wrap

        grid.add(label, 0, row); // Label in column 0
        grid.add(valueLabel, 1, row); // Value in column 1
    }

    /**
     * Helper for card info rows with a Node value.
     */
    private void addNodeRow(GridPane grid, int row, String labelText, Node valueNode) {
        if (valueNode == null) return;
        Label label = new Label(labelText);
        label.getStyleClass().add("grid-label");
        grid.add(label, 0, row);
        grid.add(valueNode, 1, row);
    }


    /**
     * Opens the "Add Prosecution Investigation" overlay.
     */
    private void openAddProsecutionInvestigationDialog(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));
            VBox form = loader.load();
            AddProsecutionInvestigationFormController controller = loader.getController();
            controller.setLawsuitId(lawsuit.getId());

            controller.setListener(new AddProsecutionInvestigationFormController.ProsecutionInvestigationListener() {
                @Override
                public void onSaved(ProsecutionInvestigation investigation) {
                    try {
                        caseRepository.addProsecutionInvestigation(investigation);
                        showInfo("تم الحفظ", "تم حفظ تحقيق النيابة بنجاح.");
                        refreshAfterUpdate(lawsuit.getId());
                    } catch (SQLException ex) {
                        showError("خطأ في قاعدة البيانات", "فشل حفظ تحقيق النيابة: " + ex.getMessage());
                    }
                    fadeOutOverlay();
                }

                @Override
                public void onCancelled() {
                    fadeOutOverlay(); // Just close
                }
            });

            showOverlayForm(form);

        } catch (IOException e) {
            logger.error("خطأ في فتح نافذة إضافة تحقيق النيابة: {}", e.getMessage());
            showError("خطأ", "فشل في فتح نافذة إضافة تحقيق النيابة: " + e.getMessage());
        }
    }

    /**
     * Opens the "Edit Expert" overlay with data pre-filled.
     */
    private void openEditExpertDialog(Expert expert, Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-expert-form.fxml"));
            VBox form = loader.load();
            AddExpertFormController controller = loader.getController();
            controller.setLawsuitId(lawsuit.getId());

            // Pass the existing expert to the form
            controller.setExpert(expert);

            controller.setListener(new AddExpertFormController.FormListener() {
                @Override
                public void onSave(Expert savedExpert) {
                    try {
                        caseRepository.updateExpert(savedExpert); // Use update method
                        showInfo("نجاح", "تم تحديث بيانات الخبير بنجاح.");
                        refreshAfterUpdate(lawsuit.getId());
                    } catch (SQLException ex) {
                        showError("خطأ قاعدة البيانات", "فشل تحديث بيانات الخبير: " + ex.getMessage());
                    }
                    fadeOutOverlay();
                }

                @Override
                public void onCancel() {
                    fadeOutOverlay();
                }
            });

            showOverlayForm(form);
        } catch (IOException ex) {
            logger.error("Failed to load expert form.", ex);
            showError("خطأ فادح", "لا يمكن تحميل نموذج إضافة الخبير: " + ex.getMessage());
        }
    }

    private void openAddExpertDialog(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-expert-form.fxml"));
            VBox form = loader.load();
            AddExpertFormController controller = loader.getController();

            controller.setLawsuitId(lawsuit.getId());
            controller.setListener(new AddExpertFormController.FormListener() {
                @Override
                public void onSave(Expert expert) {
                    try {
                        expert.setCaseId(lawsuit.getId());
                        caseRepository.addExpert(expert); // Use addExpert method
                        showInfo("نجاح", "تم إضافة الخبير بنجاح.");
                        refreshAfterUpdate(lawsuit.getId());
                    } catch (SQLException ex) {
                        logger.error("Failed to save expert", ex);
                        showError("خطأ قاعدة البيانات", "فشل في إضافة الخبير: " + ex.getMessage());
                    }
                    fadeOutOverlay();
                }

                @Override
                public void onCancel() {
                    fadeOutOverlay();
                }
            });

            showOverlayForm(form);
        } catch (IOException ex) {
            logger.error("Failed to load expert form.", ex);
            showError("خطأ فادح", "لا يمكن تحميل نموذج إضافة الخبير: " + ex.getMessage());
        }
    }

    private void confirmDeleteExpert(Expert expert, Lawsuit lawsuit) {
        Optional<ButtonType> result = showConfirmation("تأكيد الحذف", "هل أنت متأكد من حذف الخبير: " + expert.getName() + "؟");
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                caseRepository.deleteExpert(expert.getId()); // Use deleteExpert
                showInfo("تم الحذف", "تم حذف الخبير بنجاح.");
                refreshAfterUpdate(lawsuit.getId());
            } catch (SQLException e) {
                showError("خطأ في الحذف", "فشل حذف الخبير: " + e.getMessage());
            }
        }
    }

    // =================================================================
    // Litigant Dialog Helpers
    // =================================================================

    /**
     * Runs the conflict-of-interest check before the litigant is saved, and records the outcome.
     *
     * @param litigant  the litigant about to be saved
     * @param lawsuitId the case being attached to
     * @return {@code true}  → safe to proceed with the save
     * {@code false} → BLOCKED, or the lawyer declined the warning. The caller MUST abort the save.
     */
    private boolean checkConflictAndConfirm(Litigant litigant, int lawsuitId) {
        String name = litigant != null ? litigant.getName() : null;
        String nationalId = litigant != null ? litigant.getNationalId() : null;

        ConflictChecker.ConflictResult result;
        try {
            result = ConflictChecker.check(name, nationalId, lawsuitId);
        } catch (Exception e) {
            // Proceed, but record the failure in the audit trail.
            ConflictChecker.logResult(name, nationalId, lawsuitId,
                    "CHECK_ERROR", "تعذر الفحص تقنياً: " + e.getMessage(), null);
            showError("تعذر فحص التعارض",
                    "تعذر الفحص تقنياً وتم توثيق العطل — تابع بحذر وراجع يدوياً.");
            return true;
        }

        if (result.isBlocked()) {
            ConflictChecker.logResult(name, nationalId, lawsuitId,
                    "BLOCKED", result.getMessage(), null);
            showError("تعارض مصالح — حفظ محظور",
                    "لا يجوز تسجيل هذا الخصم:\n" + result.getMessage()
                            + "\n\nتم توثيق الفحص في سجل التعارض.");
            return false;
        }

        if (!result.isClear()) {
            Optional<ButtonType> answer = showConfirmation("تحذير تعارض محتمل",
                    result.getMessage()
                            + "\n\nالتشابه اسمي فقط.\n"
                            + "هل تقر بعدم وجود تعارض حقيقي وتتحمل المسؤولية المهنية؟");
            boolean proceed = answer.isPresent() && answer.get() == ButtonType.OK;
            ConflictChecker.logResult(name, nationalId, lawsuitId,
                    proceed ? "WARNING_ACK" : "DECLINED", result.getMessage(), null);
            return proceed;
        }

        ConflictChecker.logResult(name, nationalId, lawsuitId,
                "CLEAR", result.getMessage(), null);
        return true;
    }

    private void openAddLitigantDialog(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-litigant-form.fxml"));
            VBox form = loader.load(); // Expecting a VBox overlay
            LitigantFormController ctrl = loader.getController();

            ctrl.setListener(new LitigantFormController.FormListener() {
                @Override
                public void onSave(Litigant newLitigant, String roleForCase, List<File> files) {
                    try {
                        // Conflict-of-interest gate: runs BEFORE the litigant is persisted.
                        if (!checkConflictAndConfirm(newLitigant, lawsuit.getId())) return;

                        caseRepository.saveLitigant(newLitigant);

                        if (newLitigant.getId() > 0) {
                            // Link the new litigant to the current lawsuit with the specified role
                            Map<Integer, String> rolesToSave = new HashMap<>();
                            rolesToSave.put(newLitigant.getId(), roleForCase);
                            caseRepository.saveLitigantRoles(lawsuit.getId(), rolesToSave);

                            showInfo("نجاح", "تمت إضافة الخصم وربطه بالقضية بنجاح.");
                            refreshAfterUpdate(lawsuit.getId());
                        } else {
                            showError("خطأ", "فشل حفظ الخصم قبل ربطه بالقضية، لم يتم الحصول على ID.");
                        }

                    } catch (SQLException e) {
                        showError("خطأ في قاعدة البيانات", "فشل إضافة الخصم أو ربطه بالقضية: " + e.getMessage());
                    }
                    fadeOutOverlay(); // Close overlay on success or failure
                }

                @Override
                public void onCancel() {
                    fadeOutOverlay(); // Just close
                }
            });

            showOverlayForm(form); // Show as overlay

        } catch (Exception ex) {
            logger.error("Failed to load litigant form.", ex);
            showError("خطأ فادح", "لا يمكن تحميل نموذج إضافة الخصم: " + ex.getMessage());
        }
    }

    /*
     * Drives a client-centred screen that steps through a client's lawsuits and opens overlay forms to
     * add, edit or delete records tied to them. The selected client, the loaded cases and caseIndex
     * are shared state that most handlers read, and the file handlers refuse to run until a client is
     * set. Each form method loads an FXML layout, gives its controller a listener and shows it as an
     * overlay. On save, the listener writes through caseRepository, reports the result, refreshes the
     * lawsuit by its id and then fades the overlay out.
     */

    /**
     * The task is created by the form, while this method supplies the lawsuit link on save; the
     * lawsuit is captured by the anonymous listener, so it must not be null.
     */
    private void openAdministrativeTaskForm(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-administrative-task-form.fxml"));
            VBox formRoot = loader.load();
            AddAdministrativeTaskFormController controller = loader.getController();
            controller.setListener(new AddAdministrativeTaskFormController.TaskFormListener() {
                @Override
                public void onSaved(AdministrativeTask task) {
                    try {
                        // The lawsuit id is always stamped on the task, but the client id is set
                        // only when a client is selected; otherwise the task keeps whatever client
                        // id the form gave it.
                        task.setLawsuitId(lawsuit.getId());
                        if (client != null) {
                            task.setClientId(client.getId());
                        }
                        caseRepository.addAdministrativeTask(task);
                        showInfo("نجاح", "تم حفظ المهمة الإدارية بنجاح.");
                        refreshAfterUpdate(lawsuit.getId());
                    } catch (SQLException ex) {
                        showError("خطأ قاعدة البيانات", "فشل حفظ المهمة الإدارية: " + ex.getMessage());
                    }
                    // Placed after the try/catch so the overlay closes whether the insert
                    // succeeded or threw SQLException; a failed save shows its error and does not
                    // leave the form open.
                    fadeOutOverlay();
                }

                @Override
                public void onCancelled() {
                    fadeOutOverlay();
                }
            });
            // The listener is wired before the overlay is shown, so a save or cancel can never
            // arrive at a controller that has no listener.
            showOverlayForm(formRoot);
        } catch (IOException e) {
            logger.error("Failed to load administrative task form.", e);
            showError("خطأ فادح", "لا يمكن تحميل نموذج المهمة الإدارية: " + e.getMessage());
        }
    }

    @FXML
    private void handleShowSessionsFiles() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        showFiles("sessions", "ملفات الجلسات القضائية");
    }

    @FXML
    private void handleShowExecutionFiles() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        showFiles("execution", "ملفات طلبات التنفيذ");
    }

    @FXML
    private void handleShowInvestigationFiles() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        showFiles("investigation", "ملفات تحقيقات النيابة");
    }

    @FXML
    private void handleShowPoliceFiles() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        showFiles("police", "ملفات محاضر الشرطة");
    }

    @FXML
    private void handleShowPoaFiles() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }
        logger.info("Displaying POA files for client: {} (ID: {})", client.getName(), client.getId());
        showFiles("poa", "ملفات التوكيلات الرسمية");
    }

    @FXML
    private void handleAddNewLawsuit(ActionEvent event) {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً لإضافة دعوى جديدة له.");
            return;
        }
        try {
            SessionManager sm = SessionManager.getInstance();
            // These three role labels are fixed defaults for a new lawsuit; the client's actual
            // role is set on the next screen, which this method opens.
            ClientRole defaultRole = new ClientRole("مدعي", "مستأنف", "طاعن"); // Default roles
            // Client, role, navigation origin, step-tracker client and AppState are all set before
            // loadFxmlIntoWindow, so they are in place when the add-litigants screen loads.
            sm.startSessionForClientRole(client, defaultRole);
            sm.putData("navigationOrigin", "ClientListView");
            StepTracker.setCurrentClient(client.getId());
            AppState.settings = client;
            loadFxmlIntoWindow("add-litigants.fxml", "تعيين أدوار الموكل وإضافة الخصوم: " + client.getName());
        } catch (IOException e) {
            showError("خطأ في التنقل", "لا يمكن فتح شاشة تعيين أدوار الموكل: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @FXML
    private void showPreviousCase() {
        // Stops at index 0, so pressing previous on the first case does nothing and the index
        // never drops back to -1.
        if (caseIndex > 0) {
            caseIndex--;
            displayCaseByIndex(caseIndex);
            updateCaseNavigation();
        }
    }

    @FXML
    private void showNextCase() {
        // With an empty list, size() - 1 is -1, so next does nothing from the initial -1; with
        // three cases it moves -1 to 0 and stops at 2.
        if (caseIndex < cases.size() - 1) {
            caseIndex++;
            displayCaseByIndex(caseIndex);
            updateCaseNavigation();
        }
    }

    /* ===== File display methods ===== */
    private void showFiles(String tabType, String title) {
        try {
            // The empty default matters because the switch has no default branch: an unknown tab
            // key leaves this list empty and ends in the no-files warning.
            List<File> files = new ArrayList<>();

            switch (tabType) {
                case "sessions":
                    files = collectSessionFiles();
                    break;
                case "execution":
                    files = collectExecutionFiles();
                    break;
                case "investigation":
                    files = collectInvestigationFiles();
                    break;
                case "police":
                    files = collectPoliceReportFiles();
                    break;
                case "poa":
                    files = collectPoaDocuments();
                    break;
            }

            if (files.isEmpty()) {
                // The substring appears only in the title passed by handleShowPoaFiles, so
                // power-of-attorney files get their own hint about where to add one, and every
                // other type gets the generic message with its title.
                String message = title.contains("توكيل")
                        ? "لا توجد ملفات توكيل لهذا الموكل. يمكنك إضافة توكيل جديد من قسم التوكيلات."
                        : "لا توجد ملفات من نوع " + title + " لهذا الموكل.";
                showWarning("لا توجد ملفات", message);
                return;
            }

            showAttachmentsDialog(files, title);
        } catch (Exception e) {
            logger.error("Error showing files for type: " + tabType, e);
            showError("خطأ", "حدث خطأ أثناء عرض الملفات: " + e.getMessage());
        }
    }

    /* ===== Execution procedure form ===== */
    private void openExecutionProcedureForm(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-execution-procedure-form.fxml"));
            VBox formRoot = loader.load();
            AddExecutionProcedureFormController controller = loader.getController();

            controller.setListener(new AddExecutionProcedureFormController.ExecutionProcedureFormListener() {
                @Override
                public void onSave(ExecutionProcedure execProcedure) {
                    try {
                        // Only the lawsuit id is stamped here, unlike administrative tasks, which
                        // also take the client id.
                        execProcedure.setLawsuitId(lawsuit.getId());
                        caseRepository.addExecutionProcedure(execProcedure);
                        showInfo("نجاح", "تم حفظ طلب التنفيذ بنجاح.");
                        refreshAfterUpdate(lawsuit.getId());
                    } catch (SQLException ex) {
                        showError("خطأ قاعدة البيانات", "فشل حفظ طلب التنفيذ: " + ex.getMessage());
                    }
                    fadeOutOverlay();
                }

                @Override
                public void onCancel() {
                    fadeOutOverlay();
                }
            });
            showOverlayForm(formRoot);
        } catch (IOException e) {
            logger.error("Failed to load execution procedure form.", e);
            showError("خطأ فادح", "لا يمكن تحميل نموذج طلب التنفيذ: " + e.getMessage());
        }
    }

    /* ===== Judicial session form ===== */
    private void openNewJudicialSessionForm(Lawsuit lawsuit) {
        // A null lawsuit returns silently, with no form and no warning.
        if (lawsuit == null) {
            return;
        }
        // Call the full form method with Optional.empty() for a new session
        showJudicialSessionForm(lawsuit, Optional.empty());
    }

    private void editJudicialSession(JudicialSession session, Lawsuit lawsuit) {
        if (session == null || lawsuit == null) {
            return;
        }
        // Call the full form method with Optional.of(session) for an existing session
        showJudicialSessionForm(lawsuit, Optional.of(session));
    }

    private void showJudicialSessionForm(Lawsuit lawsuit, Optional<JudicialSession> sessionOpt) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judicial-session-form.fxml"));
            VBox formRoot = loader.load();
            AddJudicialSessionFormController controller = loader.getController();

            // In edit mode the controller gets the whole session and no lawsuit id. In add mode it
            // gets only the lawsuit id, so the form knows where a new session belongs.
            if (sessionOpt.isPresent()) {
                controller.setSession(sessionOpt.get());
            } else {
                controller.setLawsuitId(lawsuit.getId());
            }

            controller.setListener(new AddJudicialSessionFormController.SessionFormListener() {
                @Override
                public void onSave(JudicialSession savedSession) {
                    try {
                        // An id above zero is taken as an existing row and updated. Zero or a
                        // negative id is inserted under the captured lawsuit's id, so one listener
                        // handles both modes.
                        if (savedSession.getId() > 0) {
                            caseRepository.updateSession(savedSession);
                            showInfo("نجاح", "تم تحديث بيانات الجلسة بنجاح.");
                        } else {
                            caseRepository.addSession(savedSession, lawsuit.getId());
                            showInfo("نجاح", "تمت إضافة الجلسة الجديدة بنجاح.");
                        }
                        // Refresh runs only after a successful write; on SQLException the error is
                        // shown and the view is left as it was.
                        refreshAfterUpdate(lawsuit.getId());
                    } catch (SQLException e) {
                        showError("خطأ في قاعدة البيانات", "فشل حفظ بيانات الجلسة: " + e.getMessage());
                    }
                    fadeOutOverlay();
                }

                @Override
                public void onCancel() {
                    fadeOutOverlay();
                }
            });
            showOverlayForm(formRoot);
        } catch (IOException e) {
            logger.error("Failed to load judicial session form.", e);
            showError("خطأ فادح", "لا يمكن تحميل نموذج الجلسة القضائية: " + e.getMessage());
        }
    }

    private void editProsecutionInvestigation(ProsecutionInvestigation investigation, Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));
            VBox root = loader.load();

            AddProsecutionInvestigationFormController controller = loader.getController();
            // This form is only opened with an existing investigation, so the save path always
            // updates and never inserts.
            controller.setInvestigation(investigation);

            controller.setListener(new AddProsecutionInvestigationFormController.ProsecutionInvestigationListener() {
                @Override
                public void onSaved(ProsecutionInvestigation updated) {
                    try {
                        caseRepository.updateProsecutionInvestigation(updated);
                        showInfo("تم التحديث", "تم تحديث تحقيق النيابة بنجاح.");
                        // The lawsuit is captured from the caller, so the refresh targets the
                        // lawsuit passed in, not any id held by the updated investigation.
                        refreshAfterUpdate(lawsuit.getId());
                    } catch (SQLException e) {
                        showError("خطأ في قاعدة البيانات", "فشل تحديث تحقيق النيابة: " + e.getMessage());
                    }
                    fadeOutOverlay();
                }

                @Override
                public void onCancelled() {
                    fadeOutOverlay();
                }
            });

            showOverlayForm(root);

        } catch (IOException e) {
            logger.error("خطأ في فتح نافذة تعديل تحقيق النيابة: {}", e.getMessage());
            showError("خطأ", "فشل في فتح نافذة تعديل تحقيق النيابة: " + e.getMessage());
        }
    }

    private void deleteProsecutionInvestigation(ProsecutionInvestigation investigation, Lawsuit lawsuit) {
        // The investigation number appears in the prompt so the user can see which record will be
        // removed.
        Optional<ButtonType> result = showConfirmation(
                "تأكيد الحذف",
                "هل أنت متأكد من حذف جلسة التحقيق رقم: " + investigation.getInvestigationNumber() + "؟"
        );

        // The delete runs only on OK; closing the dialog gives an empty Optional and any other
        // button is ignored, so both leave the record untouched.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                caseRepository.deleteProsecutionInvestigation(investigation.getId());
                showInfo("تم الحذف", "تم حذف جلسة التحقيق بنجاح.");
                // The refresh runs only after the delete succeeds, so a failed delete leaves the
                // shown lawsuit as it was.
                refreshAfterUpdate(lawsuit.getId());
            } catch (SQLException e) {
                logger.error("خطأ في حذف جلسة التحقيق {}: {}", investigation.getId(), e.getMessage());
                showError("خطأ في الحذف", "فشل في حذف جلسة التحقيق: " + e.getMessage());
            }
        }
    }

    /*
     * Drives a JavaFX screen that lists clients, loads them page by page as a search term changes, and
     * shows one selected client's details with their lawsuits browsed one at a time. The search box
     * and list paging share the offset, loading, hasMore and searchTerm fields. The selected client's
     * lawsuits sit in cases with caseIndex as the cursor, which the navigation controls and case
     * display read. Police reports are added through an overlay form or edited in a modal dialog; each
     * save goes to caseRepository and then refreshAfterUpdate with the lawsuit id. clearClientDetails
     * returns the view to its empty state and stops the pending timelines.
     */

    private void showAddPoliceReportDialog(Lawsuit Lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-police-report-form.fxml"));
            VBox formRoot = loader.load();
            AddPoliceReportFormController controller = loader.getController();
            controller.setLawsuitId(Lawsuit.getId());
            controller.setListener(new AddPoliceReportFormController.ReportFormListener() {
                @Override public void onSave(PoliceReport report) {
                    try {
                        // The report is stored before its attachments are uploaded. A SQLException
                        // here skips the upload, the success message and the refresh, and goes
                        // straight to the error message.
                        caseRepository.addPoliceReport(report);
                        controller.uploadAttachments(report);
                        showInfo("نجاح", "تمت إضافة محضر الشرطة بنجاح.");
                        // Reloads the view for this lawsuit so the new report appears.
                        refreshAfterUpdate(Lawsuit.getId());
                    } catch (SQLException e) {
                        showError("خطأ في قاعدة البيانات", "فشل في إضافة محضر الشرطة: " + e.getMessage());
                    }
                    // Runs after both success and a database failure, so the overlay closes either
                    // way.
                    fadeOutOverlay();
                }
                @Override public void onCancel() { fadeOutOverlay(); }
            });
            // The overlay stays open until the listener calls fadeOutOverlay, from a save or a
            // cancel.
            showOverlayForm(formRoot);
        } catch (IOException e) {
            logger.error("Failed to load police report form.", e);
            showError("خطأ فادح", "لا يمكن تحميل نموذج محضر الشرطة: " + e.getMessage());
        }
    }

    private void showEditPoliceReportDialog(PoliceReport report) {
        try {
            Dialog<PoliceReport> dialog = new Dialog<>();
            dialog.setTitle("تعديل محضر الشرطة");
            dialog.setHeaderText("تعديل بيانات المحضر رقم: " + textOrUnavailable(report.getReportNumber()));
            
            // Apply dialog styles
            DialogPane dialogPane = dialog.getDialogPane();
            // If the stylesheet resource is missing, getResource returns null and toExternalForm
            // throws; the outer catch then reports the error, and no dialog opens.
            dialogPane.getStylesheets().add(getClass().getResource("/com/example/demo/css/components/dialogs.css").toExternalForm());
            dialogPane.setPrefWidth(600);
            
            // Create form content
            VBox content = new VBox(15);
            content.setPadding(new Insets(20));
            content.getStyleClass().add("dialog-content");
            
            // Two-column grid: labels in column 0 take 25% of the width, and inputs in column 1
            // take the other 75%. Rows 0 through 10 each hold one label and one field.
            GridPane form = new GridPane();
            form.setHgap(15);
            form.setVgap(10);
            ColumnConstraints col1 = new ColumnConstraints();
            col1.setPercentWidth(25);
            ColumnConstraints col2 = new ColumnConstraints();
            col2.setPercentWidth(75);
            form.getColumnConstraints().addAll(col1, col2);
            
            TextField reportNumber = new TextField(report.getReportNumber());
            HijriDatePicker reportDate = new HijriDatePicker(report.getReportDate());
            TextField policeStation = new TextField(report.getPoliceStation());
            TextField officerName = new TextField(report.getOfficerName());
            HijriDatePicker incidentDate = new HijriDatePicker();
            // Only the date part of incidentDateTime is shown. The picker stays empty when the
            // report has no incident time.
            if (report.getIncidentDateTime() != null) incidentDate.setValue(report.getIncidentDateTime().toLocalDate());
            TextField primaryNumber = new TextField(report.getInitialReportNumber());
            TextField issuerNumber = new TextField(report.getDispatchNumber());
            TextField administrativeNumber = new TextField(report.getAdministrativeNumber());
            TextField judicialNumber = new TextField(report.getPrimaryCaseNumber());
            TextArea incidentDescription = new TextArea(report.getIncidentDescription());
            incidentDescription.setPrefRowCount(3);
            incidentDescription.setWrapText(true);
            TextArea notes = new TextArea(report.getNotes());
            notes.setPrefRowCount(3);
            notes.setWrapText(true);
            
            form.add(new Label("رقم المحضر:"), 0, 0);
            form.add(reportNumber, 1, 0);
            form.add(new Label("تاريخ المحضر:"), 0, 1);
            form.add(reportDate, 1, 1);
            form.add(new Label("قسم الشرطة:"), 0, 2);
            form.add(policeStation, 1, 2);
            form.add(new Label("اسم الضابط:"), 0, 3);
            form.add(officerName, 1, 3);
            form.add(new Label("تاريخ الحادث:"), 0, 4);
            form.add(incidentDate, 1, 4);
            form.add(new Label("الرقم الأولي:"), 0, 5);
            form.add(primaryNumber, 1, 5);
            form.add(new Label("رقم الصادر:"), 0, 6);
            form.add(issuerNumber, 1, 6);
            form.add(new Label("الرقم الإداري:"), 0, 7);
            form.add(administrativeNumber, 1, 7);
            form.add(new Label("رقم القضية الأساسي:"), 0, 8);
            form.add(judicialNumber, 1, 8);
            form.add(new Label("وصف الحادث:"), 0, 9);
            form.add(incidentDescription, 1, 9);
            form.add(new Label("ملاحظات:"), 0, 10);
            form.add(notes, 1, 10);
            
            content.getChildren().addAll(form);
            dialogPane.setContent(content);
            
            ButtonType saveButtonType = new ButtonType("حفظ التعديلات", ButtonBar.ButtonData.OK_DONE);
            ButtonType cancelButtonType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
            dialogPane.getButtonTypes().addAll(saveButtonType, cancelButtonType);
            
            // The result converter passes the pressed button, the save button type, the original
            // report and every input to policeReportResultConverter, which yields the dialog's result.
            dialog.setResultConverter(dialogButton -> policeReportResultConverter(saveButtonType, report, reportNumber, reportDate,
                    policeStation, officerName, incidentDate, primaryNumber, issuerNumber, administrativeNumber,
                    judicialNumber, incidentDescription, notes, dialogButton));
            
            // showAndWait blocks until the dialog closes. The update runs only when the converter
            // produced a report.
            dialog.showAndWait().ifPresent(updatedReport -> {
                try {
                    caseRepository.updatePoliceReport(updatedReport);
                    // Refreshes using the case id carried by the updated report, not a lawsuit
                    // passed in. A failed update reaches the catch before the refresh or the
                    // success message.
                    refreshAfterUpdate(updatedReport.getCaseId());
                    showInfo("تم التحديث", "تم تحديث محضر الشرطة بنجاح");
                } catch (Exception e) {
                    showError("خطأ في التحديث", "فشل تحديث محضر الشرطة: " + e.getMessage());
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            showError("خطأ", "حدث خطأ أثناء فتح نافذة تعديل المحضر: " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void updateCaseNavigation() {
        // Example: with 3 cases and caseIndex 0, the box is shown, Previous is disabled, Next is
        // enabled and the counter reads "1 / 3". With one case the box is hidden and the counter
        // reads "1 / 1".
        boolean hasMultipleCases = cases.size() > 1;
        caseNavigationBox.setVisible(hasMultipleCases);
        caseNavigationBox.setManaged(hasMultipleCases);
        if (!cases.isEmpty()) {
            prevCaseButton.setDisable(caseIndex <= 0);
            nextCaseButton.setDisable(caseIndex >= cases.size() - 1);
            caseCounterLabel.setText(String.format("%d / %d", caseIndex + 1, cases.size()));
        } else {
            // With no cases, only the counter is blanked; the buttons keep their last disabled
            // state inside the already hidden box.
            caseCounterLabel.setText("");
        }
    }

    private String valueOrDefault(String value, String defaultValue) {
        // Null, empty and whitespace-only values all yield the default. Any other value is
        // returned untrimmed, so "  x " comes back as "  x ".
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        return value;
    }

    private void showAttachmentsDialog(java.util.List<File> files, String title) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText("الملفات المرتبطة - " + title);
        // Window-modal and owned by the window holding rootPane, so rootPane must already be in a
        // shown scene or getScene() returns null and this throws.
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(rootPane.getScene().getWindow());
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        
        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setPrefWidth(500);
        content.setPrefHeight(400);
        content.getStyleClass().add("dialog-content");
        
        Label countLabel = new Label("عدد الملفات: " + files.size());
        countLabel.getStyleClass().add("dialog-title");
        content.getChildren().add(countLabel);
        
        // Add a note for power of attorney
        if (title.contains("توكيل")) {
            Label noteLabel = new Label("ملاحظة: يمكنك فتح ملفات التوكيل بالنقر المزدوج أو استخدام زر الفتح");
            noteLabel.getStyleClass().add("dialog-info");
            content.getChildren().add(noteLabel);
        }
        
        ListView<File> fileList = new ListView<>();
        fileList.getItems().addAll(files);
        fileList.setPrefHeight(300);
        fileList.getStyleClass().add("file-list");
        
        // The cell factory and both click handlers are createCell, handleOpenOnDoubleClick and
        // handleOpenSelectedFile, each given the list itself.
        fileList.setCellFactory(view -> createCell(view));
        fileList.setOnMouseClicked(event -> handleOpenOnDoubleClick(fileList, event));
        
        content.getChildren().add(fileList);
        
        // Add open button
        HBox buttonBox = new HBox(10);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        
        Button openBtn = new Button("فتح");
        openBtn.getStyleClass().add("primary-button");
        openBtn.setOnAction(event -> handleOpenSelectedFile(fileList, event));
        
        Button closeBtn = new Button("إغلاق");
        closeBtn.getStyleClass().add("secondary-button");
        closeBtn.setOnAction(event -> closeDialog(dialog, event));
        
        buttonBox.getChildren().addAll(openBtn, closeBtn);
        content.getChildren().add(buttonBox);
        
        dialog.getDialogPane().setContent(content);
        // Adds a standard Close button type beside the custom buttons, so the dialog can be
        // dismissed through the dialog's own button bar as well as through closeBtn.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.showAndWait();
    }

    private ImageView loadImageView(String path, int size) {
        // Returns null when loadIcon yields no image, so callers must check for null before adding
        // the view to a scene.
        Image img = loadIcon(path, size);
        if (img != null) {
            ImageView iv = new ImageView(img);
            iv.setCache(true);
            // Caches the rendered icon and favours drawing speed over quality when it is
            // transformed.
            iv.setCacheHint(CacheHint.SPEED);
            return iv;
        }
        return null;
    }

    /**
     * Both helpers tolerate a missing indicator, since that field may not be injected.
     */
    private void showListLoading() { if (listLoadingIndicator != null) listLoadingIndicator.setVisible(true); }
    private void hideListLoading() { if (listLoadingIndicator != null) listLoadingIndicator.setVisible(false); }

    private void clearClientDetails() {
        logger.info("Clearing client details view.");
        // Selection is cleared first so the list shows nothing selected while the fields below are
        // reset.
        clientListView.getSelectionModel().clearSelection();
        this.client = null;
        this.cases.clear();
        this.caseIndex = -1;
        clientNameDetailsLabel.setText("بيانات الموكل");
        clientPhoneDetailsLabel.setText("");
        clientAddressDetailsLabel.setText("");
        clientSecondaryPhoneDetailsLabel.setText("");
        clientEmailDetailsLabel.setText("");
        clientTypeDetailsLabel.setText("");
        clientNationalIdDetailsLabel.setText("");
        clientCommercialRegisterDetailsLabel.setText("");
        clientMaritalStatusDetailsLabel.setText("");
        clientIdIssuingAuthorityDetailsLabel.setText("");
        clientTaxCardDetailsLabel.setText("");
        if(clientSourceDetailsLabel != null) clientSourceDetailsLabel.setText("");
        clientCreatedDateDetailsLabel.setText("");
        clientCasesContainer.getChildren().clear();
        attachmentsContainer.getChildren().clear();
        attachmentCountLabel.setText("(0)");
        clientDetailsPane.setVisible(false);
        clientDetailsPane.setManaged(false);
        if (placeholderPane != null) {
            placeholderPane.setVisible(true);
            placeholderPane.setManaged(true);
        }
        caseNavigationBox.setVisible(false);
        caseNavigationBox.setManaged(false);
        openAttachmentFolderButton.setDisable(true);
        // Restores the ID and register labels to visible and managed, so the next client shown
        // starts with both in place whatever was hidden for the last one.
        clientNationalIdDetailsLabel.setVisible(true);
        clientNationalIdDetailsLabel.setManaged(true);
        clientCommercialRegisterDetailsLabel.setVisible(true);
        clientCommercialRegisterDetailsLabel.setManaged(true);
        if (filesDisplayBox != null) {
            filesDisplayBox.setVisible(false);
            filesDisplayBox.setManaged(false);
        }
        // Stops any pending playback so a delayed timeline does not act on a view that has just
        // been emptied.
        stopTimelines();
    }

    private void stopTimelines() {
        if (animationTimeline != null) {
            animationTimeline.stop();
            // Each reference is set to null after stopping, so a later call finds nothing to stop
            // and the next schedule starts fresh.
            animationTimeline = null;
        }
        if (pendingTimeline != null) {
            pendingTimeline.stop();
            pendingTimeline = null;
        }
    }

    @FXML private void filterAndDisplayClients() {
        // A null text is treated as empty, and surrounding spaces are dropped before comparing
        // with the stored term.
        String searchText = searchField.getText() != null ? searchField.getText().trim() : "";
        // While a page is loading, the keystroke is ignored and no load is queued.
        if (loading) return;
        // Every call restarts paging at offset 0; a changed term also empties the list first,
        // while the same term, such as "ali" followed by "ali ", keeps the existing clients until
        // the first page replaces them.
        if (!searchText.equals(searchTerm)) {
            searchTerm = searchText;
            clients.clear();
        }
        offset = 0;
        hasMore = true;
        loadClients(searchText, true);
    }

    private void displayCaseByIndex(int index) {
        // The container always holds exactly one child afterwards: the case card or the
        // placeholder.
        clientCasesContainer.getChildren().clear();
        if (index >= 0 && index < cases.size()) {
            Lawsuit Lawsuit = cases.get(index);
            logger.info("Displaying case index " + index + ", Lawsuit ID: " + Lawsuit.getId());
            clientCasesContainer.getChildren().add(buildCaseCard(Lawsuit));
        } else {
            clientCasesContainer.getChildren().add(createPlaceholderLabel("لا توجد قضية لعرضها."));
            logger.info("displayCaseByIndex: Invalid index " + index);
        }
    }

    private Label createPlaceholderLabel(String text) {
        Label lbl = new Label(text);
        lbl.getStyleClass().add("placeholder-label");
        lbl.setAlignment(Pos.CENTER);
        lbl.setWrapText(true);
        lbl.setMaxWidth(Double.MAX_VALUE);
        return lbl;
    }

    private void loadMoreClients() {
        // Skips when a load is running or the last load reported no more rows, and reuses the
        // stored term, not the current text in the field.
        if (loading || !hasMore) return;
        logger.debug("Loading more clients. Current offset: {}, Search term: '{}'", offset, searchTerm);
        loadClients(searchTerm, false);
    }

    private void scheduleTimelinePlayback() {
        // Restarting on every call makes this a debounce: calls closer than 100 ms apart cancel
        // each other, and only the last one fires handleScrollPosition.
        if (pendingTimeline != null) {
            pendingTimeline.stop();
        }
        
        pendingTimeline = new Timeline(new KeyFrame(Duration.millis(100), event -> handleScrollPosition(event)));
        pendingTimeline.play();
    }

    private void navigateToMainView() {
        try {
            // The main view replaces this screen's scene in the same window; a load failure leaves
            // the current screen in place and shows an error.
            loadFxmlIntoWindow("main-view.fxml", "الشاشة الرئيسية");
        } catch (IOException e) {
            showError("خطأ في النظام", "حدث خطأ أثناء العودة للصفحة الرئيسية: " + e.getMessage());
            e.printStackTrace();
        }
    }
    private void loadFxmlIntoWindow(String fxmlPath, String title) throws IOException {
        String resourcePath = "/com/example/demo/" + fxmlPath;
        if (!resourcePath.startsWith("/")) resourcePath = "/" + resourcePath;
        // Throws IOException if the FXML cannot be loaded, before the stage is touched, so the old
        // scene stays on failure.
        Parent root = new FXMLLoader(getClass().getResource(resourcePath)).load();
        Stage stage = (Stage) rootPane.getScene().getWindow();
        // A new Scene replaces the current one on the stage that holds rootPane, so this
        // controller's view is discarded.
        stage.setScene(new Scene(root));
        stage.setTitle(title);
        stage.show();
    }

    /*
     * Backs a JavaFX screen that lists clients and acts on the one held in the client field: editing
     * it in an overlay form, deleting it, drafting a document, opening a WhatsApp chat, and adding
     * attachment files. Database and file work runs on the shared cached executor, and every result
     * that touches the UI is passed back through Platform.runLater, so controls are only changed on
     * the FX thread. All dialogs share one owner and modality rule and use right-to-left layout for
     * their Arabic text. Two helpers read the list's visible rows by reflection, and loaded icons are
     * kept in a cache of weak references.
     */

    /**
     * Dialogs are made window-modal to the root pane's window when it is already on a showing
     * scene. Otherwise, such as during startup, they fall back to application-modal. showAndWait
     * blocks the caller until the dialog closes.
     */
    private void showAlert(AlertType type, String title, String header, String content) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        try {
            if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                alert.initOwner(rootPane.getScene().getWindow());
                alert.initModality(Modality.WINDOW_MODAL);
            } else {
                alert.initModality(Modality.APPLICATION_MODAL);
            }
        } catch (Exception e) {
            logger.error("Could not set owner/modality for alert: " + e.getMessage());
            alert.initModality(Modality.APPLICATION_MODAL);
        }
        alert.showAndWait();
    }


    private void showError(String title, String content) { showAlert(AlertType.ERROR, title, "خطأ", content); }
    private void showWarning(String title, String content) { showAlert(AlertType.WARNING, title, "تنبيه", content); }
    private void showInfo(String title, String content) { showAlert(AlertType.INFORMATION, title, "نجاح", content); }


    private Image loadIcon(String path, int size) {
        // The key combines path and size, so one resource loaded at 16 and at 32 gives two
        // entries, for example "/icons/a.png@16" and "/icons/a.png@32".
        String cacheKey = path + "@" + size;
        WeakReference<Image> imgRef = iconCache.get(cacheKey);
        if (imgRef != null) {
            Image image = imgRef.get();
            if (image != null) return image;
        }
        try (InputStream stream = getClass().getResourceAsStream(path)) {
            if (stream == null) {
                logger.error("Icon not found: " + path);
                return null;
            }
            // Scales to fit a size-by-size box, keeping the aspect ratio, with smooth filtering.
            Image image = new Image(stream, size, size, true, true);
            iconCache.put(cacheKey, new WeakReference<>(image));
            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // The list's VirtualFlow is not public API, so its visible cells are read via reflection.
    private int getFirstVisibleIndex() {
        try {
            // Finds the flow by its style class; before the list has been skinned the lookup gives
            // null, and the first index is then taken to be 0.
            Node flow = clientListView.lookup(".virtual-flow");
            if (flow == null) return 0;
            Method m = flow.getClass().getMethod("getFirstVisibleCell"); m.setAccessible(true);
            Object cell = m.invoke(flow);
            if (cell == null) return 0;
            Method mi = cell.getClass().getMethod("getIndex"); mi.setAccessible(true);
            return (int) mi.invoke(cell);
        } catch (Exception ignore) {
            return 0;
        }
    }

    private int getLastVisibleIndex() {
        try {
            Node flow = clientListView.lookup(".virtual-flow");
            if (flow != null) {
                Method m = flow.getClass().getMethod("getLastVisibleCell"); m.setAccessible(true);
                Object cell = m.invoke(flow);
                if (cell != null) {
                    Method mi = cell.getClass().getMethod("getIndex"); mi.setAccessible(true);
                    return (int) mi.invoke(cell);
                }
            }
        } catch (Exception ignore) {}
        // Fallback when the flow or cell cannot be read: it assumes at most 21 rows are visible.
        // With 5 clients it gives 4, and with an empty list it gives -1.
        return Math.min(clients.size() - 1, 20);
    }



    @FXML
    private void handleUpdateClient() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً لتعديل بياناته.");
            return;
        }
        try {
            // The form root is later cast to VBox, so this FXML must have a VBox root, or a
            // ClassCastException is thrown, which this method does not catch.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/edit-client-form.fxml"));
            Parent formRoot = loader.load();

            EditClientController editController = loader.getController();
            editController.setClient(client);

            // The listener decides what happens when the form closes: save writes through the
            // repository, then the form saves its attachments. A SQLException from either call
            // stops the rest and shows an error.
            editController.setListener(new EditClientController.ClientEditListener() {
                @Override
                public void onSave(Client updatedClient) {
                    try {
                        caseRepository.updateClient(updatedClient);
                        editController.saveAttachments(updatedClient);

                        // The callback may not run on the FX thread, so the refresh, reselection
                        // and scroll are queued there. Reselecting after filterAndDisplayClients
                        // keeps the edited client highlighted.
                        Platform.runLater(() -> {
                            showInfo("تم التحديث", "تم تحديث بيانات الموكل بنجاح.");
                            fadeOutOverlay();

                            filterAndDisplayClients();
                            clientListView.getSelectionModel().select(updatedClient);
                            clientListView.scrollTo(updatedClient);
                        });
                    } catch (SQLException ex) {
                        Platform.runLater(() -> showError("خطأ في التحديث", "فشل حفظ التعديلات: " + ex.getMessage()));
                    }
                }

                @Override
                public void onCancel() {
                    Platform.runLater(ClientsListController.this::fadeOutOverlay);
                }
            });

            showOverlayForm((VBox) formRoot);

        } catch (IOException e) {
            logger.error("Failed to load the edit client view.", e);
            showError("خطأ في النظام", "لا يمكن فتح شاشة تعديل الموكل: " + e.getMessage());
        }
    }

    /**
     * Loads a fresh client-list view, with its own controller instance, into the given stage,
     * replacing its current scene.
     */
    private void navigateToClientList(Stage stage) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/client-listview.fxml"));
            Parent root = loader.load();
            stage.setScene(new Scene(root));
            stage.setTitle("قائمة الموكلين");
        } catch (IOException ex) {
            logger.error("Failed to navigate back to client list view.", ex);
            showError("خطأ في التنقل", "فشل في العودة إلى قائمة الموكلين.");
        }
    }

    @FXML
    private void handleDeleteClient() {
        if (this.client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل الذي ترغب في حذفه.");
            return;
        }

        Optional<ButtonType> result = showConfirmation(
                "تأكيد الحذف",
                String.format("هل أنت متأكد أنك تريد حذف الموكل '%s'؟%n%nسيتم حذف جميع بياناته نهائياً.",
                        this.client.getName())
        );

        // Only an explicit OK goes on; cancelling or an empty result does nothing.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            // The selection is copied into a local variable so the background task deletes the
            // client that was confirmed, even if the field changes meanwhile.
            Client clientToDelete = this.client;
            // The delete runs off the FX thread. Only on success are the details cleared and the
            // client removed from the list. Any exception leaves the list unchanged and shows the
            // message.
            CompletableFuture.runAsync(() -> {
                try {
                    caseRepository.deleteClient(clientToDelete.getId());
                    Platform.runLater(() -> {
                        clearClientDetails();
                        if (clients.remove(clientToDelete) && offset > 0) {
                            offset--;
                        }
                        showInfo("تم الحذف", "تم حذف الموكل بنجاح.");
                    });
                } catch (Exception ex) {
                    Platform.runLater(() -> showError("فشل الحذف", "حدث خطأ أثناء حذف الموكل: " + ex.getMessage()));
                }
            }, executor);
        }
    }

    /**
     * Uses the same owner and modality rule as showAlert but returns the chosen button to the
     * caller.
     */
    private Optional<ButtonType> showConfirmation(String title, String content) {
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText("تأكيد الإجراء");
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        try {
            if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                alert.initOwner(rootPane.getScene().getWindow());
                alert.initModality(Modality.WINDOW_MODAL);
            } else {
                alert.initModality(Modality.APPLICATION_MODAL);
            }
        } catch (Exception e) {
            logger.error("Could not set owner/modality for confirmation alert: " + e.getMessage());
            alert.initModality(Modality.APPLICATION_MODAL);
        }
        return alert.showAndWait();
    }

    @FXML
    private void handleCraftDocument() {
        if (client == null) {
            showWarning("تحذير", "لم يتم تحديد موكل. الرجاء اختيار موكل أولاً لصياغة مستند.");
            return;
        }

        // Uses the first lawsuit when there is one; with a null or empty list the dialog gets null
        // and only the client.
        com.example.demo.model.Lawsuit targetLawsuit = null;
        if (cases != null && !cases.isEmpty()) {
            targetLawsuit = cases.get(0);
        }

        DocumentGeneratorDialogController.showDialog(
                (Stage) clientDetailsPane.getScene().getWindow(),
                targetLawsuit,
                client,
                null
        );
    }


    @FXML
    private void handleOpenWhatsApp() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً.");
            return;
        }

        String phoneNumber = client.getPhone();
        if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
            showWarning("رقم هاتف غير صالح", "لا يوجد رقم هاتف مسجل لهذا الموكل.");
            return;
        }

        String country = SettingsStore.getSelectedCountry();
        String dialCode = DialCodes.getDialCode(country);

        // Keeps only digits and plus signs, so "+1 (555) 123-4567" becomes "+15551234567".
        String cleaned = phoneNumber.replaceAll("[^\\d+]", "");

        // An international prefix ("00" or "+") is removed, since the URL takes bare digits.
        // Continuing the example, "+15551234567" becomes "15551234567".
        if (cleaned.startsWith("00")) {
            cleaned = cleaned.substring(2);
        } else if (cleaned.startsWith("+")) {
            cleaned = cleaned.substring(1);
        } else if (cleaned.startsWith("0")) {
            cleaned = dialCode + cleaned.substring(1);
        } else {
            if (!cleaned.startsWith(dialCode)) {
                // A bare number of 9 to 11 digits that does not already start with the dial code
                // gets the code prepended. Other lengths only raise a warning, and the number goes
                // on unchanged to the length check.
                if (cleaned.length() >= 9 && cleaned.length() <= 11) {
                    cleaned = dialCode + cleaned;
                } else {
                    showWarning("تنسيق رقم الهاتف؟",
                            "تنسيق رقم الهاتف غير مؤكد (" + phoneNumber +
                                    "). حاول استخدام التنسيق الدولي مثل +" + dialCode + "xxxxxxxxx.");
                }
            }
        }

        // The final digit string must be 10 to 15 long. The example "15551234567" has 11 digits,
        // so it passes.
        if (cleaned.length() < 10 || cleaned.length() > 15) {
            showWarning("رقم هاتف غير صالح", "رقم الهاتف (" + phoneNumber + ") يبدو غير صالح بعد التنسيق: " + cleaned);
            return;
        }

        String prefilledMessage = "";

        try {
            // The empty message encodes to an empty text parameter, so the chat opens with no
            // prefilled text.
            String url = "https://wa.me/" + cleaned + "?text=" +
                    java.net.URLEncoder.encode(prefilledMessage, java.nio.charset.StandardCharsets.UTF_8.toString());

            logger.info("Opening WhatsApp URL: " + url + " (Country: " + country + ", Code: " + dialCode + ")");
            // Opens the link in the system's default browser through AWT Desktop. Each failure
            // type gets its own error dialog below.
            java.awt.Desktop.getDesktop().browse(new java.net.URI(url));

        } catch (IOException | URISyntaxException e) {
            showError("خطأ فتح واتساب", "لا يمكن فتح واتساب. تأكد من تثبيته أو وجود اتصال بالإنترنت." + e.getMessage());
        } catch (UnsupportedOperationException e) {
            showError("غير مدعوم", "فتح الروابط غير مدعوم على هذا النظام.");
        } catch (SecurityException e) {
            showError("خطأ أمني", "لا توجد صلاحيات كافية لفتح رابط واتساب.");
        }
    }

    @FXML
    private void handleAddAttachment() {
        if (client == null) {
            showWarning("لم يتم تحديد موكل", "الرجاء تحديد الموكل أولاً لإضافة مرفق.");
            return;
        }

        // The first stage runs on the executor. If the client has no attachments folder yet, a
        // path is generated, stored on the client and saved to the database before the folder is
        // created. Checked failures are wrapped as unchecked so that they fail the future.
        CompletableFuture.supplyAsync(() -> {
            try {
                if (client.getAttachmentsFolder() == null || client.getAttachmentsFolder().trim().isEmpty()) {
                    String folder = attachmentService.generateClientFolderPath(client);
                    client.setAttachmentsFolder(folder);
                    caseRepository.updateClient(client);
                }
                attachmentService.createClientAttachmentFolder(client);
                return true;
            } catch (IOException | SecurityException ex) {
                throw new RuntimeException("لا يمكن إنشاء أو الوصول لمجلد المرفقات: " + ex.getMessage(), ex);
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }, executor).thenAcceptAsync(folderOk -> {
            FileChooser chooser = new FileChooser();
            chooser.setTitle("اختر ملفًا أو أكثر لإضافته كمرفق");
            chooser.getExtensionFilters().addAll(
                    new FileChooser.ExtensionFilter("كل الملفات", "*.*"),
                    new FileChooser.ExtensionFilter("مستندات PDF", "*.pdf"),
                    new FileChooser.ExtensionFilter("مستندات Word", "*.doc", "*.docx"),
                    new FileChooser.ExtensionFilter("جداول Excel", "*.xls", "*.xlsx"),
                    new FileChooser.ExtensionFilter("صور", "*.jpg", "*.jpeg", "*.png", "*.gif", "*.bmp")
            );
            List<File> selectedFiles = chooser.showOpenMultipleDialog(rootPane.getScene().getWindow());
            // A cancelled chooser returns null, and nothing is added.
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                addAttachments(selectedFiles);
            }
        }, javafx.application.Platform::runLater).exceptionally(ex -> {
            Platform.runLater(() -> showError("خطأ في المجلد", ex.getMessage()));
            return null;
        });
    }

    /*
     * Manages a client's detail screen in a JavaFX desktop app: it copies attachment files for the
     * client, opens or creates the client's attachments folder, lists the client's companies and
     * registrations as cards, and navigates to the company and commercial-register forms. The client's
     * companies come from the DatabaseFacade repository and are turned into card nodes by
     * buildCompanyCard, which uses createStatusBadge and expiryStyle for colouring. Attachment copying
     * runs on the cached executor and hands results back to the JavaFX thread. Navigation methods
     * first put the client and some keys into the shared SessionManager builder, then swap the scene
     * of the window that holds rootPane.
     */

    /**
     * Shows a progress box, copies the files off the JavaFX thread, then removes the box and
     * refreshes the list on the JavaFX thread whether the copy succeeds or fails.
     */
    private void addAttachments(List<File> files) {
        // Built before the async work starts, so the count is the list size at call time; for 3
        // files the message reports 3.
        String successMessage = "تمت إضافة " + files.size() + " ملف(ات) بنجاح للموكل.";

        ProgressBar progressBar = new ProgressBar(0);
        progressBar.setPrefWidth(200);
        Label statusLabel = new Label("جاري نسخ الملفات...");
        VBox progressBox = new VBox(5, statusLabel, progressBar);
        progressBox.setAlignment(Pos.CENTER);
        progressBox.setPadding(new Insets(10));
        // Index 0 puts the progress box ahead of the existing attachment tiles so it shows first.
        attachmentsContainer.getChildren().add(0, progressBox);

        CompletableFuture.supplyAsync(() -> {
            try {
                int totalFiles = files.size();
                // Read once, so every file goes to the client shown when the copy started.
                Client owner = client;
                StringBuilder failures = new StringBuilder();
                // Runs zero times for an empty list, so totalFiles is never used as a divisor when
                // it is 0.
                for (int i = 0; i < files.size(); i++) {
                    // The lambda below needs an effectively final copy of the loop index; for i =
                    // 1 of 4 the label reads file 2 of 4.
                    final int progress = i;
                    File file = files.get(i);
                    // Label updates are posted to the JavaFX thread because this loop runs on an
                    // executor thread.
                    Platform.runLater(() -> {
                        double progressValue = (double) progress / totalFiles;
                        progressBar.setProgress(progressValue);
                        statusLabel.setText(String.format("جاري نسخ الملف %d من %d", progress + 1, totalFiles));
                    });
                    // Each file is copied in turn; a failed file does not stop the rest, and the
                    // failures are rethrown together, unchecked, so the future completes
                    // exceptionally.
                    try {
                        attachmentService.addClientAttachments(owner, List.of(file));
                    } catch (IOException e) {
                        failures.append(e.getMessage());
                    }
                }

                if (failures.length() > 0) {
                    throw new IOException(failures.toString());
                }
                return files.size();

            } catch (IOException e) {
                throw new RuntimeException("فشل في إضافة بعض أو كل المرفقات: " + e.getMessage(), e);
            }
        }, executor).thenAcceptAsync(count -> {
            attachmentsContainer.getChildren().remove(progressBox);
            showInfo("نجاح", successMessage);
            refreshAttachments();
        }, Platform::runLater).exceptionally(ex -> {
            // The exceptionally callback may run on a worker thread, so all UI work is posted back
            // to the JavaFX thread.
            Platform.runLater(() -> {
                attachmentsContainer.getChildren().remove(progressBox);
                logger.error("Error during addAttachments: " + ex.getMessage());
                showError("خطأ في الإضافة", ex.getMessage());
                refreshAttachments();
            });
            return null;
        });
    }

    @FXML
    private void handleOpenAttachmentFolder() {
        // Null and empty folder paths are both rejected before any File is built, so new File
        // never sees an empty path here.
        if (client == null || client.getAttachmentsFolder() == null || client.getAttachmentsFolder().isEmpty()) {
            showWarning("لم يتم تحديد موكل/مجلد", "الرجاء تحديد موكل له مجلد مرفقات محدد.");
            return;
        }

        File targetDir = new File(client.getAttachmentsFolder());

        // A path that exists but is a regular file falls to the else branch; createDirectories
        // then throws an IOException, which is reported as a creation failure.
        if (targetDir.exists() && targetDir.isDirectory()) {
            openFile(targetDir);
        } else {
            // Closing the dialog without choosing leaves result empty, which is treated the same
            // as Cancel.
            Optional<ButtonType> result = showConfirmation("المجلد غير موجود",
                    " مجلد المرفقات المحدد غير موجود: " + targetDir.getPath() + " هل ترغب في إنشائه الآن؟");

            if (result.isPresent() && result.get() == ButtonType.OK) {
                try {
                    // Creates any missing parent folders as well, and does nothing when the full
                    // directory path already exists.
                    Files.createDirectories(targetDir.toPath());
                    showInfo("تم الإنشاء", "تم إنشاء المجلد بنجاح. يمكنك الآن إضافة مرفقات.");
                    // Called before opening the folder so the button state matches the
                    // now-existing directory.
                    updateOpenFolderButton();
                    openFile(targetDir);
                } catch (IOException e) {
                    showError("فشل الإنشاء", "لم يتمكن من إنشاء المجلد: " + e.getMessage());
                }
            }
        }
    }

    private void openFile(File file) {
        // Returns without any message when the platform has no Desktop support or no file is
        // given.
        if (!Desktop.isDesktopSupported() || file == null) {
            return;
        }

        BackgroundTask.ofRunnable(() -> {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException e) {
                // Errors are posted to the JavaFX thread so the dialog is shown there no matter
                // which thread runs the open call.
                Platform.runLater(() -> showError("خطأ في الفتح", "لا يمكن فتح الملف: " + e.getMessage()));
            }
        }).run();
    }

    /**
     * Load companies associated with this client
     */
    private void loadCompanies() {
        // companiesContainer is checked because this may run before FXML injection or on a layout
        // without that box.
        if (client == null || companiesContainer == null) return;

        try {
            List<Matter> companies = caseRepository.getCompaniesByClientId(client.getId());

            // Clearing before rebuilding lets repeated calls replace the cards instead of
            // appending duplicates.
            companiesContainer.getChildren().clear();
            // The count label is optional; on a SQL failure it keeps whatever count it showed
            // before.
            if (companiesCountLabel != null) {
                companiesCountLabel.setText("(" + companies.size() + ")");
            }

            if (companies.isEmpty()) {
                Label emptyLabel = new Label("لا توجد شركات أو سجلات تجارية مسجلة لهذا الموكل");
                emptyLabel.getStyleClass().add("placeholder-text");
                companiesContainer.getChildren().add(emptyLabel);
            } else {
                for (Matter company : companies) {
                    companiesContainer.getChildren().add(buildCompanyCard(company));
                }
            }
            logger.info("Loaded {} companies for client {}", companies.size(), client.getId());

        } catch (SQLException e) {
            logger.error("Error loading client companies", e);
            companiesContainer.getChildren().clear();
            Label errorLabel = new Label("خطأ في تحميل الشركات");
            errorLabel.getStyleClass().add("error-text");
            companiesContainer.getChildren().add(errorLabel);
        }
    }

    /**
     * Create status badge for company
     */

private Label createStatusBadge(Matter matter) {
    Label badge = new Label();
    badge.getStyleClass().addAll("badge", "status-badge");

    // The register status gives the status text; the explicit status checks run before the
    // formation check, so a formation marked expired still gets the danger badge.
    String status = matter.getRegisterStatus();
    if ("قيد الاستخراج".equals(status)) {
        badge.setText("قيد الاستخراج");
        // Info Color (Blue-ish)
        badge.setStyle("-fx-background-color: -status-info-bg; -fx-text-fill: -status-info-strong; " +
                "-fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; -fx-background-radius: 10; " +
                "-fx-border-color: -status-info-strong; -fx-border-width: 0.5; -fx-border-radius: 10;");
    } else if ("ساري".equals(status) || "نشط".equals(status)) {
        badge.setText("ساري");
        // Success Color
        badge.setStyle("-fx-background-color: -status-success-bg; -fx-text-fill: -status-success-strong; " +
                "-fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; -fx-background-radius: 10; " +
                "-fx-border-color: -status-success-strong; -fx-border-width: 0.5; -fx-border-radius: 10;");
    } else if ("منتهي".equals(status)) {
        badge.setText("منتهي");
        // Danger Color
        badge.setStyle("-fx-background-color: -status-danger-bg; -fx-text-fill: -status-danger-strong; " +
                "-fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; -fx-background-radius: 10; " +
                "-fx-border-color: -status-danger-strong; -fx-border-width: 0.5; -fx-border-radius: 10;");
    } else if ("قيد التجديد".equals(status)) {
        badge.setText("قيد التجديد");
        // Warning Color
        badge.setStyle("-fx-background-color: -status-warning-bg; -fx-text-fill: -status-warning-strong; " +
                "-fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; -fx-background-radius: 10; " +
                "-fx-border-color: -status-warning-strong; -fx-border-width: 0.5; -fx-border-radius: 10;");
    } else if (matter.isCompanyFormation() || matter.hasFinancialDetails()) {
        badge.setText("مؤسسة");
        // Secondary/Primary Light
        badge.setStyle("-fx-background-color: -secondary-light; -fx-text-fill: -secondary-color; " +
                "-fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; -fx-background-radius: 10; " +
                "-fx-border-color: -secondary-color; -fx-border-width: 0.5; -fx-border-radius: 10;");
    } else {
        // Shows the raw status when it has text, else a placeholder; this neutral style has no
        // border, unlike the others.
        badge.setText(status != null && !status.isEmpty() ? status : "غير محدد");
        // Neutral Color
        badge.setStyle("-fx-background-color: #f1f5f9; -fx-text-fill: #64748b; " +
                "-fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; -fx-background-radius: 10;");
    }

    return badge;
}
    /**
     * Open AddCommercialRegisterController for editing company details
     */
    private void openCompanyForEdit(Matter company) {
        try {
            SessionManager session = SessionManager.getInstance();
            LawsuitBuilder builder = session.getBuilder();
            if (builder == null) {
                session.startSession();
                builder = session.getBuilder();
            }
            // Unlike the add handlers, a missing client is allowed here; the builder then keeps
            // whatever plaintiff it already had.
            if (client != null) {
                builder.withPlaintiff(client);
            }
            session.putData("editCompanyId", company.getId());
            session.putData("navigationOrigin", "ClientsListController");

            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/add-commercial-register.fxml")
            );
            Parent root = loader.load();

            // rootPane must already be in a scene shown in a Stage; the whole window content is
            // replaced by the loaded form.
            Stage stage = (Stage) rootPane.getScene().getWindow();
            stage.setScene(new Scene(root));

            logger.info("Navigated to AddCommercialRegisterController from ClientsListController for company: {}",
                    company.getId());
        } catch (IOException e) {
            logger.error("Failed to navigate to commercial register", e);
            showError("خطأ", "حدث خطأ أثناء الانتقال لصفحة السجل التجاري: " + e.getMessage());
        }
    }
    /**
     * Builds one card: a header with type label, status badge and action buttons, then the name, a
     * separator and a details grid whose rows depend on whether the matter is a company formation.
     */
    private Node buildCompanyCard(Matter company) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(12));
        card.getStyleClass().add("company-card");

        HBox headerRow = new HBox(10);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        // The formation flag picks both the icon and the type label colour below.
        String emoji = company.isCompanyFormation() ? "🏢" : "📋";
        Label typeLabel = new Label(emoji + " " + company.getMatterType());
        typeLabel.getStyleClass().add("company-type-label");

        if (company.isCompanyFormation()) {
            // Company formation (Green)
            typeLabel.setStyle("-fx-text-fill: -status-success-strong; -fx-font-weight: bold;");
        } else {
            // Other matters (Blue)
            typeLabel.setStyle("-fx-text-fill: -status-info-strong; -fx-font-weight: bold;");
        }

        Label statusBadge = createStatusBadge(company);

        HBox badgesBox = new HBox(8);
        badgesBox.setAlignment(Pos.CENTER_LEFT);
        badgesBox.getChildren().addAll(typeLabel, statusBadge);
        // Letting the badges box grow pushes the buttons to the end of the header row.
        HBox.setHgrow(badgesBox, Priority.ALWAYS);

        // Add "Edit" button for companies
        Button editButton = new Button("تعديل");
        editButton.getStyleClass().add("edit-button-small");
        editButton.setOnAction(e -> handleEditCompany(company, e));

        // Add "Delete" button
        Button deleteButton = new Button("حذف");
        deleteButton.getStyleClass().add("delete-button-small");
        deleteButton.setOnAction(e -> handleConfirmDeleteCompany(company, e));
        Button viewButton= new Button("عرض");
        viewButton.getStyleClass().add("view-button-small");
        viewButton.setOnAction(e -> handleShowCompanyDetails(company, e));

        // The badges go in first, then the optional issue button, then view, edit and delete,
        // which fixes their order in the row.
        headerRow.getChildren().addAll(badgesBox);
        // show "Issue/Complete" button only for pending, incomplete
        boolean isPending = (company.isCompanyFormation() || company.hasFinancialDetails())
                && !"ساري".equals(company.getRegisterStatus())
                && !"نشط".equals(company.getRegisterStatus());

        if (isPending) {
            Button issueBtn = new Button("إصدار/استكمال سجل تجاري");
            issueBtn.setStyle("-fx-background-color: -status-info-bg; -fx-text-fill: -status-info-strong; " +
                    "-fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; " +
                    "-fx-border-color: -status-info-strong; -fx-border-width: 0.8; " +
                    "-fx-border-radius: 4; -fx-background-radius: 4; -fx-cursor: hand;");
            issueBtn.setOnAction(e -> handleOpenCompanyForEdit(company, e));
            headerRow.getChildren().add(issueBtn);
        }

        headerRow.getChildren().addAll(viewButton, editButton, deleteButton);


        Label nameLabel = new Label(company.getDisplayName());
        nameLabel.getStyleClass().add("company-name-label");
        nameLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");

        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(15);
        detailsGrid.setVgap(5);

        // Incremented only when a row is actually added, so skipped fields leave no empty grid
        // rows; with no name-independent fields set the grid stays empty.
        int row = 0;

        if (company.isCompanyFormation()) {
            if (company.getLegalForm() != null && !company.getLegalForm().isEmpty()) {
                // For formations the legalForm field is shown under the legal-form label and the
                // managerName under the manager label.
                addGridRow(detailsGrid, row++, "الشكل القانوني:", company.getLegalForm());
            }
            // Zero or negative amounts are hidden; 5000 is shown as 5000.00 followed by the
            // currency text.
            if (company.getCapital() > 0) {
                addGridRow(detailsGrid, row++, "رأس المال:", String.format("%.2f %s", company.getCapital(), company.getCurrency()));
            }
            if (company.getManagerName() != null && !company.getManagerName().isEmpty()) {
                addGridRow(detailsGrid, row++, "المدير:", company.getManagerName());
            }
        } else {
            if (company.getCommercialRegisterNumber() != null && !company.getCommercialRegisterNumber().isEmpty()) {
                addGridRow(detailsGrid, row++, "رقم السجل:", company.getCommercialRegisterNumber());
            }
            if (company.getClosedDate() != null) {
                LocalDate expiryDate = company.getClosedDate();
                String colorStyle = expiryStyle(expiryDate);
                Label dateLabel = new Label(expiryDate.toString());
                dateLabel.setStyle(colorStyle);
                // The date is added as a styled Label instead of plain text so expiryStyle can
                // colour it.
                addDetailRow(detailsGrid, row++, "تاريخ الانتهاء:", dateLabel);
            }
            if (company.getTaxCardNumber() != null && !company.getTaxCardNumber().isEmpty()) {
                // For non-formation matters the taxCardNumber field is shown under the tax-card
                // label.
                addGridRow(detailsGrid, row++, "رقم البطاقة الضريبية:", company.getTaxCardNumber());
            }
        }

        card.getChildren().addAll(headerRow, nameLabel, new Separator(), detailsGrid);
        return card;
    }

    /**
     * Picks the date colour: past dates are danger, dates up to 29 days ahead are warning, later
     * ones success; with today D, D itself and D+29 are warning, D+30 is success because isBefore
     * is strict.
     */
    private String expiryStyle(LocalDate expiryDate) {
        LocalDate now = LocalDate.now();
        if (expiryDate.isBefore(now)) return "-fx-text-fill: -status-danger-strong; -fx-font-weight: bold;";
        if (expiryDate.isBefore(now.plusDays(30))) return "-fx-text-fill: -status-warning-strong; -fx-font-weight: bold;";
        return "-fx-text-fill: -status-success-strong; -fx-font-weight: bold;";
    }

    @FXML
    private void handleAddCompanyEstablishment() {
        // A client is required here because the builder below is always given it as plaintiff.
        if (client == null) {
            showWarning("خطأ", "يجب تحديد موكل أولاً");
            return;
        }
        try {
            SessionManager session = SessionManager.getInstance();
            // Reuses the session's builder if one exists so earlier session data survives;
            // otherwise a new session is started to create one.
            LawsuitBuilder builder = session.getBuilder();
            if (builder == null) {
                session.startSession();
                builder = session.getBuilder();
            }
            builder.withPlaintiff(client);
            // Stored so the target form can know which screen it was opened from; no company id is
            // stored, unlike the edit path.
            session.putData("navigationOrigin", "ClientsListController");
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/add-company-establishment.fxml")
            );
            Parent root = loader.load();

            // Replaces the current window's scene, so this screen's nodes are dropped once the
            // form is shown.
            Stage stage = (Stage) rootPane.getScene().getWindow();
            stage.setScene(new Scene(root));

            logger.info("Navigated to AddCompanyEstablishmentController for client: {}", client.getId());
        } catch (IOException e) {
            logger.error("Failed to navigate to company establishment", e);
            showError("خطأ", "حدث خطأ أثناء الانتقال لصفحة تأسيس الشركة: " + e.getMessage());
        }
    }

    @FXML
    private void handleAddCommercialRegister() {
        // Same flow as handleAddCompanyEstablishment, but it loads the commercial register form
        // instead.
        if (client == null) {
            showWarning("خطأ", "يجب تحديد موكل أولاً");
            return;
        }

        try {
            SessionManager session = SessionManager.getInstance();
            LawsuitBuilder builder = session.getBuilder();
            if (builder == null) {
                session.startSession();
                builder = session.getBuilder();
            }
            builder.withPlaintiff(client);
            session.putData("navigationOrigin", "ClientsListController");
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/add-commercial-register.fxml")
            );
            // An IOException from loading leaves the current scene in place and shows an error
            // dialog, though the builder and session data set above stay changed.
            Parent root = loader.load();

            Stage stage = (Stage) rootPane.getScene().getWindow();
            stage.setScene(new Scene(root));

            logger.info("Navigated to AddCommercialRegisterController for client: {}", client.getId());

        } catch (IOException e) {
            logger.error("Failed to navigate to commercial register", e);
            showError("خطأ", "حدث خطأ أثناء الانتقال لصفحة السجل التجاري: " + e.getMessage());
        }
    }

    /*
     * Controller for a clients screen that lists clients and their company files, with actions to
     * view, edit and delete companies and to work on each lawsuit's details. Company details are shown
     * read-only in an alert built from `Matter` getters. Editing puts context into the
     * `SessionManager` session and swaps the current window's scene for an FXML form. Deleting asks
     * for confirmation, removes the company through `caseRepository` and reloads the list. The many
     * small `handle…` methods take an event and pass their bound arguments to the method that opens
     * the matching dialog or form. Paging uses the shared `clients` list and the `loading`/`hasMore`
     * flags.
     */

    /**
     * Builds one plain-text block whose sections depend on `isCompanyFormation()`. Missing strings
     * print as "-" through `valueOrDefault`, and dates are null-checked inline. Each label reads
     * the `Matter` getter shown beside it, so changing a getter here changes which stored field
     * appears under that label.
     */
    private void showCompanyDetails(Matter m) {
        StringBuilder details = new StringBuilder();
        details.append("نوع الملف: ").append(m.getMatterType()).append("\n\n");

        if (m.isCompanyFormation()) {
            // Company formation quick view
            details.append("=== بيانات التأسيس ===\n");
            details.append("اسم الشركة: ").append(valueOrDefault(m.getTitle(), "-")).append("\n");
            details.append("الشكل القانوني: ").append(valueOrDefault(m.getLegalForm(), "-")).append("\n");
            // Capital, paid capital and currency are appended as they are, with no "-" fallback.
            details.append("رأس المال: ").append(m.getCapital()).append(" ")
                   .append(m.getCurrency()).append("\n");
            details.append("رأس المال المدفوع: ").append(m.getPaidCapital()).append(" ")
                   .append(m.getCurrency()).append("\n");
            details.append("النشاط الرئيسي: ").append(valueOrDefault(m.getMainActivity(), "-")).append("\n");
            details.append("الغرض: ").append(valueOrDefault(m.getPurpose(), "-")).append("\n\n");
            
            details.append("=== بيانات المدير ===\n");
            details.append("اسم المدير: ").append(valueOrDefault(m.getManagerName(), "-")).append("\n");
            details.append("الصفة: ").append(valueOrDefault(m.getManagerTitle(), "-")).append("\n");
            details.append("رقم الهوية: ").append(valueOrDefault(m.getManagerNationalId(), "-")).append("\n");
            details.append("الهاتف: ").append(valueOrDefault(m.getManagerPhone(), "-")).append("\n");
            details.append("البريد: ").append(valueOrDefault(m.getManagerEmail(), "-")).append("\n\n");
            
            details.append("=== العنوان ===\n");
            details.append("المقر: ").append(valueOrDefault(m.getHeadquarters(), "-")).append("\n");
            details.append("المحافظة: ").append(valueOrDefault(m.getGovernorate(), "-")).append("\n");
            details.append("المدينة: ").append(valueOrDefault(m.getCity(), "-")).append("\n");
        } else {
            // Commercial register quick view
            details.append("=== بيانات السجل التجاري ===\n");
            details.append("رقم السجل: ").append(valueOrDefault(m.getCommercialRegisterNumber(), "-")).append("\n");
            // Dates print through `toString()` and fall back to "-" when null. The same pattern is
            // used for all the dates in this branch.
            details.append("تاريخ الإصدار: ").append(m.getRegisterIssueDate() != null ? m.getRegisterIssueDate().toString() : "-").append("\n");
            details.append("تاريخ الانتهاء: ").append(m.getClosedDate() != null ? m.getClosedDate().toString() : "-").append("\n");
            details.append("جهة الإصدار: ").append(valueOrDefault(m.getRegisterIssuer(), "-")).append("\n");
            details.append("الحالة: ").append(valueOrDefault(m.getRegisterStatus(), "-")).append("\n\n");
            
            details.append("=== البيانات الضريبية ===\n");
            details.append("رقم الملف الضريبي: ").append(valueOrDefault(m.getTaxFileNumber(), "-")).append("\n");
            details.append("رقم البطاقة الضريبية: ").append(valueOrDefault(m.getTaxCardNumber(), "-")).append("\n");
            details.append("تاريخ إصدار البطاقة: ").append(m.getTaxCardIssueDate() != null ? m.getTaxCardIssueDate().toString() : "-").append("\n");
            details.append("تاريخ انتهاء البطاقة: ").append(m.getLastHearingDate() != null ? m.getLastHearingDate().toString() : "-").append("\n");
            details.append("المأمورية: ").append(valueOrDefault(m.getTaxOffice(), "-")).append("\n\n");
            
            details.append("=== الغرفة التجارية ===\n");
            details.append("رقم العضوية: ").append(valueOrDefault(m.getChamberMembershipNumber(), "-")).append("\n");
            details.append("تاريخ انتهاء العضوية: ").append(m.getJudgmentDate() != null ? m.getJudgmentDate().toString() : "-").append("\n");
            details.append("اسم الغرفة: ").append(valueOrDefault(m.getChamberName(), "-")).append("\n");
        }

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("تفاصيل الشركة");
        alert.setHeaderText(m.getDisplayName());
        // The content text set here is replaced at the next step by a `TextArea` holding the same
        // string.
        alert.setContentText(details.toString());
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.getDialogPane().setPrefWidth(500);

        // A read-only, wrapping, right-to-left text area lets the long multi-section text scroll
        // inside the 500px dialog instead of stretching it.
        TextArea textArea = new TextArea(details.toString());
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.getDialogPane().setContent(textArea);

        // Blocks until the user closes the alert, and nothing is returned or saved.
        alert.showAndWait();
    }

    /**
     * Prepares the session for an edit form, then replaces this window's scene with that form. The
     * order matters: the builder and session keys are set before `load()`, so the form's
     * controller can read them while it initializes.
     */
    private void editCompany(Matter m) {
        try {
            SessionManager sessionMgr = SessionManager.getInstance();
            LawsuitBuilder context = sessionMgr.getBuilder();
            // Starts a session only when none has a builder yet, then fetches the builder again so
            // `context` points at the new session's builder.
            if (context == null) {
                sessionMgr.startSession();
                context = sessionMgr.getBuilder();
            }
            
            context.withPlaintiff(client);
            // The target form reads these session keys by name, so renaming them here breaks the
            // edit flow and the return navigation.
            sessionMgr.putData("editCompanyId", m.getId());
            sessionMgr.putData("navigationOrigin", "ClientsListController");
            
            // Company-formation files open the establishment form; every other matter opens the
            // commercial-register form.
            String fxmlPath = m.isCompanyFormation() ? 
                "/com/example/demo/add-company-establishment.fxml" :
                "/com/example/demo/add-commercial-register.fxml";
            
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
            Parent root = loader.load();
            
            // Reuses the current stage instead of opening a new window, so this screen's scene is
            // dropped.
            Stage currentStage = (Stage) rootPane.getScene().getWindow();
            currentStage.setScene(new Scene(root));
            
            logger.info("Navigated to edit company: {}", m.getId());
        } catch (IOException e2) {
            logger.error("Failed to navigate to edit company", e2);
            showError("خطأ", "حدث خطأ أثناء فتح صفحة التعديل: " + e2.getMessage());
        }
    }

    /**
     * The company is deleted only when the user picks OK. Cancelling or closing the dialog leaves
     * the data untouched.
     */
    private void confirmDeleteCompany(Matter m) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تأكيد الحذف");
        alert.setHeaderText("حذف " + m.getDisplayName());
        alert.setContentText("هل أنت متأكد من حذف هذه الشركة/السجل التجاري؟\nسيتم حذف جميع الشركاء المرتبطين أيضاً.");
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        try {
            // Ties the alert to this screen's window only when the scene and window exist, making
            // it modal to that window alone.
            if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                alert.initOwner(rootPane.getScene().getWindow());
                alert.initModality(Modality.WINDOW_MODAL);
            }
        } catch (Exception ignored) {
            alert.initModality(Modality.APPLICATION_MODAL);
        }

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                // Order: delete, reload, then confirm. If the delete throws, the reload and the
                // success message are skipped and an error is shown instead.
                caseRepository.deleteCompany(m.getId());
                loadCompanies();
                showInfo("نجاح", "تم حذف الشركة بنجاح");
                logger.info("Deleted company: {}", m.getId());
            } catch (SQLException ex) {
                logger.error("Error deleting company", ex);
                showError("خطأ", "حدث خطأ أثناء حذف الشركة: " + ex.getMessage());
            }
        }
    }

    /**
     * Returns a box of clickable attachment chips for the entity type and id. It returns null both
     * on a database error and when there are no attachments, so callers must treat null as "show
     * no attachments section".
     */
    private VBox buildAttachmentsBox(String entityType, int entityId) {
        java.util.List<com.example.demo.model.Attachment> atts;
        try {
            atts = caseRepository.getAttachmentsByEntity(entityType, entityId);
        } catch (SQLException e) {
            logger.error("Failed to load attachments for " + entityType + " ID " + entityId + ": " + e.getMessage());
            return null;
        }

        if (atts == null || atts.isEmpty()) return null;

        VBox box = new VBox(6);
        box.setAlignment(javafx.geometry.Pos.TOP_RIGHT);
        box.setMaxWidth(Double.MAX_VALUE);
        // `-bg-main`, `-border-default` and `-secondary-color` are CSS looked-up colours, so they
        // only resolve if a stylesheet on the scene defines them.
        box.setStyle("-fx-background-color: -bg-main; -fx-background-radius: 8px; -fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 8px; -fx-padding: 8px;");

        Label title = new Label("📎 المرفقات (" + atts.size() + "):");
        title.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -secondary-color;");

        javafx.scene.layout.FlowPane chipsPane = new javafx.scene.layout.FlowPane(8, 8);
        chipsPane.setAlignment(javafx.geometry.Pos.TOP_RIGHT);
        chipsPane.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

        // One chip per attachment, labelled with its file name; for example, three attachments
        // give the title count (3) and three chips.
        for (com.example.demo.model.Attachment a : atts) {
            Button chip = new Button(a.getFileName());
            chip.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;");
            // The hover styles replace the whole style string, so any change to the base style at
            // the line above must be repeated in both handlers.
            chip.setOnMouseEntered(e -> chip.setStyle("-fx-background-color: #bee3f8; -fx-text-fill: #2779bd; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;"));
            chip.setOnMouseExited(e -> chip.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; -fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;"));
            
            chip.setOnAction(e -> {
                // Consuming the action stops the click from reaching handlers on enclosing nodes.
                e.consume();
                // An in-memory source file wins, and the stored path is used only when there is
                // none.
                File f = a.getSourceFile() != null ? a.getSourceFile() : new File(a.getFilePath());
                // Checks that the file exists on the FX thread first, so a missing file gives an
                // immediate warning and no background task.
                if (!f.exists()) {
                    Dialogs.showWarning("الملف غير موجود", "ملف المرفق غير موجود في المسار المخصص أو تم حذفه.");
                    return;
                }

                // `Desktop.open` runs in a background task so the UI does not freeze. Its failures
                // return to the FX thread through `Platform.runLater`, because JavaFX dialogs must
                // be shown there.
                BackgroundTask.ofRunnable(() -> {
                    try {
                        java.awt.Desktop.getDesktop().open(f);
                    } catch (Exception ex) {
                        logger.error("Error opening attachment: " + f.getName() + " - " + ex.getMessage());
                        javafx.application.Platform.runLater(() -> {
                            Dialogs.showError("خطأ في فتح الملف", "تعذّر فتح الملف: " + ex.getMessage());
                        });
                    }
                }).setName("فتح المرفق: " + f.getName()).run();
            });
            
            chipsPane.getChildren().add(chip);
        }

        box.getChildren().addAll(title, chipsPane);
        // Consumes clicks anywhere in the box, including the gaps between chips, so they do not
        // trigger click handling on parent nodes.
        box.setOnMouseClicked(e -> e.consume());
        return box;
    }

    /**
     * These wrappers fit the `(args, event)` shape used when binding handlers. The event is
     * ignored, and each one only forwards its bound arguments.
     */
    private void handleOpenCompanyForEdit(Matter m,  ActionEvent event) {
        openCompanyForEdit(m);
    }

    private void handleShowCompanyDetails(Matter m,  ActionEvent event) {
        showCompanyDetails(m);
    }

    private void handleConfirmDeleteCompany(Matter m,  ActionEvent event) {
        confirmDeleteCompany(m);
    }

    private void handleEditCompany(Matter m,  ActionEvent event) {
        editCompany(m);
    }

    /**
     * Loads the next page once the last visible row is within the final three clients. For
     * example, with 20 clients, a last visible index of 17 gives 17 >= 17, which triggers
     * `loadMoreClients`. Any exception is logged at debug level only, so a failed check skips that
     * load attempt without telling the user.
     */
    private void handleScrollPosition(ActionEvent event) {
        try {
            int firstVisible = getFirstVisibleIndex();
            int lastVisible = getLastVisibleIndex();
            
            if (lastVisible >= clients.size() - 3 && !loading && hasMore) {
                loadMoreClients();
            }
        } catch (Exception e) {
            logger.debug("Error checking scroll position: {}", e.getMessage());
        }
    }

    /**
     * Static, because it only closes the dialog it was bound to; the event is unused.
     */
    private static void closeDialog(Dialog d,  ActionEvent event) {
        d.close();
    }

    private void handleOpenSelectedFile(ListView fileList,  ActionEvent event) {
        // The list is raw-typed, so its items must be `File` objects, or this cast throws.
        File sel = (File) fileList.getSelectionModel().getSelectedItem();
        if (sel != null) {
            openDocument(sel);
        } else {
            showWarning("لم يتم تحديد ملف", "الرجاء تحديد ملف لفتحه.");
        }
    }

    private void handleOpenOnDoubleClick(ListView fileList, MouseEvent event) {
        // Only double-clicks open the file; single clicks just change the selection.
        if (event.getClickCount() == 2) {
            File sel = (File) fileList.getSelectionModel().getSelectedItem();
            if (sel != null) {
                openDocument(sel);
            }
        }
    }

    /**
     * The cell shows only the file name, not the full path, and clears its text for empty or null
     * items so reused cells show no leftover name.
     */
    private ListCell createCell(ListView fileList) {
        return new ListCell<File>() {
            @Override
            protected void updateItem(File item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                } else {
                    setMinHeight(36);
                    setText(item.getName());
                }
            }
        };
    }

    /**
     * Result converter for the police-report edit dialog. It builds a new report only when the
     * pressed button is `type`, and any other button returns null. The id and case id are copied
     * from the original so the update targets the same record and case.
     */
    private static PoliceReport policeReportResultConverter(ButtonType type, PoliceReport p, TextField reportNumberField, HijriDatePicker reportDatePicker, TextField policeStationField, TextField officerNameField, HijriDatePicker incidentDatePicker, TextField initialReportNumberField, TextField dispatchNumberField, TextField administrativeNumberField, TextField primaryCaseNumberField, TextArea incidentDescriptionArea, TextArea notesArea, ButtonType buttonType) {
        if (buttonType == type) {
            PoliceReport updatedReport = new PoliceReport();
            updatedReport.setId(p.getId());
            updatedReport.setCaseId(p.getCaseId());
            updatedReport.setReportNumber(reportNumberField.getText());
            updatedReport.setReportDate(reportDatePicker.getValue());
            updatedReport.setPoliceStation(policeStationField.getText());
            updatedReport.setOfficerName(officerNameField.getText());
            // Keeps the original time of day and swaps only the date, using noon when the original
            // had no time. For example, an original time of 14:30 stays 14:30, and no original
            // gives 12:00. An empty picker leaves the incident time unset on the new report.
            if (incidentDatePicker.getValue() != null) {
                updatedReport.setIncidentDateTime(LocalDateTime.of(incidentDatePicker.getValue(), 
                    p.getIncidentDateTime() != null ? p.getIncidentDateTime().toLocalTime() : LocalTime.NOON));
            }

            updatedReport.setInitialReportNumber(initialReportNumberField.getText());
            updatedReport.setDispatchNumber(dispatchNumberField.getText());
            updatedReport.setAdministrativeNumber(administrativeNumberField.getText());
            updatedReport.setPrimaryCaseNumber(primaryCaseNumberField.getText());
            updatedReport.setIncidentDescription(incidentDescriptionArea.getText());
            updatedReport.setNotes(notesArea.getText());
            return updatedReport;
        }
        return null;
    }

    private void handleEditJudicialSession(JudicialSession session, Lawsuit lawsuit,  ActionEvent event) {
        editJudicialSession(session, lawsuit);
    }

    private void handleAdministrativeTask(Lawsuit l,  ActionEvent event) {
        openAdministrativeTaskForm(l);
    }

    private void handleExecutionProcedure(Lawsuit l,  ActionEvent event) {
        openExecutionProcedureForm(l);
    }

    private void handleEditPoliceReport(PoliceReport report,  ActionEvent event) {
        showEditPoliceReportDialog(report);
    }

    private void handleAddPoliceReport(Lawsuit l,  ActionEvent event) {
        showAddPoliceReportDialog(l);
    }

    private void handleDeleteProsecutionInvestigation(ProsecutionInvestigation i, Lawsuit l,  ActionEvent event) {
        deleteProsecutionInvestigation(i, l);
    }

    private void handleEditProsecutionInvestigation(ProsecutionInvestigation i, Lawsuit l,  ActionEvent event) {
        editProsecutionInvestigation(i, l);
    }

    private void handleAddProsecutionInvestigation(Lawsuit l,  ActionEvent event) {
        openAddProsecutionInvestigationDialog(l);
    }

    private void handleNewJudicialSession(Lawsuit l,  ActionEvent event) {
        openNewJudicialSessionForm(l);
    }

    /**
     * Flips `visible` and `managed` together so a hidden section also gives up its layout space.
     * The arrow tracks the state: a visible box becomes hidden and shows ▶, and a hidden box
     * becomes visible and shows ▼.
     */
    private static void toggleVisibility(VBox box, Label arrow,  MouseEvent event) {
        boolean isVisible = box.isVisible();
        box.setVisible(!isVisible);
        box.setManaged(!isVisible);
        arrow.setText(isVisible ? "▶" : "▼");
    }

    private void handleAddLitigant(Lawsuit lawsuit,  ActionEvent event) {
        openAddLitigantDialog(lawsuit);
    }

    private void handleConfirmDeleteJudgment(Judgment j, Lawsuit lawsuit,  ActionEvent event) {
        confirmDeleteJudgment(j, lawsuit);
    }

    private void handleOpenJudgmentDocument(Judgment j,  ActionEvent event) {
        openJudgmentDocument(j);
    }

    private void handleAddJudgment(Lawsuit lawsuit,  ActionEvent event) {
        openAddJudgmentDialog(lawsuit);
    }

    private void handleConfirmDeleteExpert(Expert expert, Lawsuit lawsuit,  ActionEvent event) {
        confirmDeleteExpert(expert, lawsuit);
    }

    private void handleEditExpert(Expert expert, Lawsuit lawsuit,  ActionEvent event) {
        openEditExpertDialog(expert, lawsuit);
    }

    private void handleAddExpert(Lawsuit lawsuit,  ActionEvent event) {
        openAddExpertDialog(lawsuit);
    }

    /**
     * The `FromSection` variants call the same dialogs as the direct handlers; they differ only in
     * which lawsuit is bound when the handler is attached.
     */
    private void handleAddJudgmentFromSection(Lawsuit c,  ActionEvent event) {
        openAddJudgmentDialog(c);
    }

    private void handleAddExpertFromSection(Lawsuit c,  ActionEvent event) {
        openAddExpertDialog(c);
    }

    private void handleAdministrativeTaskFromSection(Lawsuit c,  ActionEvent event) {
        openAdministrativeTaskForm(c);
    }

    private void handleExecutionProcedureFromSection(Lawsuit c,  ActionEvent event) {
        openExecutionProcedureForm(c);
    }

    private void handleAddPoliceReportFromSection(Lawsuit c,  ActionEvent event) {
        showAddPoliceReportDialog(c);
    }

    /*
     * Backs a JavaFX client list screen whose handlers mostly forward to loading, filtering,
     * document-opening and overlay methods. Clients sit in an observable list that is drawn through
     * ClientCell cards from createClientCell. The loading and hasMore flags gate paging, which starts
     * either from scrolling or from a cell showing one of the last five clients. Search input is
     * debounced through one shared Timeline, so filtering runs 300 ms after the last change. Forms
     * appear in a modal overlay that a close action or a click on the backdrop dismisses.
     */

    private void onAddProsecutionInvestigation(Lawsuit lawsuit, ActionEvent e) {
        openAddProsecutionInvestigationDialog(lawsuit);
    }

    private void onAddNewJudicialSession(Lawsuit lawsuit, ActionEvent e) {
        openNewJudicialSessionForm(lawsuit);
    }

    private  void onLawsuitDetails(Lawsuit lawsuit, ActionEvent e){
        openLawsuitDetails(lawsuit);
    }

    private  void onEditForm(Lawsuit lawsuit, ActionEvent e){
        openEditForm(lawsuit);
    }

    private  void onAttachmentDoubleClicked(Attachment attachment, MouseEvent e){
        // Only a left-button double click opens the file; single clicks and other buttons are
        // ignored.
        if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
            openDocument(attachment.file);
        }
    }

    /**
     * Paired with onAttachmentEntered: the class is added on enter and removed on exit, so the
     * hover style shows only while the pointer is over the card.
     */
    private static void onAttachmentExited(VBox card,MouseEvent e){
        card.getStyleClass().remove("attachment-card-hover");

    }

    private static void onAttachmentEntered(VBox card,MouseEvent e){
        card.getStyleClass().add("attachment-card-hover");
    }

    private void onAttachmentsAdded(List<File> files,ActionEvent e) {
        loadAttachmentCards(files);
    }

    private void onOpenPowerOfAttorney(PowerOfAttorney poa,ActionEvent e){
        try {
            String docPath = poa.getDocumentPath();
            // Resolve the path relative to the power-of-attorney directory using AppPaths
            File file;
            // An absolute stored path is used as is; a relative one such as docs/poa.pdf is
            // resolved under AppPaths.poaDir.
            if (new File(docPath).isAbsolute()) {
                file = new File(docPath);
            } else {
                file = AppPaths.poaDir.resolve(docPath).toFile();
            }

            // A file that exists but cannot be read gets the same warning as a missing one and is
            // never passed to openDocument.
            if (file.exists() && file.canRead()) {
                openDocument(file);
            } else {
                showWarning("ملف غير موجود", "لا يمكن العثور على مستند التوكيل في المسار المحدد.");
            }
        } catch (Exception ex) {
            logger.error("Error opening POA document", ex);
            showError("خطأ", "حدث خطأ أثناء فتح مستند التوكيل");
        }
    }

    /**
     * Hides the overlay and drops its form nodes, so the next form starts empty. The null check
     * covers a layout where formContentContainer is not injected.
     */
    private void onCloseOverlay(ActionEvent e) {
        formOverlayContainer.setVisible(false);
        formOverlayContainer.setManaged(false);

        if (formContentContainer != null) {
            formContentContainer.getChildren().clear();
        }
    }

    private void onOverlayMouseClicked(MouseEvent e) {
        // Only a click on the backdrop itself closes the overlay; a click inside the form targets
        // a child node and is ignored.
        if (e.getTarget() == formOverlayContainer) {
            fadeOutOverlay();
        }
    }

    private void onClientsScroll(ScrollEvent e) {
        if (!loading && hasMore) {
            scheduleTimelinePlayback();
        }
    }

    private  ListCell createClientCell(ListView listView){
        ClientCell cell = new ClientCell();

        // Each cell watches its own item. Whenever a cell is reused for another client, the
        // near-end check runs, so scrolling toward the end is detected without any selection.
        cell.itemProperty().addListener(this::onClientSelectionNearEnd);

        return cell;
    }

    private void onClientSelectionNearEnd(ObservableValue<? extends Client> observable,Client oldItem,Client newItem){
        if (newItem != null && !loading && hasMore) {
            int currentIndex = clients.indexOf(newItem);
            // Triggers on the last five items: with 50 clients, indexes 45 to 49. With five or
            // fewer clients, size minus 5 is zero or negative, so every shown item triggers. A
            // client not found gives -1 and triggers only when the list has at most 4 items.
            if (currentIndex >= clients.size() - 5) {
                // Deferred with runLater, so the list is not changed from inside a cell update.
                Platform.runLater(this::loadMoreClients);
            }
        }
    }

    private void onClientChanged(ObservableValue<? extends Client> observable, Client oldClient, Client newClient) {
        // newClient can be null when the selection is cleared; it is passed on unchanged after
        // deferral.
        Platform.runLater(() -> showClientDetails(newClient));
    }

    private void onSearchTextChanged(ObservableValue<? extends String> observable, String oldValue, String newValue) {
        // Restarting the timer on every change debounces input: changes at 0, 100 and 200 ms stop
        // two timers and filter once, at 500 ms.
        if (animationTimeline != null) {
            animationTimeline.stop();
        }

        animationTimeline = new Timeline(
                new KeyFrame(Duration.millis(300), this::onSearchDebounced)
        );
        animationTimeline.play();
    }

    private void onSearchDebounced(ActionEvent e) {
        filterAndDisplayClients();
    }

    private void onOpenAttachmentFolderAction(ActionEvent e) {
        handleOpenAttachmentFolder();
    }

    private void onAddAttachmentAction(ActionEvent e) {
        handleAddAttachment();
    }

    private void onCraftDocumentAction(ActionEvent e) {
        handleCraftDocument();
    }

    private void onOpenWhatsAppAction(ActionEvent e) {
        handleOpenWhatsApp();
    }

    private void onDeleteClientAction(ActionEvent e) {
        handleDeleteClient();
    }

    private void onUpdateClientAction(ActionEvent e) {
        handleUpdateClient();
    }

    private void onNavigateToMainAction(ActionEvent e) {
        navigateToMainView();
    }

    /**
     * Reusable list cell. Its node tree is built once in the constructor, and updateItem changes
     * only texts, images and style classes.
     */
    private class ClientCell extends ListCell<Client> {
        private final HBox card;
        private final StackPane avatarContainer;
        private final ImageView avatarImage;
        private final VBox textBox;
        private final Label nameLabel;
        private final HBox phoneRow;
        private final ImageView phoneIcon;
        private final Label phoneLabel;
        private final Label badgeLabel;

        public ClientCell() {
            // Card container
            card = new HBox(12);
            card.getStyleClass().add("client-list-card");
            card.setAlignment(Pos.CENTER_LEFT);

            // Avatar
            avatarContainer = new StackPane();
            avatarContainer.getStyleClass().add("client-list-avatar-container");
            avatarImage = new ImageView();
            avatarImage.setFitWidth(24);
            avatarImage.setFitHeight(24);
            avatarContainer.getChildren().add(avatarImage);

            // Text section
            textBox = new VBox(4);

            nameLabel = new Label();
            nameLabel.getStyleClass().add("client-list-name");

            phoneRow = new HBox(6);
            phoneRow.setAlignment(Pos.CENTER_LEFT);
            phoneIcon = new ImageView();
            phoneIcon.setFitWidth(12);
            phoneIcon.setFitHeight(12);
            phoneLabel = new Label();
            phoneLabel.getStyleClass().add("client-list-phone");
            phoneRow.getChildren().addAll(phoneIcon, phoneLabel);

            textBox.getChildren().addAll(nameLabel, phoneRow);
            HBox.setHgrow(textBox, Priority.ALWAYS);

            // Badge
            badgeLabel = new Label();
            badgeLabel.getStyleClass().add("client-list-badge");

            // Add all to card
            card.getChildren().addAll(avatarContainer, textBox, badgeLabel);
        }

        @Override
        protected void updateItem(Client client, boolean empty) {
            super.updateItem(client, empty);

            // Empty or null rows clear the graphic, so a recycled cell does not keep showing an
            // earlier client's card.
            if (empty || client == null) {
                setGraphic(null);
            } else {
                // Name
                nameLabel.setText(client.getName());

                // Phone
                String phone = client.getPhone();
                phoneLabel.setText(valueOrDefault(phone, "لا يوجد هاتف"));
                phoneIcon.setImage(loadIcon("/com/example/demo/icons/phone.png", 12));

                // Badge
                String clientType = client.getClientType();
                badgeLabel.setText(valueOrDefault(clientType, "غير محدد"));

                // Cells are reused, so both badge type classes left from the previous client are
                // removed before the matching one is added.
                badgeLabel.getStyleClass().removeAll("company-badge", "person-badge");

                // Only an exact match of the client type against this literal picks the company
                // icon and styles. Any other value, including null, gets the person look, while
                // the badge text falls back to a default.
                if ("شركة".equals(clientType)) {
                    avatarImage.setImage(loadIcon("/com/example/demo/icons/company.png", 24));
                    avatarContainer.getStyleClass().removeAll("avatar-person");
                    avatarContainer.getStyleClass().add("avatar-company");
                    badgeLabel.getStyleClass().add("company-badge");
                } else {
                    avatarImage.setImage(loadIcon("/com/example/demo/icons/person.png", 24));
                    avatarContainer.getStyleClass().removeAll("avatar-company");
                    avatarContainer.getStyleClass().add("avatar-person");
                    badgeLabel.getStyleClass().add("person-badge");
                }

                // Set graphic
                setGraphic(card);
            }
        }

    }
}
