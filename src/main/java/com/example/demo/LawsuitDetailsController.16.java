/*
 * Builds the read-only JavaFX details view for one lawsuit. populateCaseDetails empties a host
 * VBox and refills it with cards: elapsed time since registration, the last and next timeline
 * events, entity counts, expert fee totals, administrative task tallies and a list of stages. The
 * timeline comes from fetchTimeline, which wraps CaseEventBuilder and falls back to an empty
 * mutable list so the sort that follows still works. printNode prints any node after a print
 * dialog owned by rootPane's window and reports the outcome through alerts. Text is Arabic, so
 * most containers are set right-to-left.
 */
package com.example.demo;

import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.CalendarEvent;
import com.example.demo.model.Expert;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.LegalCase;
import com.example.demo.service.CaseEventBuilder;
import com.example.demo.utilities.SettingsStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read-only details screen for a single Lawsuit (القضية).
 */
public class LawsuitDetailsController {
    private static final Logger logger = LoggerFactory.getLogger(LawsuitDetailsController.class);
    /**
     * Formats every date on the screen as a four-digit year, then a two-digit month and day,
     * separated by slashes.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /**
     * Injected by FXML; printNode reads its scene's window, so the pane must already be in a scene
     * before printing, or getScene() returns null.
     */
    @FXML private BorderPane rootPane;

    /**
     * Mutable holder tied to one lawsuit: only the lawsuit reference is final, numeric fields
     * start at zero, loaded starts false, and statusText starts with the "not specified" label.
     */
    private static final class DetailsState {
        final Lawsuit lawsuit;
        double totalFees;
        double paidAmount;
        double remainingAmount;
        List<LawsuitAlert> items = new ArrayList<>();
        boolean loaded;
        /**
         * Keys integers to lists of row maps; the map itself is final but its contents can change.
         */
        final Map<Integer, List<Map<String, Object>>> rowsByStage = new HashMap<>();
        double bottomMargin;
        String statusText = "غير محدد";
        double spacing;
        double penaltyAmount;
        int pageIndex;
        double extraAmount;
        DetailsState(Lawsuit lawsuit) { this.lawsuit = lawsuit; }
    }

    /**
     * Walks the lawsuit's stages several times, once per card, and adds cards to host in this
     * order: registration, last/next action, counts, fees with tasks, stages. Null stage lists and
     * null sub-collections are treated as empty.
     */
    private void populateCaseDetails(Lawsuit l, VBox host) {
        // Clearing first makes a repeat call replace the previous content instead of appending a
        // second copy.
        host.getChildren().clear();
        // Captured once, so the elapsed time, the past/future split and the overdue test all use
        // the same day.
        LocalDate today = LocalDate.now();

        // Case registration card
        VBox caseRegCard = createCard();
        caseRegCard.getChildren().add(createEmptyRow("المدة الزمنية ومسار القضية", "📅"));

        // If the lawsuit has no registration date of its own, the first stage in list order that
        // has one is used, whatever its archived flag.
        LocalDate caseRegDate = l.getCaseRegistrationDate();
        // Fall back to the first stage that has a registration date
        if (caseRegDate == null && l.getStages() != null && !l.getStages().isEmpty()) {
            for (LegalCase c : l.getStages()) {
                if (c.getCaseRegistrationDate() != null) {
                    caseRegDate = c.getCaseRegistrationDate();
                    break;
                }
            }
        }
        String regDateText = "تاريخ تسجيل الدعوى: غير محدد";
        if (caseRegDate != null) {
            // Example: a registration 14 months and 10 days before today gives years 1, MONTHS 14
            // reduced by % 12 to 2, and a point one year and two months after registration that
            // lies 10 days before today. A month-end start date can be clamped by plusMonths, such
            // as the 31st moving to the 30th, which shifts remainingDays.
            long totalDiffDays = ChronoUnit.DAYS.between(caseRegDate, today);
            long years = ChronoUnit.YEARS.between(caseRegDate, today);
            long months = ChronoUnit.MONTHS.between(caseRegDate, today) % 12;
            LocalDate pointAfterYearsAndMonths = caseRegDate.plusYears(years).plusMonths(months);
            long remainingDays = ChronoUnit.DAYS.between(pointAfterYearsAndMonths, today);

            StringBuilder timeMsg = new StringBuilder();
            timeMsg.append("تاريخ قيد القضية: ").append(caseRegDate.format(dateFormatter)).append(" (منذ ");
            if (years > 0) timeMsg.append(years).append(" سنة ");
            if (months > 0) {
                if (years > 0) timeMsg.append("و ");
                timeMsg.append(months).append(" شهر ");
            }
            // The day part is added when it is nonzero, or when years and months are both zero, so
            // a registration dated today still reads as 0 days.
            if (remainingDays > 0 || (years == 0 && months == 0)) {
                if (years > 0 || months > 0) timeMsg.append("و ");
                timeMsg.append(remainingDays).append(" يوم");
            }
            // The grand total in days is always appended, whatever parts appeared before it.
            timeMsg.append(" - إجمالي ").append(totalDiffDays).append(" يوم)");
            regDateText = timeMsg.toString();
        }

        Label lblRegDate = new Label(regDateText);
        lblRegDate.getStyleClass().add("ld-session-meta");
        lblRegDate.setWrapText(true);
        caseRegCard.getChildren().add(lblRegDate);
        host.getChildren().add(caseRegCard);

        // Top Row: Last Action & Next Action
        HBox actionsRow = new HBox(20);
        // Right-to-left order puts the last-action card first from the right, matching the Arabic
        // reading direction.
        actionsRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        actionsRow.setAlignment(Pos.CENTER);
        HBox.setHgrow(actionsRow, Priority.ALWAYS);
        actionsRow.setMaxWidth(Double.MAX_VALUE);

        VBox lastActionCard = createCard();
        HBox.setHgrow(lastActionCard, Priority.ALWAYS);
        lastActionCard.getChildren().add(createEmptyRow("آخر إجراء تم اتخاذه", "⏮️"));
        VBox nextActionCard = createCard();
        HBox.setHgrow(nextActionCard, Priority.ALWAYS);
        nextActionCard.getChildren().add(createEmptyRow("الإجراء القادم المرتقب", "⏭️"));

        // Never throws a RuntimeException or LinkageError and always returns a list that can be
        // sorted in place.
        List<CalendarEvent> timeline = fetchTimeline(l);
        timeline.sort(Comparator.comparing(CalendarEvent::getDate));
        CalendarEvent lastEv = null;
        CalendarEvent nextEv = null;
        // The list is sorted ascending, so lastEv ends as the latest event on or before today
        // (events dated today count as past) and nextEv is the first one after today. List.sort is
        // stable, so among events sharing a date the one last in the builder's order becomes
        // lastEv.
        for (CalendarEvent ev : timeline) {
            if (!ev.getDate().isAfter(today)) lastEv = ev;
            else if (nextEv == null) nextEv = ev;
        }

        // Shows date and title on one line and the description on a second; without a past event a
        // fixed placeholder is shown.
        Label lblLast = new Label(lastEv != null ? (lastEv.getDate().format(dateFormatter) + " - " + lastEv.getTitle() + "\n" + lastEv.getDescription()) : "لا توجد أحداث سابقة مسجلة");
        lblLast.getStyleClass().add("ld-session-meta");
        lblLast.setWrapText(true);
        lastActionCard.getChildren().add(lblLast);

        Label lblNext = new Label(nextEv != null ? (nextEv.getDate().format(dateFormatter) + " - " + nextEv.getTitle() + "\n" + nextEv.getDescription()) : "لا توجد مواعيد مستقبلية مجدولة");
        lblNext.getStyleClass().add("ld-session-meta");
        lblNext.setWrapText(true);
        nextActionCard.getChildren().add(lblNext);
        actionsRow.getChildren().addAll(lastActionCard, nextActionCard);
        host.getChildren().add(actionsRow);

        // Counts Section
        GridPane countsGrid = createDefaultGrid(4);

        // These tallies skip archived stages, so archived sessions, judgments and other records
        // are never counted.
        int totalSessions = 0;
        int totalJudgments = 0;
        int totalAdminTasks = 0;
        int totalExperts = 0;
        int totalExecutionProcedures = 0;
        int totalPoliceReports = 0;
        int totalProsecutionInvestigations = 0;

        if (l.getStages() != null) {
            for (LegalCase c : l.getStages()) {
                if (c.isArchived()) continue;
                if (c.getSessions() != null) totalSessions += c.getSessions().size();
                if (c.getJudgments() != null) totalJudgments += c.getJudgments().size();
                if (c.getAdministrativeTasks() != null) totalAdminTasks += c.getAdministrativeTasks().size();
                if (c.getExperts() != null) totalExperts += c.getExperts().size();
                if (c.getExecutionProcedures() != null) totalExecutionProcedures += c.getExecutionProcedures().size();
                if (c.getPoliceReports() != null) totalPoliceReports += c.getPoliceReports().size();
                if (c.getProsecutionInvestigations() != null) totalProsecutionInvestigations += c.getProsecutionInvestigations().size();
            }
        }

        countsGrid.add(createStatCard("الجلسات", String.valueOf(totalSessions), "ok"), 0, 0);
        countsGrid.add(createStatCard("الأحكام", String.valueOf(totalJudgments), "violet"), 1, 0);
        countsGrid.add(createStatCard("المهام الإدارية", String.valueOf(totalAdminTasks), "info"), 2, 0);
        countsGrid.add(createStatCard("الخبراء", String.valueOf(totalExperts), "warn"), 3, 0);

        countsGrid.add(createStatCard("إجراءات التنفيذ", String.valueOf(totalExecutionProcedures), "warn"), 0, 1);
        countsGrid.add(createStatCard("المحاضر والشرطة", String.valueOf(totalPoliceReports), "warn"), 1, 1);
        countsGrid.add(createStatCard("التحقيقات والنيابة", String.valueOf(totalProsecutionInvestigations), "bad"), 2, 1);
        // This count uses the full stage list, so unlike the other cells it includes archived
        // stages.
        countsGrid.add(createStatCard("درجات التقاضي", String.valueOf(l.getStages() != null ? l.getStages().size() : 0), "accent"), 3, 1);

        VBox countsCard = createCard();
        countsCard.getChildren().add(createEmptyRow("تعداد الكيانات والإجراءات", "📊"));
        countsCard.getChildren().add(countsGrid);
        host.getChildren().add(countsCard);

        // Fees & Tasks metrics row
        HBox financeRow = new HBox(20);
        financeRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        financeRow.setAlignment(Pos.CENTER);
        HBox.setHgrow(financeRow, Priority.ALWAYS);
        financeRow.setMaxWidth(Double.MAX_VALUE);

        // Fees Card
        VBox feesCard = createCard();
        HBox.setHgrow(feesCard, Priority.ALWAYS);
        feesCard.getChildren().add(createEmptyRow("أمانات ومستحقات الخبراء", "💰"));

        // Fee sums cover only experts of non-archived stages, adding each expert's estimated and
        // paid fees.
        double grandTotalFees = 0.0;
        double grandPaidFees = 0.0;
        if (l.getStages() != null) {
            for (LegalCase c : l.getStages()) {
                if (c.isArchived()) continue;
                if (c.getExperts() != null) {
                    for (Expert e : c.getExperts()) {
                        grandTotalFees += e.getEstimatedFees();
                        grandPaidFees += e.getPaidFees();
                    }
                }
            }
        }
        // Negative when more was paid than estimated.
        double grandRemaining = grandTotalFees - grandPaidFees;

        VBox feesListContainer = new VBox(8);
        feesListContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        feesListContainer.setMaxWidth(Double.MAX_VALUE);
        feesListContainer.getChildren().add(createStatBox("إجمالي الأمانة المقدرة", grandTotalFees, SettingsStore.getCurrency(), "accent", false));
        feesListContainer.getChildren().add(createStatBox("إجمالي الأمانة المسددة", grandPaidFees, SettingsStore.getCurrency(), "ok", false));
        // The bad tone appears only when something is still owed; zero or an overpayment keeps the
        // accent tone.
        feesListContainer.getChildren().add(createStatBox("المبلغ المتبقي للسداد", grandRemaining, SettingsStore.getCurrency(), grandRemaining > 0 ? "bad" : "accent", false));
        feesCard.getChildren().add(feesListContainer);

        // Administrative Tasks Status Card
        VBox adminTasksCard = createCard();
        HBox.setHgrow(adminTasksCard, Priority.ALWAYS);
        adminTasksCard.getChildren().add(createEmptyRow("حالة المهام الإدارية", "📋"));

        // Each non-archived task is counted at most once. The completed and in-progress statuses
        // are matched by exact string; any other status counts as overdue only when it has a due
        // date before today and is not the cancelled status. A pending task due tomorrow, or one
        // with no due date, lands in no box, so the three numbers need not add up to the
        // administrative task count above.
        int completedTasks = 0;
        int inProgressTasks = 0;
        int overdueTasks = 0;
        if (l.getStages() != null) {
            for (LegalCase c : l.getStages()) {
                if (c.isArchived()) continue;
                if (c.getAdministrativeTasks() != null) {
                    for (AdministrativeTask t : c.getAdministrativeTasks()) {
                        String status = t.getStatus();
                        if ("مكتمل".equals(status)) {
                            completedTasks++;
                        } else if ("قيد التنفيذ".equals(status)) {
                            inProgressTasks++;
                        } else {
                            if (t.getDueDate() != null && t.getDueDate().isBefore(today) && !"ملغي".equals(status)) {
                                overdueTasks++;
                            }
                        }
                    }
                }
            }
        }

        VBox tasksSummaryContainer = new VBox(8);
        tasksSummaryContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        tasksSummaryContainer.setMaxWidth(Double.MAX_VALUE);
        // The three task boxes are built inline, each with ld-stat plus a tone class (ok, info,
        // bad) and label/value style classes.
        VBox completedBox = new VBox(4);
        completedBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        completedBox.getStyleClass().addAll("ld-stat", "ld-tone-ok");
        Label cLab = new Label("مهام مكتملة"); cLab.getStyleClass().add("ld-stat-label");
        Label cVal = new Label(String.valueOf(completedTasks)); cVal.getStyleClass().add("ld-stat-value");
        completedBox.getChildren().addAll(cLab, cVal);

        VBox progressBox = new VBox(4);
        progressBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        progressBox.getStyleClass().addAll("ld-stat", "ld-tone-info");
        Label pLab = new Label("مهام قيد التنفيذ"); pLab.getStyleClass().add("ld-stat-label");
        Label pVal = new Label(String.valueOf(inProgressTasks)); pVal.getStyleClass().add("ld-stat-value");
        progressBox.getChildren().addAll(pLab, pVal);

        VBox overdueBox = new VBox(4);
        overdueBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        overdueBox.getStyleClass().addAll("ld-stat", "ld-tone-bad");
        Label oLab = new Label("مهام متأخرة"); oLab.getStyleClass().add("ld-stat-label");
        Label oVal = new Label(String.valueOf(overdueTasks)); oVal.getStyleClass().add("ld-stat-value");
        overdueBox.getChildren().addAll(oLab, oVal);

        tasksSummaryContainer.getChildren().addAll(completedBox, progressBox, overdueBox);
        adminTasksCard.getChildren().add(tasksSummaryContainer);

        financeRow.getChildren().addAll(feesCard, adminTasksCard);
        host.getChildren().add(financeRow);

        // Registered litigation stages card (درجات التقاضي المسجلة)
        VBox stagesCard = createCard();
        stagesCard.getChildren().add(createEmptyRow("درجات التقاضي المسجلة", "⚖️"));
        VBox stagesList = new VBox(8);
        stagesList.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        stagesList.setMaxWidth(Double.MAX_VALUE);

        // Archived stages are skipped here too; when every stage is archived the list stays empty
        // and the placeholder is not shown, because it appears only for a null or empty stage
        // list.
        if (l.getStages() != null && !l.getStages().isEmpty()) {
            for (LegalCase c : l.getStages()) {
                if (c.isArchived()) continue;
                HBox item = new HBox(10);
                item.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                item.setAlignment(Pos.CENTER_LEFT);
                item.getStyleClass().add("ld-item");

                Label levelLbl = new Label(c.getInstanceLevelName());
                levelLbl.getStyleClass().add("ld-session-title");
                // A null case number shows a "no number" label and a null court name shows a dash.
                Label numLbl = new Label(c.getCaseNumber() != null ? "رقم الدعوى: " + c.getCaseNumber() : "بدون رقم");
                numLbl.getStyleClass().add("ld-session-meta");
                Label courtLbl = new Label(c.getCourtName() != null ? c.getCourtName() : "-");
                courtLbl.getStyleClass().add("ld-session-meta");

                // The growing spacer pushes the status badge to the far end of the row, away from
                // the level, number and court labels.
                Region spacer = new Region();
                HBox.setHgrow(spacer, Priority.ALWAYS);

                Label statusLbl = new Label(c.getStatus() != null ? c.getStatus() : "غير محدد");
                // Only the exact ongoing-status string gets the ok tone; every other status, null
                // included, gets the plain badge.
                if ("جارية".equals(c.getStatus())) {
                    statusLbl.getStyleClass().addAll("ld-badge", "ld-tone-ok");
                } else {
                    statusLbl.getStyleClass().add("ld-badge");
                }

                item.getChildren().addAll(levelLbl, numLbl, courtLbl, spacer, statusLbl);
                stagesList.getChildren().add(item);
            }
        } else {
            Label none = new Label("لا توجد درجات تقاضي مسجلة لهذه القضية.");
            none.getStyleClass().add("ld-session-meta");
            stagesList.getChildren().add(none);
        }
        stagesCard.getChildren().add(stagesList);
        host.getChildren().add(stagesCard);
    }

    /**
     * Prints node as a single page with the printer chosen in the dialog.
     */
    private void printNode(Node node) {
        PrinterJob job = PrinterJob.createPrinterJob();
        // createPrinterJob returns null when no printer is available; the && then skips the
        // dialog, so having no printer and cancelling the dialog both end in the same cancellation
        // warning.
        if (job != null && job.showPrintDialog(rootPane.getScene().getWindow())) {
            boolean success = job.printPage(node);
            if (success) {
                // endJob runs only after printPage succeeds, and the success notice is shown after
                // that.
                job.endJob();
                showSuccessNotice("نجاح", "تمت عملية الطباعة بنجاح");
            } else {
                showError2("خطأ", "فشلت عملية الطباعة");
            }
        } else {
            showWarning("إلغاء", "تم إلغاء الطباعة");
        }
    }

    /**
     * Passes the warning style token along with the alert type, so warnings differ in look from
     * the success and error messages.
     */
    private void showWarning(String title, String msg) {
        showAlert(Alert.AlertType.WARNING, title, msg, "-status-warning-strong");
    }

    /**
     * Builds the chronological case timeline. A failure here must never take down
     * the whole details screen: it degrades to an empty timeline and logs instead.
     */
    private List<CalendarEvent> fetchTimeline(Lawsuit l) {
        // Building the events depends only on the lawsuit passed in; no controller state is read
        // or changed.
        try {
            return CaseEventBuilder.buildCaseEvents(l);
        } catch (LinkageError | RuntimeException ex) {
            // Logs the full exception with its stack trace at error level before the empty list is
            // returned.
            logger.error("Timeline degraded to empty list (details view continues)", ex);
            // Mutable, since the caller sorts the result
            return new ArrayList<>();
        }
    }

}
