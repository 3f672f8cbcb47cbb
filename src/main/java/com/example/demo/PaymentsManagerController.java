/*
 * Manages one client's payments in a table. setClient must be called after FXML initialization; it
 * re-reads the client from the database, shows the totals and loads the payment rows into an
 * observable list bound to the table. Adding goes through PaymentDialog and deleting through a
 * yes/no confirmation, and each success reloads both the summary and the rows. Failures appear as
 * right-to-left alert dialogs.
 */
package com.example.demo;

import com.example.demo.dao.DataAccess;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.PaymentRecord;
import com.example.demo.model.Client;

import java.sql.SQLException;
import java.util.List;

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

public class PaymentsManagerController {

    @FXML private Label clientNameLabel;
    @FXML private Label summaryLabel;
    @FXML private TableView<PaymentRecord> paymentsTable;
    @FXML private TableColumn<PaymentRecord, Double> amountCol;
    @FXML private TableColumn<PaymentRecord, String> dateCol;
    @FXML private TableColumn<PaymentRecord, String> notesCol;
    @FXML private Button deleteButton;

    /**
     * Null until setClient runs, and replaced by a freshly fetched copy on each reload; the
     * handlers read its id.
     */
    private Client client;
    private final DataAccess dao = new DatabaseFacade();
    /**
     * Bound to the table once in initialize, and reloads use setAll so the table keeps the same
     * list.
     */
    private final ObservableList<PaymentRecord> payments = FXCollections.observableArrayList();

    @FXML
    public void initialize() {
        amountCol.setCellValueFactory(new PropertyValueFactory<>("amount"));
        notesCol.setCellValueFactory(new PropertyValueFactory<>("notes"));
        // Formats the payment date as year-month-day text. Because this pattern has a fixed width,
        // sorting the column as strings still follows date order.
        dateCol.setCellValueFactory(cell -> {
            java.time.format.DateTimeFormatter formatter = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd");
            return new javafx.beans.property.SimpleStringProperty(cell.getValue().getPaymentDate().format(formatter));
        });

        paymentsTable.setItems(payments);
        // Keeps the delete button enabled only while a row is selected, and disables it again
        // whenever setAll clears the selection.
        paymentsTable.getSelectionModel().selectedItemProperty().addListener((obs, o, sel) -> {
            deleteButton.setDisable(sel == null);
        });
    }

    public void setClient(Client c) {
        this.client = c;
        updateClientHeader();
    }

    private void updateClientHeader() {
        clientNameLabel.setText("إدارة الدفعات للعميل: " + client.getName());
        reloadPayments();
    }

    /**
     * Re-fetches the client so the totals reflect a payment just added or deleted, with each
     * figure shown to two decimals. If the lookup returns null, the summary and rows are left
     * untouched.
     */
    private void reloadPayments() {
        try {
            // Refresh client to get updated figures
            Client refreshed = dao.getClientById(client.getId());
            if (refreshed != null) {
                client = refreshed;
                String summary = String.format("الإجمالي: %.2f | المدفوع: %.2f | المتبقي: %.2f",
                        client.getTotalFees(), client.getPaidFees(), client.getRemainingFees());
                summaryLabel.setText(summary);

                List<PaymentRecord> list = dao.getPaymentsByClientId(client.getId());
                payments.setAll(list);
            }
        } catch (SQLException e) {
            showError("خطأ في تحديث البيانات", e.getMessage());
        }
    }

    @FXML
    private void handleAddPayment() {
        // The dialog receives the client id so the payment it builds belongs to this client;
        // cancelling yields an empty Optional and nothing is saved.
        PaymentDialog dialog = new PaymentDialog(client.getId());
        com.example.demo.utilities.ThemeManager.applyThemeToScene(dialog.getDialogPane().getScene());
        dialog.showAndWait().ifPresent(payment -> {
            try {
                dao.addPayment(payment);
                showAlert(Alert.AlertType.INFORMATION, "نجاح", "تمت إضافة الدفعة بنجاح.");
                reloadPayments();
            } catch (SQLException e) {
                showError("خطأ في الحفظ", e.getMessage());
            }
        });
    }

    @FXML
    private void handleDeletePayment() {
        PaymentRecord selected = paymentsTable.getSelectionModel().getSelectedItem();
        if (selected == null) return;

        // Deletion runs only on YES; choosing NO or closing the dialog leaves the data unchanged.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION, "هل أنت متأكد من حذف هذه الدفعة؟", ButtonType.YES, ButtonType.NO);
        confirm.showAndWait().ifPresent(type -> {
            if (type == ButtonType.YES) {
                try {
                    dao.deletePayment(selected.getPaymentId());
                    showAlert(Alert.AlertType.INFORMATION, "نجاح", "تم حذف الدفعة بنجاح.");
                    reloadPayments();
                } catch (SQLException e) {
                    showError("خطأ في الحذف", e.getMessage());
                }
            }
        });
    }

    @FXML
    private void handleClose() {
        Stage stage = (Stage) deleteButton.getScene().getWindow();
        stage.close();
    }

    private void showError(String t, String m) {
        showAlert(Alert.AlertType.ERROR, t, m);
    }

    private void showAlert(Alert.AlertType t, String title, String h) {
        // With the header cleared, the alert shows only title and content. showAndWait blocks, so
        // a reload starts only after the success alert is dismissed.
        Alert a = new Alert(t); a.setTitle(title); a.setHeaderText(null); a.setContentText(h);
        a.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT); a.showAndWait();
    }
}
