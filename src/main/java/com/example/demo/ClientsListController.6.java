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
package com.example.demo;

import com.example.demo.dao.LawsuitDao3;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.model.Client;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.DateFormatter;
import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller displaying the lawsuits associated with a selected client,
 * with detailed information about each case.
 */
public class ClientsListController {

    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    /**
     * Injected from FXML and the only container this controller fills; every load clears it first,
     * so the spinner or the case view is always its sole content after a reload.
     */
    @FXML
    private VBox clientCasesContainer;

    /**
     * Remembered so refresh can reload the same client; it stays null until set, and refresh does
     * nothing while it is null.
     */
    private Client client;
    /**
     * A single repository instance per controller, used from the background loader and again
     * synchronously when the investigations section is built.
     */
    private final LawsuitDao3 caseRepository = new DatabaseFacade();
    /**
     * Replaced wholesale on each successful load rather than merged, so it always holds exactly
     * the last client's cases.
     */
    private List<Lawsuit> cases = new ArrayList<>();
    /**
     * -1 means no case is shown (nothing loaded or an empty result); a load with at least one case
     * sets it to 0.
     */
    private int caseIndex = -1;
    private boolean hasMore = true;

    /**
     * Holds a title, two descriptions and a file; the constructor takes the file as its third
     * argument and description2 last, which is not the order the fields are declared in.
     */
    private static class Attachment {
        final String title, description, description2;
        final File file;

        Attachment(String title, String description, File file, String description2) {
            this.title = title;
            this.description = description;
            this.file = file;
            this.description2 = description2;
        }
    }

    /**
     * Fails fast with a warning when there is no judgment or its appeal-status value is null or
     * blank, because that value is what the code treats as the stored document path.
     */
    private void openJudgmentDocument(Judgment judgment) {
        if (judgment == null || judgment.getAppealStatus() == null || judgment.getAppealStatus().trim().isEmpty()) {
            showWarning("لا يوجد مستند", "لا يوجد مستند مرفق لهذا الحكم.");
            return;
        }

        try {
            // An absolute stored path is used as is; otherwise it is resolved under
            // AppPaths.judgmentsDir, so a stored "ruling.pdf" becomes judgmentsDir/ruling.pdf.
            String storedPath = judgment.getAppealStatus();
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
            loadClientCases(client);
        }
    }

    private void loadClientCases(com.example.demo.model.Client client) {
        // Returns quietly when there is no client or the FXML container has not been injected yet.
        if (client == null || clientCasesContainer == null) return;

        // Show loading indicator
        clientCasesContainer.getChildren().clear();
        // The spinner is the container's only child until the background work finishes and the UI
        // stage clears it.
        ProgressIndicator spinner = new ProgressIndicator();
        spinner.setPrefSize(30, 30);
        clientCasesContainer.getChildren().add(spinner);

        // Runs the repository calls on the default asynchronous pool so the database work stays
        // off the JavaFX thread.
        CompletableFuture.supplyAsync(() -> {
            try {
                // First fetch just the lawsuit entities
                List<Lawsuit> cases = caseRepository.getCasesByClientId(client.getId());

                // Then fetch judgments for each case
                for (Lawsuit lawsuit : cases) {
                    // A failed judgment query for one lawsuit gives that lawsuit an empty list and
                    // the loop goes on, so one bad lawsuit does not abort the whole load.
                    try {
                        List<Judgment> judgments = caseRepository.getJudgmentsByLawsuitId(lawsuit.getId());
                        lawsuit.setJudgments(judgments);
                    } catch (SQLException e) {
                        // If judgments can't be loaded, just set empty list
                        lawsuit.setJudgments(new ArrayList<>());
                    }
                }

                return cases;
            } catch (SQLException e) {
                // A failure to fetch the cases themselves is wrapped unchecked, which completes
                // the future exceptionally, so the UI stage below does not run.
                throw new RuntimeException(e);
            }
        }).thenAcceptAsync(loadedCases -> {
            // Runs through Platform::runLater, so every change to the scene graph and to the case
            // fields happens on the JavaFX thread.
            clientCasesContainer.getChildren().clear();

            // The background lambda declares its own local named cases; from here on, cases refers
            // to this field.
            this.cases = loadedCases;
            if (cases.isEmpty()) {
                clientCasesContainer.getChildren().add(createPlaceholderLabel("لا توجد دعاوى مسجلة لهذا الموكل."));
                caseIndex = -1;
            } else {
                // With at least one case, the first one is shown; the navigation update follows in
                // both branches so its state matches the new index.
                caseIndex = 0;
                displayCaseByIndex(caseIndex);
            }
            updateCaseNavigation();

        }, Platform::runLater);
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
            addButton.setOnAction(e -> openAddLitigantDialog(lawsuit, e));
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
        header.setOnMouseClicked(e -> toggleCollapsibleSection(contentContainer, toggleIcon, e));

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
        addButton.setOnAction(e -> openAddSessionDialog(lawsuit, e));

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
        addButton.setOnAction(e -> openAddProsecutionInvestigationDialog(lawsuit, e));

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
        editButton.setOnAction(e -> editProsecutionInvestigation(investigation, lawsuit, e));

        Button deleteButton = new Button("حذف");
        deleteButton.getStyleClass().add("delete-button-small");
        deleteButton.setOnAction(e -> deleteProsecutionInvestigation(investigation, lawsuit, e));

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
        addButton.setOnAction(e -> openAddPoliceReportDialog(lawsuit, e));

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

}
