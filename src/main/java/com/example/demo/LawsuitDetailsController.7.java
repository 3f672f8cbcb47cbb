/*
 * Builds the right-to-left JavaFX detail sections for a legal case: administrative tasks,
 * appointed experts, police reports, opposing counsel and judgments. Each add method reads one
 * list, either from the LegalCase or, for judgments, from the JudgmentDao. It then appends to the
 * caller's VBox either a card with a counted section header holding one item box per entry, or a
 * placeholder box when the list is null or empty. The item builders share the same layout: a
 * header row with title and badges, a two-column field grid, then optional text, date and amount
 * boxes, each added only when its value is present. The order in which the add methods are called
 * decides the order of the sections in the content.
 */
package com.example.demo;

import com.example.demo.dao.JudgmentDao;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Expert;
import com.example.demo.model.Judgment;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.PoliceReport;
import com.example.demo.utilities.SettingsStore;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for displaying lawsuit details.
 */
public class LawsuitDetailsController {

    /**
     * Unlike java.util.function.Supplier, call may throw a checked Exception, so a lambda that
     * throws checked exceptions can be passed without wrapping it in try/catch.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T call() throws Exception;
    }

    private static final Logger logger = LoggerFactory.getLogger(LawsuitDetailsController.class);
    /**
     * Renders dates as a four-digit year, two-digit month and two-digit day separated by slashes.
     * DateTimeFormatter is immutable, so this one static instance serves every date label built
     * below.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    /**
     * Obtained once for each controller instance when the field is initialised. addJudgments uses
     * it to load judgments.
     */
    private final JudgmentDao lawsuitDao = daoProvider.getJudgmentDao();

    /**
     * Mutable holder that groups the loaded lawsuit with its computed amounts, layout values,
     * paging index and lists. Only lawsuit is final and is set by the constructor; every other
     * field starts at its Java default or at the initialiser shown.
     */
    private static final class DetailsState {
        final Lawsuit lawsuit;
        double totalFees;
        double paidAmount;
        double remainingAmount;
        /**
         * Starts as a fixed placeholder text, so the status is never null before real data is
         * assigned.
         */
        String statusText = "غير محدد";
        double bottomMargin;
        double spacing;
        double penaltyAmount;
        double extraAmount;
        boolean loaded;
        int pageIndex;
        /**
         * Initialised to an empty list, so code that reads it before loading sees an empty list,
         * not null.
         */
        List<LawsuitAlert> items = new ArrayList<>();
        /**
         * Keyed by an Integer, with each key holding a list of column-name-to-value maps. The map
         * object itself is final; only its entries change.
         */
        final Map<Integer, List<Map<String, Object>>> rowsByStage = new HashMap<>();

        DetailsState(Lawsuit lawsuit) {
            this.lawsuit = lawsuit;
        }
    }

    /**
     * A label, value and hint triple that addFieldGrid lays out. Every shown caller passes null
     * for hint, and the value may also be null when the source getter returns null.
     */
    private static class DetailRow {
        String label;
        String value;
        String hint;

        DetailRow(String label, String value, String hint) {
            this.label = label;
            this.value = value;
            this.hint = hint;
        }
    }

    /**
     * Reads the case's tasks and appends a counted card with one box per task. A null list and an
     * empty list both produce the same placeholder box, so the section is never missing from the
     * content.
     */
    private void addAdministrativeTasks(LegalCase legalCase, VBox content) {
        List<AdministrativeTask> tasks = legalCase.getAdministrativeTasks();
        if (tasks != null && !tasks.isEmpty()) {
            VBox taskSection = createCard();
            taskSection.getChildren().add(createSectionHeader("المهام الإدارية", "📋", tasks.size()));
            VBox tasksContainer = new VBox(8);
            // The container is set to RIGHT_TO_LEFT explicitly, and the task boxes inside inherit
            // it, so the right-to-left layout holds even if the card itself is oriented
            // differently.
            tasksContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            tasksContainer.setMaxWidth(Double.MAX_VALUE);
            for (AdministrativeTask task : tasks) {
                VBox taskBox = createTaskBox(task);
                tasksContainer.getChildren().add(taskBox);
            }
            taskSection.getChildren().add(tasksContainer);
            content.getChildren().add(taskSection);
        } else {
            content.getChildren().add(createEmptyBox("لا توجد مهام إدارية مسجلة", "📋"));
        }
    }

    /**
     * Builds one task item: a header row, an optional field grid, optional description and actions
     * boxes, and an expenses stat only when expenses are positive.
     */
    private VBox createTaskBox(AdministrativeTask task) {
        VBox taskBox = new VBox(8);
        taskBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        taskBox.setMaxWidth(Double.MAX_VALUE);
        // After the base "ld-item" class, at most one accent class is added, chosen by an exact
        // match on the three fixed priority strings. A null priority or any other value adds no
        // accent class, because equals is called on the literal.
        taskBox.getStyleClass().add("ld-item");
        
        // Priority-based styling
        if ("عالية".equals(task.getPriority())) {
            taskBox.getStyleClass().add("ld-accent-bad");
        } else if ("متوسطة".equals(task.getPriority())) {
            taskBox.getStyleClass().add("ld-accent-warn");
        } else if ("منخفضة".equals(task.getPriority())) {
            taskBox.getStyleClass().add("ld-accent-ok");
        }
        
        HBox headerRow = new HBox(10);
        headerRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        
        // Falls back to a fixed title when the task has none, so the header row always has a
        // label.
        Label titleLabel = new Label(task.getTitle() != null ? task.getTitle() : "مهمة إدارية");
        titleLabel.getStyleClass().add("ld-session-title");
        titleLabel.setWrapText(true);
        headerRow.getChildren().add(titleLabel);
        
        // Type, priority and status each add a header element only when they are non-null.
        // Priority therefore affects both the accent class and a separate label.
        if (task.getTaskType() != null) {
            headerRow.getChildren().add(createBadge(task.getTaskType(), "-secondary-color"));
        }
        
        if (task.getPriority() != null) {
            Label priorityLabel = createPriorityLabel(task.getPriority());
            headerRow.getChildren().add(priorityLabel);
        }
        
        if (task.getStatus() != null) {
            Label statusLabel = createStatusLabel(task.getStatus());
            headerRow.getChildren().add(statusLabel);
        }
        
        taskBox.getChildren().add(headerRow);
        
        // Grid layout for task details
        List<DetailRow> rows = new ArrayList<>();
        // Assignee and responsible person are always added as rows, even when null. The two dates
        // are added only when set, and they are formatted with the shared pattern.
        rows.add(new DetailRow("المعين إلى", task.getAssignee(), null));
        rows.add(new DetailRow("المسؤول", task.getResponsiblePerson(), null));
        if (task.getDueDate() != null) rows.add(new DetailRow("تاريخ الاستحقاق", task.getDueDate().format(dateFormatter), null));
        if (task.getCompletedDate() != null) rows.add(new DetailRow("تاريخ الإنجاز", task.getCompletedDate().format(dateFormatter), null));
        
        GridPane grid = createDefaultGrid(2);
        addFieldGrid(grid, rows, 2, 0);
        // The grid is attached only if addFieldGrid placed at least one node, so a task with
        // nothing to show gets no empty grid.
        if (!grid.getChildren().isEmpty()) {
            taskBox.getChildren().add(grid);
        }
        
        if (hasText(task.getDescription())) {
            taskBox.getChildren().add(createFieldBox("الوصف", task.getDescription(), "📝", "#f5f5f5"));
        }
        
        if (hasText(task.getActions())) {
            taskBox.getChildren().add(createFieldBox("الإجراءات", task.getActions(), "⚙️", "#e3f2fd"));
        }
        
        // Expenses of zero or less show no stat box; for example, 0.0 is skipped and 150.0 is
        // shown with the currency from SettingsStore.
        if (task.getExpenses() > 0) {
            taskBox.getChildren().add(createStatBox("المصاريف", task.getExpenses(), SettingsStore.getCurrency(), "ok", false));
        }
        
        return taskBox;
    }

    /**
     * Follows the same list, card and placeholder pattern as the task section, with one expert box
     * per entry.
     */
    private void addExperts(LegalCase legalCase, VBox content) {
        List<Expert> experts = legalCase.getExperts();
        if (experts != null && !experts.isEmpty()) {
            VBox expertSection = createCard();
            expertSection.getChildren().add(createSectionHeader("الخبراء المنتدبون", "👨‍🔬", experts.size()));
            VBox expertsContainer = new VBox(8);
            expertsContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            expertsContainer.setMaxWidth(Double.MAX_VALUE);
            for (Expert expert : experts) {
                VBox expertBox = createExpertBox(expert);
                expertsContainer.getChildren().add(expertBox);
            }
            expertSection.getChildren().add(expertsContainer);
            content.getChildren().add(expertSection);
        } else {
            content.getChildren().add(createEmptyBox("لا يوجد خبراء مسجلون", "👨‍🔬"));
        }
    }

    /**
     * Builds one expert item: a name and specialization block, an optional report status, edit and
     * delete buttons, a two-column contact and appointment grid, an optional mission box, an
     * optional dates strip, and a fees box that is always added.
     */
    private VBox createExpertBox(Expert expert) {
        VBox expertBox = new VBox(8);
        expertBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        expertBox.setMaxWidth(Double.MAX_VALUE);
        expertBox.getStyleClass().add("ld-item");
        
        // Header with name and actions
        HBox headerRow = new HBox(10);
        headerRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        headerRow.setMaxWidth(Double.MAX_VALUE);
        
        VBox nameBox = new VBox(3);
        nameBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        nameBox.setMaxWidth(Double.MAX_VALUE);
        // Both nameBox and headerSpacer grow with Priority.ALWAYS, so the header's spare width is
        // shared between them. This pushes the action buttons to the far end of the row.
        HBox.setHgrow(nameBox, Priority.ALWAYS);
        
        Label nameLabel = new Label(expert.getName() != null ? expert.getName() : "خبير");
        nameLabel.getStyleClass().add("ld-session-title");
        nameLabel.setWrapText(true);
        nameBox.getChildren().add(nameLabel);
        
        if (hasText(expert.getSpecialization())) {
            Label specLabel = new Label(expert.getSpecialization());
            specLabel.getStyleClass().add("ld-session-meta");
            specLabel.setWrapText(true);
            nameBox.getChildren().add(specLabel);
        }
        
        headerRow.getChildren().add(nameBox);
        
        if (hasText(expert.getReportStatus())) {
            Label statusLabel = createStrongStatusLabel(expert.getReportStatus());
            headerRow.getChildren().add(statusLabel);
        }
        
        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        headerRow.getChildren().add(headerSpacer);
        
        HBox actionsBox = new HBox(4);
        actionsBox.setAlignment(Pos.CENTER_LEFT);
        Button editButton = createIconButton("edit.png", "تعديل الخبير", "action-btn-edit");
        // Each handler's lambda captures this box's expert, so the buttons act on the entry they
        // are shown with, and the triggering event is passed along to the handler.
        editButton.setOnAction(e -> editExpert(expert, e));
        Button deleteButton = createIconButton("delete.png", "حذف الخبير", "action-btn-delete");
        deleteButton.setOnAction(e -> deleteExpert(expert, e));
        actionsBox.getChildren().addAll(editButton, deleteButton);
        headerRow.getChildren().add(actionsBox);
        
        expertBox.getChildren().add(headerRow);
        
        // Two-column grid for details
        GridPane grid = createDefaultGrid(2);
        
        // colR sits in grid column 0. The grid inherits the box's RIGHT_TO_LEFT orientation, so
        // column 0 is drawn on the right side.
        VBox colR = new VBox(8);
        colR.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        colR.setMaxWidth(Double.MAX_VALUE);
        appendField(colR, "الهاتف", expert.getPhone());
        appendField(colR, "العنوان", expert.getAddress());
        grid.add(colR, 0, 0);
        
        VBox colL = new VBox(8);
        colL.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        colL.setMaxWidth(Double.MAX_VALUE);
        appendField(colL, "رقم قرار الندب", expert.getAppointmentDecisionNumber());
        // The appointment date is formatted only when present, because calling format on a null
        // date would throw.
        if (expert.getAppointmentDate() != null) appendField(colL, "تاريخ الندب", expert.getAppointmentDate().format(dateFormatter));
        appendField(colL, "الجهة المصدرة", expert.getIssuingAuthority());
        grid.add(colL, 1, 0);
        
        expertBox.getChildren().add(grid);
        
        // Mission description
        if (hasText(expert.getMissionDescription())) {
            expertBox.getChildren().add(createFieldBox("وصف المأمورية", expert.getMissionDescription(), "📝", "#c5cae9"));
        }
        
        // Important dates section
        HBox datesBox = new HBox(10);
        datesBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        datesBox.setAlignment(Pos.CENTER_LEFT);
        datesBox.setMaxWidth(Double.MAX_VALUE);
        
        if (expert.getMeetingDate() != null) {
            datesBox.getChildren().add(createDateStat("🤝", "أول اجتماع", expert.getMeetingDate(), "-text-muted"));
        }
        
        if (expert.getReportDueDate() != null) {
            datesBox.getChildren().add(createDateStat("⏰", "أجل التسليم", expert.getReportDueDate(), "-status-danger-strong"));
        }
        
        if (expert.getReportSubmittedDate() != null) {
            datesBox.getChildren().add(createDateStat("✅", "تاريخ الإيداع", expert.getReportSubmittedDate(), "-status-success-strong"));
        }
        
        // The dates strip is attached only when at least one of the three dates exists, which
        // avoids an empty row.
        if (!datesBox.getChildren().isEmpty()) {
            expertBox.getChildren().add(datesBox);
        }
        
        // Unlike the other parts of the box, the fees box is appended for every expert with no
        // condition.
        expertBox.getChildren().add(createSessionFeesBox(expert));
        
        return expertBox;
    }

    /**
     * Follows the same list, card and placeholder pattern as the task and expert sections, with
     * one report box per entry.
     */
    private void addPoliceReports(LegalCase legalCase, VBox content) {
        List<PoliceReport> reports = legalCase.getPoliceReports();
        if (reports != null && !reports.isEmpty()) {
            VBox reportSection = createCard();
            reportSection.getChildren().add(createSectionHeader("المحاضر", "👮", reports.size()));
            VBox reportsContainer = new VBox(8);
            reportsContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            reportsContainer.setMaxWidth(Double.MAX_VALUE);
            for (PoliceReport report : reports) {
                VBox reportBox = createPoliceReportBox(report);
                reportsContainer.getChildren().add(reportBox);
            }
            reportSection.getChildren().add(reportsContainer);
            content.getChildren().add(reportSection);
        } else {
            content.getChildren().add(createEmptyBox("لا توجد محاضر مسجلة", "👮"));
        }
    }

    /**
     * Builds one police report item: a numbered title with an optional date badge, edit and delete
     * buttons, a six-field grid, an optional incident time badge, and optional description and
     * notes boxes.
     */
    private VBox createPoliceReportBox(PoliceReport report) {
        VBox reportBox = new VBox(8);
        reportBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        reportBox.setMaxWidth(Double.MAX_VALUE);
        reportBox.getStyleClass().add("ld-item");
        
        HBox headerRow = new HBox(10);
        headerRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        
        VBox titleBox = new VBox(3);
        titleBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        HBox.setHgrow(titleBox, Priority.ALWAYS);
        
        // The title is always a fixed prefix followed by either the report number or a
        // placeholder, so it is never blank.
        Label titleLabel = new Label("محضر رقم " + (report.getReportNumber() != null ? report.getReportNumber() : "غير محدد"));
        titleLabel.getStyleClass().add("ld-session-title");
        titleLabel.setWrapText(true);
        titleBox.getChildren().add(titleLabel);
        
        if (report.getReportDate() != null) {
            Label dateLabel = createBadge(report.getReportDate().format(dateFormatter), "-text-muted");
            titleBox.getChildren().add(dateLabel);
        }
        
        headerRow.getChildren().add(titleBox);
        
        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        headerRow.getChildren().add(headerSpacer);
        
        HBox actionsBox = new HBox(4);
        actionsBox.setAlignment(Pos.CENTER_LEFT);
        Button editButton = createIconButton("edit.png", "تعديل المحضر", "action-btn-edit");
        editButton.setOnAction(e -> editPoliceReport(report, e));
        Button deleteButton = createIconButton("delete.png", "حذف المحضر", "action-btn-delete");
        deleteButton.setOnAction(e -> deletePoliceReport(report, e));
        actionsBox.getChildren().addAll(editButton, deleteButton);
        headerRow.getChildren().add(actionsBox);
        
        reportBox.getChildren().add(headerRow);
        
        // All six identifier rows are added without checking, even when a value is null. Any
        // filtering of empty values is left to addFieldGrid, and the check below then decides
        // whether the grid is shown at all.
        List<DetailRow> rows = new ArrayList<>();
        rows.add(new DetailRow("القسم", report.getPoliceStation(), null));
        rows.add(new DetailRow("الضابط المحرر", report.getOfficerName(), null));
        rows.add(new DetailRow("الرقم الأولي", report.getInitialNumber(), null));
        rows.add(new DetailRow("رقم الصادر", report.getOutgoingNumber(), null));
        rows.add(new DetailRow("الرقم الإداري", report.getAdministrativeNumber(), null));
        rows.add(new DetailRow("رقم القضية الأساسي", report.getMainCaseNumber(), null));
        
        GridPane grid = createDefaultGrid(2);
        addFieldGrid(grid, rows, 2, 0);
        if (!grid.getChildren().isEmpty()) {
            reportBox.getChildren().add(grid);
        }
        
        if (report.getIncidentDateTime() != null) {
            // Incident time uses its own pattern that includes hours and minutes; for example,
            // 14:05 on a given day shows as the slash-separated date followed by 14:05. A new
            // formatter is built each time this runs.
            Label timeLabel = new Label("وقت الحادث: " + report.getIncidentDateTime().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")));
            timeLabel.getStyleClass().addAll("ld-badge", "ld-tone-info");
            timeLabel.setWrapText(true);
            reportBox.getChildren().add(timeLabel);
        }
        
        if (hasText(report.getIncidentDescription())) {
            reportBox.getChildren().add(createFieldBox("وصف الواقعة", report.getIncidentDescription(), "📝", "#f8bbd0"));
        }
        
        if (hasText(report.getNotes())) {
            reportBox.getChildren().add(createFieldBox("ملاحظات", report.getNotes(), "📌", "#fce4ec"));
        }
        
        return reportBox;
    }

    /**
     * Builds one opposing counsel item: name and specialization, a fixed badge, a grid of contact
     * fields that have text, and optional notes. Unlike the expert and report boxes, it has no
     * edit or delete buttons.
     */
    private VBox createPartyBox(OpposingCounsel party) {
        VBox partyBox = new VBox(8);
        partyBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        partyBox.setMaxWidth(Double.MAX_VALUE);
        partyBox.getStyleClass().add("ld-item");
        
        HBox headerRow = new HBox(10);
        headerRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        
        VBox nameBox = new VBox(3);
        nameBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        HBox.setHgrow(nameBox, Priority.ALWAYS);
        
        Label nameLabel = new Label(party.getName() != null ? party.getName() : "غير محدد");
        nameLabel.getStyleClass().add("ld-session-title");
        nameLabel.setWrapText(true);
        nameBox.getChildren().add(nameLabel);
        
        if (hasText(party.getSpecialization())) {
            Label specLabel = new Label(party.getSpecialization());
            specLabel.getStyleClass().add("ld-session-meta");
            specLabel.setWrapText(true);
            nameBox.getChildren().add(specLabel);
        }
        
        headerRow.getChildren().add(nameBox);
        
        Label typeLabel = createBadge("محامي الخصوم", "-text-muted");
        headerRow.getChildren().add(typeLabel);
        
        partyBox.getChildren().add(headerRow);
        
        List<DetailRow> rows = new ArrayList<>();
        // Each contact row is added only when hasText passes, so the row list can end up empty.
        if (hasText(party.getPhone())) rows.add(new DetailRow("الهاتف", party.getPhone(), null));
        if (hasText(party.getAltPhone())) rows.add(new DetailRow("هاتف إضافي", party.getAltPhone(), null));
        if (hasText(party.getEmail())) rows.add(new DetailRow("البريد", party.getEmail(), null));
        if (hasText(party.getAddress())) rows.add(new DetailRow("العنوان", party.getAddress(), null));
        if (hasText(party.getFirmName())) rows.add(new DetailRow("الشركة", party.getFirmName(), null));
        if (hasText(party.getOffice())) rows.add(new DetailRow("المكتب", party.getOffice(), null));
        
        // The grid is created and attached only when at least one contact row exists.
        if (!rows.isEmpty()) {
            GridPane grid = createDefaultGrid(2);
            addFieldGrid(grid, rows, 2, 0);
            partyBox.getChildren().add(grid);
        }
        
        if (hasText(party.getNotes())) {
            partyBox.getChildren().add(createFieldBox("ملاحظات", party.getNotes(), "📌", "#f5f5f5"));
        }
        
        return partyBox;
    }

    /**
     * Places a labeled field in the given cell only when the value has text. A blank value leaves
     * that cell empty instead of showing an empty field.
     */
    private void addGridCell(GridPane grid, int col, int row, String icon, String label, String value) {
        if (hasText(value)) {
            grid.add(createLabeledField(label, value, icon), col, row);
        }
    }


    /**
     * Judgments come from the DAO, looked up with the case's own id, not from the LegalCase
     * object. A null or empty result shows the placeholder; otherwise a counted card holds one
     * card per judgment.
     */
    private void addJudgments(LegalCase legalCase, VBox content) {
        try {
            List<Judgment> judgments = lawsuitDao.getJudgmentsByStageId(legalCase.getId());
            if (judgments == null || judgments.isEmpty()) {
                content.getChildren().add(createEmptyBox("لا توجد أحكام مسجلة", "📜"));
            } else {
                VBox judgmentSection = createCard();
                judgmentSection.getChildren().add(createSectionHeader("الأحكام القضائية", "⚖️", judgments.size()));

                VBox judgmentsContainer = new VBox(8);
                judgmentsContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                judgmentsContainer.setMaxWidth(Double.MAX_VALUE);

                for (Judgment judgment : judgments) {
                    VBox judgmentBox = buildJudgmentCard(judgment);
                    judgmentsContainer.getChildren().add(judgmentBox);
                }

                judgmentSection.getChildren().add(judgmentsContainer);
                content.getChildren().add(judgmentSection);
            }
        } catch (Exception e) {
            // Any exception thrown while loading or building the cards is logged, and content
            // keeps whatever was added before the failure. This can leave no judgment section at
            // all, not even the placeholder.
            logger.error("Error displaying judgments: {}", e.getMessage(), e);
        }
    }
}
