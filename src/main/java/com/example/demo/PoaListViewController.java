/*
 * Powers-of-attorney list screen (poa-listview.fxml). It loads one snapshot through
 * PoaSnapshotLoader off the FX thread: every power of attorney with its client, the lawsuits
 * linked to each, and all clients for the client filter. The table shows one PoaRow per power of
 * attorney; the search text and the chosen client filter the rows in memory. The action column
 * opens the document, edits the power of attorney in add-poa-form.fxml or deletes it, and each
 * change reloads the snapshot. Back returns to main-view.fxml.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Client;
import com.example.demo.model.ClientDirectory;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.service.PoaSnapshotLoader;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.StageLayout;
import com.example.demo.utilities.ThemeManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * شاشة التوكيلات: جدول بجميع التوكيلات مع البحث والتصفية حسب الموكل.
 */
public class PoaListViewController {

    private static final Logger logger = LoggerFactory.getLogger(PoaListViewController.class);
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    @FXML private BorderPane rootPane;
    @FXML private TextField searchField;
    @FXML private ComboBox<Client> clientFilterCombo;
    @FXML private Label totalCountLabel;
    @FXML private ProgressIndicator loadingIndicator;
    @FXML private TableView<PoaRow> poaTable;
    @FXML private TableColumn<PoaRow, PoaRow> numberColumn;
    @FXML private TableColumn<PoaRow, String> clientColumn;
    @FXML private TableColumn<PoaRow, PoaRow> typeColumn;
    @FXML private TableColumn<PoaRow, String> lawyerColumn;
    @FXML private TableColumn<PoaRow, String> issueDateColumn;
    @FXML private TableColumn<PoaRow, String> expiryDateColumn;
    @FXML private TableColumn<PoaRow, String> statusColumn;
    @FXML private TableColumn<PoaRow, String> lawsuitsColumn;
    @FXML private TableColumn<PoaRow, PoaRow> actionsColumn;

    private final PoaSnapshotLoader snapshotLoader = new PoaSnapshotLoader();
    private final DataAccess poaRepository = new DatabaseFacade();
    /** All rows of the last snapshot; the table shows the filtered subset. */
    private final List<PoaRow> allRows = new ArrayList<>();
    private final ObservableList<PoaRow> shownRows = FXCollections.observableArrayList();

    /** One table row: the power of attorney, its client (null when it has none) and its linked lawsuit count. */
    static final class PoaRow {
        final PowerOfAttorney poa;
        final Client client;
        final int lawsuitCount;

        PoaRow(PowerOfAttorney poa, Client client, int lawsuitCount) {
            this.poa = poa;
            this.client = client;
            this.lawsuitCount = lawsuitCount;
        }
    }

    @FXML
    private void initialize() {
        poaTable.setItems(shownRows);
        poaTable.setPlaceholder(new Label("لا توجد توكيلات"));

        numberColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        numberColumn.setCellFactory(col -> new NumberCell());
        clientColumn.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().client != null ? orDefault(c.getValue().client.getName(), "—") : "—"));
        typeColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        typeColumn.setCellFactory(col -> new TypeChipCell());
        lawyerColumn.setCellValueFactory(c -> new SimpleStringProperty(orDefault(c.getValue().poa.getLawyerName(), "—")));
        issueDateColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().poa.getIssueDate() != null
                ? c.getValue().poa.getIssueDate().format(DATE_FORMATTER) : "—"));
        expiryDateColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().poa.getExpiryDate() != null
                ? c.getValue().poa.getExpiryDate().format(DATE_FORMATTER) : "—"));
        statusColumn.setCellValueFactory(c -> new SimpleStringProperty(orDefault(c.getValue().poa.getStatus(), "—")));
        lawsuitsColumn.setCellValueFactory(c -> new SimpleStringProperty(String.valueOf(c.getValue().lawsuitCount)));
        actionsColumn.setCellValueFactory(c -> new ReadOnlyObjectWrapper<>(c.getValue()));
        actionsColumn.setCellFactory(col -> new ActionsCell(this));

        clientFilterCombo.setCellFactory(list -> new ClientCell());
        clientFilterCombo.setButtonCell(new ClientCell());
        clientFilterCombo.valueProperty().addListener((obs, o, n) -> applyFilter());
        searchField.textProperty().addListener((obs, o, n) -> applyFilter());

        loadSnapshot();
    }

    /** Reads the snapshot off the FX thread and rebuilds the rows and the client filter. */
    private void loadSnapshot() {
        BackgroundTask.of(() -> {
            try {
                return snapshotLoader.loadPoaSnapshot();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
        }).setName("تحميل التوكيلات")
          .withIndicator(loadingIndicator)
          .onSuccess(this::showSnapshot)
          .onError(e -> Dialogs.showError("خطأ في تحميل البيانات", "فشل تحميل التوكيلات: " + e.getMessage()))
          .run();
    }

    private void showSnapshot(ClientDirectory directory) {
        allRows.clear();
        for (PowerOfAttorney poa : directory.getClients()) {
            allRows.add(new PoaRow(poa, directory.getClientById(poa.getId()),
                    directory.countRecordsByClientId(poa.getId())));
        }
        Client selected = clientFilterCombo.getValue();
        clientFilterCombo.getItems().setAll(directory.getAllClients());
        // The combo holds new Client objects, so the previous choice is found again by id.
        clientFilterCombo.setValue(selected == null ? null : directory.getAllClients().stream()
                .filter(c -> c.getId() == selected.getId()).findFirst().orElse(null));
        applyFilter();
    }

    /** Keeps the rows of the chosen client whose number, type, client or lawyer contain the search text. */
    private void applyFilter() {
        String term = searchField.getText() == null ? "" : searchField.getText().trim().toLowerCase();
        Client client = clientFilterCombo.getValue();
        List<PoaRow> rows = new ArrayList<>();
        for (PoaRow row : allRows) {
            if (client != null && row.poa.getClientId() != client.getId()) continue;
            if (!term.isEmpty()) {
                String text = (orDefault(row.poa.getPoaNumber(), "") + " " + orDefault(row.poa.getPoaType(), "") + " "
                        + (row.client != null ? orDefault(row.client.getName(), "") : "") + " "
                        + orDefault(row.poa.getLawyerName(), "")).toLowerCase();
                if (!text.contains(term)) continue;
            }
            rows.add(row);
        }
        shownRows.setAll(rows);
        totalCountLabel.setText("(" + rows.size() + " من " + allRows.size() + ")");
    }

    @FXML
    private void handleClearFilter() {
        searchField.clear();
        clientFilterCombo.setValue(null);
    }

    @FXML
    private void handleRefresh() {
        loadSnapshot();
    }

    /** Opens the power of attorney's document with the desktop; a relative path lies under the POA folder. */
    void viewDocument(PowerOfAttorney poa) {
        String path = poa.getDocumentPath();
        if (path == null || path.trim().isEmpty()) {
            Dialogs.showWarning("لا يوجد مستند", "لا يوجد مستند مرفق لهذا التوكيل.");
            return;
        }
        File file = new File(path).isAbsolute() ? new File(path) : AppPaths.poaDir.resolve(path).toFile();
        if (!file.exists() || !Desktop.isDesktopSupported()) {
            Dialogs.showWarning("ملف غير موجود", "لا يمكن العثور على مستند التوكيل في المسار المحدد.");
            return;
        }
        BackgroundTask.ofRunnable(() -> {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).setName("فتح مستند التوكيل")
          .onError(e -> Dialogs.showError("خطأ", "حدث خطأ أثناء فتح مستند التوكيل: " + e.getMessage()))
          .run();
    }

    /** Edits the power of attorney in add-poa-form.fxml, shown in a modal window. */
    void editPoa(PowerOfAttorney poa) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-poa-form.fxml"));
            VBox form = loader.load();
            AddPowerOfAttorneyFormController controller = loader.getController();
            Stage stage = new Stage();
            controller.setListener(new AddPowerOfAttorneyFormController.PowerOfAttorneyListener() {
                @Override
                public void save(PowerOfAttorney updated) {
                    try {
                        poaRepository.updatePowerOfAttorney(updated);
                        stage.close();
                        loadSnapshot();
                    } catch (SQLException e) {
                        logger.error("Error updating POA", e);
                        Dialogs.showError("خطأ", "فشل في حفظ التوكيل: " + e.getMessage());
                    }
                }

                @Override
                public void cancel() {
                    stage.close();
                }
            });
            controller.edit(poa);

            stage.setTitle("تعديل التوكيل رقم: " + orDefault(poa.getPoaNumber(), "—"));
            stage.initOwner(rootPane.getScene().getWindow());
            stage.initModality(Modality.APPLICATION_MODAL);
            Scene scene = new Scene(form);
            ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) {
            logger.error("Error loading POA form", e);
            Dialogs.showError("خطأ", "فشل في فتح نموذج التوكيل");
        }
    }

    /** Deletes the power of attorney after a confirmation, then reloads the list. */
    void deletePoa(PowerOfAttorney poa) {
        if (!Dialogs.showConfirmation("تأكيد الحذف",
                "هل أنت متأكد من حذف التوكيل رقم: " + orDefault(poa.getPoaNumber(), "—") + "?")) {
            return;
        }
        try {
            poaRepository.deletePowerOfAttorney(poa.getId());
            loadSnapshot();
        } catch (SQLException e) {
            logger.error("Error deleting POA", e);
            Dialogs.showError("خطأ", "فشل في حذف التوكيل: " + e.getMessage());
        }
    }

    @FXML
    private void handleBack() {
        try {
            Stage stage = (Stage) rootPane.getScene().getWindow();
            Parent root = new FXMLLoader(getClass().getResource("main-view.fxml")).load();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            StageLayout.maximize(stage);
            stage.show();
        } catch (IOException e) {
            logger.error("Error navigating back to main view", e);
            Dialogs.showError("خطأ في النظام", "حدث خطأ أثناء العودة للصفحة الرئيسية: " + e.getMessage());
        }
    }

    /** A text-free button whose icon is a region styled by the given class; the tooltip names the action. */
    static Button iconButton(String iconClass, String tooltip) {
        Region icon = new Region();
        icon.getStyleClass().addAll("cl-ico", iconClass);
        Button button = new Button();
        button.setGraphic(icon);
        button.getStyleClass().add("cl-icon-btn");
        button.setTooltip(new Tooltip(tooltip));
        button.setAccessibleText(tooltip);
        return button;
    }

    /** The value, or the fallback when the value is null or blank. */
    static String orDefault(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value;
    }

    /*
     * Cell showing the power of attorney number in bold, through one label that is built once and
     * reused. orDefault is given a dash as the fallback when the number is absent.
     */
    static class NumberCell extends TableCell<PoaRow, PoaRow> {
        private final Label titleLabel;

        NumberCell() {
            this.titleLabel = new Label();
            this.titleLabel.getStyleClass().add("cl-cell-strong");
        }

        @Override
        protected void updateItem(PoaRow item, boolean empty) {
            super.updateItem(item, empty);
            // Cells are recycled, so an empty row must drop the graphic or the previous row's number
            // would stay visible.
            if (empty || item == null) {
                this.setGraphic(null);
            } else {
                this.titleLabel.setText(orDefault(item.poa.getPoaNumber(), "—"));
                this.setGraphic(this.titleLabel);
            }
        }
    }

    /*
     * Table cell that shows a PoaRow's POA type as a chip label. The label is created once per cell,
     * given new text on each updateItem, and removed for empty rows.
     */
    static class TypeChipCell extends TableCell<PoaRow, PoaRow> {
        private final Label chipLabel;

        TypeChipCell() {
            this.chipLabel = new Label();
            this.chipLabel.getStyleClass().addAll("cl-chip", "cl-stage-primary");
            // Negative infinity is JavaFX's USE_PREF_SIZE marker, so the chip's minimum width equals its
            // preferred width and a narrow column cannot shrink it.
            this.chipLabel.setMinWidth(Double.NEGATIVE_INFINITY);
        }

        @Override
        protected void updateItem(PoaRow item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                this.setGraphic(null);
            } else {
                this.chipLabel.setText(orDefault(item.poa.getPoaType(), "—"));
                this.setGraphic(this.chipLabel);
            }
        }
    }

    /*
     * Action-column cell holding three icon buttons in a centred row, spaced two pixels apart. Each
     * button passes the row's POA to the owning controller's viewDocument, editPoa or deletePoa. The
     * buttons and box are built once per cell and reused for whatever row the cell currently shows.
     */
    static class ActionsCell extends TableCell<PoaRow, PoaRow> {
        private final Button reportButton = iconButton("cl-ico-report", "عرض المستند");
        private final Button editButton = iconButton("cl-ico-edit", "تعديل التوكيل");
        private final Button deleteButton = iconButton("cl-ico-delete", "حذف التوكيل");
        private final HBox actionBox = new HBox(2.0, new Node[]{this.reportButton, this.editButton, this.deleteButton});
        final PoaListViewController owner;

        ActionsCell(PoaListViewController controller) {
            this.owner = controller;

            this.deleteButton.getStyleClass().add("cl-icon-btn-danger");
            this.actionBox.setAlignment(Pos.CENTER);
            // Each handler reads getItem() when clicked rather than capturing a row, so after recycling
            // it acts on the row now displayed. The null check ignores clicks while no row is bound.
            this.reportButton.setOnAction(e -> {
                if (this.getItem() != null) this.owner.viewDocument(this.getItem().poa);
            });
            this.editButton.setOnAction(e -> {
                if (this.getItem() != null) this.owner.editPoa(this.getItem().poa);
            });
            this.deleteButton.setOnAction(e -> {
                if (this.getItem() != null) this.owner.deletePoa(this.getItem().poa);
            });
        }

        @Override
        protected void updateItem(PoaRow item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty && item != null) {
                this.setGraphic(this.actionBox);
            } else {
                this.setGraphic(null);
            }
        }
    }

    /*
     * List cell that renders a Client as plain text: its name, plus the phone when one is present.
     * Empty rows show nothing.
     */
    static class ClientCell extends ListCell<Client> {
        @Override
        protected void updateItem(Client item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                this.setText(null);
                return;
            }
            // A blank phone such as "   " adds nothing; any other phone is appended untrimmed after a
            // dot separator.
            String extra = item.getPhone() != null && !item.getPhone().trim().isEmpty()
                    ? "  ·  " + item.getPhone() : "";
            this.setText(item.getName() + extra);
        }
    }
}
