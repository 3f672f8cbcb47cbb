/*
 * Loads every company record once on a background task and filters it in memory by search text,
 * type and client. The filtered list is paged 15 rows at a time into an observable list bound to
 * the ListView. Selecting a row fills the detail pane from Matter fields and, for formation
 * records, from the partner rows. The controller keeps shared state in allCompanies (the source),
 * filteredCompanies (after filtering), visibleCompanies (the current page), currentPage and
 * selectedCompany. The edit and complete-register paths put the company id and the navigation
 * origin into SessionManager, then replace the window's scene with another FXML view.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Client;
import com.example.demo.model.CompanyPartner;
import com.example.demo.model.Matter;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for Companies List View
 * Displays registered companies with filters, pagination, and detail view
 */
public class CompaniesListViewController {

    private static final Logger log = LoggerFactory.getLogger(CompaniesListViewController.class);

    @FXML private BorderPane rootPane;
    @FXML private Label totalCountLabel;
    @FXML private Button backButton;
    @FXML private Button clearFiltersButton;

    // Filter controls
    @FXML private TextField searchField;
    /**
     * Holds plain strings that applyFilters compares exactly against getMatterType(), except the
     * first entry, which means no type filter.
     */
    @FXML private ComboBox<String> typeFilterCombo;
    /**
     * Its first item is null, which stands for no client filter; both cell renderers show null as
     * the all-clients text.
     */
    @FXML private ComboBox<Client> clientFilterCombo;

    // List view
    @FXML private ListView<Matter> companiesListView;
    /**
     * Visible only while loadCompanies is waiting for its background result.
     */
    @FXML private ProgressIndicator loadingIndicator;
    @FXML private Button prevPageButton;
    @FXML private Button nextPageButton;
    @FXML private Label pageInfoLabel;

    // Detail pane
    @FXML private VBox placeholderPane;
    /**
     * This pane and placeholderPane are switched together, so that only one of them is visible and
     * managed at a time.
     */
    @FXML private VBox companyDetailsPane;
    @FXML private Label companyNameLabel;
    @FXML private Label companyTypeLabel;
    @FXML private Label clientNameLabel;
    /**
     * The register labels are filled in showCompanyDetails; the issuer text comes from the
     * matter's registerIssuer field.
     */
    @FXML private Label registerNumberLabel;
    @FXML private Label registerStatusLabel;
    @FXML private Label registerIssueDateLabel;
    @FXML private Label registerExpiryDateLabel;
    @FXML private Label registerIssuerLabel;

    /**
     * The activity, headquarters and legal form labels read the mainActivity, headquarters and
     * legalForm fields, in that order.
     */
    @FXML private Label mainActivityLabel;
    @FXML private Label headquartersLabel;
    @FXML private Label capitalLabel;
    @FXML private Label legalFormLabel;

    /**
     * The tax and chamber labels take their values from the taxFileNumber, taxCardNumber,
     * taxCardIssueDate, lastHearingDate, taxOffice, chamberMembershipNumber, chamberName and
     * judgmentDate fields of the same Matter.
     */
    @FXML private Label taxFileNumberLabel;
    @FXML private Label taxCardNumberLabel;
    @FXML private Label taxCardIssueDateLabel;
    @FXML private Label taxCardExpiryDateLabel;
    @FXML private Label taxOfficeLabel;
    @FXML private Label chamberMembershipLabel;
    @FXML private Label chamberNameLabel;
    @FXML private Label chamberExpiryLabel;

    @FXML private Label notesLabel;
    /**
     * Written only by loadPartners, which clears it when the partner query fails.
     */
    @FXML private Label partnersCountLabel;
    @FXML private VBox partnersSection;
    @FXML private VBox partnersContainer;

    @FXML private Button editButton;
    @FXML private Button deleteButton;
    @FXML private Button openFolderButton;
    /**
     * Not declared in FXML: it is created lazily on the first incomplete record and then reused
     * for every later selection.
     */
    private Button completeRegisterButton;

    /**
     * Assigned in initialize before any other setup, because setupFilters already queries clients
     * through it.
     */
    private DataAccess dataAccess;

    /**
     * Replaced as a whole on every successful load; applyFilters always rebuilds from this list,
     * never from the previous filtered result.
     */
    private List<Matter> allCompanies = new ArrayList<>();
    /**
     * Keeps the source order, and pagination indexes into it directly.
     */
    private List<Matter> filteredCompanies = new ArrayList<>();
    /**
     * The ListView's backing list, which holds just the current page; refreshPage clears and
     * refills it.
     */
    private ObservableList<Matter> visibleCompanies = FXCollections.observableArrayList();
    /**
     * The last non-null selection. It is not reset when the list selection goes null, so the edit,
     * delete and folder buttons act on it.
     */
    private Matter selectedCompany;

    /**
     * With 31 filtered records, ceil(31 / 15) gives 3 pages and the last page holds a single row.
     */
    private static final int PAGE_SIZE = 15;
    /**
     * One-based. It is reset to 1 after each load and each filter change, so it never points past
     * the new page count.
     */
    private int currentPage = 1;
    /**
     * Shared by formatDate and CompanyCell, so the list rows and the detail pane show the same
     * date format.
     */
    private DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /**
     * The calls below run in order: filters first, then list wiring and handlers, then the
     * asynchronous data load.
     */
    @FXML
    public void initialize() {
        log.info("Initializing CompaniesListViewController");

        // Data access object
        dataAccess = new DatabaseFacade();

        // Filled before bindActions registers the combo handlers, so setting the default value
        // here does not start a filter pass on the empty list.
        setupFilters();
        setupListView();
        bindActions();
        // Runs last; by the time its success handler runs, the list binding and buttons are
        // already in place.
        loadCompanies();
    }

    private void setupFilters() {
        // Setup type filter
        typeFilterCombo.getItems().addAll("الكل", "تأسيس شركة", "سجل تجاري");
        typeFilterCombo.setValue("الكل");

        // Load clients for filter
        try {
            // If this query throws, nothing is added, so the combo has no items at all and shows
            // only its prompt text.
            List<Client> clients = dataAccess.getAllClients();
            // null is the no-client choice that applyFilters skips.
            clientFilterCombo.getItems().add(null); // Add "All" option
            clientFilterCombo.getItems().addAll(clients);
            clientFilterCombo.setPromptText("جميع الموكلين");
            // The cell factory draws the dropdown rows and the button cell draws the closed combo;
            // both are needed so that null never shows as blank.
            clientFilterCombo.setCellFactory(lv -> new ListCell<>() {
                @Override
                protected void updateItem(Client client, boolean empty) {
                    super.updateItem(client, empty);
                    if (empty) {
                        setText(null);
                    } else {
                        setText(client == null ? "جميع الموكلين" : client.getName());
                    }
                }
            });
            clientFilterCombo.setButtonCell(new ListCell<>() {
                @Override
                protected void updateItem(Client client, boolean empty) {
                    super.updateItem(client, empty);
                    if (empty) {
                        setText(null);
                    } else {
                        setText(client == null ? "جميع الموكلين" : client.getName());
                    }
                }
            });
        } catch (SQLException e) {
            log.error("Error loading clients for filter", e);
        }
    }

    private void setupListView() {
        companiesListView.setItems(visibleCompanies);

        // Cells are recycled as the list scrolls, so CompanyCell must reset every label on each
        // update.
        companiesListView.setCellFactory(lv -> new CompanyCell());

        // newVal becomes null whenever refreshPage clears visibleCompanies; that case is ignored,
        // so the details stay until showPlaceholder runs.
        companiesListView.getSelectionModel().selectedItemProperty().addListener(
                (obs, oldVal, newVal) -> {
                    if (newVal != null) {
                        selectedCompany = newVal;
                        showCompanyDetails(newVal);
                    }
                });
    }

    private void bindActions() {
        backButton.setOnAction(e -> handleBack());
        clearFiltersButton.setOnAction(e -> clearFilters());

        // These handlers read selectedCompany when clicked, not when bound, so they always act on
        // the current selection.
        editButton.setOnAction(e -> editCompany(selectedCompany));
        deleteButton.setOnAction(e -> confirmDelete(selectedCompany));
        openFolderButton.setOnAction(e -> openAttachmentsFolder());

        // Filter listeners
        searchField.textProperty().addListener((obs, old, newVal) -> applyFilters());
        // The type and client combos fire on value change, and the search field fires on every
        // keystroke; each runs a full filter pass.
        typeFilterCombo.setOnAction(e -> applyFilters());
        clientFilterCombo.setOnAction(e -> applyFilters());

        // Pagination
        prevPageButton.setOnAction(e -> {
            // Stops at page 1, although refreshPage also disables this button there.
            if (currentPage > 1) {
                currentPage--;
                refreshPage();
            }
        });
        nextPageButton.setOnAction(e -> {
            // Uses the same ceiling division as refreshPage. For example, 15 records give 1 page
            // and 16 give 2, so next works only while currentPage < totalPages.
            int totalPages = (int) Math.ceil((double) filteredCompanies.size() / PAGE_SIZE);
            if (currentPage < totalPages) {
                currentPage++;
                refreshPage();
            }
        });
    }

    /**
     * The DAO call runs off the UI thread; the success and error handlers update controls and
     * clear the loading indicator.
     */
    private void loadCompanies() {
        loadingIndicator.setVisible(true);

        // The checked SQLException is rethrown unchecked, and the onError branch below logs it and
        // alerts the user.
        BackgroundTask.<List<Matter>>of(() -> {
            try {
                return dataAccess.getAllCompanies();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        })
        .setName("تحميل الشركات")
        .onSuccess(companies -> {
            // filteredCompanies starts as a full copy, then the current filter controls are run
            // again over the loaded records.
            allCompanies = companies;
            filteredCompanies = new ArrayList<>(allCompanies);
            // Shows the size of the whole list, not of the filtered list.
            totalCountLabel.setText("إجمالي: " + allCompanies.size());
            currentPage = 1;
            applyFilters();
            loadingIndicator.setVisible(false);
            log.info("Loaded {} companies", allCompanies.size());
        })
        .onError(e -> {
            loadingIndicator.setVisible(false);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء تحميل البيانات");
            log.error("Error loading companies", e);
        })
        .run();
    }

    /**
     * A record is kept only if it passes all three tests. For example, search "ab" with a client
     * selected keeps only that client's records whose title or registry number contains "ab".
     */
    private void applyFilters() {
        // The text is lowercased and trimmed, so input made only of spaces counts as no search.
        String searchText = searchField.getText().toLowerCase().trim();
        String selectedType = typeFilterCombo.getValue();
        Client selectedClient = clientFilterCombo.getValue();

        filteredCompanies = allCompanies.stream()
            .filter(m -> {
                // Search filter
                if (!searchText.isEmpty()) {
                    // A null title or registry number becomes "", which never contains a non-empty
                    // search text.
                    String title = m.getTitle() != null ? m.getTitle().toLowerCase() : "";
                    String registryNum = m.getCommercialRegisterNumber() != null ? m.getCommercialRegisterNumber().toLowerCase() : "";
                    if (!title.contains(searchText) && !registryNum.contains(searchText)) {
                        return false;
                    }
                }

                // Type filter
                if (selectedType != null && !"الكل".equals(selectedType)) {
                    // An exact, case-sensitive match against the matter type string.
                    if (!selectedType.equals(m.getMatterType())) {
                        return false;
                    }
                }

                // Client filter
                if (selectedClient != null) {
                    // Clients are matched by id, not by object, so the combo's Client objects need
                    // not be the ones inside the records.
                    if (m.getClientId() != selectedClient.getId()) {
                        return false;
                    }
                }

                return true;
            })
            .collect(Collectors.toList());

        // A narrower result may have fewer pages than the old currentPage, so the list restarts at
        // page 1.
        currentPage = 1;
        refreshPage();
    }

    private void clearFilters() {
        searchField.clear();
        typeFilterCombo.setValue("الكل");
        clientFilterCombo.setValue(null);
        applyFilters();
    }

    /**
     * Slices filteredCompanies into visibleCompanies. For example, with 31 records on page 3,
     * start is 30 and end is min(45, 31) = 31, so one row is shown and next is disabled.
     */
    private void refreshPage() {
        visibleCompanies.clear();

        // With no matches, the page shows 0 of 0, both buttons are disabled and the detail pane
        // gives way to the placeholder.
        if (filteredCompanies.isEmpty()) {
            pageInfoLabel.setText("صفحة 0 من 0");
            prevPageButton.setDisable(true);
            nextPageButton.setDisable(true);
            showPlaceholder();
            return;
        }

        int totalPages = (int) Math.ceil((double) filteredCompanies.size() / PAGE_SIZE);
        int start = (currentPage - 1) * PAGE_SIZE;
        int end = Math.min(start + PAGE_SIZE, filteredCompanies.size());

        for (int i = start; i < end; i++) {
            visibleCompanies.add(filteredCompanies.get(i));
        }

        pageInfoLabel.setText("صفحة " + currentPage + " من " + totalPages);
        prevPageButton.setDisable(currentPage <= 1);
        nextPageButton.setDisable(currentPage >= totalPages);
    }

    /**
     * Runs synchronously from the selection listener, including the client and partner queries. It
     * decides the status text, the badge style and whether the complete-register button shows.
     */
    private void showCompanyDetails(Matter company) {
        // setManaged(false) takes the pane out of layout as well as hiding it, so the detail pane
        // gets the space.
        placeholderPane.setVisible(false);
        placeholderPane.setManaged(false);
        companyDetailsPane.setVisible(true);
        companyDetailsPane.setManaged(true);

        // Header
        companyNameLabel.setText(company.getDisplayName());
        companyTypeLabel.setText(company.getMatterType());

        // Style the type label
        if (company.isCompanyFormation()) {
            companyTypeLabel.setStyle("-fx-background-color: #e8f5e9; -fx-text-fill: #28a745; -fx-padding: 3 10; -fx-background-radius: 5;");
        } else {
            companyTypeLabel.setStyle("-fx-background-color: #e3f2fd; -fx-text-fill: #17a2b8; -fx-padding: 3 10; -fx-background-radius: 5;");
        }

        // Client
        try {
            // A missing client and a query error both give the same unspecified text.
            Client client = dataAccess.getClientById(company.getClientId());
            clientNameLabel.setText("الموكل: " + (client != null ? client.getName() : "غير محدد"));
        } catch (SQLException e) {
            clientNameLabel.setText("الموكل: غير محدد");
        }

        // Register info
        registerNumberLabel.setText("رقم السجل: " + valueOrDash(company.getCommercialRegisterNumber()));

        // Register status is stored in registerStatus
        String registerStatus = company.getRegisterStatus();
        // An empty or blank status falls back to the institution value when the record is a
        // formation or has financial details, and to the unspecified value otherwise.
        if (registerStatus == null || registerStatus.trim().isEmpty()) {
            // Fall back to matter type and financial details
            if (company.isCompanyFormation() || company.hasFinancialDetails()) {
                registerStatus = "مؤسسة";  // Default for existing institutions without explicit status
            } else {
                registerStatus = "غير محدد";
            }
        }

        // The chosen status also picks the badge colour below; any value not matched there gets
        // the grey style.
        registerStatusLabel.setText("الحالة: " + registerStatus);

        // Style the status label based on value
        if ("قيد الاستخراج".equals(registerStatus)) {
            // Blue badge for "قيد الاستخراج"
            registerStatusLabel.setStyle("-fx-background-color: #e0f2fe; -fx-text-fill: #0284c7; -fx-padding: 3 10; -fx-background-radius: 10; -fx-font-weight: bold; -fx-border-color: #0284c7; -fx-border-width: 0.5; -fx-border-radius: 10;");
        } else if ("ساري".equals(registerStatus) || "نشط".equals(registerStatus)) {
            // Green badge for "ساري"
            registerStatusLabel.setStyle("-fx-background-color: #e8f5e9; -fx-text-fill: #28a745; -fx-padding: 3 10; -fx-background-radius: 10; -fx-font-weight: bold; -fx-border-color: #28a745; -fx-border-width: 0.5; -fx-border-radius: 10;");
        } else if ("منتهي".equals(registerStatus)) {
            // Red badge for "منتهي"
            registerStatusLabel.setStyle("-fx-background-color: #ffebee; -fx-text-fill: #dc3545; -fx-padding: 3 10; -fx-background-radius: 10; -fx-font-weight: bold; -fx-border-color: #dc3545; -fx-border-width: 0.5; -fx-border-radius: 10;");
        } else if ("قيد التجديد".equals(registerStatus)) {
            // Orange badge for "قيد التجديد"
            registerStatusLabel.setStyle("-fx-background-color: #fff3e0; -fx-text-fill: #f57c00; -fx-padding: 3 10; -fx-background-radius: 10; -fx-font-weight: bold; -fx-border-color: #f57c00; -fx-border-width: 0.5; -fx-border-radius: 10;");
        } else if ("مؤسسة".equals(registerStatus)) {
            // Purple badge for "مؤسسة" (existing institutions)
            registerStatusLabel.setStyle("-fx-background-color: #ede9fe; -fx-text-fill: #7c3aed; -fx-padding: 3 10; -fx-background-radius: 10; -fx-font-weight: bold; -fx-border-color: #7c3aed; -fx-border-width: 0.5; -fx-border-radius: 10;");
        } else {
            // Default gray badge for unknown status
            registerStatusLabel.setStyle("-fx-background-color: #f1f5f9; -fx-text-fill: #64748b; -fx-padding: 3 10; -fx-background-radius: 10; -fx-font-weight: bold;");
        }

        // The issue and expiry dates are the opened and closed dates; formatDate shows "-" for
        // null.
        registerIssueDateLabel.setText("تاريخ الإصدار: " + formatDate(company.getRegisterIssueDate()));
        registerExpiryDateLabel.setText("تاريخ الانتهاء: " + formatDate(company.getClosedDate()));
        registerIssuerLabel.setText("جهة الإصدار: " + valueOrDash(company.getRegisterIssuer()));

        // Setup "Complete Register" button if status is incomplete
        boolean isIncomplete = (company.isCompanyFormation() || company.hasFinancialDetails()) &&
                               !"ساري".equals(company.getRegisterStatus()) &&
                               !"نشط".equals(company.getRegisterStatus());

        // Checks the raw register status, not the fallback above. So a formation record with a
        // blank status counts as incomplete, and one marked active does not.
        if (isIncomplete) {
            // Add "Complete Register" button to details pane if not already available
            if (completeRegisterButton == null) {
                // Built only once. Its handler reads selectedCompany when clicked, so the single
                // button serves every record it is shown for.
                completeRegisterButton = new Button("استكمال السجل");
                completeRegisterButton.setStyle("-fx-background-color: #e0f2fe; -fx-text-fill: #0284c7; -fx-font-weight: bold; " +
                                             "-fx-padding: 4 12; -fx-background-radius: 5; -fx-border-color: #0284c7; " +
                                             "-fx-border-width: 0.8; -fx-border-radius: 5; -fx-cursor: hand;");
                completeRegisterButton.setOnAction(e -> navigateToCompleteRegister(selectedCompany));
            }

            // Find the button container (HBox containing the edit button)
            if (editButton != null && editButton.getParent() instanceof HBox) {
                // The button is inserted only when the edit button sits directly in an HBox; in
                // any other layout it is never shown.
                HBox buttonContainer = (HBox) editButton.getParent();

                // Insert complete register button at the beginning
                if (!buttonContainer.getChildren().contains(completeRegisterButton)) {
                    // The contains check keeps the button from being added twice to the same
                    // parent, which JavaFX rejects as a duplicate child.
                    buttonContainer.getChildren().add(0, completeRegisterButton);
                }
                completeRegisterButton.setVisible(true);
                completeRegisterButton.setManaged(true);
            }
        } else {
            // Hide the complete register button if status is complete
            if (completeRegisterButton != null) {
                // Hidden and unmanaged but left in the container, so it can be shown again without
                // another insert.
                completeRegisterButton.setVisible(false);
                completeRegisterButton.setManaged(false);
            }
        }

        // Financial details
        mainActivityLabel.setText("النشاط الرئيسي: " + valueOrDash(company.getMainActivity()));
        headquartersLabel.setText("المقر: " + valueOrDash(company.getHeadquarters()));
        // Capital is shown only when the capital is positive. For example, 50000 with
        // currency "EGP" gives "50000 EGP"; zero or a negative amount gives "-".
        capitalLabel.setText("رأس المال: " + (company.getCapital() > 0
            ? company.getCapital() + " " + valueOrDash(company.getCurrency())
            : "-"));
        legalFormLabel.setText("الشكل القانوني: " + valueOrDash(company.getLegalForm()));

        // Tax & Chamber details
        taxFileNumberLabel.setText("رقم الملف الضريبي: " + valueOrDash(company.getTaxFileNumber()));
        taxCardNumberLabel.setText("رقم البطاقة الضريبية: " + valueOrDash(company.getTaxCardNumber()));
        taxCardIssueDateLabel.setText("تاريخ الإصدار: " + formatDate(company.getTaxCardIssueDate()));
        taxCardExpiryDateLabel.setText("تاريخ الانتهاء: " + formatDate(company.getLastHearingDate()));
        taxOfficeLabel.setText("المأمورية: " + valueOrDash(company.getTaxOffice()));

        chamberMembershipLabel.setText("رقم العضوية: " + valueOrDash(company.getChamberMembershipNumber()));
        chamberNameLabel.setText("اسم الغرفة: " + valueOrDash(company.getChamberName()));
        chamberExpiryLabel.setText("تاريخ الانتهاء: " + formatDate(company.getJudgmentDate()));

        // Notes
        notesLabel.setText(company.getNotes() != null && !company.getNotes().isEmpty()
            ? company.getNotes()
            : "لا توجد ملاحظات");

        // Partners section
        if (company.isCompanyFormation()) {
            // Partners are loaded only for formation records; for others the section is hidden and
            // its old rows are left in place.
            loadPartners(company);
            partnersSection.setVisible(true);
            partnersSection.setManaged(true);
        } else {
            partnersSection.setVisible(false);
            partnersSection.setManaged(false);
        }
    }

    private void loadPartners(Matter company) {
        // Clearing first stops rows from an earlier selection from building up.
        partnersContainer.getChildren().clear();

        try {
            List<CompanyPartner> partners = dataAccess.getPartnersByCompanyId(company.getId());
            // The count is written before the rows are built, so the label matches the list even
            // when it is empty.
            partnersCountLabel.setText("(" + partners.size() + ")");

            if (partners.isEmpty()) {
                Label emptyLabel = new Label("لا يوجد شركاء مسجلين");
                emptyLabel.setStyle("-fx-text-fill: #6c757d; -fx-font-size: 14px;");
                partnersContainer.getChildren().add(emptyLabel);
            } else {
                for (CompanyPartner partner : partners) {
                    HBox partnerRow = createPartnerRow(partner);
                    partnersContainer.getChildren().add(partnerRow);
                }
            }
        } catch (SQLException e) {
            // On a query error the container stays empty, the count label is cleared and the user
            // is told.
            log.error("Error loading partners", e);
            partnersCountLabel.setText("");
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء تحميل البيانات");
        }
    }

    private HBox createPartnerRow(CompanyPartner partner) {
        // Builds one card per partner: a percentage badge, then a name and type column that takes
        // the remaining width.
        HBox row = new HBox(15);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(10));
        row.setStyle("-fx-background-color: #f8f9fa; -fx-background-radius: 8; -fx-border-color: #e9ecef; -fx-border-radius: 8;");

        VBox infoBox = new VBox(3);
        infoBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(infoBox, Priority.ALWAYS);

        Label nameLabel = new Label(partner.getName());
        nameLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");

        // A null party type falls back to the default partner text.
        Label typeLabel = new Label(partner.getPartyType() != null ? partner.getPartyType() : "شريك");
        typeLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        infoBox.getChildren().addAll(nameLabel, typeLabel);

        // getPercentage() is joined straight onto "%", so a value of 25 shows as "25%".
        Label percentageLabel = new Label(partner.getPercentage() + "%");
        percentageLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #28a745; " +
                "-fx-background-color: #e8f5e9; -fx-padding: 5 12; -fx-background-radius: 5;");

        // The percentage is added first; infoBox has Hgrow ALWAYS, so it fills the rest of the
        // row.
        row.getChildren().addAll(percentageLabel, infoBox);
        return row;
    }

    /**
     * Hides the complete-register button as well, so it cannot act on a record that is no longer
     * on screen.
     */
    private void showPlaceholder() {
        // Hide the complete register button if visible
        if (completeRegisterButton != null) {
            completeRegisterButton.setVisible(false);
            completeRegisterButton.setManaged(false);
        }

        placeholderPane.setVisible(true);
        placeholderPane.setManaged(true);
        companyDetailsPane.setVisible(false);
        companyDetailsPane.setManaged(false);
    }

    /**
     * Null and empty both give "-"; a string of spaces is returned as it is.
     */
    private String valueOrDash(String value) {
        return (value != null && !value.isEmpty()) ? value : "-";
    }

    /**
     * Null gives "-"; any other date uses the shared yyyy/MM/dd pattern.
     */
    private String formatDate(LocalDate date) {
        return date != null ? date.format(dateFormatter) : "-";
    }

    /**
     * Unlike editCompany, this always opens the commercial register view, and it falls back to the
     * in-memory record if the reload finds nothing.
     */
    private void navigateToCompleteRegister(Matter company) {
        // The button handler passes selectedCompany, which is null until a row is chosen.
        if (company == null) return;

        try {
            // Reload company from database to ensure all data is loaded
            Matter freshCompany = dataAccess.getCompanyById(company.getId());
            // A null from the reload is replaced by the list's copy, so navigation still goes
            // ahead.
            if (freshCompany == null) {
                freshCompany = company;
            }

            final Matter finalCompany = freshCompany;

            // Initialize LawsuitBuilder session with the company data
            SessionManager session = SessionManager.getInstance();
            LawsuitBuilder builder = session.getBuilder();

            // Starts a session only when there is no builder, so an existing session's builder is
            // reused and added to.
            if (builder == null) {
                session.startSession();
                builder = session.getBuilder();
            }

            // Set plaintiff (client)
            try {
                Client client = dataAccess.getClientById(finalCompany.getClientId());
                if (client != null) {
                    // The plaintiff is set only when the client exists; a lookup error is logged
                    // and navigation continues.
                    builder.withPlaintiff(client);
                }
            } catch (SQLException e) {
                log.warn("Could not load client for company", e);
            }

            // Store company ID and navigation origin for use in the target controller
            session.putData("editCompanyId", finalCompany.getId());
            // The target controller reads these two keys. The origin is this class's simple name
            // as a literal string, so renaming the class leaves it unchanged.
            session.putData("navigationOrigin", "CompaniesListViewController");

            // Always navigate to commercial register view to complete the register
            String targetFxml = "add-commercial-register.fxml";

            // Replaces the scene of the same window, so this controller and its state are dropped
            // after the switch.
            Stage stage = (Stage) rootPane.getScene().getWindow();
            FXMLLoader loader = new FXMLLoader(getClass().getResource(targetFxml));
            Parent root = loader.load();

            stage.setScene(new Scene(root));
            stage.show();

            log.info("Navigated to complete commercial register for company: {}", finalCompany.getId());

        } catch (Exception e) {
            log.error("Error navigating to complete commercial register", e);
            // Any exception from reload, session or FXML loading ends up here, and its message is
            // appended to the alert text.
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ في الانتقال: " + e.getMessage());
        }
    }

    /**
     * Reloads the record; if it is missing, the user gets an alert and nothing else happens.
     * Otherwise it prepares the session as navigateToCompleteRegister does and picks the form by
     * record type.
     */
    private void editCompany(Matter company) {
        if (company == null) return;

        try {
            log.info("editCompany called for company ID: {}", company.getId());

            // Reload company from database to ensure all data is loaded
            Matter freshCompany = dataAccess.getCompanyById(company.getId());
            if (freshCompany == null) {
                showAlert(Alert.AlertType.ERROR, "خطأ", "لم يتم العثور على بيانات السجل");
                return;
            }

            // Initialize LawsuitBuilder session with the company data
            SessionManager session = SessionManager.getInstance();
            LawsuitBuilder builder = session.getBuilder();

            if (builder == null) {
                session.startSession();
                builder = session.getBuilder();
            }

            // Store plaintiff (client) in builder
            try {
                Client client = dataAccess.getClientById(freshCompany.getClientId());
                if (client != null) {
                    builder.withPlaintiff(client);
                }
            } catch (SQLException e) {
                log.warn("Could not load client for company", e);
            }

            // Store company ID and navigation origin for use in the target controller
            session.putData("editCompanyId", freshCompany.getId());
            session.putData("navigationOrigin", "CompaniesListViewController");

            // Formation records open the establishment form; every other type opens the commercial
            // register form.
            String targetFxml;
            if (freshCompany.isCompanyFormation()) {
                targetFxml = "add-company-establishment.fxml";
            } else {
                targetFxml = "add-commercial-register.fxml";
            }

            Stage stage = (Stage) rootPane.getScene().getWindow();
            FXMLLoader loader = new FXMLLoader(getClass().getResource(targetFxml));
            Parent root = loader.load();

            stage.setScene(new Scene(root));
            stage.show();

            log.info("Navigated to edit company: {}", company.getId());

        } catch (SQLException e) {
            // Covers the company reload only, because the nested client lookup catches its own
            // SQLException.
            log.error("Error loading company data", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء تحميل البيانات");
        } catch (IOException e) {
            log.error("Error navigating to edit view", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ في التنقل");
        }
    }

    /**
     * Deletes only after the user confirms, then reloads the list and returns the detail pane to
     * the placeholder.
     */
    private void confirmDelete(Matter company) {
        if (company == null) return;

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد الحذف");
        confirm.setHeaderText("هل تريد حذف هذا السجل؟");
        confirm.setContentText(company.getDisplayName());

        // Only OK deletes; cancelling or closing the dialog does nothing.
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                try {
                    // The delete is synchronous, but loadCompanies finishes later, so
                    // showPlaceholder and the success alert run before the list refreshes.
                    dataAccess.deleteCompany(company.getId());
                    loadCompanies();
                    showPlaceholder();
                    showAlert(Alert.AlertType.INFORMATION, "نجاح", "تم حذف السجل بنجاح");
                } catch (SQLException e) {
                    log.error("Error deleting company", e);
                    showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء الحذف");
                }
            }
        });
    }

    /**
     * Needs both a selection and a non-null folder path; if either is missing the user gets an
     * information alert.
     */
    private void openAttachmentsFolder() {
        if (selectedCompany != null && selectedCompany.getAttachmentsFolder() != null) {
            try {
                File folder = new File(selectedCompany.getAttachmentsFolder());
                // Checked first, so a path that no longer exists gets a warning instead of an
                // error from Desktop.
                if (folder.exists()) {
                    Desktop.getDesktop().open(folder);
                } else {
                    showAlert(Alert.AlertType.WARNING, "تنبيه", "مجلد المرفقات غير موجود");
                }
            } catch (IOException e) {
                log.error("Error opening attachments folder", e);
                showAlert(Alert.AlertType.ERROR, "خطأ", "تعذر فتح مجلد المرفقات");
            }
        } else {
            showAlert(Alert.AlertType.INFORMATION, "تنبيه", "لا يوجد مجلد مرفقات لهذا السجل");
        }
    }

    /**
     * Loads the main view into the same window; a loading failure is only logged and the current
     * view stays.
     */
    private void handleBack() {
        try {
            Stage stage = (Stage) rootPane.getScene().getWindow();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
            Parent root = loader.load();
            stage.setScene(new Scene(root));
            stage.show();
        } catch (IOException e) {
            log.error("Error navigating back", e);
        }
    }

    /**
     * showAndWait blocks until the alert closes, so code after each call runs only once the user
     * dismisses it.
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Custom ListCell for company display
     */
    private class CompanyCell extends ListCell<Matter> {
        /**
         * The node tree is built once per cell in the constructor; updateItem only changes text,
         * style and visibility.
         */
        private HBox cellContainer;
        private VBox textColumn;
        private Label nameLabel;
        private Label typeLabel;
        private Label statusLabel;
        private Label detailLabel;

        /**
         * Sets up the fixed layout: one right-aligned column holding a badge row and a detail
         * line.
         */
        public CompanyCell() {
            cellContainer = new HBox(12);
            cellContainer.setAlignment(Pos.CENTER_LEFT);
            cellContainer.setPadding(new Insets(12, 15, 12, 15));
            cellContainer.getStyleClass().add("list-cell-container");

            textColumn = new VBox(4);
            textColumn.setAlignment(Pos.CENTER_RIGHT);
            HBox.setHgrow(textColumn, Priority.ALWAYS);

            nameLabel = new Label();
            nameLabel.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");

            typeLabel = new Label();
            typeLabel.setStyle("-fx-font-size: 11px; -fx-padding: 2 8; -fx-background-radius: 3;");

            statusLabel = new Label();
            statusLabel.setStyle("-fx-font-size: 11px; -fx-padding: 2 8; -fx-background-radius: 3; -fx-font-weight: bold;");

            detailLabel = new Label();
            detailLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

            HBox typeRow = new HBox(8);
            typeRow.setAlignment(Pos.CENTER_RIGHT);
            // The order is status, type, then name, and the row is right-aligned, so the name sits
            // at the right edge.
            typeRow.getChildren().addAll(statusLabel, typeLabel, nameLabel);

            textColumn.getChildren().addAll(typeRow, detailLabel);
            cellContainer.getChildren().add(textColumn);
        }

        /**
         * Every branch sets text, style and visibility on each badge, because a recycled cell
         * would otherwise keep the previous record's look.
         */
        @Override
        protected void updateItem(Matter company, boolean empty) {
            super.updateItem(company, empty);

            // A null item is treated the same as an empty cell, so blank rows show nothing.
            if (empty || company == null) {
                setGraphic(null);
                setText(null);
            } else {
                nameLabel.setText(company.getDisplayName());

                // Type badge
                typeLabel.setText(company.getMatterType());
                if (company.isCompanyFormation()) {
                    typeLabel.setStyle("-fx-font-size: 11px; -fx-padding: 2 8; -fx-background-radius: 3; " +
                            "-fx-background-color: #e8f5e9; -fx-text-fill: #28a745;");
                } else {
                    typeLabel.setStyle("-fx-font-size: 11px; -fx-padding: 2 8; -fx-background-radius: 3; " +
                            "-fx-background-color: #e3f2fd; -fx-text-fill: #17a2b8;");
                }

                // Status badge, taken from the registerStatus field
                String status = company.getRegisterStatus();

                // The two active values share one green badge and both show the same text; any
                // status not listed falls through to the completeness rules.
                if ("قيد الاستخراج".equals(status)) {
                    // Blue for "قيد الاستخراج"
                    statusLabel.setText("قيد الاستخراج");
                    statusLabel.setStyle("-fx-font-size: 11px; -fx-padding: 2 8; -fx-background-radius: 3; -fx-font-weight: bold; " +
                            "-fx-background-color: #e0f2fe; -fx-text-fill: #0284c7;");
                    statusLabel.setVisible(true);
                    statusLabel.setManaged(true);
                } else if ("ساري".equals(status) || "نشط".equals(status)) {
                    // Green for "ساري"
                    statusLabel.setText("ساري");
                    statusLabel.setStyle("-fx-font-size: 11px; -fx-padding: 2 8; -fx-background-radius: 3; -fx-font-weight: bold; " +
                            "-fx-background-color: #e8f5e9; -fx-text-fill: #28a745;");
                    statusLabel.setVisible(true);
                    statusLabel.setManaged(true);
                } else if ("منتهي".equals(status)) {
                    // Red for "منتهي"
                    statusLabel.setText("منتهي");
                    statusLabel.setStyle("-fx-font-size: 11px; -fx-padding: 2 8; -fx-background-radius: 3; -fx-font-weight: bold; " +
                            "-fx-background-color: #ffebee; -fx-text-fill: #dc3545;");
                    statusLabel.setVisible(true);
                    statusLabel.setManaged(true);
                } else if ("قيد التجديد".equals(status)) {
                    // Orange for "قيد التجديد"
                    statusLabel.setText("قيد التجديد");
                    statusLabel.setStyle("-fx-font-size: 11px; -fx-padding: 2 8; -fx-background-radius: 3; -fx-font-weight: bold; " +
                            "-fx-background-color: #fff3e0; -fx-text-fill: #f57c00;");
                    statusLabel.setVisible(true);
                    statusLabel.setManaged(true);
                } else {
                    // Other statuses: show based on completeness
                    if (company.isCompanyFormation() || company.hasFinancialDetails()) {
                        // Purple for existing institutions
                        statusLabel.setText("مؤسسة");
                        // Formation records, and records with financial details, show the
                        // institution badge whatever their stored status is.
                        statusLabel.setStyle("-fx-font-size: 11px; -fx-padding: 2 8; -fx-background-radius: 3; -fx-font-weight: bold; " +
                                "-fx-background-color: #ede9fe; -fx-text-fill: #7c3aed;");
                        statusLabel.setVisible(true);
                        statusLabel.setManaged(true);
                    } else {
                        // Minimal companies show the raw status, or nothing if there is none
                        if (status != null && !status.isEmpty()) {
                            // Other records show their raw status in grey.
                            statusLabel.setText(status);
                            statusLabel.setStyle("-fx-font-size: 11px; -fx-padding: 2 8; -fx-background-radius: 3; -fx-font-weight: bold; " +
                                    "-fx-background-color: #f1f5f9; -fx-text-fill: #64748b;");
                            statusLabel.setVisible(true);
                            statusLabel.setManaged(true);
                        } else {
                            // Hidden and unmanaged, so no empty badge gap is left in the row.
                            statusLabel.setText("");
                            statusLabel.setVisible(false);
                            statusLabel.setManaged(false);
                        }
                    }
                }

                // Detail info
                StringBuilder details = new StringBuilder();
                // The registry number and the expiry date are each added only when present.
                if (company.getCommercialRegisterNumber() != null && !company.getCommercialRegisterNumber().isEmpty()) {
                    details.append("السجل: ").append(company.getCommercialRegisterNumber());
                }
                if (company.getClosedDate() != null) {
                    // The separator is added only when something comes before it; with neither
                    // value the detail line is empty.
                    if (details.length() > 0) details.append(" | ");
                    details.append("ينتهي: ").append(company.getClosedDate().format(dateFormatter));
                }
                detailLabel.setText(details.toString());

                // The whole row is drawn by the graphic, so the cell's own text is cleared.
                setGraphic(cellContainer);
                setText(null);
            }
        }
    }
}
