/*
 * Builds the JavaFX detail views for a case: a card for a police report, a section listing
 * execution procedures, and a section listing administrative tasks. Each of these is built from a
 * model object whose values are copied into labels at build time. Each card follows the same
 * layout: a header box, a separator, a two-column GridPane of detail rows, and then an optional
 * attachments box keyed by a record type and id. Buttons capture the model object in lambdas and
 * pass it to the edit or add handlers along with the click event. Optional fields are skipped
 * entirely, and a row counter keeps the grid rows contiguous.
 */
package com.example.demo;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase2;
import com.example.demo.model.PoliceReport;
import java.io.File;
import java.util.List;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The builders copy model values into plain labels rather than binding them, so after a model
 * changes, the affected card or section must be rebuilt for the screen to show the change.
 */
public class ClientsListController {

    /**
     * Renders one police report as a card: a header with an edit button and the report number, a
     * grid of label/value rows, and attachments if any exist. Required fields always get a row,
     * even when their value is missing; optional reference numbers, the incident time and notes
     * get a row only when present.
     */
    private Node buildSessionCard(PoliceReport report) {
        VBox card = new VBox(8);
        card.setPadding(new Insets(10));
        card.getStyleClass().add("session-card");

        // Create header with report number and edit button
        HBox headerBox = new HBox(10);
        // Right alignment, with the edit button added before the title, places the title at the
        // right edge, which suits the right-to-left Arabic labels.
        headerBox.setAlignment(Pos.CENTER_RIGHT);
        
        Button editButton = new Button("تعديل");
        editButton.getStyleClass().add("edit-button");
        Tooltip.install(editButton, new Tooltip("تعديل بيانات المحضر"));
        // The lambda captures this specific report, so each card's edit button opens the report it
        // was built from.
        editButton.setOnAction(event -> onEditPoliceReport(report, event));
        
        Label sessionTitle = new Label("محضر رقم: " + textOrUnavailable(report.getReportNumber()));
        sessionTitle.getStyleClass().add("session-card-title");
        headerBox.getChildren().addAll(editButton, sessionTitle);

        GridPane details = new GridPane();
        details.setHgap(10);
        details.setVgap(5);
        // Post-increment hands the current index to addGridRow and then advances it, so
        // conditional rows never leave gaps. For example, if only the second optional field is
        // present, it lands at row 3 right after the three fixed rows.
        int row = 0;

        // A null report date is shown as a literal dash here, while the other required fields go
        // through textOrUnavailable.
        addGridRow(details, row++, "تاريخ المحضر:", report.getReportDate() != null ? com.example.demo.utilities.DateFormatter.getInstance().formatDate(report.getReportDate()) : "-");
        addGridRow(details, row++, "قسم الشرطة:", textOrUnavailable(report.getPoliceStation()));
        addGridRow(details, row++, "اسم الضابط:", textOrUnavailable(report.getOfficerName()));

        // Optional reference numbers, shown only when present
        if (report.getReportingUnit() != null && !report.getReportingUnit().isEmpty()) {
            // These checks use isEmpty without trim, so a value made only of spaces still gets a
            // row, unlike the task card, which trims before testing.
            addGridRow(details, row++, "الرقم الأولي للمحضر:", textOrUnavailable(report.getReportingUnit()));
        }
        if (report.getReportingRegion() != null && !report.getReportingRegion().isEmpty()) {
            addGridRow(details, row++, "رقم الصادر:", textOrUnavailable(report.getReportingRegion()));
        }
        if (report.getReportingCity() != null && !report.getReportingCity().isEmpty()) {
            addGridRow(details, row++, "الرقم الإداري:", textOrUnavailable(report.getReportingCity()));
        }
        if (report.getReportingDistrict() != null && !report.getReportingDistrict().isEmpty()) {
            addGridRow(details, row++, "الرقم الأساسي للقضية:", textOrUnavailable(report.getReportingDistrict()));
        }

        if (report.getIncidentDateTime() != null) {
            // The incident time uses formatDateTime rather than formatDate, so it keeps the time
            // of day; a null value skips the row instead of showing a placeholder.
            addGridRow(details, row++, "تاريخ ووقت الحادث:", com.example.demo.utilities.DateFormatter.getInstance().formatDateTime(report.getIncidentDateTime()));
        }
        addGridRow(details, row++, "وصف الحادث:", textOrUnavailable(report.getIncidentDescription()));
        if (report.getNotes() != null && !report.getNotes().isEmpty()) {
            addGridRow(details, row++, "ملاحظات:", textOrUnavailable(report.getNotes()));
        }

        // The header, separator and grid are added first so that the attachments box, when
        // present, always sits at the bottom of the card.
        card.getChildren().addAll(headerBox, new Separator(Orientation.HORIZONTAL), details);

        // Attachments section for police report
        VBox attachmentsBox = buildAttachmentsBox("POLICE_REPORT", report.getId());
        // buildAttachmentsBox may return null, which means nothing is appended to the card.
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }
        
        return card;
    }

    /**
     * Builds the execution-procedures block for a lawsuit: a header with a title and an add
     * button, followed by one card per procedure in list order, or a single placeholder label when
     * there are none.
     */
    private VBox buildProcedureSection(Lawsuit lawsuit) {
        VBox section = new VBox(10);
        section.setStyle("-fx-padding: 15 0 0 0;");

        // Create header with title and add button
        HBox headerBox = new HBox(10);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        headerBox.getStyleClass().add("lawsuit-card-header");
        
        Label title = new Label("إجراءات التنفيذ");
        title.getStyleClass().add("details-section-title");
        // Letting the title grow fills the spare width and pushes the add button to the far edge
        // of the header.
        HBox.setHgrow(title, Priority.ALWAYS);
        
        Button addButton = new Button("إضافة إجراء");
        addButton.getStyleClass().add("success-button-small");
        // The add handler receives the owning lawsuit, so a new procedure is attached to the
        // lawsuit whose section was clicked.
        addButton.setOnAction(event -> onAddProcedure(lawsuit, event));
        
        headerBox.getChildren().addAll(title, addButton);
        section.getChildren().add(headerBox);

        // Add procedures as cards
        List<LegalCase2> procedures = lawsuit.getExecutionProcedures();
        
        // Both a null list and an empty list produce the placeholder, so the section is never left
        // with only a header.
        if (procedures != null && !procedures.isEmpty()) {
            for (LegalCase2 procedure : procedures) {
                Node procedureCard = buildProcedureCard(procedure);
                section.getChildren().add(procedureCard);
            }
        } else {
            Label placeholder = createPlaceholderLabel("لا توجد إجراءات تنفيذ مسجلة");
            section.getChildren().add(placeholder);
        }

        return section;
    }
    
    /**
     * Renders one execution procedure as a card. The header shows the case number, the procedure
     * id and a colored status badge; the grid shows dates side by side and then full-width text
     * blocks; attachments keyed by "EXECUTION" follow. Grid rows are allocated only for fields
     * that have values.
     */
    private Node buildProcedureCard(LegalCase2 procedure) {
        // Create card container
        VBox card = new VBox(12);
        card.setPadding(new Insets(15));
        // The inline style sets the border, the rounded corners and the shadow from looked-up
        // color names, so these names must be defined in the active stylesheet for them to
        // resolve.
        card.getStyleClass().add("enhanced-procedure-card");
        
        // Add shadow and rounded corners
        card.setStyle("-fx-background-color: -bg-card; " +
                     "-fx-border-color: -border-default; " +
                     "-fx-border-width: 1; " +
                     "-fx-border-radius: 8; " +
                     "-fx-background-radius: 8; " +
                     "-fx-effect: -shadow-sm;");

        // Header with Case Number and Status
        HBox headerBox = new HBox(15);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        
        // Case number section
        VBox caseNumberBox = new VBox(3);
        // A null case number falls back to a fixed placeholder text rather than showing "null".
        Label caseNumberTitle = new Label(procedure.getCaseNumber() != null ? procedure.getCaseNumber() : "غير محدد");
        caseNumberTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 20px; -fx-text-fill: -text-primary;");
        
        // Case ID as additional info
        Label caseIdLabel = new Label("طلب رقم: " + procedure.getId());
        // The id is concatenated directly after the prefix, so whatever getId returns appears as
        // is.
        caseIdLabel.setStyle("-fx-font-size: 17px; -fx-text-fill: -text-secondary;");
        
        caseNumberBox.getChildren().addAll(caseNumberTitle, caseIdLabel);
        
        // Spacer
        Region spacer = new Region();
        // The growing spacer pushes the status badge to the opposite edge from the case number
        // box.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        
        // Status with color coding
        Label statusLabel = new Label(procedure.getStatus() != null ? procedure.getStatus() : "غير محدد");
        // The badge background comes from statusColor, so the badge text needs to match one of its
        // known values exactly to get a specific color; anything else gets the muted fallback.
        String statusColor = statusColor(procedure.getStatus());
        statusLabel.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: white; -fx-padding: 4 12; " +
                                        "-fx-background-radius: 15; -fx-font-size: 17px; -fx-font-weight: bold;", statusColor));
        
        headerBox.getChildren().addAll(caseNumberBox, spacer, statusLabel);
        
        // Separator
        Separator separator = new Separator();
        separator.setStyle("-fx-background-color: -border-default;");
        
        // Main grid for details
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(20);
        detailsGrid.setVgap(8);
        detailsGrid.setPadding(new Insets(5, 0, 0, 0));
        
        int row = 0;
        
        // Dates in single row if both exist
        if (procedure.getFilingDate() != null) {
            // The filing date goes in column 0 and the hearing date in column 1 of the same row,
            // so the two appear side by side.
            addDetailItem(detailsGrid, "تاريخ الطلب:", com.example.demo.utilities.DateFormatter.getInstance().formatDate(procedure.getFilingDate()), 0, row);
        }
        if (procedure.getHearingDate() != null) {
            addDetailItem(detailsGrid, "تاريخ القرار:", com.example.demo.utilities.DateFormatter.getInstance().formatDate(procedure.getHearingDate()), 1, row);
        }
        
        // The row advances once if either date exists. For example, with only a hearing date, it
        // sits at row 0 column 1 and row becomes 1 for the next field; with neither, row stays 0.
        if (procedure.getFilingDate() != null || procedure.getHearingDate() != null) {
            row++;
        }
        
        // Filing method
        if (procedure.getCourt() != null && !procedure.getCourt().trim().isEmpty()) {
            // The court value is displayed under the filing-method label and takes a whole row of
            // its own.
            addDetailItem(detailsGrid, "طريقة التقديم:", procedure.getCourt(), 0, row);
            row++;
        }
        
        // Result summary (full width)
        if (procedure.getPlaintiff() != null && !procedure.getPlaintiff().trim().isEmpty()) {
            // The plaintiff value is displayed as the result summary in a wrapped, boxed label;
            // trim means a whitespace-only value is treated as absent.
            VBox summaryBox = new VBox(5);
            Label summaryTitle = new Label("ملخص النتيجة:");
            summaryTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: -text-primary;");
            Label summaryLabel = new Label(procedure.getPlaintiff());
            summaryLabel.setWrapText(true);
            summaryLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-secondary; " +
                                "-fx-background-color: -bg-hover; -fx-padding: 8; " +
                                "-fx-background-radius: 5; -fx-border-color: -border-default; -fx-border-width: 1;");
            summaryBox.getChildren().addAll(summaryTitle, summaryLabel);
            // Spanning two columns lets the text use the full grid width. The column index is
            // never set, so it defaults to 0.
            GridPane.setColumnSpan(summaryBox, 2);
            GridPane.setRowIndex(summaryBox, row);
            detailsGrid.getChildren().add(summaryBox);
            row++;
        }
        
        // Judgment/decision text (full width)
        if (procedure.getDefendant() != null && !procedure.getDefendant().trim().isEmpty()) {
            // The defendant value is displayed as the decision text with warning colors. No row
            // increment follows because nothing is placed after it in the grid.
            VBox decisionBox = new VBox(5);
            Label decisionTitle = new Label("نص الحكم/القرار:");
            decisionTitle.setStyle("-fx-font-weight: bold; -fx-font-size: 18px; -fx-text-fill: -text-primary;");
            Label decisionLabel = new Label(procedure.getDefendant());
            decisionLabel.setWrapText(true);
            decisionLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-primary; " +
                                 "-fx-background-color: -status-warning-bg; -fx-padding: 8; " +
                                 "-fx-background-radius: 5; -fx-border-color: -status-warning-strong; -fx-border-width: 1;");
            decisionBox.getChildren().addAll(decisionTitle, decisionLabel);
            GridPane.setColumnSpan(decisionBox, 2);
            GridPane.setRowIndex(decisionBox, row);
            detailsGrid.getChildren().add(decisionBox);
        }
        
        // Attachments are appended after these three nodes, so they always appear at the bottom of
        // the card.
        card.getChildren().addAll(headerBox, separator, detailsGrid);

        // Attachments section for execution procedure
        VBox attachmentsBox = buildAttachmentsBox("EXECUTION", procedure.getId());
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }
        
        return card;
    }
    
    /**
     * Maps the four recognized status strings to looked-up color names for the badge background.
     * Matching is exact and case-sensitive.
     */
    private String statusColor(String status) {
        // The null check must come before the switch, because switching on a null String throws
        // NullPointerException.
        if (status == null) return "-text-muted";
        switch (status) {
            case "تم التنفيذ": return "-status-success-strong";
            case "قيد التنفيذ": return "-primary-color";
            case "معلق": return "-status-warning-strong";
            case "ملغي": return "-status-danger-strong";
            default: return "-text-muted";
        }
    }
    
    /**
     * Builds the administrative-tasks block for a lawsuit: a header with an add button, followed
     * by a list of task cards or a placeholder. Unlike the procedure section, the cards are
     * wrapped in their own VBox beneath the header.
     */
    private VBox buildTaskSection(Lawsuit lawsuit) {
        VBox section = new VBox(10);
        section.setPadding(new Insets(10));
        section.getStyleClass().add("details-group-box");

        // Create header with title and add button
        HBox headerBox = new HBox(10);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        
        Label title = new Label("المهام الإدارية");
        title.getStyleClass().add("details-section-title");
        HBox.setHgrow(title, Priority.ALWAYS);
        
        Button addButton = new Button("إضافة مهمة");
        addButton.getStyleClass().add("success-button-small");
        addButton.setOnAction(event -> onAddTask(lawsuit, event));
        
        headerBox.getChildren().addAll(title, addButton);

        // Create list of task cards
        VBox tasksList = new VBox(8);
        // A null task list and an empty one both show the placeholder label.
        if (lawsuit.getAdministrativeTasks() != null && !lawsuit.getAdministrativeTasks().isEmpty()) {
            for (com.example.demo.model.AdministrativeTask task : lawsuit.getAdministrativeTasks()) {
                tasksList.getChildren().add(buildTaskCard(task));
            }
        } else {
            Label placeholder = new Label("لا توجد مهام إدارية لهذه القضية");
            placeholder.getStyleClass().add("placeholder-text");
            tasksList.getChildren().add(placeholder);
        }

        section.getChildren().addAll(headerBox, tasksList);
        return section;
    }
    
    /**
     * Renders one administrative task as a card with a title and id header, status and priority
     * badges, paired detail rows, full-width text blocks and attachments keyed by "TASK". Paired
     * fields share a row, one in each column, and a row is used only if at least one of the pair
     * is present.
     */
    private Node buildTaskCard(com.example.demo.model.AdministrativeTask task) {
        // Create card container for enhanced task visualization
        VBox card = new VBox(12);
        card.setPadding(new Insets(15));
        card.getStyleClass().add("enhanced-task-card");
        
        // Add shadow and rounded corners
        card.setStyle("-fx-background-color: -bg-card; " +
                     "-fx-border-color: -border-default; " +
                     "-fx-border-width: 1; " +
                     "-fx-border-radius: 8; " +
                     "-fx-background-radius: 8; " +
                     "-fx-effect: -shadow-sm;");

        // Header with Title and Priority
        HBox headerBox = new HBox(15);
        headerBox.setAlignment(Pos.CENTER_LEFT);
        
        // Title section
        VBox titleBox = new VBox(3);
        // An untitled task shows a fixed fallback title instead of being left blank.
        Label titleLabel = new Label(task.getTitle() != null ? task.getTitle() : "مهمة بدون عنوان");
        titleLabel.setStyle("-fx-font-weight: bold; -fx-font-size: 20px; -fx-text-fill: -text-primary;");
        
        // Task ID as additional info
        Label idLabel = new Label("مهمة رقم: " + task.getId());
        idLabel.setStyle("-fx-font-size: 17px; -fx-text-fill: -text-secondary;");
        
        titleBox.getChildren().addAll(titleLabel, idLabel);
        
        // Spacer
        Region spacer = new Region();
      // The spacer absorbs the extra width so the badges line up at the far edge from the title.
      HBox.setHgrow(spacer, Priority.ALWAYS);
    
    // Status and priority badges in RTL order
    HBox rightBadges = new HBox(8);
    // The badges are kept in their own box so they stay together and aligned to the right.
    rightBadges.setAlignment(Pos.CENTER_RIGHT);
    
    
    // Status badge with color coding
    Label statusLabel = new Label(task.getStatus() != null ? task.getStatus() : "غير محدد");
    // The model supplies the badge background directly as a CSS color value; only when it is null
    // does the badge fall back to the muted color.
    String statusStyle = task.getStatusStyle() != null ? task.getStatusStyle() : "-text-muted";
    statusLabel.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: -text-on-primary; -fx-padding: 4 12; " +
                                     "-fx-background-radius: 15; -fx-font-size: 17px; -fx-font-weight: bold;", statusStyle));
    
    // Priority badge with color coding
    Label priorityLabel = new Label(task.getPriority() != null ? task.getPriority() : "عادية");
    String priorityStyle = task.getPriorityStyle() != null ? task.getPriorityStyle() : "-text-muted";
    priorityLabel.setStyle(String.format("-fx-background-color: %s; -fx-text-fill: -text-on-primary; -fx-padding: 4 12; " +
                                       "-fx-background-radius: 15; -fx-font-size: 17px; -fx-font-weight: bold;", priorityStyle));
    
    // Status is added before priority, so the status badge appears first in the badge box.
    rightBadges.getChildren().addAll( statusLabel, priorityLabel);
    
    headerBox.getChildren().addAll(titleBox, spacer, rightBadges);
        
        // Separator
        Separator separator = new Separator();
        separator.setStyle("-fx-background-color: -border-default;");
        
        // Main grid for task details
        GridPane detailsGrid = new GridPane();
        detailsGrid.setHgap(20);
        detailsGrid.setVgap(8);
        detailsGrid.setPadding(new Insets(5, 0, 0, 0));
        
        int row = 0;
        
        // Task Type and Subject in same row
        if (task.getTaskType() != null && !task.getTaskType().trim().isEmpty()) {
            // Type goes in column 0 and subject in column 1 of the same row.
            addDetailItem(detailsGrid, "النوع:", task.getTaskType(), 0, row);
        }
        if (task.getSubject() != null && !task.getSubject().trim().isEmpty()) {
            addDetailItem(detailsGrid, "الفئة:", task.getSubject(), 1, row);
        }
        
        // This condition repeats the two field tests above, so the row advances only when at least
        // one of them was placed.
        if ((task.getTaskType() != null && !task.getTaskType().trim().isEmpty()) || 
            (task.getSubject() != null && !task.getSubject().trim().isEmpty())) {
            row++;
        }
        
        // Assignee and Location in same row
        if (task.getAssignee() != null && !task.getAssignee().trim().isEmpty()) {
            // The assignee goes in column 0 and the location in column 1, using the same
            // shared-row pattern as type and subject.
            addDetailItem(detailsGrid, "مكلف إلى:", task.getAssignee(), 0, row);
        }
        if (task.getLocation() != null && !task.getLocation().trim().isEmpty()) {
            addDetailItem(detailsGrid, "المسؤول:", task.getLocation(), 1, row);
        }
        
        if ((task.getAssignee() != null && !task.getAssignee().trim().isEmpty()) || 
            (task.getLocation() != null && !task.getLocation().trim().isEmpty())) {
            row++;
        }
        
        // Due Date and Completed Date in same row
        if (task.getDueDate() != null) {
            addDetailItem(detailsGrid, "تاريخ الاستحقاق:", com.example.demo.utilities.DateFormatter.getInstance().formatDate(task.getDueDate()), 0, row);
        }
        if (task.getCompletedDate() != null) {
            addDetailItem(detailsGrid, "تاريخ الإنجاز:", com.example.demo.utilities.DateFormatter.getInstance().formatDate(task.getCompletedDate()), 1, row);
        }
        
        // For example, with only a completed date, it sits in column 1, and the due-date cell in
        // column 0 stays empty.
        if (task.getDueDate() != null || task.getCompletedDate() != null) {
            row++;
        }
        
        // Expenses (if any)
        if (task.getExpenses() > 0) {
            // Only strictly positive expenses are shown, so zero or negative amounts have no row.
            // The amount is formatted to two decimals, for example 150 becomes "150.00".
            addDetailItem(detailsGrid, "المصاريف:", String.format("%.2f", task.getExpenses()), 0, row);
            row++;
        }
        
        // Description (full width)
        if (task.getDescription() != null && !task.getDescription().trim().isEmpty()) {
            // Description, actions and notes each get a full-width block spanning both columns, in
            // that fixed order.
            VBox descBox = new VBox(5);
            Label descLabel = new Label("الوصف:");
            descLabel.getStyleClass().add("detail-label");
            Label descValue = new Label(task.getDescription());
            descValue.getStyleClass().add("detail-value");
            descValue.setWrapText(true);
            descBox.getChildren().addAll(descLabel, descValue);
            GridPane.setColumnSpan(descBox, 2);
            GridPane.setRowIndex(descBox, row);
            detailsGrid.getChildren().add(descBox);
            row++;
        }
        
        // Actions (full width)
        if (task.getActions() != null && !task.getActions().trim().isEmpty()) {
            // Actions go on the row after the description, or on the description's row if there
            // was no description.
            VBox actionsBox = new VBox(5);
            Label actionsLabel = new Label("الإجراءات المتخذة:");
            actionsLabel.getStyleClass().add("detail-label");
            Label actionsValue = new Label(task.getActions());
            actionsValue.getStyleClass().add("detail-value");
            actionsValue.setWrapText(true);
            actionsBox.getChildren().addAll(actionsLabel, actionsValue);
            GridPane.setColumnSpan(actionsBox, 2);
            GridPane.setRowIndex(actionsBox, row);
            detailsGrid.getChildren().add(actionsBox);
            row++;
        }
        
        // Notes (full width)
        if (task.getNotes() != null && !task.getNotes().trim().isEmpty()) {
            // Notes are the last grid item, so the row counter is not advanced afterward.
            VBox notesBox = new VBox(5);
            Label notesLabel = new Label("الملاحظات:");
            notesLabel.getStyleClass().add("detail-label");
            Label notesValue = new Label(task.getNotes());
            notesValue.getStyleClass().add("detail-value");
            notesValue.setWrapText(true);
            notesBox.getChildren().addAll(notesLabel, notesValue);
            GridPane.setColumnSpan(notesBox, 2);
            GridPane.setRowIndex(notesBox, row);
            detailsGrid.getChildren().add(notesBox);
        }
        
        // The order is fixed as header, separator, grid, and then the attachments box when it is
        // not null.
        card.getChildren().addAll(headerBox, separator, detailsGrid);

        // Attachments section for task
        VBox attachmentsBox = buildAttachmentsBox("TASK", task.getId());
        if (attachmentsBox != null) {
            card.getChildren().add(attachmentsBox);
        }
        return card;
    }

    /**
     * Immutable holder that groups a title, a date, a file and description2 as one value.
     */
    private static class Attachment {
        final String title; final String date; final File file; final String description2;
        /**
         * Assigns the parameters t, d, f and d2 to title, date, file and description2 in that
         * order.
         */
        Attachment(String t, String d, File f, String d2) { title=t; date=d; file=f; description2=d2; }
    }
}
