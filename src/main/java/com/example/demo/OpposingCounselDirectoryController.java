/*
 * Loads every opposing-counsel record once on a single background thread, then builds a
 * right-to-left directory on the FX thread. The search box filters the cached list by name, phone
 * or specialization. The filtered records are grouped by normalized name into clickable cards.
 * Clicking a card fills the details pane with contact fields and, when any record carries a
 * lawsuit id, a list of related lawsuits fetched on the same background thread. The `counsels`
 * field is the shared cache that loading replaces and filtering reads, and refresh reloads it and
 * re-applies the current query.
 */
package com.example.demo;

import com.example.demo.dao.DataAccess;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.StageLayout;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opposing Counsel Directory Controller.
 * 
 * Left panel: Searchable list of unique opposing counsel (grouped by name).
 * Right panel: Details for the selected opposing counsel.
 */
public class OpposingCounselDirectoryController implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(OpposingCounselDirectoryController.class);
    @FXML
    private VBox rootContainer;
    @FXML
    private TextField searchField;
    @FXML
    private Label totalCountLabel;

    // List panel
    @FXML
    private VBox counselListContainer;

    // Details panel
    @FXML
    private ScrollPane detailsScrollPane;
    @FXML
    private VBox detailsContent;
    @FXML
    private Label emptyState;

    /**
     * Used from the executor thread, both for the directory load and for the per-record lawsuit
     * lookups in the details panel.
     */
    private final DataAccess counselDao = new DatabaseFacade();
    /**
     * A single daemon thread runs all database work for this view one task at a time, so a refresh
     * and a lawsuit lookup queue behind each other instead of overlapping, and the thread does not
     * keep the JVM running once the windows are gone.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "counsel-directory");
        t.setDaemon(true);
        return t;
    });

    /**
     * Cache of the last successful load, replaced wholesale on each load and never edited in
     * place; it starts empty, so a keystroke before the first load finishes just shows the empty
     * state.
     */
    private List<OpposingCounsel> counsels = new ArrayList<>();

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Mirrors the whole view for Arabic layout; child nodes inherit this orientation unless
        // they set their own.
        rootContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // The empty-state label and the details pane start hidden and unmanaged, so they take no
        // layout space until there is something to show.
        emptyState.setVisible(false);
        emptyState.setManaged(false);
        detailsScrollPane.setVisible(false);
        detailsScrollPane.setManaged(false);

        // Setup search listener
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Every text change re-filters the in-memory cache; no database call is made while
            // typing.
            filterCounsel(newVal);
        });

        // The load is asynchronous, so initialize returns before any records arrive and the list
        // fills in later.
        loadCounsel();
    }

    private void loadCounsel() {
        // The fetch runs on the executor, and the results go back through runLater because labels
        // and list nodes may only be changed on the FX thread; re-applying the current search text
        // keeps the user's filter across a refresh.
        executor.submit(() -> {
            try {
                counsels = counselDao.getAllOpposingCounsel();
                Platform.runLater(() -> {
                    totalCountLabel.setText(counsels.size() + " محامي خصم");
                    filterCounsel(searchField.getText());
                });
            } catch (SQLException e) {
                // On failure the previous cache and cards stay as they were; only the count label
                // switches to an error text.
                log.error("خطأ في تحميل دليل محامي الخصوم.", e);
                Platform.runLater(() -> {
                    totalCountLabel.setText("خطأ في التحميل");
                });
            }
        });
    }

    /**
     * A null, empty or whitespace-only query shows the full list. Otherwise the query is trimmed
     * and lower-cased. Name and specialization are matched case-insensitively by substring, phone
     * by raw substring, and null fields never match. For example, a query of " 050 " becomes "050"
     * and matches a phone "0501234567".
     */
    private void filterCounsel(String query) {
        List<OpposingCounsel> filtered;
        if (query == null || query.trim().isEmpty()) {
            // Passes the cache list itself, not a copy; renderCounselList only reads it.
            filtered = counsels;
        } else {
            String q = query.trim().toLowerCase();
            filtered = counsels.stream()
                    .filter(c -> (c.getName() != null && c.getName().toLowerCase().contains(q)) ||
                            (c.getPhone() != null && c.getPhone().contains(q)) ||
                            (c.getSpecialization() != null && c.getSpecialization().toLowerCase().contains(q)))
                    .collect(Collectors.toList());
        }
        renderCounselList(filtered);
    }

    private void renderCounselList(List<OpposingCounsel> list) {
        // Clearing first means each render fully replaces the card list rather than appending to
        // it.
        counselListContainer.getChildren().clear();

        // Only the empty-state label changes here; an already open details pane stays visible with
        // its last content.
        if (list.isEmpty()) {
            emptyState.setVisible(true);
            emptyState.setManaged(true);
            return;
        }

        emptyState.setVisible(false);
        emptyState.setManaged(false);

        // Group by name
        Map<String, List<OpposingCounsel>> grouped = new LinkedHashMap<>();
        // The LinkedHashMap keeps groups in the order of their first record in the filtered list.
        // Keys are trimmed and lower-cased, so "Ali " and "ali" share one card, and every nameless
        // record falls into one shared "" group.
        for (OpposingCounsel c : list) {
            String key = c.getName() != null ? c.getName().trim().toLowerCase() : "";
            grouped.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
        }

        for (Map.Entry<String, List<OpposingCounsel>> entry : grouped.entrySet()) {
            HBox card = buildCounselCard(entry.getKey(), entry.getValue());
            counselListContainer.getChildren().add(card);
        }
    }

    /**
     * Displayed fields come from the group's first record only. linkedCases counts records with a
     * positive lawsuit id, while the round badge shows the total record count. For example, three
     * records with lawsuit ids 5, 9 and 0 give a badge of 3 and a case count of 2.
     */
    private HBox buildCounselCard(String key, List<OpposingCounsel> entries) {
        // Safe to index 0 because a group is only created when a record is added to it.
        OpposingCounsel representative = entries.get(0);
        String name = representative.getName() != null ? representative.getName() : "بدون اسم";
        int linkedCases = (int) entries.stream().filter(e -> e.getLawsuitId() > 0).count();

        HBox card = new HBox(12);
        card.getStyleClass().add("lawyer-card");
        card.setAlignment(Pos.CENTER_RIGHT);
        card.setCursor(Cursor.HAND);
        card.setPadding(new Insets(12, 14, 12, 14));

        VBox textBox = new VBox(4);
        HBox.setHgrow(textBox, Priority.ALWAYS);
        Label nameLabel = new Label(name);
        nameLabel.getStyleClass().add("lawyer-name");

        HBox infoRow = new HBox(12);
        Label specLabel = new Label(
                representative.getSpecialization() != null && !representative.getSpecialization().isEmpty()
                        ? representative.getSpecialization()
                        : "تخصص غير محدد");
        specLabel.getStyleClass().add("lawyer-specialization");

        Label phoneLabel = new Label(
                representative.getPhone() != null && !representative.getPhone().isEmpty()
                        ? "📞 " + representative.getPhone()
                        : "📞 غير متوفر");
        phoneLabel.getStyleClass().add("lawyer-phone");
        infoRow.getChildren().addAll(specLabel, phoneLabel);

        Label countBadge = new Label("📊 " + linkedCases + (linkedCases == 1 ? " قضية" : " قضية"));
        countBadge.getStyleClass().add("lawyer-cases-count");

        textBox.getChildren().addAll(nameLabel, infoRow, countBadge);

        StackPane badgePane = new StackPane();
        // The inline style refers to looked-up colors such as -primary-light, which resolve only
        // if the applied theme stylesheet defines them.
        badgePane.setStyle("-fx-background-color: -primary-light; -fx-background-radius: 16; -fx-min-width: 32; -fx-min-height: 32;");
        Label countLabel = new Label(String.valueOf(entries.size()));
        countLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: -primary-color;");
        badgePane.getChildren().add(countLabel);

        card.getChildren().addAll(textBox, badgePane);

        // The handler captures this group's list as filtered at render time, so a later reload
        // does not change what an existing card shows.
        card.setOnMouseClicked(event -> showCounselDetails(key, entries));

        return card;
    }

    /**
     * Once any card is clicked, the details pane stays visible for the life of the view; setAll
     * swaps the previous panel for a freshly built one.
     */
    private void showCounselDetails(String key, List<OpposingCounsel> entries) {
        emptyState.setVisible(false);
        emptyState.setManaged(false);
        detailsScrollPane.setVisible(true);
        detailsScrollPane.setManaged(true);

        VBox panel = buildDetailsPanel(key, entries);
        detailsContent.getChildren().setAll(panel);
    }

    /**
     * Everything except the related-lawsuits list is built synchronously. Contact rows use only
     * the first record, so differing phones or emails on other records with the same name are not
     * shown.
     */
    private VBox buildDetailsPanel(String key, List<OpposingCounsel> entries) {
        VBox panel = new VBox(16);
        panel.getStyleClass().add("lawyer-details-panel");

        OpposingCounsel representative = entries.get(0);
        String name = representative.getName() != null ? representative.getName() : "بدون اسم";

        // Header
        Label nameHeader = new Label(name);
        nameHeader.getStyleClass().add("lawyer-details-name");

        // Stats
        HBox statsRow = new HBox(12);
        int linkedCases = (int) entries.stream().filter(e -> e.getLawsuitId() > 0).count();
        statsRow.getChildren().addAll(
                buildStatBox(String.valueOf(entries.size()), "سجل مرتبط"),
                buildStatBox(String.valueOf(linkedCases), "قضية"));

        // Contact info
        VBox contactSection = new VBox(8);
        Label contactTitle = new Label("📞 معلومات التواصل");
        contactTitle.getStyleClass().add("lawyer-details-section-title");
        contactSection.getChildren().add(contactTitle);

        contactSection.getChildren().addAll(
                buildDetailRow("الهاتف", representative.getPhone()),
                buildDetailRow("هاتف إضافي", representative.getAltPhone()),
                buildDetailRow("البريد", representative.getEmail()),
                buildDetailRow("التخصص", representative.getSpecialization()),
                buildDetailRow("المكتب/الشركة", representative.getFirmName()),
                buildDetailRow("العنوان", representative.getAddress()));

        panel.getChildren().addAll(nameHeader, statsRow, contactSection);

        // Related cases section
        if (linkedCases > 0) {
            VBox casesSection = new VBox(8);
            Label casesTitle = new Label("⚖ القضايا المرتبطة");
            casesTitle.getStyleClass().add("lawyer-details-section-title");
            casesSection.getChildren().add(casesTitle);

            // Load related cases asynchronously
            executor.submit(() -> {
                try {
                    List<com.example.demo.model.Lawsuit> relatedCases = new ArrayList<>();
                    // Each record with a lawsuit id is looked up on its own, and a lookup that
                    // throws or returns null drops that lawsuit, so the list can be shorter than
                    // linkedCases.
                    for (OpposingCounsel entry : entries) {
                        if (entry.getLawsuitId() > 0) {
                            try {
                                com.example.demo.model.Lawsuit lawsuit = counselDao.getLawsuitById(entry.getLawsuitId());
                                if (lawsuit != null) {
                                    relatedCases.add(lawsuit);
                                }
                            } catch (SQLException e) {
                                log.error("Error loading lawsuit {} for opposing counsel", entry.getLawsuitId(), e);
                            }
                        }
                    }

                    javafx.application.Platform.runLater(() -> {
                        for (com.example.demo.model.Lawsuit lawsuit : relatedCases) {
                            // When the case number is missing, the id is shown after "#" instead;
                            // a missing court name leaves the text ending in the dash.
                            String caseName = lawsuit.getCaseNumber() != null
                                    ? lawsuit.getCaseNumber()
                                    : "قضية #" + lawsuit.getId();
                            String courtName = lawsuit.getCourtName() != null ? lawsuit.getCourtName() : "";

                            Label caseLink = new Label("• " + caseName + " — " + courtName);
                            caseLink.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-primary; -fx-padding: 4 8;");
                            caseLink.setWrapText(true);
                            caseLink.setCursor(Cursor.HAND);
                            caseLink.setOnMouseClicked(ev -> openLawsuitDetails(lawsuit.getId()));
                            casesSection.getChildren().add(caseLink);
                        }
                        // Shown when every lookup failed or returned null, so the section never
                        // ends with just its title.
                        if (relatedCases.isEmpty()) {
                            casesSection.getChildren().add(new Label("لا توجد قضايا قابلة للعرض."));
                        }
                    });
                } catch (Exception e) {
                    log.error("خطأ في تحميل قضايا محامي الخصم.", e);
                }
            });
            panel.getChildren().add(casesSection);
        }

        return panel;
    }

    /**
     * Null or empty values render as a dash, so every contact row keeps its label and the section
     * keeps a fixed shape.
     */
    private HBox buildDetailRow(String label, String value) {
        HBox row = new HBox(10);
        Label labelNode = new Label(label + ":");
        labelNode.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-secondary; -fx-min-width: 100;");
        Label valueNode = new Label(value != null && !value.isEmpty() ? value : "—");
        valueNode.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-primary; -fx-font-weight: bold;");
        row.getChildren().addAll(labelNode, valueNode);
        return row;
    }

    private VBox buildStatBox(String number, String label) {
        VBox box = new VBox(4);
        box.getStyleClass().add("lawyer-stats-box");
        Label numberLabel = new Label(number);
        numberLabel.getStyleClass().add("lawyer-stats-number");
        Label labelLabel = new Label(label);
        labelLabel.getStyleClass().add("lawyer-stats-label");
        box.getChildren().addAll(numberLabel, labelLabel);
        return box;
    }

    /**
     * Loads the lawsuit-details view and configures its controller by reflection, but only when
     * the controller's simple class name matches. A failed back-callback setup only logs a warning
     * and loading the details is still attempted. A failure there is logged, and the window still
     * opens. The back callback closes the window that hosts the loaded content.
     */
    private void openLawsuitDetails(int lawsuitId) {
        try {
            // Load the FXML content into a Stage (maximized)
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            javafx.scene.Parent content = loader.load();

            Object ctrl = loader.getController();
            if (ctrl.getClass().getSimpleName().equals("LawsuitDetailsController")) {
                try {
                    Class<?> ctrlClass = ctrl.getClass();
                    try {
                        ctrlClass.getMethod("setOnBackCallback", Runnable.class)
                                .invoke(ctrl, (Runnable) () -> {
                                    // Close the lawsuit details stage if "Back" is clicked
                                    javafx.stage.Stage currentStage = (javafx.stage.Stage) content.getScene().getWindow();
                                    currentStage.close();
                                });
                    } catch (Exception e) {
                        log.warn("setOnBackCallback method not found or failed: {}", e.getMessage());
                    }
                    ctrlClass.getMethod("loadLawsuitDetails", int.class).invoke(ctrl, lawsuitId);
                } catch (Exception ex) {
                    log.error("Error setting up LawsuitDetailsController", ex);
                }
            }

            // Create stage
            javafx.stage.Stage stage = new javafx.stage.Stage();
            stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            // Owned by this view's window and application-modal, so it stays above this view and
            // blocks input to every window until it is closed.
            stage.initOwner(rootContainer.getScene().getWindow());
            stage.setTitle("تفاصيل القضية #" + lawsuitId);

            javafx.scene.Scene scene = new javafx.scene.Scene(content);
            // The theme is applied to the scene before it is attached to the stage.
            com.example.demo.utilities.ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            stage.setMaximized(true);
            stage.show();

        } catch (Exception ex) {
            log.error("فشل في فتح شاشة تفاصيل القضية", ex);
            Dialogs.showUnexpectedError(ex);
        }
    }

    @FXML
    private void handleBack() {
        try {
            // Replaces this window's scene with the main view instead of opening a new window. The
            // BootstrapFX stylesheet is added before the theme, and only an IOException from
            // loading is caught here.
            javafx.stage.Stage stage = (javafx.stage.Stage) rootContainer.getScene().getWindow();
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/example/demo/main-view.fxml"));
            javafx.scene.Scene scene = new javafx.scene.Scene(loader.load());
            scene.getStylesheets().add(org.kordamp.bootstrapfx.BootstrapFX.bootstrapFXStylesheet());
            com.example.demo.utilities.ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            StageLayout.maximize(stage);
            stage.show();
        } catch (IOException e) {
            log.error("Error navigating back to main view", e);
            Dialogs.showUnexpectedError(e);
        }
    }

    @FXML
    private void handleClose() {
        // Hiding the window does not stop the executor, but its daemon thread will not hold the
        // JVM open.
        rootContainer.getScene().getWindow().hide();
    }

    @FXML
    private void handleRefresh() {
        // Reloads from the database and re-applies the search text; an open details panel keeps
        // its old content until another card is clicked.
        loadCounsel();
    }
}
