/*
 * Builds a lawsuit's details view in JavaFX, right-to-left throughout. populateCaseInfo fills
 * caseInfoSection with a tile grid of case fields, an optional full-width subject tile and an
 * optional power-of-attorney box. populateParties fills partiesSection with client cards in one
 * panel and litigant and opposing-counsel cards in another. Every grid is made by createGridPane,
 * whose listeners rerun layoutGridColumns whenever the grid's width or child list changes. Role
 * lookups on the party cards read the lawsuit field rather than the argument, so that field should
 * be set before populateParties runs.
 */
package com.example.demo;

import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.Litigant;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.PowerOfAttorney;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.beans.InvalidationListener;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * Covers the unchecked casts of the wildcard party list to List of Client or List of Litigant in
 * buildPartyGroup.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class LawsuitDetailsController {
    // Read by buildPartyGroup for per-party first-instance, appeal and cassation roles; while it
    // is null, every party gets a fixed placeholder role and no appeal or cassation labels.
    private Lawsuit lawsuit;

    // --- Section Containers ---
    @FXML private ScrollPane mainScrollPane;
    // Cleared and rebuilt on each populateCaseInfo call, so repeated calls do not stack cards.
    @FXML private VBox caseInfoSection;
    // Cleared on each populateParties call and hidden entirely when the lawsuit has no parties of
    // any kind.
    @FXML private VBox partiesSection;

    // --- Detail Row Inner Class ---
    private static class DetailRow {
        /**
         * One labelled tile for addFieldGrid; hint carries an emoji icon in the case-info rows and
         * is null in the party cards.
         */
        String label, value, hint;
        DetailRow(String l, String v, String h) { label = l; value = v; hint = h; }
    }

    // Aggregates for one lawsuit: fee and expense totals split into paid and remaining, a net
    // balance, a count, a status text that starts as a fixed placeholder, a loaded flag, alerts,
    // and row maps grouped under integer keys.
    private static final class SummaryData {
        final Lawsuit lawsuit;
        double totalFees;
        double paidFees;
        double remainingFees;
        double totalExpenses;
        double paidExpenses;
        double remainingExpenses;
        double netBalance;
        int count;
        String statusText = "غير محدد";
        boolean loaded;
        List<LawsuitAlert> alerts = new ArrayList<>();
        final Map<Integer, List<Map<String, Object>>> groupedRows = new HashMap<>();

        SummaryData(Lawsuit lawsuit) {
            this.lawsuit = lawsuit;
        }
    }

    // Zero-padded year, month and day separated by slashes; used for the creation dates on client
    // and litigant cards.
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

   // --- Parties Section ---

    private void populateParties(Lawsuit l) {
        // Null and empty lists count the same, so a lawsuit whose client list is empty shows no
        // clients panel.
        boolean hasClients = l.getClients() != null && !l.getClients().isEmpty();
        boolean hasLitigants = l.getLitigants() != null && !l.getLitigants().isEmpty();
        boolean hasOpposingCounsel = l.getOpposingCounsel() != null;

        // Cleared before the early return, so a lawsuit without parties also removes cards left
        // from an earlier call.
        partiesSection.getChildren().clear();

        if (!hasClients && !hasLitigants && !hasOpposingCounsel) {
            hideBox(partiesSection);
            return;
        }
        showBox(partiesSection);

        VBox card = createCard();
        // The header badge counts people, with the opposing counsel as one; for example, 2
        // clients, 3 litigants and a counsel give 5.
        int partyCount = (hasClients ? l.getClients().size() : 0)
                + (hasLitigants ? l.getLitigants().size() : 0)
                + (hasOpposingCounsel ? 1 : 0);
        card.getChildren().add(createSectionHeader("أطراف القضية", "👥", partyCount));

        // أطراف القضية في عمودين: المحكوم له/الموكل في عمود، والمحكوم عليه والخصم في عمود آخر.
        GridPane partiesGrid = createGridPane(2, 440, 16, 16);
        // Advances to 1 only when a clients panel was placed, so the opponents panel takes column
        // 0 when there are no clients.
        int col = 0;

        if (hasClients) {
            VBox clientsPanel = buildPartyGroup("الموكلون", l.getClients(), l.getClientRoles(), true);
            partiesGrid.add(clientsPanel, col++, 0);
        }

        if (hasLitigants || hasOpposingCounsel) {
            // Litigants and opposing counsel share one stacked panel, so they occupy a single grid
            // cell next to the clients.
            VBox opponentsPanel = new VBox(14);
            opponentsPanel.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            opponentsPanel.setMaxWidth(Double.MAX_VALUE);

            if (hasLitigants) {
                opponentsPanel.getChildren().add(buildPartyGroup("الخصوم", l.getLitigants(), l.getLitigantRoles(), false));
            }
            if (hasOpposingCounsel) {
                opponentsPanel.getChildren().add(createPartyBox(l.getOpposingCounsel()));
            }

            partiesGrid.add(opponentsPanel, col, 0);
        }

        // With only one panel present, it is marked with span 99, the value layoutGridColumns
        // treats as a full row.
        if (partiesGrid.getChildren().size() == 1) {
            partiesGrid.getChildren().get(0).getProperties().put("ld-span", 99);
        }

        card.getChildren().add(partiesGrid);
        partiesSection.getChildren().add(card);
    }

    // Takes an untyped list and uses isClient to choose which element type to cast it to, so a
    // list of the other type fails at the cast inside the loop.
    private VBox buildPartyGroup(String title, java.util.List<?> parties,
                                 Map<Integer, String> roles, boolean isClient) {
        VBox group = new VBox(10);
        group.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        group.setMaxWidth(Double.MAX_VALUE);

        HBox header = new HBox(8);
        header.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        header.setAlignment(Pos.CENTER_LEFT);

        Region mark = new Region();
        mark.getStyleClass().add("ld-section-mark");
        // The colour accent, the badge tone and the card builder all follow isClient: ok tones for
        // clients, bad tones for opponents.
        mark.setStyle("-fx-background-color: " + (isClient ? "-ld-ok" : "-ld-bad") + ";");

        Label titleLbl = new Label(title);
        titleLbl.getStyleClass().add("ld-field-label");
        titleLbl.setStyle("-fx-font-size: 13.5px; -fx-text-fill: -ld-ink-2;");

        // The count badge shows the list size, and parties must be non-null here because size() is
        // called unguarded.
        Label countLbl = new Label(String.valueOf(parties.size()));
        countLbl.getStyleClass().addAll("ld-badge", isClient ? "ld-tone-ok" : "ld-tone-bad");

        header.getChildren().addAll(mark, titleLbl, countLbl);
        group.getChildren().add(header);

        VBox cardsBox = new VBox(10);
        cardsBox.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

        if (isClient) {
            for (com.example.demo.model.Client client : (java.util.List<com.example.demo.model.Client>) parties) {
                // Each party's three roles are looked up by id on the lawsuit field; appeal and
                // cassation stay null when no lawsuit is set, which adds no extra labels.
                String clientRole = lawsuit != null ? lawsuit.getClientRole(client.getId()) : "غير محدد";
                String clientAppealStatus = lawsuit != null ? lawsuit.getClientAppealRole(client.getId()) : null;
                String clientCassationStatus = lawsuit != null ? lawsuit.getClientCassationRole(client.getId()) : null;
                VBox clientBox = buildClientCard(client, clientRole);
                addAppealAndCassationLabels(clientBox, clientRole, clientAppealStatus, clientCassationStatus);
                cardsBox.getChildren().add(clientBox);
            }
        } else {
            for (Litigant lit : (java.util.List<Litigant>) parties) {
                String litigantRole = lawsuit != null ? lawsuit.getLitigantRole(lit.getId()) : "غير محدد";
                String litigantAppealStatus = lawsuit != null ? lawsuit.getLitigantAppealRole(lit.getId()) : null;
                String litigantCassationStatus = lawsuit != null ? lawsuit.getLitigantCassationRole(lit.getId()) : null;
                VBox litigantBox = buildLitigantCard(lit, litigantRole);
                addAppealAndCassationLabels(litigantBox, litigantRole, litigantAppealStatus, litigantCassationStatus);
                cardsBox.getChildren().add(litigantBox);
            }
        }
        group.getChildren().add(cardsBox);

        return group;
    }

    private void addAppealAndCassationLabels(VBox partyBox, String role, String appeal, String cassation) {
        if (partyBox == null) return;

        // An appeal or cassation role is shown only when it is non-blank and differs from the
        // first-instance role; a party that keeps the same role on appeal gets no appeal label.
        boolean hasAppeal = appeal != null && !appeal.trim().isEmpty() && !appeal.equals(role);
        boolean hasCassation = cassation != null && !cassation.trim().isEmpty() && !cassation.equals(role);

        // Returns before building the row, so cards with nothing to add gain no empty spacer.
        if (!hasAppeal && !hasCassation) return;

        HBox labelsRow = new HBox(8);
        labelsRow.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        labelsRow.setAlignment(Pos.CENTER_RIGHT);
        labelsRow.setPadding(new Insets(4, 0, 0, 0));

        if (hasAppeal) {
            Label appealLabel = createTintedLabel("استئناف: " + appeal, "-status-warning-strong");
            labelsRow.getChildren().add(appealLabel);
        }

        if (hasCassation) {
            Label cassationLabel = createTintedLabel("تمييز: " + cassation, "-secondary-color");
            labelsRow.getChildren().add(cassationLabel);
        }

        // Appended last, so the labels sit below the header, detail grid and any fee summary
        // already in the card.
        partyBox.getChildren().add(labelsRow);
    }

    private VBox buildClientCard(com.example.demo.model.Client client, String role) {
        VBox card = new VBox(8);
        card.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        card.setMaxWidth(Double.MAX_VALUE);
        card.getStyleClass().add("ld-item");

        // Header: name + type badge
        HBox header = new HBox(10);
        header.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        header.setAlignment(Pos.CENTER_LEFT);

        Label nameLabel = new Label(client.getFullName());
        nameLabel.getStyleClass().add("ld-session-title");
        nameLabel.setWrapText(true);
        nameLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(nameLabel, Priority.ALWAYS);
        header.getChildren().add(nameLabel);

        // The type badge is added only when the type has text, leaving the name alone in the
        // header otherwise.
        if (hasText(client.getClientType())) {
            header.getChildren().add(createBadge(client.getClientType(), "-status-success-strong"));
        }
        card.getChildren().add(header);

        // All details in one uniform grid.
        java.util.List<DetailRow> rows = new java.util.ArrayList<>();
        // Only fields that pass hasText become tiles, in this fixed order, so the grid has as many
        // cells as the client has filled fields.
        if (hasText(client.getPhone())) rows.add(new DetailRow("الهاتف", client.getPhone(), null));
        if (hasText(client.getSecondaryPhone())) rows.add(new DetailRow("هاتف إضافي", client.getSecondaryPhone(), null));
        if (hasText(client.getEmail())) rows.add(new DetailRow("البريد", client.getEmail(), null));
        if (hasText(client.getNationalId())) rows.add(new DetailRow("رقم الهوية", client.getNationalId(), null));
        if (hasText(client.getIdIssuer())) rows.add(new DetailRow("جهة الإصدار", client.getIdIssuer(), null));
        if (hasText(client.getCommercialRegister())) rows.add(new DetailRow("السجل التجاري", client.getCommercialRegister(), null));
        if (hasText(client.getTaxCard())) rows.add(new DetailRow("البطاقة الضريبية", client.getTaxCard(), null));
        if (hasText(client.getMaritalStatus())) rows.add(new DetailRow("الحالة الاجتماعية", client.getMaritalStatus(), null));
        if (hasText(client.getAddress())) rows.add(new DetailRow("العنوان", client.getAddress(), null));
        if (client.getCreatedDate() != null) {
            rows.add(new DetailRow("تاريخ الإضافة", client.getCreatedDate().format(dateFormatter), null));
        }
        // The grid is skipped when no field qualified, so the card holds only the header.
        if (!rows.isEmpty()) {
            // createDefaultGrid(2) allows up to 3 columns, because it maps any value of 2 or less
            // to 3.
            GridPane detailsGrid = createDefaultGrid(2);
            addFieldGrid(detailsGrid, rows, 2, 0);
            card.getChildren().add(detailsGrid);
        }

        // Financial summary row
        if (client.getTotalFees() > 0 || client.getPaidFees() > 0) {
            card.getChildren().add(buildFeesSummary(client.getTotalFees(), client.getPaidFees(), client.getRemainingFees()));
        }

        return card;
    }

    private Label createTintedLabel(String text, String color) {
        return createBadge(text, color);
    }

    private VBox buildLitigantCard(Litigant lit, String role) {
        VBox card = new VBox(8);
        card.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        card.setMaxWidth(Double.MAX_VALUE);
        card.getStyleClass().add("ld-item");

        // Header: name + type badge
        HBox header = new HBox(10);
        header.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        header.setAlignment(Pos.CENTER_LEFT);

        Label nameLabel = new Label(lit.getFullName());
        nameLabel.getStyleClass().add("ld-session-title");
        nameLabel.setWrapText(true);
        nameLabel.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(nameLabel, Priority.ALWAYS);
        header.getChildren().add(nameLabel);

        if (hasText(lit.getLitigantType())) {
            header.getChildren().add(createBadge(lit.getLitigantType(), "-status-danger-strong"));
        }
        card.getChildren().add(header);

        // All details in one uniform grid.
        java.util.List<DetailRow> rows = new java.util.ArrayList<>();
        if (hasText(lit.getPhone())) rows.add(new DetailRow("الهاتف", lit.getPhone(), null));
        if (hasText(lit.getSecondaryPhone())) rows.add(new DetailRow("هاتف إضافي", lit.getSecondaryPhone(), null));
        if (hasText(lit.getEmail())) rows.add(new DetailRow("البريد", lit.getEmail(), null));
        if (hasText(lit.getNationalId())) rows.add(new DetailRow("رقم الهوية", lit.getNationalId(), null));
        if (hasText(lit.getIdIssuer())) rows.add(new DetailRow("جهة الإصدار", lit.getIdIssuer(), null));
        if (hasText(lit.getCommercialRegister())) rows.add(new DetailRow("السجل التجاري", lit.getCommercialRegister(), null));
        if (hasText(lit.getMaritalStatus())) rows.add(new DetailRow("الحالة الاجتماعية", lit.getMaritalStatus(), null));
        if (hasText(lit.getAddress())) rows.add(new DetailRow("العنوان", lit.getAddress(), null));
        if (lit.getCreatedDate() != null) {
            rows.add(new DetailRow("تاريخ الإضافة", lit.getCreatedDate().format(dateFormatter), null));
        }
        if (!rows.isEmpty()) {
            GridPane detailsGrid = createDefaultGrid(2);
            addFieldGrid(detailsGrid, rows, 2, 0);
            card.getChildren().add(detailsGrid);
        }

        return card;
    }

    // Receives remaining from the caller and does not recompute it from total and paid.
    private javafx.scene.layout.HBox buildFeesSummary(double total, double paid, double remaining) {
        javafx.scene.layout.HBox summaryBox = new javafx.scene.layout.HBox(10);
        summaryBox.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        summaryBox.setAlignment(Pos.CENTER_LEFT);
        summaryBox.setMaxWidth(Double.MAX_VALUE);

        // The configured currency is read on every call and appended after each formatted amount.
        String currency = com.example.demo.utilities.SettingsStore.getCurrency();

        // Total
        javafx.scene.layout.VBox totalStack = new javafx.scene.layout.VBox(4);
        totalStack.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        totalStack.getStyleClass().add("ld-stat");
        Label totalLabel = new Label("الإجمالي");
        totalLabel.getStyleClass().add("ld-stat-label");
        // Locale.US with %,.0f rounds to a whole number and groups thousands with commas; 12500.6
        // prints as 12,501 followed by the currency.
        Label totalValue = new Label(java.lang.String.format(java.util.Locale.US, "%,.0f %s", total, currency));
        totalValue.getStyleClass().add("ld-stat-value");
        totalStack.getChildren().addAll(totalLabel, totalValue);

        // Paid
        javafx.scene.layout.VBox paidStack = new javafx.scene.layout.VBox(4);
        paidStack.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        paidStack.getStyleClass().addAll("ld-stat", "ld-tone-ok");
        Label paidLabel = new Label("المدفوع");
        paidLabel.getStyleClass().add("ld-stat-label");
        Label paidValue = new Label(java.lang.String.format(java.util.Locale.US, "%,.0f %s", paid, currency));
        paidValue.getStyleClass().add("ld-stat-value");
        paidStack.getChildren().addAll(paidLabel, paidValue);

        summaryBox.getChildren().addAll(totalStack, paidStack);
        // All tiles get ALWAYS growth and an unbounded max width, so they share the row width
        // equally.
        javafx.scene.layout.HBox.setHgrow(totalStack, Priority.ALWAYS);
        javafx.scene.layout.HBox.setHgrow(paidStack, Priority.ALWAYS);
        totalStack.setMaxWidth(Double.MAX_VALUE);
        paidStack.setMaxWidth(Double.MAX_VALUE);

        // Remaining (if > 0)
        if (remaining > 0) {
            javafx.scene.layout.VBox remStack = new javafx.scene.layout.VBox(4);
            remStack.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            remStack.getStyleClass().addAll("ld-stat", "ld-tone-bad");
            Label remLabel = new Label("المتبقي");
            remLabel.getStyleClass().add("ld-stat-label");
            Label remValue = new Label(java.lang.String.format(java.util.Locale.US, "%,.0f %s", remaining, currency));
            remValue.getStyleClass().add("ld-stat-value");
            remStack.getChildren().addAll(remLabel, remValue);
            javafx.scene.layout.HBox.setHgrow(remStack, Priority.ALWAYS);
            remStack.setMaxWidth(Double.MAX_VALUE);
            summaryBox.getChildren().add(remStack);
        }

        return summaryBox;
    }

    // --- Case Information Section ---

    private void populateCaseInfo(Lawsuit l) {
        // Always shown, unlike the parties section, because the case rows are added whether or not
        // their values are present.
        showBox(caseInfoSection);
        caseInfoSection.getChildren().clear();

        VBox card = createCard();
        card.getChildren().add(createEmptyRow("البيانات الأساسية للقضية", "📋"));

        java.util.List<DetailRow> rows = new java.util.ArrayList<>();
        // Unlike the party cards, these rows are added even when the value is null; only lifecycle
        // status and the archive fields are conditional.
        rows.add(new DetailRow("رقم القضية", l.getCaseNumber(), "📊"));
        rows.add(new DetailRow("سنة القضية", l.getCaseYear() != null ? l.getCaseYear().toString() : null, "📅"));
        rows.add(new DetailRow("نوع القضية", l.getCaseType(), "\u2696\ufe0f"));
        rows.add(new DetailRow("المحكمة", l.getCourtName(), "\ud83c\udfdb\ufe0f"));
        rows.add(new DetailRow("كود القضية", l.getCaseCode(), "🔢"));
        rows.add(new DetailRow("الرقم الآلي", l.getAutomaticCaseNumber(), "🤖"));
        rows.add(new DetailRow("التصنيف", l.getClassification(), "\ud83c\udff7\ufe0f"));
        if (l.getLifecycleStatus() != null) rows.add(new DetailRow("حالة القضية", l.getLifecycleStatus().getDisplayName(), "🔄"));
        if (l.getArchivedDate() != null) rows.add(new DetailRow("تاريخ الحفظ", l.getArchivedDate().toString(), "📦"));
        if (l.getArchiveReason() != null) rows.add(new DetailRow("سبب الحفظ", l.getArchiveReason().getDisplayName(), "📁"));

        // createDefaultGrid(4) allows up to 6 columns, so wide windows lay out more case tiles per
        // row than party cards get.
        GridPane detailsGrid = createDefaultGrid(4);
        addFieldGrid(detailsGrid, rows, 4, 0);
        if (hasText(l.getCaseSubject())) {
            javafx.scene.layout.VBox subjectWrap = createFieldBox("موضوع القضية", l.getCaseSubject(), "📝");
            // Added straight to the grid's children after addFieldGrid, so layoutGridColumns
            // places it last; the span of 99 gives it a row of its own.
            subjectWrap.getProperties().put("ld-span", 99);
            detailsGrid.getChildren().add(subjectWrap);
        }
        card.getChildren().add(detailsGrid);

        // Power of Attorney
        if (l.getPowerOfAttorney() != null) {
            card.getChildren().add(buildAttorneyBox(l.getPowerOfAttorney()));
        }
        caseInfoSection.getChildren().add(card);
    }

    private GridPane createDefaultGrid(int maxColumns) {
        // Maps 2 or fewer to 3 and anything larger to two more than requested, with 230-pixel base
        // tiles and 12-pixel gaps; for example, 4 becomes 6.
        return createGridPane(maxColumns <= 2 ? 3 : maxColumns + 2, 230, 12, 12);
    }

    private GridPane createGridPane(int maxColumns, double baseTileWidth, double hgap, double vgap) {
        GridPane grid = new GridPane();
        grid.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        grid.setHgap(hgap);
        grid.setVgap(vgap);
        // Listeners are attached before the grid has children, so every later add or removal
        // relays it out.
        bindResponsiveGrid(grid, maxColumns, baseTileWidth);
        return grid;
    }

    private void bindResponsiveGrid(GridPane grid, int maxColumns, double baseTileWidth) {
        grid.setMaxWidth(Double.MAX_VALUE);
        // One shared Runnable, so width changes and child-list changes lay out the same way.
        Runnable layout = () -> layoutGridColumns(grid, maxColumns, baseTileWidth);
        grid.widthProperty().addListener((obs, oldW, newW) -> layout.run());
        // The cast picks the InvalidationListener overload of addListener, since a bare lambda
        // would match both it and ListChangeListener.
        grid.getChildren().addListener((InvalidationListener) observable -> layout.run());
    }

    private void layoutGridColumns(GridPane grid, int maxColumns, double baseTileWidth) {
        // Copies the children so repositioning cells cannot disturb the iteration.
        java.util.List<javafx.scene.Node> cells = new java.util.ArrayList<>(grid.getChildren());
        // Before the grid is first laid out its width is 0, so the scroll pane's viewport width
        // minus 120, but at least 320, stands in; mainScrollPane must already be injected by then.
        double width = grid.getWidth() > 0
                ? grid.getWidth()
                : Math.max(320, mainScrollPane.getViewportBounds().getWidth() - 120);
        // Counts how many base-width tiles fit, adding one gap to the width because n tiles need
        // only n-1 gaps: at 1000 pixels with a 230 base and 12 gap, floor(1012 / 242) gives 4.
        int capacity = (int) Math.floor((width + grid.getHgap()) / (baseTileWidth + grid.getHgap()));

        // Count the cells that don't span the full row.
        int spanning = 0;
        for (javafx.scene.Node cell : cells) {
            if (columnSpanOf(cell) < 99) {
                spanning++;
            }
        }

        // Columns are bounded by the allowed maximum, by what fits, and by the number of ordinary
        // cells, and are never below 1; with maximum 6, capacity 4 and 10 cells, this gives 4.
        int columns = Math.max(1, Math.min(Math.min(maxColumns, capacity), Math.max(1, spanning)));

        // Prefer a slightly narrower layout when it leaves fewer empty slots in the last row.
        if (spanning > columns) {
            int best = columns;
            // The outer modulo turns a full last row into 0 empty slots instead of a whole row's
            // worth.
            int bestLast = (columns - spanning % columns) % columns;
            for (int per = columns - 1; per >= Math.max(2, columns - 2); per--) {
                int last = (per - spanning % per) % per;
                if (last < bestLast) {
                    bestLast = last;
                    best = per;
                }
            }
            columns = best;
        }

        // The signature combines column count and cell count; when both match the last applied
        // layout, width changes that keep the same column count skip rebuilding the constraints.
        String signature = columns + ":" + cells.size();
        if (signature.equals(grid.getProperties().get("ld-sig"))) {
            return;
        }

        grid.getProperties().put("ld-sig", signature);

        java.util.List<ColumnConstraints> constraints = new java.util.ArrayList<>();
        for (int i = 0; i < columns; i++) {
            ColumnConstraints cc = new ColumnConstraints();
            // Equal percentage widths make every column an identical share, so tiles line up
            // across rows.
            cc.setPercentWidth(100.0 / columns);
            cc.setHgrow(Priority.ALWAYS);
            cc.setFillWidth(true);
            constraints.add(cc);
        }
        grid.getColumnConstraints().setAll(constraints);

        int col = 0;
        int row = 0;
        for (javafx.scene.Node cell : cells) {
            // Full-row markers are clamped to the current column count, so a span of 99 becomes
            // exactly one row's width.
            int span = Math.min(columnSpanOf(cell), columns);
            // A cell that would overflow the current row starts a new row, which always puts a
            // full-row cell at column 0.
            if (col + span > columns) {
                col = 0;
                row++;
            }
            GridPane.setColumnIndex(cell, col);
            GridPane.setRowIndex(cell, row);
            GridPane.setColumnSpan(cell, span);
            col += span;
            // Wraps immediately after a row fills, so the next cell never starts at a column equal
            // to the column count.
            if (col >= columns) {
                col = 0;
                row++;
            }
        }
    }

}
