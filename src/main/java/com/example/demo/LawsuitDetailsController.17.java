/*
 * Builds the right-to-left event timeline tab for one lawsuit. It loads the events once, then adds
 * a statistics strip, a filter bar, a date-range bar and the container that holds the timeline.
 * Every filter control feeds one shared runnable that reads all the controls' current values and
 * calls renderTimeline again. renderTimeline filters and sorts the events, then lays them out in a
 * three-column grid: date badge, axis with dot and connector, and content card. The first 40
 * events are drawn at once, and a button handles the rest. Colour tones come from the event's date
 * relative to today, its title keywords and its reference colour.
 */
package com.example.demo;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.LegalCase;
import com.example.demo.model.CalendarEvent;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class LawsuitDetailsController {
    /**
     * One shared formatter for every date badge. DateTimeFormatter is immutable, so a single
     * static instance is enough.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /**
     * A plain label, value and hint triple with package-level fields and no validation; any of the
     * three may be null.
     */
    private static class DetailRow {
        String label, value, hint;
        DetailRow(String label, String value, String hint) {
            this.label = label;
            this.value = value;
            this.hint = hint;
        }
    }

    /**
     * Holds mutable per-lawsuit values in one place. Only the lawsuit reference is final, and the
     * remaining fields start at their defaults.
     */
    private static final class DetailsState {
        final Lawsuit lawsuit;
        boolean loaded = false;
        double totalFees;
        double paidAmount;
        double remainingAmount;
        double amountG;
        String statusText = "غير محدد";
        List<LawsuitAlert> items = new ArrayList<>();
        double bottomMargin;
        double spacing;
        double penaltyAmount;
        /**
         * Zero-based; it starts on the first page.
         */
        int pageIndex = 0;
        /**
         * Keyed by an integer, and each entry holds a list of generic name-to-value rows. The map
         * itself is final but its contents stay mutable.
         */
        final Map<Integer, List<Map<String, Object>>> rowsByStage = new HashMap<>();

        DetailsState(Lawsuit lawsuit) { this.lawsuit = lawsuit; }
    }

    private void buildTimelinePanel(Lawsuit l, VBox contentBox) {
        // Clearing first means calling this again rebuilds the panel instead of stacking a second
        // copy under the first.
        contentBox.getChildren().clear();
        
        // The event list is fetched once here and captured by the filter runnable, so later filter
        // changes never refetch it.
        List<CalendarEvent> allEvents = fetchTimeline(l);

        // 1. Statistics
        HBox statsBox = buildStatistics(allEvents);
        contentBox.getChildren().add(statsBox);

        // 2. Filter and Sort Toolbar
        javafx.scene.layout.HBox filterBar = new javafx.scene.layout.HBox(8);
        filterBar.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        filterBar.setAlignment(Pos.CENTER_RIGHT);
        filterBar.setMaxWidth(Double.MAX_VALUE);
        filterBar.getStyleClass().add("ld-stage-toolbar");
        
        TextField searchField = new TextField();
        searchField.setPromptText("بحث في الأحداث...");
        searchField.setPrefWidth(150);
        searchField.getStyleClass().add("ld-input");
        
        ComboBox<String> typeFilter = new ComboBox<>();
        // Each entry must match an event title exactly, because renderTimeline compares with
        // equals; the first entry is the "الكل" sentinel that disables the filter.
        typeFilter.getItems().addAll("الكل", "قيد الدعوى", "قيد الدرجة", "جلسة", "جلسة قادمة", "حكم", "استلام حكم", "مهلة استئناف",
                "مهمة إدارية", "خبير", "تقرير الخبير", "أجل تقرير خبير", "اجتماع خبير", "استلام مهمة خبير", "سداد أمانة خبير",
                "محضر شرطة", "تحقيق نيابة", "جلسة استماع نيابة", "إجراء تنفيذ", "قرار تنفيذ");
        typeFilter.setValue("الكل");
        typeFilter.getStyleClass().add("ld-input");

        ComboBox<String> stageFilter = new ComboBox<>();
        stageFilter.getItems().add("الكل");
        // A lawsuit with no stages still gets a usable stage filter that holds only the "الكل"
        // entry.
        if(l.getStages() != null) {
            for(LegalCase s : l.getStages()) {
                String stName = s.getInstanceLevelName();
                // Several stages can share one instance level name, and the contains check adds
                // each name only once.
                if(!stageFilter.getItems().contains(stName)) stageFilter.getItems().add(stName);
            }
        }
        stageFilter.setValue("الكل");
        stageFilter.getStyleClass().add("ld-input");

        // The sort direction lives in this button's text: the filter runnable treats any text
        // containing "الأحدث" as descending. The initial text contains it, which matches the
        // descending default of the first render.
        Button sortBtn = new Button("ترتيب: الأحدث أولاً ⇅");
        sortBtn.getStyleClass().add("ld-btn");

        Button prevBtn = new Button("⏮️ أقدم");
        prevBtn.getStyleClass().add("ld-soft-btn");
        // sortBtn is created before these handlers because the lambdas capture it.
        prevBtn.setOnAction(e -> goPrevious(sortBtn, e));

        Button nextBtn = new Button("⏭️ أحدث");
        nextBtn.getStyleClass().add("ld-soft-btn");
        nextBtn.setOnAction(e -> goNext(sortBtn, e));

        VBox timelineContainer = new VBox(15);
        timelineContainer.setMaxWidth(Double.MAX_VALUE);
        timelineContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        
        Button printBtn = new Button("🖨️ طباعة الخط الزمني");
        printBtn.getStyleClass().addAll("ld-soft-btn", "ld-tone-violet");
        // timelineContainer is declared above so this handler can capture the same container that
        // renderTimeline later fills.
        printBtn.setOnAction(e -> printTimeline(timelineContainer, e));

        Label searchLabel = new Label("بحث:");
        searchLabel.getStyleClass().add("ld-session-meta");
        Label typeLabel = new Label("نوع الحدث:");
        typeLabel.getStyleClass().add("ld-session-meta");
        Label stageLabel = new Label("الدرجة:");
        stageLabel.getStyleClass().add("ld-session-meta");

        filterBar.getChildren().addAll(searchLabel, searchField, typeLabel, typeFilter, stageLabel, stageFilter, sortBtn, prevBtn, nextBtn, printBtn);
        contentBox.getChildren().add(filterBar);

        // 3. Date Range Filter
        HBox dateRangeBar = new HBox(8);
        dateRangeBar.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        dateRangeBar.setAlignment(Pos.CENTER_RIGHT);
        dateRangeBar.setMaxWidth(Double.MAX_VALUE);
        dateRangeBar.getStyleClass().add("ld-stage-toolbar");

        Label dateLabel = new Label("النطاق الزمني:");
        dateLabel.getStyleClass().add("ld-session-meta");

        DatePicker fromDatePicker = new DatePicker();
        fromDatePicker.setPromptText("من تاريخ...");
        fromDatePicker.setPrefWidth(130);
        fromDatePicker.getStyleClass().add("ld-input");

        DatePicker toDatePicker = new DatePicker();
        toDatePicker.setPromptText("إلى تاريخ...");
        toDatePicker.setPrefWidth(130);
        toDatePicker.getStyleClass().add("ld-input");

        Button clearDateBtn = new Button("مسح ✕");
        clearDateBtn.getStyleClass().addAll("ld-soft-btn", "ld-tone-bad");
        clearDateBtn.setOnAction(e -> clearDateRange(fromDatePicker, toDatePicker, e));

        Button todayEventsBtn = new Button("📌 أحداث اليوم");
        todayEventsBtn.getStyleClass().addAll("ld-soft-btn", "ld-tone-violet");
        todayEventsBtn.setOnAction(e -> showTodayEvents(fromDatePicker, toDatePicker, e));

        Label fromLabel = new Label("من:");
        fromLabel.getStyleClass().add("ld-session-meta");
        Label toLabel = new Label("إلى:");
        toLabel.getStyleClass().add("ld-session-meta");

        dateRangeBar.getChildren().addAll(dateLabel, fromLabel, fromDatePicker, toLabel, toDatePicker, clearDateBtn, todayEventsBtn);
        contentBox.getChildren().add(dateRangeBar);

        // The order of additions fixes the vertical layout: statistics, filter bar, date-range
        // bar, then the timeline itself.
        contentBox.getChildren().add(timelineContainer);

        // Reads every control when it runs, not when it is created, so one change to any filter
        // re-renders with all filters combined.
        Runnable filterAndRender = () -> {
            boolean descending = sortBtn.getText().contains("الأحدث");
            renderTimeline(allEvents, timelineContainer, searchField.getText(), typeFilter.getValue(), stageFilter.getValue(), descending, fromDatePicker.getValue(), toDatePicker.getValue());
        };

        searchField.textProperty().addListener((o, oldV, newV) -> onSearchTextChanged(filterAndRender, o, oldV, newV));
        typeFilter.setOnAction(e -> onTypeFilterChanged(filterAndRender, e));
        stageFilter.setOnAction(e -> onStageFilterChanged(filterAndRender, e));
        fromDatePicker.valueProperty().addListener((o, oldV, newV) -> onFromDateChanged(filterAndRender, o, oldV, newV));
        toDatePicker.valueProperty().addListener((o, oldV, newV) -> onToDateChanged(filterAndRender, o, oldV, newV));
        // The sort handler receives the runnable, so a re-render can follow the change of button
        // text.
        sortBtn.setOnAction(e -> toggleSortOrder(sortBtn, filterAndRender, e));

        // Initial render
        renderTimeline(allEvents, timelineContainer, "", "الكل", "الكل", true, null, null);
    }
    /**
     * Convenience overload with no date bounds; it delegates with both dates null.
     */
    private void renderTimeline(List<CalendarEvent> allEvents, VBox timelineContainer, String search, String filterType, String filterStage, boolean descending) {
        renderTimeline(allEvents, timelineContainer, search, filterType, filterStage, descending, null, null);
    }

    private void renderTimeline(List<CalendarEvent> allEvents, VBox timelineContainer, String search, String filterType, String filterStage, boolean descending, LocalDate fromDate, LocalDate toDate) {
        // The whole timeline is rebuilt on every call, and nothing from an earlier render is kept.
        timelineContainer.getChildren().clear();

        LocalDate today = LocalDate.now();
        List<CalendarEvent> filtered = new ArrayList<>();
        
        for (CalendarEvent ev : allEvents) {
            // A blank search is skipped. Otherwise the lowercased text must appear in the owner or
            // the description, and a null field never matches.
            if (search != null && !search.trim().isEmpty()) {
                String s = search.toLowerCase();
                boolean match = (ev.getOwner() != null && ev.getOwner().toLowerCase().contains(s)) ||
                                (ev.getDescription() != null && ev.getDescription().toLowerCase().contains(s));
                if (!match) continue;
            }
            // The type filter compares the whole event title, so a partial title never matches.
            if (filterType != null && !filterType.equals("الكل")) {
                if (!ev.getTitle().equals(filterType)) continue;
            }
            if (filterStage != null && !filterStage.equals("الكل")) {
                // The stage filter compares the event's location with the stage name chosen in the
                // combo box.
                if (!ev.getLocation().equals(filterStage)) continue;
            }
            // Both bounds are inclusive. An event dated exactly on the from or to date passes,
            // because isBefore and isAfter are false for equal dates.
            if (fromDate != null && ev.getDate().isBefore(fromDate)) continue;
            if (toDate != null && ev.getDate().isAfter(toDate)) continue;
            filtered.add(ev);
        }

        // List.sort is stable, so events with the same date keep the order they had in allEvents
        // in either direction.
        filtered.sort((e1, e2) -> descending ? e2.getDate().compareTo(e1.getDate()) : e1.getDate().compareTo(e2.getDate()));

        // With nothing to show, only the placeholder is added and no grid is built.
        if (filtered.isEmpty()) {
            javafx.scene.layout.HBox emptyPlaceholder = createEmptyBox("لا توجد أحداث مطابقة للتصفية الحالية", "⏱️");
            timelineContainer.getChildren().add(emptyPlaceholder);
            return;
        }

        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(20);
        grid.setAlignment(Pos.TOP_CENTER);
        grid.setMaxWidth(Double.MAX_VALUE);
        grid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // The date column is fixed at 120 and the axis at 40; the content column takes all
        // remaining width.
        ColumnConstraints colDate = new ColumnConstraints(120);
        colDate.setHalignment(HPos.RIGHT);

        ColumnConstraints colAxis = new ColumnConstraints(40);
        colAxis.setHalignment(HPos.CENTER);

        ColumnConstraints colContent = new ColumnConstraints();
        colContent.setHgrow(Priority.ALWAYS);

        grid.getColumnConstraints().addAll(colDate, colAxis, colContent);

        // Caps the first pass at 40 rows. For example, 55 matches draw rows 0 to 39 here, and the
        // button below reads 15.
        int defaultVisible = Math.min(40, filtered.size());

        // The index is both the position in filtered and the grid row, so rendering any later
        // index extends this same grid in order.
        IntConsumer renderEvent = (idx) -> {
            CalendarEvent ev = filtered.get(idx);

            boolean isToday = ev.getDate().equals(today);
            boolean isFuture = ev.getDate().isAfter(today);
            // These three flags are mutually exclusive. The tone checks below give precedence in
            // the order today, overdue, future, and a past event that is not overdue gets no date
            // or card tone.
            boolean isPast = ev.getDate().isBefore(today);
            // Overdue applies only to past events whose title contains one of these keywords; any
            // other past event is treated as simply past.
            boolean isOverdue = isPast && (ev.getTitle().contains("مهلة") || ev.getTitle().contains("أجل") || ev.getTitle().contains("قادمة") || ev.getTitle().contains("استماع"));

            // 1. Date Column
            VBox dateBox = new VBox(3);
            dateBox.setAlignment(Pos.CENTER_RIGHT);
            Label dateLbl = new Label(ev.getDate().format(dateFormatter));
            dateLbl.getStyleClass().add("ld-badge");
            if (isToday) dateLbl.getStyleClass().add("ld-tone-warn");
            else if (isOverdue) dateLbl.getStyleClass().add("ld-tone-bad");
            else if (isFuture) dateLbl.getStyleClass().add("ld-tone-ok");
            dateBox.getChildren().add(dateLbl);
            GridPane.setMargin(dateBox, new Insets(15, 0, 0, 0));
            grid.add(dateBox, 0, idx);

            // 2. Axis Column
            javafx.scene.layout.StackPane axisPane = new javafx.scene.layout.StackPane();
            axisPane.setAlignment(Pos.TOP_CENTER);

            // The connector runs a fixed 120 units down from the top of the axis cell, toward the
            // next row.
            javafx.scene.shape.Line line = new javafx.scene.shape.Line(0, 0, 0, 120);
            line.setStrokeWidth(3);
            if (isOverdue) {
                line.setStyle("-fx-stroke: -ld-bad;");
                line.getStrokeDashArray().addAll(8d, 4d);
            } else if (isFuture) {
                line.setStyle("-fx-stroke: -ld-ok;");
                line.getStrokeDashArray().addAll(6d, 3d);
            } else {
                line.setStyle("-fx-stroke: -ld-line-strong;");
            }

            // Today, overdue and future override the event's own colour. Only an ordinary past
            // event uses toneClass on the reference value, so a past event with reference
            // "#e74c3c" gets "bad".
            String iconTone = isToday ? "warn" : (isOverdue ? "bad" : (isFuture ? "ok" : toneClass(ev.getReference())));
            // The dot shows the event's notes string as its text.
            Label icon = new Label(ev.getNotes());
            icon.setPrefSize(34, 34);
            icon.setAlignment(Pos.CENTER);
            // The tone suffix is joined to "ld-tone-", so every value toneClass returns must have
            // a matching style class.
            icon.getStyleClass().addAll("ld-timeline-dot", "ld-tone-" + iconTone);
            GridPane.setMargin(icon, new Insets(8, 0, 0, 0));

            // The last row gets only the dot, so no connector trails below the final event.
            if (idx < filtered.size() - 1) {
                axisPane.getChildren().addAll(line, icon);
            } else {
                axisPane.getChildren().add(icon);
            }
            grid.add(axisPane, 1, idx);

            // 3. Content Card
            VBox cardBox = new VBox(8);
            cardBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            cardBox.setMaxWidth(Double.MAX_VALUE);
            cardBox.getStyleClass().add("ld-item");
            if (isToday) cardBox.getStyleClass().add("ld-accent-warn");
            else if (isOverdue) cardBox.getStyleClass().add("ld-accent-bad");
            else if (isFuture) cardBox.getStyleClass().add("ld-accent-ok");

            HBox cardHeader = new HBox(10);
            cardHeader.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            cardHeader.setAlignment(Pos.CENTER_LEFT);

            Label title = new Label(ev.getOwner());
            title.getStyleClass().add("ld-session-title");
            title.setWrapText(true);
            cardHeader.getChildren().add(title);

            // The stage badge takes its style from statusStyleClass on the same location text.
            cardHeader.getChildren().add(createBadge(ev.getLocation(), statusStyleClass(ev.getLocation())));

            if (isToday) {
                cardHeader.getChildren().add(createBadge("اليوم", "-status-warning-strong"));
            } else if (isOverdue) {
                cardHeader.getChildren().add(createBadge("فات الموعد", "-status-danger-strong"));
            }

            cardBox.getChildren().add(cardHeader);

            // The description label is added only when it has non-blank text, which leaves short
            // events with just the header.
            if (ev.getDescription() != null && !ev.getDescription().trim().isEmpty()) {
                Label notesLabel = new Label(ev.getDescription());
                notesLabel.getStyleClass().add("ld-session-decision");
                notesLabel.setWrapText(true);
                notesLabel.setMaxWidth(Double.MAX_VALUE);
                notesLabel.setLineSpacing(3);
                cardBox.getChildren().add(notesLabel);
            }

            grid.add(cardBox, 2, idx);
        };

        for (int i = 0; i < defaultVisible; i++) {
            renderEvent.accept(i);
        }

        timelineContainer.getChildren().add(grid);

        // The button appears only when some matches were held back, and its count is the number
        // still hidden.
        if (filtered.size() > defaultVisible) {
            Button loadMoreBtn = new Button("عرض باقي الأحداث (" + (filtered.size() - defaultVisible) + ")");
            loadMoreBtn.getStyleClass().add("ld-soft-btn");
            loadMoreBtn.setMaxWidth(Double.MAX_VALUE);
            loadMoreBtn.setOnAction(e -> showRemainingEvents(defaultVisible, filtered, renderEvent, timelineContainer, loadMoreBtn, e));
            timelineContainer.getChildren().add(loadMoreBtn);
        }
    }

    /**
     * Maps a hex colour string to one of five tone names, ignoring case, so "#2ECC71" and
     * "#2ecc71" both give "ok". Null or any unlisted value falls back to "accent".
     */
    private static String toneClass(String color) {
        if (color == null) return "accent";
        switch (color.toLowerCase()) {
            case "#2ecc71":
            case "#1abc9c":
            case "#27ae60":
            case "#16a085":
                return "ok";
            case "#e74c3c":
            case "#c0392b":
                return "bad";
            case "#e67e22":
            case "#f39c12":
            case "#f1c40f":
            case "#d35400":
                return "warn";
            case "#9b59b6":
            case "#8e44ad":
                return "violet";
            case "#3498db":
            case "#2980b9":
                return "info";
            default:
                return "accent";
        }
    }

    /**
     * The first keyword found wins, so the order of the checks matters. A label containing both
     * "استئناف" and "تنفيذ" gets the warning value because that check runs first. Null is read as
     * an empty string and ends at "-text-muted".
     */
    private static String statusStyleClass(String label) {
        String source = label == null ? "" : label;
        if (source.contains("ابتدائ")) return "-primary-color";
        if (source.contains("استئناف")) return "-status-warning-strong";
        if (source.contains("تمييز") || source.contains("طعن") || source.contains("نقض")) return "-status-danger-strong";
        if (source.contains("تنفيذ")) return "-status-info-strong";
        if (source.contains("نزاع") || source.contains("تحكيم")) return "-secondary-color";
        return "-text-muted";
    }
}
