/*
 * Builds a read-only client profile screen from the database. Setting a client id, either by a
 * caller through setClientId or from session data in initialize, starts one background load of the
 * client, the client's lawsuits and each lawsuit's sessions. When that load succeeds, the fill
 * methods render the sections in a fixed order, and the POA and companies sections query the DAO
 * again themselves. The shared state is the loaded client, its id and a per-session court-name map
 * that is written during loading and read when session rows are built. The action handlers close
 * the window, open folders, open a modal lawsuit view or swap the scene for the commercial
 * register editor.
 */
package com.example.demo;

import com.example.demo.dao.DataAccess;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitLifecycleStatus;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.Matter;
import com.example.demo.model.Client;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.AttachmentSectionController;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.StageLayout;
import com.example.demo.utilities.ThemeManager;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.Dialogs;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the Client Profile View.
 *
 * <p>Displays client information organized into a scrollable form layout.</p>
 *
 * <h3>Sections</h3>
 * <ol>
 *   <li>Header — client name, type (فرد/شركة), avatar circle</li>
 *   <li>Contact Info — phone, email, address, national ID</li>
 *   <li>Statistics — row of stat labels (lawsuits, sessions, balance, POA)</li>
 *   <li>Linked Lawsuits — TableView with case code, court, subject, and status</li>
 *   <li>Power of Attorney — linked POA records with expiry badges</li>
 *   <li>Linked Companies — companies registered for the client</li>
 *   <li>Upcoming Sessions — timeline-style list</li>
 *   <li>Financial Summary — total fees, paid, remaining</li>
 *   <li>Attachments — attachment section for the client</li>
 * </ol>
 *
 * @see Client
 * @see DataAccess#getClientById(int)
 * @see DataAccess#getLawsuitsByClientId(int)
 */
public class ClientProfileController {

    private static final Logger LOGGER = LoggerFactory.getLogger(ClientProfileController.class);
    /**
     * Used for every date shown on the page (client since, POA issue and expiry, company and
     * session dates): four-digit year, then two-digit month and day, separated by slashes.
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /**
     * The single data source for the page; the background load, the POA and companies sections,
     * and the company editor's client fallback all go through this instance.
     */
    private final DataAccess lawFirmDao = new DatabaseFacade();

    // ═══════════════════════════════════════════════
    // FXML Fields — Header
    // ═══════════════════════════════════════════════
    @FXML private Button backButton;
    @FXML private Label headerTitleLabel;
    @FXML private ScrollPane mainScrollPane;
    @FXML private Label headerSubtitleLabel;
    @FXML private Button openFolderButton;
    @FXML private Button editClientButton;

    // Loading
    @FXML private VBox loadingContainer;
    @FXML private ProgressIndicator loadingIndicator;

    // Main content
    @FXML private VBox mainContentBox;

    // Header fields
    @FXML private Circle avatarCircle;
    @FXML private Label clientInitialLabel;
    @FXML private Label clientNameLabel;
    @FXML private Label clientTypeBadge;
    /**
     * Written only by fillPoaSection, which picks its text and colour from the worst expiry state
     * across all POAs.
     */
    @FXML private Label poaStatusBadge;
    @FXML private Label clientSourceLabel;
    @FXML private Label clientSinceLabel;

    // Contact Info
    @FXML private Label phoneLabel;
    @FXML private Label secondaryPhoneLabel;
    @FXML private Label emailLabel;
    @FXML private Label addressLabel;
    @FXML private Label nationalIdLabel;
    @FXML private Label commercialRegisterLabel;
    @FXML private Label taxCardLabel;
    @FXML private Label sourceLabel;
    /**
     * Holds the commercial register and tax card rows; fillCompanyFields both hides it and
     * unmanages it for non-company clients.
     */
    @FXML private VBox companyFieldsBox;

    // Statistics
    @FXML private Label lawsuitsCountLabel;
    @FXML private Label sessionsCountLabel;
    @FXML private Label balanceLabel;
    /**
     * Filled by fillPoaSection, not by fillStatistics, because the POA list is loaded only in that
     * section.
     */
    @FXML private Label poaCountLabel;

    // Lawsuits
    @FXML private TableView<Lawsuit> lawsuitsTable;
    @FXML private TableColumn<Lawsuit, String> colCaseCode;
    @FXML private TableColumn<Lawsuit, String> colCourt;
    @FXML private TableColumn<Lawsuit, String> colSubject;
    /**
     * Null-checked before use, so a view layout without a status column still loads.
     */
    @FXML private TableColumn<Lawsuit, String> colStatus;

    // POA
    @FXML private VBox poaContainer;

    // Companies
    @FXML private VBox companiesContainer;

    // Sessions
    @FXML private VBox upcomingSessionsContainer;

    // Finance
    @FXML private VBox financialSummaryContainer;

    // Attachments
    @FXML private VBox attachmentComponentHost;

    // ═══════════════════════════════════════════════
    // State
    // ═══════════════════════════════════════════════
    private Client client;
    /**
     * Zero means no client has been chosen yet; initialize uses that to decide whether to look up
     * an id from the session.
     */
    private int clientId;
    /**
     * Maps a session id to the court name of the lawsuit that owns the session, because the
     * session rows only have the session object; lookups that miss fall back to an unknown-court
     * label.
     */
    private Map<Integer, String> sessionCourtNames = new HashMap<>();

    /**
     * Entry point for callers: it stores the id and starts the asynchronous load at once, so every
     * call triggers a full reload of the page.
     */
    public void setClientId(int clientId) {
        this.clientId = clientId;
        loadClientData();
    }

    @FXML
    public void initialize() {
        // Buttons and table columns are wired before any data load starts, so a load that finishes
        // quickly always finds the table configured.
        bindButtonActions();
        setupLawsuitsTable();
        
        // Check if client ID is in session or builder
        if (this.clientId == 0) {
            // When no id was set yet, the id is taken from the "currentClientId" session entry
            // first, and only if that is absent or not an Integer from the active builder's
            // client; if neither gives an id, nothing is loaded.
            SessionManager sm = SessionManager.getInstance();
            Object idObj = sm.getData("currentClientId");
            if (idObj instanceof Integer) {
                // The same key is written by openCompanyEditor, so a profile built after returning
                // from the editor reopens the same client.
                setClientId((Integer) idObj);
            } else if (sm.hasActiveBuilder() && sm.getBuilder() != null) {
                Client loaded = sm.getBuilder().getClient();
                if (loaded != null) {
                    setClientId(loaded.getId());
                }
            }
        }
    }

    // ═══════════════════════════════════════════════
    // Button Wiring
    // ═══════════════════════════════════════════════
    private void bindButtonActions() {
        // Back closes this window, edit only shows an info dialog, and the folder button opens the
        // file manager through the desktop API.
        backButton.setOnAction(e -> goBack());
        editClientButton.setOnAction(e -> showEditNotice());
        openFolderButton.setOnAction(e -> openClientFolder());
    }

    // ═══════════════════════════════════════════════
    // Table Setup
    // ═══════════════════════════════════════════════
    private void setupLawsuitsTable() {
        // Empty placeholder
        lawsuitsTable.setPlaceholder(buildPlaceholderLabel("لا توجد قضايا لهذا الموكل"));
        // Constrained resizing divides the table width among the columns, so no horizontal
        // scrollbar appears.
        lawsuitsTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        // Column value factories
        colCaseCode.setCellValueFactory(new PropertyValueFactory<>("caseCode"));
        colCourt.setCellValueFactory(new PropertyValueFactory<>("courtName"));
        colSubject.setCellValueFactory(new PropertyValueFactory<>("caseSubject"));

        // Status column — compute from lifecycleStatus
        if (colStatus != null) {
            // The status text is computed from the lifecycle status instead of bound to a
            // property, so each row gets a fresh constant string property.
            colStatus.setCellValueFactory(cellData -> {
                Lawsuit lw = cellData.getValue();
                // ARCHIVED and SUSPENDED get their own labels and every other enum value falls
                // into default; a row with no lifecycle status gets the separate fallback label
                // below.
                if (lw != null && lw.getLifecycleStatus() != null) {
                    switch (lw.getLifecycleStatus()) {
                        case ARCHIVED -> {
                            return new SimpleStringProperty("📦 محفوظة بالأرشيف");
                        }
                        case SUSPENDED -> {
                            return new SimpleStringProperty("⏸️ موقوفة / معلقة");
                        }
                        default -> {
                            return new SimpleStringProperty("🟢 متداولة");
                        }
                    }
                }
                return new SimpleStringProperty("🟢 جارية");
            });
        }

        // Double-click row → open lawsuit details
        lawsuitsTable.setRowFactory(tv -> {
            // A custom row factory is needed to attach the double-click handler to each row
            // instead of each cell.
            TableRow<Lawsuit> row = new TableRow<>();
            row.setStyle("-fx-cursor: hand;");
            row.setOnMouseClicked(event -> {
                // The empty check ignores double-clicks on the filler rows below the data, where
                // getItem would be null.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    openLawsuitDetails(row.getItem().getId());
                }
            });
            return row;
        });
    }

    // ═══════════════════════════════════════════════
    // Data Loading (async)
    // ═══════════════════════════════════════════════
    private void loadClientData() {
        // The spinner is shown and the content is hidden before the task starts, so old or empty
        // labels are never visible while data loads.
        loadingContainer.setVisible(true);
        mainScrollPane.setVisible(false);

        // The task body returns the lawsuit list, or null when the client could not be loaded;
        // null tells the success callback to skip rendering, because the dialog and spinner hiding
        // have already been posted with Platform.runLater.
        BackgroundTask.<List<Lawsuit>>of(() -> {
            // 1. Load client
            try {
                // The result is written to the shared client field, which every fill method and
                // action handler reads afterwards.
                client = lawFirmDao.getClientById(clientId);
            } catch (SQLException e) {
                LOGGER.error("Failed to load client {}", clientId, e);
                // The spinner is hidden before the error dialog so the user is not left on an
                // endless loading screen.
                Platform.runLater(() -> {
                    loadingContainer.setVisible(false);
                    Dialogs.showUnexpectedError(e);
                });
                return null;
            }

            // A missing row is not an exception: it shows a warning that includes the requested id
            // and ends the load the same way as a failure.
            if (client == null) {
                Platform.runLater(() -> {
                    loadingContainer.setVisible(false);
                    Dialogs.showWarning("تنبيه", "لم يتم العثور على بيانات الموكل رقم "
                            + clientId);
                });
                return null;
            }

            // 2. Load lawsuits
            List<Lawsuit> lawsuits;
            try {
                // Failure to load lawsuits is not fatal: it is logged and the page renders with an
                // empty list, so the client details still show.
                lawsuits = lawFirmDao.getLawsuitsByClientId(clientId);
            } catch (SQLException e) {
                LOGGER.error("Failed to load lawsuits for client {}", clientId, e);
                lawsuits = new ArrayList<>();
            }
            // The list is normalised to a non-null value, so later loops and size calls need no
            // null checks.
            if (lawsuits == null) lawsuits = new ArrayList<>();

            // Load sessions for each lawsuit (needed for statistics & sessions section)
            for (Lawsuit lw : lawsuits) {
                // Sessions are fetched one lawsuit at a time, so a client with N lawsuits costs N
                // extra queries; a failure for one lawsuit is logged and the rest still load.
                try {
                    List<JudicialSession> sessions = lawFirmDao.getSessionsByLawsuitId(lw.getId());
                    if (sessions != null) {
                        lw.setSessions(sessions);
                        // Cache court names per session for the sessions section
                        String courtName = lw.getCourtName() != null ? lw.getCourtName() : "محكمة غير محددة";
                        for (JudicialSession s : sessions) {
                            // Keys are session ids; if the same id appears twice, the later
                            // lawsuit's court name replaces the earlier one.
                            sessionCourtNames.put(s.getId(), courtName);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.warn("Failed to load sessions for lawsuit {}", lw.getId(), e);
                }
            }

            // Returning the list hands the lawsuits, now carrying their sessions, to the success
            // callback.
            return lawsuits;
        })
        .setName("تحميل بيانات الموكل")
        .onSuccess(lawsuits -> {
            // Null means the client load failed or found nothing, and the task body has already
            // reported it.
            if (lawsuits == null) return;
            fillHeader();
            fillContactInfo();
            fillCompanyFields();
            // Statistics and upcoming sessions both depend on the sessions attached during
            // loading, so they must run after the task, never before it.
            fillStatistics(lawsuits);
            fillLawsuitsTable(lawsuits);
            // The POA and companies sections run their own DAO queries here instead of in the
            // background task.
            fillPoaSection();
            fillCompaniesSection();
            fillUpcomingSessions(lawsuits);
            fillFinancialSummary();
            fillAttachments();

            // The content is swapped in only after every section is filled, so the user never sees
            // a partly rendered page.
            loadingContainer.setVisible(false);
            mainScrollPane.setVisible(true);
            // The fade runs on mainContentBox, the inner content, from fully transparent to opaque
            // over 300 milliseconds.
            FadeTransition ft = new FadeTransition(Duration.millis(300), mainContentBox);
            ft.setFromValue(0);
            ft.setToValue(1);
            ft.play();
        })
        .onError(e -> {
            loadingContainer.setVisible(false);
            Dialogs.showUnexpectedError(e);
        })
        .run();
    }

    // ═══════════════════════════════════════════════
    // FILL METHODS
    // ═══════════════════════════════════════════════

    private void fillHeader() {
        // A null name is replaced with an unknown-name label, so the header and avatar initial
        // always have text.
        String name = client.getName() != null ? client.getName() : "غير معروف";
        clientNameLabel.setText(name);
        headerSubtitleLabel.setText("ملف رقم #" + client.getId());

        // Avatar initial
        String initial = name != null && !name.isEmpty() ? name.substring(0, 1) : "؟";
        // The avatar shows the first character of the name, for example the first letter of a
        // two-word name; an empty name falls back to a question mark.
        clientInitialLabel.setText(initial);

        // Client type
        String type = client.getClientType();
        // Only the exact company type value gets the company badge and style; null and any other
        // value are shown as an individual.
        if ("شركة".equals(type)) {
            clientTypeBadge.setText("🏢 شركة");
            clientTypeBadge.setStyle("-fx-background-color: -secondary-light; -fx-text-fill: -secondary-color; " +
                    "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 3 10; -fx-background-radius: 12;");
        } else {
            clientTypeBadge.setText("👤 فرد");
        }

        // Source badge
        clientSourceLabel.setText(client.getSourceLabel());
        // The same source label is shown in the header and in the contact section.
        sourceLabel.setText(client.getSourceLabel());

        // Client since
        if (client.getCreatedDate() != null) {
            // The "client since" line is left untouched when the client has no created date.
            clientSinceLabel.setText("موكل منذ " + DATE_FORMATTER.format(client.getCreatedDate()));
        }
    }

    private void fillContactInfo() {
        // Each contact field goes through setLabelValue, so missing values show a muted dash
        // instead of blank space.
        setLabelValue(phoneLabel, client.getPhone());
        setLabelValue(secondaryPhoneLabel, client.getSecondaryPhone());
        setLabelValue(emailLabel, client.getEmail());
        setLabelValue(addressLabel, client.getAddress());
    }

    private void fillCompanyFields() {
        // The national id is shown for every client type; only the register and tax card depend on
        // the type.
        setLabelValue(nationalIdLabel, client.getNationalId());
        // Only show commercial register & tax cards for corporate clients
        if ("شركة".equals(client.getClientType())) {
            // Visibility and managed are set together: unmanaged removes the box from layout, so
            // hidden company fields leave no gap.
            companyFieldsBox.setVisible(true);
            companyFieldsBox.setManaged(true);
            setLabelValue(commercialRegisterLabel, client.getCommercialRegister());
            setLabelValue(taxCardLabel, client.getTaxCard());
        } else {
            // Individuals: hide the company fields
            companyFieldsBox.setVisible(false);
            companyFieldsBox.setManaged(false);
        }
    }

    private void setLabelValue(Label label, String value) {
        // Whitespace-only values count as empty, so a value of "  " shows the dash placeholder in
        // the muted style.
        if (value != null && !value.trim().isEmpty()) {
            label.setText(value);
            label.setStyle("-fx-text-fill: -text-primary; -fx-font-weight: bold; -fx-font-size: 14px;");
        } else {
            label.setText("—");
            label.setStyle("-fx-text-fill: -text-muted; -fx-font-size: 14px;");
        }
    }

    private void fillStatistics(List<Lawsuit> lawsuits) {
        // Lawsuits count
        lawsuitsCountLabel.setText(String.format("%,d", lawsuits.size()));
        // Active/archived breakdown tooltip
        long activeCount = lawsuits.stream().filter(l -> l.getLifecycleStatus() != LawsuitLifecycleStatus.ARCHIVED).count();
        // Archived is counted as total minus non-archived, so any status other than ARCHIVED, null
        // included, counts as active; with 5 lawsuits of which 2 are archived, the tooltip reads 3
        // active / 2 archived.
        long archivedCount = lawsuits.size() - activeCount;
        // The breakdown tooltip is added only when at least one lawsuit is archived.
        if (archivedCount > 0) {
            lawsuitsCountLabel.setTooltip(new Tooltip(activeCount + " جارية / " + archivedCount + " محفوظة بالأرشيف"));
        }

        // Sessions count
        int totalSessions = 0;
        // Lawsuits whose session load failed or returned null add nothing, so the total counts
        // only sessions that were loaded.
        for (Lawsuit lw : lawsuits) {
            if (lw.getSessions() != null) {
                totalSessions += lw.getSessions().size();
            }
        }
        sessionsCountLabel.setText(String.format("%,d", totalSessions));

        // Balance
        double remaining = client.getRemainingFees();
        // The absolute value is displayed and the sign only sets the colour: a remaining balance
        // of -1500 shows as "1,500" in green, and +1500 shows as "1,500" in red.
        balanceLabel.setText(String.format("%,.0f", Math.abs(remaining)));
        // Color hint: red if debt > 0, green if paid
        if (remaining > 0) {
            // Zero counts as settled and falls to the success colour.
            balanceLabel.setStyle("-fx-text-fill: -status-danger; -fx-font-weight: bold; -fx-font-size: 30px;");
        } else {
            balanceLabel.setStyle("-fx-text-fill: -status-success; -fx-font-weight: bold; -fx-font-size: 30px;");
        }

        // POA count — will be set when POA section loads
    }

    private void fillLawsuitsTable(List<Lawsuit> lawsuits) {
        // The table gets an observable copy of the list, so later changes to the source list do
        // not show up in the table.
        ObservableList<Lawsuit> data = FXCollections.observableArrayList(lawsuits);
        lawsuitsTable.setItems(data);
    }

    // ── POA Section ──────────────────────────────────
    private void fillPoaSection() {
        // Clearing first makes a reload replace the cards instead of appending to them.
        poaContainer.getChildren().clear();

        // Load from database
        List<PowerOfAttorney> poas;
        // A query failure is logged and treated as no POAs, so the placeholder and the "no POA"
        // badge are shown.
        try {
            poas = lawFirmDao.getPowerOfAttorneysByClientId(clientId);
        } catch (SQLException e) {
            LOGGER.error("Failed to load POAs for client {}", clientId, e);
            poas = new ArrayList<>();
        }

        // The count uses locale grouping, so 1234 POAs would show as "1,234" in an English locale.
        poaCountLabel.setText(String.format("%,d", poas.size()));

        // POA status badge
        if (poas.isEmpty()) {
            // The empty case returns early, after adding the placeholder and the neutral badge, so
            // the expiry scan below always runs on a non-empty list.
            poaContainer.getChildren().add(buildPlaceholderLabel("لا توجد توكيلات مسجلة"));
            poaStatusBadge.setText("⚪ لا يوجد توكيل");
            poaStatusBadge.setStyle("-fx-background-color: -bg-hover; -fx-text-fill: -text-secondary; " +
                    "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 3 10; -fx-background-radius: 12;");
            return;
        }

        // One card per POA, in the order the DAO returns them.
        for (PowerOfAttorney poa : poas) {
            HBox poaCard = buildPoaCard(poa);
            poaContainer.getChildren().add(poaCard);
        }

        // Set badge color based on worst-case expiry status
        boolean hasExpired = false;
        boolean hasExpiring = false;
        // POAs with no expiry date are skipped and count as valid; expired stops the scan because
        // nothing ranks higher, while expiring keeps scanning in case a later POA is already
        // expired.
        for (PowerOfAttorney poa : poas) {
            if (poa.getExpiryDate() == null) continue;
            long days = ChronoUnit.DAYS.between(LocalDate.now(), poa.getExpiryDate());
            // Days are counted from today to expiry: yesterday gives -1 (expired), today gives 0
            // and 29 days gives 29 (both expiring), and 30 days or more counts as valid.
            if (days < 0) { hasExpired = true; break; }
            else if (days < 30) hasExpiring = true;
        }
        // The precedence is expired, then expiring, then all valid, so POAs at -3 and +10 days
        // give the expired badge.
        if (hasExpired) {
            poaStatusBadge.setText("🔴 توكيل منتهٍ — يلزم التجديد");
            poaStatusBadge.setStyle("-fx-background-color: -status-danger-bg; -fx-text-fill: -status-danger-strong; " +
                    "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 3 10; -fx-background-radius: 12;");
        } else if (hasExpiring) {
            poaStatusBadge.setText("🟡 توكيل على وشك الانتهاء");
            poaStatusBadge.setStyle("-fx-background-color: -status-warning-bg; -fx-text-fill: -status-warning-strong; " +
                    "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 3 10; -fx-background-radius: 12;");
        } else {
            poaStatusBadge.setText("🟢 التوكيلات سارية");
            poaStatusBadge.setStyle("-fx-background-color: -status-success-bg; -fx-text-fill: -status-success-strong; " +
                    "-fx-font-size: 12px; -fx-font-weight: bold; -fx-padding: 3 10; -fx-background-radius: 12;");
        }
    }

    private HBox buildPoaCard(PowerOfAttorney poa) {
        // Zero spacing keeps the accent strip flush against the icon circle.
        HBox card = new HBox(0);
        card.getStyleClass().add("cp-poa-card");

        // Left accent bar (vertical color strip)
        VBox accent = new VBox();
        accent.getStyleClass().add("cp-poa-accent");
        // Compute expiry status for card accent
        long daysLeft = 0;
        // Both flags stay false when there is no expiry date, so such a card shows the valid badge
        // and no date label.
        boolean expired = false;
        boolean expiringSoon = false;
        if (poa.getExpiryDate() != null) {
            daysLeft = ChronoUnit.DAYS.between(LocalDate.now(), poa.getExpiryDate());
            // These bounds match the page badge in fillPoaSection: negative is expired and 0 to 29
            // is expiring.
            expired = daysLeft < 0;
            expiringSoon = daysLeft >= 0 && daysLeft < 30;
        }
        // Expired adds a second style class, so the stylesheet can override the default accent
        // colour.
        if (expired) {
            accent.getStyleClass().add("cp-poa-accent-expired");
        }

        // Icon circle
        StackPane iconPane = new StackPane();
        iconPane.getStyleClass().add("cp-poa-icon-circle");
        Label iconLabel = new Label("📜");
        iconLabel.getStyleClass().add("cp-poa-icon");
        iconPane.getChildren().add(iconLabel);

        // Content
        VBox content = new VBox(6);
        content.setPadding(new Insets(14, 18, 14, 18));
        content.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(content, Priority.ALWAYS);

        // A null or empty POA number shows a dash, while the other text fields only replace null.
        String poaNum = poa.getPoaNumber() != null && !poa.getPoaNumber().isEmpty()
                ? poa.getPoaNumber() : "—";
        Label numLabel = new Label("توكيل رقم: " + poaNum);
        numLabel.getStyleClass().add("cp-poa-title");

        String poaType = poa.getPoaType() != null ? poa.getPoaType() : "غير محدد";
        Label typeLabel = new Label("النوع: " + poaType);
        typeLabel.getStyleClass().add("cp-poa-subtitle");

        String auth = poa.getIssuingAuthority() != null ? poa.getIssuingAuthority() : "—";
        String issueDate = poa.getIssueDate() != null ? DATE_FORMATTER.format(poa.getIssueDate()) : "—";
        Label authLabel = new Label("جهة الإصدار: " + auth + "  ·  تاريخ الإصدار: " + issueDate);
        authLabel.getStyleClass().add("cp-poa-subtitle");

        // Lawyer name from POA
        String lawyerName = poa.getLawyerName() != null ? poa.getLawyerName() : "—";
        Label lawyerLabel = new Label("⚖️ المحامي الوكيل: " + lawyerName);
        lawyerLabel.getStyleClass().add("cp-poa-subtitle");

        // Expiry row with status badge
        HBox expiryRow = new HBox(10);
        expiryRow.setAlignment(Pos.CENTER_RIGHT);
        expiryRow.setPadding(new Insets(6, 0, 0, 0));

        // Status badge
        Label statusBadge = new Label();
        statusBadge.getStyleClass().add("cp-poa-status-badge");

        // Only an expired POA also marks the whole card with the expired class; an expiring one
        // styles the badge alone.
        if (expired) {
            statusBadge.setText("🔴 منتهٍ");
            statusBadge.getStyleClass().add("cp-poa-status-danger");
            card.getStyleClass().add("cp-poa-card-expired");
        } else if (expiringSoon) {
            statusBadge.setText("🟡 خلال " + daysLeft + " يوم");
            statusBadge.getStyleClass().add("cp-poa-status-warning");
        } else {
            statusBadge.setText("🟢 ساري");
            statusBadge.getStyleClass().add("cp-poa-status-ok");
        }

        // The date label comes before the badge in the row, and it is left out when no expiry date
        // is set.
        if (poa.getExpiryDate() != null) {
            Label expiryLabel = new Label("📅 " + DATE_FORMATTER.format(poa.getExpiryDate()));
            expiryLabel.getStyleClass().add("cp-poa-subtitle");
            expiryRow.getChildren().addAll(expiryLabel, statusBadge);
        } else {
            expiryRow.getChildren().add(statusBadge);
        }

        content.getChildren().addAll(numLabel, typeLabel, authLabel, lawyerLabel, expiryRow);
        // Child order sets the layout: accent strip, icon, then growing content.
        card.getChildren().addAll(accent, iconPane, content);

        return card;
    }

    // ── Companies Section ────────────────────────────
    private void fillCompaniesSection() {
        // Cleared before refill so repeated loads do not stack duplicate company cards.
        companiesContainer.getChildren().clear();

        List<Matter> companies;
        // Query failures are logged and end in their own placeholder, separate from having no
        // companies.
        try {
            companies = lawFirmDao.getCompaniesByClientId(clientId);
        } catch (SQLException e) {
            LOGGER.error("Failed to load companies for client {}", clientId, e);
            companiesContainer.getChildren().add(buildPlaceholderLabel("تعذر تحميل الشركات"));
            return;
        }

        // Null and empty results are both treated as no registered companies.
        if (companies == null || companies.isEmpty()) {
            companiesContainer.getChildren().add(buildPlaceholderLabel("لا توجد شركات مسجلة"));
            return;
        }

        for (Matter company : companies) {
            HBox row = buildCompanyCard(company);
            companiesContainer.getChildren().add(row);
        }
    }

    private HBox buildCompanyCard(Matter company) {
        // Company cards reuse the POA card style classes so both sections look the same.
        HBox card = new HBox(15);
        card.getStyleClass().add("cp-poa-card");

        VBox info = new VBox(5);
        HBox.setHgrow(info, Priority.ALWAYS);

        Label nameLabel = new Label("🏢 " + company.getDisplayName());
        nameLabel.getStyleClass().add("cp-poa-title");

        String typeStr = company.getMatterType() != null ? company.getMatterType() : "—";
        Label typeLabel = new Label("النوع: " + typeStr);
        typeLabel.getStyleClass().add("cp-poa-subtitle");

        String regStr = company.getCommercialRegisterNumber() != null ? company.getCommercialRegisterNumber() : "—";
        Label regLabel = new Label("السجل التجاري: " + regStr);
        regLabel.getStyleClass().add("cp-poa-subtitle");

        String activityStr = company.getMainActivity() != null ? company.getMainActivity() : "—";
        Label activityLabel = new Label("النشاط: " + activityStr);
        activityLabel.getStyleClass().add("cp-poa-subtitle");

        info.getChildren().addAll(nameLabel, typeLabel, regLabel, activityLabel);

        // Status column with colored badge + action button
        VBox statusBox = new VBox(4);
        statusBox.setAlignment(Pos.CENTER);
        statusBox.setMinWidth(120);

        // Derive status from closedDate (expiry date) + registerStatus
        if (company.getClosedDate() != null) {
            // When a closed date exists it is treated as the registry expiry and controls the
            // status alone, with the same thresholds as POAs: negative is expired, under 30 days
            // shows the day count, otherwise valid.
            LocalDate expiry = company.getClosedDate();
            long days = ChronoUnit.DAYS.between(LocalDate.now(), expiry);
            if (days < 0) {
                Label st = new Label("السجل: منتهٍ");
                st.getStyleClass().add("cp-expiry-danger");
                statusBox.getChildren().add(st);
            } else if (days < 30) {
                Label st = new Label("السجل: " + days + " يوم");
                st.getStyleClass().add("cp-expiry-warning");
                statusBox.getChildren().add(st);
            } else {
                Label st = new Label("✓ مستندات سارية");
                st.getStyleClass().add("cp-expiry-ok");
                st.setStyle("-fx-font-size: 12px;");
                statusBox.getChildren().add(st);
            }
        } else {
            // No expiry date — show status from Matter fields
            String commStatus = company.getRegisterStatus();
            // With no closed date, the status comes from the register status text; the
            // formation and financial-details flags are checked only after all known status
            // strings fail to match.
            Label st = new Label();
            if ("قيد الاستخراج".equals(commStatus)) {
                st.setText("قيد الاستخراج");
                st.setStyle("-fx-background-color: -status-info-bg; -fx-text-fill: -status-info-strong; -fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; -fx-background-radius: 10; -fx-border-color: -status-info-strong; -fx-border-width: 0.5; -fx-border-radius: 10;");
            } else if ("منتهي".equals(commStatus)) {
                st.setText("منتهي");
                st.getStyleClass().add("cp-expiry-danger");
            } else if ("قيد التجديد".equals(commStatus)) {
                st.setText("قيد التجديد");
                st.getStyleClass().add("cp-expiry-warning");
            } else if ("ساري".equals(commStatus) || "نشط".equals(commStatus)) {
                st.setText("ساري");
                st.getStyleClass().add("cp-expiry-ok");
            } else if (company.isCompanyFormation() || company.hasFinancialDetails()) {
                st.setText("شركة مؤسسة");
                st.setStyle("-fx-background-color: -secondary-light; -fx-text-fill: -secondary-color; -fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; -fx-background-radius: 10; -fx-border-color: -secondary-color; -fx-border-width: 0.5; -fx-border-radius: 10;");
            } else {
                // Unknown non-empty status text is shown as it is; only null or empty gets the
                // no-register label.
                st.setText(commStatus != null && !commStatus.isEmpty() ? commStatus : "بدون سجل تجاري");
                st.setStyle("-fx-background-color: #f1f5f9; -fx-text-fill: #64748b; -fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; -fx-background-radius: 10;");
            }
            statusBox.getChildren().add(st);
        }

        // Add "إصدار/استكمال سجل" button for established companies whose registry isn't active yet
        boolean needsRegistry = company.isCompanyFormation() || company.hasFinancialDetails();
        // Already has registry info if status explicitly says a valid commercial state
        String existingCommStatus = company.getRegisterStatus();
        // Either of the two active status values counts as a register already in place and hides
        // the issue button.
        boolean registryAlreadyGiven = "ساري".equals(existingCommStatus) || "نشط".equals(existingCommStatus);
        // The button depends on the formation or financial-details flags and the active status
        // only; a closed date does not change this test.
        if (needsRegistry && !registryAlreadyGiven) {
            Button issueBtn = new Button("إصدار/استكمال سجل");
            issueBtn.setStyle("-fx-background-color: -status-info-bg; -fx-text-fill: -status-info-strong; -fx-font-size: 11px; -fx-font-weight: bold; -fx-padding: 3 8; -fx-border-color: -status-info-strong; -fx-border-width: 0.8; -fx-border-radius: 4; -fx-background-radius: 4; -fx-cursor: hand;");
            issueBtn.setOnAction(e -> openCompanyEditor(company));
            statusBox.getChildren().add(issueBtn);
        }

        card.getChildren().addAll(info, statusBox);
        VBox.setMargin(card, new Insets(0, 0, 4, 0));
        return card;
    }

    private void openCompanyEditor(Matter company) {
        // Only the FXML load can throw a checked exception here; a failed client lookup is handled
        // separately and does not stop navigation.
        try {
            SessionManager sm = SessionManager.getInstance();
            LawsuitBuilder builder = sm.getBuilder();
            // A session is started when no builder exists, so the editor always finds a builder.
            if (builder == null) {
                sm.startSession();
                builder = sm.getBuilder();
            }

            // Populate builder with client for context
            if (client != null) {
                // The loaded profile client wins; the company's own client id is used only when
                // this page has no client.
                builder.withPlaintiff(client);
            } else if (company.getClientId() > 0) {
                try {
                    Client loadedClient = lawFirmDao.getClientById(company.getClientId());
                    if (loadedClient != null) builder.withPlaintiff(loadedClient);
                } catch (SQLException ex) {
                    LOGGER.warn("Could not load client for company", ex);
                }
            }

            // Pass existing company ID for edit-mode
            sm.putData("editCompanyId", company.getId());
            // The company id and origin are passed through shared session data, because the editor
            // is built by FXMLLoader and gets no constructor arguments.
            sm.putData("navigationOrigin", "ClientProfileController");

            // Remember the client ID to return to after completion
            if (clientId > 0) {
                // Stored only for a positive id, so initialize reopens this client on return
                // instead of reading a stale or zero value.
                sm.putData("currentClientId", clientId);
            }

            // Navigate
            Stage stage = (Stage) backButton.getScene().getWindow();
            // Navigation replaces the scene of the current window, so this profile is discarded
            // rather than kept underneath.
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/add-commercial-register.fxml"));
            Parent root = loader.load();
            javafx.scene.Scene scene = new javafx.scene.Scene(root);
            scene.getStylesheets().add(org.kordamp.bootstrapfx.BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyThemeToScene(scene);
            // BootstrapFX and the theme are applied before the scene is shown, matching how the
            // lawsuit modal is built.
            stage.setScene(scene);
            stage.show();

            LOGGER.info("Navigated to AddCommercialRegisterController from ClientProfile for company: {}", company.getId());
        } catch (java.io.IOException e) {
            LOGGER.error("Failed to open commercial register screen from profile", e);
            Dialogs.showUnexpectedError(e);
        }
    }

    // ── Upcoming Sessions ────────────────────────────
    private void fillUpcomingSessions(List<Lawsuit> lawsuits) {
        // Cleared first so a reload replaces the timeline instead of adding to it.
        upcomingSessionsContainer.getChildren().clear();

        // Collect all upcoming sessions across all lawsuits
        LocalDate today = LocalDate.now();
        List<JudicialSession> upcoming = new ArrayList<>();
        for (Lawsuit lw : lawsuits) {
            if (lw.getSessions() != null) {
                for (JudicialSession s : lw.getSessions()) {
                    // Sessions on today's date are included, and null-dated sessions are left out,
                    // which also keeps the date sort below free of null comparisons.
                    if (s.getSessionDate() != null && !s.getSessionDate().isBefore(today)) {
                        upcoming.add(s);
                    }
                }
            }
        }

        // Sort by date ascending
        upcoming.sort(Comparator.comparing(JudicialSession::getSessionDate));

        // The empty check comes after sorting, but only the empty list returns early.
        if (upcoming.isEmpty()) {
            upcomingSessionsContainer.getChildren().add(buildPlaceholderLabel("لا توجد جلسات قادمة"));
            return;
        }

        // Show at most 15 sessions
        int limit = Math.min(upcoming.size(), 15);
        // Only the 15 soonest are shown: 20 upcoming sessions render the first 15 by date.
        for (int i = 0; i < limit; i++) {
            JudicialSession s = upcoming.get(i);
            HBox row = buildSessionRow(s);
            upcomingSessionsContainer.getChildren().add(row);
        }
    }

    private HBox buildSessionRow(JudicialSession session) {
        // Row layout: a fixed 60-pixel date box, court and decision details that take the spare
        // width, and an 80-pixel countdown badge.
        HBox row = new HBox(12);
        row.getStyleClass().add("cp-session-row");
        row.setAlignment(Pos.CENTER_RIGHT);

        // Date box
        VBox dateBox = new VBox(2);
        dateBox.setAlignment(Pos.CENTER);
        dateBox.setMinWidth(60);
        dateBox.setMaxWidth(60);
        // The session date is used without a null check, which works only because
        // fillUpcomingSessions leaves out null-dated sessions.
        Label dayLabel = new Label(String.valueOf(session.getSessionDate().getDayOfMonth()));
        dayLabel.getStyleClass().add("cp-session-day");
        String arabicMonths[] = {"يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
                "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};
        // Month values are 1 to 12, so the minus one gives the array index: March, with value 3,
        // reads index 2.
        Label monthLabel = new Label(arabicMonths[session.getSessionDate().getMonthValue() - 1]);
        monthLabel.getStyleClass().add("cp-session-month");
        dateBox.getChildren().addAll(dayLabel, monthLabel);

        // Detail
        VBox detail = new VBox(4);
        HBox.setHgrow(detail, Priority.ALWAYS);

        // The court name comes from the map filled during loading, not from the session, with the
        // unknown-court label as fallback.
        String court = sessionCourtNames.getOrDefault(session.getId(), "محكمة غير محددة");
        Label courtLabel = new Label(court);
        courtLabel.getStyleClass().add("cp-session-court");

        Label decisionLabel = new Label(session.getDecision() != null ? session.getDecision() : "—");
        decisionLabel.getStyleClass().add("cp-session-detail");
        decisionLabel.setWrapText(true);

        detail.getChildren().addAll(courtLabel, decisionLabel);

        // Remaining time badge
        VBox badgeBox = new VBox();
        badgeBox.setAlignment(Pos.CENTER);
        badgeBox.setMinWidth(80);

        // Measured from today's date, so the value is 0 or more for every session that passed the
        // upcoming filter.
        long daysUntil = ChronoUnit.DAYS.between(LocalDate.now(), session.getSessionDate());
        Label badge = new Label();
        // Today is shown in the danger colour, tomorrow in the warning colour, and any later day
        // as a plain day count, such as "5" followed by the day word.
        if (daysUntil == 0) {
            badge.setText("اليوم");
            badge.setStyle("-fx-text-fill: -status-danger; -fx-font-weight: bold; -fx-font-size: 13px;");
        } else if (daysUntil == 1) {
            badge.setText("غداً");
            badge.setStyle("-fx-text-fill: -status-warning; -fx-font-weight: bold; -fx-font-size: 13px;");
        } else {
            badge.setText(daysUntil + " يوم");
            badge.setStyle("-fx-text-fill: -text-secondary; -fx-font-size: 13px;");
        }
        badgeBox.getChildren().add(badge);

        row.getChildren().addAll(dateBox, detail, badgeBox);
        VBox.setMargin(row, new Insets(0, 0, 2, 0));
        return row;
    }

    // ── Financial Summary ────────────────────────────
    private void fillFinancialSummary() {
        // Cleared first because this method also adds its own title label.
        financialSummaryContainer.getChildren().clear();

        Label title = new Label("الملخص المالي عبر جميع القضايا");
        title.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: -text-primary; -fx-padding: 0 0 15 0;");
        financialSummaryContainer.getChildren().add(title);

        // All three amounts come from the client object, not from the lawsuit list, even though
        // the title speaks of all lawsuits.
        double totalFees = client.getTotalFees();
        double paidFees = client.getPaidFees();
        double remaining = client.getRemainingFees();

        financialSummaryContainer.getChildren().add(
                buildFinanceRow("إجمالي الأتعاب", totalFees, "-text-primary", false));
        financialSummaryContainer.getChildren().add(
                buildFinanceRow("إجمالي المدفوعات", paidFees, "-status-success-strong", false));
        // As in the statistics card, the outstanding amount is shown as an absolute value with a
        // colour from its sign, and it is the only highlighted row.
        financialSummaryContainer.getChildren().add(
                buildFinanceRow("الرصيد المستحق", Math.abs(remaining),
                        remaining > 0 ? "-status-danger-strong" : "-status-success-strong", true));
    }

    private HBox buildFinanceRow(String label, double amount, String color, boolean highlight) {
        // The row style class gives the shared look, and inline styles add the per-row colour and
        // size.
        HBox row = new HBox();
        row.getStyleClass().add("cp-finance-row");
        row.setAlignment(Pos.CENTER_RIGHT);

        Label titleLabel = new Label(label);
        titleLabel.getStyleClass().add("cp-finance-title");
        if (highlight) {
            titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 15px;");
        }
        // The growing title pushes the amount to the far end of the row.
        HBox.setHgrow(titleLabel, Priority.ALWAYS);

        // The amount is rounded to whole units, half up, with grouping: 1234.6 becomes "1,235",
        // followed by the currency suffix.
        Label amountLabel = new Label(String.format("%,.0f د.إ", amount));
        amountLabel.setStyle("-fx-text-fill: " + color + "; -fx-font-weight: bold; -fx-font-size: "
                + (highlight ? "16px" : "15px") + ";");

        row.getChildren().addAll(titleLabel, amountLabel);
        return row;
    }

    // ── Attachments Section ────────────────────────
    private void fillAttachments() {
        // Cleared first so a reload does not show two attachment sections.
        attachmentComponentHost.getChildren().clear();
        // Without a saved client id there is nothing to attach files to, so the host is left
        // empty.
        if (client == null || client.getId() <= 0) return;
        try {
            // The section is built for the CLIENT owner type with this client's id and name; the
            // remaining arguments are passed as null and false.
            Node section = AttachmentSectionController.createSection(
                    "CLIENT", client.getId(), client.getName(), null, null, false);
            attachmentComponentHost.getChildren().add(section);
        } catch (Exception e) {
            // A failure here is logged and leaves the host empty, so the rest of the page still
            // shows.
            LOGGER.warn("Failed to render attachment section for client", e);
        }
    }

    // ═══════════════════════════════════════════════
    // Helpers
    // ═══════════════════════════════════════════════
    private Label buildPlaceholderLabel(String text) {
        // Unbounded max width lets the label fill its container, so the centred text sits in the
        // middle of the section.
        Label lbl = new Label(text);
        lbl.setStyle("-fx-text-fill: -text-muted; -fx-font-size: 14px; -fx-padding: 40; " +
                "-fx-alignment: center; -fx-max-width: infinity;");
        return lbl;
    }

    // ═══════════════════════════════════════════════
    // Hero Action Handlers
    // ═══════════════════════════════════════════════

    @FXML
    private void goBack() {
        try {
            // Back closes this window instead of navigating, so the profile is expected to be open
            // in its own stage.
            Stage stage = (Stage) backButton.getScene().getWindow();
            stage.close();
        } catch (Exception e) {
            LOGGER.error("Failed to close client profile window", e);
        }
    }

    /**
     * Editing is not available here; the button only shows an info message.
     */
    private void showEditNotice() {
        Dialogs.showInfo("قريباً", "سيتم تفعيل تعديل بيانات الموكل قريباً");
    }

    private void openClientFolder() {
        // Returns true when a folder was opened and false when neither folder exists or the
        // desktop API is missing; a false result shows a warning.
        BackgroundTask.<Boolean>of(() -> {
            try {
                // The client's own folder is tried first, and only when its path is non-empty and
                // exists on disk.
                if (client.getAttachmentsFolder() != null && !client.getAttachmentsFolder().isEmpty()) {
                    Path folderPath = Paths.get(client.getAttachmentsFolder());
                    if (Files.exists(folderPath) && Desktop.isDesktopSupported()) {
                        Desktop.getDesktop().open(folderPath.toFile());
                        return true;
                    }
                }
                // Fallback: open clients base folder
                Path baseDir = AppPaths.clientsDir;
                // Fallback: the shared clients folder is opened when the client folder cannot be
                // used.
                if (Files.exists(baseDir) && Desktop.isDesktopSupported()) {
                    Desktop.getDesktop().open(baseDir.toFile());
                    return true;
                }
                return false;
            } catch (Exception e) {
                // Checked failures, such as an IOException from Desktop.open, are wrapped so they
                // reach the onError handler and its error dialog.
                throw new RuntimeException(e);
            }
        })
        .setName("فتح مجلد الموكل")
        .onSuccess(ok -> {
            // Boolean.FALSE.equals means a null result does not show the warning.
            if (Boolean.FALSE.equals(ok)) {
                Dialogs.showWarning("تنبيه", "مجلد الموكل غير موجود");
            }
        })
        .onError(Dialogs::showUnexpectedError)
        .run();
    }

    // ═══════════════════════════════════════════════
    // Navigation — open lawsuit details modal
    // ═══════════════════════════════════════════════

    private void openLawsuitDetails(int lawsuitId) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent root = loader.load();

            // Pass lawsuit ID to the details controller
            Object controller = loader.getController();
            // The details controller is used without a compile-time type and loadLawsuitDetails is
            // called by reflection, so renaming or changing that method's signature only logs a
            // warning and opens an empty view.
            if (controller != null) {
                // Call loadLawsuitDetails(int) reflectively if the controller provides it
                try {
                    // The method is looked up with a primitive int parameter, so a method taking
                    // Integer would not be found.
                    controller.getClass().getMethod("loadLawsuitDetails", int.class)
                            .invoke(controller, lawsuitId);
                } catch (Exception e) {
                    LOGGER.warn("Could not call loadLawsuitDetails", e);
                }
            }

            // The stylesheets are added before the stage is shown, matching the theming used in
            // openCompanyEditor.
            Scene scene = new Scene(root);
            scene.getStylesheets().add(org.kordamp.bootstrapfx.BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyThemeToScene(scene);

            Stage stage = new Stage();
            // Application-modal with this window as owner blocks input to every other window until
            // the details view is closed.
            stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            stage.initOwner(backButton.getScene().getWindow());
            stage.setScene(scene);
            stage.setTitle("تفاصيل القضية #" + lawsuitId);
            StageLayout.maximize(stage);
            stage.show();
        } catch (IOException e) {
            Dialogs.showUnexpectedError(e);
        }
    }
}
