/*
 * Builds right-to-left JavaFX panels for one execution stage of a lawsuit. The first part is a
 * summary card with the stage's fields and its payment and procedure counts. The second is a
 * payments panel with the claimed, collected and remaining figures, a progress bar, a short
 * preview of recent payments with receipt links, and action buttons. fillExecutionDetails is the
 * entry point: it appends the card and then the panel built by buildExecutionPanel to the given
 * box. Every stage query goes through lawsuitDao, and each failure is logged so the affected part
 * shrinks or disappears instead of aborting the render.
 */
package com.example.demo;

import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.Attachment2;
import com.example.demo.model.ExecutionStatus;
import com.example.demo.model.Installment3;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.LegalCase;
import com.example.demo.utilities.CurrencyUtils;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LawsuitDetailsController {

    private static final Logger logger = LoggerFactory.getLogger(LawsuitDetailsController.class);

    /**
     * One DAO instance per controller; every per-stage query below (payments, collected sum,
     * attachments) goes through it.
     */
    private final LawsuitDao3 lawsuitDao = daoFactory.getProxy();
    /**
     * Must be set before fillExecutionDetails runs, because the flow label reads its case number
     * and id without a null check.
     */
    private Lawsuit lawsuit;

    /**
     * Four-digit year, month and day joined by slashes; DateTimeFormatter is immutable, so one
     * static instance serves every row.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /**
     * Label/value/hint triple consumed by addFieldGrid; every row built in this code passes a null
     * hint.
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
     * Holds the figures and loaded rows for one lawsuit; only the lawsuit reference is fixed at
     * construction, and every other field is mutable.
     */
    private static final class DetailsState {
        final Lawsuit lawsuit;
        int pageIndex;
        List<LawsuitAlert> items = new ArrayList<>();
        boolean loaded;
        double totalFees;
        double paidAmount;
        double remainingAmount;
        String statusText = "غير محدد";
        double extraAmount;
        double penaltyAmount;
        double bottomMargin;
        double spacing;

        /**
         * Keyed by an integer, each entry holding a list of column-name-to-value maps.
         */
        final Map<Integer, List<Map<String, Object>>> rowsByStage = new HashMap<>();

        DetailsState(Lawsuit lawsuit) {
            this.lawsuit = lawsuit;
        }
    }

    /**
     * Like Supplier, except call may throw checked exceptions.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T call() throws Exception;
    }

    /**
     * Stacks a title label over a value label in a right-to-left column.
     */
    private VBox createFieldBox(String title, String value, String kind, String tone) {
        VBox box = new VBox(4.0);
        box.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        box.setMaxWidth(Double.MAX_VALUE);

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("ld-field-label");

        Label valueLabel = new Label(value);
        valueLabel.getStyleClass().add("ld-session-decision");
        // Wrapping plus unbounded max width lets long values break across lines instead of being
        // truncated.
        valueLabel.setWrapText(true);
        valueLabel.setMaxWidth(Double.MAX_VALUE);

        box.getChildren().addAll(titleLabel, valueLabel);
        return box;
    }

    /**
     * Appends two nodes to box in order: a summary card for the stage, then the payments panel
     * from buildExecutionPanel.
     */
    private void fillExecutionDetails(LegalCase stage, VBox box) {
        double collected = collectedAmount(stage);
        int paymentCount = 0;
        // A null procedure list counts as zero procedures.
        int procedureCount = stage.getExecutionProcedures() != null ? stage.getExecutionProcedures().size() : 0;
        // If the payment query fails, the warning is logged and paymentCount stays 0, so the card
        // still renders.
        try {
            List<Installment3> payments = this.lawsuitDao.getExecutionPaymentsByStageId(stage.getId());
            paymentCount = payments != null ? payments.size() : 0;
        }
        catch (Exception ex) {
            logger.warn("تعذر عد الدفعات", ex);
        }

        VBox section = createCard();
        // The header badge shows payments plus procedures; for example, 3 payments and 2
        // procedures give 5.
        section.getChildren().add(createSectionHeader("التنفيذ — لوحة الدرجة", "⚖️", paymentCount + procedureCount));

        // Falls back to "#" plus the lawsuit id when there is no case number, so id 42 shows
        // "#42".
        String caseText = this.lawsuit.getCaseNumber() != null ? this.lawsuit.getCaseNumber() : "#" + this.lawsuit.getId();
        Label flowLabel = new Label("القضية " + caseText + "  ←  درجات التقاضي  ←  التنفيذ (درجة #"
                + stage.getId() + ")");
        flowLabel.getStyleClass().add("ld-session-meta");
        flowLabel.setWrapText(true);
        section.getChildren().add(flowLabel);

        List<DetailRow> fields = new ArrayList<>();
        fields.add(new DetailRow("محكمة الدرجة", stage.getCourtName(), null));
        // Number and year are joined with " / ": number 15 with year 2021 gives "15 / 2021", a
        // missing number gives "- / 2021", and a missing year leaves just the number.
        fields.add(new DetailRow("رقم الدرجة", (stage.getCaseNumber() != null ? stage.getCaseNumber() : "-")
                + (stage.getCaseYear() != null ? " / " + stage.getCaseYear() : ""), null));
        fields.add(new DetailRow("حالة الدرجة", stage.getStatus(), null));
        // Archive number and archive location are joined with " / ", with a dash standing in for
        // either one that is null.
        fields.add(new DetailRow("صفة الموكل / الخصم", (stage.getArchiveNumber() != null ? stage.getArchiveNumber() : "-")
                + " / "
                + (stage.getArchiveLocation() != null ? stage.getArchiveLocation() : "-"), null));
        GridPane fields2 = createDefaultGrid(2);
        // Lays the rows out two per line, starting at grid row 0.
        addFieldGrid(fields2, fields, 2, 0);
        section.getChildren().add(fields2);

        Label disclaimer = new Label("البيانات أعلاه من درجة التقاضي نفسها (litigation_stages).");
        disclaimer.getStyleClass().add("ld-session-meta");
        disclaimer.setWrapText(true);
        section.getChildren().add(disclaimer);

        Label total = new Label(
                "بهذه الدرجة: " + paymentCount + " دفعة • " + procedureCount
                        + " إجراء تنفيذ. المبالغ والدفعات أدناه خاصة بهذه الدرجة فقط وتُحفظ عليها نفسها.");
        total.getStyleClass().add("ld-session-meta");
        total.setWrapText(true);
        section.getChildren().add(total);
        box.getChildren().add(section);

        box.getChildren().add(buildExecutionPanel(stage, collected));
    }

    /**
     * Returns the DAO's collected total for the stage; on any exception it logs and returns 0.0,
     * so a failed query reads as nothing collected.
     */
    private double collectedAmount(LegalCase stage) {
        try {
            return this.lawsuitDao.getCollectedAmountByStageId(stage.getId());
        }
        catch (Exception ex) {
            logger.warn("تعذر حساب المحصل للدرجة {}", stage.getId(), ex);
            return 0.0;
        }
    }

    /**
     * Builds the payments card: status badge, settlement details when closed, KPI grid and
     * progress bar, payment preview, stage box, then action buttons.
     */
    private VBox buildExecutionPanel(LegalCase stage, double collected) {
        VBox section = createCard();

        // A null state is treated as UNDER_STUDY for both the badge and the lock below.
        ExecutionStatus status = stage.getState() != null ? stage.getState() : ExecutionStatus.UNDER_STUDY;

        HBox header = createEmptyRow("مدفوعات درجة التنفيذ", "💵");
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        header.getChildren().add(gap);
        // Starts with the info style; only OPEN, CLOSED and SUSPENDED override it, so every other
        // state keeps the info look.
        String badgeStyle = "-status-info-bg";
        if (status == ExecutionStatus.OPEN) {
            badgeStyle = "-status-success-strong";
        }
        else if (status == ExecutionStatus.CLOSED) {
            badgeStyle = "-text-muted";
        }
        else if (status == ExecutionStatus.SUSPENDED) {
            badgeStyle = "-status-warning-strong";
        }
        header.getChildren().add(createBadge(status.getDisplayName(), badgeStyle));
        section.getChildren().add(header);

        // Tests the raw state rather than status; the result is the same, since a null state is
        // not CLOSED either way.
        if (stage.getState() == ExecutionStatus.CLOSED) {
            List<DetailRow> settlementFields = new ArrayList<>();
            if (stage.getFinalizationDate() != null) {
                settlementFields.add(new DetailRow("تاريخ الإقفال", stage.getFinalizationDate().format(dateFormatter), null));
            }
            // The closing note is always added, even when null, while the finalization date row
            // appears only if a date is set.
            settlementFields.add(new DetailRow("سبب الإقفال/التسوية", stage.getClosingNote(), null));
            GridPane grid = createDefaultGrid(2);
            addFieldGrid(grid, settlementFields, 2, 0);
            section.getChildren().add(grid);
        }

        double claim = stage.getDisputedAmount();
        // Remaining is clamped at zero and the ratio capped at 1. A claim of 1000 with 250
        // collected gives 750 and 0.25, shown as "25.0%". A zero claim yields a ratio of 0 without
        // dividing.
        double remaining = Math.max(0.0, claim - collected);
        double ratio = claim > 0.0 ? Math.min(1.0, collected / claim) : 0.0;

        String currency = CurrencyUtils.getCurrency();
        GridPane kpis = createDefaultGrid(4);
        kpis.add(createStatBox("المطالب به", claim, currency, "accent", false), 0, 0);
        kpis.add(createStatBox("المحصل", collected, currency, "ok", false), 1, 0);
        // Shows the "bad" tone while anything remains and "ok" once fully collected or overpaid.
        kpis.add(createStatBox("المتبقي", remaining, currency, remaining > 0.0 ? "bad" : "ok", false), 2, 0);

        VBox rateBox = new VBox(4.0);
        rateBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        rateBox.setMaxWidth(Double.MAX_VALUE);
        rateBox.getStyleClass().addAll("ld-stat", "ld-tone-info");

        Label rateLabel = new Label("نسبة التحصيل");
        rateLabel.getStyleClass().add("ld-stat-label");

        // Locale.US keeps the decimal separator a period whatever the default locale is.
        Label rateValue = new Label(String.format(Locale.US, "%.1f%%", ratio * 100.0));
        rateValue.getStyleClass().add("ld-stat-value");

        rateBox.getChildren().addAll(rateLabel, rateValue);
        kpis.add(rateBox, 3, 0);
        section.getChildren().add(kpis);

        // Uses the same 0..1 ratio, which is the range ProgressBar expects.
        ProgressBar bar = new ProgressBar(ratio);
        bar.setMaxWidth(Double.MAX_VALUE);
        bar.getStyleClass().add("ld-kpi-progress");
        section.getChildren().add(bar);

        Label origin = new Label(
                "المبالغ أعلاه من بيانات هذه الدرجة (المطلوب قابل للتعديل، والمحصل مجموع الدفعات تلقائياً).");
        origin.getStyleClass().add("ld-session-meta");
        origin.setWrapText(true);
        section.getChildren().add(origin);

        try {
            // Queries the payments again, independently of the count taken in
            // fillExecutionDetails.
            List<Installment3> previewPayments = this.lawsuitDao.getExecutionPaymentsByStageId(stage.getId());
            VBox log = new VBox(4.0);
            log.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            log.setMaxWidth(Double.MAX_VALUE);
            log.getStyleClass().add("ld-attachments");

            Label logTitle = new Label(
                    "أحدث الدفعات (" + (previewPayments != null ? previewPayments.size() : 0) + "):");
            logTitle.getStyleClass().add("ld-session-meta");
            log.getChildren().add(logTitle);

            if (previewPayments != null && !previewPayments.isEmpty()) {
                int shown = 0;
                for (Installment3 installment : previewPayments) {
                    // The post-increment compares before counting, so entries 0, 1 and 2 are shown
                    // and the fourth iteration breaks.
                    if (shown++ >= 3) {
                        break;
                    }
                    String proofText = installment.getReceiptNumber() != null && !installment.getReceiptNumber().isEmpty()
                            ? " (إيصال: " + installment.getReceiptNumber() + ")" : "";
                    Label paymentRow = new Label("• "
                            + (installment.getPaymentDate() != null
                            ? installment.getPaymentDate().format(dateFormatter) : "-")
                            + " — " + String.format(Locale.US, "%,.2f", installment.getAmount())
                            + proofText);
                    paymentRow.getStyleClass().add("ld-session-meta");
                    paymentRow.setWrapText(true);
                    log.getChildren().add(paymentRow);
                    try {
                        // Only the first receipt becomes a link, and the rest are summarised as
                        // "(+n)". A failed lookup is swallowed so that one payment cannot drop the
                        // whole preview.
                        List<Attachment2> receipts = this.lawsuitDao
                                .getAttachmentsByEntity("EXECUTION_PAYMENT", installment.getId());
                        if (receipts != null && !receipts.isEmpty()) {
                            Attachment2 first = receipts.get(0);
                            HBox receiptLine = new HBox(4.0);
                            receiptLine.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                            receiptLine.setAlignment(Pos.CENTER_RIGHT);

                            Hyperlink link = new Hyperlink(first.getFileName());
                            link.setOnAction(event -> openAttachment(first, event));
                            receiptLine.getChildren().add(link);

                            if (receipts.size() > 1) {
                                Label extra = new Label("(+" + (receipts.size() - 1) + ")");
                                extra.getStyleClass().add("ld-session-meta");
                                receiptLine.getChildren().add(extra);
                            }
                            log.getChildren().add(receiptLine);
                        }
                    }
                    catch (Exception ignoredReceipt) {
                        // تجاهل فشل جلب إيصالات هذه الدفعة
                    }
                }
                // Counts what the three-row preview left out; five payments show three rows plus
                // "2".
                if (previewPayments.size() > 3) {
                    Label more = new Label("… و" + (previewPayments.size() - 3)
                            + " دفعات أخرى في «سجل الدفعات».");
                    more.getStyleClass().add("ld-session-meta");
                    log.getChildren().add(more);
                }
            }
            else {
                Label empty = new Label("لا توجد دفعات بعد — استخدم زر «تسجيل دفعة» أدناه.");
                empty.getStyleClass().add("ld-session-meta");
                empty.setWrapText(true);
                log.getChildren().add(empty);
            }
            section.getChildren().add(log);
        }
        catch (Exception ex) {
            logger.warn("تعذر تحميل معاينة الدفعات", ex);
        }

        // A failure while building the stage box is logged and that box is skipped; the buttons
        // are still added.
        try {
            section.getChildren().add(buildStageBox(stage));
        }
        catch (Exception e) {
            logger.warn("تعذر تحميل تفاصيل التنفيذ للدرجة {}", stage.getId(), e);
        }

        // A CLOSED stage disables paying, closing and editing the claim, but the payment log stays
        // reachable.
        boolean locked = status == ExecutionStatus.CLOSED;

        javafx.scene.layout.FlowPane actions = new FlowPane();
        actions.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        actions.setHgap(10.0);
        actions.setVgap(10.0);
        actions.setAlignment(Pos.CENTER_RIGHT);

        Button payButton = createSoftButton("تسجيل دفعة", "💵", "-status-success-strong");
        payButton.setDisable(locked);
        payButton.setOnAction(event -> recordPayment(stage, event));

        Button logButton = createSoftButton("سجل الدفعات", "📋", "-secondary-color");
        logButton.setOnAction(event -> showPaymentLog(stage, event));

        // The label switches to a closed caption when locked, alongside the disabled state.
        Button closeButton = createSoftButton(locked ? "مغلق" : "إقفال / تسوية", "🔒",
                "-status-warning-strong");
        closeButton.setDisable(locked);
        closeButton.setOnAction(event -> closeStage(stage, event));

        Button editButton = createSoftButton("تعديل المطلوب", "✏️", "-secondary-color");
        editButton.setDisable(locked);
        editButton.setOnAction(event -> editClaim(stage, event));

        actions.getChildren().addAll(payButton, logButton, editButton, closeButton);
        section.getChildren().add(actions);
        return section;
    }

}
