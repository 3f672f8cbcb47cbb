/*
 * Drives a JavaFX screen that lists every lawsuit with its fee totals, lets the user search and
 * filter the list, and opens dialogs to view, add or pay fees and to create, open or delete
 * invoice PDFs. On initialize it builds one LawsuitFeeAccount per lawsuit from the DAO into allFees
 * and copies them into visibleFees, which backs the table; the footer labels are sums over the
 * visible rows. Every search or filter change rebuilds visibleFees from allFees. Row buttons and
 * double-clicks open modal windows, and when a fee dialog closes the whole list is reloaded from
 * the database. Invoice PDFs are kept in invoiceDir and found again by a file-name prefix built
 * from the case number.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitFeeAccount;
import com.example.demo.service.InvoiceSupport;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.ClientReports;
import com.example.demo.utilities.InvoicePdfExporter;
import com.example.demo.utilities.SettingsStore;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * initialize must run before any other method, as FXML loading ensures, because it creates the
 * DAO, both lists and the invoice folder that the other methods rely on.
 */
public class LawsuitFeesController implements Initializable {

    /**
     * After the first successful load its items are always visibleFees; the cell factories from
     * setupColumns and the row factory from setupTableRows render each LawsuitFeeAccount.
     */
    @FXML private TableView<LawsuitFeeAccount> feesTable;
    @FXML private TableColumn<LawsuitFeeAccount, String> caseNumberColumn;
    @FXML private TableColumn<LawsuitFeeAccount, String> caseSubjectColumn;
    @FXML private TableColumn<LawsuitFeeAccount, String> clientNameColumn;
    @FXML private TableColumn<LawsuitFeeAccount, Double> totalFeesColumn;
    @FXML private TableColumn<LawsuitFeeAccount, Double> paidFeesColumn;
    @FXML private TableColumn<LawsuitFeeAccount, Double> remainingFeesColumn;
    /**
     * Typed Void because it holds no data; its cells only host buttons, which look up the row's
     * record by index.
     */
    @FXML private TableColumn<LawsuitFeeAccount, Void> actionsColumn;
    @FXML private TextField searchField;
    @FXML private ComboBox<String> filterCombo;
    @FXML private Button clearFiltersBtn;
    @FXML private Button backButton;
    @FXML private Label totalCasesLabel;
    @FXML private Label totalFeesLabel;
    @FXML private Label totalPaidLabel;
    @FXML private Label totalRemainingLabel;

    /**
     * Created in initialize as a DatabaseFacade and used for every read: lawsuits, fee items and
     * paid totals.
     */
    private DataAccess lawsuitRepository;
    /**
     * Full snapshot from the last successful load; filtering reads it and never changes it.
     */
    private ObservableList<LawsuitFeeAccount> allFees;
    /**
     * Subset of allFees that passes the current search and filter; both the table rows and the
     * footer totals come from this list.
     */
    private ObservableList<LawsuitFeeAccount> visibleFees;
    /**
     * Read once in initialize and appended to every formatted amount, so a later settings change
     * only shows when the controller is created again.
     */
    String currency;
    /**
     * Folder that the invoice actions write to and scan; it falls back to the working directory if
     * it can't be created.
     */
    private Path invoiceDir;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Order matters here: the DAO and both lists must exist before loadFees runs, and currency
        // must be set before the first cells render.
        lawsuitRepository = new DatabaseFacade();
        allFees = FXCollections.observableArrayList();
        visibleFees = FXCollections.observableArrayList();
        currency = SettingsStore.getCurrency();

        // Runs before any button can be pressed, so invoiceDir is non-null whenever an invoice
        // action runs.
        ensureInvoiceDirectory();
        // إعداد الأعمدة والفلاتر والأزرار
        setupColumns();
        setupFilters();
        setupButtons();

        // تحميل البيانات الأولية
        loadFees();
    }

    /**
     * Each PropertyValueFactory string must match a getter on LawsuitFeeAccount or the column stays
     * blank; text and amount columns share the two factories defined at the end of the class.
     */
    private void setupColumns() {
        // معلومات القضية
        caseNumberColumn.setCellValueFactory(new PropertyValueFactory<>("caseNumber"));
        caseNumberColumn.setCellFactory(textCellFactory("col-name-cell"));

        caseSubjectColumn.setCellValueFactory(new PropertyValueFactory<>("caseSubject"));
        caseSubjectColumn.setCellFactory(textCellFactory("col-description-cell"));

        clientNameColumn.setCellValueFactory(new PropertyValueFactory<>("clientName"));
        clientNameColumn.setCellFactory(textCellFactory("col-client-cell"));

        // الأتعاب
        totalFeesColumn.setCellValueFactory(new PropertyValueFactory<>("totalFees"));
        totalFeesColumn.setCellFactory(currencyCellFactory("col-fees-cell"));

        paidFeesColumn.setCellValueFactory(new PropertyValueFactory<>("paidFees"));
        paidFeesColumn.setCellFactory(currencyCellFactory("col-paid-cell"));

        remainingFeesColumn.setCellValueFactory(new PropertyValueFactory<>("remainingFees"));
        // The remaining column gets its own cell so it can be styled by amount: anything above
        // 0.01 is marked due, which treats rounding dust as settled; for example 0.005 gets
        // due-zero-cell and 0.02 gets due-positive-cell.
        remainingFeesColumn.setCellFactory(column -> new TableCell<LawsuitFeeAccount, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused across rows, so both due classes are removed first; otherwise a
                // cell that once showed a balance would keep the due style on a settled row.
                getStyleClass().removeAll("due-positive-cell", "due-zero-cell");

                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // Two decimals followed by the currency text, so 1250.5 renders as 1250.50 and
                    // then the currency.
                    setText(String.format("%.2f %s", item, currency));
                    if (item > 0.01) getStyleClass().add("due-positive-cell"); else getStyleClass().add("due-zero-cell");
                }
            }
        });

        // عمود الإجراءات
        setupActionsColumn();
    }
    private void setupActionsColumn() {
        // One HBox and six buttons are built per cell, not per row; updateItem rebinds their
        // handlers each time the cell is reused.
        actionsColumn.setCellFactory(column -> new TableCell<LawsuitFeeAccount, Void>() {
            private final HBox actionBox = new HBox(3);
            private final Button addButton = new Button("إضافة");
            private final Button paymentButton = new Button("دفعة");
            private final Button invoiceButton = new Button("فاتورة");
            private final Button detailsButton = new Button("تفاصيل");
            private final Button openButton = new Button("فتح");
            private final Button deleteButton = new Button("حذف");

            {
                // إضافة CSS classes للأزرار
                addButton.getStyleClass().addAll("table-action-btn", "add");
                paymentButton.getStyleClass().addAll("table-action-btn", "payment");
                invoiceButton.getStyleClass().addAll("table-action-btn", "invoice");
                detailsButton.getStyleClass().addAll("table-action-btn", "details");
                openButton.getStyleClass().addAll("table-action-btn", "open");
                deleteButton.getStyleClass().addAll("table-action-btn", "delete");

                actionBox.setAlignment(Pos.CENTER);
                actionBox.setSpacing(3);
                // The display order differs from the declaration order: details comes first.
                actionBox.getChildren().addAll(detailsButton, addButton, paymentButton, invoiceButton, openButton, deleteButton);

                // إضافة CSS class للخلية نفسها
                getStyleClass().add("table-action-cell");
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty filler rows show no buttons at all.
                if (empty) {
                    setGraphic(null);
                } else {
                    // The record is taken by index from the table's current items, which are
                    // visibleFees, so the handlers below capture the record the cell shows now;
                    // rebinding here stops a reused cell from acting on an earlier row.
                    LawsuitFeeAccount fee = getTableView().getItems().get(getIndex());

                    // تفاصيل
                    detailsButton.setOnAction(e -> showFeeDetails(fee));

                    // إضافة أتعاب جديدة
                    addButton.setOnAction(e -> showAddFee(fee));

                    // تسجيل دفعة
                    paymentButton.setOnAction(e -> showRecordPayment(fee));
                    
                    // إنشاء فاتورة
                    invoiceButton.setOnAction(e -> generateInvoice(fee));

                    // فتح فاتورة
                    openButton.setOnAction(e->{openInvoice(fee);});
                    // حذف فاتورة
                     deleteButton.setOnAction(e->{deleteInvoice(fee);});
                    setGraphic(actionBox);
                }
            }
        });
    }

    /**
     * The option texts matter because applyFilters switches on these exact strings; the first
     * entry falls to the default branch and matches every record.
     */
    private void setupFilters() {
        // إعداد ComboBox للفلاتر
        filterCombo.setItems(FXCollections.observableArrayList(
            "جميع القضايا",
            "قضايا بأتعاب مستحقة",
            "قضايا مكتملة الدفع",
            "قضايا بدون أتعاب"
        ));
        // This value is set before the listeners are attached, so it doesn't trigger a filter pass
        // before any data is loaded.
        filterCombo.setValue("جميع القضايا");

        // إعداد مستمعي الأحداث
        searchField.textProperty().addListener((observable, oldValue, newValue) -> applyFilters());
        filterCombo.valueProperty().addListener((observable, oldValue, newValue) -> applyFilters());
    }

    private void setupButtons() {
        clearFiltersBtn.setOnAction(e -> clearFilters());
        backButton.setOnAction(e -> goBack());

        // Row setup lives here rather than in setupColumns; it only needs feesTable.
        setupTableRows();
    }

    /** Creates (or locates) the folder in which invoice PDFs are saved. */
    private void ensureInvoiceDirectory() {
        try {
            // The folder is named invoices under AppPaths.dataDir; createDirectories also creates
            // any missing parent folders.
            invoiceDir = AppPaths.dataDir.resolve("invoices");
            if (!Files.exists(invoiceDir)) {
                Files.createDirectories(invoiceDir);
            }
        } catch (Exception e) {
            // Any failure is reported and invoiceDir falls back to the process working directory,
            // so later invoice actions still have a folder to scan.
            showError("خطأ في إنشاء مجلد الفواتير",
                    "حدث خطأ أثناء إنشاء مجلد الفواتير: " + e.getMessage());
            invoiceDir = Paths.get(".");
        }
    }

    private void setupTableRows() {
        // Guards against a table that wasn't injected; without this check the row factory call
        // would throw.
        if (feesTable == null) return;
        feesTable.setStyle("");
        feesTable.setRowFactory(tv -> {
            TableRow<LawsuitFeeAccount> row = new TableRow<LawsuitFeeAccount>() {
                @Override
                protected void updateItem(LawsuitFeeAccount fee, boolean empty) {
                    super.updateItem(fee, empty);
                    if (!empty) {
                        // Reused rows are reset: the inline style is cleared, height is at least
                        // 30 pixels, the preferred height is computed (-1), and the maximum is
                        // pinned to the preferred size (NEGATIVE_INFINITY is the JavaFX
                        // use-pref-size marker).
                        setStyle("");
                        setMinHeight(30);
                        setPrefHeight(-1);
                        setMaxHeight(Double.NEGATIVE_INFINITY);
                    }
                }
            };

            row.setOnMouseClicked(event -> {
                // Only a double-click on a row that holds a record opens details; single clicks
                // just select, and blank filler rows are ignored.
                if (!row.isEmpty() && event.getClickCount() == 2) {
                    LawsuitFeeAccount clickedFee = row.getItem();
                    showFeeDetails(clickedFee);
                }
            });

            return row;
        });

        feesTable.setEffect(null);
    }

    /**
     * Rebuilds both lists from the database; it is called at startup and again after every fee
     * dialog closes.
     */
    private void loadFees() {
        try {
            // Rebuild the fee snapshot from current database rows every time to
            // ensure latest amounts/items are reflected in the UI.
            List<LawsuitFeeAccount> freshFees = new ArrayList<>();
            // Records are collected into a local list first, so if any query throws partway
            // through, the existing lists and the table stay as they were.
            for (Lawsuit lawsuit : lawsuitRepository.getAllLawsuits()) {
                freshFees.add(toFeeRecord(lawsuit));
            }

            allFees.setAll(freshFees);
            applyFilters();
            // The same visibleFees instance is passed on every load, so this only matters the
            // first time.
            feesTable.setItems(visibleFees);
            updateTotals();
        } catch (SQLException e) {
            showError("خطأ في تحميل البيانات", "حدث خطأ أثناء تحميل بيانات أتعاب القضايا: " + e.getMessage());
        }
    }

    /**
     * Copies the lawsuit fields and runs two more queries per lawsuit, for fee items and the paid
     * total, so loading N lawsuits costs 1 + 2N queries.
     */
    private LawsuitFeeAccount toFeeRecord(Lawsuit lawsuit) throws SQLException {
        LawsuitFeeAccount fee = new LawsuitFeeAccount();
        fee.setLawsuitId(lawsuit.getId());
        fee.setCaseNumber(lawsuit.getCaseNumber());
        fee.setCaseYear(lawsuit.getCaseYear());
        fee.setCaseSubject(lawsuit.getCaseSubject());
        fee.setCaseType(lawsuit.getCaseType());
        fee.setCourtName(lawsuit.getCourtName());

        // A lawsuit without a client leaves the client name and id unset; the null checks in
        // applyFilters then skip the name.
        if (lawsuit.getClient() != null) {
            fee.setClientName(lawsuit.getClient().getName());
            fee.setClientId(lawsuit.getClient().getId());
        }

        // Total and remaining fees aren't set here; the table and totals read them through the
        // record's getters once these two values are stored.
        fee.setFeeItems(lawsuitRepository.getLawsuitFeeItemsByLawsuitId(lawsuit.getId()));
        fee.setPaidFees(lawsuitRepository.getPaidFeesForLawsuit(lawsuit.getId()));
        return fee;
    }

    private void applyFilters() {
        // Search is trimmed and case-insensitive, so typing "  ABC " matches a case number
        // containing abc; text that is empty after trimming matches every record.
        String searchText = searchField.getText().toLowerCase().trim();
        String filterType = filterCombo.getValue();

        List<LawsuitFeeAccount> filteredFees = allFees.stream()
            .filter(fee -> {
                // فلتر النص
                boolean matchesSearch = searchText.isEmpty() ||
                    (fee.getCaseNumber() != null && fee.getCaseNumber().toLowerCase().contains(searchText)) ||
                    (fee.getCaseSubject() != null && fee.getCaseSubject().toLowerCase().contains(searchText)) ||
                    (fee.getClientName() != null && fee.getClientName().toLowerCase().contains(searchText));

                // The text match is checked first, so a record must pass both it and the type
                // filter.
                if (!matchesSearch) return false;

                // فلتر النوع
                if (filterType == null) return true;

                switch (filterType) {
                    case "قضايا بأتعاب مستحقة":
                        return fee.hasBalanceDue();
                    case "قضايا مكتملة الدفع":
                        // Fully paid also rejects any record for which hasNoFees is true, leaving
                        // those records to the no-fees option.
                        return fee.isFullyPaid() && !fee.hasNoFees();
                    case "قضايا بدون أتعاب":
                        return fee.hasNoFees();
                    default:
                        return true;
                }
            })
            .collect(Collectors.toList());

        // setAll replaces the contents of the list the table already shows, so the rows update
        // without calling setItems.
        visibleFees.setAll(filteredFees);
        updateTotals();
    }

    private void clearFilters() {
        // Each call fires its listener, so applyFilters may run twice; setValue fires only if the
        // combo value actually changes.
        searchField.clear();
        filterCombo.setValue("جميع القضايا");
    }

    /**
     * Totals are summed over the visible rows only, so the footer follows the active filter; for
     * example, two visible cases with totals 1000 and 500 and paid amounts 600 and 500 show
     * 1500.00 total and 1100.00 paid.
     */
    private void updateTotals() {
        int totalCases = visibleFees.size();
        double totalFees = visibleFees.stream().mapToDouble(LawsuitFeeAccount::getTotalFees).sum();
        double totalPaid = visibleFees.stream().mapToDouble(LawsuitFeeAccount::getPaidFees).sum();
        double totalRemaining = visibleFees.stream().mapToDouble(LawsuitFeeAccount::getRemainingFees).sum();

        totalCasesLabel.setText(String.valueOf(totalCases));
        totalFeesLabel.setText(String.format("%.2f %s", totalFees, currency));
        totalPaidLabel.setText(String.format("%.2f %s", totalPaid, currency));
        totalRemainingLabel.setText(String.format("%.2f %s", totalRemaining, currency));
    }

    /**
     * Blocks in showAndWait until the details window closes, then reloads everything so edits made
     * there appear; if the FXML fails to load, an error is shown and the reload is skipped.
     */
    final void showFeeDetails(LawsuitFeeAccount fee) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/lawsuit-fee-details.fxml"));
            Parent root = loader.load();

            LawsuitFeeDetailsController controller = loader.getController();
            controller.setLawsuit(fee);

            Stage stage = new Stage();
            stage.setTitle("تفاصيل أتعاب القضية - " + fee.getCaseDisplayName());
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();

            // إعادة تحميل البيانات بعد التعديل
            loadFees();

        } catch (IOException e) {
            showError("خطأ", "حدث خطأ أثناء فتح نافذة تفاصيل الأتعاب: " + e.getMessage());
        }
    }

    /**
     * Passes only the id, display name and client id, not the record itself; the window is
     * application-modal, and the list reloads when it closes whether or not anything was added.
     */
    final void showAddFee(LawsuitFeeAccount fee) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawsuit-fee.fxml"));
            Parent root = loader.load();

            AddLawsuitFeeController controller = loader.getController();
            controller.setLawsuit(fee.getLawsuitId(), fee.getCaseDisplayName(), fee.getClientId());

            Stage stage = new Stage();
            stage.setTitle("إضافة أتعاب جديدة - " + fee.getCaseDisplayName());
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();

            // إعادة تحميل البيانات بعد الإضافة
            loadFees();

        } catch (IOException e) {
            showError("خطأ", "حدث خطأ أثناء فتح نافذة إضافة الأتعاب: " + e.getMessage());
        }
    }

    /**
     * Unlike the other dialogs, this one is window-modal and owned by the table's window, so
     * feesTable must already be in a shown scene.
     */
    final void showRecordPayment(LawsuitFeeAccount fee) {
        try {
            FXMLLoader loader = new FXMLLoader();
            loader.setLocation(getClass().getResource("/com/example/demo/record-lawsuit-payment.fxml"));
            Parent root = loader.load();

            RecordLawsuitPaymentController controller = loader.getController();

            try {
                // Fee items are read again from the database rather than taken from the record,
                // while the remaining amount passed is the one computed at the last load.
                List feeItems = lawsuitRepository.getLawsuitFeeItemsByLawsuitId(fee.getLawsuitId());
                controller.setLawsuitData(
                    fee.getLawsuitId(),
                    fee.getCaseDisplayName(),
                    fee.getRemainingFees(),
                    feeItems
                );

            } catch (SQLException e) {
                showError("خطأ في البيانات", "حدث خطأ أثناء تحميل بيانات الأتعاب: " + e.getMessage());
                // If this query fails, the dialog is never shown and no reload happens.
                return;
            }

            Stage stage = new Stage();
            stage.setTitle("تسجيل دفعة - " + fee.getCaseDisplayName());
            stage.setScene(new Scene(root));
            stage.initModality(Modality.WINDOW_MODAL);
            stage.initOwner(feesTable.getScene().getWindow());
            stage.showAndWait();

            // إعادة تحميل البيانات بعد التسجيل
            loadFees();

        } catch (IOException e) {
            showError("خطأ", "حدث خطأ أثناء فتح نافذة تسجيل الدفعة: " + e.getMessage());
            e.printStackTrace();
        }
    }
    /**
     * Reads the fee items again, refuses to create an invoice when there are none, and otherwise
     * writes a PDF named from the case number and today's date.
     */
    final void generateInvoice(LawsuitFeeAccount fee) {
        try {
            List feeItems = lawsuitRepository.getLawsuitFeeItemsByLawsuitId(fee.getLawsuitId());

            // With no items, it stops here with a message and no file is created.
            if (feeItems == null || feeItems.isEmpty()) {
                showError("لا توجد بيانات", "لا توجد بنود أتعاب لهذه القضية لإنشاء فاتورة.");
                return;
            }

            // Generate filename and path
            String invoiceFileName = String.format("فاتورة-قضية-%s-%s.pdf",
                    fee.getCaseNumber().replace("/", "-"),
                    LocalDate.now().toString());

            File invoiceFile;
            try {
                // The name built above turns slashes in the case number into hyphens so they can't
                // add path levels; for example, case 15/7 yields the invoice prefix, then 15-7,
                // then today's ISO date and .pdf. openInvoice and deleteInvoice rebuild the same
                // prefix to find these files.
                invoiceFile = ClientReports.resolveUniqueFile(invoiceDir, invoiceFileName);
            } catch (IOException e) {
                showError("خطأ في إنشاء الفاتورة", "تعذر توليد اسم ملف فريد: " + e.getMessage());
                return;
            }

            // Runs only after a file has been resolved; an IOException while writing is reported
            // by the second catch below.
            InvoicePdfExporter.generatePdf(invoiceFile, fee, feeItems);

            showInfo("تم إنشاء الفاتورة",
                    "تم إنشاء فاتورة أتعاب القضية وحفظها تلقائياً في:\n" +
                            invoiceFile.getAbsolutePath());
        } catch (SQLException e) {
            showError("خطأ في قاعدة البيانات", "حدث خطأ أثناء استرجاع بيانات الأتعاب: " + e.getMessage());
        } catch (IOException e) {
            showError("خطأ في إنشاء الفاتورة", "حدث خطأ أثناء إنشاء ملف PDF: " + e.getMessage());
        } catch (Exception e) {
            // Catches everything else, including a null case number hitting the replace call
            // above.
            showError("خطأ غير متوقع", "حدث خطأ غير متوقع: " + e.getMessage());
        }
    }


    /**
     * Opens the most recent invoice PDF for the selected Lawsuit.
     * If no invoice is found, shows an error message.
     * Executes the file opening on a background thread to avoid UI delays.
     */
    final void openInvoice(LawsuitFeeAccount fee) {
        // The directory listing runs on the JavaFX thread; only the Desktop open call is moved off
        // it.
        try {
            if (!Desktop.isDesktopSupported()) {
                showError("غير مدعوم", "فتح الملفات غير مدعوم على هذا النظام.");
                return;
            }

            // البحث عن أحدث ملف فاتورة لهذه القضية
            String prefix = String.format("فاتورة-قضية-%s-",
                    fee.getCaseNumber().replace("/", "-"));

            // The prefix matches every dated invoice of the case; the newest by modification time
            // wins, and when two times are equal the first one listed is kept.
            File newestFile = null;
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(invoiceDir,
                    path -> isInvoiceOf(path, prefix))) {
                long newestTime = 0L;
                for (Path path : stream) {
                    File file = path.toFile();
                    if (file.lastModified() > newestTime) {
                        newestTime = file.lastModified();
                        newestFile = file;
                    }
                }
            }

            // The exists check covers a file that was removed between the scan and this point.
            if (newestFile == null || !newestFile.exists()) {
                showError("الملف غير موجود",
                        "لم يتم العثور على فاتورة لهذه القضية.");
                return;
            }
            final File fileToOpen = newestFile;
            // Run opening asynchronously to avoid blocking JavaFX Application Thread
            CompletableFuture.runAsync(()-> {
                try {
                    // Runs on the common ForkJoin pool; a failure is reported through
                    // Platform.runLater because alerts must be shown on the JavaFX thread.
                    Desktop.getDesktop().open(fileToOpen);
                }catch (IOException ex){
                    Platform.runLater(()->showError("خطأ في الفتح","لا يمكن فتح الفاتورة: "+ex.getMessage()));
                }
            });
        }catch (Exception e){
            // Also covers a missing or unreadable invoiceDir and a null case number.
            showError("خطأ غير متوقع",
                    "حدث خطأ أثناء محاولة فتح الفاتورة: "+e.getMessage());
        }
    }

    /**
     * Deletes all invoice PDFs found for the selected lawsuit after confirmation.
     * If no invoice is found, shows an error message.
     * After successful deletion, cancels the lawsuit's invoice in the invoice ledger.
     */
    final void deleteInvoice(LawsuitFeeAccount fee) {
        try {
            String prefix = String.format("فاتورة-قضية-%s-",
                    fee.getCaseNumber().replace("/", "-"));

            // Collects every matching PDF for the case, so all of its dated invoices are deleted
            // together, not just the newest.
            List<File> foundFiles = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(invoiceDir,
                    path -> isInvoiceOf(path, prefix))) {
                for (Path path : stream) {
                    foundFiles.add(path.toFile());
                }
            }

            if (foundFiles.isEmpty()) {
                showError("الملف غير موجود",
                        "لم يتم العثور على فاتورة لهذه القضية.");
                return;
            }

            // عرض تأكيد بالحذف
            StringBuilder fileListMessage = new StringBuilder();
            for (File file : foundFiles) {
                fileListMessage.append("\n• ").append(file.getName());
            }

            // The confirmation lists each file name and is laid out right to left to suit its
            // Arabic text.
            Alert deleteAlert = new Alert(Alert.AlertType.CONFIRMATION);
            deleteAlert.setTitle("تأكيد الحذف");
            deleteAlert.setHeaderText("حذف الفاتورة");
            deleteAlert.setContentText(
                    "هل أنت متأكد من حذف ملف الفاتورة التالية لهذه القضية؟" +
                            fileListMessage.toString() +
                            "\n\nتنبيه: سيُلغى قيدها في دفتر الفواتير (يبقى الرقم محفوظاً ولا يُعاد استخدامه)."
            );
            deleteAlert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

            Optional<ButtonType> result = deleteAlert.showAndWait();
            // Only an explicit OK goes ahead; closing the dialog gives another result and nothing
            // is deleted.
            if (result.isPresent() && result.get() == ButtonType.OK) {
                // تنفيذ الحذف
                boolean allDeleted = true;
                StringBuilder errors = new StringBuilder();

                // Every file is attempted even after a failure, so errors collects each file that
                // couldn't be removed.
                for (File file : foundFiles) {
                    try {
                        if (!file.delete()) {
                            allDeleted = false;
                            errors.append("\n• فشل في حذف: ").append(file.getName());
                        }
                    } catch (SecurityException e) {
                        allDeleted = false;
                        errors.append("\n• خطأ أمني عند حذف: ").append(file.getName())
                                .append(" (").append(e.getMessage()).append(")");
                    }
                }

                // The ledger is updated only when every file was deleted; if any deletion fails,
                // the ledger is left alone and the failures are listed.
                if (allDeleted) {
                    // mirror the delete into the invoice ledger
                    String ledgerMsg;
                    try {
                        // Called with the type LAWSUIT, the lawsuit id and a null third argument;
                        // the boolean result only chooses the message, and an exception here is
                        // reported inside the success message rather than as an error.
                        boolean updated = InvoiceSupport.cancelLatestInvoice("LAWSUIT", fee.getLawsuitId(), null);
                        ledgerMsg = updated
                                ? " وأُلغيت الفاتورة في الدفتر (رقمها محفوظ ولا يُعاد استخدامه)."
                                : " ولا توجد فاتورة سارية لها في الدفتر.";
                    } catch (Exception e) {
                        ledgerMsg = " وتعذر تحديث الدفتر: " + e.getMessage();
                    }
                    showInfo("تم الحذف", "تم حذف ملف الفاتورة بنجاح" + ledgerMsg);
                } else {
                    showError("خطأ في الحذف",
                            "حدثت أخطاء أثناء حذف الفاتورة:" + errors.toString());
                }
            }
        } catch (Exception e) {
            showError("خطأ غير متوقع",
                    "حدث خطأ أثناء محاولة حذف الفاتورة: " + e.getMessage());
        }
    }

    /**
     * True when the file name is the prefix followed directly by the invoice date, so files of a
     * case whose number merely starts with this one are not matched.
     */
    private static boolean isInvoiceOf(Path path, String prefix) {
        String name = path.getFileName().toString();
        return name.startsWith(prefix)
                && name.substring(prefix.length())
                        .matches("\\d{4}-\\d{2}-\\d{2}(?!\\d)(?!.*\\d{4}-\\d{2}-\\d{2}).*\\.pdf");
    }

    /**
     * Replaces the scene on the current window with the main view instead of opening a new stage.
     */
    private void goBack() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/main-view.fxml"));
            Parent root = loader.load();

            Stage stage = (Stage) backButton.getScene().getWindow();
            stage.setScene(new Scene(root));
            stage.setTitle("الشاشة الرئيسية");
            stage.show();

        } catch (IOException e) {
            showError("خطأ", "حدث خطأ أثناء العودة للشاشة الرئيسية: " + e.getMessage());
        }
    }

    /**
     * A blocking alert with no header; it must run on the JavaFX thread, which is why the
     * background opener wraps it in Platform.runLater.
     */
    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private void showInfo(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    // ── text cell factory ──
    private <T> Callback<TableColumn<LawsuitFeeAccount, T>, TableCell<LawsuitFeeAccount, T>> textCellFactory(String styleClass) {
        // Generic so it serves any column type; non-empty items are shown through toString.
        return column -> new TableCell<LawsuitFeeAccount, T>() {
            @Override
            protected void updateItem(T item, boolean empty) {
                // A reused cell may still carry a class from its earlier use, so every class
                // either factory can add is removed first; the requested class is then added back
                // only for non-empty cells.
                super.updateItem(item, empty);

                // clear prior cell classes
                getStyleClass().removeAll(
                        "col-name-cell","col-description-cell","col-client-cell",
                        "col-fees-cell","col-expenses-cell","col-paid-cell"
                );

                // re-apply requested class
                // add the styleClass only for non-empty cells
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                } else {
                    setText(item.toString());
                    getStyleClass().add(styleClass);
                }
            }
        };
    }

    // currency cell factory
    private Callback<TableColumn<LawsuitFeeAccount, Double>, TableCell<LawsuitFeeAccount, Double>> currencyCellFactory(String styleClass) {
        // Handles reuse the same way as textCellFactory, but formats the Double with two decimals
        // and the currency, so 300.0 shows as 300.00 followed by the currency.
        return column -> new TableCell<LawsuitFeeAccount, Double>() {
            @Override
            protected void updateItem(Double item, boolean empty) {
                super.updateItem(item, empty);

                getStyleClass().removeAll(
                        "col-name-cell","col-description-cell","col-client-cell",
                        "col-fees-cell","col-expenses-cell","col-paid-cell"
                );

                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    setStyle("");
                } else {
                    setText(String.format("%.2f %s", item, currency));
                    getStyleClass().add(styleClass);
                }
            }
        };
    }
}
