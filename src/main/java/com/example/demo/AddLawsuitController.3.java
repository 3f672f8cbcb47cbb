/*
 * Collects police reports, administrative tasks, judicial sessions and execution procedures for a
 * tabbed form, keeping each kind in its own observable list field and redrawing its tab container
 * from that list on demand. Each refresh method clears its container, adds a header or an
 * empty-state card, then adds one card per list item. Police reports and tasks load one FXML card
 * per item and fall back to a card built in code if loading fails. Card callbacks either open an
 * edit dialog, or remove the item by index and rerun the same refresh, so the index on each card
 * matches its list position after every redraw.
 */
package com.example.demo;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.LegalCase2;
import com.example.demo.model.PoliceReport;
import com.example.demo.utilities.Formats;
import javafx.animation.FadeTransition;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLawsuitController {
    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitController.class);

    // UI Components
    @FXML private TabPane mainTabPane;
    @FXML private Button saveButton;
    
    // Litigants card - uses VBox for card layout
    @FXML private VBox litigantsCardsContainer; // Container for litigant cards (1 plaintiff + n defendants)
    
    // Police reports tab components
    @FXML private VBox policeReportsListContainer;
    
    // Administrative tasks tab components
    @FXML private VBox adminTasksListContainer;
    
    // Sessions tab components
    @FXML private VBox sessionsListContainer;
    
    // Execution procedures tab components
    @FXML private VBox executionProceduresListContainer;
    /**
     * Items here are LegalCase2 objects; refreshExecutionProcedures renders each one with
     * createExecutionProcedureCard.
     */
    private ObservableList<LegalCase2> executionProcedures = FXCollections.observableArrayList();
    
    // Data lists
    private ObservableList<JudicialSession> sessions = FXCollections.observableArrayList();
    /**
     * These lists hold the data, and the card views are rebuilt from them. The index handed to
     * each card is a position in the matching list, so removals here must be followed by the
     * matching refresh.
     */
    private ObservableList<PoliceReport> policeReports = FXCollections.observableArrayList();
    private ObservableList<AdministrativeTask> adminTasks = FXCollections.observableArrayList();
    
    
    // Add empty card when no litigants exist
    private void addEmptyLitigantsCard() {
        // Builds a centred placeholder card and only appends it to litigantsCardsContainer;
        // clearing that container first is left to the caller.
        VBox emptyCard = new VBox(10);
        emptyCard.setAlignment(Pos.CENTER);
        emptyCard.setStyle("-fx-background-color: #f8f9fa; -fx-padding: 20; -fx-background-radius: 8; " +
                          "-fx-border-color: #dee2e6; -fx-border-width: 1; -fx-border-radius: 8;");

        Label emptyIcon = new Label("\ud83d\udc65");
        emptyIcon.setStyle("-fx-font-size: 24px; -fx-opacity: 0.5;");

        Label emptyText = new Label("\u0644\u0627 \u064a\u0648\u062c\u062f \u062e\u0635\u0648\u0645");
        emptyText.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        emptyCard.getChildren().addAll(emptyIcon, emptyText);
        // There is no null guard here, unlike the refresh methods, so litigantsCardsContainer must
        // already be injected from FXML.
        litigantsCardsContainer.getChildren().add(emptyCard);
    }
    
    private void setupTabPane() {
        // The null check lets this run when the loaded FXML has no tab pane.
        if (mainTabPane != null) {
            // The first tab is selected before the listener is attached, so this initial selection
            // does not reach onTabSelectionChanged.
            mainTabPane.getSelectionModel().selectFirst();
            mainTabPane.getSelectionModel().selectedIndexProperty().addListener((obs, oldVal, newVal) -> {
                onTabSelectionChanged(obs, oldVal, newVal);
            });
        }
    }
    
    private void logTabChange(int index) {
        // The message is built by string concatenation, so it is assembled even when info logging
        // is off.
        logger.info("Tab changed to index: " + index);
    }
    
    @FXML
    private void openPoliceReportDialog() {
        // A null report and -1 are passed in place of an existing report and its list position.
        // The cast makes the type of the null argument explicit.
        showPoliceReportDialog((PoliceReport) null, -1);
    }
    
    /**
     * Show the details of a police report in an information dialog
     */
    private void showPoliceReportDetails(PoliceReport report) {
        // Each optional field falls back to placeholder text, so the dialog never prints "null". A
        // null report itself would fail at getReportNumber in the header line.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("\u062a\u0641\u0627\u0635\u064a\u0644 \u0645\u062d\u0636\u0631 \u0627\u0644\u0634\u0631\u0637\u0629");
        alert.setHeaderText("\u0645\u062d\u0636\u0631 \u0631\u0642\u0645: " + report.getReportNumber());

        StringBuilder details = new StringBuilder();
        // The date is formatted with the shared Formats.DATE_FORMAT so it matches the dates shown
        // on the procedure cards.
        details.append("\u0627\u0644\u062a\u0627\u0631\u064a\u062e: ")
               .append(report.getReportDate() != null ? report.getReportDate().format(Formats.DATE_FORMAT)
                       : "\u063a\u064a\u0631 \u0645\u062d\u062f\u062f").append("\n\n");
        details.append("\u0642\u0633\u0645 \u0627\u0644\u0634\u0631\u0637\u0629: ")
               .append(report.getPoliceStation() != null ? report.getPoliceStation() : "\u063a\u064a\u0631 \u0645\u062d\u062f\u062f").append("\n\n");
        details.append("\u0627\u0644\u0636\u0627\u0628\u0637 \u0627\u0644\u0645\u0633\u0624\u0648\u0644: ")
               .append(report.getOfficerName() != null ? report.getOfficerName() : "\u063a\u064a\u0631 \u0645\u062d\u062f\u062f").append("\n\n");
        details.append("\u0645\u0644\u062e\u0635 \u0627\u0644\u0648\u0627\u0642\u0639\u0629:\n")
               .append(report.getIncidentSummary() != null ? report.getIncidentSummary() : "\u0644\u0627 \u064a\u0648\u062c\u062f \u0645\u0644\u062e\u0635");

        alert.setContentText(details.toString());
        alert.getDialogPane().setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-background-color: #f8f9fa; " +
                                       "-fx-border-color: #1565c0; -fx-border-width: 2px; -fx-border-radius: 10px;");
        alert.getDialogPane().setPrefWidth(500);
        alert.getDialogPane().setPrefHeight(400);
        // showAndWait blocks until the user closes the dialog.
        alert.showAndWait();
    }
    
    /**
     * Refresh police reports list as a two-column grid of FXML cards
     */
    private void refreshPoliceReports() {
        // Returns quietly if the FXML did not supply this container, so the method is safe to call
        // before injection.
        if (policeReportsListContainer == null) return;

        // Clearing first keeps repeated refreshes from stacking duplicate headers and grids.
        policeReportsListContainer.getChildren().clear();

        // The badge count comes from the list size, so an empty list still gets a header showing 0
        // and nothing else.
        HBox sectionHeader = createSectionHeader("\u0645\u062d\u0627\u0636\u0631 \u0627\u0644\u0634\u0631\u0637\u0629 \u0627\u0644\u0645\u0636\u0627\u0641\u0629", policeReports.size());
        policeReportsListContainer.getChildren().add(sectionHeader);

        if (policeReports.isEmpty()) {
            return;
        }

        GridPane reportsGrid = new GridPane();
        reportsGrid.setHgap(15);
        reportsGrid.setVgap(15);
        reportsGrid.getStyleClass().add("reports-grid");

        // Two equal 50% columns keep the cards the same width whatever their content.
        ColumnConstraints leftColumn = new ColumnConstraints();
        leftColumn.setPercentWidth(50);
        leftColumn.setHgrow(Priority.ALWAYS);
        ColumnConstraints rightColumn = new ColumnConstraints();
        rightColumn.setPercentWidth(50);
        rightColumn.setHgrow(Priority.ALWAYS);
        reportsGrid.getColumnConstraints().addAll(leftColumn, rightColumn);

        for (int i = 0; i < policeReports.size(); i++) {
            try {
                // A new loader is created for every card because an FXMLLoader instance loads only
                // one hierarchy.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/police-report-card.fxml"));
                Node reportCard = loader.load();
                PoliceReportCardController controller = loader.getController();

                // The card receives its list position i, and its callbacks report that index back
                // to the listener below.
                controller.setReportData(policeReports.get(i), i);

                final int reportIndex = i;
                controller.setActionListener(new PoliceReportCardController.ReportActionListener() {
                    @Override
                    public void onEdit(PoliceReport report, int index) {
                        showPoliceReportDialog(report, index);
                    }

                    @Override
                    public void onDelete(int index) {
                        // Removal by index is followed by a full refresh, so the remaining cards
                        // are rebuilt with new indices. For example, deleting index 1 of three
                        // reports moves the old index 2 to index 1.
                        policeReports.remove(index);
                        refreshPoliceReports();
                        showToast("\u062a\u0645 \u062d\u0630\u0641 \u0645\u062d\u0636\u0631 \u0627\u0644\u0634\u0631\u0637\u0629 \u0628\u0646\u062c\u0627\u062d", "#dc3545");
                    }

                    @Override
                    public void onView(PoliceReport report) {
                        showPoliceReportDetails(report);
                    }
                });

                // Two cards per row
                reportsGrid.add(reportCard, i % 2, i / 2);
                // The entrance animation starts right after the card is placed in the grid.
                controller.playEntranceAnimation();
            } catch (Exception e) {
                // The catch covers a single card, so one failed load does not stop the rest of the
                // loop.
                logger.error("Failed to create police report card for index " + i, e);
                // Fallback to simple card if FXML loading fails
                Node fallbackCard = createPoliceReportCard(policeReports.get(i), i);
                // The fallback goes into the same cell the FXML card would have taken. For
                // example, i = 5 gives column 5 % 2 = 1 and row 5 / 2 = 2.
                reportsGrid.add(fallbackCard, i % 2, i / 2);
            }
        }

        // The grid is added after the header, so it appears below it.
        policeReportsListContainer.getChildren().add(reportsGrid);
    }
    
    // Keyboard shortcuts
    private void bindSceneKeyHandler() {
        // getScene is null until the button is attached to a scene, so calling this too early
        // installs no handler. setOnKeyPressed replaces any key handler the scene already has.
        Scene scene = saveButton.getScene();
        if (scene != null) {
            scene.setOnKeyPressed(this::onSceneKeyPressed);
        }
    }
    
    /**
     * Create enhanced section header with modern styling
     */
    private HBox createSectionHeader(String title, int count) {
        // The header lays out a circular count badge, the title, and a gradient line. CENTER_RIGHT
        // alignment anchors them to the right edge.
        HBox header = new HBox(15);
        header.setAlignment(Pos.CENTER_RIGHT);
        header.setPadding(new Insets(10, 0, 20, 0));
        header.getStyleClass().add("enhanced-section-header");

        // Create icon with count badge
        javafx.scene.layout.StackPane iconContainer = new javafx.scene.layout.StackPane();
        // The circle and the count label share a StackPane, so the number is drawn centred on top
        // of the circle.
        javafx.scene.shape.Circle iconCircle = new javafx.scene.shape.Circle(18);
        iconCircle.setFill(javafx.scene.paint.Color.web("#667eea"));
        iconCircle.setEffect(new javafx.scene.effect.DropShadow(javafx.scene.effect.BlurType.GAUSSIAN,
            javafx.scene.paint.Color.web("#667eea", 0.3), 8, 0, 0, 2));

        Label countLabel = new Label(String.valueOf(count));
        countLabel.setStyle("-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 14px;");

        iconContainer.getChildren().addAll(iconCircle, countLabel);

        Label headerLabel = new Label(title);
        headerLabel.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");

        Region decorativeLine = new Region();
        decorativeLine.setStyle("-fx-background-color: linear-gradient(to right, #667eea, #764ba2); -fx-pref-height: 3px;");
        // Giving the line ALWAYS growth makes it take all the leftover width in the header.
        HBox.setHgrow(decorativeLine, Priority.ALWAYS);

        // Hover effects
        header.setOnMouseEntered(e -> onSectionHeaderMouseEntered(iconContainer, e));

        // Both hover handlers receive the badge container, so the hover reaction applies to the
        // badge rather than the whole header.
        header.setOnMouseExited(e -> onSectionHeaderMouseExited(iconContainer, e));

        header.getChildren().addAll(iconContainer, headerLabel, decorativeLine);
        return header;
    }
    
    /**
     * Create enhanced empty state card with modern styling
     */
    private VBox createEmptyStateCard(String title, String subtitle) {
        // Builds the card shown when the sessions or procedures list is empty, with the given
        // title and subtitle under an animated icon.
        VBox emptyCard = new VBox(15);
        emptyCard.setAlignment(Pos.CENTER);
        emptyCard.setPadding(new Insets(40));
        emptyCard.getStyleClass().add("empty-state-card-enhanced");

        // Enhanced styling
        emptyCard.setStyle("-fx-background-color: linear-gradient(to bottom, #f8f9fa, #ffffff); " +
                          "-fx-border-color: #e9ecef; -fx-border-width: 2; -fx-border-style: dashed; " +
                          "-fx-border-radius: 15; -fx-background-radius: 15;");

        Label emptyIcon = new Label("\ud83d\udccb");
        emptyIcon.setStyle("-fx-font-size: 48px; -fx-opacity: 0.6;");

        // Add floating animation to icon
        javafx.animation.Timeline floatAnimation = new javafx.animation.Timeline(
            new javafx.animation.KeyFrame(javafx.util.Duration.ZERO,
                new javafx.animation.KeyValue(emptyIcon.translateYProperty(), 0)),
            new javafx.animation.KeyFrame(javafx.util.Duration.seconds(2),
                new javafx.animation.KeyValue(emptyIcon.translateYProperty(), -10)),
            new javafx.animation.KeyFrame(javafx.util.Duration.seconds(4),
                new javafx.animation.KeyValue(emptyIcon.translateYProperty(), 0))
        );
        // One cycle lasts 4 seconds: the icon rises 10 px over 2 s and returns over the next 2 s,
        // repeating with no end.
        floatAnimation.setCycleCount(javafx.animation.Timeline.INDEFINITE);
        // The animation starts as soon as the card is built, before it is added to any scene.
        floatAnimation.play();

        Label emptyTitle = new Label(title);
        emptyTitle.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #6c757d;");

        Label emptySubtitle = new Label(subtitle);
        emptySubtitle.setStyle("-fx-font-size: 14px; -fx-text-fill: #adb5bd; -fx-text-alignment: center;");
        emptySubtitle.setWrapText(true);
        // Capping the width at 300 makes long subtitles wrap onto several centred lines instead of
        // widening the card.
        emptySubtitle.setMaxWidth(300);

        emptyCard.getChildren().addAll(emptyIcon, emptyTitle, emptySubtitle);

        // Hover effects for empty card
        emptyCard.setOnMouseEntered(e -> onEmptyStateCardMouseEntered(emptyCard, e));

        emptyCard.setOnMouseExited(e -> onEmptyStateCardMouseExited(emptyCard, e));

        return emptyCard;
    }
    
    /**
     * Refresh administrative tasks list with enhanced FXML UI
     */
    private void refreshAdminTasks() {
        // Follows the same pattern as refreshPoliceReports, but stacks the cards in one column.
        if (adminTasksListContainer == null) return;

        // The container is cleared so repeated calls rebuild rather than append.
        adminTasksListContainer.getChildren().clear();

        // Enhanced section header
        HBox sectionHeader = createSectionHeader("\u0627\u0644\u0645\u0647\u0627\u0645 \u0627\u0644\u0625\u062f\u0627\u0631\u064a\u0629", adminTasks.size());
        adminTasksListContainer.getChildren().add(sectionHeader);

        if (adminTasks.isEmpty()) {
            return; // Section header already shows the empty state
        }

        // Create container for task cards
        VBox tasksContainer = new VBox(15);
        // The style class is assumed to be defined in the view's stylesheet.
        tasksContainer.getStyleClass().add("admin-tasks-container");

        for (int i = 0; i < adminTasks.size(); i++) {
            try {
                // Load the FXML card for each task
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/admin-task-card.fxml"));
                // A fresh loader is used per task, for the same one-load-per-loader reason as the
                // police report cards.
                Node taskCard = loader.load();
                AdminTaskCardController controller = loader.getController();
                
                // Set task data
                controller.setTaskData(adminTasks.get(i), i);
                
                // Set action listener
                final int taskIndex = i;
                controller.setActionListener(new AdminTaskCardController.TaskActionListener() {
                    @Override
                    public void onEdit(AdministrativeTask task, int index) {
                        showAdministrativeTaskDialog(task, index);
                    }
                    
                    @Override
                    public void onDelete(int index) {
                        // Removing by position and then refreshing renumbers the cards that
                        // remain, as with police reports.
                        adminTasks.remove(index);
                        refreshAdminTasks();
                        showToast("\u062a\u0645 \u062d\u0630\u0641 \u0627\u0644\u0645\u0647\u0645\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u064a\u0629 \u0628\u0646\u062c\u0627\u062d", "#dc3545");
                    }
                    
                    @Override
                    public void onMarkComplete(AdministrativeTask task, int index) {
                        // This writes the same task object back at its index, which makes
                        // adminTasks fire a change notification. The tab is not redrawn here.
                        adminTasks.set(index, task);
                        showToast("\u062a\u0645 \u062a\u062d\u062f\u064a\u062f \u0627\u0644\u0645\u0647\u0645\u0629 \u0643\u0645\u0643\u062a\u0645\u0644\u0629", "#28a745");
                    }
                    
                    @Override
                    public void onStatusChanged(AdministrativeTask task, int index, String newStatus) {
                        // The status is stored on the task before the list slot is replaced, so
                        // listeners on adminTasks see the updated value.
                        task.setStatus(newStatus);
                        adminTasks.set(index, task);
                        showToast("\u062a\u0645 \u062a\u062d\u062f\u064a\u062b \u062d\u0627\u0644\u0629 \u0627\u0644\u0645\u0647\u0645\u0629", "#17a2b8");
                    }
                });
                
                // Add to container
                tasksContainer.getChildren().add(taskCard);
                
                // Animate entrance with delay
                javafx.application.Platform.runLater(() -> {
                    try {
                        Thread.sleep(200); // Small delay between animations
                        controller.playEntranceAnimation();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching InterruptedException clears.
                        Thread.currentThread().interrupt();
                    }
                });
                
            } catch (Exception e) {
                // If the FXML card fails to load, the failure is logged and a card built in code
                // takes its slot.
                logger.error("Failed to create admin task card for index " + i, e);
                // Fallback to simple card if FXML loading fails
                Node fallbackCard = createAdminTaskCard(adminTasks.get(i), i);
                tasksContainer.getChildren().add(fallbackCard);
            }
        }

        adminTasksListContainer.getChildren().add(tasksContainer);
    }
    
    /**
     * Create admin task card
     */
    private Node createAdminTaskCard(AdministrativeTask task, int index) {
        // Builds the card used when the FXML task card cannot be loaded. It borrows the session
        // card style class.
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced"); // Reuse session card style

        // Task info
        VBox infoSection = new VBox(8);
        infoSection.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(infoSection, Priority.ALWAYS);

        Label titleLabel = new Label(task.getTitle());
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        // Builds the info line from its parts: priority, or placeholder text when it is null, then
        // the due date only if set, then the status only if non-empty. For example, a task with a
        // priority, no due date and status "S" shows the priority segment, then " | " and the
        // status segment.
        String taskInfo = "\u0627\u0644\u0623\u0648\u0644\u0648\u064a\u0629: " + (task.getPriority() != null ? task.getPriority() : "\u063a\u064a\u0631 \u0645\u062d\u062f\u062f");
        if (task.getDueDate() != null) {
            taskInfo += " | \u062a\u0633\u062a\u062d\u0642 \u0641\u064a: " + task.getDueDate().toString();
        }
        if (task.getStatus() != null && !task.getStatus().isEmpty()) {
            taskInfo += " | \u0627\u0644\u062d\u0627\u0644\u0629: " + task.getStatus();
        }

        Label infoLabel = new Label(taskInfo);
        infoLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        infoSection.getChildren().addAll(titleLabel, infoLabel);

        // Action buttons
        HBox actions = new HBox(8);
        
        Button editBtn = createActionButton("\u062a\u0639\u062f\u064a\u0644", "#17a2b8", "\u270f\ufe0f");
        // Both handlers capture the task and index as they were when the card was built.
        editBtn.setOnAction(e -> onAdminTaskEdit(task, index, e));
        
        Button deleteBtn = createActionButton("\u062d\u0630\u0641", "#dc3545", "\ud83d\uddd1\ufe0f");
        deleteBtn.setOnAction(e -> onAdminTaskDelete(task, index, e));

        actions.getChildren().addAll(editBtn, deleteBtn);
        card.getChildren().addAll(infoSection, actions);

        return card;
    }
    
    /**
     * Refresh sessions list
     */
    private void refreshSessions() {
        // Unlike police reports and tasks, an empty sessions list shows an empty-state card and no
        // count header.
        if (sessionsListContainer == null) return;

        sessionsListContainer.getChildren().clear();

        if (sessions.isEmpty()) {
            VBox emptyCard = createEmptyStateCard("\u0644\u0627 \u062a\u0648\u062c\u062f \u062c\u0644\u0633\u0627\u062a \u0645\u0636\u0627\u0641\u0629", "\u0627\u0636\u063a\u0637 \u0639\u0644\u0649 \u0632\u0631 \u0625\u0636\u0627\u0641\u0629 \u062c\u0644\u0633\u0629 \u0644\u0625\u0636\u0627\u0641\u0629 \u062c\u0644\u0633\u0629 \u062c\u062f\u064a\u062f\u0629");
            sessionsListContainer.getChildren().add(emptyCard);
            return;
        }

        // The count row is added only when at least one session exists.
        HBox countHeader = createCountRow("\u0627\u0644\u062c\u0644\u0633\u0627\u062a \u0627\u0644\u0645\u0636\u0627\u0641\u0629", sessions.size());
        sessionsListContainer.getChildren().add(countHeader);

        for (int i = 0; i < sessions.size(); i++) {
            HBox sessionCard = createSessionCard(sessions.get(i), i);
            // Each card fades in over 300 ms. All fades start in the same pass, so the cards
            // appear together rather than one after another.
            FadeTransition ft = new FadeTransition(Duration.millis(300), sessionCard);
            ft.setFromValue(0.0);
            ft.setToValue(1.0);
            ft.play();
            sessionsListContainer.getChildren().add(sessionCard);
        }
    }
    
    /**
     * Refresh execution procedures list
     */
    private void refreshExecutionProcedures() {
        // Uses the same empty-state, count-row and fade pattern as refreshSessions, applied to
        // executionProcedures.
        if (executionProceduresListContainer == null) return;

        executionProceduresListContainer.getChildren().clear();

        if (executionProcedures.isEmpty()) {
            VBox emptyCard = createEmptyStateCard("\u0644\u0627 \u062a\u0648\u062c\u062f \u0637\u0644\u0628\u0627\u062a \u062a\u0646\u0641\u064a\u0630 \u0645\u0636\u0627\u0641\u0629", "\u0627\u0636\u063a\u0637 \u0639\u0644\u0649 \u0632\u0631 \u0625\u0636\u0627\u0641\u0629 \u0637\u0644\u0628 \u062a\u0646\u0641\u064a\u0630 \u0644\u0625\u0636\u0627\u0641\u0629 \u0637\u0644\u0628 \u062c\u062f\u064a\u062f");
            executionProceduresListContainer.getChildren().add(emptyCard);
            return;
        }

        HBox countHeader = createCountRow("\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u062a\u0646\u0641\u064a\u0630 \u0627\u0644\u0645\u0636\u0627\u0641\u0629", executionProcedures.size());
        executionProceduresListContainer.getChildren().add(countHeader);

        for (int i = 0; i < executionProcedures.size(); i++) {
            VBox procedureCard = createExecutionProcedureCard(executionProcedures.get(i), i);
            // The fade is started before the card joins the container, so the card begins fully
            // transparent.
            FadeTransition ft = new FadeTransition(Duration.millis(300), procedureCard);
            ft.setFromValue(0.0);
            ft.setToValue(1.0);
            ft.play();
            executionProceduresListContainer.getChildren().add(procedureCard);
        }
    }

    /**
     * Create a card view for an execution procedure
     */
    private VBox createExecutionProcedureCard(LegalCase2 procedure, int index) {
        // Builds the card in two parts: a top row with the label, status badge and buttons, then a
        // grid holding only the detail fields that are set.
        VBox card = new VBox(12);
        card.getStyleClass().add("procedure-card-enhanced");
        card.setPadding(new Insets(15));

        // First row: type, status and actions
        HBox row1 = new HBox(15);
        row1.setAlignment(Pos.CENTER_RIGHT);
        // Fixing left-to-right orientation makes children appear in the order they were added,
        // whatever orientation they would otherwise inherit.
        row1.setNodeOrientation(javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);

        // Container for icon and type label
        HBox typeContainer = new HBox(8);
        typeContainer.setAlignment(Pos.CENTER_RIGHT);
        typeContainer.setNodeOrientation(javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);

        Label iconLabel = new Label("\ud83d\udcdd");

        // getCaseNumber supplies the label text, with placeholder text when it is null.
        Label typeLabel = new Label(procedure.getCaseNumber() != null ? procedure.getCaseNumber() : "\u063a\u064a\u0631 \u0645\u062d\u062f\u062f");
        typeLabel.getStyleClass().add("procedure-type-label");
        typeLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 15px;");

        // Adding typeLabel before iconLabel puts the icon to the right of the text under the fixed
        // left-to-right orientation.
        typeContainer.getChildren().addAll(typeLabel, iconLabel);

        // Add spacer
        Region spacer = new Region();
        // The growing spacer pushes the status badge and buttons to the far right of the row.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Status badge
        Label statusBadge = createStatusBadge(procedure.getStatus());

        // Actions for row1
        HBox row1Actions = new HBox(8);
        Button editBtn = createHoverButton("\u062a\u0639\u062f\u064a\u0644", "#2196F3", "\u270f\ufe0f");
        // The handlers capture the index this card was built with, which stays valid until the
        // list next changes and is redrawn.
        editBtn.setOnAction(e -> onProcedureEdit(index, e));
        Button deleteBtn = createHoverButton("\u062d\u0630\u0641", "#f44336", "\ud83d\uddd1\ufe0f");
        deleteBtn.setOnAction(e -> onProcedureDelete(index, e));
        row1Actions.getChildren().addAll(editBtn, deleteBtn);

        row1.getChildren().addAll(typeContainer, spacer, statusBadge, row1Actions);

        // Separator
        javafx.scene.control.Separator separator = new javafx.scene.control.Separator();
        separator.setStyle("-fx-background-color: #e0e0e0;");

        // Details section - using GridPane for better alignment
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(20);
        detailsGrid.setVgap(10);
        // row advances only when a detail is added, so present fields pack upward with no empty
        // rows. For example, with no filing date but a court and a hearing date, the court goes in
        // row 0 and the hearing date in row 1.
        int row = 0;

        if (procedure.getFilingDate() != null) {
            addDetailRow(detailsGrid, row++, "\u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0637\u0644\u0628:", procedure.getFilingDate().format(Formats.DATE_FORMAT), "\ud83d\udcc5");
        }

        // A court value that is only whitespace is treated as absent and gets no row.
        if (procedure.getCourt() != null && !procedure.getCourt().trim().isEmpty()) {
            addDetailRow(detailsGrid, row++, "\u0637\u0631\u064a\u0642\u0629 \u0627\u0644\u062a\u0642\u062f\u064a\u0645:", procedure.getCourt(), "\ud83d\udce4");
        }

        if (procedure.getHearingDate() != null) {
            addDetailRow(detailsGrid, row++, "\u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0642\u0631\u0627\u0631:", procedure.getHearingDate().format(Formats.DATE_FORMAT), "\u2696\ufe0f");
        }

        // Result summary spans both columns
        if (procedure.getPlaintiff() != null && !procedure.getPlaintiff().trim().isEmpty()) {
            // Built only when getPlaintiff is non-blank. Its text wraps at 400 px.
            VBox resultBox = new VBox(5);
            Label resultHeader = new Label("\u0645\u0644\u062e\u0635 \u0627\u0644\u0646\u062a\u064a\u062c\u0629:");
            resultHeader.getStyleClass().add("detail-label");
            Label resultLabel = new Label(procedure.getPlaintiff());
            resultLabel.getStyleClass().add("detail-value");
            resultLabel.setWrapText(true);
            resultLabel.setMaxWidth(400);
            resultBox.getChildren().addAll(resultHeader, resultLabel);
            // This box spans both grid columns and one row, and sits below whatever detail rows
            // were added.
            detailsGrid.add(resultBox, 0, row++, 2, 1);
        }

        card.getChildren().addAll(row1, separator, detailsGrid);

        // Hover effects
        card.setOnMouseEntered(e -> onProcedureCardMouseEntered(card, e));
        card.setOnMouseExited(e -> onProcedureCardMouseExited(card, e));

        return card;
    }

}
