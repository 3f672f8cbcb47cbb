/*
 * Shows one lawsuit's fee breakdown: summary labels for total, paid and remaining fees and the
 * item count, plus a table of fee items with per-row edit, status-toggle and delete buttons.
 * initialize wires the columns and buttons, but nothing is shown until setLawsuit supplies the
 * lawsuit. updateView then fills the labels and either takes the lawsuit's cached items or fetches
 * them through the DAO. Every change made here (the add and edit dialogs, delete, status toggle)
 * ends with loadFeeItems, which re-reads the items, stores them back on the lawsuit and refreshes
 * the totals. The one observable list feeds both the table and the PDF invoice export.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.FeeItem;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitFeeAccount;
import com.example.demo.utilities.InvoicePdfExporter;
import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.reports.AccountStatementReport;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * كنترولر عرض تفاصيل أتعاب القضية
 */
public class LawsuitFeeDetailsController implements Initializable {

    @FXML private Label caseInfoLabel;
    @FXML private Label totalFeesLabel;
    @FXML private Label paidFeesLabel;
    @FXML private Label remainingFeesLabel;
    @FXML private Label itemsCountLabel;

    /**
     * Its items are replaced by the feeItems list in updateView, so the table and the invoice
     * export always read the same collection.
     */
    @FXML private TableView<FeeItem> feeItemsTable;
    @FXML private TableColumn<FeeItem, String> descriptionColumn;
    @FXML private TableColumn<FeeItem, Double> amountColumn;
    @FXML private TableColumn<FeeItem, String> dateColumn;
    @FXML private TableColumn<FeeItem, String> categoryColumn;
    @FXML private TableColumn<FeeItem, String> statusColumn;
    @FXML private TableColumn<FeeItem, Void> actionsColumn;

    @FXML private Button addFeeButton;
    @FXML private Button collectionReceiptButton;
    @FXML private Button awardedFeesButton;
    @FXML private Button statementButton;
    @FXML private Button printInvoiceButton;
    @FXML private Button closeButton;

    private DataAccess feeDao;
    private LawsuitFeeAccount selectedLawsuit;
    /**
     * Created once in initialize and refilled with setAll rather than replaced, so the table bound
     * to it sees each reload without being re-bound.
     */
    private ObservableList<FeeItem> feeItems;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Runs before setLawsuit, so the DAO and the list exist by the time any loading or button
        // handler can use them.
        feeDao = new DatabaseFacade();
        feeItems = FXCollections.observableArrayList();

        setupColumns();
        setupButtons();
    }

    private void setupColumns() {
        // وصف البند
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<>("description"));

        // المبلغ
        amountColumn.setCellValueFactory(new PropertyValueFactory<>("amount"));
        // Shows the amount with two decimals and the configured currency, for example 1500.5
        // becomes "1500.50 " followed by the currency text. String.format uses the default locale,
        // so the decimal separator can differ. The currency is read on every repaint, so a changed
        // setting shows on the next redraw.
        amountColumn.setCellFactory(column -> new TableCell<FeeItem, Double>() {
            @Override
            protected void updateItem(Double amount, boolean empty) {
                super.updateItem(amount, empty);
                if (empty || amount == null) {
                    setText(null);
                } else {
                    setText(String.format("%.2f %s", amount,
                            SettingsStore.getCurrency()));
                }
            }
        });

        // التاريخ
        dateColumn.setCellValueFactory(cellData -> {
            // A missing item date gives an empty string rather than null, so the cell renders
            // blank and sorting sees a value.
            if (cellData.getValue().getItemDate() != null) {
                return new javafx.beans.property.SimpleStringProperty(
                        cellData.getValue().getItemDate().format(DateTimeFormatter.ofPattern("yyyy/MM/dd"))
                );
            }
            return new javafx.beans.property.SimpleStringProperty("");
        });

        // الفئة
        categoryColumn.setCellValueFactory(new PropertyValueFactory<>("category"));

        // الحالة مع ألوان
        statusColumn.setCellValueFactory(new PropertyValueFactory<>("status"));
        // Maps each known status string to a CSS class that colours the cell; an unknown status
        // keeps its text with no status class.
        statusColumn.setCellFactory(column -> new TableCell<FeeItem, String>() {
            @Override
            protected void updateItem(String status, boolean empty) {
                super.updateItem(status, empty);

                // Cells are reused as the table scrolls, so classes from the previous row's status
                // must be dropped first or a reused cell could carry two colours.
                getStyleClass().removeAll("status-paid", "status-pending", "status-deferred", "status-cancelled");

                if (empty || status == null) {
                    setText(null);
                    setStyle("");
                } else {
                    setText(status);
                    switch (status) {
                        case "مدفوع" -> getStyleClass().add("status-paid");
                        case "مستحق" -> getStyleClass().add("status-pending");
                        case "مؤجل" -> getStyleClass().add("status-deferred");
                        case "ملغي" -> getStyleClass().add("status-cancelled");
                        default -> setStyle("");
                    }
                }
            }
        });

        // الأزرار
        setupActionsColumn();
    }

    private void setupActionsColumn() {
        // One HBox of three buttons is built per cell and reused. The handlers look the row up
        // with getIndex when clicked, because a reused cell can show a different row from the one
        // it was made for.
        actionsColumn.setCellFactory(column -> new TableCell<FeeItem, Void>() {
            private final Button editButton = new Button("تعديل");
            private final Button deleteButton = new Button("حذف");
            private final Button statusButton = new Button("تغيير الحالة");
            private final HBox actionsBox = new HBox(5, editButton, statusButton, deleteButton);

            {
                editButton.getStyleClass().add("action-button");
                deleteButton.getStyleClass().add("action-button-danger");
                statusButton.getStyleClass().add("action-button-secondary");

                editButton.setOnAction(event -> {
                    FeeItem item = getTableView().getItems().get(getIndex());
                    openEditFeeWindow(item);
                });

                deleteButton.setOnAction(event -> {
                    FeeItem item = getTableView().getItems().get(getIndex());
                    confirmDeleteFeeItem(item);
                });

                statusButton.setOnAction(event -> {
                    FeeItem item = getTableView().getItems().get(getIndex());
                    toggleFeeStatus(item);
                });

                actionsBox.setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // Empty rows below the data get no buttons, so a click can never reach an index
                // outside the items list.
                if (empty) {
                    setGraphic(null);
                } else {
                    setGraphic(actionsBox);
                }
            }
        });
    }

    private void setupButtons() {
        addFeeButton.setOnAction(event -> openAddFeeWindow());
        collectionReceiptButton.setOnAction(event -> openCollectionReceiptWindow());
        awardedFeesButton.setOnAction(event -> openAwardedFeesWindow());
        statementButton.setOnAction(event -> AccountStatementReport.generateStatement(selectedLawsuit.getLawsuitId()));
        printInvoiceButton.setOnAction(event -> printInvoice());
        closeButton.setOnAction(event -> closeWindow());
    }

    /**
     * تعيين القضية المحددة وعرض بياناتها
     */
    public void setLawsuit(LawsuitFeeAccount lawsuit) {
        // This is the entry point callers must use after loading the view; before it,
        // selectedLawsuit is null and loadFeeItems or the dialogs would fail on it.
        this.selectedLawsuit = lawsuit;
        updateView();
    }

    /**
     * تحديث العرض ببيانات القضية
     */
    private void updateView() {
        // Without a lawsuit the labels keep their FXML text and the table stays empty.
        if (selectedLawsuit == null) return;

        // تحديث معلومات القضية
        caseInfoLabel.setText(selectedLawsuit.getCaseDisplayName() + " - " + selectedLawsuit.getClientName());

        // تحديث الإحصائيات
        totalFeesLabel.setText(String.format("%.2f %s", selectedLawsuit.getTotalFees(),
                SettingsStore.getCurrency()));
        paidFeesLabel.setText(String.format("%.2f %s", selectedLawsuit.getPaidFees(),
                SettingsStore.getCurrency()));
        remainingFeesLabel.setText(String.format("%.2f %s", selectedLawsuit.getRemainingFees(),
                SettingsStore.getCurrency()));
        itemsCountLabel.setText(String.valueOf(selectedLawsuit.getItemsCount()));

        // تحديث بنود الأتعاب
        if (selectedLawsuit.getFeeItems() != null) {
            feeItems.setAll(selectedLawsuit.getFeeItems());
        } else {
            loadFeeItems();
        }

        feeItemsTable.setItems(feeItems);
    }

    /**
     * تحميل بنود الأتعاب من قاعدة البيانات
     */
    private void loadFeeItems() {
        try {
            // Reads with the lawsuit's id and then stores the result back on the lawsuit, so later
            // reads of its fee items and totals use the fresh list rather than a stale one.
            List<FeeItem> items = feeDao.getLawsuitFeeItemsByLawsuitId(selectedLawsuit.getLawsuitId());
            feeItems.setAll(items);
            selectedLawsuit.setFeeItems(items);
            // Runs after setFeeItems so the labels show whatever the lawsuit reports for the new
            // items. On SQLException the table and labels keep their previous contents.
            updateTotals();
        } catch (SQLException e) {
            showErrorAlert("خطأ في تحميل البيانات", "حدث خطأ أثناء تحميل بنود الأتعاب: " + e.getMessage());
        }
    }

    /**
     * تحديث الإجماليات
     */
    private void updateTotals() {
        // Repeats the label formatting from updateView without touching the table, for refreshes
        // after the items change.
        totalFeesLabel.setText(String.format("%.2f %s", selectedLawsuit.getTotalFees(),
                SettingsStore.getCurrency()));
        paidFeesLabel.setText(String.format("%.2f %s", selectedLawsuit.getPaidFees(),
                SettingsStore.getCurrency()));
        remainingFeesLabel.setText(String.format("%.2f %s", selectedLawsuit.getRemainingFees(),
                SettingsStore.getCurrency()));
        itemsCountLabel.setText(String.valueOf(selectedLawsuit.getItemsCount()));
    }

    /**
     * فتح نافذة إضافة بند أتعاب جديد
     */
    private void openAddFeeWindow() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawsuit-fee.fxml"));
            Parent root = loader.load();

            AddLawsuitFeeController controller = loader.getController();
            controller.setLawsuit(selectedLawsuit.getLawsuitId(),
                    selectedLawsuit.getCaseDisplayName(),
                    selectedLawsuit.getClientId());

            Stage stage = new Stage();
            stage.setTitle("إضافة أتعاب جديدة");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            // showAndWait blocks until the modal dialog closes. Only then is the list reloaded, so
            // whatever the dialog saved is picked up whether the user saved or cancelled.
            stage.showAndWait();

            loadFeeItems();

        } catch (IOException e) {
            showErrorAlert("خطأ", "حدث خطأ أثناء فتح نافذة إضافة الأتعاب: " + e.getMessage());
        }
    }

    /**
     * فتح نافذة إيصال تحصيل؛ التحصيل قد يضيف بند أتعاب نجاح، فتُعاد قراءة البنود بعد الإغلاق
     */
    private void openCollectionReceiptWindow() {
        try {
            Lawsuit lawsuit = loadLawsuit();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/collection-receipt-dialog.fxml"));
            Parent root = loader.load();
            CollectionReceiptDialogController controller = loader.getController();
            controller.setLawsuit(lawsuit);
            showModal(root, "إيصال تحصيل");
            loadFeeItems();
        } catch (IOException | SQLException e) {
            showErrorAlert("خطأ", "حدث خطأ أثناء فتح نافذة إيصال التحصيل: " + e.getMessage());
        }
    }

    /**
     * فتح نافذة الأتعاب المحكوم بها؛ تحصيلها يضيف بند أتعاب، فتُعاد قراءة البنود بعد الإغلاق
     */
    private void openAwardedFeesWindow() {
        try {
            Lawsuit lawsuit = loadLawsuit();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/awarded-fee-dialog.fxml"));
            Parent root = loader.load();
            AwardedFeeDialogController controller = loader.getController();
            controller.setLawsuit(lawsuit);
            showModal(root, "الأتعاب المحكوم بها");
            loadFeeItems();
        } catch (IOException | SQLException e) {
            showErrorAlert("خطأ", "حدث خطأ أثناء فتح نافذة الأتعاب المحكوم بها: " + e.getMessage());
        }
    }

    /**
     * getLawsuitById reads the bare lawsuit row; the dialogs also need its client (the awarded-fee
     * lines are written with the client id).
     */
    private Lawsuit loadLawsuit() throws SQLException {
        Lawsuit lawsuit = feeDao.getLawsuitById(selectedLawsuit.getLawsuitId());
        lawsuit.setClient(feeDao.getClientByLawsuitId(selectedLawsuit.getLawsuitId()));
        return lawsuit;
    }

    private void showModal(Parent root, String title) {
        Stage stage = new Stage();
        stage.setTitle(title);
        stage.setScene(new Scene(root));
        stage.initModality(Modality.APPLICATION_MODAL);
        stage.showAndWait();
    }

    /**
     * فتح نافذة تعديل بند أتعاب
     */
    final void openEditFeeWindow(FeeItem feeItem) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/edit-lawsuit-fee.fxml"));
            Parent root = loader.load();

            // إرسال البيانات الحالية إلى نافذة التعديل
            EditLawsuitFeeController controller = loader.getController();
            // The dialog gets the same FeeItem object the table shows. The reload that follows
            // replaces it with database copies either way.
            controller.setFee(feeItem);

            Stage stage = new Stage();
            stage.setTitle("تعديل بند الأتعاب");
            stage.setScene(new Scene(root));
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.showAndWait();

            loadFeeItems();

        } catch (IOException e) {
            showErrorAlert("خطأ", "حدث خطأ أثناء فتح نافذة تعديل الأتعاب: " + e.getMessage());
        }
    }

    /**
     * تأكيد حذف بند أتعاب
     */
    final void confirmDeleteFeeItem(FeeItem feeItem) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تأكيد الحذف");
        alert.setHeaderText("حذف بند الأتعاب");
        alert.setContentText("هل أنت متأكد من حذف هذا البند؟\n\n" +
                feeItem.getDescription() + "\n" +
                String.format("%.2f %s", feeItem.getAmount(), SettingsStore.getCurrency()));

        Optional<ButtonType> result = alert.showAndWait();
        // Deletion needs an explicit OK; closing the dialog gives an empty Optional, and Cancel
        // gives another button, so neither deletes.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                feeDao.deleteLawsuitFeeItem(feeItem.getItemId());
                showInfoAlert("تم الحذف", "تم حذف بند الأتعاب بنجاح.");
                loadFeeItems();
            } catch (SQLException e) {
                showErrorAlert("خطأ في الحذف", "حدث خطأ أثناء حذف بند الأتعاب: " + e.getMessage());
            }
        }
    }

    /**
     * تغيير حالة بند الأتعاب
     */
    final void toggleFeeStatus(FeeItem feeItem) {
        // Flips only between the two strings: an item with the status styled status-paid becomes
        // the one styled status-pending. Every other status, including deferred, cancelled or
        // null, becomes the paid one.
        String newStatus = "مدفوع".equals(feeItem.getStatus()) ? "مستحق" : "مدفوع";
        String oldStatus = feeItem.getStatus();

        try {
            // The status is set on the shown object before the database write, then the list is
            // reloaded from the database after success.
            feeItem.setStatus(newStatus);
            feeDao.updateLawsuitFeeItem(feeItem);
            showInfoAlert("تم التحديث", "تم تغيير حالة البند إلى: " + newStatus);
            loadFeeItems();
        } catch (SQLException e) {
            feeItem.setStatus(oldStatus);
            showErrorAlert("خطأ في التحديث", "حدث خطأ أثناء تحديث حالة البند: " + e.getMessage());
        }
    }

    /**
     * طباعة الفاتورة
     */
    private void printInvoice() {
        try {
            if (selectedLawsuit == null) {
                showErrorAlert("خطأ", "لا توجد بيانات قضية لطباعة الفاتورة.");
                return;
            }

            // Checks the displayed list, so it reflects what the table holds, not a fresh database
            // count.
            if (feeItems.isEmpty()) {
                showErrorAlert("لا توجد بيانات", "لا توجد بنود أتعاب لهذه القضية لإنشاء فاتورة.");
                return;
            }

            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("حفظ فاتورة أتعاب القضية");
            // Slashes in the case number are swapped for hyphens because a slash separates path
            // parts; case "12/7" gives "فاتورة-قضية-12-7-" then the ISO date from
            // LocalDate.toString and ".pdf".
            fileChooser.setInitialFileName("فاتورة-قضية-"
                    + selectedLawsuit.getCaseNumber().replace("/", "-")
                    + "-" + java.time.LocalDate.now().toString() + ".pdf");
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF Files (*.pdf)", "*.pdf"));

            // The close button's window is used as the dialog owner; a null file means the user
            // cancelled, and nothing is written.
            File file = fileChooser.showSaveDialog(closeButton.getScene().getWindow());
            if (file != null) {
                InvoicePdfExporter.generatePdf(file, selectedLawsuit, feeItems);
                showInfoAlert("تم إنشاء الفاتورة",
                        "تم إنشاء فاتورة أتعاب القضية وحفظها بنجاح في:\n" + file.getAbsolutePath());
            }

        } catch (IOException e) {
            showErrorAlert("خطأ في إنشاء الفاتورة", "حدث خطأ أثناء إنشاء ملف PDF: " + e.getMessage());
        } catch (Exception e) {
            showErrorAlert("خطأ غير متوقع", "حدث خطأ غير متوقع: " + e.getMessage());
        }
    }

    private void closeWindow() {
        // The window is found through a control in the scene because the controller holds no Stage
        // reference.
        Stage stage = (Stage) closeButton.getScene().getWindow();
        stage.close();
    }

    private void showInfoAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        // A null header leaves only the title and message, so these dialogs show no separate
        // header text.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    private void showErrorAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
