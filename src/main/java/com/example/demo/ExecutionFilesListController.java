/*
 * Controller of execution-files-listview.fxml, the execution files list. ExecutionListService
 * builds a CaseSnapshot in the background; each execution stage becomes one table row with its
 * lawsuit, client, court, required amount, paid total (the payment aggregates keyed by stage id),
 * number of execution procedures and state. Selecting a row opens the lawsuit's details on that
 * stage in a modal window, and the list is loaded again when it closes. The back button returns
 * to main-view.fxml.
 */
package com.example.demo;

import com.example.demo.dao.ExecutionDao;
import com.example.demo.model.CaseSnapshot;
import com.example.demo.model.Client;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.service.ExecutionListService;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.StageLayout;
import com.example.demo.utilities.ThemeManager;

import java.sql.SQLException;
import java.util.List;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ملفات التنفيذ: درجات التنفيذ مع المطلوب والمحصل.
 */
public class ExecutionFilesListController {

    private static final Logger logger = LoggerFactory.getLogger(ExecutionFilesListController.class);

    @FXML private BorderPane rootPane;
    @FXML private TableView<LegalCase> executionTable;
    @FXML private TableColumn<LegalCase, String> caseCol;
    @FXML private TableColumn<LegalCase, String> clientCol;
    @FXML private TableColumn<LegalCase, String> courtCol;
    @FXML private TableColumn<LegalCase, String> requiredCol;
    @FXML private TableColumn<LegalCase, String> paidCol;
    @FXML private TableColumn<LegalCase, String> proceduresCol;
    @FXML private TableColumn<LegalCase, String> stateCol;
    @FXML private Label countLabel;
    @FXML private ProgressIndicator loadingIndicator;
    @FXML private Button backButton;

    private final ExecutionListService listService = new ExecutionListService();
    /**
     * Holds the result of the last load that succeeded and is replaced whole on each reload. It
     * stays null until the first load finishes. Every column below reads its lookups from it,
     * which works because table rows only exist after it is set.
     */
    private CaseSnapshot snapshot;

    @FXML
    private void initialize() {
        // Shows case number and year joined by a slash, for example 12 and 7 give "12/7". A stage
        // whose lawsuit id is missing from the snapshot's map shows "-".
        bind(caseCol, s -> {
            Lawsuit l = snapshot.lawsuitsById().get(s.getLawsuitId());
            return l == null ? "-" : l.getCaseNumber() + "/" + l.getCaseYear();
        });
        bind(clientCol, s -> {
            // Only the first client listed for the lawsuit is shown. A missing or empty list gives
            // "-".
            List<Client> clients = snapshot.clientsByLawsuit().get(s.getLawsuitId());
            return clients == null || clients.isEmpty() ? "-" : clients.get(0).getName();
        });
        bind(courtCol, LegalCase::getCourtName);
        bind(requiredCol, s -> String.format("%.2f", s.getExecClaimedAmount()));
        bind(paidCol, s -> {
            // Payment totals are keyed by the stage's own id, not by its lawsuit id. A missing
            // entry, or one that is not a PaymentAggregate, counts as 0, so it shows "0.00". A
            // total of 1500.5 shows "1500.50".
            Object aggregate = snapshot.paymentAggregates().get(s.getId());
            return String.format("%.2f", aggregate instanceof ExecutionDao.PaymentAggregate a ? a.getTotal() : 0.0);
        });
        bind(proceduresCol, s -> {
            long count = 0;
            // Scans every procedure in the snapshot for each row and matches on lawsuit id. As a
            // result, two stages of the same lawsuit show the same count.
            for (ExecutionProcedure p : snapshot.procedures()) {
                if (p.getLawsuitId() == s.getLawsuitId()) count++;
            }
            return String.valueOf(count);
        });
        bind(stateCol, s -> s.getState().getDisplayName());

        executionTable.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, selected) -> {
            if (selected != null) {
                // The work is deferred until the selection change has finished. Clearing the
                // selection then lets the same row be clicked again to reopen it. The listener
                // fires again with null on clearing, and the null check above ignores that.
                Platform.runLater(() -> {
                    executionTable.getSelectionModel().clearSelection();
                    openLawsuitDetails(selected);
                });
            }
        });
        loadExecutionFiles();
    }

    private void bind(TableColumn<LegalCase, String> column, Function<LegalCase, String> value) {
        // The text is computed once when the cell asks for it and does not track later changes.
        // Updated values therefore only appear after the items are set again by a reload.
        column.setCellValueFactory(cell -> new SimpleStringProperty(value.apply(cell.getValue())));
    }

    private void loadExecutionFiles() {
        // Runs the database read off the UI thread while the indicator is shown; success and error
        // handlers then deal with the result.
        BackgroundTask.of(() -> {
            try {
                return listService.buildExecutionList();
            } catch (SQLException e) {
                // The task body cannot throw a checked exception, so the SQL error is wrapped
                // here. It then reaches the onError handler, which shows it in a dialog.
                throw new RuntimeException(e);
            }
        }).setName("تحميل ملفات التنفيذ")
                .withIndicator(loadingIndicator)
                .onSuccess(result -> {
                    // The snapshot must be assigned before the items are set. Setting items makes
                    // the columns' value factories read it.
                    snapshot = result;
                    executionTable.getItems().setAll(result.execStages());
                    countLabel.setText("ملفات التنفيذ: " + result.execStages().size());
                })
                .onError(ex -> Dialogs.showExceptionDialog("خطأ في تحميل ملفات التنفيذ", ex))
                .run();
    }

    private void openLawsuitDetails(LegalCase stage) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("lawsuit-details-view.fxml"));
            Parent root = loader.load();
            LawsuitDetailsController controller = loader.getController();
            // The back action of the details view closes this modal window instead of navigating.
            // The window is looked up when the callback runs, after the scene below has been
            // attached.
            controller.setOnBackCallback(() -> ((Stage) root.getScene().getWindow()).close());
            // Passing the stage id as well as the lawsuit id opens the details on this particular
            // stage.
            controller.loadLawsuitDetails(stage.getLawsuitId(), stage.getId());

            Stage window = new Stage();
            window.initModality(Modality.APPLICATION_MODAL);
            window.initOwner(rootPane.getScene().getWindow());
            window.setTitle("ملف التنفيذ");
            Scene scene = new Scene(root);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyThemeToScene(scene);
            window.setScene(scene);
            // Reloading on close makes paid totals, procedure counts and states reflect whatever
            // was changed in the details window.
            window.setOnHidden(e -> loadExecutionFiles());
            window.setMaximized(true);
            window.show();
        } catch (Exception e) {
            logger.error("Error opening execution file", e);
            Dialogs.showExceptionDialog("تعذر فتح ملف التنفيذ", e);
        }
    }

    @FXML
    private void handleRefresh() {
        loadExecutionFiles();
    }

    @FXML
    private void handleBack() {
        try {
            Stage stage = (Stage) backButton.getScene().getWindow();
            // Replaces the scene on the current window rather than opening a new one. The new
            // scene gets the same stylesheet and theme as the modal details window.
            Scene scene = new Scene(new FXMLLoader(getClass().getResource("main-view.fxml")).load());
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            StageLayout.maximize(stage);
            stage.show();
        } catch (Exception e) {
            logger.error("Error navigating back to main view", e);
            Dialogs.showWarning("تعذر العودة", "فشل في العودة إلى القائمة الرئيسية: " + e.getMessage());
        }
    }
}
