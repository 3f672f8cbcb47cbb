/*
 * Lists one client's fee items in a table and shows a totals line for that client. setClient
 * stores the client and calls refreshView, which reloads the items into the list bound to the
 * table and re-reads the client for its total, paid and remaining fees. Add, edit and delete each
 * write through the DAO and then call refreshView, so the table and totals always come from the
 * database rather than from local edits. Edit and delete buttons follow the table selection.
 */
package com.example.demo;

import com.example.demo.dao.DataAccess;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.BillableItem;
import com.example.demo.model.Client;
import com.example.demo.utilities.ThemeManager;

import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

public class FeeItemsManagerController {

    // FXML fields
    @FXML
    private Label clientNameLabel;

    @FXML
    private Label feesSummaryLabel;

    @FXML
    private TableView<BillableItem> feeItemsTable;

    @FXML
    private TableColumn<BillableItem, String> descriptionCol;

    @FXML
    private TableColumn<BillableItem, Double> amountCol;

    @FXML
    private TableColumn<BillableItem, String> dateCol;

    @FXML
    private Button editButton;

    @FXML
    private Button deleteButton;

    @FXML
    private Button closeButton;

    // Data
    private Client client;
    /**
     * Created in the constructor, so each controller instance has its own DAO.
     */
    private final DataAccess lawsuitDao;
    /**
     * Bound to the table once in initialize; reloads replace its contents with setAll instead of
     * swapping lists, so the binding stays in place.
     */
    private final ObservableList<BillableItem> items = FXCollections.observableArrayList();
    private final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public FeeItemsManagerController() {
        this.lawsuitDao = new DatabaseFacade();
    }

    @FXML
    public void initialize() {
        // Set up table columns
        descriptionCol.setCellValueFactory(new PropertyValueFactory<>("description"));
        amountCol.setCellValueFactory(new PropertyValueFactory<>("amount"));

        // Dates are shown as yyyy-MM-dd text, and an item with no date shows an empty cell instead
        // of failing on null.
        dateCol.setCellValueFactory(cellData -> {
            BillableItem item = cellData.getValue();
            LocalDate date = item.getItemDate();
            return new SimpleStringProperty(date != null ? date.format(dateFormatter) : "");
        });

        // Set up selection listener
        feeItemsTable.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, selectedItem) -> {
                    // Edit and delete are enabled only while a row is selected and are disabled
                    // again whenever the selection becomes empty.
                    boolean hasSelection = selectedItem != null;
                    editButton.setDisable(!hasSelection);
                    deleteButton.setDisable(!hasSelection);
                }
        );

        // Set items to table
        feeItemsTable.setItems(items);
    }

    /**
     * Set the client whose fee items will be managed
     */
    public void setClient(Client client) {
        this.client = client;
        refreshView();
    }

    /**
     * Refresh all view components
     */
    private void refreshView() {
        // Ignored until setClient has supplied a client.
        if (client == null) return;

        clientNameLabel.setText("إدارة بنود الأتعاب للعميل: " + client.getName());

        loadFeeItems();
        loadSummary();
    }

    /**
     * Load fee items from database
     */
    private void loadFeeItems() {
        try {
            // On a database error the table keeps its previous rows and an error alert explains
            // the failure.
            List<BillableItem> clientItems = lawsuitDao.getFeeItemsByClientId(client.getId());
            items.setAll(clientItems);
        } catch (SQLException e) {
            showError("خطأ في تحميل بنود الأتعاب", "حدث خطأ أثناء جلب البيانات من قاعدة البيانات: " + e.getMessage());
        }
    }

    /**
     * Load summary of client fees
     */
    private void loadSummary() {
        try {
            // The client is re-read so the totals reflect items just added, edited or deleted. The
            // fresh copy replaces the field, and a null result leaves both the field and the label
            // unchanged. For example, totals of 1500, 500 and 1000 are shown with two decimals as
            // 1500.00, 500.00 and 1000.00.
            Client updatedClient = lawsuitDao.getClientById(client.getId());
            if (updatedClient != null) {
                this.client = updatedClient;

                String summary = String.format(
                        "الإجمالي: %.2f | المدفوع: %.2f | المتبقي: %.2f",
                        client.getTotalFees(),
                        client.getPaidFees(),
                        client.getRemainingFees()
                );

                feesSummaryLabel.setText(summary);
            }
        } catch (SQLException e) {
            // A failed read replaces the summary with a fixed notice; the item table is not
            // affected.
            feesSummaryLabel.setText("لا يمكن تحميل الملخص المالي.");
        }
    }

    @FXML
    private void handleAddButton() {
        showFeeItemDialog(null);
    }

    @FXML
    private void handleEditButton() {
        BillableItem selectedItem = feeItemsTable.getSelectionModel().getSelectedItem();
        if (selectedItem != null) {
            showFeeItemDialog(selectedItem);
        }
    }

    private void showFeeItemDialog(BillableItem existingItem) {
        // The same dialog class serves both modes: a null item opens it for adding, an existing
        // item for editing.
        AgreementItemDialog dialog = new AgreementItemDialog(existingItem);

        // Apply theme to dialog
        ThemeManager.applyThemeToScene(dialog.getDialogPane().getScene());

        // Set client ID for new items
        if (existingItem == null) {
            // New items receive this client's id through the dialog's item field once the window
            // is shown, so the returned item carries the client id.
            dialog.getDialogPane().getScene().getWindow().setOnShown(
                    event -> dialog.item.setClientId(client.getId())
            );
        }

        // Show dialog and process result
        dialog.showAndWait().ifPresent(item -> {
            try {
                // An item id of 0 is taken as not yet stored and inserted; any other id updates
                // the existing row. refreshView runs only after the write succeeds.
                if (item.getItemId() == 0) {
                    // Add new item
                    lawsuitDao.addFeeItem(item);
                    showAlert(Alert.AlertType.INFORMATION, "نجاح", "تمت إضافة البند بنجاح.");
                } else {
                    // Update existing item
                    lawsuitDao.updateFeeItem(item);
                    showAlert(Alert.AlertType.INFORMATION, "نجاح", "تم تعديل البند بنجاح.");
                }
                refreshView();
            } catch (SQLException ex) {
                showError("خطأ في قاعدة البيانات", "فشلت عملية الحفظ: " + ex.getMessage());
            }
        });
    }

    @FXML
    private void handleDeleteButton() {
        BillableItem selectedItem = feeItemsTable.getSelectionModel().getSelectedItem();
        if (selectedItem == null) {
            showAlert(Alert.AlertType.WARNING, "لم يتم تحديد بند", "الرجاء تحديد البند الذي تود حذفه من الجدول.");
            return;
        }

        // Confirm deletion
        Alert confirmDialog = new Alert(Alert.AlertType.CONFIRMATION);
        confirmDialog.setTitle("تأكيد الحذف");
        confirmDialog.setHeaderText("هل أنت متأكد من حذف البند التالي؟");
        // The amount is appended as raw text without formatting, so the user sees exactly the
        // stored value.
        confirmDialog.setContentText("الوصف: " + selectedItem.getDescription() + "\nالمبلغ: " + selectedItem.getAmount());

        Optional<ButtonType> result = confirmDialog.showAndWait();
        // Only an explicit OK deletes; closing the dialog or pressing Cancel keeps the item.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                lawsuitDao.deleteFeeItem(selectedItem.getItemId());
                showAlert(Alert.AlertType.INFORMATION, "نجاح", "تم حذف البند بنجاح.");
                refreshView();
            } catch (SQLException e) {
                showError("خطأ في الحذف", "حدث خطأ أثناء حذف البند: " + e.getMessage());
            }
        }
    }

    @FXML
    private void handleCloseButton() {
        // Closes the window hosting the close button; the cast assumes that window is a Stage.
        Stage stage = (Stage) closeButton.getScene().getWindow();
        stage.close();
    }

    /**
     * Show error dialog with given title and message
     */
    private void showError(String title, String message) {
        showAlert(Alert.AlertType.ERROR, title, message);
    }

    /**
     * Show alert dialog with given type, title and message
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        // Shared alert builder with no header text and right-to-left layout for the Arabic
        // messages; showAndWait blocks until the user dismisses it.
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }
}
