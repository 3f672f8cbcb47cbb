/*
 * Controller of lawsuits-listview.fxml, the lawsuits list. LawsuitListLoader loads every lawsuit
 * with its stages in the background; the search field filters that list in memory and
 * LawsuitListCell draws each row. Selecting a lawsuit opens its details (lawsuit-details-view.fxml)
 * in a modal window; when that window closes, the row is read again through LawsuitService and
 * dropped when the lawsuit was deleted. The back button returns to main-view.fxml.
 */
package com.example.demo;

import com.example.demo.model.Lawsuit;
import com.example.demo.service.LawsuitListLoader;
import com.example.demo.service.LawsuitService;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.StageLayout;
import com.example.demo.utilities.ThemeManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * قائمة القضايا: البحث وفتح تفاصيل القضية.
 */
public class LawsuitsListController {

    private static final Logger logger = LoggerFactory.getLogger(LawsuitsListController.class);

    @FXML private BorderPane rootPane;
    @FXML private TextField searchField;
    @FXML private ListView<Lawsuit> lawsuitListView;
    @FXML private Label countLabel;
    @FXML private ProgressIndicator loadingIndicator;
    @FXML private Button backButton;

    /**
     * Holds the full unfiltered result of the last load. The ListView only ever shows a filtered
     * copy built from it by applyFilter.
     */
    private final List<Lawsuit> lawsuits = new ArrayList<>();
    private final LawsuitListLoader listLoader = new LawsuitListLoader();
    private final LawsuitService lawsuitService = new LawsuitService();

    @FXML
    private void initialize() {
        lawsuitListView.setCellFactory(list -> new LawsuitListCell());
        // Each change to the search text filters the list in memory again; no database query runs.
        searchField.textProperty().addListener((obs, oldVal, newVal) -> applyFilter());
        lawsuitListView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, selected) -> {
            if (selected != null) {
                // Opened after the selection event has finished, then the selection is cleared so
                // the same lawsuit can be chosen again.
                Platform.runLater(() -> {
                    lawsuitListView.getSelectionModel().clearSelection();
                    openLawsuitDetails(selected);
                });
            }
        });
        // The first load runs in the background; the indicator shows while it runs.
        loadLawsuits();
    }

    private void loadLawsuits() {
        // The checked SQLException is wrapped in an unchecked one so that BackgroundTask's onError
        // handler receives it and shows the exception dialog.
        BackgroundTask.of(() -> {
            try {
                return listLoader.loadLawsuitList(null, java.time.LocalDate.now().toEpochDay());
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }).setName("تحميل قائمة القضايا")
                .withIndicator(loadingIndicator)
                .onSuccess(snapshot -> {
                    // The old list is replaced, and the current search text is applied again, so a
                    // refresh keeps what the user typed.
                    lawsuits.clear();
                    lawsuits.addAll(snapshot.lawsuits());
                    applyFilter();
                })
                .onError(ex -> Dialogs.showExceptionDialog("خطأ في تحميل القضايا", ex))
                .run();
    }

    private void applyFilter() {
        // The search text is trimmed and lower-cased once here. Null or blank text matches every
        // lawsuit. For example, " 2023 " becomes "2023", which matches a case year of 2023 through
        // String.valueOf.
        String text = searchField.getText() != null ? searchField.getText().trim().toLowerCase() : "";
        List<Lawsuit> shown = new ArrayList<>();
        for (Lawsuit l : lawsuits) {
            // A lawsuit is shown when any field contains the text as a case-insensitive substring.
            // The fields are case number, year digits, court, type, subject and client name.
            if (text.isEmpty()
                    || contains(l.getCaseNumber(), text)
                    || (l.getCaseYear() != null && String.valueOf(l.getCaseYear()).contains(text))
                    || contains(l.getCourtName(), text)
                    || contains(l.getCaseType(), text)
                    || contains(l.getCaseSubject(), text)
                    || (l.getClient() != null && contains(l.getClient().getName(), text))) {
                shown.add(l);
            }
        }
        lawsuitListView.getItems().setAll(shown);
        // The label counts only the lawsuits shown, not the full list.
        countLabel.setText("عدد القضايا: " + shown.size());
    }

    private static boolean contains(String value, String text) {
        // A null field never matches. Only the value is lower-cased here, because callers pass
        // text that is already lower-case.
        return value != null && value.toLowerCase().contains(text);
    }

    private void openLawsuitDetails(Lawsuit lawsuit) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("lawsuit-details-view.fxml"));
            Parent root = loader.load();
            LawsuitDetailsController controller = loader.getController();
            // The details view closes its own window through this callback, which looks the window
            // up from root when the callback runs.
            controller.setOnBackCallback(() -> ((Stage) root.getScene().getWindow()).close());
            // The details are loaded before the window exists, so it opens already filled.
            controller.loadLawsuitDetails(lawsuit.getId());

            Stage stage = new Stage();
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());
            stage.setTitle("تفاصيل القضية رقم: " + lawsuit.getCaseNumber() + "/" + lawsuit.getCaseYear());
            Scene scene = new Scene(root);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            // Runs however the window is closed, so the row is always read again after the details
            // were viewed.
            stage.setOnHidden(e -> refreshRow(lawsuit));
            stage.setMaximized(true);
            stage.show();
        } catch (Exception e) {
            logger.error("Error opening lawsuit details", e);
            Dialogs.showExceptionDialog("تعذر فتح تفاصيل القضية", e);
        }
    }

    /** يعيد قراءة القضية بعد إغلاق تفاصيلها، ويحذفها من القائمة إن حُذفت. */
    private void refreshRow(Lawsuit old) {
        Lawsuit fresh = lawsuitService.getLawsuitById(old.getId());
        // When old is no longer found in the list, nothing is changed and the view is not
        // refiltered.
        int index = lawsuits.indexOf(old);
        if (index < 0) return;
        // A null result means the lawsuit no longer exists, so its row is dropped.
        if (fresh == null) {
            lawsuits.remove(index);
        } else {
            // The client from the old row is kept when the fresh one has none, so the client-name
            // search and the cell still have it.
            if (fresh.getClient() == null) fresh.setClient(old.getClient());
            lawsuits.set(index, fresh);
        }
        applyFilter();
    }

    @FXML
    private void handleRefresh() {
        // Reloads everything from the database, replacing rows changed anywhere else.
        loadLawsuits();
    }

    @FXML
    private void handleBack() {
        try {
            Stage stage = (Stage) backButton.getScene().getWindow();
            Scene scene = new Scene(new FXMLLoader(getClass().getResource("main-view.fxml")).load());
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            StageLayout.maximize(stage);
            // Failure leaves the user on this screen with a warning, unlike the judgments screen,
            // which only logs the error.
            stage.show();
        } catch (Exception e) {
            logger.error("Error navigating back to main view", e);
            Dialogs.showWarning("تعذر العودة", "فشل في العودة إلى القائمة الرئيسية: " + e.getMessage());
        }
    }
}
