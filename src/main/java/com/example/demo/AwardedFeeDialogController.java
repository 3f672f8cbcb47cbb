/*
 * Shows the awarded-fee receivables of one lawsuit in a table and lets the user collect an item or
 * switch where its money goes. `initialize` binds the table to the shared `fees` list once, and
 * `setLawsuit` must then be called, since it both fills the header label and does the first
 * `reloadFees`. Collecting marks the selected receivable as fully paid, saves it, then adds one
 * fee item whose sign depends on the collection channel. After every change the list is reloaded
 * from the DAO, so the table always shows stored state rather than the edited in-memory object.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.FeeItem;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Receivable;

import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

public class AwardedFeeDialogController implements Initializable {
    @FXML private Label recordInfoLabel;
    @FXML private TableView<Receivable> awardedFeesTable;
    @FXML private TableColumn<Receivable, String> amountColumn;
    @FXML private TableColumn<Receivable, String> dateColumn;
    @FXML private TableColumn<Receivable, String> statusColumn;
    @FXML private TableColumn<Receivable, String> disposalColumn;

    /**
     * Single DAO instance used for every load and save this dialog performs.
     */
    private final DataAccess dao = new DatabaseFacade();
    /**
     * Bound to the table in `initialize`; `reloadFees` replaces its contents, which the table
     * picks up without rebinding.
     */
    private final ObservableList<Receivable> fees = FXCollections.observableArrayList();
    private Lawsuit lawsuit;
    /**
     * Optional callback run after a successful collection so the opener can refresh; it is not run
     * after a channel toggle.
     */
    private Runnable onDone;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        awardedFeesTable.setItems(fees);
        // Amount is shown with two decimals, e.g. 1500 becomes "1500.00".
        amountColumn.setCellValueFactory(cell -> new SimpleStringProperty(String.format("%.2f", cell.getValue().getAmount())));
        // A receivable with no date shows "-" instead of failing on null.
        dateColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getDate() != null ? cell.getValue().getDate().toString() : "-"));
        statusColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().getStatus()));
        // Only the exact value "OFFICE" gets the office label; any other channel, including null,
        // shows the client-deduction label.
        disposalColumn.setCellValueFactory(cell -> new SimpleStringProperty("OFFICE".equals(cell.getValue().getCollectionChannel()) ? "تؤول للمكتب" : "تخصم من مستحقات الموكل"));
    }

    public void setLawsuit(Lawsuit lawsuit) {
        this.lawsuit = lawsuit;
        recordInfoLabel.setText("القضية: " + lawsuit.getCaseNumber() + " - " + lawsuit.getCaseSubject());
        // Needs `lawsuit` assigned first, because `reloadFees` reads its id.
        reloadFees();
    }

    public void setOnDone(Runnable onDone) { this.onDone = onDone; }

    private void reloadFees() {
        // A load failure leaves the previous rows in place and only shows the message.
        try { fees.setAll(dao.getAwardedFeesByLawsuitId(lawsuit.getId())); }
        catch (SQLException e) { showError("خطأ في التحميل", e.getMessage()); }
    }

    @FXML
    private void handleCollect() {
        Receivable selected = awardedFeesTable.getSelectionModel().getSelectedItem();
        if (selected == null) { showError("خطأ", "يرجى اختيار بند أتعاب محكوم بها"); return; }
        // Stops a second collection of the same item, which would otherwise add a duplicate fee
        // line.
        if (selected.isCollected()) { showError("خطأ", "تم تحصيل هذا البند بالفعل"); return; }

        String previousStatus = selected.getStatus();
        double previousPaid = selected.getAmount() - selected.getRemainingAmount();
        boolean saved = false;
        try {
            // Read before `setPaidAmount` below, so the fee line gets the balance as it stood
            // before this collection.
            double balance = selected.getRemainingAmount();
            selected.setPaidAmount(selected.getAmount());
            selected.setStatus("محصلة");
            dao.updateAwardedFee(selected);
            saved = true;

            // OFFICE adds a positive line of the balance; any other channel adds the same balance
            // negated, e.g. a balance of 700 gives an `AWARDED_FEE_DEDUCT` line of -700.
            if ("OFFICE".equals(selected.getCollectionChannel())) {
                // يؤول للمكتب → بند أتعاب مستحق بالمبلغ المتبقي
                FeeItem fee = new FeeItem();
                fee.setLawsuitId(lawsuit.getId());
                fee.setClientId(lawsuit.getClientId());
                fee.setDescription("أتعاب محكوم بها محصلة");
                fee.setAmount(balance);
                fee.setItemDate(LocalDate.now());
                fee.setCategory("أتعاب محكوم بها");
                fee.setStatus("مستحق");
                fee.setFeeLineType("AWARDED_FEE");
                dao.addLawsuitFeeItem(fee);
            } else {
                // يخصم من مستحقات الموكل → بند سالب AWARDED_FEE_DEDUCT
                FeeItem deduct = new FeeItem();
                deduct.setLawsuitId(lawsuit.getId());
                deduct.setClientId(lawsuit.getClientId());
                deduct.setDescription("خصم أتعاب محكوم بها من مستحقات الموكل");
                deduct.setAmount(-balance);
                deduct.setItemDate(LocalDate.now());
                deduct.setCategory("أتعاب محكوم بها");
                deduct.setStatus("مستحق");
                deduct.setFeeLineType("AWARDED_FEE_DEDUCT");
                dao.addLawsuitFeeItem(deduct);
            }
            reloadFees();
            // Runs only after both saves succeed; an `SQLException` skips the callback.
            if (onDone != null) onDone.run();
        } catch (SQLException e) {
            // Put the receivable back as it was so the collection can be retried.
            selected.setPaidAmount(previousPaid);
            selected.setStatus(previousStatus);
            if (saved) {
                try { dao.updateAwardedFee(selected); } catch (SQLException ignored) { }
            }
            reloadFees();
            showError("خطأ في الحفظ", e.getMessage());
        }
    }

    @FXML
    private void handleToggleDisposal() {
        Receivable selected = awardedFeesTable.getSelectionModel().getSelectedItem();
        if (selected == null) { showError("خطأ", "يرجى اختيار بند"); return; }
        // Flips between the two channels; a null or unknown channel becomes "OFFICE".
        selected.setCollectionChannel("OFFICE".equals(selected.getCollectionChannel()) ? "DEDUCT" : "OFFICE");
        try {
            dao.updateAwardedFee(selected);
            reloadFees();
        } catch (SQLException e) { showError("خطأ في الحفظ", e.getMessage()); }
    }

    @FXML private void handleClose() { closeWindow(); }
    /**
     * Closes whichever stage hosts the table.
     */
    private void closeWindow() { ((Stage) awardedFeesTable.getScene().getWindow()).close(); }

    private void showError(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title); alert.setHeaderText(null); alert.setContentText(content);
        // Lays the alert out right to left to suit the Arabic text.
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        alert.showAndWait();
    }
}
