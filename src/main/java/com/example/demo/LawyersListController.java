/*
 * Shows a list of lawyers beside a details panel, and lets the user search, add, edit and delete
 * lawyers or open their lawsuits. loadLawyers and handleSearch fetch users through LawyerDaoImpl
 * inside a BackgroundTask and fill in per-lawyer counts. Their success handlers rebuild the card
 * list from lawyer-card.fxml and update the total label. Clicking a card marks it active and
 * rebuilds the details panel from scratch for that lawyer. Add, edit and delete flows end by
 * calling loadLawyers again, so the list always reflects a fresh query rather than an in-place
 * edit.
 */
package com.example.demo;

import com.example.demo.dao.impl.LawyerDaoImpl;
import com.example.demo.model.User;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.LawyerAuth;
import com.example.demo.utilities.StageLayout;
import com.example.demo.utilities.ThemeManager;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LawyersListController implements Initializable {

    private static final Logger log = LoggerFactory.getLogger(LawyersListController.class);

    @FXML private BorderPane mainContainer;
    @FXML private SplitPane  mainSplitPane;

    // Header
    @FXML private Button backButton;

    @FXML private TextField searchField;

    @FXML private Label totalCountLabel;
    @FXML private VBox lawyersListContainer;

    @FXML private StackPane detailsContainer;
    @FXML private VBox emptyState;
    @FXML private ScrollPane detailsScrollPane;
    @FXML private VBox detailsContent;

    /**
     * Every successful load or search replaces its contents with setAll, but the cards are drawn
     * from the callback's list argument, not from this field.
     */
    private final ObservableList<User> lawyers = FXCollections.observableArrayList();

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs once after FXML injection, so the fields above are already set when the first
        // load's callbacks touch them.
        loadLawyers();
    }

    // =========================================================================
    // Data Loading
    // =========================================================================

    private void loadLawyers() {
        // The work lambda wraps every checked DAO exception in a RuntimeException so it fits the
        // supplier shape. Such a failure reaches onError instead of onSuccess.
        BackgroundTask.of(() -> {
            try {
                List<User> list = LawyerDaoImpl.getInstance().getAllLawyers();
                // Populate stats for each lawyer
                LawyerDaoImpl dao = LawyerDaoImpl.getInstance();
                // Count queries are made one lawyer at a time, so N lawyers cost 3N extra queries
                // on top of the list query.
                for (User l : list) {
                    try {
                        // The three setters are paired with the DAO counts as written: closedCases
                        // receives the total case count and upcomingHearings the task count.
                        // buildDetailsPanel reads them back in the same pairing.
                        l.setOpenCases(dao.getLawyerActiveCasesCount(l.getId()));
                        l.setClosedCases(dao.getLawyerTotalCasesCount(l.getId()));
                        l.setUpcomingHearings(dao.getLawyerTasksCount(l.getId()));
                    } catch (Exception ex) {
                        log.warn("Failed to load counts for lawyer id {}", l.getId(), ex);
                    }
                }
                return list;
            } catch (Exception e) { throw new RuntimeException(e); }
        })
        .setName("تحميل قائمة المحامين")
        .onSuccess(list -> {
            lawyers.setAll(list);
            renderLawyerCards(list);
            updateTotalCount(list.size());
        })
        .onError(e -> {
            log.error("Failed to load lawyers", e);
            // Clears any stale cards first, so the error label replaces the list instead of being
            // appended below old entries.
            lawyersListContainer.getChildren().clear();
            Label err = new Label("⚠ خطأ في تحميل قائمة المحامين");
            err.getStyleClass().add("lawyer-empty-state");
            lawyersListContainer.getChildren().add(err);
        })
        .run();
    }

    private void updateTotalCount(int count) {
        // The count comes from the fetched list size. If some cards fail to load in
        // renderLawyerCards, this label can show more than the visible cards.
        totalCountLabel.setText(String.valueOf(count));
    }

    // =========================================================================
    // Lawyer Cards List
    // =========================================================================

    private void renderLawyerCards(List<User> list) {
        // Clearing first makes the method idempotent: each load or search fully replaces the card
        // list instead of appending to it.
        lawyersListContainer.getChildren().clear();

        // An empty result gets a centred placeholder block instead of cards, and the method
        // returns early.
        if (list.isEmpty()) {
            VBox empty = new VBox(12);
            empty.setAlignment(Pos.CENTER);
            empty.setPadding(new Insets(30));
            Label icon = new Label("⚖");
            icon.getStyleClass().add("lawyer-empty-icon");
            Label msg = new Label("لا يوجد محامون");
            msg.setStyle("-fx-font-size: 15px; -fx-text-fill: -text-secondary;");
            Label hint = new Label("اضغط على \"إضافة محامي\" للبدء");
            hint.setStyle("-fx-font-size: 12px; -fx-text-fill: -text-muted;");
            empty.getChildren().addAll(icon, msg, hint);
            lawyersListContainer.getChildren().add(empty);
            return;
        }

        for (User lawyer : list) {
            try {
                // A new FXMLLoader is needed per card, because a loader loads its document only
                // once and each card needs its own controller instance.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("lawyer-card.fxml"));
                HBox card = loader.load();
                LawyerCardController ctrl = loader.getController();
                ctrl.setLawyer(lawyer);

                // The lambda captures this lawyer and this card, so the click handler needs no
                // lookup back into the lawyers list.
                card.setOnMouseClicked(e -> selectLawyer(lawyer, card));
                lawyersListContainer.getChildren().add(card);
            } catch (IOException e) {
                // An IOException skips only this card, and the loop continues with the next
                // lawyer.
                log.error("Error loading lawyer card for: {}", lawyer.getName(), e);
            }
        }
    }

    private void selectLawyer(User lawyer, HBox card) {
        // Deselect others
        for (var node : lawyersListContainer.getChildren()) {
            node.getStyleClass().remove("lawyer-card-active");
        }
        card.getStyleClass().add("lawyer-card-active");
        showDetails(lawyer);
    }

    // =========================================================================
    // Details Panel
    // =========================================================================

    private void showDetails(User lawyer) {
        // null means "no selection": it is passed after a search or a delete to show the empty
        // state.
        if (lawyer == null) {
            // Both visible and managed are toggled, so the hidden node also gives up its layout
            // space inside the StackPane.
            emptyState.setVisible(true);
            emptyState.setManaged(true);
            detailsScrollPane.setVisible(false);
            detailsScrollPane.setManaged(false);
            return;
        }
        emptyState.setVisible(false);
        emptyState.setManaged(false);
        detailsScrollPane.setVisible(true);
        detailsScrollPane.setManaged(true);

        // setAll discards the previous lawyer's panel, so each selection builds fresh nodes and
        // button handlers bound to the new lawyer.
        detailsContent.getChildren().setAll(buildDetailsPanel(lawyer));
    }

    private VBox buildDetailsPanel(User lawyer) {
        VBox panel = new VBox(18);
        panel.getStyleClass().add("lawyer-details-panel");
        // Forces right-to-left layout on the panel itself, independent of the orientation of the
        // scene it sits in.
        panel.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // Name
        Label nameLabel = new Label(lawyer.getName() != null ? lawyer.getName() : "بدون اسم");
        nameLabel.getStyleClass().add("lawyer-details-name");

        // Role & Status badges
        HBox badgeRow = new HBox(8);
        // The admin badge is optional; the status badge is always added, with text and style class
        // both chosen from isActive.
        if (lawyer.isAdmin()) {
            Label adminBadge = new Label("⭐ مدير المكتب");
            adminBadge.getStyleClass().add("lawyer-role-badge");
            badgeRow.getChildren().add(adminBadge);
        }
        Label statusBadge = new Label(lawyer.isActive() ? "● نشط" : "● موقوف");
        statusBadge.getStyleClass().add(lawyer.isActive() ? "lawyer-status-badge-active" : "lawyer-status-badge-inactive");
        badgeRow.getChildren().add(statusBadge);

        // Stats
        HBox statsRow = new HBox(12);
        statsRow.setPadding(new Insets(5, 0, 5, 0));
        statsRow.getChildren().addAll(
            buildStatBox(String.valueOf(lawyer.getClosedCases()), "إجمالي القضايا"),
            buildStatBox(String.valueOf(lawyer.getOpenCases()), "قضايا نشطة"),
            buildStatBox(String.valueOf(lawyer.getUpcomingHearings()), "مهام مكلف بها")
        );

        // Professional info
        VBox professionalSection = new VBox(8);
        Label professionalTitle = new Label("📋 البيانات المهنية");
        professionalTitle.getStyleClass().add("lawyer-details-section-title");
        professionalSection.getChildren().add(professionalTitle);
        // Each row takes its value from the getter written beside it. buildInfoRow turns a null or
        // blank value into a dash placeholder, so missing fields still show a row.
        professionalSection.getChildren().addAll(
            buildInfoRow("التخصص", lawyer.getDepartment()),
            buildInfoRow("رقم الهوية", lawyer.getNationalId()),
            buildInfoRow("رقم القيد بالنقابة", lawyer.getLicenseNumber()),
            buildInfoRow("رقم الترخيص", lawyer.getLicenseIssuer()),
            buildInfoRow("مكتب المحاماة", lawyer.getCity()),
            buildInfoRow("المكتب", lawyer.getRegion()),
            buildInfoRow("اسم المستخدم", lawyer.getCompanyName())
        );

        // Contact info
        VBox contactSection = new VBox(8);
        Label contactTitle = new Label("📞 معلومات التواصل");
        contactTitle.getStyleClass().add("lawyer-details-section-title");
        contactSection.getChildren().add(contactTitle);
        contactSection.getChildren().addAll(
            buildInfoRow("الهاتف", lawyer.getPhone()),
            buildInfoRow("هاتف إضافي", lawyer.getSecondaryPhone()),
            buildInfoRow("البريد الإلكتروني", lawyer.getEmail()),
            buildInfoRow("العنوان", lawyer.getAddress())
        );

        // Assemble panel
        panel.getChildren().addAll(nameLabel, badgeRow, statsRow, professionalSection, contactSection);

        // Notes
        if (lawyer.getNotes() != null && !lawyer.getNotes().trim().isEmpty()) {
            VBox notesSection = new VBox(6);
            Label notesTitle = new Label("📝 ملاحظات");
            notesTitle.getStyleClass().add("lawyer-details-section-title");
            Label notesValue = new Label(lawyer.getNotes());
            notesValue.setWrapText(true);
            notesValue.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-primary; " +
                                "-fx-background-color: -bg-hover; -fx-background-radius: 8; -fx-padding: 10 14;");
            notesSection.getChildren().addAll(notesTitle, notesValue);
            panel.getChildren().add(notesSection);
        }

        // Actions row
        HBox actionsRow = new HBox(10);
        actionsRow.setPadding(new Insets(10, 0, 0, 0));

        Button editBtn = new Button("✏ تعديل");
        editBtn.getStyleClass().addAll("lawyer-edit-button");
        // The handler captures this lawyer. Editing opens a modal form and then reloads the list,
        // but the panel keeps showing this object until a card is clicked again.
        editBtn.setOnAction(e -> editLawyer(lawyer));
        actionsRow.getChildren().add(editBtn);

        Button casesBtn = new Button("⚖ عرض القضايا");
        casesBtn.getStyleClass().addAll("lawyer-edit-button");
        casesBtn.setStyle("-fx-background-color: -secondary-color;");
        casesBtn.setOnAction(e -> openLawsuits(lawyer));
        actionsRow.getChildren().add(casesBtn);

        // Delete is offered only when the signed-in lawyer is an admin and the shown lawyer has a
        // different id, so an admin never gets a delete button on their own record.
        if (LawyerAuth.isCurrentLawyerAdmin() && LawyerAuth.getCurrentLawyer() != null &&
            LawyerAuth.getCurrentLawyer().getId() != lawyer.getId()) {
            Button deleteBtn = new Button("🗑 حذف");
            deleteBtn.getStyleClass().addAll("lawyer-delete-button");
            deleteBtn.setOnAction(e -> confirmDelete(lawyer));
            actionsRow.getChildren().add(deleteBtn);
        }
        panel.getChildren().add(actionsRow);

        return panel;
    }

    private VBox buildStatBox(String value, String label) {
        VBox box = new VBox(4);
        box.getStyleClass().add("lawyer-stats-box");
        Label num = new Label(value);
        num.getStyleClass().add("lawyer-stats-number");
        Label txt = new Label(label);
        txt.getStyleClass().add("lawyer-stats-label");
        box.getChildren().addAll(num, txt);
        return box;
    }

    private HBox buildInfoRow(String label, String value) {
        HBox row = new HBox(10);
        // TOP_RIGHT alignment keeps the caption level with the first line when a long value wraps
        // onto several lines.
        row.setAlignment(Pos.TOP_RIGHT);

        Label labelCaption = new Label(label + ":");
        labelCaption.getStyleClass().add("lawyer-details-label");

        // Values are trimmed before display. For example, "  0550 " shows as "0550", while null or
        // "" shows as "—".
        String displayValue = (value != null && !value.trim().isEmpty()) ? value.trim() : "—";
        Label valueCaption = new Label(displayValue);
        valueCaption.getStyleClass().add("lawyer-details-value");
        valueCaption.setWrapText(true);
        // Hgrow plus an unbounded max width lets the value label take the remaining row width,
        // which wrapText needs in order to break lines.
        HBox.setHgrow(valueCaption, Priority.ALWAYS);
        valueCaption.setMaxWidth(Double.MAX_VALUE);

        row.getChildren().addAll(labelCaption, valueCaption);
        return row;
    }

    // =========================================================================
    // Actions
    // =========================================================================

    @FXML
    private void handleSearch() {
        // A missing field or null text becomes an empty query. How an empty query is matched is
        // left to searchLawyers.
        String query = (searchField != null && searchField.getText() != null)
                ? searchField.getText().trim()
                : "";

        // Repeats loadLawyers' fetch-and-count steps, but the list comes from
        // searchLawyers(query); the count failures are logged the same way.
        BackgroundTask.of(() -> {
            try {
                List<User> list = LawyerDaoImpl.getInstance().searchLawyers(query);
                // Populate stats
                LawyerDaoImpl dao = LawyerDaoImpl.getInstance();
                for (User l : list) {
                    try {
                        l.setOpenCases(dao.getLawyerActiveCasesCount(l.getId()));
                        l.setClosedCases(dao.getLawyerTotalCasesCount(l.getId()));
                        l.setUpcomingHearings(dao.getLawyerTasksCount(l.getId()));
                    } catch (Exception ex) {
                        log.warn("Failed to load counts for lawyer id {}", l.getId(), ex);
                    }
                }
                return list;
            } catch (Exception e) { throw new RuntimeException(e); }
        })
        .setName("بحث المحامين")
        .onSuccess(list -> {
            lawyers.setAll(list);
            renderLawyerCards(list);
            updateTotalCount(list.size());
            // The cards were just rebuilt, so no card is active any more. Resetting the details
            // panel keeps it from showing a lawyer absent from the new results.
            showDetails(null);
        })
        .onError(e -> log.error("Error searching lawyers", e))
        .run();
    }

    /**
     * Passing null puts the shared form into add mode: the controller gets no lawyer and the
     * window gets the add title.
     */
    @FXML private void handleAddLawyer() { openLawyerForm(null); }

    private void editLawyer(User lawyer) {
        openLawyerForm(lawyer);
    }

    private void openLawyerForm(User lawyer) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-lawyer-form.fxml"));
            Parent root = loader.load();
            AddLawyerFormController ctrl = loader.getController();
            // setLawyer is called only in edit mode and before the window is shown, so the form is
            // filled before the user sees it.
            if (lawyer != null) ctrl.setLawyer(lawyer);

            Scene scene = new Scene(root, 720, 600);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyThemeToScene(scene);

            Stage stage = new Stage();
            stage.setTitle(lawyer != null ? "✏ تعديل محامي" : "➕ إضافة محامي جديد");
            stage.setScene(scene);
            // APPLICATION_MODAL together with showAndWait blocks this method until the form window
            // closes. Only then can isSaved be read.
            stage.initModality(Modality.APPLICATION_MODAL);
            // Needs mainContainer to already be in a shown scene; before that, getScene() returns
            // null and this line throws.
            stage.initOwner(mainContainer.getScene().getWindow());
            stage.setResizable(true);
            stage.setMinWidth(720);
            stage.setMinHeight(600);
            stage.showAndWait();

            // The list reloads only when the form reports a save, so cancelling a form causes no
            // query.
            if (ctrl.isSaved()) loadLawyers();
        } catch (IOException e) {
            log.error("Error opening lawyer form", e);
            showErrorAlert("فشل في فتح نموذج المحامي: " + e.getMessage());
        }
    }

    private void confirmDelete(User lawyer) {
        // Guards the last active admin: with a count of 1 or less, deleting an admin is refused
        // before the dialog is shown.
        if (lawyer.isAdmin()) {
            try {
                int admins = LawyerDaoImpl.getInstance().countActiveAdmins();
                if (admins <= 1) {
                    showErrorAlert("لا يمكن حذف هذا الحساب لأنه المدير النشط الوحيد في النظام. " +
                            "يجب تعيين مدير نشط آخر أولاً.");
                    return;
                }
            } catch (SQLException e) {
                // If the count query throws, the error is logged and the flow goes on to the
                // confirmation dialog.
                log.error("Error checking admin count", e);
            }
        }

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تأكيد الحذف");
        alert.setHeaderText("حذف المحامي: " + lawyer.getName());
        alert.setContentText("هل أنت متأكد؟ سيتم إزالة المحامي من القائمة.\nالقضايا المرتبطة به ستبقى محفوظة.");
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyThemeToScene(alert.getDialogPane().getScene());

        // Closing the dialog or pressing cancel yields a non-OK button or an empty Optional, and
        // nothing is deleted.
        alert.showAndWait().ifPresent(btn -> {
            if (btn == ButtonType.OK) {
                try {
                    LawyerDaoImpl.getInstance().deleteLawyer(lawyer.getId());
                    // loadLawyers is asynchronous, so showDetails(null) runs right away and clears
                    // the panel of the deleted lawyer before the new list arrives.
                    loadLawyers();
                    showDetails(null);
                    showInfoAlert("تم", "تم حذف المحامي بنجاح");
                } catch (Exception e) {
                    log.error("Error deleting lawyer", e);
                    showErrorAlert("فشل في حذف المحامي: " + e.getMessage());
                }
            }
        });
    }

    private void openLawsuits(User lawyer) {
        // Open the lawsuits list view in a new window
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("lawsuits-listview.fxml"));
            Parent root = loader.load();
            Scene scene = new Scene(root);
            scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyThemeToScene(scene);

            Stage stage = new Stage();
            stage.setTitle("قضايا المحامي: " + lawyer.getName());
            stage.setScene(scene);
            // Unlike the lawyer form, this window is non-modal and uses show(), so this method
            // returns at once while the window stays open.
            stage.initOwner(mainContainer.getScene().getWindow());
            stage.setMaximized(true);
            stage.show();
        } catch (IOException e) {
            log.error("Error opening lawsuits for lawyer", e);
            showErrorAlert("فشل في فتح قائمة القضايا: " + e.getMessage());
        }
    }

    @FXML private void handleBack() {
        try {
            // Reuses the current stage and swaps its scene, so this view's nodes and controller
            // are dropped instead of a second window being opened.
            Stage stage = (Stage) backButton.getScene().getWindow();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("main-view.fxml"));
            Scene scene = new Scene(loader.load());
            // The BootstrapFX stylesheet is added before the theme is applied, so theme rules are
            // in the list after the Bootstrap rules.
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyThemeToScene(scene);
            stage.setScene(scene);
            StageLayout.maximize(stage);
            stage.show();
        } catch (IOException e) {
            log.error("Error navigating back to main view", e);
            showErrorAlert("فشل في العودة: " + e.getMessage());
        }
    }

    // =========================================================================
    // Alerts
    // =========================================================================

    private void showErrorAlert(String message) {
        // runLater queues the dialog on the FX thread, so this helper can be called from any
        // thread. The alert appears after the current event finishes.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("خطأ");
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyThemeToScene(alert.getDialogPane().getScene());
            alert.showAndWait();
        });
    }

    private void showInfoAlert(String title, String message) {
        // Same deferred pattern as showErrorAlert. After a delete, the success message is queued
        // to show after the confirmation dialog has closed.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyThemeToScene(alert.getDialogPane().getScene());
            alert.showAndWait();
        });
    }
}
