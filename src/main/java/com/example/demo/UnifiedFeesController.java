/*
 * Drives a paged, right-to-left fee table. The filter combos, the debounced search box, the
 * page-size combo and the prev/next buttons each set currentPage (and pageSize) and then call
 * loadData. loadData fetches a total count and one page of Invoice rows off the UI thread, then on
 * the FX thread replaces records, recomputes the pagination controls from totalCount and rebuilds
 * the summary cards from the visible rows. A double-click or the per-row button opens a modal
 * account statement, and the add-item windows reload the table through their onSaved callback.
 */
package com.example.demo;

import com.example.demo.dao.DataAccess;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.Invoice;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class UnifiedFeesController implements Initializable {

    // SUMMARY CARDS
    @FXML private FlowPane summaryCardsPane;

    // FILTERS
    @FXML private TextField searchField;
    /**
     * The selected strings of both filter combos go unchanged to the DAO, so the DAO's matching
     * must use exactly the literals set in initFilters and handleClearFilters.
     */
    @FXML private ComboBox<String> recordTypeFilter;
    @FXML private ComboBox<String> paymentStatusFilter;
    /**
     * Its default of 15 is set in initPageSize and must agree with the pageSize field's initial
     * value, or the first load and the combo would disagree.
     */
    @FXML private ComboBox<Integer> pageSizeCombo;
    @FXML private Button clearFiltersBtn;

    // TABLE
    @FXML private TableView<Invoice> mainTable;
    @FXML private TableColumn<Invoice, String> colRecordType;
    @FXML private TableColumn<Invoice, String> colName;
    @FXML private TableColumn<Invoice, String> colDescription;
    @FXML private TableColumn<Invoice, String> colClientName;
    @FXML private TableColumn<Invoice, String> colClientSource; // Column for client source
    @FXML private TableColumn<Invoice, String> colTotalFees;
    @FXML private TableColumn<Invoice, String> colTotalExpenses;
    @FXML private TableColumn<Invoice, String> colProfit;
    @FXML private TableColumn<Invoice, String> colTotalPaid;
    @FXML private TableColumn<Invoice, String> colBalance;
    @FXML private TableColumn<Invoice, String> colDue;
    @FXML private TableColumn<Invoice, Void> colActions;

    // PAGINATION
    @FXML private Button prevPageBtn;
    @FXML private Button nextPageBtn;
    @FXML private Label pageInfoLabel;

    // LOADING
    @FXML private ProgressIndicator loadingIndicator;

    /**
     * Queried only inside loadData's background supplier, never on the FX thread.
     */
    private final DataAccess summaryDao = new DatabaseFacade();
    /**
     * Bound to mainTable in initTableColumns and replaced only with setAll inside
     * Platform.runLater, so the table never sees a partly filled page.
     */
    private final ObservableList<Invoice> records = FXCollections.observableArrayList();
    /**
     * Formats every amount cell and summary card, for example 1234.5 becomes "1,234.50" and 0
     * becomes "0.00".
     */
    private final DecimalFormat amountFormat = new DecimalFormat("#,##0.00");

    /**
     * Zero-based, so the label shows currentPage + 1. Handlers reset it to 0 whenever the result
     * set can shrink, because a stale page could start past the last row.
     */
    int currentPage = 0;
    private int pageSize = 15;
    /**
     * Row count across all pages from the last count query, or 0 after a SQLException. Both
     * pagination methods divide it by pageSize.
     */
    private int totalCount = 0;
    /**
     * Holds the pending debounce, so each keystroke can cancel the one before it.
     */
    private Timer searchTimer;
    /**
     * Incremented by each loadData call, so only the latest query applies its results.
     */
    private int loadGeneration = 0;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // loadData runs last so that the filters and the page size already hold their defaults
        // when it reads them.
        initFilters();
        initTableColumns();
        initPageSize();
        initSearchListener();
        initRowFactory();
        loadData();
    }

    private void initFilters() {
        recordTypeFilter.setItems(FXCollections.observableArrayList("الكل", "قضايا", "شركات"));
        recordTypeFilter.setValue("الكل");
        // A new type filter changes totalCount, so the page goes back to 0 before reloading.
        recordTypeFilter.setOnAction(e -> {
            currentPage = 0;
            loadData();
        });

        paymentStatusFilter.setItems(FXCollections.observableArrayList("الكل", "أتعاب مستحقة", "مكتمل الدفع", "بدون أتعاب"));
        paymentStatusFilter.setValue("الكل");
        // Same reset as the type filter, for the same reason.
        paymentStatusFilter.setOnAction(e -> {
            currentPage = 0;
            loadData();
        });
    }

    private void initPageSize() {
        pageSizeCombo.setItems(FXCollections.observableArrayList(10, 15, 25, 50, 100));
        pageSizeCombo.setValue(15);
        pageSizeCombo.setOnAction(e -> {
            // The offset in loadData is currentPage * pageSize, so a new size makes the old page
            // number meaningless, and the page is reset.
            pageSize = pageSizeCombo.getValue();
            currentPage = 0;
            loadData();
        });
    }

    private void initSearchListener() {
        // Debounce: each text change cancels the pending task and schedules a new one 400 ms
        // later, so typing "abc" quickly produces a single load. The listener fires only when the
        // text actually changes.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            // A fresh Timer is needed because a cancelled java.util.Timer cannot schedule again.
            searchTimer = new Timer(true);
            searchTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask.run executes on the timer's thread, so the state change and
                    // loadData's reads of the controls are moved onto the FX thread.
                    Platform.runLater(() -> {
                        currentPage = 0;
                        loadData();
                    });
                }
            }, 400);
        });
    }

    private void initRowFactory() {
        mainTable.setRowFactory(tv -> {
            TableRow<Invoice> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                // The table also creates filler rows below the data. isEmpty keeps a double-click
                // on those from passing a null item to openAccountStatement.
                if (event.getClickCount() == 2 && !row.isEmpty()) {
                    Invoice rowData = row.getItem();
                    openAccountStatement(rowData);
                }
            });
            return row;
        });
    }

    private void initTableColumns() {
        mainTable.setItems(records);
        // Flips column order and alignment for the right-to-left text. The statement, add and
        // alert windows set the same orientation on their own scenes.
        mainTable.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

        // Record Type column - stylish cell
        colRecordType.setCellValueFactory(cellData ->
                new SimpleStringProperty(cellData.getValue().getTypeName()));
        // Shows the type name as a centered badge. Cells are reused while scrolling, so the empty
        // branch must clear the graphic, or a stale badge would remain.
        colRecordType.setCellFactory(column -> new TableCell<Invoice, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                } else {
                    Label badge = new Label(item);
                    badge.setMaxWidth(Double.MAX_VALUE);
                    badge.setAlignment(Pos.CENTER);
                    badge.setPadding(new Insets(4, 10, 4, 10));

                    // Leaves the badge with exactly the default "label" class plus the single type
                    // class chosen below.
                    badge.getStyleClass().clear();
                    badge.getStyleClass().add("label");

                    // Only an exact match of the type name gets the lawsuit style. Every other
                    // value, including unexpected ones, falls to the company style.
                    if ("قضية".equals(item)) {
                        badge.getStyleClass().add("record-type-lawsuit");
                    } else {
                        badge.getStyleClass().add("record-type-company");
                    }

                    setGraphic(badge);
                    setText(null);
                }
            }
        });

        // Name column
        colName.setCellValueFactory(cellData ->
                new SimpleStringProperty(cellData.getValue().getTitle()));
        colName.setCellFactory(createStyleCellFactory("col-name-cell"));

        // Description column
        colDescription.setCellValueFactory(cellData ->
                new SimpleStringProperty(cellData.getValue().getDescription()));
        colDescription.setCellFactory(createStyleCellFactory("col-description-cell"));

        // Client Name column
        colClientName.setCellValueFactory(cellData ->
                new SimpleStringProperty(cellData.getValue().getClientName()));
        colClientName.setCellFactory(createStyleCellFactory("col-client-cell"));

        // Client Source column
        colClientSource.setCellValueFactory(cellData -> {
            // Passed through as-is, and a null source leaves the cell blank through the empty
            // branch below.
            String source = cellData.getValue().getClientSource();
            return new SimpleStringProperty(source);
        });
        colClientSource.setCellFactory(column -> new TableCell<Invoice, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                } else {
                    Label badge = new Label(item);
                    badge.setMaxWidth(Double.MAX_VALUE);
                    badge.setAlignment(Pos.CENTER);
                    badge.setPadding(new Insets(4, 8, 4, 8));

                    badge.getStyleClass().clear();
                    badge.getStyleClass().add("label");

                    // Only this exact source text gets the office style, and anything else gets
                    // the other style.
                    if ("موكل مكتب".equals(item)) {
                        badge.getStyleClass().add("client-source-office");
                    } else {
                        badge.getStyleClass().add("client-source-other");
                    }

                    setGraphic(badge);
                    setText(null);
                }
            }
        });

        // Total Fees column
        colTotalFees.setCellValueFactory(cellData ->
                new SimpleStringProperty(amountFormat.format(cellData.getValue().getTotalFees())));
        // Formats getTotalFees, the same figure the first summary card sums.
        colTotalFees.setCellFactory(createStyleCellFactory("col-fees-cell"));

        // Total Expenses column
        colTotalExpenses.setCellValueFactory(cellData ->
                new SimpleStringProperty(amountFormat.format(cellData.getValue().getPaidAmount())));
        // The value shown here comes from getPaidAmount, the same figure summed into the second
        // and third summary cards.
        colTotalExpenses.setCellFactory(createStyleCellFactory("col-expenses-cell"));

        // Profit column
        colProfit.setCellValueFactory(cellData ->
                new SimpleStringProperty(amountFormat.format(cellData.getValue().getUnpaidFees())));
        // Shows getUnpaidFees, always styled positive whatever its value.
        colProfit.setCellFactory(column -> new TableCell<Invoice, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Every updateItem call on a reused cell would otherwise append another copy of
                // the class. The removal also strips the style from cells that become empty.
                getStyleClass().removeAll("col-paid-cell", "col-expenses-cell", "balance-positive-cell");
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    getStyleClass().add("balance-positive-cell");
                }
            }
        });

        // Total Paid column
        colTotalPaid.setCellValueFactory(cellData ->
                new SimpleStringProperty(amountFormat.format(cellData.getValue().getDiscount())));
        // Shows getDiscount, the same value summed into the fourth summary card.
        colTotalPaid.setCellFactory(createStyleCellFactory("col-paid-cell"));

        // Balance column with conditional styling
        colBalance.setCellValueFactory(cellData -> {
            // Anything at or below 0.01, including negatives, is shown as the literal "0.00". For
            // example 0.004 and -5 both give "0.00", while 12.3 gives "12.30".
            double balance = cellData.getValue().getOverpayment();
            return new SimpleStringProperty(balance > 0.01 ? amountFormat.format(balance) : "0.00");
        });
        colBalance.setCellFactory(column -> new TableCell<Invoice, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("balance-positive-cell", "balance-zero-cell");
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    // Styling is keyed to the exact "0.00" string produced by the value factory
                    // above, so the two must change together.
                    if (!"0.00".equals(item)) {
                        getStyleClass().add("balance-positive-cell");
                    } else {
                        getStyleClass().add("balance-zero-cell");
                    }
                }
            }
        });

        // Due column with conditional styling
        colDue.setCellValueFactory(cellData -> {
            // Same threshold rule as the balance column. A due of 0.01 or less, or negative, shows
            // "0.00" and gets the zero style.
            double due = cellData.getValue().getBalanceDue();
            return new SimpleStringProperty(due > 0.01 ? amountFormat.format(due) : "0.00");
        });
        colDue.setCellFactory(column -> new TableCell<Invoice, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("due-positive-cell", "due-zero-cell");
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    if (!"0.00".equals(item)) {
                        getStyleClass().add("due-positive-cell");
                    } else {
                        getStyleClass().add("due-zero-cell");
                    }
                }
            }
        });

        // Actions column
        initActionsColumn();
    }

    /**
     * Returns a plain text cell factory that tags filled cells with one style class. removeAll
     * clears every class this factory can add, so repeated updates never stack duplicates and
     * empty cells drop the style.
     */
    private Callback<TableColumn<Invoice, String>, TableCell<Invoice, String>> createStyleCellFactory(String styleClass) {
        return column -> new TableCell<Invoice, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("col-name-cell", "col-description-cell", "col-client-cell", "col-fees-cell", "col-expenses-cell", "col-paid-cell");
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(item);
                    getStyleClass().add(styleClass);
                }
            }
        };
    }

    private void initActionsColumn() {
        // Each cell builds one button and one box in its instance initializer and reuses them for
        // whatever row the cell currently shows. The column carries no value, so updateItem only
        // toggles the graphic.
        colActions.setCellFactory(param -> new TableCell<Invoice, Void>() {
            private final Button statementButton = new Button("كشف حساب");
            private final HBox actionsBox = new HBox(5);

            {
                statementButton.getStyleClass().add("action-btn-statement");
                statementButton.setTooltip(new Tooltip("كشف الحساب التفصيلي"));

                actionsBox.setAlignment(Pos.CENTER);
                actionsBox.getChildren().addAll(statementButton);

                statementButton.setOnAction(event -> {
                    // The row is looked up by the cell's index at click time, because a reused
                    // cell may show a different row than when it was created.
                    Invoice record = getTableView().getItems().get(getIndex());
                    openAccountStatement(record);
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                setGraphic(empty ? null : actionsBox);
            }
        });
    }

    /**
     * Reads the search text, the filters and the offset on the FX thread before going async, so
     * the background task never touches controls. The count and the page travel back together in
     * an Object[].
     */
    final void loadData() {
        setLoading(true);
        int generation = ++loadGeneration;
        String searchText = searchField.getText();
        String recordType = recordTypeFilter.getValue();
        String paymentStatus = paymentStatusFilter.getValue();
        // For example, page index 2 with a size of 15 gives offset 30, so rows 31 to 45.
        int offset = currentPage * pageSize;

        CompletableFuture.supplyAsync(() -> {
            try {
                // Both queries receive the same three filter values, so the count describes the
                // same result set the page is cut from.
                int count = summaryDao.getUnifiedFeeSummaryCount(searchText, recordType, paymentStatus);
                List<Invoice> list = summaryDao.searchUnifiedFeeSummaries(searchText, recordType, paymentStatus, offset, pageSize);
                return new Object[]{count, list};
            } catch (SQLException e) {
                e.printStackTrace();
                // On a SQL failure the stack trace is printed and the table shows an empty page
                // with a total of 0. No alert is raised.
                return new Object[]{0, Collections.emptyList()};
            }
        }).thenAccept(result -> Platform.runLater(() -> {
            if (generation != loadGeneration) return;
            totalCount = (int) result[0];
            @SuppressWarnings("unchecked")
            List<Invoice> list = (List<Invoice>) result[1];
            // Cards and pagination are computed after setAll because updateSummaryCards sums the
            // new records and updatePagination uses the new totalCount.
            records.setAll(list);
            updatePagination();
            updateSummaryCards();
            setLoading(false);
        }));
    }

    private void updatePagination() {
        // For example, 31 rows at size 15 gives ceil(2.07) = 3 pages. Zero rows would give 0
        // pages, which is forced to 1 so the label reads page 1 of 1 and next stays disabled.
        int totalPages = (int) Math.ceil((double) totalCount / pageSize);
        if (totalPages == 0) totalPages = 1;
        pageInfoLabel.setText(String.format("صفحة %d من %d (إجمالي: %d)", currentPage + 1, totalPages, totalCount));
        prevPageBtn.setDisable(currentPage == 0);
        // Next is disabled on the last page index, totalPages - 1.
        nextPageBtn.setDisable(currentPage >= totalPages - 1);
    }

    private void updateSummaryCards() {
        // All cards are discarded and rebuilt on every load rather than updated in place.
        summaryCardsPane.getChildren().clear();

        // Calculate accounting totals from all records in current page
        double totalFees = 0;
        double totalPaidExpenses = 0;
        double totalDiscount = 0;
        double totalUnpaidFees = 0;
        double totalOverpayment = 0;

        // The totals cover only the rows of the current page, while the last card shows totalCount
        // across all pages.
        for (Invoice r : records) {
            totalFees += r.getTotalFees();
            totalPaidExpenses += r.getPaidAmount();
            totalDiscount += r.getDiscount();
            totalUnpaidFees += r.getBalanceDue();
            totalOverpayment += r.getOverpayment();
        }

        // Main accounting metrics
        summaryCardsPane.getChildren().addAll(
                createSummaryCard("إجمالي الأتعاب", amountFormat.format(totalFees), "summary-blue"),
                createSummaryCard("إجمالي المصروفات", amountFormat.format(totalPaidExpenses), "summary-orange"),
                createSummaryCard("أرباح المكتب المتوقعة", amountFormat.format(totalFees - totalPaidExpenses), "summary-green"),
                createSummaryCard("إجمالي المدفوع", amountFormat.format(totalDiscount), "summary-blue"),
                createSummaryCard("إجمالي المستحق", amountFormat.format(totalUnpaidFees), "summary-red"),
                createSummaryCard("إجمالي الرصيد", amountFormat.format(totalOverpayment), "summary-purple"),
                createSummaryCard("عدد السجلات", String.valueOf(totalCount), "summary-grey")
        );
    }

    /**
     * Builds one card: a title label over a value label that carries both the shared value class
     * and the color class passed in.
     */
    private VBox createSummaryCard(String title, String value, String style) {
        VBox card = new VBox(5);
        card.getStyleClass().add("summary-card");
        card.setAlignment(Pos.CENTER);
        card.setPadding(new Insets(10));
        card.setMinWidth(130);

        Label titleLbl = new Label(title);
        titleLbl.getStyleClass().add("summary-card-title");

        Label valLbl = new Label(value);
        valLbl.getStyleClass().addAll("summary-card-value", style);

        card.getChildren().addAll(titleLbl, valLbl);
        return card;
    }

    /**
     * The table is disabled during a query, which blocks double-clicks and statement buttons on
     * rows about to be replaced.
     */
    private void setLoading(boolean loading) {
        loadingIndicator.setVisible(loading);
        mainTable.setDisable(loading);
    }

    // ACTIONS
    @FXML
    private void handleClearFilters() {
        // Clearing non-empty text also fires the search listener, which schedules a debounced
        // reload 400 ms later.
        searchField.clear();
        recordTypeFilter.setValue("الكل");
        paymentStatusFilter.setValue("الكل");
        currentPage = 0;
        loadData();
    }

    @FXML
    private void handlePrevPage() {
        // Guards against going below page 0, mirroring the disabled prev button.
        if (currentPage > 0) {
            currentPage--;
            loadData();
        }
    }

    @FXML
    private void handleNextPage() {
        // Same page count as in updatePagination, based on the totalCount from the last completed
        // load.
        int totalPages = (int) Math.ceil((double) totalCount / pageSize);
        if (currentPage < totalPages - 1) {
            currentPage++;
            loadData();
        }
    }

    /**
     * Opens a modal add-fee window for one record. showAndWait blocks until it closes, and the
     * onSaved callback reloads the current page.
     */
    private void openAddFeeItemWindow(Invoice record) {
        try {
            // getResource resolves the name relative to this class's package.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-fee-item.fxml"));
            Parent root = loader.load();
            AddUnifiedFeeItemController controller = loader.getController();
            controller.setClientCase(record);
            controller.setOnSaved(this::loadData);
            Stage stage = new Stage();
            stage.setTitle("إضافة بند أتعاب");
            stage.initModality(Modality.APPLICATION_MODAL);
            Scene scene = new Scene(root);
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            com.example.demo.utilities.ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            stage.showAndWait();
        } catch (IOException e) {
            showErrorAlert("خطأ في فتح نافذة إضافة الأتعاب", e.getMessage());
        }
    }

    /**
     * Same pattern as openAddFeeItemWindow, using the expense form and its controller.
     */
    private void openAddExpenseWindow(Invoice record) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-expense.fxml"));
            Parent root = loader.load();
            AddUnifiedExpenseController controller = loader.getController();
            controller.setClientCase(record);
            controller.setOnSaved(this::loadData);
            Stage stage = new Stage();
            stage.setTitle("إضافة مصروف");
            stage.initModality(Modality.APPLICATION_MODAL);
            Scene scene = new Scene(root);
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            com.example.demo.utilities.ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            stage.showAndWait();
        } catch (IOException e) {
            showErrorAlert("خطأ في فتح نافذة إضافة المصروف", e.getMessage());
        }
    }

    /**
     * Same pattern again, using the payment form and its controller.
     */
    private void openAddPaymentWindow(Invoice record) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-payment.fxml"));
            Parent root = loader.load();
            AddUnifiedPaymentController controller = loader.getController();
            controller.setClientCase(record);
            controller.setOnSaved(this::loadData);
            Stage stage = new Stage();
            stage.setTitle("تسجيل دفعة");
            stage.initModality(Modality.APPLICATION_MODAL);
            Scene scene = new Scene(root);
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            com.example.demo.utilities.ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            stage.showAndWait();
        } catch (IOException e) {
            showErrorAlert("خطأ في فتح نافذة تسجيل الدفعة", e.getMessage());
        }
    }

    //open the statement window fxml
    final void openAccountStatement(Invoice record) {
        // Loads the statement view and hands it the record before showing it. The window opens
        // maximized, and 1000x700 is only the scene's initial size.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("account-statement.fxml"));
            Parent root = loader.load();

            AccountStatementController controller = loader.getController();
            controller.setStatement(record);

            Stage stage = new Stage();
            // getTitle of the record is appended to the window title.
            stage.setTitle("كشف حساب - " + record.getTitle());
            stage.initModality(Modality.APPLICATION_MODAL);
            Scene scene = new Scene(root, 1000, 700);
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            com.example.demo.utilities.ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            stage.setMaximized(true);
            stage.showAndWait();
            // Entries added or removed in the statement change this row's totals.
            loadData();
        } catch (IOException e) {
            showErrorAlert("خطأ في فتح كشف الحساب", e.getMessage());
        }
    }

    /**
     * Modal error dialog with no header, right-to-left and themed like the other windows. It
     * blocks until dismissed.
     */
    private void showErrorAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        com.example.demo.utilities.ThemeManager.applyThemeToScene(alert.getDialogPane().getScene());
        alert.showAndWait();
    }

    /**
     * Same layout as showErrorAlert but with the information icon.
     */
    private void showInfoAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        com.example.demo.utilities.ThemeManager.applyThemeToScene(alert.getDialogPane().getScene());
        alert.showAndWait();
    }

    /**
     * Public way for other code to reload, keeping the current page, filters and page size.
     */
    public void refresh() {
        loadData();
    }

    @FXML
    private void handleBack() {
        // Replaces the scene of the window hosting mainTable with a newly loaded main view, so
        // this controller's table leaves the window.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
            Parent root = loader.load();
            Stage stage = (Stage) mainTable.getScene().getWindow();
            Scene scene = new Scene(root);
            stage.setScene(scene);
            // The theme is applied to the new scene after it is set on the stage.
            com.example.demo.utilities.ThemeManager.applyThemeToScene(scene);
        } catch (IOException e) {
            // The exception message is not shown here, only a fixed text.
            showErrorAlert("خطأ", "تعذر العودة للصفحة الرئيسية");
        }
    }
}
