/*
 * Shows archived lawsuits as a filterable list of cards and lets the user restore one or open its
 * details. initialize fills the reason filter, wires both filter controls to applyFilters and
 * starts loadArchivedLawsuits. loadArchivedLawsuits queries archived rows in a background task and
 * stores them in archivedLawsuits. applyFilters never touches the database: it rebuilds the card
 * container from that cached list, so every keystroke or reason change re-renders from memory.
 * Restoring calls the lifecycle service in the background and then reloads the whole archive,
 * while details open in a separate modal window.
 */
package com.example.demo;

import com.example.demo.dao.mapper.ResultSetMapper;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitResolution;
import com.example.demo.service.LawsuitLifecycleService;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.StageLayout;
import com.example.demo.utilities.ThemeManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LawsuitArchiveController {
    private static final Logger logger = LoggerFactory.getLogger(LawsuitArchiveController.class);

    @FXML private TextField searchField;
    @FXML private ComboBox<String> reasonFilterCombo;
    @FXML private Label countLabel;
    @FXML private VBox archiveContainer;
    @FXML private ProgressIndicator loadingIndicator;
    @FXML private Label emptyPlaceholder;
    @FXML private VBox rootPane;
    @FXML private Button backButton;

    /**
     * Holds the unfiltered result of the most recent load, and applyFilters reads it on every
     * filter change. It is cleared and refilled only when a load succeeds, so a failed reload
     * leaves the previous list in place.
     */
    private final List<Lawsuit> archivedLawsuits = new ArrayList<>();
    private final LawsuitLifecycleService lawsuitService = new LawsuitLifecycleService();

    @FXML
    public void initialize() {
        // Populate filter combo
        reasonFilterCombo.getItems().add("كل أسباب الحفظ");
        // The first combo entry acts as the all-reasons sentinel. Other entries are matched
        // against each lawsuit's reason display name, so they must come from the same
        // getDisplayName text the loaded lawsuits return.
        for (LawsuitResolution res : LawsuitResolution.values()) {
            reasonFilterCombo.getItems().add(res.getDisplayName());
        }
        // The value is selected before the listeners are attached, so it does not cause an extra
        // filter pass on an empty cache.
        reasonFilterCombo.setValue("كل أسباب الحفظ");

        // Listeners
        searchField.textProperty().addListener((obs, oldVal, newVal) -> applyFilters());
        // Both controls only re-run the in-memory filter; neither one triggers a database query.
        reasonFilterCombo.valueProperty().addListener((obs, oldVal, newVal) -> applyFilters());

        loadArchivedLawsuits();
    }

    @FXML
    private void handleRefresh() {
        loadArchivedLawsuits();
    }

    @FXML
    private void handleBackToMain() {
        try {
            // The window is taken from backButton when that button is in a scene, and from
            // rootPane otherwise. This keeps the method working when no back button is injected.
            Stage stage = (Stage) (backButton != null && backButton.getScene() != null ? backButton.getScene().getWindow() : rootPane.getScene().getWindow());
            // The FXML path is resolved relative to this class's package. The new scene replaces
            // the current one on the same stage, which discards this view.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
            Scene scene = new Scene(loader.load());
            // The stylesheet and theme are added to each newly built scene because scene
            // stylesheets belong to the scene, not the stage.
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            StageLayout.maximize(stage);
            stage.show();
        } catch (Exception e) {
            // Any load or cast failure is logged and shown as a warning, and the current view
            // stays in place.
            logger.error("Error navigating back to main view", e);
            Dialogs.showWarning("تعذر العودة", "فشل في العودة إلى القائمة الرئيسية: " + e.getMessage());
        }
    }

    private void loadArchivedLawsuits() {
        // The container is emptied and the placeholder hidden while loading, so neither stale
        // cards nor the empty message show during the query.
        loadingIndicator.setVisible(true);
        emptyPlaceholder.setVisible(false);
        archiveContainer.getChildren().clear();

        BackgroundTask.of(() -> {
                // Inline query
                List<Lawsuit> archivedList = new ArrayList<>();
                // Only rows whose lifecycle_status is ARCHIVED are loaded, newest archive date
                // first, with the higher id breaking ties. The LEFT JOIN keeps lawsuits that have
                // no client; their client columns come back null.
                String query = "SELECT l.*, c.name as client_name, c.phone as client_phone, c.address as client_address " +
                               "FROM lawsuits l LEFT JOIN clients c ON l.client_id = c.id " +
                               "WHERE l.lifecycle_status = 'ARCHIVED' " +
                               "ORDER BY l.archived_date DESC, l.id DESC";
                try (Connection conn = DatabaseManager.getConnection();
                     PreparedStatement pstmt = conn.prepareStatement(query);
                     ResultSet rs = pstmt.executeQuery()) {
                    while (rs.next()) {
                        // Each row is mapped together with its joined client columns.
                        archivedList.add(ResultSetMapper.mapLawsuitWithClient(rs));
                    }
                } catch (SQLException e) {
                    logger.error("Error loading archived lawsuits", e);
                    // The exception is rethrown unchecked, so the task fails instead of returning
                    // a partial list.
                    throw new RuntimeException(e);
                }
                return archivedList;
            }).setName("تحميل أرشيف القضايا")
                .onSuccess(list -> {
                    // The cache is replaced as a whole. Filtering then creates and attaches nodes,
                    // so it is queued on the JavaFX application thread with Platform.runLater.
                    archivedLawsuits.clear();
                    archivedLawsuits.addAll(list);
                    Platform.runLater(this::applyFilters);
                })
                .onError(ex -> {
                    Dialogs.showExceptionDialog("خطأ في تحميل الأرشيف", ex);
                    // The cache still holds the previous list, so the cards are rebuilt from it.
                    Platform.runLater(this::applyFilters);
                })
                .onFinally(() -> loadingIndicator.setVisible(false))
                .run();
    }

    private void applyFilters() {
        // Search is a trimmed, lower-cased substring match, and a null or blank field matches
        // everything.
        String searchStr = searchField.getText() != null ? searchField.getText().trim().toLowerCase() : "";
        String reasonFilter = reasonFilterCombo.getValue();

        List<Lawsuit> filtered = archivedLawsuits.stream()
            .filter(l -> {
                if (!searchStr.isEmpty()) {
                    // A lawsuit matches if its case number, court, client name or archive notes
                    // contain the text, and null fields never match. For example, the input " 12 "
                    // becomes "12" and matches case number "A-120".
                    boolean matchesCase = l.getCaseNumber() != null && l.getCaseNumber().toLowerCase().contains(searchStr);
                    boolean matchesCourt = l.getCourtName() != null && l.getCourtName().toLowerCase().contains(searchStr);
                    boolean matchesClient = l.getClient() != null && l.getClient().getName() != null && l.getClient().getName().toLowerCase().contains(searchStr);
                    boolean matchesNotes = l.getArchiveNotes() != null && l.getArchiveNotes().toLowerCase().contains(searchStr);
                    return matchesCase || matchesCourt || matchesClient || matchesNotes;
                }
                return true;
            })
            .filter(l -> {
                // A null selection or the sentinel lets every lawsuit through. Otherwise the
                // lawsuit's reason display name must equal the selection, so lawsuits with no
                // reason are hidden.
                if (reasonFilter == null || "كل أسباب الحفظ".equals(reasonFilter)) return true;
                return l.getArchiveReason() != null && l.getArchiveReason().getDisplayName().equals(reasonFilter);
            })
            .collect(Collectors.toList());

        // The count shows the filtered total, not the size of the cached archive.
        countLabel.setText("القضايا المؤرشفة: " + filtered.size());
        // Old cards are discarded on every pass, and each card is rebuilt from the current Lawsuit
        // object.
        archiveContainer.getChildren().clear();

        if (filtered.isEmpty()) {
            emptyPlaceholder.setVisible(true);
            return;
        }

        emptyPlaceholder.setVisible(false);
        for (Lawsuit l : filtered) {
            archiveContainer.getChildren().add(buildLawsuitCard(l));
        }
    }

    private VBox buildLawsuitCard(Lawsuit l) {
        VBox card = new VBox(10);
        // These colours use looked-up variables, so they take whatever values the applied theme
        // stylesheet defines.
        card.setStyle("-fx-background-color: -bg-card; -fx-padding: 16 20; -fx-background-radius: 10; -fx-border-color: -border-default; -fx-border-radius: 10; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.03), 4, 0, 0, 1);");

        // Read once per card to choose between the hard-coded dark and light styles for the badge
        // and the notes.
        boolean isDark = ThemeManager.isDark();

        // Header row
        HBox header = new HBox(12);
        header.setAlignment(Pos.CENTER_LEFT);

        // A missing number falls back to a placeholder label. The year is appended only when
        // present, so number "45" with year 2021 gives "45 / 2021".
        String caseStr = l.getCaseNumber() != null ? l.getCaseNumber() : "بدون رقم";
        if (l.getCaseYear() != null) caseStr += " / " + l.getCaseYear();

        Label caseLabel = new Label("قضية رقم: " + caseStr);
        caseLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 16; -fx-text-fill: -text-primary;");

        Region spacer1 = new Region();
        HBox.setHgrow(spacer1, Priority.ALWAYS);

        String reasonDisp = l.getArchiveReason() != null ? l.getArchiveReason().getDisplayName() : "محفوظة";
        String dateStr = l.getArchivedDate() != null ? l.getArchivedDate().toString() : "";
        // The " - " plus the archived date's toString is added only when a date exists. A missing
        // reason falls back to a fixed label.
        Label badge = new Label("📦 محفوظة بالأرشيف (" + reasonDisp + ")" + (dateStr.isEmpty() ? "" : " - " + dateStr));
        if (isDark) {
            badge.setStyle("-fx-background-color: rgba(148, 163, 184, 0.15); -fx-text-fill: #94a3b8; " +
                           "-fx-padding: 4 12; -fx-background-radius: 12; -fx-font-size: 12; -fx-font-weight: bold;");
        } else {
            badge.setStyle("-fx-background-color: #f1f5f9; -fx-text-fill: #475569; " +
                           "-fx-padding: 4 12; -fx-background-radius: 12; -fx-font-size: 12; -fx-font-weight: bold;");
        }

        header.getChildren().addAll(caseLabel, spacer1, badge);
        card.getChildren().add(header);

        // Info row
        HBox infoRow = new HBox(24);
        infoRow.setAlignment(Pos.CENTER_LEFT);

        addInfoRow(infoRow, "المحكمة:", l.getCourtName());
        addInfoRow(infoRow, "النوع:", l.getCaseType());
        addInfoRow(infoRow, "التصنيف:", l.getClassification());

        // addInfoRow skips blank values, so this row is added only if at least one field produced
        // a box. The client row below uses the same check.
        if (!infoRow.getChildren().isEmpty()) {
            card.getChildren().add(infoRow);
        }

        // Client & subject
        String client = l.getClient() != null ? l.getClient().getName() : null;

        HBox infoRow2 = new HBox(24);
        infoRow2.setAlignment(Pos.CENTER_LEFT);
        addInfoRow(infoRow2, "الموكل:", client);
        if (!infoRow2.getChildren().isEmpty()) {
            card.getChildren().add(infoRow2);
        }

        // A subject that is null or only whitespace is left off the card; otherwise its trimmed
        // text is shown.
        String subject = l.getCaseSubject() != null && !l.getCaseSubject().trim().isEmpty() ? l.getCaseSubject().trim() : null;
        if (subject != null) {
            Label subLabel = new Label("الموضوع: " + subject);
            subLabel.setWrapText(true);
            subLabel.setStyle("-fx-font-size: 13; -fx-text-fill: -text-muted;");
            card.getChildren().add(subLabel);
        }

        // Archive Notes
        if (l.getArchiveNotes() != null && !l.getArchiveNotes().trim().isEmpty()) {
            Label notesLabel = new Label("ملاحظات الحفظ: " + l.getArchiveNotes());
            notesLabel.setWrapText(true);
            if (isDark) {
                notesLabel.setStyle("-fx-font-size: 12; -fx-text-fill: #cbd5e1; -fx-background-color: rgba(255, 255, 255, 0.04); " +
                                    "-fx-padding: 6 10; -fx-background-radius: 6; -fx-border-color: rgba(255, 255, 255, 0.08); -fx-border-radius: 6;");
            } else {
                notesLabel.setStyle("-fx-font-size: 12; -fx-text-fill: #475569; -fx-background-color: -bg-hover; " +
                                    "-fx-padding: 6 10; -fx-background-radius: 6; -fx-border-color: -border-default; -fx-border-radius: 6;");
            }
            card.getChildren().add(notesLabel);
        }

        // Action buttons
        HBox actions = new HBox(10);
        actions.setAlignment(Pos.CENTER_LEFT);
        actions.setPadding(new Insets(4, 0, 0, 0));

        Button restoreBtn = new Button("استعادة للمتداولة ↩");
        restoreBtn.setStyle("-fx-background-color: #2563eb; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 6 14; -fx-background-radius: 6;");
        // Both handlers capture this card's Lawsuit, so they act on that object even if the cache
        // is replaced later.
        restoreBtn.setOnAction(e -> restoreLawsuit(l));

        Button detailsBtn = new Button("عرض التفاصيل 👁");
        detailsBtn.setStyle("-fx-background-color: -bg-muted; -fx-text-fill: -text-primary; -fx-padding: 6 12; -fx-background-radius: 6;");
        detailsBtn.setOnAction(e -> openLawsuitDetails(l));

        actions.getChildren().addAll(restoreBtn, detailsBtn);
        card.getChildren().add(actions);

        return card;
    }

    private void addInfoRow(HBox container, String label, String value) {
        // A value of "-" is treated like an empty one, so placeholder dashes never produce a label
        // pair. Shown values are trimmed.
        if (value == null || value.trim().isEmpty() || "-".equals(value.trim())) return;

        Label lbl = new Label(label);
        lbl.setStyle("-fx-font-size: 12; -fx-text-fill: -text-muted;");

        Label val = new Label(value.trim());
        val.setStyle("-fx-font-size: 13; -fx-font-weight: bold; -fx-text-fill: -text-primary;");

        HBox box = new HBox(6);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getChildren().addAll(lbl, val);

        container.getChildren().add(box);
    }

    private void restoreLawsuit(Lawsuit l) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("استعادة القضية من الأرشيف");
        dialog.setHeaderText("استعادة قضية رقم " + l.getCaseNumber() + " إلى القضايا المتداولة");
        dialog.setContentText("سبب الاستعادة / مستجدات الدعوى:");

        Optional<String> result = dialog.showAndWait();
        // Cancelling the dialog gives an empty Optional and nothing happens. Confirming with blank
        // text uses a default note instead.
        if (result.isPresent()) {
                String notes = result.get().trim();
                if (notes.isEmpty()) {
                    notes = "استعادة للمتابعة القضائية";
                }
                // The value is copied into a final local because the lambda below can only capture
                // effectively final variables, and notes is reassigned above.
                final String finalNotes = notes;

                // On success the whole archive is reloaded from the database rather than the card
                // being removed locally, so the list reflects whatever the service changed.
                BackgroundTask.of(() -> {
                    try {
                        // A SQLException is wrapped unchecked so the task fails and its error
                        // handler shows the dialog.
                        lawsuitService.restoreLawsuit(l.getId(), finalNotes, "المحامي");
                    } catch (SQLException ex) {
                        throw new RuntimeException(ex);
                    }
                    return null;
                }).setName("استعادة القضية")
                    .onSuccess(res -> loadArchivedLawsuits())
                    .onError(ex -> Dialogs.showExceptionDialog(
                                "فشلت استعادة القضية", ex))
                    .run();
        }
    }

    private void openLawsuitDetails(Lawsuit l) {
        try {
            // Uses an absolute classpath path, unlike the relative path used for the main view.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent view = loader.load();

            LawsuitDetailsController controller = loader.getController();
            if (controller != null) {
                // The details view's back action closes its own modal window instead of
                // navigating, so the archive view underneath is left untouched.
                controller.setOnBackCallback(() -> {
                    Stage s = (Stage) view.getScene().getWindow();
                    if (s != null) {
                        s.close();
                    }
                });
                // Details are requested before the window is shown. If no controller is found, the
                // window still opens but without loaded data.
                controller.loadLawsuitDetails(l.getId());
            }

            Stage stage = new Stage();
            // The window is application-modal and owned by the archive window, so the archive
            // cannot be used until the details window closes.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(archiveContainer.getScene().getWindow());
            stage.setTitle("تفاصيل القضية #" + l.getCaseNumber());
            stage.setScene(new Scene(view));
            stage.setMaximized(true);
            stage.show();

        } catch (Exception ex) {
            logger.error("Error navigating to lawsuit details", ex);
            Dialogs.showExceptionDialog("تعذر فتح تفاصيل القضية", ex);
        }
    }
}
