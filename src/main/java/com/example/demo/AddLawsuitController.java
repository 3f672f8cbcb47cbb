/*
 * Runs a form for adding or editing a lawsuit. It keeps in-memory observable lists of litigants,
 * sessions, execution procedures, police reports, administrative tasks, prosecution investigations
 * and experts, and rebuilds each section's card view from its list whenever that list changes.
 * Experts and investigations are added or edited through modal dialogs. Each dialog's listener
 * writes the result back into its list by position, where index -1 means append, and then
 * re-renders that section. Investigations are also written to the database at once when the
 * current lawsuit already has a positive id; otherwise they stay in memory.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.Expert;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.LegalCase;
import com.example.demo.model.Litigant;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AppState;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.CaseTypeCatalog;
import com.example.demo.utilities.Formats;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.ScreenFitter;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.StageLayout;
import com.example.demo.utilities.ThemeManager;
import com.example.demo.utilities.ValidationResult;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds in-memory state for one lawsuit being created, so nothing in the lists below reaches the
 * database until the save finishes.
 *
 * AddLawsuitController - Controller for the Add/Edit Lawsuit Form
 *
 * This controller manages the lawsuit form including:
 * - Client and litigant information display
 * - Case details input (court, number, type, subject, etc.)
 * - Execution procedures, administrative tasks and police reports (modal dialogs)
 * - Sessions management
 *
 * وحدة إضافة قضية جديدة.
 */
public class AddLawsuitController {
    /**
     * Card containers for investigations and experts. Both refresh methods return early when these
     * are null, so a layout without one of these sections simply skips its rendering.
     */
    @FXML private VBox prosecutionInvestigationsListContainer;
    @FXML private VBox expertsListContainer;

    /**
     * Shared class logger used for every load and render failure in this controller.
     */
    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitController.class);
    // ==================== FXML Components ====================
    /**
     * Besides being a control, backButton is the anchor every dialog and navigation step uses to
     * find the owning window, so it must already be in a scene when those methods run.
     */
    @FXML private Button backButton;
    @FXML private VBox summarySidebar;

    // Litigants Container
    /**
     * Sidebar box that rebuildLitigantsSidebar empties and refills on every refresh; when it is
     * not injected, that method does nothing.
     */
    @FXML private VBox litigantsContainer;
    /**
     * Injected from FXML. Every render method checks its container for null and returns early, so
     * calling a render method before injection does nothing instead of throwing.
     */
    @FXML private VBox litigantsCardsContainer;

    // Client Info Display
    /**
     * Client labels are only written by updateClientDisplays, which checks each for null before
     * use.
     */
    @FXML private Label clientNameDisplay;
    @FXML private Label clientTypeDisplay;
    @FXML private Label clientPhoneDisplay;
    @FXML private Label clientIdDisplay;
    @FXML private Label clientIdTypeDisplay;
    @FXML private Label clientIdIconDisplay;
    @FXML private Label clientEmailDisplay;
    @FXML private Label clientAddressDisplay;
    /**
     * The email and address rows are hidden with managed set to false, so an empty value also
     * frees the layout space.
     */
    @FXML private HBox clientEmailRow;
    @FXML private HBox clientAddressRow;

    // Case Info Fields
    @FXML private TextField courtNameField;
    /**
     * Case-type choices come from refreshCaseTypeField; saveLawsuit reads the case type from
     * customCaseTypeField instead.
     *
     * Only cleared by resetForm; the case type that is loaded and saved goes through
     * customCaseTypeField instead.
     */
    @FXML private ComboBox<String> caseTypeField;
    /**
     * Receives the free-text case type; this field, not the combo box, is what validation checks,
     * so a combo choice counts only after autoTransferCaseType copies it here.
     */
    @FXML private TextField customCaseTypeField;
    @FXML private TextField caseSubjectField;
    @FXML private TextField caseNumberField;
    @FXML private TextField caseYearField;
    /**
     * Its value is passed straight to the lawsuit's registration date and back, with no conversion
     * here.
     */
    @FXML private HijriDatePicker caseRegistrationDatePicker;
    @FXML private TextField circuitNumberField;
    @FXML private TextField circuitNameField;
    @FXML private TextField judgeNameField;
    @FXML private TextField caseFileNumberField;

    // Sessions Section
    @FXML private ImageView sessionToggleIcon;
    @FXML private VBox sessionsListContainer;

    // Execution Procedures Section
    @FXML private VBox executionProceduresListContainer;

    // Police Reports Section
    @FXML private VBox policeReportsListContainer;
    @FXML private VBox policeReportSummaryContainer;

    // Administrative Tasks Section
    @FXML private VBox adminTasksListContainer;

    // Tab Pane & Buttons
    @FXML private TabPane mainTabPane;
    /**
     * The scene window of this button owns the session dialog and is the reference point for
     * placing toasts.
     */
    @FXML private Button saveButton;
    @FXML private Button cancelButton;

    // Data Collections
    /**
     * Source for renderLitigantCards. When this list is null or empty, the method shows an empty
     * placeholder card instead of litigant cards.
     *
     * Litigants shown in the sidebar. loadInitialData swaps this reference for a new list, while
     * resetForm clears the existing list in place, so this field must never be left null.
     */
    private ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    /**
     * Items here are ExecutionProcedure objects; refreshExecutionProcedures renders each one with
     * createExecutionProcedureCard.
     *
     * Execution requests waiting to be saved; deleteExecutionProcedure removes from this list by
     * index, and saveChildRecords writes what is left.
     *
     * These lists hold the lawsuit's sub-records for this form only. Their positions are the
     * indexes the edit and delete handlers receive, so an index is valid only until the list
     * changes.
     */
    private ObservableList<ExecutionProcedure> executionProcedures = FXCollections.observableArrayList();
    /**
     * Positions in this list are the indices that session cards pass to their edit and delete
     * handlers. The form listener replaces the entry at a non-negative index and appends when the
     * index is negative.
     */
    private ObservableList<JudicialSession> sessions = FXCollections.observableArrayList();
    /**
     * These lists hold the data, and the card views are rebuilt from them. The index handed to
     * each card is a position in the matching list, so removals here must be followed by the
     * matching refresh.
     */
    private ObservableList<PoliceReport> policeReports = FXCollections.observableArrayList();
    /**
     * Police reports read from the dao for a saved lawsuit, kept apart from the policeReports
     * list. It stays null until a load succeeds, and resetForm sets it back to null.
     */
    private List<PoliceReport> casePoliceReports;
    /**
     * Administrative tasks edited through showAdministrativeTaskDialog, whose listener either
     * replaces the element at the edited index or appends a new one.
     */
    private ObservableList<AdministrativeTask> adminTasks = FXCollections.observableArrayList();

    // Prosecution Investigations & Experts
    /**
     * Filled with setAll from the dao for saved lawsuits, so the same list instance is kept and
     * only its contents change.
     */
    private ObservableList<ProsecutionInvestigation> prosecutionInvestigations = FXCollections.observableArrayList();
    /**
     * Experts of a saved lawsuit, loaded the same way as the investigations: setAll on the
     * existing list, left untouched when the dao returns null or fails.
     */
    private ObservableList<Expert> experts = FXCollections.observableArrayList();

    // Main Data
    /**
     * A session is written to the database at once only when this is non-null and has an id
     * greater than zero. Otherwise the session is held in the list until the case itself is saved.
     *
     * Lawsuit being edited, or null for none. An id above zero is treated as a stored lawsuit
     * whose related records can be fetched.
     */
    private Lawsuit lawsuit;

    /**
     * While this is null, showClientDetails returns without touching the labels, so they keep
     * whatever text they already had.
     *
     * When saveLawsuit starts a new builder, this client becomes the plaintiff; it also fills the
     * client id of administrative tasks that have none.
     *
     * Client whose details fill the header labels; null makes updateClientDisplays show "-"
     * placeholders and hide the optional rows.
     */
    private Client client;

    // DAO
    /**
     * A single DAO shared by stage lookup and every child save in this controller.
     *
     * Data access object, created once per controller as a DatabaseFacade and used through the
     * DataAccess type.
     */
    private final DataAccess dao = new DatabaseFacade();

    // Icons
    /**
     * Either icon stays null when its resource is missing, so any code that swaps icons must
     * check for null.
     */
    private Image expandIcon;
    private Image collapseIcon;

    /**
     * Called by FXML after field injection. Case types are refreshed before the case type field is
     * set up, and data loading and form population come before all the render calls, so every
     * section is drawn from filled lists. The background card load and the scene key handler come
     * last.
     */
    @FXML
    public void initialize() {
        setupTabPane();
        loadToggleIcons();
        refreshCaseTypes();
        setupCaseTypeField();
        loadInitialData();

        if (lawsuit != null) {
            populateFormFromLawsuit();
        }

        // These render calls rebuild every section from the current lists. The investigation and
        // expert refreshes show a header and an empty-state card even when their lists are empty.
        refreshAllDisplays();
        renderSessions();
        renderExecutionProcedures();
        refreshAll();
        // Prosecution Investigations & Experts
        refreshProsecutionInvestigationsList();
        refreshExpertsList();

        loadCardsInBackground();
        bindSceneKeyHandler();
    }

    // ==================== Expert Management ====================
    @FXML
    private void openExpertDialog() {
        showExpertDialog(null, -1);
    }

    /**
     * Builds a fresh form for each call and pre-fills it only when an expert is given. The dialog
     * is application-modal, and showAndWait blocks until the listener closes it, so the expert
     * list has already been updated when this method returns.
     */
    private void showExpertDialog(Expert expertToEdit, int index) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-expert-form.fxml"));
            Parent root = loader.load();
            AddExpertFormController controller = loader.getController();

            if (expertToEdit != null) {
                controller.setExpert(expertToEdit);
            }

            Stage dialogStage = new Stage();
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            // The save button's window becomes the owner only once the button is attached to a
            // scene; otherwise the dialog opens without an owner.
            if (saveButton != null && saveButton.getScene() != null) {
                dialogStage.initOwner(saveButton.getScene().getWindow());
            }
            dialogStage.setTitle(expertToEdit == null ? "إضافة خبير للقضية" : "تعديل بيانات الخبير");

            Scene scene = new Scene(root);
            dialogStage.setScene(scene);
            ThemeManager.applyThemeToScene(dialogStage.getScene());
            // On save, a non-negative index replaces the entry in place and -1 appends. For
            // example, editing the card at position 2 calls set(2, expert), while the add button's
            // -1 adds a new row at the end.
            controller.setListener(new AddExpertFormController.FormListener() {
                @Override
                public void onSave(Expert expert) {
                    if (index >= 0) {
                        experts.set(index, expert);
                    } else {
                        experts.add(expert);
                    }
                    refreshExpertsList();
                    showToast("تم حفظ بيانات الخبير بنجاح", "#28a745");
                    dialogStage.close();
                }

                @Override
                public void onCancel() {
                    dialogStage.close();
                }
            });

            dialogStage.showAndWait();

        } catch (IOException e) {
            logger.error("Failed to load expert form.", e);
            showErrorWithDetails("خطأ فادح", "لا يمكن تحميل نموذج بيانات الخبير", e.getMessage());
        }
    }

    /**
     * Rebuilds the whole expert section on every call: clear, a header with the current count,
     * then either one empty-state card or one card per expert. Calling it after any list change
     * keeps the card indexes in line with the list.
     */
    private void refreshExpertsList() {
        if (expertsListContainer == null)
            return;

        expertsListContainer.getChildren().clear();

        HBox header = createSectionHeader("الخبراء المنتدبون في القضية", experts.size());
        expertsListContainer.getChildren().add(header);

        if (experts.isEmpty()) {
            VBox emptyCard = createEmptyStateCard("لا يوجد خبراء مضافون",
                    "اضغط على زر إضافة خبير لربط خبير بالقضية");
            expertsListContainer.getChildren().add(emptyCard);
            return;
        }

        VBox gridContainer = new VBox(15);
        gridContainer.getStyleClass().add("experts-container");

        // Each expert gets its own loader and card controller, which receives the expert's current
        // list index and passes it back in the edit and delete callbacks.
        for (int i = 0; i < experts.size(); i++) {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/expert-card.fxml"));
                Node card = loader.load();
                ExpertCardController controller = loader.getController();
                controller.setExpert(experts.get(i), i);

                final int index = i;
                controller.setListener(new ExpertCardController.ExpertCardListener() {
                    @Override
                    public void onEdit(Expert expert, int idx) {
                        showExpertDialog(expert, idx);
                    }

                    @Override
                    public void onDelete(int idx) {
                        // The name is read only when idx is inside the list and the entry is not
                        // null. A missing or blank name falls back to the generic confirmation
                        // text.
                        String expertName = null;
                        if (idx >= 0 && idx < experts.size()) {
                            Expert selected = experts.get(idx);
                            if (selected != null) {
                                expertName = selected.getName();
                            }
                        }

                        String baseMessage = expertName != null && !expertName.trim().isEmpty()
                                ? "هل أنت متأكد من حذف الخبير «" + expertName.trim() + "» من القضية؟"
                                : "هل أنت متأكد من حذف هذا الخبير من القضية؟";

                        // Removal happens only if the user confirms. The full re-render afterwards
                        // renumbers the remaining cards, so the next delete uses correct
                        // positions.
                        confirmAction("حذف الخبير", baseMessage, () -> {
                            experts.remove(idx);
                            refreshExpertsList();
                            showToast("تم حذف الخبير بنجاح", "#dc3545");
                        });
                    }
                });

                gridContainer.getChildren().add(card);
                controller.playEntryAnimation();

            } catch (Exception e) {
                logger.error("Failed to create expert card for index " + i, e);
            }
        }

        expertsListContainer.getChildren().add(gridContainer);
    }

    // ==================== Prosecution Investigations Management ====================
    @FXML
    private void openProsecutionInvestigationDialog() {
        showProsecutionInvestigationDialog(null, -1);
    }

    /**
     * Follows the same dialog pattern as the expert dialog: null with -1 adds, an investigation
     * with its index edits. The listener methods here are onSaved and onCancelled.
     */
    private void showProsecutionInvestigationDialog(ProsecutionInvestigation investigationToEdit, int index) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));
            Parent root = loader.load();
            AddProsecutionInvestigationFormController controller = loader.getController();

            if (investigationToEdit != null) {
                controller.setInvestigation(investigationToEdit);
            }

            Stage dialogStage = new Stage();
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            if (saveButton != null && saveButton.getScene() != null) {
                dialogStage.initOwner(saveButton.getScene().getWindow());
            }
            dialogStage.setTitle(investigationToEdit == null ? "إضافة تحقيق نيابة" : "تعديل تحقيق نيابة");

            Scene scene = new Scene(root);
            dialogStage.setScene(scene);
            ThemeManager.applyThemeToScene(dialogStage.getScene());
            controller.setListener(new AddProsecutionInvestigationFormController.ProsecutionInvestigationListener() {
                // The list is updated and re-rendered before any database work, so the card
                // appears even if the database write fails.
                @Override
                public void onSaved(ProsecutionInvestigation investigation) {
                    // 1. حفظ محلي أولاً (للعرض الفوري)
                    if (index >= 0) {
                        prosecutionInvestigations.set(index, investigation);
                    } else {
                        prosecutionInvestigations.add(investigation);
                    }
                    refreshProsecutionInvestigationsList();

                    // 2. إذا كانت القضية محفوظة بالفعل، احفظ التحقيق فوراً في DB
                    if (lawsuit != null && lawsuit.getId() > 0) {
                        try {
                            // ربط التحقيق بالقضية
                            investigation.setCaseId(lawsuit.getId());

                            // An update is chosen only when editing an existing card and the
                            // investigation already has a positive id. For example, editing
                            // position 1 with id 0 still calls add, because that record was never
                            // stored.
                            if (index >= 0 && investigation.getId() > 0) {
                                // تحديث تحقيق موجود
                                dao.updateProsecutionInvestigation(investigation);
                            } else {
                                // إضافة تحقيق جديد
                                dao.addProsecutionInvestigation(investigation);
                            }

                            showToast("تم حفظ تحقيق النيابة في التقويم", "#28a745");
                        } catch (SQLException e) {
                            logger.error("Failed to save prosecution investigation immediately", e);
                            showToast("تم إضافة التحقيق محلياً - سيُحفظ عند حفظ القضية", "#ffc107");
                        }
                    } else {
                        // القضية جديدة، التحقيق سيُحفظ عند حفظ القضية الرئيسية
                        showToast("سيُحفظ التحقيق في التقويم عند حفظ القضية", "#17a2b8");
                    }

                    // Reached on all three paths (stored, failed, lawsuit not yet saved), so the
                    // dialog always closes after a save.
                    dialogStage.close();
                }

                @Override
                public void onCancelled() {
                    dialogStage.close();
                }
            });

            dialogStage.showAndWait();

        } catch (IOException e) {
            logger.error("Failed to load prosecution investigation form.", e);
            showErrorWithDetails("خطأ فادح", "لا يمكن تحميل نموذج تحقيق النيابة", e.getMessage());
        }
    }

    /**
     * Lays out investigation cards in a two-column grid, using the same clear, header and
     * empty-state sequence as the expert list.
     */
    private void refreshProsecutionInvestigationsList() {
        if (prosecutionInvestigationsListContainer == null)
            return;

        prosecutionInvestigationsListContainer.getChildren().clear();

        HBox header = createSectionHeader("تحقيقات النيابة المضافة", prosecutionInvestigations.size());
        prosecutionInvestigationsListContainer.getChildren().add(header);

        if (prosecutionInvestigations.isEmpty()) {
            VBox emptyCard = createEmptyStateCard("لا توجد تحقيقات مضافة",
                    "اضغط على زر إضافة تحقيق نيابة لإضافة تحقيق جديد");
            prosecutionInvestigationsListContainer.getChildren().add(emptyCard);
            return;
        }

        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(15);
        grid.getStyleClass().add("investigations-grid");

        // Two equal 50% columns that grow with the container keep both cards in a row the same
        // width.
        ColumnConstraints col1 = new ColumnConstraints();
        col1.setPercentWidth(50);
        col1.setHgrow(Priority.ALWAYS);

        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);
        col2.setHgrow(Priority.ALWAYS);

        grid.getColumnConstraints().addAll(col1, col2);

        for (int i = 0; i < prosecutionInvestigations.size(); i++) {
            try {
                FXMLLoader loader = new FXMLLoader(
                        getClass().getResource("/com/example/demo/prosecution-investigation-card.fxml"));
                Node card = loader.load();
                ProsecutionInvestigationCardController controller = loader.getController();
                controller.setInvestigation(prosecutionInvestigations.get(i), i);

                final int index = i;
                controller.setListener(new ProsecutionInvestigationCardController.InvestigationCardListener() {
                    @Override
                    public void onEdit(ProsecutionInvestigation inv, int idx) {
                        showProsecutionInvestigationDialog(inv, idx);
                    }

                    @Override
                    public void onDelete(int idx) {
                        String caseNumber = null;
                        if (idx >= 0 && idx < prosecutionInvestigations.size()) {
                            ProsecutionInvestigation selected = prosecutionInvestigations.get(idx);
                            if (selected != null) {
                                caseNumber = resolveCaseNumber(selected);
                            }
                        }

                        String baseMessage = caseNumber != null && !caseNumber.trim().isEmpty()
                                ? "هل أنت متأكد من حذف التحقيق رقم «" + caseNumber.trim() + "»؟"
                                : "هل أنت متأكد من حذف هذا التحقيق؟";

                        confirmAction("حذف تحقيق النيابة", baseMessage, () -> {
                            prosecutionInvestigations.remove(idx);
                            refreshProsecutionInvestigationsList();
                            showToast("تم حذف تحقيق النيابة بنجاح", "#dc3545");
                        });
                    }

                    @Override
                    public void onViewDetails(ProsecutionInvestigation inv) {
                        showProsecutionInvestigationDetails(inv);
                    }
                });

                // Cards fill the grid row by row. For example, index 5 gives row 5 / 2 = 2 and
                // column 5 % 2 = 1, which is the right-hand cell of the third row.
                int row = i / 2;
                int col = i % 2;
                grid.add(card, col, row);

                controller.playEntranceAnimation();

            } catch (Exception e) {
                logger.error("Failed to create prosecution investigation card for index " + i, e);
                Node fallbackCard = createExecutionCard(prosecutionInvestigations.get(i), i);
                int row = i / 2;
                int col = i % 2;
                grid.add(fallbackCard, col, row);
            }
        }

        prosecutionInvestigationsListContainer.getChildren().add(grid);
    }

    /**
     * The header number prefers the police report number, then the investigation number, then a
     * placeholder when both are null.
     */
    private void showProsecutionInvestigationDetails(ProsecutionInvestigation investigation) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("تفاصيل تحقيق النيابة");
        String headerTitle = "تحقيق رقم: ";
        if (investigation.getPoliceReportNumber() != null) {
            headerTitle += investigation.getPoliceReportNumber();
        } else if (investigation.getInvestigationNumber() != null) {
            headerTitle += investigation.getInvestigationNumber();
        } else {
            headerTitle += "غير محدد";
        }
        alert.setHeaderText(headerTitle);

        // The five basic fields are always listed, with a placeholder for null values. Dates are
        // formatted with Formats.DATE_FORMAT.
        StringBuilder details = new StringBuilder();
        details.append("📋 المعلومات الأساسية:\n");
        details.append("• تاريخ التحقيق: ")
                .append(investigation.getInvestigationDate() != null
                        ? investigation.getInvestigationDate().format(Formats.DATE_FORMAT)
                        : "غير محدد")
                .append("\n");
        details.append("• وكيل النيابة: ").append(
                investigation.getProsecutorName() != null
                        ? investigation.getProsecutorName()
                        : "غير محدد")
                .append("\n");
        details.append("• مكتب النيابة: ").append(
                investigation.getProsecutionOffice() != null
                        ? investigation.getProsecutionOffice()
                        : "غير محدد")
                .append("\n");
        details.append("• نوع التحقيق: ").append(
                investigation.getInvestigationType() != null
                        ? investigation.getInvestigationType()
                        : "غير محدد")
                .append("\n");
        details.append("• الحالة: ").append(
                investigation.getInvestigationStatus() != null
                        ? investigation.getInvestigationStatus()
                        : "غير محدد")
                .append("\n\n");

        // Charges, result and notes are appended only when they are non-null and not blank after
        // trimming, so empty sections don't show bare headings.
        if (investigation.getCharges() != null && !investigation.getCharges().trim().isEmpty()) {
            details.append("⚖️ التهم:\n").append(investigation.getCharges()).append("\n\n");
        }

        if (investigation.getInvestigationResult() != null && !investigation.getInvestigationResult().trim().isEmpty()) {
            details.append("📊 نتيجة التحقيق:\n").append(investigation.getInvestigationResult()).append("\n\n");
        }

        // The next hearing line appears only when a date is set, and it uses the same date format
        // as the investigation date.
        if (investigation.getNextHearingDate() != null) {
            details.append("📅 الجلسة القادمة: ")
                    .append(investigation.getNextHearingDate().format(Formats.DATE_FORMAT))
                    .append("\n\n");
        }

        if (investigation.getNotes() != null && !investigation.getNotes().trim().isEmpty()) {
            details.append("📝 ملاحظات:\n").append(investigation.getNotes());
        }

        alert.setContentText(details.toString());
        // An inline style and a preferred size of 600 by 500 give the information alert room for
        // the multi-line text. showAndWait then blocks until the user dismisses it.
        alert.getDialogPane().setStyle(
                "-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-background-color: #f8f9fa; -fx-border-color: #6f42c1; -fx-border-width: 2px; -fx-border-radius: 10px;");
        alert.getDialogPane().setPrefWidth(600);
        alert.getDialogPane().setPrefHeight(500);
        alert.showAndWait();
    }

    /*
     * Builds the JavaFX views of the lawsuit entry screen: client details, litigant cards, judicial
     * session cards, execution procedure cards and investigation cards. Each view is rebuilt from the
     * observable lists held in fields. Session add and edit go through a modal FXML form. Its listener
     * writes the result back into the sessions list and re-renders it. If the lawsuit already has a
     * positive id, the listener also saves the session through the DAO; otherwise the session stays
     * only in memory. Edit and delete buttons receive the item and its list index, delete paths can
     * pass through a confirmation dialog, and feedback appears as short-lived toast windows placed
     * over the save button's window.
     */

    /**
     * إنشاء بطاقة لإجراءات التحقيق (Prosecution Investigation)
     */
    private Node createExecutionCard(ProsecutionInvestigation item, int index) {
        // The index is passed unchanged to the edit and delete handlers, so it must match the
        // item's position in whatever list the caller rendered from.
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");
        card.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 10; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 8, 0, 0, 3); " +
                "-fx-border-color: #e9ecef; -fx-border-width: 1; -fx-border-radius: 10;");

        // معلومات التحقيق
        VBox infoBox = new VBox(8);
        infoBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(infoBox, Priority.ALWAYS);

        // The heading number falls back from the police report number to the investigation number,
        // then to a placeholder. A string of only spaces counts as missing: a report number of "  "
        // with investigation number "12" shows "12". This method does not try the investigation
        // code or trim the value, as resolveCaseNumber does.
        String caseNumber = item.getPoliceReportNumber();
        if (caseNumber == null || caseNumber.trim().isEmpty()) {
            caseNumber = item.getInvestigationNumber();
        }
        if (caseNumber == null || caseNumber.trim().isEmpty()) {
            caseNumber = "غير محدد";
        }
        Label caseNumberLabel = new Label("تحقيق رقم: " + caseNumber);
        caseNumberLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        // The prosecutor name always appears, or a placeholder if it is missing. Date and status
        // are appended with " | " separators only when present, so a record with only a prosecutor
        // yields one field.
        String infoText = "وكيل النيابة: " + (item.getProsecutorName() != null ? item.getProsecutorName() : "غير محدد");
        if (item.getInvestigationDate() != null) {
            infoText += " | التاريخ: " + item.getInvestigationDate().format(Formats.DATE_FORMAT);
        }
        if (item.getInvestigationStatus() != null && !item.getInvestigationStatus().isEmpty()) {
            infoText += " | الحالة: " + item.getInvestigationStatus();
        }

        Label infoLabel = new Label(infoText);
        infoLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        infoBox.getChildren().addAll(caseNumberLabel, infoLabel);

        // أزرار الإجراءات
        HBox actionsBox = new HBox(8);
        Button editButton = createActionButton("تعديل", "#17a2b8", "✏️");
        editButton.setOnAction(e -> onProsecutionInvestigationEdit(item, index, e));
        Button deleteButton = createActionButton("حذف", "#dc3545", "🗑️");
        deleteButton.setOnAction(e -> onProsecutionInvestigationDelete(item, index, e));
        actionsBox.getChildren().addAll(editButton, deleteButton);

        card.getChildren().addAll(infoBox, actionsBox);
        return card;
    }

    /**
     * تحميل البطاقات في الخلفية
     */
    private void loadCardsInBackground() {
        // The task body only sleeps 100 ms. The three list refreshes are deferred to the success
        // callback. On interruption the interrupt flag is restored and the runnable ends normally,
        // so the callback can still fire.
        BackgroundTask.ofRunnable(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).setName("تحضير بطاقات البيانات")
          .onSuccess(v -> {
              refreshPoliceReports();
              refreshAdminTasks();
              refreshProsecutionInvestigationsList();
          }).run();
    }
    /**
     * تحديث عرض المعلومات الأساسية
     */
    private void refreshAll() {
        // Refreshes only the client header and the litigant cards. Sessions and execution
        // procedures are re-rendered by their own methods.
        showClientDetails();
        renderLitigantCards();
    }

    /**
     * عرض تفاصيل الموكل
     */
    private void showClientDetails() {
        if (client == null) return;

        if (clientNameDisplay != null) {
            clientNameDisplay.setText(client.getName() != null ? client.getName() : "-");
            clientNameDisplay.setStyle("-fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: #2c3e50;");
        }

        if (clientPhoneDisplay != null) {
            clientPhoneDisplay.setText(client.getPhone() != null ? client.getPhone() : "-");
        }

        // Both labels must exist, because they are always set together: the national ID wins over
        // the commercial register, and the type label names whichever value is shown. With neither
        // present, a dash and a generic caption are shown.
        if (clientIdDisplay != null && clientIdTypeDisplay != null) {
            if (client.getNationalId() != null && !client.getNationalId().isEmpty()) {
                clientIdDisplay.setText(client.getNationalId());
                clientIdTypeDisplay.setText("الرقم القومي:");
            } else if (client.getCommercialRegister() != null && !client.getCommercialRegister().isEmpty()) {
                clientIdDisplay.setText(client.getCommercialRegister());
                clientIdTypeDisplay.setText("السجل التجاري:");
            } else {
                clientIdDisplay.setText("-");
                clientIdTypeDisplay.setText("الهوية:");
            }
        }
    }

    /**
     * عرض بطاقات الخصوم
     */
    private void renderLitigantCards() {
        if (litigantsCardsContainer == null) return;

        // الإبقاء على صف عنوان "الخصوم" فقط
        litigantsCardsContainer.getChildren().removeIf(node ->
                !(node instanceof HBox) ||
                        !((HBox)node).getChildren().stream().anyMatch(n ->
                                n instanceof Label && ((Label)n).getText().equals("الخصوم"))
        );

        if (litigants == null || litigants.isEmpty()) {
            addEmptyLitigantsCard();
            return;
        }

        // Litigant cards get 1-based numbers (i + 1) computed here. createSessionCard instead
        // receives the 0-based index and adds one itself.
        for (int i = 0; i < litigants.size(); i++) {
            Litigant litigant = litigants.get(i);
            VBox litigantCard = createLitigantCard(litigant, i + 1);

            // The fade is started before the card is attached. The card begins at opacity 0 and
            // reaches 1 over 300 ms once shown.
            FadeTransition fadeTransition = new FadeTransition(Duration.millis(300), litigantCard);
            fadeTransition.setFromValue(0);
            fadeTransition.setToValue(1);
            fadeTransition.play();

            litigantsCardsContainer.getChildren().add(litigantCard);
        }
    }

    private void openSessionForm(JudicialSession session, int index) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/add-judicial-session-form.fxml")
            );
            // A failing load throws IOException. The catch at the end logs it and shows an error
            // dialog instead of opening the form.
            Parent root = loader.load();

            AddJudicialSessionFormController formController = loader.getController();
            // A null session means add mode: the form opens empty and callers pass a negative
            // index so that onSave appends.
            if (session != null) {
                formController.setSession(session);
            }

            Stage dialog = new Stage();
            dialog.initModality(Modality.APPLICATION_MODAL);
            // An owner is set only when the save button is already in a scene. Without one the
            // dialog is unowned but still blocks the whole application.
            if (saveButton != null && saveButton.getScene() != null) {
                dialog.initOwner(saveButton.getScene().getWindow());
            }
            dialog.setTitle(session == null ? "إضافة جلسة قضائية" : "تعديل جلسة قضائية");
            dialog.setScene(new Scene(root));
            ThemeManager.applyThemeToScene(dialog.getScene());

            formController.setListener(new AddJudicialSessionFormController.SessionFormListener() {
                @Override
                public void onSave(JudicialSession updatedSession) {
                    // The form's attachment lists are copied into new ArrayLists, so later changes
                    // inside the form do not alter the stored session.
                    updatedSession.setDocuments(new ArrayList<>(formController.getAttachments()));
                    updatedSession.setRelatedDocuments(new ArrayList<>(formController.getPendingAttachments()));

                    // A non-negative index replaces that entry: editing the second card passes 1,
                    // so sessions[1] is overwritten. A negative index appends the new session.
                    if (index >= 0) {
                        sessions.set(index, updatedSession);
                    } else {
                        sessions.add(updatedSession);
                    }

                    // Re-rendering before any database write means the card list reflects the
                    // change even if the save below fails.
                    renderSessions();

                    // An update is issued only when editing a session that already has a database
                    // id. An edited session with id 0 is inserted instead. On SQLException the
                    // session stays in the list and a warning toast says it will be saved with the
                    // case.
                    if (lawsuit != null && lawsuit.getId() > 0) {
                        try {
                            updatedSession.setLawsuitId(lawsuit.getId());
                            if (index >= 0 && updatedSession.getId() > 0) {
                                dao.updateSession(updatedSession);
                            } else {
                                dao.addSession(updatedSession, lawsuit.getId());
                            }
                            showToast("تم حفظ الجلسة في التقويم", "#28a745");
                        } catch (SQLException e) {
                            logger.error("Failed to save judicial session immediately", e);
                            showToast("تم إضافة الجلسة محلياً - ستُحفظ عند حفظ القضية", "#ffc107");
                        }
                    } else {
                        showToast("ستُحفظ الجلسة في التقويم عند حفظ القضية", "#17a2b8");
                    }

                    // The dialog closes after the save handling whether or not the database write
                    // succeeded.
                    dialog.close();
                }

                @Override
                public void onCancel() {
                    dialog.close();
                }
            });

            // Blocks until onSave or onCancel closes the dialog.
            dialog.showAndWait();

        } catch (IOException e) {
            logger.error("فشل في تحميل نموذج الجلسة القضائية.", e);
            showErrorWithDetails("خطأ فادح", "لا يمكن تحميل نموذج الجلسة القضائية", e.getMessage());
        }
    }

    /**
     * عرض الجلسات
     */
    private void renderSessions() {
        if (sessionsListContainer == null) return;

        // Clears everything, adds a header with the current count, then adds one card per session.
        // Indices are reassigned on every render, so buttons always carry the session's current
        // position.
        sessionsListContainer.getChildren().clear();

        HBox header = createSectionHeader("الجلسات المضافة", sessions.size());
        sessionsListContainer.getChildren().add(header);

        for (int i = 0; i < sessions.size(); i++) {
            JudicialSession session = sessions.get(i);
            HBox sessionCard = createSessionCard(session, i);

            // Each card slides in from 50 px to the left while fading in. Both 300 ms animations
            // run together through the parallel transition.
            TranslateTransition translateTransition = new TranslateTransition(Duration.millis(300), sessionCard);
            translateTransition.setFromX(-50);
            translateTransition.setToX(0);

            FadeTransition fadeTransition = new FadeTransition(Duration.millis(300), sessionCard);
            fadeTransition.setFromValue(0);
            fadeTransition.setToValue(1);

            ParallelTransition parallelTransition = new ParallelTransition(translateTransition, fadeTransition);
            parallelTransition.play();

            sessionsListContainer.getChildren().add(sessionCard);
        }
    }

    private HBox createSessionCard(JudicialSession session, int index) {
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");
        card.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 10; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 8, 0, 0, 3); " +
                "-fx-border-color: #e9ecef; -fx-border-width: 1; -fx-border-radius: 10;");

        // رقم الجلسة
        StackPane numberPane = new StackPane();
        Circle numberCircle = new Circle(25);
        numberCircle.setFill(Color.web("#3498db"));
        // Display number is the 0-based index plus one, so the first session shows 1.
        Label sessionNumber = new Label(String.valueOf(index + 1));
        sessionNumber.setStyle("-fx-text-fill: white; -fx-font-size: 16px; -fx-font-weight: bold;");
        numberPane.getChildren().addAll(numberCircle, sessionNumber);

        // معلومات الجلسة
        VBox infoBox = new VBox(8);
        infoBox.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(infoBox, Priority.ALWAYS);

        HBox dateBox = new HBox(8);
        dateBox.setAlignment(Pos.CENTER_RIGHT);
        Label dateIcon = new Label("📅");
        dateIcon.setStyle("-fx-font-size: 14px;");
        Label dateLabel = new Label(session.getSessionDate() != null ? session.getSessionDate().format(Formats.DATE_FORMAT) : "غير محدد");
        dateLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px; -fx-text-fill: #2c3e50;");
        dateBox.getChildren().addAll(dateLabel, dateIcon);
        infoBox.getChildren().add(dateBox);

        if (session.getJudgeName() != null && !session.getJudgeName().isEmpty()) {
            HBox judgeBox = createInfoRow("🧑‍⚖️", "القاضي: " + session.getJudgeName());
            infoBox.getChildren().add(judgeBox);
        }

        if (session.getNextSessionDate() != null) {
            HBox nextSessionBox = createInfoRow("⏭️", "الجلسة القادمة: " + session.getNextSessionDate().format(Formats.DATE_FORMAT));
            infoBox.getChildren().add(nextSessionBox);
        }

        if (session.getDecision() != null && !session.getDecision().isEmpty()) {
            HBox decisionBox = new HBox(8);
            decisionBox.setAlignment(Pos.CENTER_RIGHT);
            Label decisionIcon = new Label("📝");
            decisionIcon.setStyle("-fx-font-size: 12px;");
            // Decisions longer than 50 characters are cut to their first 50 plus "...". For
            // example, an 80-character decision shows 50 characters and the ellipsis. Shorter ones
            // are shown whole.
            String shortDecision = session.getDecision().length() > 50 ?
                    session.getDecision().substring(0, 50) + "..." : session.getDecision();
            Label decisionLabel = new Label(shortDecision);
            decisionLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #495057; -fx-font-style: italic;");
            decisionLabel.setWrapText(true);
            decisionBox.getChildren().addAll(decisionLabel, decisionIcon);
            infoBox.getChildren().add(decisionBox);
        }

        // أزرار الإجراءات
        HBox actionsBox = new HBox(8);
        actionsBox.setAlignment(Pos.CENTER);

        Button editBtn = createActionButton("تعديل", "#17a2b8", "✏️");
        editBtn.setOnAction(e -> onSessionEdit(session, index, e));

        Button deleteBtn = createActionButton("حذف", "#dc3545", "🗑️");
        deleteBtn.setOnAction(e -> onSessionDelete(session, index, e));

        actionsBox.getChildren().addAll(editBtn, deleteBtn);

        // Hover handlers swap the card's style in and back out.
        card.setOnMouseEntered(e -> highlightRow(card, e));
        card.setOnMouseExited(e -> restoreRowBackground(card, e));

        // Child order is number badge, vertical separator, details, then buttons. The details box
        // is the one set to grow and take spare width.
        card.getChildren().addAll(numberPane, new Separator(Orientation.VERTICAL), infoBox, actionsBox);
        return card;
    }

    /**
     * عرض إجراءات التنفيذ
     */
    private void renderExecutionProcedures() {
        if (executionProceduresListContainer == null) return;

        executionProceduresListContainer.getChildren().clear();

        // The header count is the list size at render time, so it is recomputed on every call.
        HBox header = createSectionHeader("طلبات التنفيذ المضافة", executionProcedures.size());
        executionProceduresListContainer.getChildren().add(header);

        for (int i = 0; i < executionProcedures.size(); i++) {
            ExecutionProcedure procedure = executionProcedures.get(i);
            VBox procedureCard = createExecutionProcedureCard(procedure, i);

            FadeTransition fadeTransition = new FadeTransition(Duration.millis(300), procedureCard);
            fadeTransition.setFromValue(0);
            fadeTransition.setToValue(1);
            fadeTransition.play();

            executionProceduresListContainer.getChildren().add(procedureCard);
        }
    }

    private Button createActionButton(String text, String color, String icon) {
        // The icon is placed before the text, and the colour is inserted into the inline style
        // with String.format. Hover handlers are attached so every action button highlights the
        // same way.
        Button button = new Button(icon + " " + text);
        button.setStyle(String.format(
                "-fx-background-color: %s; -fx-text-fill: white; " +
                        "-fx-font-size: 11px; -fx-padding: 5 10; " +
                        "-fx-background-radius: 15; -fx-cursor: hand; " +
                        "-fx-font-weight: bold;",
                color
        ));
        button.setOnMouseEntered(e -> addButtonDimming(button, e));
        button.setOnMouseExited(e -> removeButtonDimming(button, e));
        return button;
    }

    /**
     * Each call creates a new transparent, always-on-top stage, so several toasts can be on screen
     * at once.
     */
    private void showToast(String message, String color) {
        Stage stage = new Stage();
        stage.initStyle(StageStyle.TRANSPARENT);
        stage.setAlwaysOnTop(true);

        VBox toastBox = new VBox(10);
        toastBox.setAlignment(Pos.CENTER);
        toastBox.setStyle(String.format(
                "-fx-background-color: %s; " +
                        "-fx-padding: 15 25; " +
                        "-fx-background-radius: 25; " +
                        "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.3), 15, 0, 0, 5);",
                color
        ));

        Label messageLabel = new Label(message);
        messageLabel.setStyle("-fx-text-fill: white; -fx-font-size: 14px; -fx-font-weight: bold;");
        toastBox.getChildren().add(messageLabel);

        Scene scene = new Scene(toastBox);
        scene.setFill(Color.TRANSPARENT);
        stage.setScene(scene);

        // Places the toast relative to the main window: x is window x plus half its width minus
        // 100, and y is 50 px below the window's top. A window at x=200 with width 800 gives
        // x=500. If the button has no scene, the stage uses its default position.
        if (saveButton.getScene() != null) {
            Window mainWindow = saveButton.getScene().getWindow();
            stage.setX(mainWindow.getX() + mainWindow.getWidth() / 2 - 100);
            stage.setY(mainWindow.getY() + 50);
        }

        stage.show();

        // The toast is fully visible for the 1-second pause, then fades over 2 seconds. When the
        // fade finishes, the stage is closed, about 3 seconds after show.
        FadeTransition ft = new FadeTransition(Duration.seconds(2), toastBox);
        ft.setFromValue(1.0);
        ft.setToValue(0.0);
        ft.setOnFinished(e -> closeStage(stage, e));

        PauseTransition delay = new PauseTransition(Duration.seconds(1));
        delay.setOnFinished(e -> playFadeTransition(ft, e));
        delay.play();
    }

    /**
     * Tries the police report number, then the investigation number, then the investigation code,
     * and returns the first non-blank value trimmed. For example, a null report number, an
     * investigation number of " " and a code of " A7 " give "A7". Returns null for a null item or
     * when all three are blank.
     */
    private String resolveCaseNumber(ProsecutionInvestigation item) {
        if (item == null) return null;

        String caseNumber = item.getPoliceReportNumber();
        if (caseNumber == null || caseNumber.trim().isEmpty()) {
            caseNumber = item.getInvestigationNumber();
        }
        if (caseNumber == null || caseNumber.trim().isEmpty()) {
            caseNumber = item.getInvestigationCode();
        }

        if (caseNumber == null || caseNumber.trim().isEmpty()) {
            return null;
        }

        return caseNumber.trim();
    }

    /**
     * Runs the action only when the user presses the custom delete button. Cancel or closing the
     * dialog leaves everything unchanged.
     */
    private void confirmAction(String title, String message, Runnable action) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        alert.getDialogPane().setStyle(
                "-fx-background-color: white; " +
                        "-fx-font-family: 'Segoe UI';"
        );

        ButtonType deleteButton = new ButtonType("حذف", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(deleteButton, cancelButton);

        Optional<ButtonType> result = alert.showAndWait();
        // The result is compared by identity with this call's delete ButtonType instance, which
        // the alert returns when that button is pressed.
        if (result.isPresent() && result.get() == deleteButton) {
            action.run();
        }
    }

    /**
     * The number badge shows whatever number the caller passes. renderLitigantCards passes
     * positions starting at 1.
     */
    private VBox createLitigantCard(Litigant litigant, int number) {
        VBox card = new VBox(8);
        card.getStyleClass().add("litigant-card-enhanced");
        card.setStyle("-fx-background-color: #f8f9fa; -fx-padding: 12; -fx-background-radius: 8; " +
                "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.1), 5, 0, 0, 2);");

        HBox nameRow = new HBox(10);
        nameRow.setAlignment(Pos.CENTER_RIGHT);

        Label numberLabel = new Label(String.valueOf(number));
        numberLabel.setStyle("-fx-background-color: #3498db; -fx-text-fill: white; " +
                "-fx-padding: 2 6; -fx-background-radius: 12; -fx-font-size: 11px;");

        Label nameLabel = new Label(litigant.getName());
        nameLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 13px; -fx-text-fill: #2c3e50;");

        nameRow.getChildren().addAll(nameLabel, numberLabel);
        card.getChildren().add(nameRow);

        // Phone and address rows are added only when those fields are non-empty, so cards differ
        // in height.
        if (litigant.getPhone() != null && !litigant.getPhone().isEmpty()) {
            HBox phoneRow = createInfoRow("📱", litigant.getPhone());
            card.getChildren().add(phoneRow);
        }

        if (litigant.getAddress() != null && !litigant.getAddress().isEmpty()) {
            // Addresses longer than 30 characters are cut to their first 30 plus "...".
            HBox addressRow = createInfoRow("📍", litigant.getAddress().length() > 30 ?
                    litigant.getAddress().substring(0, 30) + "..." : litigant.getAddress());
            card.getChildren().add(addressRow);
        }

        return card;
    }

    /**
     * Builds a small row where the text label comes before the icon, the same order used for the
     * date and decision rows in session cards. The text wraps, so long values grow the row in
     * height instead of widening it.
     */
    private HBox createInfoRow(String icon, String text) {
        HBox row = new HBox(5);
        row.setAlignment(Pos.CENTER_RIGHT);
        Label iconLabel = new Label(icon);
        iconLabel.setStyle("-fx-font-size: 11px;");
        Label textLabel = new Label(text);
        textLabel.setStyle("-fx-font-size: 11px; -fx-text-fill: #6c757d;");
        textLabel.setWrapText(true);
        row.getChildren().addAll(textLabel, iconLabel);
        return row;
    }

    /*
     * Collects police reports, administrative tasks, judicial sessions and execution procedures for a
     * tabbed form, keeping each kind in its own observable list field and redrawing its tab container
     * from that list on demand. Each refresh method clears its container, adds a header or an
     * empty-state card, then adds one card per list item. Police reports and tasks load one FXML card
     * per item and fall back to a card built in code if loading fails. Card callbacks either open an
     * edit dialog, or remove the item by index and rerun the same refresh, so the index on each card
     * matches its list position after every redraw.
     */

    
    
    // Add empty card when no litigants exist
    private void addEmptyLitigantsCard() {
        // Builds a centred placeholder card and only appends it to litigantsCardsContainer;
        // clearing that container first is left to the caller.
        VBox emptyCard = new VBox(10);
        emptyCard.setAlignment(Pos.CENTER);
        emptyCard.setStyle("-fx-background-color: #f8f9fa; -fx-padding: 20; -fx-background-radius: 8; " +
                          "-fx-border-color: #dee2e6; -fx-border-width: 1; -fx-border-radius: 8;");

        Label emptyIcon = new Label("\ud83d\udc65");
        emptyIcon.setStyle("-fx-font-size: 24px; -fx-opacity: 0.5;");

        Label emptyText = new Label("\u0644\u0627 \u064a\u0648\u062c\u062f \u062e\u0635\u0648\u0645");
        emptyText.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        emptyCard.getChildren().addAll(emptyIcon, emptyText);
        // There is no null guard here, unlike the refresh methods, so litigantsCardsContainer must
        // already be injected from FXML.
        litigantsCardsContainer.getChildren().add(emptyCard);
    }
    
    private void setupTabPane() {
        // The null check lets this run when the loaded FXML has no tab pane.
        if (mainTabPane != null) {
            // The first tab is selected before the listener is attached, so this initial selection
            // does not reach onTabChanged.
            mainTabPane.getSelectionModel().selectFirst();
            mainTabPane.getSelectionModel().selectedIndexProperty().addListener((obs, oldVal, newVal) -> {
                onTabChanged(obs, oldVal, newVal);
            });
        }
    }
    
    private void logTabChange(int index) {
        // The message is built by string concatenation, so it is assembled even when info logging
        // is off.
        logger.info("Tab changed to index: " + index);
    }
    
    @FXML
    private void openPoliceReportDialog() {
        // A null report and -1 are passed in place of an existing report and its list position.
        // The cast makes the type of the null argument explicit.
        showPoliceReportDialog(null, -1);
    }
    
    /**
     * Show the details of a police report in an information dialog
     */
    private void showPoliceReportDetails(PoliceReport report) {
        // Each optional field falls back to placeholder text, so the dialog never prints "null". A
        // null report itself would fail at getReportNumber in the header line.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("\u062a\u0641\u0627\u0635\u064a\u0644 \u0645\u062d\u0636\u0631 \u0627\u0644\u0634\u0631\u0637\u0629");
        alert.setHeaderText("\u0645\u062d\u0636\u0631 \u0631\u0642\u0645: " + report.getReportNumber());

        StringBuilder details = new StringBuilder();
        // The date is formatted with the shared Formats.DATE_FORMAT so it matches the dates shown
        // on the procedure cards.
        details.append("\u0627\u0644\u062a\u0627\u0631\u064a\u062e: ")
               .append(report.getReportDate() != null ? report.getReportDate().format(Formats.DATE_FORMAT)
                       : "\u063a\u064a\u0631 \u0645\u062d\u062f\u062f").append("\n\n");
        details.append("\u0642\u0633\u0645 \u0627\u0644\u0634\u0631\u0637\u0629: ")
               .append(report.getPoliceStation() != null ? report.getPoliceStation() : "\u063a\u064a\u0631 \u0645\u062d\u062f\u062f").append("\n\n");
        details.append("\u0627\u0644\u0636\u0627\u0628\u0637 \u0627\u0644\u0645\u0633\u0624\u0648\u0644: ")
               .append(report.getOfficerName() != null ? report.getOfficerName() : "\u063a\u064a\u0631 \u0645\u062d\u062f\u062f").append("\n\n");
        details.append("\u0645\u0644\u062e\u0635 \u0627\u0644\u0648\u0627\u0642\u0639\u0629:\n")
               .append(report.getIncidentDescription() != null ? report.getIncidentDescription() : "\u0644\u0627 \u064a\u0648\u062c\u062f \u0645\u0644\u062e\u0635");

        alert.setContentText(details.toString());
        alert.getDialogPane().setStyle("-fx-font-family: 'Segoe UI'; -fx-font-size: 13px; -fx-background-color: #f8f9fa; " +
                                       "-fx-border-color: #1565c0; -fx-border-width: 2px; -fx-border-radius: 10px;");
        alert.getDialogPane().setPrefWidth(500);
        alert.getDialogPane().setPrefHeight(400);
        // showAndWait blocks until the user closes the dialog.
        alert.showAndWait();
    }
    
    /**
     * Refresh police reports list as a two-column grid of FXML cards
     */
    private void refreshPoliceReports() {
        // Returns quietly if the FXML did not supply this container, so the method is safe to call
        // before injection.
        if (policeReportsListContainer == null) return;

        // Clearing first keeps repeated refreshes from stacking duplicate headers and grids.
        policeReportsListContainer.getChildren().clear();

        // The badge count comes from the list size, so an empty list still gets a header showing 0
        // and nothing else.
        HBox sectionHeader = createSectionHeader("\u0645\u062d\u0627\u0636\u0631 \u0627\u0644\u0634\u0631\u0637\u0629 \u0627\u0644\u0645\u0636\u0627\u0641\u0629", policeReports.size());
        policeReportsListContainer.getChildren().add(sectionHeader);

        if (policeReports.isEmpty()) {
            return;
        }

        GridPane reportsGrid = new GridPane();
        reportsGrid.setHgap(15);
        reportsGrid.setVgap(15);
        reportsGrid.getStyleClass().add("reports-grid");

        // Two equal 50% columns keep the cards the same width whatever their content.
        ColumnConstraints leftColumn = new ColumnConstraints();
        leftColumn.setPercentWidth(50);
        leftColumn.setHgrow(Priority.ALWAYS);
        ColumnConstraints rightColumn = new ColumnConstraints();
        rightColumn.setPercentWidth(50);
        rightColumn.setHgrow(Priority.ALWAYS);
        reportsGrid.getColumnConstraints().addAll(leftColumn, rightColumn);

        for (int i = 0; i < policeReports.size(); i++) {
            try {
                // A new loader is created for every card because an FXMLLoader instance loads only
                // one hierarchy.
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/police-report-card.fxml"));
                Node reportCard = loader.load();
                PoliceReportCardController controller = loader.getController();

                // The card receives its list position i, and its callbacks report that index back
                // to the listener below.
                controller.setReport(policeReports.get(i), i);

                final int reportIndex = i;
                controller.setListener(new PoliceReportCardController.ReportActions() {
                    @Override
                    public void edit(PoliceReport report, int index) {
                        showPoliceReportDialog(report, index);
                    }

                    @Override
                    public void delete(int index) {
                        // Removal by index is followed by a full refresh, so the remaining cards
                        // are rebuilt with new indices. For example, deleting index 1 of three
                        // reports moves the old index 2 to index 1.
                        policeReports.remove(index);
                        refreshPoliceReports();
                        showToast("\u062a\u0645 \u062d\u0630\u0641 \u0645\u062d\u0636\u0631 \u0627\u0644\u0634\u0631\u0637\u0629 \u0628\u0646\u062c\u0627\u062d", "#dc3545");
                    }

                    @Override
                    public void viewDetails(PoliceReport report) {
                        showPoliceReportDetails(report);
                    }
                });

                // Two cards per row
                reportsGrid.add(reportCard, i % 2, i / 2);
                // The entrance animation starts right after the card is placed in the grid.
                controller.playEntranceAnimation();
            } catch (Exception e) {
                // The catch covers a single card, so one failed load does not stop the rest of the
                // loop.
                logger.error("Failed to create police report card for index " + i, e);
                // Fallback to simple card if FXML loading fails
                Node fallbackCard = createPoliceReportCard(policeReports.get(i), i);
                // The fallback goes into the same cell the FXML card would have taken. For
                // example, i = 5 gives column 5 % 2 = 1 and row 5 / 2 = 2.
                reportsGrid.add(fallbackCard, i % 2, i / 2);
            }
        }

        // The grid is added after the header, so it appears below it.
        policeReportsListContainer.getChildren().add(reportsGrid);
    }
    
    // Keyboard shortcuts
    private void bindSceneKeyHandler() {
        // getScene is null until the button is attached to a scene, so in that case the handler
        // is installed once a scene appears. setOnKeyPressed replaces any key handler the scene
        // already has.
        Scene scene = saveButton.getScene();
        if (scene != null) {
            scene.setOnKeyPressed(this::handleKeyShortcut);
        } else {
            saveButton.sceneProperty().addListener((obs, oldScene, newScene) -> {
                if (newScene != null) {
                    newScene.setOnKeyPressed(this::handleKeyShortcut);
                }
            });
        }
    }
    
    /**
     * Create enhanced section header with modern styling
     */
    private HBox createSectionHeader(String title, int count) {
        // The header lays out a circular count badge, the title, and a gradient line. CENTER_RIGHT
        // alignment anchors them to the right edge.
        HBox header = new HBox(15);
        header.setAlignment(Pos.CENTER_RIGHT);
        header.setPadding(new Insets(10, 0, 20, 0));
        header.getStyleClass().add("enhanced-section-header");

        // Create icon with count badge
        javafx.scene.layout.StackPane iconContainer = new javafx.scene.layout.StackPane();
        // The circle and the count label share a StackPane, so the number is drawn centred on top
        // of the circle.
        javafx.scene.shape.Circle iconCircle = new javafx.scene.shape.Circle(18);
        iconCircle.setFill(javafx.scene.paint.Color.web("#667eea"));
        iconCircle.setEffect(new javafx.scene.effect.DropShadow(javafx.scene.effect.BlurType.GAUSSIAN,
            javafx.scene.paint.Color.web("#667eea", 0.3), 8, 0, 0, 2));

        Label countLabel = new Label(String.valueOf(count));
        countLabel.setStyle("-fx-text-fill: white; -fx-font-weight: bold; -fx-font-size: 14px;");

        iconContainer.getChildren().addAll(iconCircle, countLabel);

        Label headerLabel = new Label(title);
        headerLabel.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");

        Region decorativeLine = new Region();
        decorativeLine.setStyle("-fx-background-color: linear-gradient(to right, #667eea, #764ba2); -fx-pref-height: 3px;");
        // Giving the line ALWAYS growth makes it take all the leftover width in the header.
        HBox.setHgrow(decorativeLine, Priority.ALWAYS);

        // Hover effects
        header.setOnMouseEntered(e -> enlargeStack(iconContainer, e));

        // Both hover handlers receive the badge container, so the hover reaction applies to the
        // badge rather than the whole header.
        header.setOnMouseExited(e -> resetStackScale(iconContainer, e));

        header.getChildren().addAll(iconContainer, headerLabel, decorativeLine);
        return header;
    }
    
    /**
     * Create enhanced empty state card with modern styling
     */
    private VBox createEmptyStateCard(String title, String subtitle) {
        // Builds the card shown when the sessions or procedures list is empty, with the given
        // title and subtitle under an animated icon.
        VBox emptyCard = new VBox(15);
        emptyCard.setAlignment(Pos.CENTER);
        emptyCard.setPadding(new Insets(40));
        emptyCard.getStyleClass().add("empty-state-card-enhanced");

        // Enhanced styling
        emptyCard.setStyle("-fx-background-color: linear-gradient(to bottom, #f8f9fa, #ffffff); " +
                          "-fx-border-color: #e9ecef; -fx-border-width: 2; -fx-border-style: dashed; " +
                          "-fx-border-radius: 15; -fx-background-radius: 15;");

        Label emptyIcon = new Label("\ud83d\udccb");
        emptyIcon.setStyle("-fx-font-size: 48px; -fx-opacity: 0.6;");

        // Add floating animation to icon
        javafx.animation.Timeline floatAnimation = new javafx.animation.Timeline(
            new javafx.animation.KeyFrame(javafx.util.Duration.ZERO,
                new javafx.animation.KeyValue(emptyIcon.translateYProperty(), 0)),
            new javafx.animation.KeyFrame(javafx.util.Duration.seconds(2),
                new javafx.animation.KeyValue(emptyIcon.translateYProperty(), -10)),
            new javafx.animation.KeyFrame(javafx.util.Duration.seconds(4),
                new javafx.animation.KeyValue(emptyIcon.translateYProperty(), 0))
        );
        // One cycle lasts 4 seconds: the icon rises 10 px over 2 s and returns over the next 2 s,
        // repeating with no end.
        floatAnimation.setCycleCount(javafx.animation.Timeline.INDEFINITE);
        // The animation starts as soon as the card is built, before it is added to any scene.
        floatAnimation.play();

        Label emptyTitle = new Label(title);
        emptyTitle.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: #6c757d;");

        Label emptySubtitle = new Label(subtitle);
        emptySubtitle.setStyle("-fx-font-size: 14px; -fx-text-fill: #adb5bd; -fx-text-alignment: center;");
        emptySubtitle.setWrapText(true);
        // Capping the width at 300 makes long subtitles wrap onto several centred lines instead of
        // widening the card.
        emptySubtitle.setMaxWidth(300);

        emptyCard.getChildren().addAll(emptyIcon, emptyTitle, emptySubtitle);

        // Hover effects for empty card
        emptyCard.setOnMouseEntered(e -> applyCardGradient(emptyCard, e));

        emptyCard.setOnMouseExited(e -> revertCardGradient(emptyCard, e));

        return emptyCard;
    }
    
    /**
     * Refresh administrative tasks list with enhanced FXML UI
     */
    private void refreshAdminTasks() {
        // Follows the same pattern as refreshPoliceReports, but stacks the cards in one column.
        if (adminTasksListContainer == null) return;

        // The container is cleared so repeated calls rebuild rather than append.
        adminTasksListContainer.getChildren().clear();

        // Enhanced section header
        HBox sectionHeader = createSectionHeader("\u0627\u0644\u0645\u0647\u0627\u0645 \u0627\u0644\u0625\u062f\u0627\u0631\u064a\u0629", adminTasks.size());
        adminTasksListContainer.getChildren().add(sectionHeader);

        if (adminTasks.isEmpty()) {
            return; // Section header already shows the empty state
        }

        // Create container for task cards
        VBox tasksContainer = new VBox(15);
        // The style class is assumed to be defined in the view's stylesheet.
        tasksContainer.getStyleClass().add("admin-tasks-container");

        for (int i = 0; i < adminTasks.size(); i++) {
            try {
                // Load the FXML card for each task
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/admin-task-card.fxml"));
                // A fresh loader is used per task, for the same one-load-per-loader reason as the
                // police report cards.
                Node taskCard = loader.load();
                AdminTaskCardController controller = loader.getController();
                
                // Set task data
                controller.setTaskData(adminTasks.get(i), i);
                
                // Set action listener
                final int taskIndex = i;
                controller.setActionListener(new AdminTaskCardController.TaskActionListener() {
                    @Override
                    public void onEdit(AdministrativeTask task, int index) {
                        showAdministrativeTaskDialog(task, index);
                    }
                    
                    @Override
                    public void onDelete(int index) {
                        // Removing by position and then refreshing renumbers the cards that
                        // remain, as with police reports.
                        adminTasks.remove(index);
                        refreshAdminTasks();
                        showToast("\u062a\u0645 \u062d\u0630\u0641 \u0627\u0644\u0645\u0647\u0645\u0629 \u0627\u0644\u0625\u062f\u0627\u0631\u064a\u0629 \u0628\u0646\u062c\u0627\u062d", "#dc3545");
                    }
                    
                    @Override
                    public void onMarkComplete(AdministrativeTask task, int index) {
                        // This writes the same task object back at its index, which makes
                        // adminTasks fire a change notification. The tab is not redrawn here.
                        adminTasks.set(index, task);
                        showToast("\u062a\u0645 \u062a\u062d\u062f\u064a\u062f \u0627\u0644\u0645\u0647\u0645\u0629 \u0643\u0645\u0643\u062a\u0645\u0644\u0629", "#28a745");
                    }
                    
                    @Override
                    public void onStatusChanged(AdministrativeTask task, int index, String newStatus) {
                        // The status is stored on the task before the list slot is replaced, so
                        // listeners on adminTasks see the updated value.
                        task.setStatus(newStatus);
                        adminTasks.set(index, task);
                        showToast("\u062a\u0645 \u062a\u062d\u062f\u064a\u062b \u062d\u0627\u0644\u0629 \u0627\u0644\u0645\u0647\u0645\u0629", "#17a2b8");
                    }
                });
                
                // Add to container
                tasksContainer.getChildren().add(taskCard);
                
                // Animate entrance with delay
                javafx.application.Platform.runLater(() -> {
                    try {
                        Thread.sleep(200); // Small delay between animations
                        controller.playEntranceAnimation();
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag that catching InterruptedException clears.
                        Thread.currentThread().interrupt();
                    }
                });
                
            } catch (Exception e) {
                // If the FXML card fails to load, the failure is logged and a card built in code
                // takes its slot.
                logger.error("Failed to create admin task card for index " + i, e);
                // Fallback to simple card if FXML loading fails
                Node fallbackCard = createAdminTaskCard(adminTasks.get(i), i);
                tasksContainer.getChildren().add(fallbackCard);
            }
        }

        adminTasksListContainer.getChildren().add(tasksContainer);
    }
    
    /**
     * Create admin task card
     */
    private Node createAdminTaskCard(AdministrativeTask task, int index) {
        // Builds the card used when the FXML task card cannot be loaded. It borrows the session
        // card style class.
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced"); // Reuse session card style

        // Task info
        VBox infoSection = new VBox(8);
        infoSection.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(infoSection, Priority.ALWAYS);

        Label titleLabel = new Label(task.getTitle());
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        // Builds the info line from its parts: priority, or placeholder text when it is null, then
        // the due date only if set, then the status only if non-empty. For example, a task with a
        // priority, no due date and status "S" shows the priority segment, then " | " and the
        // status segment.
        String taskInfo = "\u0627\u0644\u0623\u0648\u0644\u0648\u064a\u0629: " + (task.getPriority() != null ? task.getPriority() : "\u063a\u064a\u0631 \u0645\u062d\u062f\u062f");
        if (task.getDueDate() != null) {
            taskInfo += " | \u062a\u0633\u062a\u062d\u0642 \u0641\u064a: " + task.getDueDate().toString();
        }
        if (task.getStatus() != null && !task.getStatus().isEmpty()) {
            taskInfo += " | \u0627\u0644\u062d\u0627\u0644\u0629: " + task.getStatus();
        }

        Label infoLabel = new Label(taskInfo);
        infoLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        infoSection.getChildren().addAll(titleLabel, infoLabel);

        // Action buttons
        HBox actions = new HBox(8);
        
        Button editBtn = createActionButton("\u062a\u0639\u062f\u064a\u0644", "#17a2b8", "\u270f\ufe0f");
        // Both handlers capture the task and index as they were when the card was built.
        editBtn.setOnAction(e -> onAdminTaskEdit(task, index, e));
        
        Button deleteBtn = createActionButton("\u062d\u0630\u0641", "#dc3545", "\ud83d\uddd1\ufe0f");
        deleteBtn.setOnAction(e -> onAdminTaskDelete(task, index, e));

        actions.getChildren().addAll(editBtn, deleteBtn);
        card.getChildren().addAll(infoSection, actions);

        return card;
    }
    
    /**
     * Refresh sessions list
     */
    private void refreshSessions() {
        // Unlike police reports and tasks, an empty sessions list shows an empty-state card and no
        // count header.
        if (sessionsListContainer == null) return;

        sessionsListContainer.getChildren().clear();

        if (sessions.isEmpty()) {
            VBox emptyCard = createEmptyStateCard("\u0644\u0627 \u062a\u0648\u062c\u062f \u062c\u0644\u0633\u0627\u062a \u0645\u0636\u0627\u0641\u0629", "\u0627\u0636\u063a\u0637 \u0639\u0644\u0649 \u0632\u0631 \u0625\u0636\u0627\u0641\u0629 \u062c\u0644\u0633\u0629 \u0644\u0625\u0636\u0627\u0641\u0629 \u062c\u0644\u0633\u0629 \u062c\u062f\u064a\u062f\u0629");
            sessionsListContainer.getChildren().add(emptyCard);
            return;
        }

        // The count row is added only when at least one session exists.
        HBox countHeader = createCountRow("\u0627\u0644\u062c\u0644\u0633\u0627\u062a \u0627\u0644\u0645\u0636\u0627\u0641\u0629", sessions.size());
        sessionsListContainer.getChildren().add(countHeader);

        for (int i = 0; i < sessions.size(); i++) {
            HBox sessionCard = createSessionCard(sessions.get(i), i);
            // Each card fades in over 300 ms. All fades start in the same pass, so the cards
            // appear together rather than one after another.
            FadeTransition ft = new FadeTransition(Duration.millis(300), sessionCard);
            ft.setFromValue(0.0);
            ft.setToValue(1.0);
            ft.play();
            sessionsListContainer.getChildren().add(sessionCard);
        }
    }
    
    /**
     * Refresh execution procedures list
     */
    private void refreshExecutionProcedures() {
        // Uses the same empty-state, count-row and fade pattern as refreshSessions, applied to
        // executionProcedures.
        if (executionProceduresListContainer == null) return;

        executionProceduresListContainer.getChildren().clear();

        if (executionProcedures.isEmpty()) {
            VBox emptyCard = createEmptyStateCard("\u0644\u0627 \u062a\u0648\u062c\u062f \u0637\u0644\u0628\u0627\u062a \u062a\u0646\u0641\u064a\u0630 \u0645\u0636\u0627\u0641\u0629", "\u0627\u0636\u063a\u0637 \u0639\u0644\u0649 \u0632\u0631 \u0625\u0636\u0627\u0641\u0629 \u0637\u0644\u0628 \u062a\u0646\u0641\u064a\u0630 \u0644\u0625\u0636\u0627\u0641\u0629 \u0637\u0644\u0628 \u062c\u062f\u064a\u062f");
            executionProceduresListContainer.getChildren().add(emptyCard);
            return;
        }

        HBox countHeader = createCountRow("\u0637\u0644\u0628\u0627\u062a \u0627\u0644\u062a\u0646\u0641\u064a\u0630 \u0627\u0644\u0645\u0636\u0627\u0641\u0629", executionProcedures.size());
        executionProceduresListContainer.getChildren().add(countHeader);

        for (int i = 0; i < executionProcedures.size(); i++) {
            VBox procedureCard = createExecutionProcedureCard(executionProcedures.get(i), i);
            // The fade is started before the card joins the container, so the card begins fully
            // transparent.
            FadeTransition ft = new FadeTransition(Duration.millis(300), procedureCard);
            ft.setFromValue(0.0);
            ft.setToValue(1.0);
            ft.play();
            executionProceduresListContainer.getChildren().add(procedureCard);
        }
    }

    /**
     * Create a card view for an execution procedure
     */
    private VBox createExecutionProcedureCard(ExecutionProcedure procedure, int index) {
        // Builds the card in two parts: a top row with the label, status badge and buttons, then a
        // grid holding only the detail fields that are set.
        VBox card = new VBox(12);
        card.getStyleClass().add("procedure-card-enhanced");
        card.setPadding(new Insets(15));

        // First row: type, status and actions
        HBox row1 = new HBox(15);
        row1.setAlignment(Pos.CENTER_RIGHT);
        // Fixing left-to-right orientation makes children appear in the order they were added,
        // whatever orientation they would otherwise inherit.
        row1.setNodeOrientation(javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);

        // Container for icon and type label
        HBox typeContainer = new HBox(8);
        typeContainer.setAlignment(Pos.CENTER_RIGHT);
        typeContainer.setNodeOrientation(javafx.geometry.NodeOrientation.LEFT_TO_RIGHT);

        Label iconLabel = new Label("\ud83d\udcdd");

        // getProcedureType supplies the label text, with placeholder text when it is null.
        Label typeLabel = new Label(procedure.getProcedureType() != null ? procedure.getProcedureType() : "\u063a\u064a\u0631 \u0645\u062d\u062f\u062f");
        typeLabel.getStyleClass().add("procedure-type-label");
        typeLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 15px;");

        // Adding typeLabel before iconLabel puts the icon to the right of the text under the fixed
        // left-to-right orientation.
        typeContainer.getChildren().addAll(typeLabel, iconLabel);

        // Add spacer
        Region spacer = new Region();
        // The growing spacer pushes the status badge and buttons to the far right of the row.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Status badge
        Label statusBadge = createStatusBadge(procedure.getStatus());

        // Actions for row1
        HBox row1Actions = new HBox(8);
        Button editBtn = createHoverButton("\u062a\u0639\u062f\u064a\u0644", "#2196F3", "\u270f\ufe0f");
        // The handlers capture the index this card was built with, which stays valid until the
        // list next changes and is redrawn.
        editBtn.setOnAction(e -> onExecutionProcedureEdit(index, e));
        Button deleteBtn = createHoverButton("\u062d\u0630\u0641", "#f44336", "\ud83d\uddd1\ufe0f");
        deleteBtn.setOnAction(e -> onExecutionProcedureDelete(index, e));
        row1Actions.getChildren().addAll(editBtn, deleteBtn);

        row1.getChildren().addAll(typeContainer, spacer, statusBadge, row1Actions);

        // Separator
        javafx.scene.control.Separator separator = new javafx.scene.control.Separator();
        separator.setStyle("-fx-background-color: #e0e0e0;");

        // Details section - using GridPane for better alignment
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(20);
        detailsGrid.setVgap(10);
        // row advances only when a detail is added, so present fields pack upward with no empty
        // rows. For example, with no request date but a submission method and a decision date, the
        // method goes in row 0 and the decision date in row 1.
        int row = 0;

        if (procedure.getRequestDate() != null) {
            addDetailRow(detailsGrid, row++, "\u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0637\u0644\u0628:", procedure.getRequestDate().format(Formats.DATE_FORMAT), "\ud83d\udcc5");
        }

        // A submission method that is only whitespace is treated as absent and gets no row.
        if (procedure.getSubmissionMethod() != null && !procedure.getSubmissionMethod().trim().isEmpty()) {
            addDetailRow(detailsGrid, row++, "\u0637\u0631\u064a\u0642\u0629 \u0627\u0644\u062a\u0642\u062f\u064a\u0645:", procedure.getSubmissionMethod(), "\ud83d\udce4");
        }

        if (procedure.getDecisionDate() != null) {
            addDetailRow(detailsGrid, row++, "\u062a\u0627\u0631\u064a\u062e \u0627\u0644\u0642\u0631\u0627\u0631:", procedure.getDecisionDate().format(Formats.DATE_FORMAT), "\u2696\ufe0f");
        }

        // Result summary spans both columns
        if (procedure.getResultSummary() != null && !procedure.getResultSummary().trim().isEmpty()) {
            // Built only when getResultSummary is non-blank. Its text wraps at 400 px.
            VBox resultBox = new VBox(5);
            Label resultHeader = new Label("\u0645\u0644\u062e\u0635 \u0627\u0644\u0646\u062a\u064a\u062c\u0629:");
            resultHeader.getStyleClass().add("detail-label");
            Label resultLabel = new Label(procedure.getResultSummary());
            resultLabel.getStyleClass().add("detail-value");
            resultLabel.setWrapText(true);
            resultLabel.setMaxWidth(400);
            resultBox.getChildren().addAll(resultHeader, resultLabel);
            // This box spans both grid columns and one row, and sits below whatever detail rows
            // were added.
            detailsGrid.add(resultBox, 0, row++, 2, 1);
        }

        card.getChildren().addAll(row1, separator, detailsGrid);

        // Hover effects
        card.setOnMouseEntered(e -> enlargeCard(card, e));
        card.setOnMouseExited(e -> resetCardScale(card, e));

        return card;
    }

    /*
     * Collects the details of a new lawsuit from a JavaFX form and saves it together with child
     * records the user added before saving. handleSave checks the form on the UI thread, then runs
     * saveLawsuit in a BackgroundTask. saveLawsuit fills the shared LawsuitBuilder held by
     * SessionManager, validates it and saves it. saveChildRecords then writes the sessions, police
     * reports, execution procedures, administrative tasks, investigations and experts held in memory
     * under the new lawsuit id. Helpers build count rows, hover buttons, status badges, detail rows,
     * delete confirmations and toasts, and load the case-type list from the settings and the catalog.
     */

    
    /**
     * إنشاء صف لإظهار العدد مع العنوان (العدد على اليمين)
     */
    private javafx.scene.layout.HBox createCountRow(String labelText, int count) {
        // Children are added count first, then title, under LEFT_TO_RIGHT orientation, so the
        // count badge sits left of the title and the pair is pushed to the right edge; the 10px
        // bottom padding separates the row from what follows.
        javafx.scene.layout.HBox box = new javafx.scene.layout.HBox(10);
        box.setAlignment(Pos.CENTER_RIGHT);
        box.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        box.setPadding(new Insets(0, 0, 10, 0));

        Label titleLabel = new Label(labelText);
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #333;");

        Label countLabel = new Label(String.valueOf(count));
        countLabel.setStyle("-fx-background-color: #2196F3; -fx-text-fill: white; -fx-padding: 2 8; -fx-background-radius: 12; -fx-font-size: 12px;");

        box.getChildren().addAll(countLabel, titleLabel);
        return box;
    }
    
    /**
     * إنشاء زر مع تأثيرات hover
     */
    private Button createHoverButton(String text, String backgroundColor, String icon) {
        // The icon comes before the text with one space between them; the style string is built
        // once, and the hover handlers get the button so they can change that same button.
        Button button = new Button(icon + " " + text);
        button.setStyle(String.format(
            "-fx-background-color: %s; -fx-text-fill: white; -fx-font-size: 12px; -fx-padding: 6 12; -fx-background-radius: 5; -fx-cursor: hand;",
            backgroundColor
        ));

        // تأثيرات hover
        button.setOnMouseEntered(e -> addHoverOpacity(button, e));
        button.setOnMouseExited(e -> removeHoverOpacity(button, e));

        return button;
    }
    
    /**
     * إنشاء شارة حالة ملونة
     */
    private Label createStatusBadge(String status) {
        // A null status shows the fallback text with the default grey; a non-null status that
        // matches none of the six known strings also keeps the grey, because only exact equals()
        // matches change the color.
        Label badge = new Label(status != null ? status : "غير محدد");
        String color = "#6c757d"; // default

        if (status != null) {
            if ("قيد الدراسة".equals(status)) {
                color = "#ffc107";
            } else if ("تم التقديم".equals(status)) {
                color = "#17a2b8";
            } else if ("قيد التنفيذ".equals(status)) {
                color = "#007bff";
            } else if ("تم التنفيذ".equals(status)) {
                color = "#28a745";
            } else if ("مرفوض".equals(status)) {
                color = "#dc3545";
            } else if ("معلق".equals(status)) {
                color = "#6c757d";
            }
        }

        badge.setStyle(String.format(
            "-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 4 10; -fx-background-radius: 15; -fx-font-size: 11px; -fx-font-weight: bold;",
            color
        ));

        return badge;
    }
    
    /**
     * إضافة صف للتفاصيل
     */
    private void addDetailRow(GridPane grid, int row, String label, String value, String icon) {
        // Column 0 holds the key and icon and column 1 the value, so callers must pass a new row
        // index for each call or rows will overlap in the grid.
        javafx.scene.layout.HBox leftBox = new javafx.scene.layout.HBox(5);
        leftBox.setAlignment(Pos.CENTER_RIGHT);
        leftBox.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        
        Label iconLabel = new Label(icon);

        Label keyLabel = new Label(label);
        keyLabel.getStyleClass().add("detail-label");
        keyLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: #666;");

        leftBox.getChildren().addAll(keyLabel, iconLabel);

        Label valLabel = new Label(value);
        valLabel.getStyleClass().add("detail-value");
        valLabel.setStyle("-fx-text-fill: #333;");

        grid.add(leftBox, 0, row);
        grid.add(valLabel, 1, row);
    }

    /**
     * حوار تأكيد حذف
     */
    private void confirmDelete(String title, String message, Runnable action) {
        // The custom delete and cancel buttons replace the default OK and Cancel; action runs only
        // when the delete button is chosen, so cancelling or closing the dialog does nothing.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);

        ButtonType deleteButton = new ButtonType("حذف", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);

        alert.getButtonTypes().setAll(deleteButton, cancelButton);

        alert.showAndWait().ifPresent(response -> {
            if (response == deleteButton) {
                action.run();
            }
        });
    }
    
    /**
     * حذف طلب تنفيذ
     */
    private void deleteExecutionProcedure(int index) {
        // An index outside 0 to size-1 is ignored without any message; a valid one is removed,
        // then the list view is refreshed and a green toast is shown.
        if (index >= 0 && index < executionProcedures.size()) {
            executionProcedures.remove(index);
            refreshExecutionProcedures();
            showInlineToast("تم حذف طلب التنفيذ بنجاح", "#28a745");
        }
    }

    
    /**
     * إظهار إشعار مؤقت
     */
    private void showInlineToast(String message, String color) {
        // The toast appears only when saveButton is in a scene whose root, found by
        // ScreenFitter.getOriginalRoot, is a Pane; otherwise nothing is shown and no error is raised.
        Label toast = new Label(message);
        toast.setStyle(String.format(
            "-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 10 20; -fx-background-radius: 5; -fx-font-size: 14px;",
            color
        ));

        if (saveButton.getScene() != null && ScreenFitter.getOriginalRoot(saveButton.getScene()) instanceof Pane parent) {
            toast.setTranslateY(-50);
            parent.getChildren().add(toast);

            // Timeline: slide from y=-50 to y=20 in 300 ms, hold 2 s, fade from 1 to 0 in 300 ms,
            // so the toast is gone about 2.6 s later, when onFinished takes it out of the parent.
            javafx.animation.TranslateTransition slideDown = new javafx.animation.TranslateTransition(Duration.millis(300), toast);
            slideDown.setFromY(-50);
            slideDown.setToY(20);

            javafx.animation.PauseTransition pause = new javafx.animation.PauseTransition(Duration.seconds(2));

            javafx.animation.FadeTransition fadeOut = new javafx.animation.FadeTransition(Duration.millis(300), toast);
            fadeOut.setFromValue(1);
            fadeOut.setToValue(0);

            javafx.animation.SequentialTransition sequence = new javafx.animation.SequentialTransition(slideDown, pause, fadeOut);
            sequence.setOnFinished(e -> parent.getChildren().remove(toast));
            sequence.play();
        }
    }


     /**
      * Each icon is loaded on its own, so a missing expand.png does not stop collapse.png from
      * loading; the initial image is set only when the expand icon exists, and any exception
      * leaves both icons null.
      */
     private void loadToggleIcons() {
        try {
            // تحميل الأيقونات من مجلد icons
            java.io.InputStream expandStream = getClass().getResourceAsStream("/com/example/demo/icons/expand.png");
            if (expandStream != null) {
                expandIcon = new Image(expandStream);
                expandStream.close();
            } else {
                expandIcon = null;
            }
            
            java.io.InputStream collapseStream = getClass().getResourceAsStream("/com/example/demo/icons/collapse.png");
            if (collapseStream != null) {
                collapseIcon = new Image(collapseStream);
                collapseStream.close();
            } else {
                collapseIcon = null;
            }
            
            // تعيين الأيقونة الأولية
            if (expandIcon != null) {
                sessionToggleIcon.setImage(expandIcon);
            }
            
        } catch (Exception e) {
            logger.error("Error loading toggle icons: " + e.getMessage());
            expandIcon = null;
            collapseIcon = null;
        }
    }

    // ================ الطرق العامة ================
    
    public void setClient(Client client) {
        // Stores the client and then refreshes whatever displays depend on it, so call this after
        // the form's fields are ready.
        this.client = client;
        updateClientDisplays();
    }

    public void setLawsuits(List<Litigant> lawsuits) {
        // Takes a copy of the given list, not a reference to it, and null becomes an empty list;
        // these litigants are used only when saveLawsuit has to start a new builder.
        this.litigants = lawsuits != null ? FXCollections.observableArrayList(lawsuits) : FXCollections.observableArrayList();
    }
    
    // ================ تحديث القائمة المنسدلة ================
    
     private void refreshCaseTypes() {
        // Delegates to refreshCaseTypeField; the context menu's refresh item is the way users
        // trigger a reload.
        refreshCaseTypeField();
    }
    
    /**
     * تحديث قائمة أنواع القضايا
     */
    private void refreshCaseTypeField() {
        logger.info("[AddLawsuit] === Starting refreshCaseTypeField ===");
        
        // الحصول على الدولة من الإعدادات
        String country = SettingsStore.getCurrency();

        logger.info("[AddLawsuit] Selected country: " + country);

        // عرض الأنواع المخصصة المسجلة في الإعدادات
        List<String> customs = SettingsStore.getCustomCaseTypes();
        // customs and defaults are only logged; the ComboBox is filled from the merged list alone.
        logger.info("[AddLawsuit] Custom case types from AppSettings: " + customs.size() + " - " + customs);
        
        // عرض الأنواع الافتراضية حسب الدولة
        List<String> defaults = CaseTypeCatalog.getCaseTypesByCountry(country);
        logger.info("[AddLawsuit] Default case types: " + defaults.size() + " - " + defaults);
        
        // عرض الأنواع المدمجة
        List<String> merged = CaseTypeCatalog.getCaseTypes(country);
        logger.info("[AddLawsuit] Combined case types: " + merged.size() + " - " + merged);

        if (caseTypeField != null) {
            // An empty or null merged list leaves the ComboBox's existing items as they are rather
            // than clearing them.
            if (merged != null && !merged.isEmpty()) {
                caseTypeField.getItems().clear();
                caseTypeField.getItems().addAll(merged);
                logger.info("[AddLawsuit] Successfully loaded " + merged.size() + " case types into ComboBox");
                logger.info("[AddLawsuit] ComboBox items after loading: " + caseTypeField.getItems());
            } else {
                logger.error("[AddLawsuit] No case types found for country: " + country);
            }
        } else {
            logger.error("[AddLawsuit] ERROR: caseTypeField is null!");
        }
        
        logger.info("[AddLawsuit] === Finished refreshCaseTypeField ===");
    }

    // ================ طرق إعداد الحقول ================
    
    private void setupCaseTypeField() {
       // معالج اختيار نوع القضية
       caseTypeField.setOnAction(e -> autoTransferCaseType((ActionEvent) (Object) e));
       customCaseTypeField.setPromptText("أدخل نوع القضية");
       caseTypeField.setPromptText("اختر من القائمة");

       // إضافة قائمة خيارات سريعة لتحديث الأنواع
       ContextMenu ctx = new ContextMenu();
       MenuItem refreshItem = new MenuItem("تحديث الأنواع");
       refreshItem.setOnAction(ev -> onRefreshRequested((ActionEvent) (Object) ev));

       ctx.getItems().add(refreshItem);
       caseTypeField.setContextMenu(ctx);
    }
    
    // ================ طرق الحفظ والتحقق ================
    
    @FXML
    private void handleSave() {
        // مسح الأنماط الخطأ
        clearErrorStyles();
        
        // التحقق من صحة البيانات
        List<String> errors = validateRequiredFields();
        // Missing fields stop the save before any background work starts, and all of them are
        // listed in one dialog.
        if (!errors.isEmpty()) {
            showErrorWithDetails("بيانات غير مكتملة", "يرجى ملء الحقول الإلزامية التالية:", 
                String.join("\n", errors));
            return;
        }

        // بدء عملية الحفظ
        setSaveInProgress(true);
        // The button stays disabled until onSuccess or onError runs, which blocks a second save
        // while one is in flight.
        if (saveButton != null) saveButton.setDisable(true);

        BackgroundTask.ofRunnable(() -> {
            try {
                saveLawsuit();
            } catch (Exception ex) {
                // Checked exceptions from saveLawsuit are wrapped here, so onError gets a
                // RuntimeException whose cause is the real failure.
                throw new RuntimeException(ex);
            }
        })
        .setName("حفظ بيانات القضية")
        .onSuccess(v -> {
            setSaveInProgress(false);
            if (saveButton != null) saveButton.setDisable(false);
            showSuccessDialog("نجح الحفظ", "تم حفظ بيانات القضية بنجاح.");
        })
        .onError(ex -> {
            setSaveInProgress(false);
            if (saveButton != null) saveButton.setDisable(false);
            
            // استخدام Throwable.getCause() لاستخراج الأصل
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            
            if (cause instanceof java.sql.SQLException) {
                showErrorWithDetails("خطأ في قاعدة البيانات", "فشل حفظ القضية", cause.getMessage());
            } else {
                showErrorWithDetails("خطأ في النظام", "فشل حفظ القضية", cause.getMessage());
            }
            logger.error("Failed to save lawsuit", cause);
        })
        .run();
    }
    
    private void saveLawsuit() throws Exception {
    // SessionManager holds one builder shared across screens; if one exists it is reused as is,
    // and the client and litigants below are not added again.
    SessionManager sessionManager = SessionManager.getInstance();
    LawsuitBuilder builder = sessionManager.getBuilder();
    
    if (builder == null) {
        // إذا لم يكن هناك بناء، ابدأ واحداً جديداً
        sessionManager.startSession();
        builder = sessionManager.getBuilder();
        if (client != null) {
            builder.withPlaintiff(client);
        }
        if (litigants != null) {
            for (Litigant l : litigants) {
                // Each litigant is added with an empty role string.
                builder.addLitigantWithRole(l, "");
            }
        }
    }
    
    if (lawsuit == null) {
        lawsuit = new Lawsuit();
    }

    // The form is copied onto the local lawsuit object, but after save that object is replaced by
    // the builder's own lawsuit.
    applyFormToLawsuit(lawsuit);

    // بناء الكيان عبر البناء
    String caseType = getTrimmedText(customCaseTypeField);
    // The case type is taken from the free-text field, not from the ComboBox selection.
    builder.setBasicDetails(caseType, getTrimmedText(caseSubjectField), getTrimmedText(courtNameField));
    
    Integer year = parseCaseYear();
    builder.withCaseNumber(getTrimmedText(caseNumberField), year);
    builder.withFilingDate(caseRegistrationDatePicker.getValue());
    builder.withCourtInfo(getTrimmedText(circuitNumberField), getTrimmedText(circuitNameField), getTrimmedText(judgeNameField));

    // التحقق
    ValidationResult vr = builder.validate();
    if (!vr.isValid()) {
        // This runs on the background thread, so the dialog is posted to the FX thread; the
        // exception that follows also sends control to handleSave's onError.
        Platform.runLater(() -> showErrorDialog("خطأ في البيانات", 
            "يرجى تصحيح الأخطاء التالية:\n" + String.join("\n", vr.getErrors())));
        throw new IllegalArgumentException("Validation failed: " + String.join(", ", vr.getErrors()));
    }
    
    // حفظ القضية النهائية
    int lawsuitId = builder.save();
    lawsuit = builder.getLawsuit();
    lawsuit.setId(lawsuitId);

    // حفظ الكيانات الفرعية المؤقتة
    saveChildRecords(lawsuitId);
    AppState.records = lawsuit;
    logger.info("Lawsuit saved successfully with ID: " + lawsuit.getId());
    
    // إلغاء الجلسة
    sessionManager.cancelSession();
}

    /**
     * العثور على معرف مرحلة التقاضي للقضية
     */
    private int findStageIdForLawsuit(int lawsuitId) {
        // Prefers the first stage that has a positive id and is not closed, then the first one
        // with a positive id; for stages [id 0, id 5 closed, id 7 open] it returns 7, and for [id
        // 5 closed] it returns 5. No stages or a SQLException both give 0.
        try {
            // البحث عن أول مرحلة تقاضي غير مغلقة للقضية
            List<LegalCase> stages = dao.getLitigationStagesByLawsuitId(lawsuitId);
            if (stages != null) {
                for (LegalCase stage : stages) {
                    if (stage != null && stage.getId() > 0 && !stage.isClosed()) {
                        return stage.getId();
                    }
                }
                // إذا لم توجد مرحلة نشطة، نأخذ أول مرحلة
                for (LegalCase stage : stages) {
                    if (stage != null && stage.getId() > 0) {
                        return stage.getId();
                    }
                }
            }
            return 0; // لا توجد مراحل تقاضي
        } catch (SQLException e) {
            logger.warn("تعذّر جلب درجات القضية {} لإصلاح درجة الجلسات", lawsuitId, e);
            return 0; // في حالة الخطأ
        }
    }

    /**
     * Copies a list on the FX thread, waiting for the copy when called from another thread.
     */
    private <T> List<T> snapshotOnFxThread(List<T> source) {
        if (Platform.isFxApplicationThread()) {
            return new ArrayList<>(source);
        }
        java.util.concurrent.FutureTask<List<T>> copy = new java.util.concurrent.FutureTask<>(() -> new ArrayList<>(source));
        Platform.runLater(copy);
        try {
            return copy.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (java.util.concurrent.ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        }
    }
    
    /**
     * Each child kind is saved in its own loop, and a record that fails does not stop the others
     * or undo the lawsuit, which is already saved.
     */
    private void saveChildRecords(int lawsuitId) {
        // Copies of the form lists, taken on the FX thread that owns them.
        List<JudicialSession> sessions = snapshotOnFxThread(this.sessions);
        List<PoliceReport> policeReports = snapshotOnFxThread(this.policeReports);
        List<ExecutionProcedure> executionProcedures = snapshotOnFxThread(this.executionProcedures);
        List<AdministrativeTask> adminTasks = snapshotOnFxThread(this.adminTasks);
        List<ProsecutionInvestigation> prosecutionInvestigations = snapshotOnFxThread(this.prosecutionInvestigations);
        List<Expert> experts = snapshotOnFxThread(this.experts);
        // حفظ الجلسات المؤقتة
        if (sessions != null && !sessions.isEmpty()) {
            // Only session failures are counted and reported to the user; failures of other kinds
            // are only logged.
            int failed = 0;
            // العثور على معرف مرحلة التقاضي (إن وُجدت)
            int defaultStageId = findStageIdForLawsuit(lawsuitId);
            
            for (JudicialSession session : sessions) {
                try {
                    // تحديث معرف القضية
                    session.setLawsuitId(lawsuitId);
                    // تعيين مرحلة التقاضي إذا لم تكن معينة
                    if (session.getStageId() <= 0 && defaultStageId > 0) {
                        session.setStageId(defaultStageId);
                    }
                    
                    // حفظ الجلسة
                    if (session.getId() > 0) {
                        dao.updateSession(session);
                    } else {
                        dao.addSession(session, lawsuitId);
                    }
                    
                    // حفظ المرفقات المؤقتة
                    if (!session.getDocuments().isEmpty() || !session.getRelatedDocuments().isEmpty()) {
                        // Documents go in with the session's id, lawsuit and stage, and are
                        // cleared after saving so a repeated save does not write them again.
                        AttachmentUtils.saveAttachments(
                            dao,
                            session.getDocuments(),
                            session.getRelatedDocuments(),
                            "SESSION",
                            session.getId(),
                            lawsuitId,
                            session.getStageId()
                        );
                        
                        session.getDocuments().clear();
                        session.getRelatedDocuments().clear();
                    }
                } catch (SQLException e) {
                    // A failed session adds one to the count and the loop continues with the next
                    // session.
                    failed++;
                    logger.error("Failed to save judicial session for lawsuit ID: {}", lawsuitId, e);

                }
            }
            if (failed > 0) {
                // Shown when the lawsuit was saved but some sessions were not; the details carry
                // the lawsuit id for looking up the log.
                showErrorWithDetails("تعذّر حفظ بعض الجلسات", "تم حفظ القضية لكن فشل حفظ " + failed + " من الجلسات. راجع السجل وأعد المحاولة.", "lawsuitId=" + lawsuitId);
            } else {
                logger.info("Saved {} judicial sessions for lawsuit ID: {}", sessions.size(), lawsuitId);
            }
        }
        
        // حفظ المحاضر المؤقتة
        if (policeReports != null && !policeReports.isEmpty()) {
            for (PoliceReport report : policeReports) {
                try {
                    // تحديث معرف القضية
                    report.setCaseId(lawsuitId);
                    
                    // حفظ المحضر
                    if (report.getId() > 0) {
                        dao.updatePoliceReport(report);
                    } else {
                        dao.addPoliceReport(report);
                    }
                    
                    // حفظ المرفقات المؤقتة
                    if (!report.getParties().isEmpty() || !report.getRelatedParties().isEmpty()) {
                        // For police reports, the parties lists are what get saved as attachments,
                        // along with the report number.
                        AttachmentUtils.saveAttachments(
                            dao,
                            report.getParties(),
                            report.getRelatedParties(),
                            "POLICE_REPORT",
                            report.getId(),
                            lawsuitId,
                            report.getStageId(),
                            report.getReportNumber()
                        );
                        
                        report.getParties().clear();
                        report.getRelatedParties().clear();
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save police report for lawsuit ID: {}", lawsuitId, e);
                    // استمر في حفظ البقية حتى لو فشل أحدها
                }
            }
            // The logged count is the list size, which includes any reports that failed.
            logger.info("Saved {} police reports for lawsuit ID: {}", policeReports.size(), lawsuitId);
        }
        
        // حفظ طلبات التنفيذ المؤقتة
        if (executionProcedures != null && !executionProcedures.isEmpty()) {
            for (ExecutionProcedure procedure : executionProcedures) {
                try {
                    // تحديث معرف القضية
                    procedure.setLawsuitId(lawsuitId);

                    // حفظ إجراء التنفيذ
                    if (procedure.getId() > 0) {
                        dao.updateExecutionProcedure(procedure);
                    } else {
                        dao.addExecutionProcedure(procedure);
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save execution procedure for lawsuit ID: {}", lawsuitId, e);
                    // استمر في حفظ البقية حتى لو فشل أحدها
                }
            }
            logger.info("Saved {} execution procedures for lawsuit ID: {}", executionProcedures.size(), lawsuitId);
        }
        
        // حفظ المهام الإدارية المؤقتة
        if (adminTasks != null && !adminTasks.isEmpty()) {
            for (AdministrativeTask task : adminTasks) {
                try {
                    // تحديث معرف القضية
                    task.setLawsuitId(lawsuitId);

                    // التأكد من ربط المهمة بموكل عند الحاجة
                    if (task.getClientId() == 0 && client != null) {
                        task.setClientId(client.getId());
                    }

                    // حفظ المهمة
                    if (task.getId() > 0) {
                        dao.updateAdministrativeTask(task);
                    } else {
                        dao.addAdministrativeTask(task);
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save administrative task for lawsuit ID: {}", lawsuitId, e);
                    // استمر في حفظ البقية حتى لو فشل أحدها
                }
            }
            logger.info("Saved {} administrative tasks for lawsuit ID: {}", adminTasks.size(), lawsuitId);
        }

        // حفظ التحقيقات المؤقتة
        if (prosecutionInvestigations != null && !prosecutionInvestigations.isEmpty()) {
            for (ProsecutionInvestigation investigation : prosecutionInvestigations) {
                try {
                    // تحديث معرف القضية
                    investigation.setCaseId(lawsuitId);

                    // حفظ التحقيق
                    if (investigation.getId() > 0) {
                        dao.updateProsecutionInvestigation(investigation);
                    } else {
                        dao.addProsecutionInvestigation(investigation);
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save prosecution investigation for lawsuit ID: {}", lawsuitId, e);
                    // استمر في حفظ البقية حتى لو فشل أحدها
                }
            }
            logger.info("Saved {} prosecution investigations for lawsuit ID: {}", prosecutionInvestigations.size(), lawsuitId);
        }

        // حفظ الخبراء المؤقتين
        if (experts != null && !experts.isEmpty()) {
            for (Expert expert : experts) {
                try {
                    // تحديث معرف القضية
                    expert.setCaseId(lawsuitId);

                    // حفظ الخبير
                    if (expert.getId() > 0) {
                        dao.updateExpert(expert);
                    } else {
                        dao.addExpert(expert);
                    }
                } catch (SQLException e) {
                    logger.error("Failed to save expert for lawsuit ID: {}", lawsuitId, e);
                    // استمر في حفظ البقية حتى لو فشل أحدها
                }
            }
            // As with the other lists, the number logged is the list size, not the number saved.
            logger.info("Saved {} experts for lawsuit ID: {}", experts.size(), lawsuitId);
        }
    }

    /*
     * Backs the add/edit lawsuit form. It loads a client, litigants and a lawsuit from the
     * SessionManager builder, or from AppState when no builder exists. It fills the client labels and
     * the litigants sidebar, and copies trimmed text fields into a Lawsuit. Child records (execution
     * procedures, administrative tasks, police reports) are kept only in observable lists and edited
     * through modal dialogs loaded from FXML. Each dialog's listener replaces the entry at the given
     * index, or appends when the index is -1, then re-renders and closes the dialog. For a lawsuit
     * whose id is above zero, police reports, prosecution investigations and experts are also read
     * from the dao.
     */

    /**
     * Populate form fields from a Lawsuit object
     */
    private void populateFormFromLawsuit() {
        // With no lawsuit there is nothing to copy, so every field keeps its current text.
        if (lawsuit == null) return;

        // Populate case information fields
        courtNameField.setText(lawsuit.getCourtName());
        // The stored case type is shown as free text in customCaseTypeField, and the combo box is
        // left as it is.
        customCaseTypeField.setText(lawsuit.getCaseType());
        caseSubjectField.setText(lawsuit.getCaseSubject());
        caseNumberField.setText(lawsuit.getCaseNumber());

        // A null year leaves the year field holding whatever text it already had; a year of 2024
        // becomes the text "2024".
        if (lawsuit.getCaseYear() != null) {
            caseYearField.setText(String.valueOf(lawsuit.getCaseYear()));
        }

        caseRegistrationDatePicker.setValue(lawsuit.getCaseRegistrationDate());
        circuitNumberField.setText(lawsuit.getCircuitNumber());
        circuitNameField.setText(lawsuit.getCircuitName());
        judgeNameField.setText(lawsuit.getJudgeName());
        caseFileNumberField.setText(lawsuit.getCaseFileNumber());
        // Load police reports, investigations and experts of a saved lawsuit
        if (lawsuit.getId() > 0) {
            // Each related load has its own try block, so a failure in one is logged and the other
            // two still run. A failed load leaves casePoliceReports as it was.
            try {
                this.casePoliceReports = this.dao.getPoliceReportsByCaseId(lawsuit.getId());
            } catch (SQLException e) {
                logger.error("Failed to load police report for lawsuit {}", lawsuit.getId(), e);
            }

            try {
                List<ProsecutionInvestigation> investigations = this.dao.getProsecutionInvestigationsByCaseId(lawsuit.getId());
                // A null result is ignored rather than passed to setAll, so the list keeps its
                // previous contents.
                if (investigations != null) {
                    this.prosecutionInvestigations.setAll(investigations);
                }
            } catch (SQLException e) {
                logger.error("Failed to load prosecution investigations for lawsuit {}", lawsuit.getId(), e);
            }

            try {
                List<Expert> loadedExperts = this.dao.getExpertsByCaseId(lawsuit.getId());
                if (loadedExperts != null) {
                    this.experts.setAll(loadedExperts);
                }
            } catch (SQLException e) {
                logger.error("Failed to load experts for lawsuit {}", lawsuit.getId(), e);
            }
        }


        // This local shadows the client field; setClient receives the lawsuit's client, which may
        // be null.
        Client client = lawsuit.getClient();
        this.setClient(client);

        // With no active builder the litigants come from AppState.items rather than from the
        // lawsuit; otherwise the builder's litigants are kept. This local shadows the litigants
        // field.
        List<Litigant> litigants = SessionManager.getInstance().getBuilder() != null ? this.litigants : AppState.items;
        this.setLawsuits(litigants);
    }

    /**
     * Apply form fields to a Lawsuit object
     */
    private void applyFormToLawsuit(Lawsuit target) {
        // getTrimmedText turns a null field or null text into "", so blank inputs are stored as
        // empty strings, never null.
        target.setCourtName(getTrimmedText(courtNameField));
        target.setCaseType(getTrimmedText(customCaseTypeField));
        target.setCaseSubject(getTrimmedText(caseSubjectField));
        target.setCaseNumber(getTrimmedText(caseNumberField));
        // parseCaseYear may throw NumberFormatException after showing an error dialog. The court
        // name, case type, subject and number are already set on target by then, so a bad year
        // leaves target partly updated.
        target.setCaseYear(parseCaseYear());
        target.setCaseRegistrationDate(caseRegistrationDatePicker.getValue());
        target.setCircuitNumber(getTrimmedText(circuitNumberField));
        target.setCircuitName(getTrimmedText(circuitNameField));
        target.setJudgeName(getTrimmedText(judgeNameField));
        target.setCaseFileNumber(getTrimmedText(caseFileNumberField));
    }


    // ==================== Execution Procedures Methods ====================

    @FXML
    private void openExecutionProcedureDialog() {
        // A null procedure with index -1 opens an empty form whose result is appended.
        showExecutionProcedureDialog(null, -1);
    }

    /**
     * Opens the execution procedure form as a modal dialog. A null procedure gives an add form;
     * otherwise the form is prefilled, and on save the procedure at that index is replaced. For
     * example, editing index 2 sets element 2, while index -1 appends to the end.
     */
    private void showExecutionProcedureDialog(ExecutionProcedure procedure, int index) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-execution-procedure-form.fxml"));
            Parent formRoot = loader.load();

            // The controller only exists after load(), so it must be fetched after that call and
            // before any prefill.
            AddExecutionProcedureFormController controller = loader.getController();

            if (procedure != null) {
                controller.loadProcedure(procedure);
            }

            Stage dialog = new Stage();
            dialog.initModality(Modality.APPLICATION_MODAL);
            // The dialog gets an owner window only when the save button is already in a scene;
            // otherwise it opens without an owner but is still application-modal.
            if (saveButton != null && saveButton.getScene() != null) {
                dialog.initOwner(saveButton.getScene().getWindow());
            }
            dialog.setTitle(procedure == null ? "إضافة طلب تنفيذ" : "تعديل طلب تنفيذ");
            // Scene creation and sizing are delegated to StageLayout at 800 by 650, unlike the
            // other dialogs, which build their Scene here.
            StageLayout.showCenteredScene(dialog, formRoot, 800.0, 650.0);

            // The listener is attached before showAndWait, so it is in place before the user can
            // press save or cancel.
            controller.setListener(new AddExecutionProcedureFormController.ExecutionProcedureFormListener() {
                @Override
                public void onSave(ExecutionProcedure procedure) {
                    // The captured index decides between replacing and appending: any value of
                    // zero or above overwrites, and -1 adds a new entry.
                    if (index >= 0) {
                        executionProcedures.set(index, procedure);
                    } else {
                        executionProcedures.add(procedure);
                    }
                    renderExecutionProcedures();
                    showToast("تم حفظ طلب التنفيذ بنجاح", "#28a745");
                    dialog.close();
                }

                @Override
                public void onCancel() {
                    dialog.close();
                }
            });

            // showAndWait blocks until one of the listener callbacks closes the dialog.
            dialog.showAndWait();

        } catch (IOException ex) {
            // A failed FXML load is logged and shown to the user; no dialog opens and the list
            // stays unchanged.
            logger.error("Failed to load execution procedure form.", ex);
            showErrorWithDetails("خطأ فادح", "لا يمكن تحميل نموذج طلب التنفيذ", ex.getMessage());
        }
    }

    /**
     * Indexes outside the list, such as -1 or size(), are silently ignored instead of opening a
     * dialog.
     */
    private void editExecutionProcedure(int index) {
        if (index >= 0 && index < executionProcedures.size()) {
            ExecutionProcedure procedure = executionProcedures.get(index);
            showExecutionProcedureDialog(procedure, index);
        }
    }

    // ==================== Session Methods ====================

    @FXML
    private void openSessionDialog() {
        // The cast gives the null argument an explicit JudicialSession type; -1 marks a new
        // session.
        openSessionForm(null, -1);
    }


    // ==================== Administrative Tasks Methods (Modal Dialog) ====================

    private void showAdministrativeTaskDialog(AdministrativeTask task, int index) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-administrative-task-form.fxml"));
            Parent formRoot = loader.load();

            AddAdministrativeTaskFormController controller = loader.getController();

            if (task != null) {
                controller.setTask(task);
            }

            Stage dialog = new Stage();
            dialog.initModality(Modality.APPLICATION_MODAL);
            if (saveButton != null && saveButton.getScene() != null) {
                dialog.initOwner(saveButton.getScene().getWindow());
            }
            dialog.setTitle(task == null ? "إضافة مهمة إدارية" : "تعديل مهمة إدارية");
            dialog.setScene(new Scene(formRoot));
            // The theme is applied after setScene because it reads the dialog's scene, which is
            // null before that call.
            ThemeManager.applyThemeToScene(dialog.getScene());

            controller.setListener(new AddAdministrativeTaskFormController.TaskFormListener() {
                @Override
                public void onSaved(AdministrativeTask task) {
                    // Index 0 or above replaces the task being edited; -1 from openAdminTaskDialog
                    // appends.
                    if (index >= 0) {
                        adminTasks.set(index, task);
                    } else {
                        adminTasks.add(task);
                    }
                    refreshAdminTasks();
                    showToast("تم حفظ المهمة الإدارية بنجاح", "#28a745");
                    dialog.close();
                }

                @Override
                public void onCancelled() {
                    dialog.close();
                }
            });

            dialog.showAndWait();

        } catch (IOException ex) {
            logger.error("Failed to load administrative task form.", ex);
            showErrorWithDetails("خطأ فادح", "لا يمكن تحميل نموذج المهمة الإدارية", ex.getMessage());
        }
    }

    @FXML
    private void openAdminTaskDialog() {
        // Opens an empty task form whose saved result is appended to adminTasks.
        showAdministrativeTaskDialog(null, -1);
    }


    /**
     * Parse case year from text field
     */
    private Integer parseCaseYear() {
        // Trims the year text and parses it. For example, " 2024 " gives 2024, an empty or blank
        // field gives null, and "20a4" shows an error dialog and rethrows.
        try {
            String text = getTrimmedText(caseYearField);
            return text.isBlank() ? null : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            showErrorDialog("خطأ في الإدخال", "سنة القضية يجب أن تكون رقماً صحيحاً (مثال: 2024).");
            // Rethrowing after the dialog stops the caller, so a malformed year is never stored as
            // null.
            throw e;
        }
    }

    /**
     * Get trimmed text from a TextField safely
     */
    private String getTrimmedText(TextField field) {
        // A missing field or a null text both give "", so callers can call isBlank or store the
        // result without null checks.
        return field == null || field.getText() == null
                ? ""
                : field.getText().trim();
    }

    /**
     * Clear error styles from all form fields
     */
    private void clearErrorStyles() {
        // removeAll drops every copy of the error class, so a field marked more than once is still
        // fully cleared.
        if (courtNameField != null) courtNameField.getStyleClass().removeAll("error-field");
        if (caseNumberField != null) caseNumberField.getStyleClass().removeAll("error-field");
        if (caseYearField != null) caseYearField.getStyleClass().removeAll("error-field");
        if (customCaseTypeField != null) customCaseTypeField.getStyleClass().removeAll("error-field");
    }

    /**
     * Set save button state during save operation
     */
    private void setSaveInProgress(boolean inProgress) {
        if (saveButton != null) {
            // Only the label changes between "saving" and "save"; the button is not disabled here.
            saveButton.setText(inProgress ? "جاري الحفظ..." : "حفظ");
        }
    }

    // ==================== Data Loading ====================

    /**
     * Load initial data from SessionManager or AppState
     */
    private void loadInitialData() {
        // Prefers the SessionManager builder and falls back to AppState.settings, AppState.items
        // and AppState.records. After either branch the client and litigants are pushed to
        // setClient and setLawsuits.
        try {
            LawsuitBuilder builder = SessionManager.getInstance().getBuilder();
            if (builder != null) {
                client = builder.getClient();
                // The builder's litigants are copied into a new observable list, replacing the
                // field's previous reference.
                litigants = FXCollections.observableArrayList(builder.getLitigants());
                lawsuit = builder.getLawsuit();
            } else {
                // Fallback to AppState
                client = AppState.settings;
                // A null AppState.items gives an empty list, so litigants is never null on this
                // path.
                litigants = AppState.items != null ?
                        FXCollections.observableArrayList(AppState.items) :
                        FXCollections.observableArrayList();
                lawsuit = AppState.records;
            }
            this.setClient(client);
            this.setLawsuits(litigants);

        } catch (Exception e) {
            logger.error("Error loading data", e);
            if (litigants == null) {
                litigants = FXCollections.observableArrayList();
            }
        }
    }

    /**
     * Refresh all UI displays with current data
     */
    private void refreshAllDisplays() {
        updateClientDisplays();
        rebuildLitigantsSidebar();

    }

    /**
     * Update client display labels with current client data
     */
    private void updateClientDisplays() {
        // Update client name
        if (clientNameDisplay != null) {
            // Name and type are written as returned, so a client with a null name shows an empty
            // label; only a missing client gives "-".
            if (client != null) {
                clientNameDisplay.setText(client.getName());
            } else {
                clientNameDisplay.setText("-");
            }
        }

        // Update client type
        if (clientTypeDisplay != null) {
            if (client != null) {
                clientTypeDisplay.setText(client.getClientType());
            } else {
                clientTypeDisplay.setText("-");
            }
        }

        // Update client phone
        if (clientPhoneDisplay != null) {
            // The phone shows "-" both when there is no client and when the client has no phone.
            if (client != null && client.getPhone() != null) {
                clientPhoneDisplay.setText(client.getPhone());
            } else {
                clientPhoneDisplay.setText("-");
            }
        }

        // Update client ID (National ID or Commercial Register)
        if (clientIdDisplay != null) {
            // The national ID wins over the commercial register. A client with both shows the
            // national ID; one with only a register shows that number and its type label; one with
            // neither shows "-" and an empty type.
            if (client != null && client.getNationalId() != null) {
                clientIdDisplay.setText(client.getNationalId());
                clientIdTypeDisplay.setText("الرقم القومي");


            } else if (client != null && client.getCommercialRegister() != null) {
                clientIdDisplay.setText(client.getCommercialRegister());
                clientIdTypeDisplay.setText("السجل التجاري");

            } else {
                clientIdDisplay.setText("-");
                clientIdTypeDisplay.setText("");
            }
        }

        // Update client email - show/hide row
        if (clientEmailDisplay != null && clientEmailRow != null) {
            // The email is trimmed only for the emptiness test, so "  " hides the row while " a@b
            // " is shown untrimmed.
            if (client != null && client.getEmail() != null && !client.getEmail().trim().isEmpty()) {
                clientEmailDisplay.setText(client.getEmail());
                clientEmailRow.setVisible(true);
                clientEmailRow.setManaged(true);
            } else {
                clientEmailRow.setVisible(false);
                clientEmailRow.setManaged(false);
            }
        }

        // Update client address - show/hide row
        if (clientAddressDisplay != null && clientAddressRow != null) {
            // Same rule as email: a null or whitespace-only address hides and unmanages the row.
            if (client != null && client.getAddress() != null && !client.getAddress().trim().isEmpty()) {
                clientAddressDisplay.setText(client.getAddress());
                clientAddressRow.setVisible(true);
                clientAddressRow.setManaged(true);
            } else {
                clientAddressRow.setVisible(false);
                clientAddressRow.setManaged(false);
            }
        }
    }

    /**
     * Rebuild the litigants sidebar with current litigants list
     */
    private void rebuildLitigantsSidebar() {
        // Without the container there is nowhere to render, so the sidebar is skipped.
        if (litigantsContainer == null) return;

        // Clear all existing children
        litigantsContainer.getChildren().clear();

        // Re-add title label
        Label titleLabel = new Label("معلومات الخصوم");
        // The title is recreated on each rebuild because clearing the container removed it along
        // with the cards.
        titleLabel.getStyleClass().add("sidebar-title");
        litigantsContainer.getChildren().add(titleLabel);

        // Add litigant names or placeholder
        if (litigants != null && !litigants.isEmpty()) {
            for (Litigant litigant : litigants) {
                if (litigant != null) {
                    VBox litigantCard = createLitigantCard(litigant);
                    if (litigantCard != null) {
                        litigantsContainer.getChildren().add(litigantCard);
                    }
                }
            }
        }

        // If no litigants, add placeholder
        if (litigants == null || litigants.isEmpty()) {
            // The placeholder card is added only for a null or empty list and matches
            // createPlaceholderLitigantCard.
            VBox placeholderCard = new VBox(8);
            placeholderCard.getStyleClass().add("info-card-sidebar");
            Label placeholderValue = new Label("-");
            placeholderValue.getStyleClass().add("info-value");
            Label placeholderLabel = new Label("الخصم");
            placeholderLabel.getStyleClass().add("info-label");
            placeholderCard.getChildren().addAll(placeholderValue, placeholderLabel);
            litigantsContainer.getChildren().add(placeholderCard);
        }
    }

    /**
     * Create a card for a litigant
     */
    private VBox createLitigantCard(Litigant litigant) {
        // A null litigant yields the "-" placeholder card rather than an empty card.
        if (litigant == null) {
            return createPlaceholderLitigantCard();
        }

        // Litigant cards use the "litigant-card" style, while placeholders use
        // "info-card-sidebar".
        VBox card = new VBox(8);
        card.getStyleClass().add("litigant-card");

        try {
            String name = litigant.getName();
            // A null or blank name is shown as "-".
            Label nameLabel = new Label(name != null && !name.trim().isEmpty() ? name : "-");
            nameLabel.getStyleClass().add("info-value");

            Label roleLabel = new Label("الخصم");
            roleLabel.getStyleClass().add("info-label");

            card.getChildren().addAll(nameLabel, roleLabel);

            // Add phone if available
            String phone = litigant.getPhone();
            // The phone line is added only for a non-blank phone, so cards vary between two and
            // three labels.
            if (phone != null && !phone.trim().isEmpty()) {
                Label phoneLabel = new Label("الهاتف: " + phone);
                phoneLabel.getStyleClass().add("info-detail");
                card.getChildren().add(phoneLabel);
            }

            return card;
        } catch (Exception e) {
            // Any exception while reading the litigant logs only its message and falls back to the
            // placeholder card.
            logger.error("Error creating litigant card: " + e.getMessage());
            return createPlaceholderLitigantCard();
        }
    }

    /**
     * Create a placeholder card when no litigant data is available
     */
    private VBox createPlaceholderLitigantCard() {
        // Shared placeholder of a "-" value over the litigant label, styled like the sidebar info
        // cards.
        VBox card = new VBox(8);
        card.getStyleClass().add("info-card-sidebar");
        Label placeholderValue = new Label("-");
        placeholderValue.getStyleClass().add("info-value");
        Label placeholderLabel = new Label("الخصم");
        placeholderLabel.getStyleClass().add("info-label");
        card.getChildren().addAll(placeholderValue, placeholderLabel);
        return card;
    }

    /**
     * Cancels the session, empties every case field, and drops the lawsuit, cached police reports,
     * client and litigants, then redraws the header and sidebar. The execution procedure, task,
     * report, investigation and expert lists are not cleared here.
     */
    @FXML
    private void resetForm() {
        SessionManager.getInstance().cancelSession();

        courtNameField.clear();
        customCaseTypeField.clear();
        caseTypeField.setValue(null);
        caseSubjectField.clear();
        caseNumberField.clear();
        caseYearField.clear();
        caseRegistrationDatePicker.setValue(null);
        circuitNumberField.clear();
        circuitNameField.clear();
        judgeNameField.clear();
        caseFileNumberField.clear();
        lawsuit = null;
        casePoliceReports = null;
        client = null;
        // Cleared in place rather than replaced, so this relies on litigants never being null.
        litigants.clear();

        // Redraws with a null client and an empty list, giving "-" labels, hidden rows and the
        // placeholder litigant card.
        this.refreshAllDisplays();
    }

    // ==================== Police Report Methods ====================

    private void showPoliceReportDialog(PoliceReport report, int index) {
        // Modal police report form following the same replace-or-append pattern. It also receives
        // the current lawsuit's id and copies the form's attachment lists onto the saved report.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-police-report-form.fxml"));
            Parent formRoot = loader.load();

            AddPoliceReportFormController controller = loader.getController();
            // The lawsuit id is passed only when a lawsuit exists; without one the form gets no id
            // from here.
            if (lawsuit != null) controller.setLawsuitId(lawsuit.getId());

            if (report != null) {
                controller.loadReport(report);
            }

            Stage dialog = new Stage();
            dialog.initModality(Modality.APPLICATION_MODAL);
            if (saveButton != null && saveButton.getScene() != null) {
                dialog.initOwner(saveButton.getScene().getWindow());
            }
            dialog.setTitle(report == null ? "إضافة محضر شرطة" : "تعديل محضر شرطة");
            dialog.setScene(new Scene(formRoot));
            ThemeManager.applyThemeToScene(dialog.getScene());

            controller.setListener(new AddPoliceReportFormController.ReportFormListener() {
                @Override
                public void onSave(PoliceReport savedReport) {
                    // Save attachments to report
                    savedReport.setParties(new ArrayList<>(controller.getAttachments()));
                    // Both lists are copied into new ArrayLists, so the report holds its own
                    // lists. getAttachments fills parties and getPendingAttachments fills
                    // relatedParties.
                    savedReport.setRelatedParties(new ArrayList<>(controller.getPendingAttachments()));

                    // Index 0 or above overwrites the edited report; -1 appends a new one.
                    if (index >= 0) {
                        policeReports.set(index, savedReport);
                    } else {
                        policeReports.add(savedReport);
                    }
                    refreshPoliceReports();
                    showToast("تمت العملية بنجاح", "#28a745");
                    dialog.close();
                }

                @Override
                public void onCancel() {
                    dialog.close();
                }
            });

            // Blocks until the listener closes the dialog on save or cancel.
            dialog.showAndWait();

        } catch (IOException ex) {
            // A load failure is logged and shown with the exception message; the report list is
            // left unchanged.
            logger.error("فشل في تحميل نموذج محضر الشرطة.", ex);
            showErrorWithDetails("خطأ فادح", "لا يمكن تحميل نموذج محضر الشرطة", ex.getMessage());
        }
    }



    /**
     * Create a police report card
     */
    private Node createPoliceReportCard(PoliceReport report, int index) {
        // Builds one row of the report list: number and date on one side, edit and delete buttons
        // on the other.
        HBox card = new HBox(15);
        card.setAlignment(Pos.CENTER_RIGHT);
        card.getStyleClass().add("session-card-enhanced");
        // The inline style is set on the node, so it takes precedence over the
        // "session-card-enhanced" stylesheet rules for the same properties.
        card.setStyle("-fx-background-color: white; -fx-padding: 15; -fx-background-radius: 10; " +
                      "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.08), 8, 0, 0, 3); " +
                      "-fx-border-color: #e9ecef; -fx-border-width: 1; -fx-border-radius: 10;");

        // Info section (right side)
        VBox infoSection = new VBox(8);
        infoSection.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(infoSection, Priority.ALWAYS);

        // Report number
        Label title = new Label("محضر رقم: " + (report.getReportNumber() != null ? report.getReportNumber() : "N/A"));
        // A missing report number is shown as "N/A".
        title.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

        // Report date
        Label dateLabel = new Label("بتاريخ: " + (report.getReportDate() != null ? report.getReportDate().toString() : "غير محدد"));
        // A missing date is shown with an "unspecified" label; otherwise the date's toString
        // output is used.
        dateLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");

        infoSection.getChildren().addAll(title, dateLabel);

        // Action buttons section (left side)
        HBox actionsSection = new HBox(8);

        // Edit button
        Button editBtn = createActionButton("تعديل", "#17a2b8", "\u270f\ufe0f");
        // The report and index are captured when the card is built, so editing opens this report
        // and writes back to that same position.
        editBtn.setOnAction(e -> showPoliceReportDialog(report, index));

        // Delete button
        Button deleteBtn = createActionButton("حذف", "#dc3545", "\ud83d\uddd1\ufe0f");
        // Removes the entry at the index captured when this card was built, then re-renders the
        // list and shows a success toast.
        deleteBtn.setOnAction(e -> {
            policeReports.remove(index);
            refreshPoliceReports();
            showToast("تم حذف محضر الشرطة بنجاح", "#28a745");
        });

        actionsSection.getChildren().addAll(editBtn, deleteBtn);

        // The growing spacer pushes the action buttons to the opposite end of the row from the
        // info section.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        card.getChildren().addAll(infoSection, spacer, actionsSection);
        return card;
    }

    /*
     * Backs the add-lawsuit form: the FXML loader injects the case fields, and private handlers react
     * to keyboard, tab, hover and button events. validateRequiredFields marks bad fields and returns
     * their labels, and failures and successes are reported through dialogs that are built on the FX
     * thread and owned by the window holding backButton. A successful save shows a non-modal notice
     * that fades out and then swaps the stage back to the main view. Sub-records are kept in
     * per-controller observable lists and are edited or deleted by list index, with each delete
     * deferred to a confirmation callback that also re-renders its list.
     */

    // ===================== Dialogs =====================
    /** عرض رسالة خطأ مع تفاصيل إضافية عند فشل الحفظ/الإضافة. */
    private void showErrorWithDetails(String title, String header, String details) {
        // The whole dialog is built inside runLater so callers off the FX thread can report
        // errors; the alert is created on the next pulse, not at call time.
        Platform.runLater(() -> {
            try {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(title);
                alert.setHeaderText(header);

                // A null details becomes empty, and the blank-line separator is added only when
                // there is text. So details "timeout" gives "timeout", a blank line, then the
                // suggestions block, while "" gives the suggestions block alone.
                String message = (details != null ? details : "");
                if (!message.isEmpty()) message += "\n\n";
                message += "الإجراءات المقترحة:\n" +
                        "• تحقق من صحة البيانات المدخلة.\n" +
                        "• تأكد من اتصال قاعدة البيانات.\n" +
                        "• إذا استمر الخطأ، تواصل مع الدعم الفني.";

                alert.setContentText(message);

                // Enhanced dialog properties
                alert.setResizable(true);
                alert.getDialogPane().setPrefWidth(550);
                alert.getDialogPane().setPrefHeight(350);

                // Custom styling
                DialogPane dialogPane = alert.getDialogPane();
                dialogPane.setStyle(
                        "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif; " +
                                "-fx-font-size: 14px; " +
                                "-fx-background-color: #fff5f5; " +
                                "-fx-border-color: #dc3545; " +
                                "-fx-border-width: 3px; " +
                                "-fx-border-radius: 10px; " +
                                "-fx-background-radius: 10px; " +
                                "-fx-effect: dropshadow(gaussian, rgba(220, 53, 69, 0.5), 15, 0, 0, 0);"
                );

                if (dialogPane.getHeader() != null) {
                    dialogPane.getHeader().setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: #dc3545; -fx-padding: 10px;");
                }

                // Custom icon - X mark for errors
                Label icon = new Label("❌");
                icon.setStyle("-fx-font-size: 48px; -fx-text-fill: #dc3545;");
                alert.setGraphic(icon);

                // Style the OK button
                Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
                okButton.setText("حسنًا");
                okButton.setStyle(
                        "-fx-background-color: #dc3545; " +
                                "-fx-text-fill: white; " +
                                "-fx-font-weight: bold; " +
                                "-fx-font-size: 14px; " +
                                "-fx-padding: 10px 20px; " +
                                "-fx-border-radius: 6px; " +
                                "-fx-background-radius: 6px; " +
                                "-fx-effect: dropshadow(gaussian, rgba(0, 0, 0, 0.3), 4, 0, 0, 2);"
                );

                // Owner and modality must be set before showAndWait; APPLICATION_MODAL blocks
                // every window of the app until the user presses the relabelled OK button.
                alert.initOwner(backButton.getScene().getWindow());
                alert.initModality(Modality.APPLICATION_MODAL);

                alert.showAndWait();
            } catch (Exception e) {
                // Any styling or owner failure, such as backButton not yet being in a scene, falls
                // back to a plain alert with no owner. That alert shows the raw details without
                // the suggestions and may be null.
                logger.error("Error showing save error dialog", e);
                // Fallback simple error dialog
                Alert simpleAlert = new Alert(Alert.AlertType.ERROR, details);
                simpleAlert.setTitle(title);
                simpleAlert.setHeaderText(header);
                simpleAlert.showAndWait();
            }
        });
    }

    /** رسالة نجاح تظهر لثانيتين ونصف ثم تختفي تلقائيًا. */
    private void showSuccessDialog(String title, String message) {
        Platform.runLater(() -> {
            try {
                // The cast assumes the button's window is a Stage; if the button has no scene yet,
                // the exception lands in the catch below, which still navigates back.
                Stage ownerStage = (Stage) backButton.getScene().getWindow();

                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(title);
                alert.setHeaderText(null);
                alert.setContentText(message);

                // Enhanced dialog properties
                alert.getDialogPane().setPrefWidth(400);

                // Center on parent window
                alert.initOwner(ownerStage);
                // NONE modality plus show() rather than showAndWait() leaves the form usable and
                // returns at once, so the timeline below drives the rest of the flow.
                alert.initModality(Modality.NONE );

                // Custom styling for non-intrusive look
                DialogPane dialogPane = alert.getDialogPane();
                dialogPane.setStyle(
                        "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif; " +
                                "-fx-font-size: 14px; " +
                                "-fx-background-color: #f8fff9; " +
                                "-fx-border-color: #28a745; " +
                                "-fx-border-width: 2px; " +
                                "-fx-border-radius: 12px; " +
                                "-fx-background-radius: 12px; " +
                                "-fx-effect: dropshadow(gaussian, rgba(40, 167, 69, 0.3), 10, 0, 0, 0);"
                );

                // Style the header
                if (dialogPane.getHeader() != null) {
                    dialogPane.getHeader().setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: #28a745; -fx-padding: 15px;");
                }

                // Custom icon - check mark for success
                Label icon = new Label("✅");
                icon.setStyle("-fx-font-size: 48px; -fx-text-fill: #28a745; -fx-effect: dropshadow(gaussian, rgba(40, 167, 69, 0.5), 5, 0, 0, 0);");
                alert.setGraphic(icon);

                // Remove buttons - make it auto-dismiss only
                Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
                // The OK button is hidden rather than removed, so the dialog keeps its button bar
                // while offering nothing to click.
                okButton.setVisible(false);

                // Show the dialog
                alert.show();

                // Auto-close after 2.5 seconds
                Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(2.5), ev -> {
                    // Add fade out animation
                    javafx.animation.FadeTransition fadeOut = new javafx.animation.FadeTransition();
                    // Total life of the notice: 2.5 s visible, then a 500 ms fade of the pane's
                    // opacity from 1 to 0, so navigation happens about 3 s after show().
                    fadeOut.setDuration(Duration.millis(500));
                    fadeOut.setNode(dialogPane);
                    fadeOut.setFromValue(1.0);
                    fadeOut.setToValue(0.0);
                    fadeOut.setOnFinished(fadeEvent -> {
                        // Closing and navigating happen only in the fade's finish handler, so the
                        // main view replaces the form after the notice is gone rather than under
                        // it.
                        alert.close();
                        // Navigate back after dialog is closed
                        logger.info("Success dialog auto-dismissed, navigating back.");
                        navigateToMainView();
                    });
                    fadeOut.play();
                }));
                timeline.play();

            } catch (Exception e) {
                logger.error("Error showing success dialog", e);
                // Fallback - show notification and navigate
                showInfoDialog("نجاح", "تم حفظ القضية بنجاح.");
                navigateToMainView();
            }
        });
    }

    // ===================== Validation =====================
    /** يتحقق من الحقول الإلزامية ويعيد قائمة بأسماء الحقول الناقصة/غير الصحيحة. */
    private List<String> validateRequiredFields() {
        // Checks run in a fixed order (court, number, year, type), so the returned labels always
        // appear in that order. An empty list means the form passed, and every failing field is
        // highlighted, not just the first.
        List<String> missing = new ArrayList<>();
        if (getTrimmedText(courtNameField).isBlank()) {
            missing.add("• اسم المحكمة");
            highlightInvalidField(courtNameField, "يرجى إدخال اسم المحكمة");
        }
        if (getTrimmedText(caseNumberField).isBlank()) {
            missing.add("• رقم القضية");
            highlightInvalidField(caseNumberField, "يرجى إدخال رقم القضية");
        }
        if (getTrimmedText(caseYearField).isBlank()) {
            missing.add("• سنة القضية");
            highlightInvalidField(caseYearField, "يرجى إدخال سنة القضية");
        } else {
            // parseInt enforces both digits and the int range: "2024" passes, while "20a4" or
            // "99999999999" (beyond int range) throw, and either case adds the numeric-year label
            // instead of the blank one. No range check applies, so "0" or "-5" pass.
            try {
                Integer.parseInt(getTrimmedText(caseYearField));
            } catch (NumberFormatException ex) {
                missing.add("• سنة القضية (يجب أن تكون رقماً)");
                highlightInvalidField(caseYearField, "سنة القضية يجب أن تكون رقماً صحيحاً");
            }
        }
        if (getTrimmedText(customCaseTypeField).isBlank()) {
            missing.add("• نوع القضية");
            highlightInvalidField(customCaseTypeField, "يرجى إدخال نوع القضية");
        }
        return missing;
    }

    /**
     * Highlights a field with error styling and tooltip
     */
    private void highlightInvalidField(TextField field, String message) {
        // Marks the field through a style-class name that must match a stylesheet rule, then adds
        // an error tooltip, a shake and a focus listener that undoes the first two.
        field.getStyleClass().add("error-field");

        // Add tooltip with error message
        Tooltip tooltip = new Tooltip(message);
        tooltip.setStyle("-fx-background-color: #f44336; -fx-text-fill: white; -fx-font-weight: bold;");
        field.setTooltip(tooltip);

        // Add shake animation
        javafx.animation.TranslateTransition shake = new javafx.animation.TranslateTransition(Duration.millis(60), field);
        // The field moves 10 px per 60 ms leg over 6 auto-reversing cycles, i.e. three
        // out-and-back swings in 360 ms. The even count ends it back at x = 0.
        shake.setFromX(0);
        shake.setByX(10);
        shake.setCycleCount(6);
        shake.setAutoReverse(true);
        shake.play();

        // Remove error style when the field gains focus
        field.focusedProperty().addListener((obs, wasFocused, isFocused) -> {
            if (isFocused) {
                field.getStyleClass().remove("error-field");
                field.setTooltip(null);
            }
        });
    }

    /** عرض رسالة خطأ بدون تفاصيل إضافية. */
    private void showErrorDialog(String title, String header) {
        // An empty details string makes the dialog body show only the fixed suggestions block.
        showErrorWithDetails(title, header, "");
    }

    // ===================== أدوات مساعدة عامة للواجهة =====================
    /** عرض رسالة معلومات عامة. */
    private void showInfoDialog(String title, String message) {
        // This alert has no owner and blocks with showAndWait, unlike the styled dialogs above.
        Alert alert = new Alert(Alert.AlertType.INFORMATION, message, ButtonType.OK);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.showAndWait();
    }

    /** الرجوع إلى شاشة الرئيسية. */
    private void navigateToMainView() {
        try {
            // The path is resolved relative to this class's package, so main-view.fxml must sit
            // beside the controller in resources.
            URL url = getClass().getResource("main-view.fxml");
            if (url != null) {
                Parent root = FXMLLoader.load(url);
                Scene scene = new Scene(root);
                Stage stage = (Stage) backButton.getScene().getWindow();
                // The main view replaces this form's scene on the same stage, so the form's state
                // and lists are dropped. Load failures are only logged, and the user stays on the
                // form.
                stage.setScene(scene);
            } else {
                logger.error("Could not find main-view.fxml to navigate back.");
            }
        } catch (IOException e) {
            logger.error("IOException while navigating to previous screen.", e);
        }
    }

    private void onPoliceReportDelete(PoliceReport report, int index, ActionEvent e) {
        // The report may be null; the prompt names the trimmed report number when one exists and
        // falls back to a generic question otherwise.
        final String reportNumber = report != null ? report.getReportNumber() : null;
        confirmAction(
            "حذف محضر الشرطة",
            (reportNumber != null && !reportNumber.trim().isEmpty())
                ? "هل أنت متأكد من حذف المحضر رقم «" + reportNumber.trim() + "»؟"
                : "هل أنت متأكد من حذف هذا المحضر؟",
            () -> {
                // List.remove(int) throws IndexOutOfBoundsException if the index no longer
                // matches, so it must still be current when the callback runs; the list is
                // re-rendered right after so row indexes are rebuilt.
                policeReports.remove(index);
                refreshPoliceReports();
                showToast("تم حذف المحضر بنجاح", "#dc3545");
            }
        );
    }

    private void onPoliceReportEdit(PoliceReport report, int index, ActionEvent e) {
        showPoliceReportDialog(report, index);
    }

    private void onRefreshRequested(ActionEvent e) {
        logger.info("[AddLawsuit] Manual refresh requested");
        refreshCaseTypeField();
    }

    // Auto-transfer functionality
    private void autoTransferCaseType(ActionEvent e) {
        String selectedType = caseTypeField.getSelectionModel().getSelectedItem();
        if (selectedType != null && !selectedType.trim().isEmpty()) {
            customCaseTypeField.setText(selectedType);
            // Clearing is deferred until the current action event finishes. The selection change
            // it causes lands here with a null item, which the guard above ignores, so the copied
            // text is not overwritten.
            Platform.runLater(() -> caseTypeField.getSelectionModel().clearSelection());
            logger.info("[AddLawsuit] Auto-transferred case type: " + selectedType);
        }
    }

    /**
     * These static helpers take the target node plus the event so they can be bound as handlers
     * through a lambda that captures the node.
     */
    private static void removeLabel(Pane container, Label label, ActionEvent ev) {
        container.getChildren().remove(label);
    }

    private static void removeHoverOpacity(Button btnCopy, MouseEvent ev) {
        // Removal is a literal string replace, so it works only if the exact text addHoverOpacity
        // appended is still in the style.
        btnCopy.setStyle(btnCopy.getStyle().replace("-fx-opacity: 0.8;", ""));
    }

    private static void addHoverOpacity(Button btnCopy, MouseEvent ev) {
        btnCopy.setStyle(btnCopy.getStyle() + "-fx-opacity: 0.8;");
    }

    // Hover scale effect for cards
    private static void resetCardScale(VBox infoCard, MouseEvent ev) {
        // setToX/ToY without a from-value animate from the current scale, so a hover interrupted
        // halfway still settles at exactly 1.0.
        javafx.animation.ScaleTransition scaleDown = new javafx.animation.ScaleTransition(Duration.millis(200), infoCard);
        scaleDown.setToX(1.0);
        scaleDown.setToY(1.0);
        scaleDown.play();
    }

    private static void enlargeCard(VBox infoCard, MouseEvent ev) {
        // Enhanced scale animation on hover
        javafx.animation.ScaleTransition scaleUp = new javafx.animation.ScaleTransition(Duration.millis(200), infoCard);
        scaleUp.setToX(1.02);
        scaleUp.setToY(1.02);
        scaleUp.play();
    }

    // ==============================
    // EXECUTION PROCEDURE CRUD ACTIONS
    // ==============================
    private void onExecutionProcedureDelete(int index, ActionEvent e) {
        // Unlike the other deletes, this goes through confirmDelete and hands the actual removal
        // to deleteExecutionProcedure.
        confirmDelete(
            "حذف طلب التنفيذ",
            "هل تريد حذف طلب التنفيذ هذا؟",
            () -> deleteExecutionProcedure(index)
        );
    }

    private void onExecutionProcedureEdit(int index, ActionEvent e) {
        editExecutionProcedure(index);
    }

    // ==============================
    // ADMINISTRATIVE TASKS CRUD ACTIONS
    // ==============================
    private void onAdminTaskDelete(AdministrativeTask task, int index, ActionEvent e) {
        // A null task or a blank title gives the generic prompt; otherwise the trimmed title is
        // quoted.
        String title = task != null ? task.getTitle() : null;
        confirmAction(
            "حذف المهمة الإدارية",
            (title != null && !title.trim().isEmpty())
                ? "هل أنت متأكد من حذف المهمة «" + title.trim() + "»؟"
                : "هل أنت متأكد من حذف هذه المهمة؟",
            () -> {
                // Removal by index, then re-render, mirrors the police-report delete and has the
                // same precondition that the index is still current.
                adminTasks.remove(index);
                refreshAdminTasks();
                showToast("تم حذف المهمة بنجاح", "#dc3545");
            }
        );
    }

    private void onAdminTaskEdit(AdministrativeTask task, int index, ActionEvent e) {
        showAdministrativeTaskDialog(task, index);
    }

    // Keyboard shortcuts
    private void handleKeyShortcut(javafx.scene.input.KeyEvent event) {
        // Ctrl+S saves and Escape resets the form; consuming the event stops it from reaching
        // other handlers, so Escape does not also act elsewhere.
        if (event.getCode() == javafx.scene.input.KeyCode.S && event.isControlDown()) {
            handleSave();
            event.consume();
        } else if (event.getCode() == javafx.scene.input.KeyCode.ESCAPE) {
            resetForm();
            event.consume();
        }
    }

    // Add hover animation for info cards
    private static void revertCardGradient(VBox infoCard, MouseEvent ev) {
        // Hover-out replaces the appended gradient with the reversed one rather than removing it,
        // so the text must match what applyCardGradient appended exactly.
        infoCard.setStyle(infoCard.getStyle()
                .replace("-fx-background-color: linear-gradient(to bottom, #ffffff, #f8f9fa);",
                        "-fx-background-color: linear-gradient(to bottom, #f8f9fa, #ffffff);"));
    }

    private static void applyCardGradient(VBox infoCard, MouseEvent ev) {
        infoCard.setStyle(infoCard.getStyle() + "-fx-background-color: linear-gradient(to bottom, #ffffff, #f8f9fa);");
    }

    private static void resetStackScale(StackPane searchIcon, MouseEvent ev) {
        javafx.animation.ScaleTransition scaleTransition = new javafx.animation.ScaleTransition(Duration.millis(200), searchIcon);
        scaleTransition.setToX(1.0);
        scaleTransition.setToY(1.0);
        scaleTransition.play();
    }

    private static void enlargeStack(StackPane searchIcon, MouseEvent ev) {
        javafx.animation.ScaleTransition scaleTransition = new javafx.animation.ScaleTransition(Duration.millis(200), searchIcon);
        scaleTransition.setToX(1.1);
        scaleTransition.setToY(1.1);
        scaleTransition.play();
    }

    /**
     * Shaped as a ChangeListener on a Number property such as a tab selection index; only the new
     * index is logged.
     */
    private void onTabChanged(ObservableValue<? extends Number> obs, Number oldIdx, Number newIdx) {
        logTabChange(newIdx.intValue());
    }

    private static void playFadeTransition(javafx.animation.FadeTransition ft, ActionEvent ev) {
        ft.play();
    }

    private static void closeStage(Stage window, ActionEvent ev) {
        window.close();
    }

    private static void removeButtonDimming(Button deleteButton, MouseEvent ev) {
        deleteButton.setStyle(deleteButton.getStyle().replace("-fx-opacity: 0.85;", ""));
    }

    private static void addButtonDimming(Button deleteButton, MouseEvent ev) {
        deleteButton.setStyle(deleteButton.getStyle() + "-fx-opacity: 0.85;");
    }

    private static void restoreRowBackground(HBox rowContainer, MouseEvent ev) {
        // The highlight colour is swapped for white rather than removed, so the row ends with an
        // explicit white background after any hover.
        rowContainer.setStyle(rowContainer.getStyle().replace(
                "-fx-background-color: #f8f9fa;",
                "-fx-background-color: white;"));
        javafx.animation.ScaleTransition scaleOut = new javafx.animation.ScaleTransition(Duration.millis(200), rowContainer);
        scaleOut.setToX(1.0);
        scaleOut.setToY(1.0);
        scaleOut.play();
    }

    private static void highlightRow(HBox rowContainer, MouseEvent ev) {
        rowContainer.setStyle(rowContainer.getStyle() + "-fx-background-color: #f8f9fa;");
        javafx.animation.ScaleTransition scaleIn = new javafx.animation.ScaleTransition(Duration.millis(200), rowContainer);
        // Rows grow 2% on hover over 200 ms, matching the card hover scale; restoreRowBackground
        // animates back to 1.0.
        scaleIn.setToX(1.02);
        scaleIn.setToY(1.02);
        scaleIn.play();
    }

    // ==============================
    // SESSION CRUD ACTIONS
    // ==============================
    private void onSessionDelete(JudicialSession s, int idx, ActionEvent e) {
        // Unlike the other deletes, s is dereferenced directly, so a null session throws here. A
        // null date leaves the name out of the prompt, and a set date is formatted with
        // Formats.DATE_FORMAT.
        confirmAction(
            "حذف الجلسة",
            "هل أنت متأكد من حذف جلسة " + (s.getSessionDate() != null ? s.getSessionDate().format(Formats.DATE_FORMAT) : "") + "؟",
            () -> { sessions.remove(idx); renderSessions(); showToast("تم حذف الجلسة بنجاح", "#dc3545"); }
        );
    }

    private void onSessionEdit(JudicialSession s, int idx, ActionEvent e) {
        openSessionForm(s, idx);
    }

    // ==============================
    // PROSECUTION INVESTIGATION CRUD ACTIONS
    // ==============================
    private void onProsecutionInvestigationDelete(ProsecutionInvestigation investigation, int index, ActionEvent e) {
        // The number comes from resolveCaseNumber and is used as returned, without the trim the
        // other delete prompts apply.
        String investigationNumber = resolveCaseNumber(investigation);
        confirmAction(
            "حذف تحقيق النيابة",
            (investigationNumber != null && !investigationNumber.isEmpty())
                ? "هل أنت متأكد من حذف التحقيق رقم «" + investigationNumber + "»؟"
                : "هل أنت متأكد من حذف هذا التحقيق؟",
            () -> {
                // The index must still be current when the callback runs, and the list is
                // refreshed afterwards so the displayed rows match the new positions.
                prosecutionInvestigations.remove(index);
                refreshProsecutionInvestigationsList();
                showToast("تم حذف التحقيق بنجاح", "#dc3545");
            }
        );
    }

    private void onProsecutionInvestigationEdit(ProsecutionInvestigation investigation, int index, ActionEvent e) {
        showProsecutionInvestigationDialog(investigation, index);
    }

    /*
     * Holds a fixed lookup table that maps each country name to the ordered list of lawsuit case types
     * offered for it, all as Arabic display strings. The table is filled once by a static initializer
     * when the nested catalogue class is first initialized, and callers read it directly through the
     * public static map, with no method in between. Lookups depend on the exact key string, and each
     * list keeps the order in which its types are written here.
     */

    // Catalogue of case types, keyed by country name.
    /**
     * يحتفظ قاموس أنواع القضايا حسب الدولة.
     */
    class CountryCaseTypeCatalog {
        /**
         * The final modifier fixes only the reference, so entries can still be added or replaced
         * through put. Because this is a HashMap, iterating its keys gives no particular order, so
         * a caller listing the countries does not get them in the order written below. The get
         * method returns null for a country not listed here, so callers must handle a missing key.
         * The country-keyed map is static, so every controller instance shares one catalog;
         * HashMap is unsynchronized, so it should be touched only from the FX thread.
         */
        public static final Map<String, List<String>> caseTypesByCountry = new HashMap<>();
        static {
            // Each value from Arrays.asList is fixed-size: set on an element works, but add or
            // remove throws UnsupportedOperationException. The same type string may appear under
            // several countries, and each country still gets its own separate list.
            caseTypesByCountry.put("مصر", Arrays.asList(
                "مدني جزئي", "مدني كلي", "استئناف مدني", "نقض مدني",
                "جنح جزئي", "جنح مستأنف", "نقض جنائي", "جنايات أول درجة", "جنايات مستأنف",
                "قضاء إداري (مجلس الدولة)", "محكمة اقتصادية", "صحة توقيع", "أسرة (أول درجة)", "أسرة (استئناف)", "دعوى تنفيذ"
            ));
            caseTypesByCountry.put("المغرب", Arrays.asList(
                "قضاء القرب", "قضية مدنية (ابتدائية)", "قضية تجارية (ابتدائية)", "قضية إدارية (ابتدائية)",
                "قضية اجتماعية (عمالية)", "قضية الأسرة", "قضية زجرية (جنح/مخالفات)", "أمر بالأداء",
                "قضية التحفيظ العقاري", "استئناف", "طعن بالنقض"
            ));
            caseTypesByCountry.put("الجزائر", Arrays.asList(
                "قسم مدني", "قسم تجاري", "قسم اجتماعي (عمالي)", "قسم شؤون الأسرة", "قسم استعجالي",
                "قسم الجنح", "محكمة الجنايات", "استئناف لدى المجلس القضائي", "طعن بالنقض (المحكمة العليا)", "دعوى أمام المحكمة الإدارية"
            ));
            caseTypesByCountry.put("تونس", Arrays.asList(
                "قضية لدى محكمة الناحية", "قضية لدى المحكمة الابتدائية", "قضية لدى محكمة الاستئناف",
                "قضية لدى محكمة التعقيب", "دعوى لدى المحكمة الإدارية", "دعوى لدى قاضي الأسرة",
                "دعوى لدى الدائرة الشغلية (عمالية)", "قضية لدى القطب القضائي المالي"
            ));
            caseTypesByCountry.put("ليبيا", Arrays.asList(
                "دعوى مدنية جزئية", "دعوى ابتدائية (مدنية/تجارية)", "دعوى استئناف", "طعن أمام المحكمة العليا",
                "محكمة مخالفات", "محكمة الجنح", "محكمة الجنايات", "دعوى قضاء إداري"
            ));
            caseTypesByCountry.put("السودان", Arrays.asList(
                "دعوى مدنية جزئية", "دعوى مدنية عامة", "دعوى جنائية", "دعوى أحوال شخصية (للمسلمين)",
                "دعوى أحوال شخصية (لغير المسلمين)", "دعوى إدارية", "طعن دستوري"
            ));
            caseTypesByCountry.put("الأردن", Arrays.asList(
                "دعوى صلحية حقوق", "دعوى بدائية حقوق", "دعوى استئناف حقوق", "طعن تمييز حقوقي",
                "دعوى صلحية جزاء", "دعوى بدائية جزاء", "دعوى استئناف جزاء", "طعن تمييز جزائي",
                "دعوى إزالة شيوع", "دعوى إخلاء مأجور", "قضية تنفيذية", "دعوى أمام المحكمة الإدارية"
            ));
            caseTypesByCountry.put("سوريا", Arrays.asList(
                "دعوى صلح مدنية", "دعوى بداية مدنية", "دعوى إيجارية", "دعوى عمالية",
                "دعوى أحوال شخصية", "دعوى صلح جزائية", "دعوى بداية جزائية",
                "استئناف مدني/جزائي", "طعن بالنقض", "دعوى أمام مجلس الدولة (قضاء إداري)"
            ));
            // Keys must stay distinct, because a second put with a key already present silently
            // replaces the earlier list instead of merging the two.
            caseTypesByCountry.put("لبنان", Arrays.asList(
                "قاضي منفرد مدني", "قاضي منفرد جزائي", "محكمة بداية (مدنية/تجارية)",
                "محكمة استئناف (مدنية/جزائية)", "محكمة تمييز", "مجلس شورى الدولة (قضاء إداري)",
                "قضاء الأمور المستعجلة", "دعوى أمام محكمة مذهبية", "دعوى أمام محكمة روحية", "دائرة التنفيذ"
            ));
            caseTypesByCountry.put("فلسطين", Arrays.asList(
                "دعوى صلح حقوق", "دعوى بداية حقوق", "دعوى استئناف حقوق", "دعوى صلح جزاء",
                "دعوى بداية جزاء", "دعوى استئناف جزاء", "طعن لدى محكمة النقض",
                "دعوى لدى المحكمة الدستورية العليا", "دعوى إدارية", "دعوى تنفيذ"
            ));
            caseTypesByCountry.put("السعودية", Arrays.asList(
                "دعوى حقوقية", "دعوى جزائية", "قضية إدارية (ديوان المظالم)", "قضية تجارية",
                "دعوى في محكمة التنفيذ", "قضية مرورية", "دعوى أوراق مالية", "دعوى في المحكمة العمالية",
                "دعوى في محكمة الأحوال الشخصية"
            ));
            caseTypesByCountry.put("الإمارات", Arrays.asList(
                "دعوى مدني كلي", "دعوى مدني جزئي", "دعوى تجاري كلي", "دعوى تجاري جزئي",
                "دعوى عمالية", "دعوى أحوال شخصية", "جنح", "جنايات",
                "لجنة فض المنازعات الإيجارية", "محكمة التركات", "دعوى تنفيذ"
            ));
            caseTypesByCountry.put("الكويت", Arrays.asList(
                "مدني كلي", "مدني جزئي", "تجاري كلي", "تجاري جزئي",
                "دعوى إدارية", "دعوى أحوال شخصية", "جنايات", "جنح",
                "استئناف عال", "طعن تمييز"
            ));
            caseTypesByCountry.put("قطر", Arrays.asList(
                "دعوى ابتدائية (مدنية/تجارية)", "دعوى ابتدائية (جنائية)", "دعوى ابتدائية (إدارية)",
                "دعوى ابتدائية (أسرة)", "دعوى استئناف", "طعن بالتمييز",
                "لجنة فض المنازعات الإيجارية"
            ));
            caseTypesByCountry.put("البحرين", Arrays.asList(
                "دعوى مدنية صغرى", "دعوى مدنية كبرى", "دعوى تجارية", "دعوى عمالية",
                "دعوى جنائية", "دعوى شرعية (سنية/جعفرية)", "دعوى استئناف", "طعن لدى محكمة التمييز"
            ));
            // This key carries a diacritical mark, and String.equals compares code units exactly,
            // so a lookup using the unmarked spelling of the name returns null.
            caseTypesByCountry.put("عُمان", Arrays.asList(
                "دعوى ابتدائية (مدنية/تجارية)", "دعوى ابتدائية (جزائية)", "دعوى ابتدائية (شرعية)",
                "دعوى ابتدائية (عمالية)", "دعوى استئناف", "طعن أمام المحكمة العليا",
                "دعوى أمام محكمة القضاء الإداري"
            ));
            caseTypesByCountry.put("العراق", Arrays.asList(
                "دعوى بداءة (مدنية/تجارية)", "دعوى أحوال شخصية", "دعوى مواد شخصية (لغير المسلمين)",
                "قضية تحقيق", "محكمة الجنح", "محكمة الجنايات",
                "دعوى أمام محكمة العمل", "دعوى أمام محكمة القضاء الإداري"
            ));
            // This is the eighteenth and last put, so the map ends with eighteen countries. A new
            // country needs another put here, before the block closes.
            caseTypesByCountry.put("اليمن", Arrays.asList(
                "دعوى ابتدائية (مدنية/تجارية)", "دعوى ابتدائية (شخصية)", "دعوى ابتدائية (جزائية)",
                "دعوى ابتدائية (أموال عامة)", "دعوى استئناف", "طعن بالنقض (المحكمة العليا)"
            ));
        }
    }
}
