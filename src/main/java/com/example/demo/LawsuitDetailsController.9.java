/*
 * Loads one lawsuit's details off the UI thread and renders them into FXML-bound JavaFX nodes.
 * loadLawsuitDetails captures the selected tab and scroll position first, then a BackgroundTask
 * runs buildSnapshot. buildSnapshot clears the DAO cache and gathers the lawsuit, its financial
 * totals, its alerts and per-stage data into one DetailsState. On success, applySnapshot stores
 * that snapshot in viewState and lawsuit and calls renderLawsuit, and renderKpis later reads
 * viewState for the fees card. cleanupCount serves as a load token, so only the newest request's
 * result or error reaches the screen.
 */
package com.example.demo;

import com.example.demo.dao.CachingProxyHandler;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.Attachment2;
import com.example.demo.model.CaseStage;
import com.example.demo.model.Fee;
import com.example.demo.model.Installment2;
import com.example.demo.model.Installment3;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Judgment;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.Receivable;
import com.example.demo.model.SeizedProperty;
import com.example.demo.service.DeadlineAlertService;
import com.example.demo.service.InstallmentCalculator;
import com.example.demo.service.LawsuitService;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.SettingsStore;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * buildSnapshot and its helpers run inside the BackgroundTask. Apart from clearing the daoFactory
 * cache, they write only to the DetailsState they build; controller fields change only in the task
 * callbacks and in applySnapshot.
 */
public class LawsuitDetailsController {
    private static final Logger logger = LoggerFactory.getLogger(LawsuitDetailsController.class);
    /**
     * Used only in renderKpis for the next-hearing text, printing year, month and day separated by
     * slashes.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    // Navigation
    @FXML private ToggleButton navOverview;
    @FXML private ScrollPane mainScrollPane;

    // KPI Row
    @FXML private GridPane kpiRow;

    // Stages
    @FXML private VBox stagesSection;
    @FXML private TabPane stagesTabPane;

    // Financial Section
    @FXML private VBox financialSection;

    // Attachment Component
    @FXML private VBox attachmentComponentHost;

    /**
     * lawsuitDao comes from this wrapped facade, so every DAO call in the class goes through
     * daoFactory. buildSnapshot clears daoFactory's cache at the start of each load.
     */
    private final CachingProxyHandler daoFactory = CachingProxyHandler.wrap(new DatabaseFacade());
    private final LawsuitDao3 lawsuitDao = daoFactory.getDao();
    /**
     * Set by applySnapshot. loadLawsuitDetails compares its id with the requested one to decide
     * whether to keep the tab and scroll position.
     */
    private Lawsuit lawsuit;
    /**
     * When non-null it takes priority over the current tab selection for the next load.
     * loadLawsuitDetails resets it to null, so it applies to one load only.
     */
    private Integer pendingTabData;
    /**
     * The snapshot last applied. renderKpis reads the fees figures from here rather than from the
     * Lawsuit it is given.
     */
    private DetailsState viewState;
    /**
     * Incremented at the start of each load and captured as a token. Each callback returns early
     * when the token no longer matches, so an older, slower load cannot overwrite a newer one or
     * show its error.
     */
    private int cleanupCount;
    /**
     * Becomes true only after a successful apply and is never reset here. A failed first load
     * therefore still resets position on the next attempt.
     */
    private boolean detailsLoaded;
    private final ToggleGroup navToggleGroup = new ToggleGroup();

    // ===== Inner Classes =====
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

    // =========================================================
    // ===== Data Loading =====
    // =========================================================

    private static final class DetailsState {
        /**
         * Each field is filled by loadFinancials, the alert service or loadStageData in the
         * background. The render code then reads them through viewState.
         */
        final Lawsuit lawsuit;
        /**
         * totalFees, paidAmount and remainingAmount come straight from the DAO fee totals for the
         * lawsuit id.
         */
        double totalFees;
        double paidAmount;
        double remainingAmount;
        /**
         * Holds the value of getTotalExpensesForLawsuit.
         */
        double bottomMargin;
        /**
         * Holds the trust fund balance and stays 0 when the lawsuit has no trust account.
         */
        double spacing;
        /**
         * Sum of all awarded fee amounts, for example 1000 and 250 give 1250.
         */
        double penaltyAmount;
        /**
         * Sum of all collection receipt amounts for the lawsuit.
         */
        double amountG;
        /**
         * Holds only the number of fee agreements, not the agreements themselves.
         */
        int pageIndex;
        /**
         * This default label stays when there is no financial state or it has no status.
         */
        String statusText = "غير محدد";
        /**
         * True only if every query in loadFinancials finished without SQLException. renderKpis
         * adds the fees card only when it is true.
         */
        boolean loaded;
        /**
         * Starts empty and is replaced only when collectAlerts returns a non-null list.
         */
        List<LawsuitAlert> items = new ArrayList<>();
        /**
         * Keyed by stage id. A stage whose document query failed gets no entry, while a stage
         * without documents maps to an empty list.
         */
        final Map<Integer, List<Map<String, Object>>> rowsByStage = new HashMap<>();

        DetailsState(Lawsuit lawsuit) {
            this.lawsuit = lawsuit;
        }
    }

    /**
     * Lets runSafely wrap DAO calls that throw checked exceptions such as SQLException.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T call() throws Exception;
    }

    /**
     * Builds a right-to-left list of hyperlinks for one entity's attachments. It returns null both
     * when there are none and when the query throws, so callers must treat null as nothing to
     * show. Each link hands its own attachment to openAttachment.
     */
    private VBox buildAttachmentsBox(String entityType, int entityId) {
        VBox box = new VBox(4);
        box.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        box.setMaxWidth(Double.MAX_VALUE);
        box.getStyleClass().add("ld-attachments");
        try {
            List<Attachment2> attachments = lawsuitDao.getAttachmentsByEntity(entityType, entityId);
            if (attachments == null || attachments.isEmpty()) {
                return null;
            }

            Label header = new Label("المرفقات المرتبطة (" + attachments.size() + "):");
            header.getStyleClass().add("ld-session-meta");
            box.getChildren().add(header);

            for (Attachment2 att : attachments) {
                HBox row = new HBox(8);
                row.setAlignment(Pos.CENTER_LEFT);
                row.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                Hyperlink link = new Hyperlink(att.getFileName());
                link.setOnAction(e -> openAttachment(att, e));
                row.getChildren().add(link);
                box.getChildren().add(row);
            }
        } catch (Exception e) {
            logger.error("Error loading attachments for {} {}", entityType, entityId, e);
            return null;
        }
        return box;
    }

    /**
     * Returns the supplier's value, or null on any exception, logging only the message at debug
     * level. A null result can mean either a failure or a genuine null from the supplier.
     */
    private <T> T runSafely(ThrowingSupplier<T> supplier) {
        try {
            return supplier.call();
        } catch (Exception e) {
            logger.debug("تعذر التحميل المسبق: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Rejects ids of zero or below with an error dialog before touching any state.
     */
    public void loadLawsuitDetails(int lawsuitId) {
        if (lawsuitId <= 0) {
            showError2("خطأ في البيانات", "معرف القضية غير صحيح");
            return;
        }
        // Position is kept only when reloading the lawsuit already shown after a successful load.
        // For example, reloading id 7 while id 7 is shown keeps the tab and scroll, while
        // switching to id 8 resets both.
        boolean retainedPosition = detailsLoaded && lawsuit != null && lawsuit.getId() == lawsuitId;

        // Capture tab data on UI thread for background loading
        // Prioritize pendingTabData (set before async load) over save/restore logic
        Object savedTabData = (pendingTabData != null) ? pendingTabData
                : (retainedPosition ? getSelectedTabData() : null);
        // Cleared right after use so a stale pending tab cannot affect a later load.
        pendingTabData = null;

        // Capture scroll position to restore after async load
        double savedScroll = retainedPosition ? mainScrollPane.getVvalue() : 0;

        // Capture token for race condition handling
        int token = ++cleanupCount;
        // Start time for the timings logged on success, which split time spent fetching data from
        // time spent building the UI.
        long startedAt = System.nanoTime();

        // Show loading state
        setLoading(true, !retainedPosition);
        logger.info("Loading lawsuit details for ID: {}", lawsuitId);

        // buildSnapshot does the data work inside the task. The callbacks below apply the result
        // or report the failure.
        BackgroundTask.of(() -> buildSnapshot(lawsuitId))
                    .setName("تحميل تفاصيل القضية #" + lawsuitId)
                .onSuccess(snapshot -> {
                        // Drops the result of a load that a newer call has superseded.
                        if (token != cleanupCount) {
                            return;
                        }
                        long dataLoadedAt = System.nanoTime();
                        applySnapshot(snapshot, savedTabData, savedScroll);
                        setLoading(false, !retainedPosition);
                        // Set only after the snapshot has been applied, so retainedPosition stays
                        // false until one load has fully succeeded.
                        detailsLoaded = true;
                        setStatus("تم تحميل ملف القضية", null);
                        updateTimestamp();
                        long uiLoadedAt = System.nanoTime();
                        logger.info(
                                "Lawsuit {} details ready: data {} ms, UI {} ms",
                                lawsuitId,
                                (dataLoadedAt - startedAt) / 1_000_000,
                                (uiLoadedAt - dataLoadedAt) / 1_000_000);
                    })
                .onError(throwable -> {
                        // A superseded load's failure is ignored too, so it neither clears the
                        // loading state nor shows a dialog.
                        if (token != cleanupCount) {
                            return;
                        }
                        setLoading(false, !retainedPosition);
                        setStatus("تعذر تحميل البيانات", "error");
                        logger.error("Error loading lawsuit details", throwable);
                        // Walks to the innermost cause so the dialog shows the underlying message
                        // rather than a wrapper's. If that innermost message is null, the outer
                        // throwable's toString is shown instead.
                        Throwable rootCause = throwable;
                        while (rootCause.getCause() != null) {
                            rootCause = rootCause.getCause();
                        }
                        String errorMessage = rootCause.getMessage() != null
                                ? rootCause.getMessage()
                                : throwable.toString();
                        showError2("خطأ في التحميل", errorMessage);
                    })
                .run();
    }

    /**
     * Throws when the lawsuit cannot be loaded. Failures in alerts and per-stage queries are
     * swallowed, so a partial snapshot can still be returned.
     */
    private DetailsState buildSnapshot(int lawsuitId) {
        // Cleared at the start of every load so results kept from an earlier load are not reused
        // for this one.
        daoFactory.clearCache();
        Lawsuit loaded = new LawsuitService()
                .getLawsuitWithDetails(lawsuitId);
        if (loaded == null) {
            throw new IllegalStateException("القضية غير موجودة أو حدث خطأ أثناء تحميلها");
        }

        DetailsState snapshot = new DetailsState(loaded);
        // Financial data is loaded before alerts and stages, but a failure there only leaves
        // snapshot.loaded false and does not stop the load.
        loadFinancials(snapshot);
        try {
            List<LawsuitAlert> loadedAlerts = new DeadlineAlertService().collectAlerts(loaded);
            if (loadedAlerts != null) snapshot.items = loadedAlerts;
        } catch (Exception ignored) {
            logger.debug("تعذر تجميع التنبيهات: {}", ignored.getMessage());
        }

        // With no stages, no stage queries run and rowsByStage stays empty.
        if (loaded.getStages() != null) {
            for (LegalCase stage : loaded.getStages()) {
                loadStageData(stage, snapshot);
            }
        }
        return snapshot;
    }

    /**
     * Every query sits in one try block. A SQLException stops the remaining queries, leaves loaded
     * false and keeps whatever fields were already set.
     */
    private void loadFinancials(DetailsState snapshot) {
        int id = snapshot.lawsuit.getId();
        try {
            // KPI Data
            snapshot.totalFees = lawsuitDao.getTotalFeesForLawsuit(id);
            snapshot.paidAmount = lawsuitDao.getPaidFeesForLawsuit(id);
            snapshot.remainingAmount = lawsuitDao.getRemainingFeesForLawsuit(id);
            snapshot.bottomMargin = lawsuitDao.getTotalExpensesForLawsuit(id);

            // Trust account balance
            Fee trustAccount = lawsuitDao.getExpenseTrustFundByLawsuitId(id);
            // The balance is looked up by the trust account's phase id, not by the lawsuit id.
            if (trustAccount != null) {
                snapshot.spacing = lawsuitDao.getTrustFundBalance(trustAccount.getPhaseId());
            }

            // Awarded fees
            List<Receivable> awardedFees = lawsuitDao.getAwardedFeesByLawsuitId(id);
            if (awardedFees != null) {
                for (Receivable fee : awardedFees) {
                    snapshot.penaltyAmount += fee.getAmount();
                }
            }

            // Receipts
            List<Installment2> receipts = lawsuitDao.getCollectionReceiptsByLawsuitId(id);
            if (receipts != null) {
                for (Installment2 r : receipts) {
                    snapshot.amountG += r.getAmount();
                }
            }

            // Agreements
            List<?> agreements = lawsuitDao.getFeeAgreementsByLawsuitId(id);
            if (agreements != null) {
                // A null list leaves the count at 0.
                snapshot.pageIndex = agreements.size();
            }

            CaseStage finState = lawsuitDao.getLawsuitFinancialState(id);
            // Both checks are needed because either the state or its status may be null before
            // getLocalizedLabel is called.
            if (finState != null && finState.getStatus() != null) {
                snapshot.statusText = finState.getStatus().getLocalizedLabel();
            }

            snapshot.loaded = true;
        } catch (SQLException e) {
            logger.error("Error loading financial data for lawsuit {}: {}", id, e.getMessage());
        }
    }

    /**
     * Issues the per-stage queries through lawsuitDao, each wrapped in runSafely so one failing
     * query skips only its own piece. Apart from the legal documents stored in rowsByStage, the
     * values returned here are not kept.
     */
    private void loadStageData(LegalCase stage, DetailsState snapshot) {
        int stageId = stage.getId();

        // Attachments
        List<Attachment2> allAttachments = new ArrayList<>();
        List<Attachment2> stageAttachments = runSafely(() -> lawsuitDao.getAttachmentsByStageId(stageId));
        if (stageAttachments != null) allAttachments.addAll(stageAttachments);
        // Load session attachments too
        if (stage.getSessions() != null) {
            for (var session : stage.getSessions()) {
                var sessAtts = runSafely(() -> lawsuitDao.getAttachmentsByEntity("SESSION", session.getId()));
                if (sessAtts != null) allAttachments.addAll(sessAtts);
            }
        }
        List<Judgment> preloadedJudgments = runSafely(() -> lawsuitDao.getJudgmentsByStageId(stageId));
        if (preloadedJudgments != null) {
            for (Judgment j : preloadedJudgments) {
                List<Attachment2> jAtts = runSafely(() -> lawsuitDao.getAttachmentsByEntity("JUDGMENT", j.getId()));
                if (jAtts != null) allAttachments.addAll(jAtts);
            }
        }
        // Preload the entities the attachments refer to
        for (Attachment2 att : allAttachments) {
            int entityId = att.getEntityId();
            String entityType = att.getEntityType();
            // Looks up each attachment's target by entity type. Attachments with a null type or an
            // unlisted type are skipped.
            if (entityType == null) continue;
            switch (entityType) {
                case "JUDGMENT" -> runSafely(() -> lawsuitDao.getJudgmentById(entityId));
                case "INVESTIGATION" -> runSafely(() -> lawsuitDao.getProsecutionInvestigationById(entityId));
                case "TASK" -> runSafely(() -> lawsuitDao.getAdministrativeTaskById(entityId));
                case "EXPERT" -> runSafely(() -> lawsuitDao.getExpertById(entityId));
                case "EXECUTION" -> runSafely(() -> lawsuitDao.getExecutionProcedureById(entityId));
                default -> { }
            }
        }

        // Power of Attorney
        if (stage.getPowerOfAttorney() == null && stage.getOrderNumber() != null && stage.getOrderNumber() > 0) {
            // Runs only when the stage has no attorney object but a positive order number, which
            // is passed as the power of attorney id.
            runSafely(() -> lawsuitDao.getPowerOfAttorneyById(stage.getOrderNumber()));
        }

        // Execution stage data
        if (stage.getInstanceLevel() == LitigationStage.EXECUTION) {
            // Only execution-level stages query payments, collected amounts, installments,
            // objections, seizures with their auctions, and repayment plans.
            List<Installment3> payments = runSafely(() -> lawsuitDao.getExecutionPaymentsByStageId(stageId));
            if (payments != null) {
                for (Installment3 p : payments) {
                    runSafely(() -> lawsuitDao.getAttachmentsByEntity("EXECUTION_PAYMENT", p.getId()));
                }
            }
            runSafely(() -> lawsuitDao.getCollectedAmountByStageId(stageId));
            runSafely(() -> InstallmentCalculator.calculate(lawsuitDao, stageId));
            runSafely(() -> lawsuitDao.getObjectionsByStageId(stageId));
            List<SeizedProperty> seizures = runSafely(() -> lawsuitDao.getSeizuresByStageId(stageId));
            if (seizures != null) {
                for (SeizedProperty s : seizures) {
                    runSafely(() -> lawsuitDao.getAuctionsBySeizureId(s.getId()));
                }
            }
            runSafely(() -> lawsuitDao.getRepaymentPlansByStageId(stageId));
        }

        // A failed query leaves no entry for the stage, while an empty result still stores an
        // empty list.
        List<Map<String, Object>> legalDocs = runSafely(() -> loadLegalDocuments(stageId));
        if (legalDocs != null) snapshot.rowsByStage.put(stageId, legalDocs);
    }

    /**
     * Opens its own connection from DatabaseManager instead of going through lawsuitDao, and
     * try-with-resources closes the connection, statement and result set. Rows come newest first
     * by created_date, each as a map keyed by column name.
     */
    private List<Map<String, Object>> loadLegalDocuments(int stageId) throws SQLException {
        List<Map<String, Object>> docs = new ArrayList<>();
        String sql = "SELECT id, title, file_path, html_content FROM legal_documents WHERE stage_id = ? ORDER BY created_date DESC";
        try (Connection cn = DatabaseManager.getConnection2();
             PreparedStatement ps = cn.prepareStatement(sql)) {
            ps.setInt(1, stageId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> doc = new HashMap<>();
                    doc.put("id", rs.getInt("id"));
                    doc.put("title", rs.getString("title"));
                    doc.put("file_path", rs.getString("file_path"));
                    doc.put("html_content", rs.getString("html_content"));
                    docs.add(doc);
                }
            }
        }
        return docs;
    }

    private void applySnapshot(DetailsState snapshot, Object selectedTabData, double savedScroll) {
        // Published before rendering because renderKpis reads the fees figures from viewState.
        viewState = snapshot;
        lawsuit = snapshot.lawsuit;
        renderLawsuit(snapshot.lawsuit, selectedTabData);

        // A positive saved scroll is applied after layout and deferred with runLater, so it is set
        // once the new content has been laid out. Zero, as for a new lawsuit, scrolls to the top
        // and selects the overview navigation button.
        if (savedScroll > 0) {
            mainScrollPane.layout();
            Platform.runLater(() -> mainScrollPane.setVvalue(savedScroll));
        } else {
            mainScrollPane.setVvalue(0);
            navToggleGroup.selectToggle(navOverview);
        }
    }

    private Object getSelectedTabData() {
        // Returns null when the tab pane is not injected or no tab is selected.
        Tab t = stagesTabPane != null ? stagesTabPane.getSelectionModel().getSelectedItem() : null;
        return t != null ? t.getUserData() : null;
    }

    /**
     * Each section renders in its own try, so a failure in one is logged as a warning and the
     * others are still drawn. The saved tab data is passed to populateTabs.
     */
    private void renderLawsuit(Lawsuit l, Object selectedTabData) {
        try { showLawsuitHeader(l); } catch (Exception e) { logger.warn("تعذر تحديث العنوان", e); }
        try { renderKpis(l); } catch (Exception e) { logger.warn("تعذر عرض الملخص العلوي", e); }
        try { renderAlerts(l); } catch (Exception e) { logger.warn("تعذر عرض التنبيهات", e); }
        try { populateCaseInfo(l); } catch (Exception e) { logger.warn("تعذر عرض معلومات القضية", e); }
        try { populateParties(l); } catch (Exception e) { logger.warn("تعذر عرض الأطراف", e); }
        try { populateTabs(l, selectedTabData); } catch (Exception e) { logger.warn("تعذر عرض الدرجات", e); }
        try { renderFinancials(l); } catch (Exception e) { logger.warn("تعذر عرض الملخص المالي", e); }
        if (attachmentComponentHost != null) hideBox(attachmentComponentHost);
    }

    private void renderKpis(Lawsuit l) {
        // Cleared first so repeated loads do not stack cards. A null lawsuit leaves the row empty.
        kpiRow.getChildren().clear();
        if (l == null) return;

        List<LegalCase> stages = l.getStages() != null ? l.getStages() : List.of();
        int sessions = 0;
        int judgments = 0;
        LocalDate nextSession = null;
        LocalDate today = LocalDate.now();
        LegalCase currentStage = null;
        for (LegalCase s : stages) {
            // The last stage that is neither stored nor archived becomes the current one, because
            // later matches overwrite earlier ones.
            if (!s.isStored() && !s.isArchived()) {
                currentStage = s;
            }
            if (s.getSessions() != null) {
                sessions += s.getSessions().size();
                for (JudicialSession ses : s.getSessions()) {
                    for (LocalDate d : new LocalDate[] {ses.getSessionDate(), ses.getNextSessionDate()}) {
                        // Keeps the earliest session or next-session date that is today or later.
                        // For example, with dates of yesterday, in 5 days and in 2 days, the pick
                        // is the one in 2 days.
                        if (d != null && !d.isBefore(today) && (nextSession == null || d.isBefore(nextSession))) {
                            nextSession = d;
                        }
                    }
                }
            }
            if (s.getJudgments() != null) judgments += s.getJudgments().size();
        }

        // There are three cases: the open stage's level name, no stages yet, or every stage
        // closed.
        String stageDetail = currentStage != null
                ? "الحالية: " + currentStage.getInstanceLevelName()
                : (stages.isEmpty() ? "لم تُضف درجات بعد" : "كل الدرجات مغلقة");
        String hearingText;
        if (nextSession == null) {
            hearingText = "لا جلسات قادمة";
        } else {
            // A gap of 0 days shows the today text, 1 shows the tomorrow text, and 3 shows the
            // number 3 inside the longer text.
            long days = ChronoUnit.DAYS.between(today, nextSession);
            hearingText = "القادمة: " + nextSession.format(dateFormatter)
                    + (days == 0 ? " (اليوم)" : days == 1 ? " (غداً)" : " (بعد " + days + " يوم)");
        }

        // All three cards scroll to the stages section. The sessions card uses the "ok" style only
        // when an upcoming hearing exists.
        kpiRow.getChildren().addAll(
                createKpiCard("⚖️", String.valueOf(stages.size()), "درجات التقاضي",
                        stageDetail, "accent", () -> scrollToNode(stagesSection), null),
                createKpiCard("📅", String.valueOf(sessions), "الجلسات",
                        hearingText, nextSession != null ? "ok" : "accent",
                        () -> scrollToNode(stagesSection), null),
                createKpiCard("📜", String.valueOf(judgments), "الأحكام",
                        judgments == 0 ? "لا أحكام بعد" : "في كل الدرجات", "violet",
                        () -> scrollToNode(stagesSection), null)
        );

        DetailsState snapshot = viewState;
        // The fees card appears only when every financial query succeeded.
        if (snapshot != null && snapshot.loaded) {
            String currency = SettingsStore.getCurrency();
            // With total 2000 and paid 500, progress is 0.25 and shows as 25٪. Paid 2500 is capped
            // at 1.0, and a total of 0 gives 0 with no bar and the no-fees text.
            double progress = snapshot.totalFees > 0
                    ? Math.min(1.0, snapshot.paidAmount / snapshot.totalFees) : 0.0;
            ProgressBar bar = new ProgressBar(progress);
            bar.getStyleClass().add("ld-kpi-progress");
            bar.setMaxWidth(Double.MAX_VALUE);
            // Locale.US fixes the grouping and digits whatever the system locale is, so 12500
            // prints as 12,500.
            String paidValue = String.format(Locale.US, "%,.0f", snapshot.paidAmount);
            String paidDetail = snapshot.totalFees > 0
                    ? String.format(Locale.US, "%d٪ من أصل %,.0f %s", Math.round(progress * 100), snapshot.totalFees, currency)
                    : "لا أتعاب مسجلة";
            kpiRow.getChildren().add(createKpiCard("💰", paidValue, "الأتعاب المحصلة", paidDetail,
                    "gold", () -> scrollToNode(financialSection),
                    snapshot.totalFees > 0 ? bar : null));
        }
    }

}
