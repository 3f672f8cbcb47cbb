/*
 * Shows one account statement (a lawsuit or a company record, held as an Invoice) as a ledger
 * table with summary totals, and lets the user add, edit, delete, export and print its entries.
 * setStatement must be called after FXML injection and initialize: it stores the record, fills the
 * header labels and loads the ledger rows from the DAO into the observable list the table shows.
 * Add and edit dialogs are loaded from FXML and given the same record, with refreshData as their
 * save callback, so a save reloads the rows and recomputes the totals from them. Deletion goes
 * through a permission check, a confirmation, a DAO delete chosen by entry kind and record kind,
 * an audit log entry and the same refresh. The Invoice field is the shared state every handler
 * reads, and several handlers return early while it is null.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Agreement;
import com.example.demo.model.FeeItem;
import com.example.demo.model.Invoice;
import com.example.demo.model.CompanyFeeItem;
import com.example.demo.model.LedgerEntry;
import com.example.demo.model.Mandate;
import com.example.demo.model.Payment;
import com.example.demo.model.CompanyPayment;
import com.example.demo.service.AuditLogService;
import com.example.demo.service.PermissionGuard;
import com.example.demo.utilities.AccountStatementPdf;
import com.example.demo.utilities.InvoicePdfGenerator;
import com.example.demo.utilities.ThemeManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.print.PrinterJob;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Controller for Account Statement - Same interface for both companies and lawsuits
 */
public class AccountStatementController implements Initializable {

    // Header components
    @FXML private Label recordNameLabel;
    @FXML private Label clientNameLabel;
    @FXML private Label clientSourceLabel;
    @FXML private Label dateLabel;

    // Transactions table
    @FXML private TableView<LedgerEntry> transactionsTable;
    @FXML private TableColumn<LedgerEntry, String> colDate;
    @FXML private TableColumn<LedgerEntry, String> colType;
    @FXML private TableColumn<LedgerEntry, String> colDescription;
    @FXML private TableColumn<LedgerEntry, String> colRequired;
    @FXML private TableColumn<LedgerEntry, String> colPaid;
    @FXML private TableColumn<LedgerEntry, String> colDebit;
    @FXML private TableColumn<LedgerEntry, String> colCredit;
    @FXML private TableColumn<LedgerEntry, Void> colActions;

    // Summary cards
    @FXML private Label totalFeesLabel;
    @FXML private Label totalExpensesLabel;
    @FXML private Label totalPaidLabel;
    @FXML private Label dueLabel;
    @FXML private Label balanceLabel;

    // Data
    private final DataAccess statementDao = new DatabaseFacade();
    /**
     * Grouping with two fixed decimals, so 1234.5 is shown as 1,234.50; the grouping and decimal
     * symbols follow the default locale.
     */
    private final DecimalFormat amountFormat = new DecimalFormat("#,##0.00");
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Backing list of the table, replaced with setAll on each reload; recalculateTotals sums this
     * list, so it must be reloaded before totals are recomputed.
     */
    private final ObservableList<LedgerEntry> transactions = FXCollections.observableArrayList();
    /**
     * Record currently shown; null until setStatement is called.
     */
    private Invoice statement;

    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        bindColumns();
        transactionsTable.setItems(transactions);
        // Apply RTL for Arabic
        transactionsTable.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
    }

    /**
     * Each column gets a value factory that reads a LedgerEntry getter as a string, and most also
     * get a cell factory that toggles CSS style classes. Cells are reused as the table scrolls, so
     * each updateItem first removes the classes it may add; otherwise a class from an earlier row
     * would stay on the cell.
     */
    private void bindColumns() {
        colDate.setCellValueFactory(cd -> {
            LocalDate date = cd.getValue().getDate();
            // Entries without a date show a dash instead of yyyy-MM-dd text.
            return new SimpleStringProperty(date != null ? date.format(dateFormatter) : "-");
        });
        colType.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getTypeName()));
        colType.setCellFactory(tc -> new TableCell<LedgerEntry, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("transaction-type-fee",
                        "transaction-type-expense", "transaction-type-payment");
                // Empty rows clear the text and inline style and keep no type class.
                if (empty || item == null) {
                    setText(null);
                    setStyle("");
                    return;
                }
                setText(item);
                // Only the three type labels for fee item, expense and payment get a colour class;
                // any other name is shown as plain text with the inline style cleared.
                switch (item) {
                    case "بند أتعاب" -> getStyleClass().add("transaction-type-fee");
                    case "مصروف" -> getStyleClass().add("transaction-type-expense");
                    case "دفعة" -> getStyleClass().add("transaction-type-payment");
                    default -> setStyle("");
                }
            }
        });
        colDescription.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getDescription()));
        colRequired.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getRequestedAmountText()));
        colRequired.setCellFactory(tc -> new TableCell<LedgerEntry, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().remove("transaction-required");
                setText(empty ? null : item);
                // The class is added only for non-empty text, so rows whose getter returns an
                // empty string stay unstyled.
                if (!empty && item != null && !item.isEmpty()) {
                    getStyleClass().add("transaction-required");
                }
            }
        });
        colPaid.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getPaidAmountText()));
        colPaid.setCellFactory(tc -> new TableCell<LedgerEntry, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().remove("transaction-paid");
                setText(empty ? null : item);
                if (!empty && item != null && !item.isEmpty()) {
                    getStyleClass().add("transaction-paid");
                }
            }
        });
        colDebit.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getDueAmountAbsText()));
        colDebit.setCellFactory(tc -> new TableCell<LedgerEntry, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("transaction-due", "transaction-muted");
                setText(empty ? null : item);
                // Unlike the required and paid columns, a filled row with no amount text gets the
                // muted class, so it looks different from blank filler rows of the table.
                if (!empty && item != null && !item.isEmpty()) {
                    getStyleClass().add("transaction-due");
                } else if (!empty) {
                    getStyleClass().add("transaction-muted");
                }
            }
        });
        colCredit.setCellValueFactory(cd -> new SimpleStringProperty(cd.getValue().getBalanceAmountOrEmpty()));
        colCredit.setCellFactory(tc -> new TableCell<LedgerEntry, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                getStyleClass().removeAll("transaction-balance", "transaction-muted");
                setText(empty ? null : item);
                // Same rule as the due column: balance text gets its own class, and a filled row
                // without it is muted.
                if (!empty && item != null && !item.isEmpty()) {
                    getStyleClass().add("transaction-balance");
                } else if (!empty) {
                    getStyleClass().add("transaction-muted");
                }
            }
        });

        bindActionsColumn();
    }

    private void bindActionsColumn() {
        // The actions column is optional in the FXML; without it the table has no edit or delete
        // buttons.
        if (colActions == null) {
            return;
        }
        // Each cell owns its own two buttons and box, built once per cell and kept as the cell
        // moves between rows.
        colActions.setCellFactory(column -> new TableCell<>() {
            private final Button btnEdit = new Button("تعديل");
            private final Button btnDel = new Button("حذف");
            private final HBox container = new HBox(5, btnEdit, btnDel);

            {
                btnEdit.getStyleClass().addAll("btn", "btn-menu");
                btnDel.getStyleClass().addAll("btn", "btn-menu");
                btnDel.setStyle("-fx-text-fill: #ef4444;");

                btnEdit.setOnAction(e -> {
                    // The row is looked up by the cell's index at click time, not at construction,
                    // because the same cell serves different rows as it is reused.
                    LedgerEntry entry = getTableView().getItems().get(getIndex());
                    openEditDialog(entry);
                });

                btnDel.setOnAction(e -> {
                    LedgerEntry entry = getTableView().getItems().get(getIndex());
                    confirmDelete(entry);
                });
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Buttons appear only on rows that hold an entry; empty filler rows show nothing.
                setGraphic(empty ? null : container);
            }
        });
    }

    /**
     * Entry point after the view is loaded: it stores the record, fills the header, loads its
     * ledger rows and shows its totals. The date label shows today's date, not a date taken from
     * the record. Totals here come from the amounts already stored on the record, while
     * refreshData later recomputes them from the loaded rows.
     */
    public void setStatement(Invoice newStatement) {
        this.statement = newStatement;
        recordNameLabel.setText(statement.getTypeName() + ": " + statement.getTitle());
        clientNameLabel.setText("العميل: " + statement.getClientName());

        String source = statement.getClientSource();
        clientSourceLabel.setText("مصدر الموكل: " + source);

        dateLabel.setText("التاريخ: " + LocalDate.now().format(dateFormatter));

        reloadTransactions();
        updateSummaryLabels();
    }

    /**
     * Save callback for every dialog and the follow-up to a delete. Rows are reloaded first
     * because recalculateTotals sums the current list.
     */
    private void refreshData() {
        reloadTransactions();
        recalculateTotals();
    }

    /**
     * Sums the requested amounts of fee items and expenses and the paid amounts of payments,
     * writes the three sums into the record and redraws the labels. Example: rows fee 500, expense
     * 120 and payment 300 give setAmounts(500, 120, 300). Entries of any other type add nothing.
     */
    private void recalculateTotals() {
        if (statement == null) return;
        
        double totalFees = 0;
        double totalExpenses = 0;
        double totalPaid = 0;
        
        for (LedgerEntry entry : transactions) {
            if (entry.getType() == LedgerEntry.TransactionType.FEE_ITEM) {
                totalFees += entry.getRequestedAmount();
            } else if (entry.getType() == LedgerEntry.TransactionType.EXPENSE) {
                totalExpenses += entry.getRequestedAmount();
            } else if (entry.getType() == LedgerEntry.TransactionType.PAYMENT) {
                totalPaid += entry.getPaidAmount();
            }
        }
        
        statement.setAmounts(totalFees, totalExpenses, totalPaid);
        updateSummaryLabels();
    }
    private void reloadTransactions() {
        try {
            // The record's kind tells the DAO which tables to read, and the record number is
            // passed as the id.
            boolean isLawsuit = statement.getType() == Invoice.Kind.LAWSUIT;
            List<LedgerEntry> list = statementDao.getAccountTransactions(statement.getNumber(), isLawsuit);
            // setAll replaces all rows in one change, so the table refreshes once.
            transactions.setAll(list);
        } catch (SQLException ex) {
            // On a database error the previous rows stay in the list, and an error dialog shows
            // the exception message.
            showError("خطأ في تحميل البيانات", ex.getMessage());
        }
    }

    /**
     * Formats five amounts from the record into the summary cards with the two-decimal pattern. It
     * reads the record, not the rows, so it shows whatever the loaded record or the last
     * setAmounts call holds.
     */
    private void updateSummaryLabels() {
        totalFeesLabel.setText(amountFormat.format(statement.getTotalFees()));
        totalExpensesLabel.setText(amountFormat.format(statement.getPaidAmount()));
        totalPaidLabel.setText(amountFormat.format(statement.getDiscount()));
        dueLabel.setText(amountFormat.format(statement.getBalanceDue()));
        balanceLabel.setText(amountFormat.format(statement.getOverpayment()));
    }

    @FXML
    private void handleExportPDF() {
        try {
            AccountStatementPdf pdf = new AccountStatementPdf();
            String path = pdf.export(statement, transactions);
            if (path != null) {
                showInfo("تم إنشاء كشف الحساب", "تم حفظ الملف في:\n" + path);
                Desktop.getDesktop().open(new File(path));
            }
        } catch (Exception ex) {
            showError("خطأ في إنشاء PDF", ex.getMessage());
        }
    }

    @FXML
    private void handleAddFee() {
        if (statement == null) return;
        try {
            // The FXML is resolved relative to this class's package.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-fee-item.fxml"));
            Parent root = loader.load();
            
            AddUnifiedFeeItemController controller = loader.getController();
            controller.setClientCase(statement);
            controller.setOnSaved(this::refreshData);
            
            Stage stage = new Stage();
            stage.setTitle("إضافة بند أتعاب");
            stage.initModality(Modality.APPLICATION_MODAL);
            Scene scene = new Scene(root);
            // Right-to-left orientation and the theme are set on each new scene, since the new
            // window gets neither from this one.
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            stage.showAndWait();
        } catch (IOException ex) {
            showError("خطأ في فتح نافذة إضافة الأتعاب", ex.getMessage());
        }
    }

    @FXML
    private void handleAddExpense() {
        if (statement == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-expense.fxml"));
            Parent root = loader.load();
            
            AddUnifiedExpenseController controller = loader.getController();
            controller.setClientCase(statement);
            controller.setOnSaved(this::refreshData);
            
            Stage stage = new Stage();
            stage.setTitle("إضافة مصروف");
            stage.initModality(Modality.APPLICATION_MODAL);
            Scene scene = new Scene(root);
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            stage.showAndWait();
        } catch (IOException ex) {
            showError("خطأ في فتح نافذة إضافة المصروف", ex.getMessage());
        }
    }

    @FXML
    private void handleAddPayment() {
        if (statement == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-payment.fxml"));
            Parent root = loader.load();
            
            AddUnifiedPaymentController controller = loader.getController();
            controller.setClientCase(statement);
            controller.setOnSaved(this::refreshData);
            
            Stage stage = new Stage();
            stage.setTitle("تسجيل دفعة");
            stage.initModality(Modality.APPLICATION_MODAL);
            Scene scene = new Scene(root);
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            stage.showAndWait();
        } catch (IOException ex) {
            showError("خطأ في فتح نافذة تسجيل الدفعة", ex.getMessage());
        }
    }

    @FXML
    private void handleFeeAgreement() {
        if (statement == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("fee-agreement-dialog.fxml"));
            Parent root = loader.load();
            FeeAgreementDialogController controller = loader.getController();
            controller.setInvoice(statement);
            showModal(root, "عقد أتعاب");
        } catch (IOException ex) {
            showError("خطأ في فتح نافذة عقد الأتعاب", ex.getMessage());
        }
    }

    /**
     * Time is recorded against the record's newest fee agreement; the DAO lists them newest first.
     */
    @FXML
    private void handleTimeEntry() {
        if (statement == null) return;
        try {
            List<Agreement> agreements = statement.getType() == Invoice.Kind.LAWSUIT
                    ? statementDao.getFeeAgreementsByLawsuitId(statement.getNumber())
                    : statementDao.getFeeAgreementsByCompanyId(statement.getNumber());
            if (agreements.isEmpty()) {
                showError("لا يوجد عقد أتعاب", "يرجى تسجيل عقد أتعاب لهذا السجل أولاً.");
                return;
            }
            FXMLLoader loader = new FXMLLoader(getClass().getResource("time-entry-dialog.fxml"));
            Parent root = loader.load();
            TimeEntryDialogController controller = loader.getController();
            controller.setAgreement(agreements.get(0));
            showModal(root, "تسجيل وقت");
        } catch (IOException | SQLException ex) {
            showError("خطأ في فتح نافذة تسجيل الوقت", ex.getMessage());
        }
    }

    @FXML
    private void handleTrustFund() {
        if (statement == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("trust-fund-dialog.fxml"));
            Parent root = loader.load();
            TrustFundDialogController controller = loader.getController();
            controller.setClientMatter(statement);
            showModal(root, "أمانة المصروفات");
        } catch (IOException ex) {
            showError("خطأ في فتح نافذة أمانة المصروفات", ex.getMessage());
        }
    }

    /**
     * Shows a loaded dialog as a modal, right-to-left, themed window and waits until it closes.
     */
    private void showModal(Parent root, String title) {
        Stage stage = new Stage();
        stage.setTitle(title);
        stage.initModality(Modality.APPLICATION_MODAL);
        Scene scene = new Scene(root);
        scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyThemeToScene(scene);
        stage.setScene(scene);
        stage.showAndWait();
    }

    /**
     * Reuses the add dialogs for editing. The LedgerEntry is copied into the model object the
     * dialog expects, chosen by entry type and by whether the record is a lawsuit or a company:
     * fee items become FeeItem or CompanyFeeItem, expenses a Mandate, and payments Payment or CompanyPayment.
     * Each copy carries the entry id, so the dialog works on that row.
     */
    private void openEditDialog(LedgerEntry entry) {
        if (entry == null || statement == null) return;

        try {
            boolean isLawsuit = statement.getType() == Invoice.Kind.LAWSUIT;
            Parent root;
            Stage stage = new Stage();
            // The stage is created up front so each branch only sets its title; it is shown after
            // the shared scene setup below.
            stage.initModality(Modality.APPLICATION_MODAL);

            if (entry.getType() == LedgerEntry.TransactionType.FEE_ITEM) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-fee-item.fxml"));
                root = loader.load();
                AddUnifiedFeeItemController controller = loader.getController();
                controller.setClientCase(statement);

                if (isLawsuit) {
                    FeeItem item = new FeeItem();
                    item.setItemId(entry.getId());
                    item.setLawsuitId(statement.getNumber());
                    item.setClientId(statement.getClientId());
                    item.setDescription(entry.getDescription());
                    // Fee items and expenses carry their value in the requested amount and
                    // payments in the paid amount, the same split recalculateTotals uses.
                    item.setAmount(entry.getRequestedAmount());
                    item.setItemDate(entry.getDate());
                    controller.setItem(item);
                } else {
                    CompanyFeeItem item = new CompanyFeeItem();
                    item.setItemId(entry.getId());
                    item.setCompanyId(statement.getNumber());
                    item.setClientId(statement.getClientId());
                    item.setDescription(entry.getDescription());
                    item.setAmount(entry.getRequestedAmount());
                    item.setItemDate(entry.getDate());
                    controller.setItem(item);
                }
                controller.setOnSaved(this::refreshData);
                stage.setTitle("تعديل بند أتعاب");

            } else if (entry.getType() == LedgerEntry.TransactionType.EXPENSE) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-expense.fxml"));
                root = loader.load();
                AddUnifiedExpenseController controller = loader.getController();
                controller.setClientCase(statement);

                // We need to pass a Mandate object
                Mandate expense = new Mandate();
                expense.setId(entry.getId());
                expense.setClientId(statement.getNumber());
                expense.setType(isLawsuit ? Mandate.MandateType.LAWSUIT : Mandate.MandateType.COMPANY);
                expense.setDescription(entry.getDescription());
                expense.setAmount(entry.getRequestedAmount());
                expense.setDate(entry.getDate());
                // The ledger row has no category, trust fund link or notes, so they are taken
                // from the stored expense; otherwise the form would show and save the defaults.
                for (Mandate stored : isLawsuit
                        ? statementDao.getExpensesByLawsuitId(statement.getNumber())
                        : statementDao.getExpensesByCompanyId(statement.getNumber())) {
                    if (stored.getId() == entry.getId()) {
                        expense.setScope(stored.getScope());
                        expense.setPhaseId(stored.getPhaseId());
                        expense.setNotes(stored.getNotes());
                    }
                }
                // Expense editing goes through setEditingExpense, not the setItem call used for
                // fee items.
                controller.setEditingExpense(expense);
                controller.setOnSaved(this::refreshData);
                stage.setTitle("تعديل مصروف");

            } else if (entry.getType() == LedgerEntry.TransactionType.PAYMENT) {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("add-unified-payment.fxml"));
                root = loader.load();
                AddUnifiedPaymentController controller = loader.getController();
                controller.setClientCase(statement);

                if (isLawsuit) {
                    Payment pay = new Payment();
                    pay.setPaymentId(entry.getId());
                    pay.setLawsuitId(statement.getNumber());
                    pay.setAmount(entry.getPaidAmount());
                    pay.setPaymentDate(entry.getDate());
                    // The ledger description is passed back as the payment's notes.
                    pay.setNotes(entry.getDescription());
                    controller.setPayment(pay);
                } else {
                    CompanyPayment pay = new CompanyPayment();
                    pay.setPaymentId(entry.getId());
                    pay.setCompanyId(statement.getNumber());
                    pay.setAmount(entry.getPaidAmount());
                    pay.setPaymentDate(entry.getDate());
                    pay.setNotes(entry.getDescription());
                    controller.setPayment(pay);
                }
                controller.setOnSaved(this::refreshData);
                stage.setTitle("تعديل دفعة");
            } else {
                // Nothing was loaded, so no window is shown and the stage created above is never
                // used.
                return;
            }

            Scene scene = new Scene(root);
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            stage.showAndWait();

        } catch (IOException | SQLException ex) {
            showError("خطأ في فتح نافذة التعديل", ex.getMessage());
        }
    }

    /**
     * Prepares text for a JSON string value in the audit summary. Backslashes are doubled first,
     * so the backslashes added in front of quotes are not doubled again; quotes are escaped and
     * line breaks become spaces. null becomes an empty string. Example: a"b becomes a\"b.
     */
    private static String escapeJson(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")
                .replace("\r", " ");
    }

    /**
     * Deletes one ledger entry after a permission check and a confirmation dialog. The DAO call is
     * chosen by entry type and record kind. An audit entry then records the action with a JSON
     * summary of the entry, and the view is refreshed.
     */
    final void confirmDelete(LedgerEntry entry) {
        if (entry == null) return;
        // Without the FINANCIAL_DELETE permission the method returns before any confirmation is
        // shown.
        if (!PermissionGuard.requirePermission("FINANCIAL_DELETE", "حذف حركة مالية")) return;
        
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تأكيد الحذف");
        alert.setHeaderText(null);
        // The description is shown so the user can tell which row will be removed.
        alert.setContentText("هل أنت متأكد من حذف هذه الحركة؟\n(" + entry.getDescription() + ")");
        alert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

        // Only the OK button deletes; cancelling or closing the dialog leaves the data unchanged.
        alert.showAndWait().ifPresent(type -> {
            if (type == ButtonType.OK) {
                try {
                    boolean isLawsuit = statement.getType() == Invoice.Kind.LAWSUIT;
                    String entityType;
                    // Built from the in-memory entry before the delete. Example: description Court
                    // fee, required 500.0 and paid 0.0 give {"desc":"Court
                    // fee","required":500.0,"paid":0.0}.
                    String summary = "{\"desc\":\"" + escapeJson(entry.getDescription())
                            + "\",\"required\":" + entry.getRequestedAmount()
                            + ",\"paid\":" + entry.getPaidAmount() + "}";
                    if (entry.getType() == LedgerEntry.TransactionType.FEE_ITEM) {
                        entityType = "FEE_ITEM";
                        if (isLawsuit) {
                            statementDao.deleteLawsuitFeeItem(entry.getId());
                        } else {
                            statementDao.deleteCompanyFeeItem(entry.getId());
                        }
                    } else if (entry.getType() == LedgerEntry.TransactionType.EXPENSE) {
                        entityType = "EXPENSE";
                        Mandate.MandateType expenseType = isLawsuit ? Mandate.MandateType.LAWSUIT : Mandate.MandateType.COMPANY;
                        statementDao.deleteExpense(entry.getId(), expenseType);
                    } else if (entry.getType() == LedgerEntry.TransactionType.PAYMENT) {
                        entityType = "PAYMENT";
                        if (isLawsuit) {
                            statementDao.deleteLawsuitPayment(entry.getId());
                        } else {
                            statementDao.deleteCompanyPayment(entry.getId());
                        }
                    } else {
                        // An entry of any other type deletes nothing but is still logged and
                        // refreshed.
                        entityType = "TRANSACTION";
                    }
                    // The audit entry is written only when the delete returns without an
                    // exception; a SQLException skips both the log and the refresh.
                    com.example.demo.service.AuditLogService.getInstance().log(
                            "FINANCIAL_DELETE", entityType, entry.getId(),
                            entry.getDescription(),
                            AuditLogService.currentUserName(), null, summary, null);
                    refreshData();
                } catch (SQLException ex) {
                    showError("خطأ في الحذف", ex.getMessage());
                }
            }
        });
    }

    @FXML
    private void handlePrintInvoice() {
        if (statement == null) return;
        
        try {
            InvoicePdfGenerator generator = new InvoicePdfGenerator();
            String path = generator.generatePdf(statement);
            if (path != null) {
                showInfo("تم إنشاء الفاتورة", "تم حفظ الفاتورة في:\n" + path);
                Desktop.getDesktop().open(new File(path));
            }
        } catch (Exception ex) {
            showError("خطأ في إنشاء الفاتورة", ex.getMessage());
        }
    }

    @FXML
    private void handlePrint() {
        // Prints one page with the title, the client and today's date above the table. Nothing is
        // printed if no printer job can be created or the user cancels the print dialog, and the
        // job is ended and confirmed only when printPage succeeds.
        javafx.print.PrinterJob job = javafx.print.PrinterJob.createPrinterJob();
        if (job != null && job.showPrintDialog(transactionsTable.getScene().getWindow())) {
            VBox printContent = new VBox(10);
            printContent.getChildren().addAll(
                new Label("كشف حساب - " + statement.getTitle()),
                new Label("العميل: " + statement.getClientName()),
                new Label("التاريخ: " + LocalDate.now().format(dateFormatter)),
                // A snapshot of the table is printed: adding the table itself would move it out of
                // the statement window.
                new javafx.scene.image.ImageView(transactionsTable.snapshot(null, null))
            );
            boolean success = job.printPage(printContent);
            if (success) {
                job.endJob();
                showInfo("تمت الطباعة", "تم إرسال المستند للطابعة");
            }
        }
    }

    @FXML
    private void handleClose() {
        // The window is found through the table's scene, so this closes whichever stage is showing
        // the statement.
        Stage stage = (Stage) transactionsTable.getScene().getWindow();
        stage.close();
    }

    /**
     * Shared error dialog: the header text becomes the window title and the message becomes the
     * body, with the same right-to-left layout and theme as the other windows. showAndWait blocks
     * until the user dismisses it.
     */
    private void showError(String header, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(header);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyThemeToScene(alert.getDialogPane().getScene());
        alert.showAndWait();
    }

    /**
     * Same layout as showError, but for confirmations such as a saved file path or a finished
     * print.
     */
    private void showInfo(String header, String content) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(header);
        alert.setHeaderText(null);
        alert.setContentText(content);
        alert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyThemeToScene(alert.getDialogPane().getScene());
        alert.showAndWait();
    }
}
