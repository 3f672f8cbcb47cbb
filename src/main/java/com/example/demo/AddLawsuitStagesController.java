/*
 * Drives the second step of creating a lawsuit. The user builds a list of litigation stages,
 * attaches sessions, judgments, tasks, experts, investigations, execution procedures and police
 * reports to each stage, picks one responsible lawyer, and then saves everything at once. initData
 * must be called after FXML loading; it seeds the working stage list from the LawsuitBuilder,
 * fills the summary labels, renders the cards and puts the lawyer card on top. Each child form
 * opens as a modal window whose listener appends to the chosen stage and calls refreshStages,
 * which rebuilds the whole card list from the shared stages list. handleNext copies the stages
 * into the builder, saves it to get the new lawsuit id, and only then writes the attachments held
 * on each child object.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Client;
import com.example.demo.model.Expert;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Judgment;
import com.example.demo.model.LegalCase;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.LawyerSelector;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.StageLayout;

import java.io.IOException;
import java.util.ArrayList;

import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JavaFX controller for the stages screen; all state lives in instance fields, and every method
 * runs on the FX thread, from FXML actions, button handlers or dialog listeners.
 */
public class AddLawsuitStagesController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AddLawsuitStagesController.class);
    
    // Color constants
    private static final String SUCCESS_COLOR = "#2ecc71";
    private static final String DANGER_COLOR = "#e74c3c";
    private static final String WARNING_COLOR = "#f1c40f";
    private static final String ORANGE_COLOR = "#e67e22";
    private static final String INFO_COLOR = "#3498db";
    private static final String MUTED_COLOR = "#95a5a6";

    /**
     * Holds the lawyer card at index 0, followed by either the empty-state box or one card per
     * stage; refreshStages clears and refills it after every change.
     */
    @FXML private VBox stagesContainer;
    /**
     * Serves as the anchor for owning and centring the add-stage dialog, and as the source of the
     * window whose scene is replaced after a successful save.
     */
    @FXML private Button nextButton;

    @FXML private Button backButton;
    @FXML private Label clientNameDisplay;
    @FXML private Label lawsuitTypeDisplay;
    @FXML private Label lawsuitSubjectDisplay;

    /**
     * Set by initData and may be null; then the summary labels keep their FXML text and the
     * judgment form falls back to lawsuit id -1.
     */
    private Lawsuit currentLawsuit;
    private Client currentClient;
    private javafx.collections.ObservableList<Litigant> litigants;
    private LawsuitBuilder builder;
    /**
     * Working list of stages shown as cards. After initData it holds the same LegalCase objects as
     * the builder, but the builder's own list is only rewritten in handleNext.
     */
    private ObservableList<LegalCase> stages = FXCollections.observableArrayList();
    /**
     * Created once by buildLawyerCard together with lawyerCard; handleNext reads the chosen lawyer
     * id from it and treats a null selector as no lawyer chosen.
     */
    private LawyerSelector lawyerSelector;
    private VBox lawyerCard;

    /**
     * Must run after the FXML fields are injected, because populateSummary and refreshStages write
     * straight to the labels and the container. On the first call refreshStages runs while
     * lawyerCard is still null, so the closing buildLawyerCard call is what places the card above
     * the freshly rendered stages.
     */
    public void initData(Lawsuit lawsuit, Client client, javafx.collections.ObservableList<Litigant> litigants,
            LawsuitBuilder builder) {
        this.currentLawsuit = lawsuit;
        this.currentClient = client;
        this.litigants = litigants;
        this.builder = builder;
        // setAll copies the builder's stage references into the working list, so edits inside
        // those stages show in both places, while adding or removing stages here leaves the
        // builder list untouched until handleNext.
        if (builder != null && builder.getLitigationStages() != null) {
            this.stages.setAll(builder.getLitigationStages());
        }
        populateSummary();
        refreshStages();
        
        // On this screen the button saves rather than moving on, so it is relabelled as a
        // save-and-finish action and given an extra style class.
        if (nextButton != null) {
            nextButton.setText("حفظ وإنهاء القضية");
            nextButton.getStyleClass().add("btn-save-finished");
        }

        buildLawyerCard();
    }

    /**
     * Builds the lawyer selector card on the first call and only reattaches it on later calls.
     * Both paths preselect the lawyer from the first stage's lawyer id, so stages that
     * already carry a lawyer reopen with that lawyer chosen; stages after the first are not read.
     */
    private void buildLawyerCard() {
        if (lawyerCard != null) {
            if (!stages.isEmpty() && stages.get(0).getLawyerId() != null) {
                lawyerSelector.setSelectedLawyerId(stages.get(0).getLawyerId());
            }
            attachLawyerCard();
            return;
        }

        // The selector's view goes into a right-to-left row so that the label sits on the right of
        // it.
        this.lawyerSelector = new LawyerSelector(true, true);
        HBox selectorRow = new HBox(10);
        selectorRow.setAlignment(Pos.CENTER_RIGHT);
        selectorRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        Label selectorLabel = new Label("المحامي المسؤول:");
        selectorLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: -text-primary;");

        selectorRow.getChildren().addAll(selectorLabel, lawyerSelector.getView());
        // Lets the selector's view take the spare width of the row instead of keeping its
        // preferred width.
        HBox.setHgrow(lawyerSelector.getView(), Priority.ALWAYS);

        this.lawyerCard = new VBox(8);
        lawyerCard.setPadding(new Insets(15));
        lawyerCard.setStyle("-fx-background-color: -bg-card; "
                + "-fx-background-radius: 12; "
                + "-fx-border-color: -border-default; -fx-border-width: 1; "
                + "-fx-border-radius: 12;");

        Label cardTitle = new Label("⚖  المحامي المسؤول عن القضية");
        cardTitle.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: -primary-color;");

        lawyerCard.getChildren().addAll(cardTitle, selectorRow);

        attachLawyerCard();

        if (!stages.isEmpty() && stages.get(0).getLawyerId() != null) {
            lawyerSelector.setSelectedLawyerId(stages.get(0).getLawyerId());
        }
    }

    /**
     * Inserts at index 0 and only when the card is absent. Repeated calls after each refresh
     * therefore keep exactly one lawyer card at the top, without rebuilding the selector or losing
     * its selection.
     */
    private void attachLawyerCard() {
        if (lawyerCard != null && stagesContainer != null) {
            if (!stagesContainer.getChildren().contains(lawyerCard)) {
                stagesContainer.getChildren().add(0, lawyerCard);
            }
        }
    }

    @FXML
    public void initialize() {
    }

    /**
     * Each label shows "-" when its value is null; when the client or the lawsuit itself is null,
     * its labels are left unchanged.
     */
    private void populateSummary() {
        if (currentClient != null) {
            clientNameDisplay.setText(currentClient.getName() != null ? currentClient.getName() : "-");
        }
        if (currentLawsuit != null) {
            lawsuitTypeDisplay.setText(currentLawsuit.getCaseType() != null ? currentLawsuit.getCaseType() : "-");
            lawsuitSubjectDisplay
                    .setText(currentLawsuit.getCaseSubject() != null ? currentLawsuit.getCaseSubject() : "-");
        }
    }

    /**
     * Opens the dialog for a new stage. A stage is only added through onStageSaved, so cancelling
     * or closing the window leaves the list as it was. showAndWait blocks until the dialog closes,
     * and a load failure is logged and reported in an error alert.
     */
    @FXML
    private void openAddStageDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-stage-dialog.fxml"));
            Parent root = loader.load();
            AddStageDialogController controller = loader.getController();
            // The lawsuit has no database id until handleNext calls builder.save(), so the dialog
            // receives 0 here; the client id is passed only when a client is set.
            controller.setLawsuitId(0);
            if (currentClient != null)
                controller.setClientId(currentClient.getId());

            Stage stage = new Stage();
            stage.setTitle("إضافة درجة تقاضي");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(nextButton != null ? nextButton.getScene().getWindow() : null);

            // Sizing comes from the primary screen's visual bounds. The preferred size is the
            // smaller of 820x720 and 82% of the screen; the minimum is the larger of 420x450 and
            // 40%x50% of the screen. On 1920x1080 this gives preferred 820x720 and minimum
            // 768x540; on 1366x728 it gives preferred 820x596.96 and minimum 546.4x450.
            Rectangle2D visualBounds = Screen.getPrimary().getVisualBounds();
            double prefW = Math.min(820, visualBounds.getWidth() * 0.82);
            double prefH = Math.min(720, visualBounds.getHeight() * 0.82);
            double minW = Math.max(420, visualBounds.getWidth() * 0.40);
            double minH = Math.max(450, visualBounds.getHeight() * 0.50);

            stage.setMinWidth(minW);
            stage.setMinHeight(minH);
            stage.setScene(new Scene(root, prefW, prefH));

            // Centres the dialog over the owning window using the preferred size; unlike
            // placeWindow, this path applies no clamping to the screen bounds.
            if (nextButton != null && nextButton.getScene() != null) {
                Window w = nextButton.getScene().getWindow();
                stage.setX(w.getX() + (w.getWidth() - prefW) / 2);
                stage.setY(w.getY() + (w.getHeight() - prefH) / 2);
            }

            controller.setListener(new AddStageDialogController.StageDialogListener() {
                @Override
                public void onStageSaved(LegalCase stage) {
                    stages.add(stage);
                    refreshStages();
                }

                @Override
                public void onCancelled() {
                }
            });
            stage.showAndWait();
        } catch (IOException e) {
            LOGGER.error("Failed to load add-stage-dialog.fxml", e);
            showError("خطأ", "تعذر فتح نافذة إضافة درجة تقاضي");
        }
    }

    /**
     * Rebuilds the whole view from stages, so it must run after any change to the list or to a
     * stage's child lists for the cards and counts to stay accurate. Clearing also removes the
     * lawyer card, which is why attachLawyerCard runs straight after, before any stage card is
     * added.
     */
    private void refreshStages() {
        stagesContainer.getChildren().clear();
        attachLawyerCard();

        if (stages.isEmpty()) {
            // Empty state with centered message
            VBox emptyBox = createEmptyState();
            stagesContainer.getChildren().add(emptyBox);
        } else {
            for (int i = 0; i < stages.size(); i++) {
                VBox stageCard = createStageCard(stages.get(i), i);
                stagesContainer.getChildren().add(stageCard);

                // Animate card appearance
                FadeTransition ft = new FadeTransition(Duration.millis(300), stageCard);
                ft.setFromValue(0);
                ft.setToValue(1);
                ft.play();
            }
        }
    }

    /**
     * Shown when no stage exists: an explanatory card with numbered hints and its own button,
     * which opens the same add-stage dialog as the FXML action.
     */
    private VBox createEmptyState() {
        VBox empty = new VBox(0);
        empty.setAlignment(Pos.CENTER);
        empty.setStyle("-fx-background-color: -bg-card;"
                + "-fx-background-radius: 16;"
                + "-fx-border-color: -border-default;"
                + "-fx-border-width: 1;"
                + "-fx-border-radius: 16;"
                + "-fx-effect: -shadow-md;");
        empty.setPadding(new Insets(40, 30, 40, 30));
        empty.setMaxWidth(Double.MAX_VALUE);

        // Top accent line
        Region accentLine = new Region();
        accentLine.setStyle("-fx-background-color: linear-gradient(to left, -primary-color, -secondary-color); "
                + "-fx-background-radius: 16 16 0 0;");
        accentLine.setPrefHeight(4);
        accentLine.setMaxWidth(Double.MAX_VALUE);
        StackPane accentWrapper = new StackPane(accentLine);
        accentWrapper.setStyle("-fx-background-radius: 16 16 0 0; -fx-overflow: hidden;");
        accentWrapper.setMaxWidth(Double.MAX_VALUE);

        // Scales icon in circle background
        StackPane iconBg = new StackPane();
        // A preferred and maximum size of 80 with a background radius of 40, half the side, turns
        // the square pane into a circle.
        iconBg.setPrefSize(80, 80);
        iconBg.setMaxSize(80, 80);
        iconBg.setStyle(
                "-fx-background-color: -primary-light;" +
                "-fx-background-radius: 40;" +
                "-fx-border-color: -primary-color;" +
                "-fx-border-width: 2;" +
                "-fx-border-radius: 40;");
        Label gavelIcon = new Label("⚖");
        gavelIcon.setStyle("-fx-font-size: 36px;");
        iconBg.getChildren().add(gavelIcon);
        VBox.setMargin(iconBg, new Insets(10, 0, 0, 0));

        // Main message
        Label title = new Label("لا توجد درجات تقاضي بعد");
        title.setStyle("-fx-font-size: 20px; -fx-font-weight: bold; -fx-text-fill: -text-primary;");
        title.setAlignment(Pos.CENTER);
        VBox.setMargin(title, new Insets(16, 0, 0, 0));

        // Subtitle
        Label subtitle = new Label("يجب إضافة درجة تقاضي واحدة على الأقل لإتمام إنشاء القضية");
        subtitle.setStyle("-fx-font-size: 14px; -fx-text-fill: -text-secondary; -fx-text-alignment: center;");
        subtitle.setWrapText(true);
        subtitle.setMaxWidth(420);
        subtitle.setAlignment(Pos.CENTER);
        VBox.setMargin(subtitle, new Insets(6, 0, 0, 0));

        // Steps guide hints
        VBox stepsBox = new VBox(10);
        stepsBox.setAlignment(Pos.CENTER_RIGHT);
        stepsBox.setPadding(new Insets(20, 25, 20, 25));
        stepsBox.setStyle("-fx-background-color: -bg-hover;"
                + "-fx-background-radius: 10;"
                + "-fx-border-color: -border-default;"
                + "-fx-border-width: 1;"
                + "-fx-border-radius: 10;");
        stepsBox.setMaxWidth(480);

        Label stepsTitle = new Label("📋 كيف تبدأ؟");
        stepsTitle.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: -text-primary;");

        HBox row1 = createStepRow("1", "اضغط على الزر أدناه لإضافة درجة تقاضي", "-primary-color");
        HBox row2 = createStepRow("2", "اختر نوع الدرجة (ابتدائي، استئناف، تنفيذ...)", "-secondary-color");
        HBox row3 = createStepRow("3", "أضف الجلسات والأحكام والمهام داخل الدرجة", "-status-success-strong");
        HBox row4 = createStepRow("4", "اضغط \"حفظ وإنهاء القضية\" للحفظ النهائي", "-status-warning-strong");

        stepsBox.getChildren().addAll(stepsTitle, row1, row2, row3, row4);
        VBox.setMargin(stepsBox, new Insets(24, 0, 0, 0));

        // Add button
        Button addBtn = new Button("➕  إضافة درجة تقاضي جديدة");
        addBtn.setStyle("-fx-background-color: -primary-color;"
                + "-fx-text-fill: -text-on-primary;"
                + "-fx-font-size: 16px;"
                + "-fx-font-weight: bold;"
                + "-fx-padding: 14 32;"
                + "-fx-background-radius: 10;"
                + "-fx-cursor: hand;"
                + "-fx-effect: -shadow-sm;");
        // Hover swaps the whole inline style string, so the initial style and both handlers must
        // list the same properties. They differ only in background colour and shadow; a property
        // added to just one string would be lost on the next mouse move.
        addBtn.setOnMouseEntered(e -> addBtn.setStyle("-fx-background-color: -primary-hover;"
                + "-fx-text-fill: -text-on-primary;"
                + "-fx-font-size: 16px;"
                + "-fx-font-weight: bold;"
                + "-fx-padding: 14 32;"
                + "-fx-background-radius: 10;"
                + "-fx-cursor: hand;"
                + "-fx-effect: -shadow-md;"));
        addBtn.setOnMouseExited(e -> addBtn.setStyle("-fx-background-color: -primary-color;"
                + "-fx-text-fill: -text-on-primary;"
                + "-fx-font-size: 16px;"
                + "-fx-font-weight: bold;"
                + "-fx-padding: 14 32;"
                + "-fx-background-radius: 10;"
                + "-fx-cursor: hand;"
                + "-fx-effect: -shadow-sm;"));
        addBtn.setOnAction(e -> openAddStageDialog());
        VBox.setMargin(addBtn, new Insets(28, 0, 10, 0));

        empty.getChildren().addAll(accentWrapper, iconBg, title, subtitle, stepsBox, addBtn);

        // Entrance animation
        empty.setOpacity(0);
        FadeTransition ft = new FadeTransition(Duration.millis(400), empty);
        ft.setFromValue(0);
        ft.setToValue(1);
        ft.play();

        return empty;
    }

    /**
     * Builds one hint row: wrapped text followed by a 26x26 pane whose radius of 13, half its
     * side, makes it a circle. numColor is inserted into the style string as raw CSS, so callers
     * pass a colour value or a looked-up colour name such as -primary-color.
     */
    private HBox createStepRow(String num, String text, String numColor) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_RIGHT);

        Label textLabel = new Label(text);
        textLabel.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-secondary;");
        textLabel.setWrapText(true);

        StackPane numCircle = new StackPane();
        numCircle.setPrefSize(26, 26);
        numCircle.setMaxSize(26, 26);
        numCircle.setStyle("-fx-background-color: " + numColor + ";"
                + "-fx-background-radius: 13;");
        Label numLabel = new Label(num);
        numLabel.setStyle("-fx-font-size: 12px; -fx-font-weight: bold; -fx-text-fill: white;");
        numCircle.getChildren().add(numLabel);

        row.getChildren().addAll(textLabel, numCircle);
        return row;
    }

    /**
     * Assembles one stage card from the header, the optional court and case-number lines, a
     * separator, the add-item buttons and the count summary.
     */
    private VBox createStageCard(LegalCase stage, int index) {
        VBox card = new VBox(10);
        card.getStyleClass().add("stage-card");

        // ===== Header =====
        HBox header = new HBox(10);
        header.setAlignment(Pos.CENTER_RIGHT);

        // A stage without an instance level gets a fixed placeholder name instead of failing on
        // the null.
        String levelName = stage.getInstanceLevel() != null ? stage.getInstanceLevel().getDisplayName() : "غير محدد";
        Label levelLabel = new Label("⚖️ " + levelName);
        levelLabel.getStyleClass().add("stage-card-title");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button deleteBtn = new Button("حذف الدرجة 🗑️");
        deleteBtn.getStyleClass().add("stage-card-delete-button");
        // A delete only removes the object from stages and redraws; nothing is written to the
        // database here, because stages are persisted only through handleNext.
        deleteBtn.setOnAction(e -> {
            stages.remove(stage);
            refreshStages();
        });
        header.getChildren().addAll(levelLabel, spacer, deleteBtn);

        // ===== Basic Info (Court & Case Number) =====
        VBox infoBox = new VBox(5);
        // The court and case-number lines appear only for non-null, non-empty values, and the case
        // year is appended after " / " when present.
        if (stage.getCourtName() != null && !stage.getCourtName().isEmpty()) {
            Label courtLabel = new Label("🏛️ المحكمة: " + stage.getCourtName());
            courtLabel.getStyleClass().add("stage-card-detail-label");
            infoBox.getChildren().add(courtLabel);
        }
        if (stage.getCaseNumber() != null && !stage.getCaseNumber().isEmpty()) {
            String fullCase = "🔢 رقم القضية: " + stage.getCaseNumber();
            if (stage.getCaseYear() != null) fullCase += " / " + stage.getCaseYear();
            Label caseLabel = new Label(fullCase);
            caseLabel.getStyleClass().add("stage-card-detail-label");
            infoBox.getChildren().add(caseLabel);
        }

        // ===== Stage Actions (Buttons) =====
        HBox actionsBox = createStageActions(stage);

        // ===== Summary =====
        VBox summaryBox = createStageSummary(stage);

        card.getChildren().addAll(header, infoBox, new Separator(), actionsBox, summaryBox);
        return card;
    }

    /**
     * Each button opens the matching modal form bound to this card's stage, so whatever that form
     * saves is appended to this stage's own list.
     */
    private HBox createStageActions(LegalCase stage) {
        HBox box = new HBox(8);
        box.setAlignment(Pos.CENTER_RIGHT);
        box.setPadding(new Insets(10, 5, 10, 5));

        Label addLabel = new Label("إضافة عناصر:");
        addLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: -primary-color;");

        Button addSessionBtn = createActionButton("+ جلسة", "success");
        addSessionBtn.setOnAction(e -> openJudicialSessionForm(stage));

        Button addJudgmentBtn = createActionButton("+ حكم", "accent");
        addJudgmentBtn.setOnAction(e -> openJudgmentForm(stage));

        Button addTaskBtn = createActionButton("+ مهمة", "secondary");
        addTaskBtn.setOnAction(e -> openAdministrativeTaskForm(stage));

        Button addExpertBtn = createActionButton("+ خبير", "purple");
        addExpertBtn.setOnAction(e -> openExpertForm(stage));

        Button addInvestBtn = createActionButton("+ تحقيق", "warning");
        addInvestBtn.setOnAction(e -> openInvestigationForm(stage));

        Button addProcBtn = createActionButton("+ إجراء تنفيذ", "orange");
        addProcBtn.setOnAction(e -> openExecutionProcedureForm(stage));

        Button addReportBtn = createActionButton("+ محضر", "danger");
        addReportBtn.setOnAction(e -> openPoliceReportForm(stage));

        box.getChildren().addAll(addLabel, addSessionBtn, addJudgmentBtn, addTaskBtn, addExpertBtn, addInvestBtn,
                addProcBtn, addReportBtn);
        return box;
    }

    private Button createActionButton(String text, String variant) {
        Button btn = new Button(text);
        // The variant name is added as a second style class next to stage-action-bar-button, so
        // the stylesheet picks each button's colour from it.
        btn.getStyleClass().addAll("stage-action-bar-button", variant);
        return btn;
    }

    private VBox createStageSummary(LegalCase stage) {
        VBox summary = new VBox(5);
        summary.setPadding(new Insets(10, 0, 0, 0));

        // Each getter must return a non-null list, since size is called on it directly;
        // addSummaryLine drops zero counts, so a stage with nothing added shows an empty summary
        // area.
        addSummaryLine(summary, "الجلسات المضافة:", stage.getSessions().size());
        addSummaryLine(summary, "الأحكام المضافة:", stage.getJudgments().size());
        addSummaryLine(summary, "المهام المضافة:", stage.getAdministrativeTasks().size());
        addSummaryLine(summary, "الخبراء المضافين:", stage.getExperts().size());
        addSummaryLine(summary, "التحقيقات المضافة:", stage.getProsecutionInvestigations().size());
        addSummaryLine(summary, "إجراءات التنفيذ:", stage.getExecutionProcedures().size());
        addSummaryLine(summary, "المحاضر المضافة:", stage.getPoliceReports().size());

        return summary;
    }

    /**
     * Only positive counts produce a line; a count of 3 renders as a bullet, the name and "(3)".
     */
    private void addSummaryLine(VBox box, String name, int count) {
        if (count > 0) {
            Label label = new Label("• " + name + " (" + count + ")");
            label.getStyleClass().add("stage-summary-label");
            box.getChildren().add(label);
        }
    }

    /**
     * Pattern shared by all the open*Form methods: load the form, give it lawsuit id 0 because
     * nothing is saved yet, register a listener and show the form modally. On save, the form's two
     * attachment lists are copied into new ArrayLists on the saved object, the object is added to
     * the stage, the window is closed and the cards are redrawn. A load failure is only logged,
     * with no message to the user.
     */
    private void openJudicialSessionForm(LegalCase stage) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/add-judicial-session-form.fxml"));
            Parent root = loader.load();
            AddJudicialSessionFormController controller = loader.getController();
            controller.setLawsuitId(0);
            controller.setListener(new AddJudicialSessionFormController.SessionFormListener() {
                @Override
                public void onSave(JudicialSession s) {
                    // handleNext later passes these two lists to AttachmentUtils.saveAttachments
                    // under SESSION, once the lawsuit has an id. Copying them detaches the lists
                    // from the form controller, whose window closes right after.
                    s.setDocuments(new ArrayList<>(controller.getAttachments()));
                    s.setRelatedDocuments(new ArrayList<>(controller.getPendingAttachments()));
                    stage.getSessions().add(s);
                    closeWindow(root);
                    refreshStages();
                }

                @Override
                public void onCancel() {
                    closeWindow(root);
                }
            });
            showFormWindow(root, "إضافة جلسة قضائية");
        } catch (IOException e) {
            LOGGER.error("Error", e);
        }
    }

    /**
     * Unlike the other forms, this one receives the whole lawsuit when it is known (otherwise id
     * -1) and the full stage list together with the current stage. It is sized and positioned by
     * placeWindow instead of showFormWindow.
     */
    private void openJudgmentForm(LegalCase stage) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judgment-form.fxml"));
            Parent root = loader.load();
            AddJudgmentController controller = loader.getController();
            if (currentLawsuit != null)
                controller.setLawsuit(currentLawsuit);
            else
                controller.setLawsuitId(-1);
            controller.setStages(stages, stage);
            controller.setListener(new AddJudgmentController.JudgmentSaveListener() {
                @Override
                public void onJudgmentSaved(Judgment j) {
                    j.setDocuments(new ArrayList<>(controller.getAttachments()));
                    j.setRelatedDocuments(new ArrayList<>(controller.getPendingAttachments()));
                    // The saved judgment is tied to this stage's id and takes the stage's
                    // instance-level name as its stage name; handleNext passes that stage id on when it writes the
                    // judgment's attachments.
                    j.setStageId(stage.getId());
                    j.setStageName(stage.getInstanceLevelName());
                    stage.getJudgments().add(j);
                    closeWindow(root);
                    refreshStages();
                }

                @Override
                public void onCancelled() {
                    closeWindow(root);
                }
            });
            Stage st = new Stage();
            st.setTitle("إضافة حكم قضائي");
            st.initModality(Modality.APPLICATION_MODAL);
            if (stagesContainer != null && stagesContainer.getScene() != null)
                st.initOwner(stagesContainer.getScene().getWindow());
            placeWindow(st, root, 700, 650);
            st.showAndWait();
        } catch (IOException e) {
            LOGGER.error("Error", e);
        }
    }

    private void openAdministrativeTaskForm(LegalCase stage) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/add-administrative-task-form.fxml"));
            Parent root = loader.load();
            AddAdministrativeTaskFormController controller = loader.getController();
            controller.setLawsuitId(0);
            controller.setListener(new AddAdministrativeTaskFormController.TaskFormListener() {
                @Override
                public void onSaved(AdministrativeTask t) {
                    // The task's attachments and documents lists receive the form's attachments
                    // and pending attachments respectively, and handleNext hands the same pair to
                    // saveAttachments under TASK.
                    t.setAttachments(new ArrayList<>(controller.getAttachments()));
                    t.setDocuments(new ArrayList<>(controller.getPendingAttachments()));
                    stage.getAdministrativeTasks().add(t);
                    closeWindow(root);
                    refreshStages();
                }

                @Override
                public void onCancelled() {
                    closeWindow(root);
                }
            });
            showFormWindow(root, "إضافة مهمة إدارية");
        } catch (IOException e) {
            LOGGER.error("Error", e);
        }
    }

    private void openExpertForm(LegalCase stage) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-expert-form.fxml"));
            Parent root = loader.load();
            AddExpertFormController controller = loader.getController();
            controller.setLawsuitId(0);
            controller.setListener(new AddExpertFormController.FormListener() {
                @Override
                public void onSave(Expert e) {
                    // Transfer attachments to the expert object
                    e.setDocuments(new ArrayList<>(controller.getAttachments()));
                    // The expert's documents and audit-entry lists are the pair handleNext reads
                    // back and passes to saveAttachments under EXPERT; when both are empty, no
                    // call is made for this expert.
                    e.setAuditEntries(new ArrayList<>(controller.getNewAttachments()));
                    
                    stage.getExperts().add(e);
                    closeWindow(root);
                    refreshStages();
                }
                @Override
                public void onCancel() {
                    closeWindow(root);
                }
            });
            showFormWindow(root, "إضافة خبير");
        } catch (IOException e) {
            LOGGER.error("Error", e);
        }
    }

    private void openInvestigationForm(LegalCase stage) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));
            Parent root = loader.load();
            AddProsecutionInvestigationFormController controller = loader.getController();
            controller.setLawsuitId(0);
            controller.setListener(new AddProsecutionInvestigationFormController.ProsecutionInvestigationListener() {
                @Override
                public void onSaved(ProsecutionInvestigation i) {
                    // Transfer attachments to the investigation object
                    i.setParties(new ArrayList<>(controller.getAttachments()));
                    // parties and relatedParties carry the form's attachment lists until
                    // handleNext saves them under INVESTIGATION and clears them.
                    i.setRelatedParties(new ArrayList<>(controller.getPendingAttachments()));
                    
                    stage.getProsecutionInvestigations().add(i);
                    closeWindow(root);
                    refreshStages();
                }
                @Override
                public void onCancelled() {
                    closeWindow(root);
                }
            });
            showFormWindow(root, "إضافة تحقيق نيابة");
        } catch (IOException e) {
            LOGGER.error("Error", e);
        }
    }

    private void openExecutionProcedureForm(LegalCase stage) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/add-execution-procedure-form.fxml"));
            Parent root = loader.load();
            AddExecutionProcedureFormController controller = loader.getController();
            controller.setLawsuitId(0);
            controller.setListener(new AddExecutionProcedureFormController.ExecutionProcedureFormListener() {
                @Override
                public void onSave(ExecutionProcedure p) {
                    // Transfer attachments to the procedure object
                    p.setSessions(new ArrayList<>(controller.getAttachments()));
                    // sessions and documents on ExecutionProcedure carry the form's attachment lists until
                    // handleNext saves them under EXECUTION and clears them.
                    p.setDocuments(new ArrayList<>(controller.getPendingAttachments()));
                    
                    stage.getExecutionProcedures().add(p);
                    closeWindow(root);
                    refreshStages();
                }

                @Override
                public void onCancel() {
                    closeWindow(root);
                }
            });
            showFormWindow(root, "إضافة إجراء تنفيذ");
        } catch (IOException e) {
            LOGGER.error("Error", e);
        }
    }

    private void openPoliceReportForm(LegalCase stage) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-police-report-form.fxml"));
            Parent root = loader.load();
            AddPoliceReportFormController controller = loader.getController();
            controller.setLawsuitId(0);
            controller.setListener(new AddPoliceReportFormController.ReportFormListener() {
                @Override
                public void onSave(PoliceReport r) {
                    // Transfer attachments to the report object
                    r.setParties(new ArrayList<>(controller.getAttachments()));
                    // The same pair on police reports is saved later under POLICE_REPORT, together
                    // with the report number.
                    r.setRelatedParties(new ArrayList<>(controller.getPendingAttachments()));

                    stage.getPoliceReports().add(r);
                    closeWindow(root);
                    refreshStages();
                }

                @Override
                public void onCancel() {
                    closeWindow(root);
                }
            });
            showFormWindow(root, "إضافة محضر شرطة");
        } catch (IOException e) {
            LOGGER.error("Error", e);
        }
    }

    /**
     * Show embedded form in a modal window - dimension sensitive
     */
    private void showFormWindow(Parent root, String title) {
        Stage st = new Stage();
        st.setTitle(title);
        st.initModality(Modality.APPLICATION_MODAL);
        if (stagesContainer != null && stagesContainer.getScene() != null)
            st.initOwner(stagesContainer.getScene().getWindow());
        double formWidth = 800;
        double formHeight = 650;
        if (root instanceof Region) {
            Region r = (Region) root;
            if (r.getPrefWidth() > 0) formWidth = r.getPrefWidth();
            if (r.getPrefHeight() > 0) formHeight = r.getPrefHeight();
        }
        StageLayout.showCenteredScene(st, root, formWidth, formHeight);
        st.showAndWait();
    }

    /**
     * Places the stage on the screen that contains the centre of the owning window. It falls back
     * to the primary screen when there is no owner or when that centre lies on no screen.
     */
    private void placeWindow(Stage stage, Parent root, double prefW, double prefH) {
        Window owner = (stagesContainer != null && stagesContainer.getScene() != null)
                ? stagesContainer.getScene().getWindow()
                : null;
        Screen targetScreen = null;
        if (owner != null) {
            double cx = owner.getX() + owner.getWidth() / 2;
            double cy = owner.getY() + owner.getHeight() / 2;
            for (Screen s : Screen.getScreens()) {
                if (s.getVisualBounds().contains(cx, cy)) {
                    targetScreen = s;
                    break;
                }
            }
        }
        if (targetScreen == null) {
            targetScreen = Screen.getPrimary();
        }
        Rectangle2D visualBounds = targetScreen.getVisualBounds();
        // The preferred size is capped at 85% of the screen and then raised to at least 400x350;
        // because the floor comes second, a very small screen still gets a 400x350 window. For
        // 700x650 on a 1366x728 screen, the cap gives 700x618.8.
        double maxW = visualBounds.getWidth() * 0.85;
        double maxH = visualBounds.getHeight() * 0.85;
        double w = Math.min(prefW, maxW);
        double h = Math.min(prefH, maxH);
        w = Math.max(w, 400);
        h = Math.max(h, 350);
        stage.setScene(new Scene(root, w, h));
        stage.setMinWidth(400);
        stage.setMinHeight(350);
        double x, y;
        if (owner != null) {
            x = owner.getX() + (owner.getWidth() - w) / 2;
            y = owner.getY() + (owner.getHeight() - h) / 2;
        } else {
            x = visualBounds.getMinX() + (visualBounds.getWidth() - w) / 2;
            y = visualBounds.getMinY() + (visualBounds.getHeight() - h) / 2;
        }
        // Clamps the position so the window stays inside the visual bounds. For an owner at x 1200
        // with width 400 on a 1366-wide screen, centring a 700-wide window gives 1050, and the
        // clamp pulls it back to 666 so its right edge meets the screen edge.
        x = Math.max(visualBounds.getMinX(), Math.min(x, visualBounds.getMaxX() - w));
        y = Math.max(visualBounds.getMinY(), Math.min(y, visualBounds.getMaxY() - h));
        stage.setX(x);
        stage.setY(y);
    }

    /**
     * Closes the stage that hosts the given form root and ignores a root that has no scene or
     * window. The cast assumes that window is a Stage, which holds for the windows this class
     * opens.
     */
    private void closeWindow(Parent node) {
        if (node != null && node.getScene() != null && node.getScene().getWindow() != null)
            ((Stage) node.getScene().getWindow()).close();
    }

    /**
     * Final save. It refuses an empty stage list, rewrites the builder's stage list from the
     * working list, saves the lawsuit, writes each child object's held attachments with the new
     * id, and finally swaps the window to the main view. Any exception from the save or the
     * navigation shows an error alert and leaves the user on this screen.
     */
    @FXML
    private void handleNext() {
        if (stages.isEmpty()) {
            showError("تنبيه", "يجب إضافة درجة تقاضي واحدة على الأقل للاستمرار.");
            return;
        }
        // Clearing first makes the method repeatable: if a save fails and the user presses the
        // button again, the builder still receives each stage only once.
        builder.getLitigationStages().clear();
        // One lawyer applies to the whole lawsuit, so the same id is written to every stage, null
        // when none is chosen. The lawyer object is cleared, leaving only the id for the
        // save.
        Integer selectedLawyerId = lawyerSelector != null ? lawyerSelector.getSelectedLawyerId() : null;
        for (LegalCase stage : stages) {
            stage.setLawyerId(selectedLawyerId);
            stage.setLawyer(null);
            builder.addLitigationStage(stage);
        }
        try {
            // newId is the value returned by builder.save(), and every attachment call below uses
            // it, so attachments are written only after the lawsuit has been saved.
            int newId = builder.save();
            DatabaseFacade facade = new DatabaseFacade();
            boolean attachmentsFailed = false;
            
            // Attachment saving is handled per item: a failure is logged and the loop moves on to
            // the next object. Lists are cleared only after a successful call, so a failed item
            // keeps its held files while saved ones are emptied. Items whose two lists are both
            // empty are skipped without a call.
            for (LegalCase stage : this.stages) {
                // Save Police Reports Attachments
                for (PoliceReport report : stage.getPoliceReports()) {
                    // Check if we have attachments staged
                    if (!report.getParties().isEmpty() || !report.getRelatedParties().isEmpty()) {
                        try {
                            // Police reports are the only type whose call also passes a report
                            // number.
                            AttachmentUtils.saveAttachments(facade, report.getParties(), report.getRelatedParties(),
                                    "POLICE_REPORT", report.getId(), newId, report.getStageId(), report.getReportNumber());
                            report.getParties().clear();
                            report.getRelatedParties().clear();
                        } catch (Exception e) {
                            LOGGER.error("Failed to save attachments for police report {}", report.getId(), e);
                            attachmentsFailed = true;
                        }
                    }
                }
                // Save Judicial Sessions Attachments
                for (JudicialSession session : stage.getSessions()) {
                    if (!session.getDocuments().isEmpty() || !session.getRelatedDocuments().isEmpty()) {
                        try {
                            AttachmentUtils.saveAttachments(facade, session.getDocuments(), session.getRelatedDocuments(),
                                    "SESSION", session.getId(), newId, session.getStageId());
                            session.getDocuments().clear();
                            session.getRelatedDocuments().clear();
                        } catch (Exception e) {
                            LOGGER.error("Failed to save attachments for session {}", session.getId(), e);
                            attachmentsFailed = true;
                        }
                    }
                }
                // Save Judgments Attachments
                for (Judgment judgment : stage.getJudgments()) {
                    if (!judgment.getDocuments().isEmpty() || !judgment.getRelatedDocuments().isEmpty()) {
                        try {
                            AttachmentUtils.saveAttachments(facade, judgment.getDocuments(), judgment.getRelatedDocuments(),
                                    "JUDGMENT", judgment.getId(), newId, judgment.getStageId());
                            judgment.getDocuments().clear();
                            judgment.getRelatedDocuments().clear();
                        } catch (Exception e) {
                            LOGGER.error("Failed to save attachments for judgment {}", judgment.getId(), e);
                            attachmentsFailed = true;
                        }
                    }
                }
                // Save Administrative Tasks Attachments
                for (AdministrativeTask task : stage.getAdministrativeTasks()) {
                    if (!task.getAttachments().isEmpty() || !task.getDocuments().isEmpty()) {
                        try {
                            AttachmentUtils.saveAttachments(facade, task.getAttachments(), task.getDocuments(),
                                    "TASK", task.getId(), newId, task.getStageId());
                            task.getAttachments().clear();
                            task.getDocuments().clear();
                        } catch (Exception e) {
                            LOGGER.error("Failed to save attachments for task {}", task.getId(), e);
                            attachmentsFailed = true;
                        }
                    }
                }
                // Save Experts Attachments
                for (Expert expert : stage.getExperts()) {
                    if (!expert.getDocuments().isEmpty() || !expert.getAuditEntries().isEmpty()) {
                        try {
                            AttachmentUtils.saveAttachments(facade, expert.getDocuments(), expert.getAuditEntries(),
                                    "EXPERT", expert.getId(), newId, expert.getStageId());
                            expert.getDocuments().clear();
                            expert.getAuditEntries().clear();
                        } catch (Exception e) {
                            LOGGER.error("Failed to save attachments for expert {}", expert.getId(), e);
                            attachmentsFailed = true;
                        }
                    }
                }
                // Save Prosecution Investigations Attachments
                for (ProsecutionInvestigation inv : stage.getProsecutionInvestigations()) {
                    if (!inv.getParties().isEmpty() || !inv.getRelatedParties().isEmpty()) {
                        try {
                            AttachmentUtils.saveAttachments(facade, inv.getParties(), inv.getRelatedParties(),
                                    "INVESTIGATION", inv.getId(), newId, inv.getStageId());
                            inv.getParties().clear();
                            inv.getRelatedParties().clear();
                        } catch (Exception e) {
                            LOGGER.error("Failed to save attachments for investigation {}", inv.getId(), e);
                            attachmentsFailed = true;
                        }
                    }
                }
                // Save Execution Procedures Attachments
                for (ExecutionProcedure proc : stage.getExecutionProcedures()) {
                    if (!proc.getSessions().isEmpty() || !proc.getDocuments().isEmpty()) {
                        try {
                            AttachmentUtils.saveAttachments(facade, proc.getSessions(), proc.getDocuments(),
                                    "EXECUTION", proc.getId(), newId, proc.getStageId());
                            proc.getSessions().clear();
                            proc.getDocuments().clear();
                        } catch (Exception e) {
                            LOGGER.error("Failed to save attachments for procedure {}", proc.getId(), e);
                            attachmentsFailed = true;
                        }
                    }
                }
            }

            // Runs only after every attachment loop has finished; the builder held by
            // SessionManager is reset before the scene is replaced.
            SessionManager.getInstance().resetBuilder();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/main-view.fxml"));
            Parent root = loader.load();
            // The current window is reused: its scene is replaced by the main view and maximised,
            // and no new window is opened.
            Stage stage = (Stage) nextButton.getScene().getWindow();
            stage.setScene(new Scene(root));
            stage.setTitle("المحامي الذكي - الواجهة الرئيسية");
            stage.setMaximized(true);
            // runLater defers the success alert, which shows the new id, until after the scene
            // swap, so it appears over the main view and does not block this handler.
            Platform.runLater(() -> {
                Alert a = new Alert(Alert.AlertType.INFORMATION);
                a.setTitle("نجاح");
                a.setHeaderText("تم الحفظ بنجاح");
                a.setContentText("تم إنشاء القضية بنجاح برقم: " + newId);
                a.showAndWait();
            });
            if (attachmentsFailed) {
                showError("تنبيه", "تم حفظ القضية لكن تعذر حفظ بعض المرفقات.");
            }
        } catch (Exception e) {
            LOGGER.error("Failed to save lawsuit", e);
            showError("خطأ في الحفظ", "تعذر حفظ القضية: " + e.getMessage());
        }
    }

    /**
     * Returns to the basic-info step in the same window and passes the same builder so its data is
     * kept. Stages added or deleted on this screen reach the builder only through handleNext, so
     * those changes are not carried back. A load failure is only logged.
     */
    @FXML
    private void navigateBack() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawsuit-basic-info.fxml"));
            Parent root = loader.load();
            AddLawsuitBasicInfoController controller = loader.getController();
            controller.setSession(builder);
            Stage stage = (Stage) backButton.getScene().getWindow();
            stage.setScene(new Scene(root));
            stage.setTitle("إنشاء دعوى - الخطوة 1: البيانات الأساسية");
        } catch (IOException e) {
            LOGGER.error("Failed to navigate back", e);
        }
    }

    /**
     * Queues the alert with runLater so the calling handler finishes first; the header is set to
     * null so only the title and message appear.
     */
    private void showError(String title, String message) {
        Platform.runLater(() -> {
            Alert a = new Alert(Alert.AlertType.ERROR);
            a.setTitle(title);
            a.setHeaderText(null);
            a.setContentText(message);
            a.showAndWait();
        });
    }
}
