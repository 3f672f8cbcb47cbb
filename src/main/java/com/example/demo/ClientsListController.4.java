/*
 * Builds the JavaFX view of a client's lawsuits. Each lawsuit becomes a card with a header,
 * quick-action buttons, a two-column parties grid, a details grid and one tab per litigation
 * stage. Each stage tab stacks a stage-info box above collapsible sections for sessions,
 * investigations, reports, procedures, tasks, experts and judgments, and dated lists are shown
 * newest first. Editing opens a modal FXML form whose controller reports back through a listener.
 * On save, this controller reloads the cases and then refreshes the view. The builder methods
 * create fresh nodes on every call, and the root pane's window serves as owner for dialogs.
 */
package com.example.demo;

import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.ProsecutionInvestigation;
import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientsListController {
    private static final Logger logger = LoggerFactory.getLogger(ClientsListController.class);

    // FXML fields
    @FXML private BorderPane rootPane;

    /**
     * Holds an attachment's title, two descriptions and file together. The fields are final and
     * set once by the constructor, so an instance cannot change after creation.
     */
    private static class Attachment {
        final String title;
        final String description;
        final File file;
        final String description2;

        /**
         * Stores each argument exactly as passed, with no validation, so null values are kept as
         * they are.
         */
        Attachment(String title, String description, File file, String description2) {
            this.title = title;
            this.description = description;
            this.file = file;
            this.description2 = description2;
        }
    }

    /**
     * Opens the lawsuit edit form in a modal window owned by this view's window. The method
     * returns as soon as the window is shown, and results arrive later through the listener
     * callbacks registered below.
     */
    private void openEditForm(Lawsuit lawsuit) {
        // Guards against a missing lawsuit before any FXML is loaded. The lawsuit's id is read
        // later for the title and logs, so a null here would otherwise fail further down.
        if (lawsuit == null) {
            showError("خطأ", "لا يمكن تحديد القضية المراد تعديلها.");
            return;
        }

        // Only IOException from loading the FXML is caught here. A NullPointerException from an
        // unattached rootPane, or any runtime error from the controller setters, propagates to the
        // caller.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/edit-lawsuit-form.fxml"));
            Parent root = loader.load();

            // The controller instance exists only after load() has run, so these calls must follow
            // it. The lawsuit is handed over before the window is shown so the form can display
            // its data.
            EditLawsuitController controller = loader.getController();
            controller.setLawsuit(lawsuit);

            // The anonymous listener lets the edit controller notify this view without holding a
            // reference to it. Save triggers a reload and refresh, while cancel only logs.
            controller.setListener(new EditLawsuitController.LawsuitEditListener() {
                @Override
                public void onLawsuitSaved(Lawsuit updatedLawsuit) {
                    // Refresh the case display after successful update
                    refreshAfterUpdate(updatedLawsuit.getId());
                    // The confirmation is shown after refreshAfterUpdate returns, so the user sees
                    // it once the reload and refresh calls have completed.
                    showInfo("تم التحديث", "تم تحديث بيانات القضية بنجاح.");
                    logger.info("Lawsuit updated successfully: ID = {}", updatedLawsuit.getId());
                }

                @Override
                public void onEditCancelled() {
                    logger.info("Lawsuit edit cancelled by user");
                    // No action needed on cancel
                }
            });

            // APPLICATION_MODAL blocks input to the application's other windows while the form is
            // open. initOwner ties the dialog to this view's window, and it requires rootPane to
            // already be in a scene, otherwise getScene() returns null.
            Stage editStage = new Stage();
            editStage.initModality(Modality.APPLICATION_MODAL);
            editStage.initOwner(rootPane.getScene().getWindow());
            editStage.setTitle("تعديل القضية #" + lawsuit.getId());
            editStage.setScene(new Scene(root));
            editStage.setResizable(true);
            // show() does not wait for the window to close, unlike showAndWait(), so the log line
            // below runs right after the form appears.
            editStage.show();

            logger.info("Opened edit lawsuit form for lawsuit ID: {}", lawsuit.getId());

        } catch (IOException e) {
            // The full exception goes to the log, while the user sees only its message appended to
            // the Arabic error text.
            logger.error("Failed to load edit lawsuit form", e);
            showError("خطأ في النظام", "لا يمكن فتح نموذج تعديل القضية: " + e.getMessage());
        }
    }

    /**
     * Reloads the cases first and then rebuilds the view, so the refreshed display reads the
     * reloaded data rather than the stale list.
     */
    private void refreshAfterUpdate(int lawsuitId) {
        // Reload cases to reflect changes
        loadClientCases();

        refreshView();
    }

    /**
     * Builds a single lawsuit card with its header, parties, details and stages,
     * plus quick action buttons.
     */
    private Node buildCaseCard(Lawsuit lawsuit) {
        // Assembles the card from four stacked sections in a fixed order: header, parties, details
        // and related stage information. The spacing of 20 separates those sections.
        VBox card = new VBox(20);
        card.getStyleClass().add("enhanced-case-card");

        // --- Header Section with Quick Actions ---
        VBox headerSection = new VBox(12);
        headerSection.getStyleClass().add("case-header-section");

        HBox headerTopRow = new HBox(15);
        headerTopRow.setAlignment(Pos.CENTER_LEFT);

        VBox headerInfo = new VBox(5);
        // Missing values get fallbacks, so the title never shows "null". For example, with a null
        // case number and a null year the title becomes "القضية رقم: غير محدد / 0", because a null
        // year becomes 0 for the %d slot.
        String caseNum = lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "غير محدد";
        int caseYear = lawsuit.getCaseYear() != null ? lawsuit.getCaseYear() : 0;
        Label caseTitle = new Label(String.format("القضية رقم: %s / %d", caseNum, caseYear));
        caseTitle.getStyleClass().add("case-number-title");

        String caseTypeText = lawsuit.getCaseType() != null ? lawsuit.getCaseType() : "غير محدد";
        Label caseType = new Label("نوع القضية: " + caseTypeText);
        caseType.getStyleClass().add("case-type-subtitle");

        // Case codes display
        HBox codesRow = new HBox(10);
        codesRow.setAlignment(Pos.CENTER_RIGHT);

        // Codes that are null or whitespace only are skipped entirely rather than shown as empty
        // labels. If both are missing, codesRow stays empty but is still added.
        if (lawsuit.getCaseCode() != null && !lawsuit.getCaseCode().trim().isEmpty()) {
            Label caseCode = new Label("رقم الملف: " + lawsuit.getCaseCode());
            caseCode.getStyleClass().add("case-code-label");
            codesRow.getChildren().add(caseCode);
        }

        if (lawsuit.getAutomaticCaseNumber() != null && !lawsuit.getAutomaticCaseNumber().trim().isEmpty()) {
            Label autoNumber = new Label("الرقم الآلي: " + lawsuit.getAutomaticCaseNumber());
            autoNumber.getStyleClass().add("auto-number-label");
            codesRow.getChildren().add(autoNumber);
        }

        headerInfo.getChildren().addAll(caseTitle, caseType, codesRow);
        // headerInfo takes all spare horizontal space in the top row, which pushes the
        // quick-action buttons to the far end.
        HBox.setHgrow(headerInfo, Priority.ALWAYS);

        // Quick Action Buttons
        HBox quickActions = new HBox(8);
        quickActions.setAlignment(Pos.CENTER_RIGHT);

        Button editButton = new Button("", loadImageView("/com/example/demo/icons/edit.png", 20));
        editButton.getStyleClass().add("case-action-button");
        Tooltip.install(editButton, new Tooltip("تعديل بيانات القضية"));
        // Each lambda captures this card's own lawsuit, so a button always acts on the lawsuit it
        // was built with, even after the card list is rebuilt.
        editButton.setOnAction(e -> onEditCase(lawsuit, e));

        Button viewDetailsButton = new Button("", loadImageView("/com/example/demo/icons/view.png", 20));
        viewDetailsButton.getStyleClass().add("case-action-button");
        Tooltip.install(viewDetailsButton, new Tooltip("عرض التفاصيل الكاملة"));
        viewDetailsButton.setOnAction(e -> onViewDetails(lawsuit, e));

        quickActions.getChildren().addAll(editButton, viewDetailsButton);

        headerTopRow.getChildren().addAll(headerInfo, quickActions);

        // Status and Dates Row
        HBox statusRow = new HBox(20);
        statusRow.setAlignment(Pos.CENTER_LEFT);
        statusRow.getStyleClass().add("case-status-box");

        // Registration date
        if (lawsuit.getCaseRegistrationDate() != null) {
            // The date is shown using its own toString(), with no formatter, so the displayed text
            // follows that type's default form.
            Label regDate = new Label("تاريخ القيد: " + lawsuit.getCaseRegistrationDate().toString());
            regDate.getStyleClass().add("case-date-info");
            statusRow.getChildren().add(regDate);
        }

        // Circuit number
        if (lawsuit.getCircuitNumber() != null && !lawsuit.getCircuitNumber().trim().isEmpty()) {
            Label circuit = new Label("الدائرة: " + lawsuit.getCircuitNumber());
            circuit.getStyleClass().add("case-circuit-info");
            statusRow.getChildren().add(circuit);
        }

        // The separator sits between the title/actions row and the status row. If neither the date
        // nor the circuit is present, statusRow is still added, but empty.
        headerSection.getChildren().addAll(headerTopRow, new Separator(), statusRow);


        // --- Parties Section ---
        VBox partiesSection = new VBox(15);
        partiesSection.getStyleClass().add("parties-section");

        Label partiesSectionTitle = new Label("أطراف القضية");
        partiesSectionTitle.getStyleClass().add("section-title");

        GridPane partiesGrid = new GridPane();
        partiesGrid.setHgap(25);
        partiesGrid.setVgap(15);
        partiesGrid.getStyleClass().add("parties-grid");

        // Two equal columns
        ColumnConstraints col1 = new ColumnConstraints();
        // Fixing both columns at 50% keeps the clients and litigants halves the same width
        // regardless of how long the names in them are.
        col1.setPercentWidth(50);
        ColumnConstraints col2 = new ColumnConstraints();
        col2.setPercentWidth(50);
        partiesGrid.getColumnConstraints().addAll(col1, col2);

        // Clients Section
        VBox clientsSection = buildPartiesSection("الموكلون", lawsuit.getClients(), lawsuit, true);
        GridPane.setColumnIndex(clientsSection, 0);
        GridPane.setRowIndex(clientsSection, 0);

        // Litigants Section
        VBox litigantsSection = buildPartiesSection("الخصوم", lawsuit.getLitigants(), lawsuit, false);
        GridPane.setColumnIndex(litigantsSection, 1);
        GridPane.setRowIndex(litigantsSection, 0);

        partiesGrid.getChildren().addAll(clientsSection, litigantsSection);
        partiesSection.getChildren().addAll(partiesSectionTitle, partiesGrid);

        // --- Case Details Section ---
        VBox detailsSection = new VBox(15);
        detailsSection.getStyleClass().add("case-details-section");

        Label detailsSectionTitle = new Label("تفاصيل القضية");
        detailsSectionTitle.getStyleClass().add("section-title");

        GridPane detailsGrid = buildCaseDetailsGrid(lawsuit);
        detailsGrid.getStyleClass().add("enhanced-lawsuit-details-grid");

        detailsSection.getChildren().addAll(detailsSectionTitle, detailsGrid);

        // --- Related Information Section ---
        VBox relatedInfoSection = new VBox(15);
        relatedInfoSection.getStyleClass().add("related-info-section");

        // Legal Stages Tabs
        TabPane stagesTabPane = buildStagesTabs(lawsuit);
        relatedInfoSection.getChildren().add(stagesTabPane);

        // Opponent Counsel Section (if exists)
        if (lawsuit.getOpposingCounsel() != null) {
            VBox counselSection = buildCollapsibleSection("محامي الخصوم",
                    createOpponentDetails(lawsuit.getOpposingCounsel()));
            relatedInfoSection.getChildren().add(counselSection);
        }

        card.getChildren().addAll(headerSection, partiesSection, detailsSection, relatedInfoSection);
        return card;
    }

    private TabPane buildStagesTabs(Lawsuit lawsuit) {
        TabPane stagesTabPane = new TabPane();
        // Tabs cannot be closed by the user, so every stage tab, or the single placeholder, stays
        // visible.
        stagesTabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        stagesTabPane.getStyleClass().add("stages-tab-pane");

        List<LegalCase> stages = lawsuit.getStages();
        // A null or empty stage list yields a single placeholder tab, and the method returns
        // early, so the per-stage loop never runs on missing data.
        if (stages == null || stages.isEmpty()) {
            Tab placeholderTab = new Tab("لا توجد درجات تقاضي");
            VBox placeholder = new VBox(20);
            placeholder.setAlignment(Pos.CENTER);
            placeholder.setPadding(new Insets(40));

            Label placeholderText = new Label("لم يتم إضافة أي درجة تقاضي لهذه القضية بعد.");
            placeholderText.getStyleClass().add("placeholder-text");

            placeholder.getChildren().add(placeholderText);
            placeholderTab.setContent(placeholder);
            stagesTabPane.getTabs().add(placeholderTab);
            return stagesTabPane;
        }

        for (LegalCase stage : stages) {
            String tabTitle = stage.getStageName();
            // A non-blank stage case number is appended in parentheses. For example, a stage with
            // case number 15 gets the tab title "<stageName> (15)", while a blank or null number
            // leaves just the stage name.
            if (stage.getCaseNumber() != null && !stage.getCaseNumber().trim().isEmpty()) {
                tabTitle += " (" + stage.getCaseNumber() + ")";
            }

            Tab stageTab = new Tab(tabTitle);

            // Scroll pane holding all of the stage's content
            ScrollPane stageScrollPane = new ScrollPane();
            // fitToWidth makes the content match the viewport width, and with the horizontal bar
            // disabled the stage content scrolls only vertically.
            stageScrollPane.setFitToWidth(true);
            stageScrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            stageScrollPane.getStyleClass().add("stage-scroll-pane");

            VBox stageContent = new VBox(15);
            stageContent.setPadding(new Insets(20));
            stageContent.getStyleClass().add("stage-content");

            // Stage Information Section
            VBox stageInfoSection = buildStageInfo(stage);
            stageContent.getChildren().add(stageInfoSection);

            // Collapsible Sections for Stage Data
            VBox sessionsSection = buildCollapsibleSection("الجلسات",
                    buildSessionsSection(lawsuit, stage));

            VBox investigationsSection = buildCollapsibleSection("التحقيقات",
                    buildInvestigationsSection(lawsuit, stage));

            VBox reportsSection = buildCollapsibleSection("المحاضر",
                    buildReportsSection(lawsuit, stage));

            VBox proceduresSection = buildCollapsibleSection("إجراءات التنفيذ",
                    buildProcedureSection(lawsuit, stage));

            VBox tasksSection = buildCollapsibleSection("المهام الإدارية",
                    buildTaskSection(lawsuit, stage));

            VBox experstSection = buildCollapsibleSection("الخبراء",
                    buildStageExpertSection(lawsuit, stage));

            VBox judgmentsSection = buildCollapsibleSection("الأحكام",
                    buildJudgmentSection(lawsuit, stage));

            // The sections are added in this fixed order, which is the order they appear top to
            // bottom in each stage tab.
            stageContent.getChildren().addAll(
                    sessionsSection, investigationsSection, reportsSection,
                    proceduresSection, tasksSection, experstSection, judgmentsSection);

            stageScrollPane.setContent(stageContent);
            stageTab.setContent(stageScrollPane);
            stagesTabPane.getTabs().add(stageTab);
        }

        return stagesTabPane;
    }

    private VBox buildStageInfo(LegalCase stage) {
        VBox stageInfo = new VBox(12);
        stageInfo.getStyleClass().add("stage-info-box");
        // These inline styles use looked-up colors such as -bg-card and -shadow-sm. These must be
        // defined by a stylesheet on this node or an ancestor for JavaFX to resolve them.
        stageInfo.setStyle(
                "-fx-background-color: linear-gradient(to bottom, -bg-card, -bg-hover);" +
                        "-fx-padding: 15;" +
                        "-fx-border-radius: 10;" +
                        "-fx-background-radius: 10;" +
                        "-fx-border-color: -border-default;" +
                        "-fx-border-width: 1;" +
                        "-fx-effect: -shadow-sm;"
        );

        HBox stageHeader = new HBox(10);
        stageHeader.setAlignment(Pos.CENTER_LEFT);

        Label stageTitle = new Label("معلومات الدرجة الأساسية");
        stageTitle.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: -text-primary;");

        Region spacer = new Region();
        // The growing spacer takes the free width in the header, pushing the status badge to the
        // opposite end from the title.
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // A null or blank status shows "غير محدد". The badge's colors are fixed in the style below
        // and do not vary with the status text.
        Label statusBadge = new Label(stage.getStatus() != null && !stage.getStatus().trim().isEmpty() ? stage.getStatus() : "غير محدد");
        statusBadge.setStyle(
                "-fx-background-color: -status-success-bg; " +
                        "-fx-text-fill: -status-success-strong; " +
                        "-fx-padding: 5 12; " +
                        "-fx-background-radius: 15; " +
                        "-fx-font-size: 12px; " +
                        "-fx-font-weight: bold;"
        );

        stageHeader.getChildren().addAll(stageTitle, spacer, statusBadge);

        GridPane infoGrid = new GridPane();
        infoGrid.setHgap(30);
        infoGrid.setVgap(12);
        infoGrid.setPadding(new Insets(10, 0, 0, 0));

        // The row counter advances only when a field is present, so the rows stay contiguous. For
        // example, if only the court and the judge are set, they land in rows 0 and 1.
        int row = 0;

        if (stage.getCaseNumber() != null && !stage.getCaseNumber().trim().isEmpty()) {
            // The year is appended only when non-null. A case number 7 with year 2020 shows "7 /
            // 2020", while with no year it shows just "7".
            addGridRow(infoGrid, row++, "رقم القضية",
                    stage.getCaseNumber() + (stage.getCaseYear() != null ? " / " + stage.getCaseYear() : ""));
        }

        if (stage.getCourtName() != null && !stage.getCourtName().trim().isEmpty()) {
            addGridRow(infoGrid, row++, "المحكمة", stage.getCourtName());
        }

        if (stage.getCircuitName() != null && !stage.getCircuitName().trim().isEmpty()) {
            addGridRow(infoGrid, row++, "الدائرة", stage.getCircuitName());
        }

        if (stage.getJudgeName() != null && !stage.getJudgeName().trim().isEmpty()) {
            addGridRow(infoGrid, row++, "القاضي", stage.getJudgeName());
        }

        if (stage.getArchiveNumber() != null && !stage.getArchiveNumber().trim().isEmpty()) {
            addGridRow(infoGrid, row++, "صفة الموكل", stage.getArchiveNumber());
        }

        if (stage.getArchiveLocation() != null && !stage.getArchiveLocation().trim().isEmpty()) {
            addGridRow(infoGrid, row++, "صفة الخصم", stage.getArchiveLocation());
        }

        stageInfo.getChildren().addAll(stageHeader, new Separator(), infoGrid);
        return stageInfo;
    }

    /**
     * Builds the sessions section of a stage, newest first.
     */
    private VBox buildSessionsSection(Lawsuit lawsuit, LegalCase stage) {
        VBox sessionsContainer = new VBox(10);
        // Top padding of 15 separates the list from whatever sits above it inside the collapsible
        // section.
        sessionsContainer.setStyle("-fx-padding: 15 0 0 0;");

        // Add header with button
        HBox sessionsHeader = new HBox(10);
        sessionsHeader.setAlignment(Pos.CENTER_LEFT);
        sessionsHeader.getStyleClass().add("lawsuit-card-header");

        Label sessionsTitle = new Label("الجلسات القضائية");
        sessionsTitle.getStyleClass().add("details-section-title");
        // The title grows to fill the header, which keeps the add button at the far end of the
        // row.
        HBox.setHgrow(sessionsTitle, Priority.ALWAYS);

        Button addSessionBtn = new Button("إضافة جلسة");
        addSessionBtn.getStyleClass().add("success-button-small");
        addSessionBtn.setOnAction(e -> onAddSession(lawsuit, e));

        sessionsHeader.getChildren().addAll(sessionsTitle, addSessionBtn);
        sessionsContainer.getChildren().add(sessionsHeader);

        List<JudicialSession> sessions = stage.getSessions();
        if (sessions != null && !sessions.isEmpty()) {
            // Sorting runs on a stream, so the stage's own list keeps its order. Sessions are
            // ordered newest date first, and sessions with no date go last; with dates A < B and
            // one null, the cards appear as B, A, null.
            sessions.stream()
                    .sorted(Comparator.comparing(JudicialSession::getSessionDate,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(session -> {
                        Node sessionCard = createSessionCard(session, lawsuit);
                        sessionsContainer.getChildren().add(sessionCard);
                    });
        } else {
            Label noSessionsLabel = createPlaceholderLabel("لا توجد جلسات مسجلة لهذه المرحلة.");
            sessionsContainer.getChildren().add(noSessionsLabel);
        }

        return sessionsContainer;
    }

    /**
     * Builds the investigations section of a stage, newest first.
     */
    private VBox buildInvestigationsSection(Lawsuit lawsuit, LegalCase stage) {
        VBox investigationsContainer = new VBox(10);
        investigationsContainer.setStyle("-fx-padding: 15 0 0 0;");

        // Add header with button
        HBox investigationsHeader = new HBox(10);
        investigationsHeader.setAlignment(Pos.CENTER_LEFT);
        investigationsHeader.getStyleClass().add("lawsuit-card-header");

        Label investigationsTitle = new Label("جلسات التحقيق");
        investigationsTitle.getStyleClass().add("details-section-title");
        HBox.setHgrow(investigationsTitle, Priority.ALWAYS);

        Button addInvestigationBtn = new Button("إضافة تحقيق");
        addInvestigationBtn.getStyleClass().add("success-button-small");
        addInvestigationBtn.setOnAction(e -> onAddInvestigation(lawsuit, e));

        investigationsHeader.getChildren().addAll(investigationsTitle, addInvestigationBtn);
        investigationsContainer.getChildren().add(investigationsHeader);

        List<ProsecutionInvestigation> investigations = stage.getProsecutionInvestigations();
        if (investigations != null && !investigations.isEmpty()) {
            // Uses the same ordering as sessions: the latest investigation date comes first, and
            // undated investigations come last. The stage's list itself is not reordered.
            investigations.stream()
                    .sorted(Comparator.comparing(ProsecutionInvestigation::getInvestigationDate,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(investigation -> {
                        Node investigationCard = buildInvestigationCard(investigation, lawsuit);
                        investigationsContainer.getChildren().add(investigationCard);
                    });
        } else {
            Label noInvestigationsLabel = createPlaceholderLabel("لا توجد جلسات تحقيق مسجلة لهذه المرحلة.");
            investigationsContainer.getChildren().add(noInvestigationsLabel);
        }

        return investigationsContainer;
    }

    /**
     * Builds the police reports section of a stage, newest first.
     */
    private VBox buildReportsSection(Lawsuit lawsuit, LegalCase stage) {
        VBox reportsContainer = new VBox(10);
        reportsContainer.setStyle("-fx-padding: 15 0 0 0;");

        // Add header with button
        HBox reportsHeader = new HBox(10);
        reportsHeader.setAlignment(Pos.CENTER_LEFT);
        reportsHeader.getStyleClass().add("lawsuit-card-header");

        Label reportsTitle = new Label("المحاضر");
        reportsTitle.getStyleClass().add("details-section-title");
        HBox.setHgrow(reportsTitle, Priority.ALWAYS);

        Button addReportBtn = new Button("إضافة محضر");
        addReportBtn.getStyleClass().add("success-button-small");
        addReportBtn.setOnAction(e -> onAddReport(lawsuit, e));

        reportsHeader.getChildren().addAll(reportsTitle, addReportBtn);
        reportsContainer.getChildren().add(reportsHeader);

        List<PoliceReport> reports = stage.getPoliceReports();
        if (reports != null && !reports.isEmpty()) {
            // Reports are ordered by report date descending with nulls last, and each one is
            // rendered through buildSessionCard.
            reports.stream()
                    .sorted(Comparator.comparing(PoliceReport::getReportDate,
                            Comparator.nullsLast(Comparator.reverseOrder())))
                    .forEach(report -> {
                        Node reportNode = buildSessionCard(report);
                        reportsContainer.getChildren().add(reportNode);
                    });
        } else {
            // An empty or null report list leaves only the header with its add button, followed by
            // this placeholder label.
            Label noReportsLabel = createPlaceholderLabel("لا توجد محاضر مسجلة لهذه المرحلة.");
            reportsContainer.getChildren().add(noReportsLabel);
        }

        return reportsContainer;
    }


}
