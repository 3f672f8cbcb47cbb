/*
 * Builds the right-to-left JavaFX detail views for a legal case: a power-of-attorney box, a card
 * of judicial sessions and a card of prosecution investigations, each assembled from labelled
 * field boxes placed in grids or vertical stacks. Blank values are dropped before layout, so grids
 * and stacks never show empty fields. Sessions are copied, sorted newest first and numbered by
 * chronological position through an identity map; only the first eight are rendered up front, and
 * the rest are handed to the show-more handler together with the same list, map and card. Date and
 * locale formatting are shared through two static constants.
 */
package com.example.demo;

import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.LegalCase;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.ProsecutionInvestigation;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class LawsuitDetailsController {

    /**
     * Shared by every date shown here (issue, expiry, adjournment, investigation and next-hearing
     * dates), so all of them appear as year/month/day with zero-padded parts.
     */
    private static final DateTimeFormatter dateFormatter =
            DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /**
     * Used only for full month and weekday names in the session date block; day numbers and years
     * are printed with String.valueOf and stay in ASCII digits.
     */
    private static final Locale ARABIC_LOCALE = Locale.forLanguageTag("ar");

    // Label, value and icon of one field in a field grid.
    private static class DetailRow {
        String label;
        String value;
        /**
         * Passed to createFieldBox as its icon argument.
         */
        String hint;

        DetailRow(String label, String value, String hint) {
            this.label = label;
            this.value = value;
            this.hint = hint;
        }
    }

    // Aggregated figures collected for one lawsuit.
    private static final class LawsuitSummary {
        final Lawsuit lawsuit;
        double totalFees;
        double paidFees;
        double remainingFees;
        double totalExpenses;
        double paidExpenses;
        double totalCollected;
        double balance;
        int count;
        /**
         * Starts with the same placeholder text this class shows for an investigation without a
         * date, so a summary never carries a null status.
         */
        String status = "غير محدد";
        boolean flagged;
        List<LawsuitAlert> alerts = new ArrayList<>();
        /**
         * Keyed by integer group; each group maps to a list of loosely typed rows (string keys to
         * arbitrary values).
         */
        final Map<Integer, List<Map<String, Object>>> rowsByGroup = new HashMap<>();

        LawsuitSummary(Lawsuit lawsuit) {
            this.lawsuit = lawsuit;
        }
    }

    // Column span cached in the node's properties; a missing span counts as 1.
    private static int columnSpanOf(Node n) {
        // The span is cached on the node the first time it is asked for, so later changes to the
        // GridPane span are not seen.
        if (n.getProperties().get("ld-span") instanceof Integer s) return s;
        Integer g = GridPane.getColumnSpan(n);
        // A null span becomes 1, and a span below 1 is raised to 1; for example, a stored span of
        // 0 is cached and returned as 1.
        int s = g == null ? 1 : Math.max(1, g);
        n.getProperties().put("ld-span", s);
        return s;
    }

    // Increasing grid: items fill each row left-to-right and wrap to the next.
    // Empty values and "/" are skipped; returns the number of fields added.
    private int addFieldGrid(GridPane grid, List<DetailRow> items, int cols, int startRow) {
        int n = 0;
        for (DetailRow item : items) {
            // Values that are null, blank or only "/" after trimming (e.g. " / ") are skipped
            // without advancing n, so they leave no gap in the grid.
            if (item.value == null || item.value.trim().isEmpty() || item.value.trim().equals("/")) continue;
            // Position comes from the count of fields already placed; with cols = 4 and startRow =
            // 0 the fifth kept field (n = 4) lands at column 0, row 1.
            int col = n % cols;
            int row = startRow + (n / cols);
            VBox field = createFieldBox(item.label, item.value, item.hint);
            // Combined with the unbounded max height set in createFieldBox, this lets each field
            // stretch to the tallest field in its row.
            GridPane.setFillHeight(field, true);
            grid.add(field, col, row);
            n++;
        }
        // The result tells a caller how many rows were used (n / cols, rounded up) so further
        // content can start below them.
        return n;
    }

    private VBox createFieldBox(String label, String value, String icon) {
        VBox box = new VBox(4);
        box.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // Unbounded max width and height allow the grid cell to stretch the box instead of keeping
        // it at its preferred size.
        box.setMaxWidth(Double.MAX_VALUE);
        box.setMaxHeight(Double.MAX_VALUE);
        box.getStyleClass().add("ld-field");

        Label lbl = new Label(label);
        lbl.getStyleClass().add("ld-field-label");

        Label val = new Label(value);
        val.getStyleClass().add("ld-field-value");
        val.setWrapText(true);
        // Wrap the value to the field column instead of forcing the whole
        // field (and its grid column) wider than it must be.
        val.setMaxWidth(Double.MAX_VALUE);

        box.getChildren().addAll(lbl, val);
        return box;
    }

    private VBox buildAttorneyBox(PowerOfAttorney poa) {
        VBox section = new VBox(10);
        section.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        section.setPadding(new Insets(6, 0, 0, 0));

        HBox head = new HBox(8);
        head.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        head.setAlignment(Pos.CENTER_LEFT);
        Region mark0 = new Region();
        mark0.getStyleClass().add("ld-section-mark");
        // An inline style overrides the section-mark colour for this header only.
        mark0.setStyle("-fx-background-color: -ld-gold;");
        Label hl = new Label("التوكيل");
        hl.getStyleClass().add("ld-field-label");
        hl.setStyle("-fx-font-size: 13.5px; -fx-text-fill: -ld-ink-2;");
        head.getChildren().addAll(mark0, hl);
        if (hasText(poa.getStatus())) {
            Label b = new Label(poa.getStatus());
            // The tone is picked by substring: a status containing either of the two listed words
            // gets the ok tone, any other non-blank status gets the warn tone.
            b.getStyleClass().addAll("ld-badge", poa.getStatus().contains("ساري") || poa.getStatus().contains("نشط")
                    ? "ld-tone-ok" : "ld-tone-warn");
            head.getChildren().add(b);
        }
        section.getChildren().add(head);

        List<DetailRow> items = new ArrayList<>();
        items.add(new DetailRow("رقم التوكيل", poa.getPoaNumber(), "🔢"));
        items.add(new DetailRow("رقم بالمكتب", poa.getPoaOfficeNumber(), "📋"));
        items.add(new DetailRow("المحامي", poa.getLawyerName(), "👨‍⚖️"));
        items.add(new DetailRow("النوع", poa.getPoaType(), "📑"));
        // Dates are formatted only when present because formatting a null date would throw; the
        // other values may be null, and addFieldGrid drops them.
        if (poa.getIssueDate() != null)
            items.add(new DetailRow("تاريخ الإصدار", poa.getIssueDate().format(dateFormatter), "📅"));
        if (poa.getExpiryDate() != null)
            items.add(new DetailRow("تاريخ الانتهاء", poa.getExpiryDate().format(dateFormatter), "⏰"));
        items.add(new DetailRow("جهة الإصدار", poa.getIssuingAuthority(), "🏢"));

        GridPane grid = createDefaultGrid(4);
        // The count returned by addFieldGrid is not needed, because the grid is the only content
        // under the header.
        addFieldGrid(grid, items, 4, 0);
        section.getChildren().add(grid);
        return section;
    }

    private void addSessions(LegalCase lawsuit, VBox container) {
        List<JudicialSession> sessions = lawsuit.getSessions();
        // A null or empty list shows only the placeholder box and returns early, so no card,
        // header or button is built.
        if (sessions == null || sessions.isEmpty()) {
            container.getChildren().add(
                    createEmptyBox("لا توجد جلسات مسجلة بعد", "📅"));
            return;
        }

        // Sorting a copy keeps the case's own session list in its stored order.
        List<JudicialSession> sortedSessions = new ArrayList<>(sessions);
        sortedSessions.sort((a, b) -> {
            if (a.getSessionDate() == null && b.getSessionDate() == null) return 0;
            // Sessions without a date sort after all dated ones, whatever their position in the
            // source list.
            if (a.getSessionDate() == null) return 1;
            if (b.getSessionDate() == null) return -1;
            return b.getSessionDate().compareTo(a.getSessionDate()); // newest first
        });

        // Numbers count up from the oldest: with three sessions sorted newest first they get 3, 2,
        // 1, and undated sessions, sorted last, get the lowest numbers. The map is keyed by object
        // identity, so two sessions that compare equal still keep separate numbers.
        Map<JudicialSession, Integer> sessionNumbers = new IdentityHashMap<>();
        for (int i = 0; i < sortedSessions.size(); i++) {
            sessionNumbers.put(sortedSessions.get(i), sortedSessions.size() - i);
        }

        VBox card = createCard();
        // The header count uses the full size, not the visible count, so it always reports every
        // session.
        card.getChildren().add(createSectionHeader("الجلسات القضائية", "⚖️", sessions.size()));

        VBox sessionList = new VBox(8);
        sessionList.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        // At most eight rows are built up front; with eleven sessions the button reads 3
        // remaining.
        int visibleCount = Math.min(8, sortedSessions.size());
        for (int i = 0; i < visibleCount; i++) {
            JudicialSession session = sortedSessions.get(i);
            sessionList.getChildren().add(createSessionRow(session, sessionNumbers.get(session)));
        }
        card.getChildren().add(sessionList);

        if (sortedSessions.size() > visibleCount) {
            Button showMore = new Button("عرض باقي الجلسات (" + (sortedSessions.size() - visibleCount) + ")");
            showMore.getStyleClass().add("ld-soft-btn");
            showMore.setMaxWidth(Double.MAX_VALUE);
            // The handler receives the visible count, the sorted list, the number map, the target
            // list box, the card and the button itself, so it can continue numbering from where
            // this loop stopped.
            showMore.setOnAction(ev -> onShowAllSessions(visibleCount, sortedSessions, sessionList, sessionNumbers, card, showMore, ev));
            card.getChildren().add(showMore);
        }
        container.getChildren().add(card);
    }

    // Section header: accent mark, title and, when count >= 0, a count badge.
    private HBox createSectionHeader(String title, String icon, int count) {
        HBox header = new HBox(10);
        header.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        header.setMaxWidth(Double.MAX_VALUE);
        header.getStyleClass().add("ld-section-head");

        Region mark = new Region();
        mark.getStyleClass().add("ld-section-mark");

        Label lbl = new Label(title);
        lbl.getStyleClass().add("ld-section-title");

        header.getChildren().addAll(mark, lbl);
        // A negative count hides the badge; zero still shows "0".
        if (count >= 0) {
            Label c = new Label(String.valueOf(count));
            c.getStyleClass().add("ld-count");
            header.getChildren().add(c);
        }
        return header;
    }

    private static String formatTime(LocalTime time) {
        // Converts to a 12-hour clock: hour 0 becomes 12 before noon, hour 12 stays 12 after noon,
        // and 13:05 becomes "1:05" with the afternoon marker.
        int h12 = time.getHour() % 12;
        if (h12 == 0) h12 = 12;
        // Locale.US keeps the digits in ASCII regardless of the default locale; hours below 12 get
        // the morning marker and all others the afternoon marker.
        return String.format(Locale.US, "%d:%02d %s", h12, time.getMinute(),
                time.getHour() < 12 ? "ص" : "م");
    }

    private VBox createSessionRow(JudicialSession session, int number) {
        LocalDate today = LocalDate.now();
        // A session dated today counts as upcoming, because only dates strictly before today are
        // excluded; undated sessions are never upcoming.
        boolean upcoming = session.getSessionDate() != null && !session.getSessionDate().isBefore(today);

        VBox row = new VBox(8);
        row.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        row.getStyleClass().add("ld-session-row");
        if (upcoming) row.getStyleClass().add("ld-upcoming");

        HBox top = new HBox(14);
        top.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        top.setAlignment(Pos.TOP_LEFT);

        // Date block
        VBox dateBlock = new VBox(1);
        dateBlock.getStyleClass().add("ld-date-block");
        dateBlock.setAlignment(Pos.CENTER);
        // A minimum width of the preferred size stops the date block from shrinking when the body
        // claims the remaining width.
        dateBlock.setMinWidth(Region.USE_PREF_SIZE);
        if (session.getSessionDate() != null) {
            Label day = new Label(String.valueOf(session.getSessionDate().getDayOfMonth()));
            day.getStyleClass().add("ld-date-day");
            Label month = new Label(session.getSessionDate().getMonth()
                    .getDisplayName(TextStyle.FULL, ARABIC_LOCALE) + " " + session.getSessionDate().getYear());
            month.getStyleClass().add("ld-date-month");
            Label dow = new Label(session.getSessionDate().getDayOfWeek()
                    .getDisplayName(TextStyle.FULL, ARABIC_LOCALE));
            dow.getStyleClass().add("ld-date-month");
            dateBlock.getChildren().addAll(day, month, dow);
        } else {
            Label nd = new Label("بدون تاريخ");
            nd.getStyleClass().add("ld-date-month");
            dateBlock.getChildren().add(nd);
        }

        // Middle body
        VBox body = new VBox(6);
        body.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        HBox.setHgrow(body, Priority.ALWAYS);
        // Lets the body take the remaining width of the row.
        body.setMaxWidth(Double.MAX_VALUE);

        HBox titleLine = new HBox(8);
        titleLine.setAlignment(Pos.CENTER_LEFT);
        Label title = new Label("الجلسة " + number);
        title.getStyleClass().add("ld-session-title");
        titleLine.getChildren().add(title);

        if (hasText(session.getSummary())) {
            Label s = new Label(session.getSummary());
            s.getStyleClass().addAll("ld-badge", "ld-tone-violet");
            titleLine.getChildren().add(s);
        }
        if (session.getSessionTime() != null) {
            Label t = new Label("الساعة " + formatTime(session.getSessionTime()));
            t.getStyleClass().add("ld-badge");
            titleLine.getChildren().add(t);
        }
        if (upcoming) {
            // Computed only for upcoming sessions, so the date is non-null and diff is at least 0:
            // 0 shows today, 1 shows tomorrow, and 5 shows the "after 5 days" text. Today and
            // tomorrow get the bad tone, later days the ok tone.
            long diff = ChronoUnit.DAYS.between(today, session.getSessionDate());
            Label b = new Label(diff == 0 ? "اليوم" : diff == 1 ? "غداً" : "بعد " + diff + " يوم");
            b.getStyleClass().addAll("ld-badge", diff <= 1 ? "ld-tone-bad" : "ld-tone-ok");
            titleLine.getChildren().add(b);
        }
        body.getChildren().add(titleLine);

        List<String> meta = new ArrayList<>();
        if (hasText(session.getRoleNumber())) meta.add("رقم الدور: " + session.getRoleNumber());
        if (hasText(session.getJudgeName())) meta.add("القاضي: " + session.getJudgeName());
        if (hasText(session.getSessionSecretary())) meta.add("السكرتير: " + session.getSessionSecretary());
        if (hasText(session.getExecutor())) meta.add("المنفذ: " + session.getExecutor());
        if (!meta.isEmpty()) {
            // Present metadata parts are joined with a spaced bullet; absent parts are left out so
            // no empty separators appear.
            Label m = new Label(String.join("   •   ", meta));
            m.getStyleClass().add("ld-session-meta");
            m.setWrapText(true);
            body.getChildren().add(m);
        }
        if (hasText(session.getDecision())) {
            Label d = new Label(session.getDecision());
            d.getStyleClass().add("ld-session-decision");
            d.setWrapText(true);
            // Wrap long decisions to the body's width.
            d.setMaxWidth(Double.MAX_VALUE);
            body.getChildren().add(d);
        }

        // Actions
        VBox actions = new VBox(8);
        actions.setAlignment(Pos.TOP_RIGHT);
        // Keeps the edit and delete buttons and the adjournment badge at full width when the row
        // narrows.
        actions.setMinWidth(Region.USE_PREF_SIZE);
        HBox btns = new HBox(4);
        btns.setAlignment(Pos.CENTER_RIGHT);
        Button edit = createIconButton("edit.png", "تعديل الجلسة", "action-btn-edit");
        edit.setOnAction(e -> onEditSession(session, (ActionEvent) (Object) e));
        Button del = createIconButton("delete.png", "حذف الجلسة", "action-btn-delete");
        del.setOnAction(e -> onDeleteSession(session, (ActionEvent) (Object) e));
        btns.getChildren().addAll(edit, del);
        actions.getChildren().add(btns);
        if (session.getNextSessionDate() != null) {
            Label post = new Label("التأجيل إلى " + session.getNextSessionDate().format(dateFormatter));
            post.getStyleClass().addAll("ld-badge", "ld-tone-warn");
            actions.getChildren().add(post);
        }

        top.getChildren().addAll(dateBlock, body, actions);
        row.getChildren().add(top);

        // Attachments are looked up by the "SESSION" owner type and this session's id; a null
        // result adds nothing to the row.
        VBox sessionAttachments = buildAttachmentsBox("SESSION", session.getId());
        if (sessionAttachments != null) row.getChildren().add(sessionAttachments);

        return row;
    }

    private void addInvestigations(LegalCase lawsuit, VBox container) {
        List<ProsecutionInvestigation> investigations = lawsuit.getProsecutionInvestigations();
        if (investigations == null || investigations.isEmpty()) {
            container.getChildren().add(
                    createEmptyBox("لا توجد تحقيقات مسجلة", "🔍"));
            return;
        }
        VBox card = createCard();
        card.getChildren().add(createSectionHeader("التحقيقات", "🔍", investigations.size()));

        VBox listBox = new VBox(8);
        listBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        listBox.setMaxWidth(Double.MAX_VALUE);
        // Investigations are listed in their stored order; unlike sessions they are neither sorted
        // nor limited in number.
        for (ProsecutionInvestigation inv : investigations) {
            listBox.getChildren().add(createInvestigationRow(inv));
        }
        card.getChildren().add(listBox);
        container.getChildren().add(card);
    }

    private VBox createInvestigationRow(ProsecutionInvestigation inv) {
        VBox ctr = new VBox(8);
        ctr.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        ctr.setMaxWidth(Double.MAX_VALUE);
        ctr.getStyleClass().add("ld-item");

        HBox header = new HBox(10);
        header.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        header.setAlignment(Pos.CENTER_LEFT);

        // A missing investigation date shows the placeholder text instead of throwing during
        // formatting.
        String dateStr = inv.getInvestigationDate() != null ?
                inv.getInvestigationDate().format(dateFormatter) : "غير محدد";
        Label dateLabel = new Label("تحقيق " + dateStr);
        dateLabel.getStyleClass().add("ld-session-title");
        dateLabel.setWrapText(true);
        header.getChildren().add(dateLabel);

        if (hasText(inv.getInvestigationType()))
            header.getChildren().add(createBadge(inv.getInvestigationType(), "-status-warning-strong"));
        if (hasText(inv.getInvestigationStatus()))
            header.getChildren().add(createStatusLabel(inv.getInvestigationStatus()));

        Region spacer = new Region();
        // The growing spacer pushes the edit and delete buttons to the far end of the header,
        // after the title and badges.
        HBox.setHgrow(spacer, Priority.ALWAYS);
        header.getChildren().add(spacer);

        HBox actionBox = new HBox(4);
        actionBox.setAlignment(Pos.CENTER_LEFT);
        Button editBtn = createIconButton("edit.png", "تعديل التحقيق", "action-btn-edit");
        editBtn.setOnAction(event -> onEditInvestigation(inv, (ActionEvent) (Object) event));
        Button deleteBtn = createIconButton("delete.png", "حذف التحقيق", "action-btn-delete");
        deleteBtn.setOnAction(event -> onDeleteInvestigation(inv, (ActionEvent) (Object) event));
        actionBox.getChildren().addAll(editBtn, deleteBtn);
        header.getChildren().add(actionBox);
        ctr.getChildren().add(header);

        // Column 0 holds the plain reference fields, column 1 the coloured statement boxes; either
        // column may end up empty when all its values are blank.
        GridPane grid = createDefaultGrid(2);

        VBox leftCol = new VBox(8);
        leftCol.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        leftCol.setMaxWidth(Double.MAX_VALUE);
        appendField(leftCol, "رقم المحضر", inv.getCaseReference());
        appendField(leftCol, "الرقم المحلي", inv.getInvestigationNumber());
        appendField(leftCol, "الرقم الكلي", inv.getInvestigatingUnit());
        appendField(leftCol, "وكيل النيابة", inv.getProsecutorName());
        appendField(leftCol, "مكتب النيابة", inv.getProsecutionOffice());
        grid.add(leftCol, 0, 0);

        VBox rightCol = new VBox(8);
        rightCol.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        rightCol.setMaxWidth(Double.MAX_VALUE);
        if (hasText(inv.getCharges()))
            rightCol.getChildren().add(createColoredFieldBox("الاتهامات", inv.getCharges(), "⚠️", "#ffcdd2"));
        if (hasText(inv.getDefendantStatement()))
            rightCol.getChildren().add(createColoredFieldBox("أقوال المتهم", inv.getDefendantStatement(), "🗣️", "#f8bbd0"));
        if (hasText(inv.getVictimStatement()))
            rightCol.getChildren().add(createColoredFieldBox("أقوال المجني عليه", inv.getVictimStatement(), "💬", "#c5cae9"));
        grid.add(rightCol, 1, 0);

        ctr.getChildren().add(grid);

        if (hasText(inv.getWitnesses()) || hasText(inv.getEvidence())) {
            GridPane secondBox = createDefaultGrid(2);
            // Evidence takes column 1 only if witnesses filled column 0; with no witnesses it
            // moves to column 0, so the row never starts with a gap.
            int col = 0;
            if (hasText(inv.getWitnesses()))
                secondBox.add(createColoredFieldBox("الشهود", inv.getWitnesses(), "👥", "#dcedc8"), col++, 0);
            if (hasText(inv.getEvidence()))
                secondBox.add(createColoredFieldBox("الأدلة", inv.getEvidence(), "📎", "#fff9c4"), col, 0);
            ctr.getChildren().add(secondBox);
        }

        if (hasText(inv.getInvestigationResult()))
            ctr.getChildren().add(createColoredFieldBox("نتيجة التحقيق", inv.getInvestigationResult(), "✅", "#c8e6c9"));

        // The next hearing date is shown as a bad-tone badge under everything else in the row.
        if (inv.getNextHearingDate() != null) {
            Label nh = new Label("الجلسة القادمة: " + inv.getNextHearingDate().format(dateFormatter));
            nh.getStyleClass().addAll("ld-badge", "ld-tone-bad");
            nh.setWrapText(true);
            ctr.getChildren().add(nh);
        }
        return ctr;
    }

    private void appendField(VBox parent, String label, String value) {
        // Blank values add nothing to the column, which matches the skipping done in addFieldGrid
        // for the grid layouts.
        if (!hasText(value)) {
            return;
        }
        parent.getChildren().add(createFieldBox(label, value, null));
    }
}
