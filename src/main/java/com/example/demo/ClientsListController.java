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
import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase2;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.DateFormatter;
import com.example.demo.utilities.FileManager;
import com.example.demo.utilities.ThemeManager;
import java.io.File;
import java.lang.ref.WeakReference;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {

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
    @FXML private StackPane formOverlayContainer;
    @FXML private VBox formContentContainer;
    @FXML private ListView<Client> clientListView;
    @FXML private VBox clientCasesContainer;
    @FXML private VBox clientDetailsPane;
    @FXML private VBox placeholderPane;
    @FXML private TilePane attachmentsContainer;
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
    @FXML private Button openAttachmentFolderButton;
    @FXML private VBox poaContainer;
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
     */
    private final ObservableList<Client> clients = FXCollections.observableArrayList();
    /**
     * Client shown in the details pane, set by showClientDetails; loadClients reselects it after a
     * new search, and updateFileButtons hides every file button while it is null.
     */
    private Client client;

    /**
     * Every database query in this class goes through this facade, some from background threads
     * (the fetch in loadClients and the file scans in updateFileButtons).
     */
    private final DatabaseFacade caseRepository = new LawsuitDao3();
    private final FileManager fileManager = new FileManager();
    private final Map<String, WeakReference<Image>> imageCache = new ConcurrentHashMap<>();

    // Application state

    private List<Lawsuit> cases   = new ArrayList<>();
    /**
     * Starts at -1, before any valid index into cases.
     */
    private int           caseIndex = -1;

    /**
     * Rows already loaded for the current term, passed as the offset of the next page query; it is
     * zero for a first page, which makes loadClients replace the list instead of appending.
     */
    private int offset         = 0;

    /**
     * Set before a fetch starts and cleared on both the success and the failure path, each time on
     * the FX thread; hasMore turns false once a page comes back short.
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
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private Timeline pendingTimeline;
    private Timeline animationTimeline;
    private CompletableFuture<Void> pendingTask;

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
        // and later selections reach onClientSelected.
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
        backButton.setOnAction(this::onBack);
        editButton.setOnAction(this::onEditClient);
        deleteButton.setOnAction(this::onDeleteClient);
        whatsappButton.setOnAction(this::onSendWhatsapp);
        documentButton.setOnAction(this::onComposeDocument);
        addAttachmentButton.setOnAction(this::onAddAttachment);
        openAttachmentFolderButton.setOnAction(this::onOpenAttachmentFolder);

        // The listener fires on every text change, not only on enter.
        searchField.textProperty().addListener(this::onSearchChanged);
    }

    private void bindClientList() {
        clientListView.setItems(clients);
        clientListView.getSelectionModel().selectedItemProperty().addListener(this::onClientSelected);
        bindClientListCells();
    }

    private void bindClientListCells() {
        clientListView.setCellFactory(listView -> createClientCell(listView));
        // An event filter receives scroll events before the list's own handlers, so onScroll sees
        // every wheel movement over the list.
        clientListView.addEventFilter(ScrollEvent.SCROLL, this::onScroll);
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
        String date = client.getCreatedDate() != null ? DateFormatter.getInstance().formatDate(client.getCreatedDate().toLocalDate()) : "غير متوفر";
        clientCreatedDateDetailsLabel.setText("تاريخ الإنشاء: " + date);

        // Switch UI to show details pane
        if (placeholderPane != null) {
            // Swap the placeholder for the details pane now that it is filled.
            placeholderPane.setVisible(false);
            placeholderPane.setManaged(false);
        }
        clientDetailsPane.setVisible(true);
        clientDetailsPane.setManaged(true);

        // These refreshes run in sequence; updateFileButtons comes last, and its background task
        // reads whatever cases holds when the task runs.
        loadClientCases();
        refreshAttachments();
        refreshPoaList();
        loadCompanies();
        
        // Update file display buttons based on available files
        updateFileButtons();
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
     * Execution procedures store folder paths in their summary field.
     */
    private List<File> collectExecutionFiles() {
        List<File> executionFiles = new ArrayList<>();

        if (cases != null) {
            for (Lawsuit lawsuit : cases) {
                try {
                    // Each procedure's summary is read as a folder path; one lawsuit's SQL failure
                    // is logged without stopping the others.
                    List<LegalCase2> procedures = caseRepository.getExecutionProceduresByLawsuitId(lawsuit.getId());
                    for (LegalCase2 procedure : procedures) {
                        // Null or blank summaries are skipped, and so is any path that does not
                        // exist or is not a directory.
                        if (procedure.getSummary() != null && !procedure.getSummary().trim().isEmpty()) {
                            File folder = new File(procedure.getSummary());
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

}
