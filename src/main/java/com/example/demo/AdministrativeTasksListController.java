/*
 * Drives a right-to-left JavaFX screen that lists administrative tasks as cards or as a table,
 * with quick status filters, free-text search and a side panel of details. All tasks are loaded
 * from the data-access facade into allTasks. applyFilters narrows them into filteredTasks, and
 * updateTaskCount then refreshes the counter and redraws whichever view is active. Adding a task
 * goes through an optional lawsuit picker, then a client picker, then a modal form. Editing opens
 * the same form, and its save callback writes to the database, syncs attachments and reloads the
 * list.
 */
package com.example.demo;

import com.example.demo.dao.DataAccess;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DateFormatter;
import com.example.demo.utilities.Dialogs;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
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
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdministrativeTasksListController {
    private static final Logger logger = LoggerFactory.getLogger(AdministrativeTasksListController.class);

    @FXML private VBox tasksContainer;
    @FXML private Label taskCountLabel;
    @FXML private Button backButton;
    @FXML private Button addTaskButton;
    @FXML private TextField searchField;
    @FXML private ScrollPane tasksScrollPane;
    @FXML private ScrollPane detailsScrollPane;
    @FXML private VBox detailsContainer;

    // Quick View Toggle Buttons
    @FXML private Button allButton;
    @FXML private Button pendingButton;
    @FXML private Button completedButton;
    @FXML private Button overdueButton;
    @FXML private Button highPriorityButton;

    // Card View / Table View Toggle Controls
    @FXML private Button viewModeToggleButton;
    @FXML private HBox cardsView;
    @FXML private VBox tableView;

    // Table View Components
    @FXML private TableView<AdministrativeTask> tasksTableView;
    @FXML private TableColumn<AdministrativeTask, String> taskIdColumn;
    @FXML private TableColumn<AdministrativeTask, String> titleColumn;
    @FXML private TableColumn<AdministrativeTask, String> taskTypeColumn;
    @FXML private TableColumn<AdministrativeTask, String> categoryColumn;
    @FXML private TableColumn<AdministrativeTask, String> statusColumn;
    @FXML private TableColumn<AdministrativeTask, String> priorityColumn;
    @FXML private TableColumn<AdministrativeTask, String> assignedToColumn;
    @FXML private TableColumn<AdministrativeTask, String> dueDateColumn;
    @FXML private TableColumn<AdministrativeTask, String> expensesColumn;
    @FXML private TableColumn<AdministrativeTask, String> stageTypeColumn;
    @FXML private TableColumn<AdministrativeTask, Void> actionsColumn;

    /**
     * One facade serves every read and write on this screen: tasks, stages, attachments, lawsuits
     * and clients. Every call to it runs on the JavaFX application thread, from handlers, queued
     * runnables and cell factories.
     */
    private final DataAccess dataAccess = new com.example.demo.dao.DatabaseFacade();
    /**
     * Memoizes stage lookups by id, so table cells and card badges that ask for the same stage
     * repeatedly query it once. Nothing in this class ever clears the map, so a name fetched once
     * stays for the life of the controller.
     */
    private final Map<Integer, LegalCase> stageCache = new HashMap<>();

    /**
     * Ids of zero or below skip the lookup and return the default stage label. For a positive id,
     * computeIfAbsent loads the stage once. When the query throws, the mapping function returns
     * null, and computeIfAbsent then stores nothing, so the next call for that id retries. A
     * missing or failed stage also falls back to the default label. For example, id 4 queries on
     * its first call and is served from the cache afterwards.
     */
    private String getStageName(int stageId) {
        if (stageId <= 0) return "ابتدائي";
        LegalCase stage = stageCache.computeIfAbsent(stageId, id -> {
            try {
                return dataAccess.getLitigationStageById(id);
            } catch (SQLException e) {
                return null;
            }
        });
        return stage != null ? stage.getInstanceLevelName() : "ابتدائي";
    }

    // View mode (false = cards, true = table)
    private boolean tableMode = false;

    // Filter state
    private String statusFilter = "all"; // all, pending, completed, overdue, high_priority
    /**
     * Holds the raw text of the search box. matchesSearch trims and lowercases it on each use. It
     * starts empty, so every task passes the search step until the user types.
     */
    private String searchText = "";

    // Data storage
    private List<AdministrativeTask> allTasks = new ArrayList<>();
    /**
     * Holds the result of the last applyFilters run. Each run replaces it with a new list rather
     * than changing it in place. Both views render from it, and editTask looks up positions in it.
     */
    private List<AdministrativeTask> filteredTasks = new ArrayList<>();

    // Button styling
    private final String activeButtonStyle = "-fx-background-color: -status-info; -fx-text-fill: -text-on-primary; -fx-font-size: 12px; -fx-padding: 6 12; -fx-background-radius: 4;";
    /**
     * highlightFilterButton swaps these inline styles onto the quick filter buttons: one button
     * gets activeButtonStyle and the rest get this one. The values use looked-up colours such as
     * -status-info, which resolve only when a stylesheet on the scene defines them.
     */
    private final String inactiveButtonStyle = "-fx-background-color: -bg-hover; -fx-text-fill: -text-secondary; -fx-font-size: 12px; -fx-padding: 6 12; -fx-background-radius: 4;";

    /**
     * Every stage badge on the cards shares this style. It is static because it never varies
     * between instances.
     */
    private static final String stageBadgeStyle = "-fx-background-color: -primary-light; -fx-text-fill: -primary-color; -fx-font-size: 12px; " +
            "-fx-font-weight: bold; -fx-padding: 2 8; -fx-background-radius: 10;";

    @FXML
    public void initialize() {
        // Cards, badges and detail labels are built in code later. Setting right-to-left on both
        // containers now lets everything added to them afterwards inherit that orientation.
        tasksContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        detailsContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        bindFilterButtons();
        bindSearchField();
        bindViewToggle();
        setupTable();

        reloadTasks();
        showPlaceholder(detailsContainer, "اختر مهمة لعرض تفاصيلها.");
    }

    /**
     * Each quick-view button maps to one statusFilter key that matchesFilter understands. The keys
     * must match those case labels exactly, because an unknown key falls through to showing every
     * task. The All button is highlighted at start to match the initial statusFilter value.
     */
    private void bindFilterButtons() {
        allButton.setOnAction(e -> setStatusFilter("all"));
        pendingButton.setOnAction(e -> setStatusFilter("pending"));
        completedButton.setOnAction(e -> setStatusFilter("completed"));
        overdueButton.setOnAction(e -> setStatusFilter("overdue"));
        highPriorityButton.setOnAction(e -> setStatusFilter("high_priority"));

        // Set initial state - "All" is selected by default
        highlightFilterButton(allButton);
    }

    /**
     * Re-filters the in-memory allTasks on every keystroke, with no new database query. The null
     * check lets a layout without a search box use the same controller.
     */
    private void bindSearchField() {
        if (searchField != null) {
            searchField.textProperty().addListener((observable, oldValue, newValue) -> {
                searchText = newValue;
                applyFilters();
            });
        }
    }

    /**
     * Wires the card/table switch only when the layout provides the toggle button; without it the
     * screen stays in card mode.
     */
    private void bindViewToggle() {
        if (viewModeToggleButton != null) {
            viewModeToggleButton.setOnAction(e -> toggleViewMode());
        }
    }

    /**
     * Returns early when the layout has no table, leaving cards as the only view. A custom row
     * factory makes a double-click on a row open that task in the details panel. The isEmpty check
     * ignores the empty filler rows shown below the data.
     */
    private void setupTable() {
        if (tasksTableView == null) return;

        setupColumns();

        // Set row factory for double-click handling
        tasksTableView.setRowFactory(tv -> {
            TableRow<AdministrativeTask> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    AdministrativeTask task = row.getItem();
                    if (task != null) {
                        showTaskDetails(task);
                    }
                }
            });
            return row;
        });
    }

    /**
     * Each column builds its display text from the row's task as a new SimpleStringProperty. A
     * cell therefore shows a snapshot that does not follow later changes to the task object; the
     * list is re-rendered after reloadTasks instead. Each column also gets a header style class
     * and a cell factory that adds the matching cell class.
     */
    private void setupColumns() {
        // Task ID
        taskIdColumn.setCellValueFactory(data ->
                new javafx.beans.property.SimpleStringProperty("#" + data.getValue().getId()));
        taskIdColumn.getStyleClass().add("col-seq");
        taskIdColumn.setCellFactory(col -> createStyledCell("cell-seq"));

        // Title
        titleColumn.setCellValueFactory(data -> {
            // Blank titles fall back to the default text. Titles longer than 30 characters are cut
            // to 27 characters plus an ellipsis, so the cell holds at most 30 characters. A
            // 45-character title, for example, shows its first 27 characters followed by "...".
            String title = valueOrDefault(data.getValue().getTitle(), "غير محدد");
            if (title.length() > 30) {
                title = title.substring(0, 27) + "...";
            }
            return new javafx.beans.property.SimpleStringProperty(title);
        });
        titleColumn.getStyleClass().add("col-parent-case");
        titleColumn.setCellFactory(col -> createStyledCell("cell-parent-case"));

        // Task Type
        taskTypeColumn.setCellValueFactory(data ->
                new javafx.beans.property.SimpleStringProperty(
                        valueOrDefault(data.getValue().getTaskType(), "غير محدد")));
        taskTypeColumn.getStyleClass().add("col-session-type");
        taskTypeColumn.setCellFactory(col -> createStyledCell("cell-session-type"));

        // Category
        categoryColumn.setCellValueFactory(data ->
                new javafx.beans.property.SimpleStringProperty(
                        valueOrDefault(data.getValue().getCategory(), "غير محددة")));
        categoryColumn.getStyleClass().add("col-court");
        categoryColumn.setCellFactory(col -> createStyledCell("cell-court"));

        // Status
        statusColumn.setCellValueFactory(data ->
                new javafx.beans.property.SimpleStringProperty(
                        valueOrDefault(data.getValue().getEffectiveStatus(), "غير محددة")));
        statusColumn.getStyleClass().add("col-decision");
        statusColumn.setCellFactory(col -> createStyledCell("cell-decision"));

        // Priority Badge
        priorityColumn.setCellValueFactory(data ->
                new javafx.beans.property.SimpleStringProperty(
                        valueOrDefault(data.getValue().getPriority(), "عادي")));
        priorityColumn.getStyleClass().add("col-next-session");
        priorityColumn.setCellFactory(col -> createPriorityCell());

        // Assigned To
        assignedToColumn.setCellValueFactory(data ->
                new javafx.beans.property.SimpleStringProperty(
                        valueOrDefault(data.getValue().getAssignee(), "غير محدد")));
        assignedToColumn.getStyleClass().add("col-prev-decision");
        assignedToColumn.setCellFactory(col -> createStyledCell("cell-prev-decision"));

        // Due Date
        dueDateColumn.setCellValueFactory(data -> {
            // Null due dates show the fallback text. Other dates go through the shared
            // DateFormatter instance, the same one the cards and the details panel use.
            java.time.LocalDate due = data.getValue().getDueDate();
            String dateStr = due != null ? DateFormatter.getInstance().format(due) : "غير محدد";
            return new javafx.beans.property.SimpleStringProperty(dateStr);
        });
        dueDateColumn.getStyleClass().add("col-session-date");
        dueDateColumn.setCellFactory(col -> createStyledCell("cell-session-date"));

        // Expenses
        expensesColumn.setCellValueFactory(data -> {
            // Only positive amounts are formatted, with two decimals: 1500.5 becomes "1500.50".
            // Zero or negative amounts show the no-expenses text. String.format uses the default
            // locale, so the decimal separator follows the system settings.
            double expenses = data.getValue().getExpenses();
            String expenseText = expenses > 0 ? String.format("%.2f", expenses) : "لا يوجد";
            return new javafx.beans.property.SimpleStringProperty(expenseText);
        });
        expensesColumn.getStyleClass().add("col-next-session");
        expensesColumn.setCellFactory(col -> createStyledCell("cell-next-session"));

        // Stage Type
        if (stageTypeColumn != null) {
            // This column is optional. Its text comes from getStageName, which may query the
            // database the first time a stage id appears while cells render. Later rows with the
            // same id are served from stageCache.
            stageTypeColumn.setCellValueFactory(data ->
                    new javafx.beans.property.SimpleStringProperty(getStageName(data.getValue().getStageId()))
            );
            stageTypeColumn.getStyleClass().add("col-stage-type");
            stageTypeColumn.setCellFactory(col -> createStyledCell("cell-stage-type"));
        }

        // Actions - Details, Edit and Delete buttons
        actionsColumn.setCellFactory(col -> new TaskActionsCell(this));
    }

    /**
     * Create a styled table cell with the base class and specific column class.
     */
    private TableCell<AdministrativeTask, String> createStyledCell(String columnStyleClass) {
        return new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused for different rows, so both classes are removed first and
                // re-added only for a non-empty item. Otherwise an empty cell would keep the
                // styling of the row it last showed, and repeated updates would pile up duplicate
                // class entries.
                getStyleClass().removeAll("styled-table-cell", columnStyleClass);
                if (item == null || empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    getStyleClass().addAll("styled-table-cell", columnStyleClass);
                }
            }
        };
    }

    /**
     * Create a styled priority cell with color-coded text.
     */
    private TableCell<AdministrativeTask, String> createPriorityCell() {
        return new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // All three priority classes are cleared on every update, so a recycled cell never
                // carries the colour of its previous row alongside the new one.
                getStyleClass().removeAll("styled-table-cell",
                        "cell-priority-high", "cell-priority-medium", "cell-priority-low");
                if (item == null || empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(item);
                    getStyleClass().add("styled-table-cell");
                    // Exactly one colour class is applied. The exact Arabic high values, or High
                    // or Urgent in any case, give the high class. The exact Arabic medium value,
                    // or Medium in any case, gives the medium class. Any other text, including the
                    // default normal label from the value factory, gets the low class.
                    if ("عاجل".equals(item) || "عالي".equals(item) || "High".equalsIgnoreCase(item) || "Urgent".equalsIgnoreCase(item)) {
                        getStyleClass().add("cell-priority-high");
                    } else if ("متوسط".equals(item) || "Medium".equalsIgnoreCase(item)) {
                        getStyleClass().add("cell-priority-medium");
                    } else {
                        getStyleClass().add("cell-priority-low");
                    }
                }
            }
        };
    }

    /**
     * Reads the icon from the classpath icons folder and scales it to 16 by 16 pixels, keeping the
     * aspect ratio and smoothing. Try-with-resources closes the stream once the Image is decoded.
     * When the resource is missing or loading throws, the method returns null, and
     * setGraphic(null) then leaves the button showing text only.
     */
    final ImageView loadIcon(String name) {
        try (InputStream is = getClass().getResourceAsStream("/com/example/demo/icons/" + name)) {
            if (is != null) {
                Image img = new Image(is, 16, 16, true, true);
                ImageView iv = new ImageView(img);
                iv.setFitWidth(16);
                iv.setFitHeight(16);
                return iv;
            }
        } catch (Exception e) {
            logger.error("Failed to load icon: " + name);
        }
        return null;
    }

    @FXML
    private void handleBackButton(ActionEvent event) {
        goBack();
    }

    /**
     * Selection happens in two steps. The lawsuit picker returns empty when the user skips or
     * closes it, and only then does the client picker appear. With a lawsuit, both its id and its
     * client id go to the form; without one, lawsuitId 0 is passed, which showTaskForm treats as
     * no lawsuit. An index of -1 and a null task make the form's save callback add a new task.
     * Cancelling the client picker ends the flow without opening the form.
     */
    @FXML
    private void handleAddTask(ActionEvent event) {
        Optional<Lawsuit> selectedLawsuit = selectLawsuitDialog();
        
        if (selectedLawsuit.isPresent()) {
            Lawsuit lawsuit = selectedLawsuit.get();
            showTaskForm(null, -1, lawsuit.getId(), lawsuit.getClientId());
        } else {
            Optional<Integer> selectedClientId = selectClientDialog();
            if (selectedClientId.isPresent()) {
                showTaskForm(null, -1, 0, selectedClientId.get());
            }
        }
    }

    /**
     * Stores the key, moves the highlight, then re-filters. The switch has no default, so a key
     * not listed keeps the previous button highlighted, while matchesFilter treats that key like
     * all.
     */
    private void setStatusFilter(String status) {
        this.statusFilter = status;

        // Update button styles
        switch (status) {
            case "all" -> highlightFilterButton(allButton);
            case "pending" -> highlightFilterButton(pendingButton);
            case "completed" -> highlightFilterButton(completedButton);
            case "overdue" -> highlightFilterButton(overdueButton);
            case "high_priority" -> highlightFilterButton(highPriorityButton);
        }

        applyFilters();
    }

    /**
     * All five buttons are reset before one is highlighted, so at most one looks active. The null
     * checks allow layouts that lack some buttons, and passing null clears every highlight.
     */
    private void highlightFilterButton(Button activeButton) {
        // Reset all buttons
        if (allButton != null) allButton.setStyle(inactiveButtonStyle);
        if (pendingButton != null) pendingButton.setStyle(inactiveButtonStyle);
        if (completedButton != null) completedButton.setStyle(inactiveButtonStyle);
        if (overdueButton != null) overdueButton.setStyle(inactiveButtonStyle);
        if (highPriorityButton != null) highPriorityButton.setStyle(inactiveButtonStyle);

        // Highlight selected button
        if (activeButton != null) activeButton.setStyle(activeButtonStyle);
    }

    /**
     * Finds the task's position in filteredTasks by id rather than by object identity, so a
     * reloaded copy with the same id still matches. The save callback uses the index only as a
     * flag: zero or more means update. If the task is not in the current filtered list, the index
     * stays -1 and the save takes the add path.
     */
    final void editTask(AdministrativeTask task) {
        int index = -1;
        for (int i = 0; i < filteredTasks.size(); i++) {
            if (filteredTasks.get(i).getId() == task.getId()) {
                index = i;
                break;
            }
        }
        showTaskForm(task, index, task.getLawsuitId(), task.getClientId());
    }

    /**
     * Loads the form FXML afresh on every call, so each open gets a new
     * AddAdministrativeTaskFormController. The lawsuit id is passed only when positive, the client
     * id is always passed, and an existing task is handed over last. showAndWait blocks until the
     * listener closes the window. If the FXML fails to load, the IOException is logged and shown,
     * and nothing is saved.
     */
    private void showTaskForm(AdministrativeTask task, int index, int lawsuitId, int clientId) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-administrative-task-form.fxml"));
            Parent root = loader.load();
            AddAdministrativeTaskFormController controller = loader.getController();
            
            if (lawsuitId > 0) {
                controller.setLawsuitId(lawsuitId);
            }
            controller.setParentId(clientId);
            if (task != null) {
                controller.setTask(task);
            }

            Stage stage = new Stage();
            // The form is application-modal, so the list cannot be used while it is open. The
            // owner is set only when the add button is already in a scene, which ties the form to
            // the list window whenever that window exists.
            stage.initModality(Modality.APPLICATION_MODAL);
            if (addTaskButton != null && addTaskButton.getScene() != null) {
                stage.initOwner(addTaskButton.getScene().getWindow());
            }
            stage.setTitle(task == null ? "إضافة مهمة إدارية جديدة" : "تعديل المهمة الإدارية");
            stage.setScene(new Scene(root));
            // The form opens in a new Scene, which does not share the list scene's stylesheets, so
            // the tasks stylesheet is attached to it directly.
            stage.getScene().getStylesheets().add(getClass().getResource("/com/example/demo/css/domain/tasks.css").toExternalForm());

            controller.setListener(new AddAdministrativeTaskFormController.TaskFormListener() {
                @Override
                public void onSaved(AdministrativeTask updated) {
                    try {
                        // Takes the update path only when an existing task was passed and editTask
                        // found it in filteredTasks; every other case inserts a new task. A
                        // success message is shown, and dismissed, before the attachments are
                        // synced.
                        if (index >= 0 && task != null) {
                            dataAccess.updateAdministrativeTask(updated);
                            showMessage("نجاح", "تم تحديث بيانات المهمة بنجاح.");
                        } else {
                            dataAccess.addAdministrativeTask(updated);
                            showMessage("نجاح", "تمت إضافة المهمة الجديدة بنجاح.");
                        }
                        // Runs only when the write succeeded, because an SQLException jumps
                        // straight to the catch. Lawsuit and stage ids of zero or below become
                        // null: a task with lawsuitId 0 and stageId 3 syncs with lawsuit null and
                        // stage 3. reloadTasks then rebuilds the whole list from the database
                        // rather than patching the edited entry.
                        AttachmentUtils.saveAttachments(dataAccess, controller.getAttachments(), controller.getPendingAttachments(), "TASK", updated.getId(),
                                updated.getLawsuitId() > 0 ? updated.getLawsuitId() : null,
                                updated.getStageId() > 0 ? updated.getStageId() : null);
                        reloadTasks();
                    } catch (SQLException e) {
                        logger.error("Failed to save administrative task", e);
                        showError("خطأ في قاعدة البيانات", (index >= 0 ? "فشل تحديث المهمة: " : "فشل إضافة المهمة: ") + e.getMessage());
                    }
                    // The close sits after the try, so the form closes on both success and
                    // database failure. Any message or error dialog is dismissed first, because
                    // those dialogs use showAndWait.
                    stage.close();
                }

                @Override
                public void onCancelled() {
                    stage.close();
                }
            });

            stage.showAndWait();
        } catch (IOException e) {
            logger.error("فشل في تحميل نموذج المهمة الإدارية.", e);
            showError("خطأ فادح", "لا يمكن تحميل نموذج المهمة الإدارية: " + e.getMessage());
        }
    }

    final void confirmDelete(AdministrativeTask task) {
        Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION);
        confirmDialog.setTitle("تأكيد الحذف");
        confirmDialog.setHeaderText("حذف المهمة: " + task.getTitle());
        // The confirmation names the task title twice, in the header and the body, and appends the
        // due date through Formats.formatDate only when the task has one.
        confirmDialog.setContentText("هل أنت متأكد من حذف المهمة «" + task.getTitle() + "»" +
                (task.getDueDate() != null ? " (الاستحقاق: " + com.example.demo.utilities.Formats.formatDate(task.getDueDate()) + ")" : "") +
                "؟ لا يمكن التراجع.");
        confirmDialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        confirmDialog.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // For now just show info message
                showInfo("قيد التطوير", "سيتم إضافة وظيفة حذف المهام قريباً.");
            }
        });
    }

    /**
     * Queued with Platform.runLater, so callers return before the query runs. On success the whole
     * allTasks list is replaced, and applyFilters re-applies the current filter and search, so
     * both survive a reload. On failure allTasks keeps its previous contents and the card area
     * shows an error placeholder.
     */
    private void reloadTasks() {
        Platform.runLater(() -> {
            try {
                allTasks = dataAccess.getAllAdministrativeTasks();
                applyFilters();
            } catch (SQLException e) {
                showError("خطأ في قاعدة البيانات", "فشل تحميل قائمة المهام: " + e.getMessage());
                showPlaceholder(tasksContainer, "خطأ في تحميل البيانات.");
            }
        });
    }

    /**
     * Builds a card from separate section builders in a fixed order: header, parties, dates and
     * notes, then the optional attachments, then the action buttons last. Each call queries
     * attachments from the database, so redrawing N cards runs N attachment queries.
     */
    private Node buildTaskCard(AdministrativeTask task) {
        VBox card = new VBox(15);
        card.setPadding(new Insets(20));
        card.setMaxWidth(Double.MAX_VALUE);
        card.setStyle("-fx-background-color: -bg-card; -fx-border-color: -border-default; " +
                "-fx-border-width: 1px; -fx-border-radius: 12px; -fx-background-radius: 12px; " +
                "-fx-effect: -shadow-sm;");

        // Header section with title and badges
        VBox headerBox = buildHeaderBox(task);

        // Parties/details section
        VBox partiesBox = buildPartiesBox(task);

        // Dates/metrics section
        VBox datesBox = buildDatesBox(task);

        // Actions and notes section
        VBox notesBox = buildNotesBox(task);

        // Attachments section
        VBox attachmentsBox = buildAttachmentsBox(task);

        // Interactive buttons
        HBox actionsBox = buildActionButtons(task);

        // Add all sections to card
        addHoverEffect(card);
        card.getChildren().addAll(headerBox, partiesBox, datesBox, notesBox);
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }
        card.getChildren().add(actionsBox);

        return card;
    }

    /**
     * Returns null instead of an empty box when the query fails, returns null, or finds nothing,
     * and buildTaskCard then leaves the section out. A query failure is only logged, so the card
     * appears without attachments and no dialog is shown.
     */
    private VBox buildAttachmentsBox(AdministrativeTask task) {
        java.util.List<com.example.demo.model.Attachment> attachments;
        try {
            attachments = dataAccess.getAttachmentsByEntity("TASK", task.getId());
        } catch (SQLException e) {
            logger.error("Failed to load attachments for task: " + task.getId() + " - " + e.getMessage());
            return null;
        }
        if (attachments == null || attachments.isEmpty()) {
            return null;
        }

        VBox attachmentsBox = new VBox(6);
        attachmentsBox.setAlignment(Pos.TOP_RIGHT);
        attachmentsBox.setMaxWidth(Double.MAX_VALUE);
        attachmentsBox.setStyle("-fx-background-color: -bg-main; -fx-background-radius: 8px; " +
                "-fx-border-color: -border-default; -fx-border-width: 1px; -fx-border-radius: 8px; -fx-padding: 10px;");

        Label header = new Label("📎 مرفقات المهمة (" + attachments.size() + "):");
        header.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -secondary-color;");

        FlowPane chipsPane = new FlowPane(8, 8);
        chipsPane.setAlignment(Pos.TOP_RIGHT);
        chipsPane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        for (com.example.demo.model.Attachment att : attachments) {
            javafx.scene.control.Button chip = new javafx.scene.control.Button(att.getFileName());
            chip.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; " +
                    "-fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;");
            // Enter and exit replace the whole inline style instead of toggling a class. Both
            // strings must keep the same padding, radius and font size, or the chip would change
            // size on hover.
            chip.setOnMouseEntered(e -> chip.setStyle("-fx-background-color: #bee3f8; -fx-text-fill: #2779bd; " +
                    "-fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;"));
            chip.setOnMouseExited(e -> chip.setStyle("-fx-background-color: #ebf8ff; -fx-text-fill: #2b6cb0; " +
                    "-fx-background-radius: 4px; -fx-cursor: hand; -fx-font-size: 12px; -fx-padding: 4px 10px;"));
            chip.setOnAction(e -> {
                e.consume();
                // Prefers the attachment's in-memory source file and falls back to its stored
                // path. Existence is checked on the FX thread first, and a missing file shows a
                // warning immediately. Desktop.open is handed to BackgroundTask, and any failure
                // is reported through Platform.runLater, so the error dialog is created on the FX
                // thread even when the runnable runs elsewhere.
                File f = att.getSourceFile() != null ? att.getSourceFile() : new File(att.getFilePath());
                if (f.exists()) {
                    BackgroundTask.ofRunnable(() -> {
                        try {
                            Desktop.getDesktop().open(f);
                        } catch (Exception err) {
                            logger.error("Error opening task attachment: " + f.getName() + " - " + err.getMessage());
                            Platform.runLater(() -> Dialogs.showError("خطأ في فتح الملف", "تعذّر فتح الملف: " + err.getMessage()));
                        }
                    }).setName("فتح مرفق المهمة: " + f.getName()).run();
                } else {
                    Dialogs.showWarning("الملف غير موجود", "ملف المرفق غير موجود في المسار المخصص أو تم حذفه.");
                }
            });
            chipsPane.getChildren().add(chip);
        }

        attachmentsBox.getChildren().addAll(header, chipsPane);
        // Consumes clicks anywhere in the attachments area, so they stop here instead of bubbling
        // up to the card and its containers.
        attachmentsBox.setOnMouseClicked(e -> e.consume());
        return attachmentsBox;
    }

    /**
     * Badges are added in the order type, category, id, then stage. Type and category are skipped
     * when blank, and the id badge is always present. The stage badge appears only for a positive
     * stage id, so cards never show getStageName's default label. Status and priority badges take
     * their background from the task's style getters, inserted as-is into the inline CSS.
     */
    private VBox buildHeaderBox(AdministrativeTask task) {
        VBox header = new VBox(10);

        // Title with icon
        Label titleLabel = new Label("📋 " + valueOrDefault(task.getTitle(), "مهمة بدون عنوان"));
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: -text-primary;");
        titleLabel.setWrapText(true);

        // Badges row
        HBox badgesRow = new HBox(15);
        badgesRow.setAlignment(Pos.CENTER_RIGHT);

        // Task ID badge
        Label idBadge = new Label("#" + task.getId());
        idBadge.setStyle("-fx-background-color: -bg-hover; -fx-text-fill: -text-secondary; " +
                "-fx-padding: 4 8; -fx-background-radius: 8; -fx-font-size: 12px; -fx-font-weight: bold;");

        // Task Type Badge
        if (task.getTaskType() != null && !task.getTaskType().trim().isEmpty()) {
            Label typeBadge = new Label(task.getTaskType());
            typeBadge.setStyle("-fx-background-color: #3498db; -fx-text-fill: white; " +
                    "-fx-padding: 4 8; -fx-background-radius: 8; -fx-font-size: 12px;");
            badgesRow.getChildren().add(typeBadge);
        }

        // Category Badge
        if (task.getCategory() != null && !task.getCategory().trim().isEmpty()) {
            Label categoryBadge = new Label(task.getCategory());
            categoryBadge.setStyle("-fx-background-color: #9b59b6; -fx-text-fill: white; " +
                    "-fx-padding: 4 8; -fx-background-radius: 8; -fx-font-size: 12px;");
            badgesRow.getChildren().add(categoryBadge);
        }

        badgesRow.getChildren().add(idBadge);

        if (task.getStageId() > 0) {
            Label stageLabel = new Label(getStageName(task.getStageId()));
            stageLabel.setStyle(stageBadgeStyle);
            badgesRow.getChildren().add(stageLabel);
        }

        // Status and Priority badges row
        HBox statusRow = new HBox(10);
        statusRow.setAlignment(Pos.CENTER_RIGHT);

        // Status Badge
        Label statusBadge = new Label(valueOrDefault(task.getEffectiveStatus(), "غير محددة"));
        statusBadge.setStyle("-fx-background-color: " + task.getStatusStyle() + "; " +
                "-fx-text-fill: -text-on-primary; -fx-padding: 6 12; -fx-background-radius: 12; " +
                "-fx-font-size: 13px; -fx-font-weight: bold;");

        // Priority Badge
        Label priorityBadge = new Label(valueOrDefault(task.getPriority(), "عادي"));
        priorityBadge.setStyle("-fx-background-color: " + task.getPriorityStyle() + "; " +
                "-fx-text-fill: -text-on-primary; -fx-padding: 6 12; -fx-background-radius: 12; " +
                "-fx-font-size: 13px; -fx-font-weight: bold;");

        // Priority is added before status. Under the inherited right-to-left orientation, the
        // first child sits at the right edge.
        statusRow.getChildren().addAll(priorityBadge, statusBadge);
        header.getChildren().addAll(titleLabel, badgesRow, statusRow);

        return header;
    }

    /**
     * Description, assignee and the responsible person each appear only when non-blank. The
     * responsible person is read through getLocation and labelled as in the details panel. The assignment group
     * is added only when at least one of its two labels exists, so a task with neither leaves this
     * box empty.
     */
    private VBox buildPartiesBox(AdministrativeTask task) {
        VBox partiesBox = new VBox(8);

        // Description section
        if (task.getDescription() != null && !task.getDescription().trim().isEmpty()) {
            VBox descSection = createSection("الوصف", task.getDescription(), "-bg-elevated", "-text-secondary");
            partiesBox.getChildren().add(descSection);
        }

        // Assignee and responsible person
        VBox assignmentBox = new VBox(5);

        if (task.getAssignee() != null && !task.getAssignee().trim().isEmpty()) {
            Label assigneeLabel = new Label("👤 مكلف إلى: " + task.getAssignee());
            assigneeLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: -text-primary; -fx-font-weight: bold;");
            assignmentBox.getChildren().add(assigneeLabel);
        }

        if (task.getLocation() != null && !task.getLocation().trim().isEmpty()) {
            Label locationLabel = new Label("👨‍💼 الشخص المسؤول: " + task.getLocation());
            locationLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: -text-primary;");
            assignmentBox.getChildren().add(locationLabel);
        }

        if (!assignmentBox.getChildren().isEmpty()) {
            partiesBox.getChildren().add(assignmentBox);
        }

        return partiesBox;
    }

    private VBox buildDatesBox(AdministrativeTask task) {
        VBox datesBox = new VBox(8);

        // Dates Section
        VBox datesSection = new VBox(5);
        if (task.getDueDate() != null) {
            Label dueDateLabel = new Label("📅 تاريخ الاستحقاق: " + DateFormatter.getInstance().format(task.getDueDate()));
            // The due-date colour is chosen in priority order: overdue gives danger, otherwise due
            // today gives warning, otherwise success. A task due tomorrow, for example, shows the
            // success colour. The banner below follows the same order, so a card never shows both
            // the overdue and the due-today banner.
            dueDateLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: " +
                    (task.isOverdue() ? "-status-danger" : task.isDueToday() ? "-status-warning" : "-status-success") +
                    "; -fx-font-weight: bold;");
            datesSection.getChildren().add(dueDateLabel);
        }

        if (task.getCompletedDate() != null) {
            Label completedLabel = new Label("✅ تاريخ الإنجاز: " + DateFormatter.getInstance().format(task.getCompletedDate()));
            completedLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: -status-success;");
            datesSection.getChildren().add(completedLabel);
        }

        if (!datesSection.getChildren().isEmpty()) {
            datesBox.getChildren().add(datesSection);
        }

        // Expenses Section (if any)
        if (task.getExpenses() > 0) {
            // Expenses appear only when positive, formatted by Formats.formatCurrency. The
            // expense notes are appended on a new line when they are non-blank.
            String expenseInfo = com.example.demo.utilities.Formats.formatCurrency(task.getExpenses());
            if (task.getExpenseNotes() != null && !task.getExpenseNotes().trim().isEmpty()) {
                expenseInfo += "\n" + task.getExpenseNotes();
            }
            VBox expensesSection = createSection("المصاريف", expenseInfo,
                    "-status-warning-bg", "-status-warning-strong");
            datesBox.getChildren().add(expensesSection);
        }

        // Warning indicators
        if (task.isOverdue()) {
            Label warningLabel = new Label("⚠️ مهمة متأخرة!");
            warningLabel.setStyle("-fx-background-color: -status-danger-bg; -fx-text-fill: -status-danger-strong; " +
                    "-fx-padding: 8 12; -fx-background-radius: 8; -fx-font-size: 13px; -fx-font-weight: bold; " +
                    "-fx-border-color: -status-danger; -fx-border-width: 1;");
            datesBox.getChildren().add(warningLabel);
        } else if (task.isDueToday()) {
            Label warningLabel = new Label("📅 مستحقة اليوم");
            warningLabel.setStyle("-fx-background-color: -status-warning-bg; -fx-text-fill: -status-warning-strong; " +
                    "-fx-padding: 8 12; -fx-background-radius: 8; -fx-font-size: 13px; -fx-font-weight: bold; " +
                    "-fx-border-color: -status-warning; -fx-border-width: 1;");
            datesBox.getChildren().add(warningLabel);
        }

        return datesBox;
    }

    /**
     * Actions and notes become coloured sections only when non-blank. When both are blank, this
     * returns an empty box, which buildTaskCard still adds to the card.
     */
    private VBox buildNotesBox(AdministrativeTask task) {
        VBox notesBox = new VBox(8);

        // Actions Section
        if (task.getActions() != null && !task.getActions().trim().isEmpty()) {
            VBox actionsSection = createSection("الإجراءات المتخذة", task.getActions(),
                    "-status-success-bg", "-status-success-strong");
            notesBox.getChildren().add(actionsSection);
        }

        // Notes Section
        if (task.getNotes() != null && !task.getNotes().trim().isEmpty()) {
            VBox notesSection = createSection("الملاحظات", task.getNotes(),
                    "-status-info-bg", "-status-info-strong");
            notesBox.getChildren().add(notesSection);
        }

        return notesBox;
    }

    /**
     * The buttons capture the task object itself, so edit and details act on the task as it was
     * when the card was built; a reload rebuilds every card with fresh objects. The lawsuit button
     * exists only for a positive lawsuit id and is added first, so the final order is lawsuit,
     * edit, details.
     */
    private HBox buildActionButtons(AdministrativeTask task) {
        HBox buttons = new HBox(10);
        buttons.setAlignment(Pos.CENTER_RIGHT);

        // Detailed view button
        Button detailsBtn = new Button("عرض التفاصيل الكاملة");
        detailsBtn.setStyle("-fx-background-color: -status-info; -fx-text-fill: -text-on-primary; -fx-font-weight: bold; " +
                "-fx-background-radius: 8; -fx-padding: 10 16; -fx-font-size: 13px;");
        detailsBtn.setOnAction(e -> showTaskDetails(task));

        // View lawsuit button (if task belongs to a lawsuit)
        if (task.getLawsuitId() > 0) {
            Button lawsuitBtn = new Button("تفاصيل القضية #" + task.getLawsuitId());
            lawsuitBtn.setStyle("-fx-background-color: -status-success; -fx-text-fill: -text-on-primary; -fx-font-weight: bold; " +
                    "-fx-background-radius: 8; -fx-padding: 10 16; -fx-font-size: 13px;");
            lawsuitBtn.setOnAction(e -> openLawsuitDetails(task.getLawsuitId()));
            buttons.getChildren().add(lawsuitBtn);
        }

        // Edit button
        Button editBtn = new Button("تعديل");
        editBtn.setStyle("-fx-background-color: -status-warning; -fx-text-fill: -text-on-primary; -fx-font-weight: bold; " +
                "-fx-background-radius: 8; -fx-padding: 10 16; -fx-font-size: 13px;");
        editBtn.setOnAction(e -> editTask(task));

        buttons.getChildren().addAll(editBtn, detailsBtn);
        return buttons;
    }

    /**
     * The same textColor colours the heading, the body text and the body border, while bgColor
     * fills only the body. Callers pass looked-up colour names, which are inserted as-is into the
     * inline style.
     */
    private VBox createSection(String title, String content, String bgColor, String textColor) {
        VBox section = new VBox(5);

        Label titleLabel = new Label(title + ":");
        titleLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: " + textColor + ";");

        Label contentLabel = new Label(content);
        contentLabel.setWrapText(true);
        contentLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: " + textColor + "; " +
                "-fx-padding: 8 12; -fx-background-color: " + bgColor + "; " +
                "-fx-border-color: " + textColor + "; -fx-border-width: 1; " +
                "-fx-border-radius: 6; -fx-background-radius: 6;");

        section.getChildren().addAll(titleLabel, contentLabel);
        return section;
    }

    /**
     * Works by editing the card's inline style string. On enter it appends a hand cursor and a
     * larger shadow. On exit it removes the appended cursor and rewrites the larger shadow back to
     * the small one. The exit edits must match the appended fragments exactly, including their
     * leading space. replaceAll reads its first argument as a regular expression, which here
     * matches literally because the fragment contains no special characters.
     */
    private void addHoverEffect(VBox card) {
        card.setOnMouseEntered(e -> {
            card.setStyle(card.getStyle() + " -fx-cursor: hand; -fx-effect: -shadow-md;");
        });

        card.setOnMouseExited(e -> {
            card.setStyle(card.getStyle()
                    .replace(" -fx-cursor: hand;", "")
                    .replaceAll(" -fx-effect: -shadow-md;", " -fx-effect: -shadow-sm;"));
        });
    }

    /**
     * Loads the lawsuit details view and configures its controller by reflection, matching on the
     * simple class name only. Each method is looked up and invoked in its own try, so a missing
     * callback is logged at info level and the rest still run. A failure in loadLawsuitDetails
     * shows an error and returns before any window is created. A controller with any other class
     * name gets a window with no callbacks and no data loaded.
     */
    private void openLawsuitDetails(int lawsuitId) {
        try {
            // Use the lawsuit details screen
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-details-view.fxml"));
            Parent root = loader.load();

            // Get the controller and set callbacks via reflection
            Object controller = loader.getController();
            if (controller.getClass().getSimpleName().equals("LawsuitDetailsController")) {
                try {
                    // Use reflection to call methods safely
                    Class<?> clazz = controller.getClass();

                    // Set back callback
                    try {
                        var setOnBackCallbackMethod = clazz.getMethod("setOnBackCallback", Runnable.class);
                        // The callback looks up root's window when it runs, not now. root has no
                        // scene until it is placed in the Stage below, so the callback only works
                        // once that window is shown.
                        setOnBackCallbackMethod.invoke(controller, (Runnable) () -> ((Stage) root.getScene().getWindow()).close());
                    } catch (Exception e) {
                        logger.info("setOnBackCallback method not found or failed: " + e.getMessage());
                    }

                    // Set edit callback
                    try {
                        var setOnEditCallbackMethod = clazz.getMethod("setOnEditCallback", Runnable.class);
                        // Editing from the details screen is handled like going back: the window
                        // holding root is closed.
                        setOnEditCallbackMethod.invoke(controller, (Runnable) () -> ((Stage) root.getScene().getWindow()).close());
                    } catch (Exception e) {
                        logger.info("setOnEditCallback method not found or failed: " + e.getMessage());
                    }

                    // Load lawsuit details
                    try {
                        var loadLawsuitDetailsMethod = clazz.getMethod("loadLawsuitDetails", int.class);
                        loadLawsuitDetailsMethod.invoke(controller, lawsuitId);
                    } catch (Exception e) {
                        logger.error("Failed to load lawsuit details: " + e.getMessage());
                        showError("خطأ في تحميل البيانات", "فشل في تحميل تفاصيل القضية: " + e.getMessage());
                        return;
                    }

                } catch (Exception e) {
                    logger.error("Error setting up LawsuitDetailsController: " + e.getMessage());
                }
            }

            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(tasksContainer.getScene().getWindow());
            stage.setTitle("تفاصيل القضية #" + lawsuitId);
            stage.setScene(new Scene(root));
            stage.setMaximized(true);
            // Uses show rather than showAndWait, so this method returns at once while the
            // maximised window stays modal over the whole application.
            stage.show();

        } catch (IOException e) {
            logger.error("Failed to load lawsuit details view: " + e.getMessage());
            showError("خطأ في النظام", "لا يمكن فتح شاشة تفاصيل القضية: " + e.getMessage());
        }
    }

    /**
     * Rebuilds the details panel from scratch for one task, clearing whatever was there. Every
     * field is shown, with blank values replaced by fallback text, so the layout is the same for
     * every task. Status and priority colours come from the task's style getters, and the due date
     * switches to the danger colour only when the task is overdue.
     */
    final void showTaskDetails(AdministrativeTask task) {
        detailsContainer.getChildren().clear();

        // Header
        Label headerLabel = new Label("تفاصيل المهمة الإدارية");
        headerLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: -text-primary; -fx-padding: 0 0 15 0;");
        detailsContainer.getChildren().add(headerLabel);

        // Basic Information Section
        VBox basicInfoSection = createSectionHeader("المعلومات الأساسية");
        basicInfoSection.getChildren().addAll(
            createInfoLabel("عنوان المهمة:", valueOrDefault(task.getTitle(), "غير محدد"), "-text-primary"),
            createInfoLabel("نوع المهمة:", valueOrDefault(task.getTaskType(), "غير محدد"), "-text-secondary"),
            createInfoLabel("فئة المهمة:", valueOrDefault(task.getCategory(), "غير محددة"), "-text-secondary"),
            createInfoLabel("الوصف:", valueOrDefault(task.getDescription(), "لا يوجد وصف"), "-text-secondary")
        );
        detailsContainer.getChildren().add(basicInfoSection);

        // Status and Priority Section
        VBox statusSection = createSectionHeader("الحالة والأولوية");
        Label statusLabel = createInfoLabel("الحالة:", valueOrDefault(task.getEffectiveStatus(), "غير محددة"), task.getStatusStyle());
        Label priorityLabel = createInfoLabel("الأولوية:", valueOrDefault(task.getPriority(), "عادي"), task.getPriorityStyle());
        statusSection.getChildren().addAll(statusLabel, priorityLabel);
        detailsContainer.getChildren().add(statusSection);

        // Assignment Section
        VBox assignmentSection = createSectionHeader("المسؤولية والتكليف");
        assignmentSection.getChildren().addAll(
            createInfoLabel("مكلف إلى:", valueOrDefault(task.getAssignee(), "غير محدد"), "-text-primary"),
            createInfoLabel("الشخص المسؤول:", valueOrDefault(task.getLocation(), "غير محدد"), "-text-primary")
        );
        detailsContainer.getChildren().add(assignmentSection);

        // Dates Section
        VBox datesSection = createSectionHeader("التواريخ المهمة");
        datesSection.getChildren().addAll(
            createInfoLabel("تاريخ الاستحقاق:",
                task.getDueDate() != null ? DateFormatter.getInstance().format(task.getDueDate()) : "غير محدد",
                task.isOverdue() ? "-status-danger" : "-text-primary"),
            createInfoLabel("تاريخ الإنجاز:",
                task.getCompletedDate() != null ? DateFormatter.getInstance().format(task.getCompletedDate()) : "لم يكتمل بعد",
                "-text-primary"),
            createInfoLabel("تاريخ الإنشاء:",
                task.getCreatedAt() != null ? formatDateTime(task.getCreatedAt()) : "غير محدد",
                "-text-muted"),
            createInfoLabel("تاريخ آخر تحديث:",
                task.getUpdatedAt() != null ? formatDateTime(task.getUpdatedAt()) : "غير محدد",
                "-text-muted")
        );
        detailsContainer.getChildren().add(datesSection);

        // Financial Section
        VBox financialSection = createSectionHeader("المعلومات المالية");
        financialSection.getChildren().addAll(
            createInfoLabel("المصاريف:",
                task.getExpenses() > 0 ? com.example.demo.utilities.Formats.formatCurrency(task.getExpenses()) : "لا توجد مصاريف",
                task.getExpenses() > 0 ? "-status-warning" : "-status-success"),
            createInfoLabel("ملاحظات المصاريف:", valueOrDefault(task.getExpenseNotes(), "لا توجد ملاحظات"), "-text-secondary")
        );
        detailsContainer.getChildren().add(financialSection);

        // Actions and Notes Section
        VBox actionsSection = createSectionHeader("الإجراءات والملاحظات");
        actionsSection.getChildren().addAll(
            createInfoBox("الإجراءات المتخذة:", valueOrDefault(task.getActions(), "لا توجد إجراءات مسجلة")),
            createInfoBox("الملاحظات:", valueOrDefault(task.getNotes(), "لا توجد ملاحظات"))
        );
        detailsContainer.getChildren().add(actionsSection);

        // Related Information
        VBox relatedSection = createSectionHeader("معلومات الربط");
        // The client id is printed as a raw number, including 0. A lawsuit id of zero or below is
        // replaced with the not-linked text.
        relatedSection.getChildren().addAll(
            createInfoLabel("معرف العميل:", String.valueOf(task.getClientId()), "-status-info"),
            createInfoLabel("معرف القضية:",
                task.getLawsuitId() > 0 ? String.valueOf(task.getLawsuitId()) : "غير مرتبطة بقضية",
                "-status-info")
        );
        detailsContainer.getChildren().add(relatedSection);

        // Warnings and notifications
        if (task.isOverdue()) {
            // At most one banner is shown: overdue beats due today, which beats due within the
            // week. The checks must keep this order for the most urgent state to win. These
            // banners use fixed hex colours rather than the theme's looked-up colours.
            Label overdueWarning = new Label("⚠️ هذه المهمة متأخرة!");
            overdueWarning.setStyle("-fx-background-color: #ffebee; -fx-text-fill: #c62828; " +
                    "-fx-padding: 10; -fx-border-color: #ef5350; -fx-border-width: 1; " +
                    "-fx-border-radius: 5; -fx-background-radius: 5; -fx-font-weight: bold;");
            detailsContainer.getChildren().add(overdueWarning);
        } else if (task.isDueToday()) {
            Label todayWarning = new Label("📅 هذه المهمة مستحقة اليوم!");
            todayWarning.setStyle("-fx-background-color: #fff3e0; -fx-text-fill: #ef6c00; " +
                    "-fx-padding: 10; -fx-border-color: #ff9800; -fx-border-width: 1; " +
                    "-fx-border-radius: 5; -fx-background-radius: 5; -fx-font-weight: bold;");
            detailsContainer.getChildren().add(todayWarning);
        } else if (task.isDueWithinWeek()) {
            Label weekWarning = new Label("📋 هذه المهمة مستحقة هذا الأسبوع");
            weekWarning.setStyle("-fx-background-color: #e8f5e8; -fx-text-fill: #2e7d32; " +
                    "-fx-padding: 10; -fx-border-color: #4caf50; -fx-border-width: 1; " +
                    "-fx-border-radius: 5; -fx-background-radius: 5; -fx-font-weight: bold;");
            detailsContainer.getChildren().add(weekWarning);
        }
    }

    /**
     * Returns the chosen lawsuit, or empty when the user skips or closes the lawsuit picker
     * (select-lawsuit-dialog.fxml).
     */
    private Optional<Lawsuit> selectLawsuitDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("select-lawsuit-dialog.fxml"));
            Parent root = loader.load();
            SelectLawsuitDialogController controller = loader.getController();
            com.example.demo.utilities.StageLayout.showStageAndWait(root,
                    addTaskButton != null && addTaskButton.getScene() != null ? addTaskButton.getScene().getWindow() : null,
                    "اختيار القضية (اختياري)", 640, 480);
            return Optional.ofNullable(controller.getSelectedLawsuit());
        } catch (IOException e) {
            showError("خطأ", "فشل تحميل قائمة القضايا: " + e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Returns the chosen client's id, or empty when the dialog is cancelled or closed. All clients
     * are loaded up front. If that load fails, an error is shown but the dialog still opens with
     * an empty list.
     */
    private Optional<Integer> selectClientDialog() {
        Dialog<Integer> dialog = new Dialog<>();
        dialog.setTitle("اختيار العميل");
        dialog.setHeaderText("يرجى اختيار العميل المرتبط بالمهمة");
        dialog.initModality(Modality.WINDOW_MODAL);
        if (addTaskButton != null && addTaskButton.getScene() != null) {
            dialog.initOwner(addTaskButton.getScene().getWindow());
        }
        dialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        dialog.getDialogPane().setPrefWidth(500);
        dialog.getDialogPane().setPrefHeight(400);

        ButtonType selectButtonType = new ButtonType("اختيار", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(selectButtonType, cancelButtonType);

        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.setFillWidth(true);

        TextField searchField = new TextField();
        searchField.setPromptText("ابحث عن عميل (الاسم، رقم الهاتف، البريد الإلكتروني)...");
        searchField.setMaxWidth(Double.MAX_VALUE);
        searchField.setStyle("-fx-font-size: 14px;");

        ListView<Client> clientListView = new ListView<>();
        clientListView.setPrefHeight(250);
        clientListView.setMaxWidth(Double.MAX_VALUE);
        VBox.setVgrow(clientListView, javafx.scene.layout.Priority.ALWAYS);

        clientListView.setCellFactory(lv -> new TaskClientCell(this));

        try {
            java.util.List<Client> allClients = dataAccess.getAllClients();
            clientListView.getItems().setAll(allClients);
        } catch (SQLException ex) {
            logger.error("Failed to load clients", ex);
            showError("خطأ", "فشل تحميل قائمة العملاء: " + ex.getMessage());
        }

        // Each change re-reads the full client list from the database and filters it in memory.
        // Name and email are compared lowercased, phone as typed, all as substring matches. Blank
        // input restores the full list. A failed query is only logged and leaves the previous list
        // on screen.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            try {
                java.util.List<Client> allClients = dataAccess.getAllClients();
                if (newVal == null || newVal.trim().isEmpty()) {
                    clientListView.getItems().setAll(allClients);
                } else {
                    String searchTerm = newVal.toLowerCase().trim();
                    java.util.List<Client> filtered = allClients.stream()
                        .filter(c -> c.getName().toLowerCase().contains(searchTerm) ||
                                (c.getPhone() != null && c.getPhone().contains(searchTerm)) ||
                                (c.getEmail() != null && c.getEmail().toLowerCase().contains(searchTerm)))
                        .collect(java.util.stream.Collectors.toList());
                    clientListView.getItems().setAll(filtered);
                }
            } catch (SQLException ex) {
                logger.error("Failed to search clients", ex);
            }
        });

        content.getChildren().addAll(searchField, clientListView);
        dialog.getDialogPane().setContent(content);

        javafx.scene.Node selectButton = dialog.getDialogPane().lookupButton(selectButtonType);
        // The button starts disabled and follows the selection through a listener, because a
        // search can replace the list and clear its selection.
        selectButton.setDisable(true);
        clientListView.getSelectionModel().selectedItemProperty().addListener((obs, oldSelection, newSelection) -> {
            selectButton.setDisable(newSelection == null);
        });

        dialog.setResultConverter(buttonType -> {
            if (buttonType == selectButtonType) {
                Client selected = clientListView.getSelectionModel().getSelectedItem();
                return selected != null ? selected.getId() : null;
            }
            return null;
        });

        return dialog.showAndWait();
    }

    /**
     * Returns the first client the facade lists for the lawsuit, or null when there are none or
     * the query fails. A failure is only logged.
     */
    final Client findClientByLawsuit(int lawsuitId) {
        try {
            java.util.List<Client> relatedClients = dataAccess.getClientsByLawsuitId(lawsuitId);
            return relatedClients != null && !relatedClients.isEmpty() ? relatedClients.get(0) : null;
        } catch (SQLException e) {
            logger.error("Error fetching client for lawsuit " + lawsuitId + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Treats null, empty and whitespace-only text as missing. Non-blank text comes back as-is,
     * untrimmed, so "  x " keeps its spaces.
     */
    final String valueOrDefault(String text, String defaultValue) {
        return (text == null || text.trim().isEmpty()) ? defaultValue : text;
    }

    /**
     * Replaces everything in the pane with one grey message, and centres it when the pane is a
     * VBox.
     */
    private void showPlaceholder(Pane pane, String message) {
        pane.getChildren().clear();
        Label placeholder = new Label(message);
        placeholder.setStyle("-fx-font-size: 14px; -fx-text-fill: #6c757d;");
        pane.getChildren().add(placeholder);
        if (pane instanceof VBox) {
            ((VBox) pane).setAlignment(Pos.CENTER);
        }
    }

    /**
     * Blocks with showAndWait until dismissed and sets no owner window. Like any JavaFX Alert, it
     * must be created on the FX thread.
     */
    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    private void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    private void showMessage(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }

    /**
     * Swaps the main view into the current window instead of opening a new one; the window is
     * found through backButton's scene. A load failure only prints the stack trace and leaves this
     * screen in place.
     */
    private void goBack() {
        try {
            Parent root = FXMLLoader.load(getClass().getResource("/com/example/demo/main-view.fxml"));
            Stage currentStage = (Stage) backButton.getScene().getWindow();
            currentStage.setScene(new Scene(root));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Helper methods for the details panel
    private VBox createSectionHeader(String headerText) {
        // Returns a box that holds only the heading. Callers append their labels to it, so the
        // heading always stays first, and its bottom-only border draws a rule beneath it.
        VBox headerBox = new VBox(8);
        headerBox.setStyle("-fx-padding: 15 0 10 0;");

        Label headerLabel = new Label(headerText);
        headerLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: -text-primary; " +
                "-fx-padding: 0 0 8 0; -fx-border-color: -border-default; -fx-border-width: 0 0 1 0;");

        headerBox.getChildren().add(headerLabel);
        return headerBox;
    }

    /**
     * Joins label and value with a space and colours the whole line with colorStyle. For a label
     * ending in a colon, the text is rebuilt without the colon and with ": " added, so "A:" and
     * "v" give "A: v" on both paths. The branch's visible effect is the normal font weight.
     */
    private Label createInfoLabel(String label, String value, String colorStyle) {
        Label infoLabel = new Label(label + " " + value);
        infoLabel.setStyle("-fx-font-size: 14px; -fx-padding: 5 0; -fx-text-fill: " + colorStyle + ";");

        // Labels ending with ':' get normal weight and a ": " separator
        if (label.endsWith(":")) {
            infoLabel.setStyle(infoLabel.getStyle() + " -fx-font-weight: normal;");
            infoLabel.setText(label.substring(0, label.length() - 1) + ": " + value);
        }

        return infoLabel;
    }

    /**
     * Used for long free text: a bold heading sits above a wrapping, bordered body, unlike
     * createInfoLabel, which puts label and value on one line.
     */
    private VBox createInfoBox(String label, String content) {
        VBox infoBox = new VBox(5);

        Label labelLabel = new Label(label);
        labelLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: -text-primary;");

        Label contentLabel = new Label(content);
        contentLabel.setWrapText(true);
        contentLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-secondary; -fx-padding: 8; " +
                "-fx-background-color: -bg-elevated; -fx-border-color: -border-default; -fx-border-width: 1; " +
                "-fx-border-radius: 4; -fx-background-radius: 4;");

        infoBox.getChildren().addAll(labelLabel, contentLabel);
        return infoBox;
    }

    private String formatDateTime(java.time.LocalDateTime dateTime) {
        // Callers already check for null and pass their own fallback text; this guard returns the
        // same text if a null gets through.
        if (dateTime == null) return "غير محدد";
        return DateFormatter.getInstance().formatDateTime(dateTime);
    }

    /**
     * Rebuilds every card from filteredTasks on each call, reusing nothing, and each card runs its
     * own attachment query. filteredTasks is read when the queued runnable runs, so the cards
     * reflect the latest filter result at that moment.
     */
    private void refreshCardView() {
        Platform.runLater(() -> {
            tasksContainer.getChildren().clear();

            if (filteredTasks.isEmpty()) {
                showPlaceholder(tasksContainer, "لا توجد مهام تطابق المعايير المحددة.");
            } else {
                for (AdministrativeTask task : filteredTasks) {
                    Node taskCard = buildTaskCard(task);
                    tasksContainer.getChildren().add(taskCard);
                }
            }
        });
    }

    private void refreshTableView() {
        Platform.runLater(() -> {
            if (tasksTableView != null) {
                // The table gets a new observable copy of filteredTasks, so later replacements of
                // filteredTasks do not reach the table until this runs again.
                tasksTableView.setItems(javafx.collections.FXCollections.observableArrayList(filteredTasks));
            }
        });
    }

    /**
     * The label always shows the total and adds the shown count only when filtering removed
     * something. 40 tasks with 12 matches shows the total 40 plus 12 shown, while 40 of 40 shows
     * only the total. Only the visible mode is redrawn, through another queued runnable. The
     * hidden mode is redrawn by toggleViewMode when the user switches to it.
     */
    private void updateTaskCount() {
        Platform.runLater(() -> {
            int totalTasks = allTasks.size();
            int filteredCount = filteredTasks.size();
            String countText = "إجمالي المهام: " + totalTasks;
            if (filteredCount != totalTasks) {
                countText += " (المعروضة: " + filteredCount + ")";
            }
            taskCountLabel.setText(countText);

            if (tableMode) {
                refreshTableView();
            } else {
                refreshCardView();
            }
        });
    }

    /**
     * The flag flips at once, but the panes change in a queued runnable. Pairing setManaged(false)
     * with setVisible(false) takes the hidden pane out of layout as well, so it leaves no blank
     * space. The newly shown view is refreshed because updateTaskCount keeps only the active view
     * current.
     */
    private void toggleViewMode() {
        tableMode = !tableMode;

        Platform.runLater(() -> {
            if (tableMode) {
                cardsView.setVisible(false);
                cardsView.setManaged(false);
                tableView.setVisible(true);
                tableView.setManaged(true);
                viewModeToggleButton.setText("عرض بطاقات");
                refreshTableView();
            } else {
                tableView.setVisible(false);
                tableView.setManaged(false);
                cardsView.setVisible(true);
                cardsView.setManaged(true);
                viewModeToggleButton.setText("عرض جدول");
                refreshCardView();
            }
        });
    }

    /**
     * Compares against exact status and priority strings, so any other wording or extra spaces
     * match no quick filter except all. Status checks use getEffectiveStatus, while the overdue
     * filter relies on the task's own isOverdue. Unknown keys fall to the default case and accept
     * every task.
     */
    private boolean matchesFilter(AdministrativeTask task) {
        switch (statusFilter) {
            case "pending":
                return "جديد".equals(task.getEffectiveStatus()) || "قيد التنفيذ".equals(task.getEffectiveStatus()) ||
                        "قيد الإنجاز".equals(task.getEffectiveStatus()) ||
                        "جارية".equals(task.getEffectiveStatus()) ||
                        "معلقة".equals(task.getEffectiveStatus());
            case "completed":
                return "مكتمل".equals(task.getEffectiveStatus()) || "مكتملة".equals(task.getEffectiveStatus())
                        || "منجزة".equals(task.getEffectiveStatus());
            case "overdue":
                return task.isOverdue();
            case "high_priority":
                return "عالية".equals(task.getPriority()) || "عاجل".equals(task.getPriority()) ||
                        "عاجلة".equals(task.getPriority()) ||
                        "مهمة".equals(task.getPriority());
            case "all":
            default:
                return true;
        }
    }

    /**
     * Performs a case-insensitive substring match over ten text fields, skipping null ones; a
     * blank search accepts every task. The term is trimmed first, so "  Court " searches for
     * "court". Dates, ids and expenses are not searched.
     */
    private boolean matchesSearch(AdministrativeTask task, String searchText) {
        if (searchText == null || searchText.trim().isEmpty()) {
            return true;
        }

        String search = searchText.toLowerCase().trim();
        return (task.getTitle() != null && task.getTitle().toLowerCase().contains(search)) ||
                (task.getTaskType() != null && task.getTaskType().toLowerCase().contains(search)) ||
                (task.getCategory() != null && task.getCategory().toLowerCase().contains(search)) ||
                (task.getEffectiveStatus() != null && task.getEffectiveStatus().toLowerCase().contains(search)) ||
                (task.getPriority() != null && task.getPriority().toLowerCase().contains(search)) ||
                (task.getAssignee() != null && task.getAssignee().toLowerCase().contains(search)) ||
                (task.getLocation() != null && task.getLocation().toLowerCase().contains(search)) ||
                (task.getDescription() != null && task.getDescription().toLowerCase().contains(search)) ||
                (task.getActions() != null && task.getActions().toLowerCase().contains(search)) ||
                (task.getNotes() != null && task.getNotes().toLowerCase().contains(search));
    }

    /**
     * Applies the status filter and then the search to allTasks, and stores the result as a new
     * filteredTasks list. updateTaskCount then refreshes the label and the active view. The null
     * guard turns a null result from the facade into an empty list, so the stream never fails on
     * it.
     */
    private void applyFilters() {
        if (allTasks == null) {
            allTasks = new ArrayList<>();
        }
        
        filteredTasks = allTasks.stream()
            .filter(this::matchesFilter)
            .filter(task -> matchesSearch(task, searchText))
            .collect(Collectors.toList());
            
        updateTaskCount();
    }
}
