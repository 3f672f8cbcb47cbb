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
import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.Expert;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.LegalCase2;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.Formats;
import com.example.demo.utilities.HijriDatePicker;
import com.example.demo.utilities.ThemeManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLawsuitController {
    /**
     * Card containers for investigations and experts. Both refresh methods return early when these
     * are null, so a layout without one of these sections simply skips its rendering.
     */
    @FXML private VBox prosecutionInvestigationsListContainer;
    @FXML private VBox expertsListContainer;

    private static final Logger logger = LoggerFactory.getLogger(AddLawsuitController.class);
    // ==================== FXML Components ====================
    @FXML private Button backButton;
    @FXML private VBox summarySidebar;

    // Litigants Container
    @FXML private VBox litigantsContainer;
    @FXML private VBox litigantsCardsContainer;

    // Client Info Display
    @FXML private Label clientNameDisplay;
    @FXML private Label clientTypeDisplay;
    @FXML private Label clientPhoneDisplay;
    @FXML private Label clientIdDisplay;
    @FXML private Label clientIdTypeDisplay;
    @FXML private Label clientIdIconDisplay;
    @FXML private Label clientEmailDisplay;
    @FXML private Label clientAddressDisplay;
    @FXML private HBox clientEmailRow;
    @FXML private HBox clientAddressRow;

    // Case Info Fields
    @FXML private TextField courtNameField;
    @FXML private ComboBox<String> caseTypeField;
    @FXML private TextField customCaseTypeField;
    @FXML private TextField caseSubjectField;
    @FXML private TextField caseNumberField;
    @FXML private TextField caseYearField;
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
    @FXML private Button saveButton;
    @FXML private Button cancelButton;

    // Data Collections
    private ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    private ObservableList<LegalCase2> executionProcedures = FXCollections.observableArrayList();
    private ObservableList<JudicialSession> sessions = FXCollections.observableArrayList();
    private ObservableList<PoliceReport> policeReports = FXCollections.observableArrayList();
    private List<PoliceReport> casePoliceReports;
    private ObservableList<AdministrativeTask> adminTasks = FXCollections.observableArrayList();

    // Prosecution Investigations & Experts
    private ObservableList<ProsecutionInvestigation> prosecutionInvestigations = FXCollections.observableArrayList();
    private ObservableList<Expert> experts = FXCollections.observableArrayList();

    // Main Data
    private Lawsuit lawsuit;

    private Client client;

    // DAO
    private final LawsuitDao3 dao = new DatabaseFacade();

    // Icons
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
            ThemeManager.apply(dialogStage.getScene());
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
            ThemeManager.apply(dialogStage.getScene());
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
     * The header number prefers the case reference, then the investigation number, then a
     * placeholder when both are null.
     */
    private void showProsecutionInvestigationDetails(ProsecutionInvestigation investigation) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("تفاصيل تحقيق النيابة");
        String headerTitle = "تحقيق رقم: ";
        if (investigation.getCaseReference() != null) {
            headerTitle += investigation.getCaseReference();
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
}
