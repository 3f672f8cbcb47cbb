/*
 * Shows one lawsuit's details in a right-to-left JavaFX screen. It builds one tab for each
 * litigation stage, then a case summary tab and a timeline tab. Each tab's content is built only
 * when the tab is first shown, cached, and placed into a single host box. `populateTabs` must
 * clear the builder and content caches before it rebuilds the tabs. It then selects a tab, redraws
 * the header and shows the selected content. Each stage page has a toolbar whose buttons are bound
 * to that stage. The three add dialogs load an FXML form, save through `lawsuitDao`, store the
 * form's attachments, close, and call `reloadLawsuit`.
 */
package com.example.demo;

import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.CaseEntry;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LegalCase;
import com.example.demo.model.LitigationStage;
import com.example.demo.utilities.AttachmentUtils;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LawsuitDetailsController {

    private static final Logger    logger = LoggerFactory.getLogger(LawsuitDetailsController.class);


    @FXML private BorderPane rootPane;
    @FXML private HBox       stagesHead;

    @FXML private TabPane    stagesTabPane;


    @FXML private VBox       stageHost;   // keeps only the selected tab's content

    /**
     * Created once for each controller instance by the field initializer. Every dialog save
     * handler below writes through this same DAO.
     */
    private final LawsuitDao3 lawsuitDao  = daoFactory.getLawsuitDao();
    /**
     * The dialogs read `lawsuit.getId()`, so this field must be set before any add dialog opens.
     */
    private Lawsuit lawsuit;
    /**
     * Lazy content factories, keyed by Tab instance. `populateTabs` puts one here for every tab it
     * creates, and `showTab` calls it at most once per tab until the next rebuild.
     */
    private final java.util.Map<Tab, java.util.function.Supplier<Node>> stageBuilders = new java.util.HashMap<>();
    /**
     * Cache of content already built, also keyed by Tab instance. It is cleared together with
     * `stageBuilders`, so content for replaced tabs is never shown again.
     */
    private final java.util.Map<Tab, Node> stageContents = new java.util.HashMap<>();
    // true while the stage tabs are being rebuilt
    private boolean dataLoaded;
    /**
     * Holds a fresh list only while `buildStageContent` runs and is null at all other times.
     * Labels gathered in it during one stage build are drawn as a single list at the bottom of
     * that page.
     */
    private java.util.List<String> deferredEmptyLabels;

    /**
     * Builds a clickable summary card: a badge on one side, then the value and label on one
     * baseline row, a subtitle that is cut with an ellipsis, and an optional extra node. `accent`
     * is used as given in the `ld-tone-` style class; it is not mapped through `toneFromStyle` as
     * button tones are.
     */
    private HBox createKpiCard(String badge, String value, String label,
                               String sub, String accent, Runnable onClick, Node extra) {
        HBox card = new HBox(12);
        card.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        card.getStyleClass().addAll("ld-kpi", "ld-tone-" + accent);
        card.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(card, Priority.ALWAYS);
        // حتى مع عدم وجود منظّم المجال نضمن ألا يُطوى العمود على نفسه
        card.setPrefWidth(0);
        // Because the preferred width is 0 and the card grows with `Priority.ALWAYS`, sibling
        // cards share the row's spare width. This minimum stops each card from shrinking below 200
        // when the row is narrow.
        card.setMinWidth(200);

        Label ic = new Label(badge);
        ic.getStyleClass().add("ld-kpi-badge");

        VBox meta = new VBox(1);
        meta.getStyleClass().add("ld-kpi-text");
        HBox.setHgrow(meta, Priority.ALWAYS);

        HBox titleRow = new HBox(8);
        titleRow.setAlignment(Pos.BASELINE_LEFT);
        Label lv = new Label(value); lv.getStyleClass().add("ld-kpi-value");
        Label ll = new Label(label); ll.getStyleClass().add("ld-kpi-label");
        // This inline style is applied on top of the `ld-kpi-label` class, so this label is bold
        // and uses a different text colour from the subtitle that shares the class.
        ll.setStyle("-fx-font-weight: bold; -fx-text-fill: -ld-ink-2;");
        titleRow.getChildren().addAll(lv, ll);

        Label ls = new Label(sub);   ls.getStyleClass().add("ld-kpi-label");
        ls.setTextOverrun(OverrunStyle.ELLIPSIS);

        meta.getChildren().addAll(titleRow, ls);

        // When `extra` is given, it sits under the subtitle with a 5-pixel top gap. When it is
        // null, the card has just two text rows.
        if (extra != null) {
            VBox.setMargin(extra, new Insets(5, 0, 0, 0));
            meta.getChildren().add(extra);
        }

        card.getChildren().addAll(ic, meta);

        // A null `onClick` leaves the card with no mouse handler, so it does not react to clicks.
        if (onClick != null) card.setOnMouseClicked(e -> runRunnableOnClick(onClick, e));
        return card;
    }


    /**
     * A plain mutable holder of a label, a value and a hint string; it has no behaviour of its
     * own.
     */
    private static class DetailRow {
        String label; String value; String hint;
        DetailRow(String label, String value, String hint) { this.label=label; this.value=value; this.hint=hint; }
    }

    /**
     * A mutable accumulator for one lawsuit. Only `lawsuit` and the `rowsById` map reference are
     * final. The amounts and `count` start at zero, `statusText` starts at the Arabic
     * "unspecified" text, and `entries` starts as an empty list.
     */
    private static final class LawsuitSummary {
        final Lawsuit lawsuit;
        double totalAmount;
        double paidAmount;
        double remainingAmount;
        double feesAmount;
        double expensesAmount;
        double judgedAmount;
        double collectedAmount;
        int count;
        String statusText = "غير محدد";
        boolean finished;
        List<CaseEntry> entries = new ArrayList<>();
        /**
         * Maps an integer id to a list of rows, where each row is a map from a string key to a
         * value.
         */
        final Map<Integer, List<Map<String, Object>>> rowsById = new HashMap<>();

        LawsuitSummary(Lawsuit lawsuit) {
            this.lawsuit = lawsuit;
        }
    }

    /**
     * Works like `Supplier`, except that `call` may throw checked exceptions, so lambdas that do
     * database or file I/O can be passed without wrapping.
     */
    @FunctionalInterface
    private interface CheckedSupplier<T> {
        T call() throws Exception;
    }

    /**
     * Every change of the selected tab is forwarded to `onTabChanged`. This also happens for the
     * `select` call inside `populateTabs`, while `dataLoaded` is true.
     */
    private void bindTabSelection() {
        stagesTabPane.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldTab, newTab) -> onTabChanged(obs, oldTab, newTab));
    }

    /**
     * A null tab empties the host. A tab with no builder and no cached content returns early and
     * leaves whatever the host already shows.
     */
    private void showTab(Tab tab) {
        if (tab == null) {
            stageHost.getChildren().clear();
            return;
        }
        Node content = stageContents.get(tab);
        if (content == null) {
            var builder = stageBuilders.get(tab);
            if (builder == null) return;
            // Times the first build only; cached tabs skip this branch. For example, 45_000_000 ns
            // divided by 1_000_000 is logged as 45 ms.
            long t0 = System.nanoTime();
            try {
                content = builder.get();
            } catch (Exception e) {
                logger.warn("تعذر بناء محتوى التبويب {}", tab.getText(), e);
                // The fallback box is cached just like real content. Switching back to this tab
                // shows the warning again instead of retrying the build until the next
                // `populateTabs`.
                content = createEmptyBox("تعذر عرض محتوى هذا التبويب", "⚠️");
            }
            stageContents.put(tab, content);
            logger.debug("Tab '{}' built in {} ms", tab.getText(), (System.nanoTime() - t0) / 1_000_000);
        }
        // `setAll` replaces the host's children, so only one tab's node is attached at any time.
        stageHost.getChildren().setAll(content);
    }

    /**
     * Rebuilds every tab from `lawsuit` and tries to select again the tab whose user data equals
     * `previousTabKey`. Stage tabs carry the stage id as user data; the fixed tabs carry "summary"
     * and "timeline".
     */
    private void populateTabs(Lawsuit lawsuit, Object previousTabKey) {
        if (stagesTabPane == null) return;
        Tab selectedTab = null;

        // The flag stays set for the whole rebuild, including the `select` call. The `finally`
        // clears it even if building the tabs throws.
        dataLoaded = true;
        try {
            stageBuilders.clear();
            stageContents.clear();
            stagesTabPane.getTabs().clear();

            // A null stage list is treated as empty. The summary and timeline tabs are still
            // added, so the tab list is never empty at the fallback below.
            List<LegalCase> stages = lawsuit.getStages() == null ? List.of() : lawsuit.getStages();
            Tab latestActiveTab = null;

            for (LegalCase stage : stages) {
                // Tab title is the instance level name. When a case number has text, it is
                // appended after a spaced middle dot.
                Tab stageTab = new Tab(
                        stage.getInstanceLevelName()
                                + (hasText(stage.getCaseNumber()) ? "  ·  " + stage.getCaseNumber() : "")
                );
                stageTab.setUserData(stage.getId());

                boolean closed = stage.isStored();
                Region dot = new Region();
                dot.getStyleClass().add("ld-tab-dot");
                if (closed) dot.getStyleClass().add("ld-closed");
                stageTab.setGraphic(dot);
                stageTab.setTooltip(new Tooltip(closed ? "درجة مغلقة" : "درجة مفتوحة"));

                // The lambda captures this loop's `stage`, so each tab builds only its own stage's
                // page.
                stageBuilders.put(stageTab, () -> buildStageContent(stage));

                stagesTabPane.getTabs().add(stageTab);
                // Keeps the last stage in list order that is neither stored nor archived. For
                // stages [A open, B stored, C open], C becomes the default tab.
                if (!closed && !stage.isArchived()) latestActiveTab = stageTab;
            }

            Tab summaryTab = new Tab("ملخص القضية");
            summaryTab.setUserData("summary");
            stageBuilders.put(summaryTab, () -> {
                VBox box = createPageBox();
                populateCaseDetails(lawsuit, box);
                return box;
            });

            Tab timelineTab = new Tab("تسلسل الأحداث");
            timelineTab.setUserData("timeline");
            stageBuilders.put(timelineTab, () -> {
                VBox box = createPageBox();
                buildTimelinePanel(lawsuit, box);
                return box;
            });

            stagesTabPane.getTabs().addAll(summaryTab, timelineTab);
            if (previousTabKey != null) {
                for (Tab tab : stagesTabPane.getTabs()) {
                    if (previousTabKey.equals(tab.getUserData())) { selectedTab = tab; break; }
                }
            }
            // Choice order: the previous key if it still matches a tab, then the last active
            // stage, then the first tab. With no stages, the first tab is the summary tab.
            if (selectedTab == null) {
                selectedTab = latestActiveTab != null ? latestActiveTab : stagesTabPane.getTabs().get(0);
            }
            stagesTabPane.getSelectionModel().select(selectedTab);
        } finally {
            dataLoaded = false;
        }

        // Runs after the flag is cleared. The header is redrawn and the chosen tab's content is
        // shown explicitly, whatever the listener did during the rebuild.
        renderStagesHeader(lawsuit);
        showTab(selectedTab);
    }

    /**
     * Shared layout for every tab page: right-to-left, top-centred, with a vertical gap of 14
     * between sections.
     */
    private VBox createPageBox() {
        VBox box = new VBox(14);
        box.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        box.setAlignment(Pos.TOP_CENTER);
        return box;
    }

    private void renderStagesHeader(Lawsuit lawsuit) {
        // Clearing first lets repeated reloads replace the header instead of appending a second
        // copy.
        stagesHead.getChildren().clear();
        Region lead = new Region(); lead.getStyleClass().add("ld-section-mark");
        Label t = new Label("درجات التقاضي"); t.getStyleClass().add("ld-section-title");

        // The badge shows the number of stages, or 0 when the stage list is null.
        int count = lawsuit.getStages() == null ? 0 : lawsuit.getStages().size();
        Label c = new Label(String.valueOf(count)); c.getStyleClass().add("ld-count");
        // This growing spacer pushes the hint label to the far end of the header row.
        Region grow = new Region(); HBox.setHgrow(grow, Priority.ALWAYS);
        Label hint = new Label("اختر درجة لعرض جلساتها وأحكامها وإجراءاتها");
        hint.getStyleClass().add("ld-kpi-label");

        stagesHead.getChildren().addAll(lead, t, c, grow, hint);
    }

    /**
     * Builds a stage page: the toolbar first, then sections in a fixed top-to-bottom order. The
     * execution details block appears only when the stage's instance level is `EXECUTION`.
     */
    private Node buildStageContent(LegalCase stage) {
        VBox box = createPageBox();
        box.getChildren().add(buildStageToolbar(stage));

        deferredEmptyLabels = new java.util.ArrayList<>();
        try {
            addStageSection(stage, box);
            if (stage.getInstanceLevel() == LitigationStage.EXECUTION) fillExecutionDetails(stage, box);
            addSessions(stage, box);
            addInvestigations(stage, box);
            addExecutionProcedures(stage, box);
            addAdministrativeTasks(stage, box);
            addExperts(stage, box);
            addPoliceReports(stage, box);
            addJudgments(stage, box);
            addStageDocuments(stage, box);
            addStageAttachments(stage, box);
        } finally {
            java.util.List<String> deferred = deferredEmptyLabels;
            deferredEmptyLabels = null;
            if (deferred != null && !deferred.isEmpty()) {
                box.getChildren().add(createMissingList(deferred));
            }
        }
        return box;
    }

    /**
     * Each button's handler captures `currentStage`, so an action always targets the stage whose
     * page holds the toolbar, not the currently selected tab.
     */
    private FlowPane buildStageToolbar(LegalCase currentStage) {
        FlowPane toolbarPane = new FlowPane();
        toolbarPane.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        toolbarPane.setAlignment(Pos.CENTER_LEFT);
        toolbarPane.setMaxWidth(Double.MAX_VALUE);
        toolbarPane.getStyleClass().add("ld-stage-toolbar");

        Label info = new Label("إضافة إلى هذه الدرجة:");
        info.getStyleClass().add("ld-stage-toolbar-title");

        Button sessionBtn = createSoftButton("جلسة", "\uD83D\uDDD3\uFE0F", "-status-success-strong");
        sessionBtn.setOnAction(ev -> sessionButtonClicked(currentStage, ev));

        Button judgmentBtn = createSoftButton("حكم", "\uD83D\uDCDC", "-secondary-color");
        judgmentBtn.setOnAction(ev -> judgmentButtonClicked(currentStage, ev));

        Button taskBtn = createSoftButton("مهمة", "\uD83D\uDCCB", "-primary-color");
        taskBtn.setOnAction(ev -> taskButtonClicked(currentStage, ev));

        Button expertBtn = createSoftButton("خبير", "\uD83D\uDC68\u200D\uD83D\uDD2C", "-secondary-color");
        expertBtn.setOnAction(ev -> expertButtonClicked(currentStage, ev));

        Button investigationBtn = createSoftButton("تحقيق", "\uD83D\uDD0D", "-status-warning-strong");
        investigationBtn.setOnAction(ev -> investigationButtonClicked(currentStage, ev));

        Button executionProcBtn = createSoftButton("إجراء تنفيذ", "⚡", "-status-warning-strong");
        executionProcBtn.setOnAction(ev -> executionProcedureButtonClicked(currentStage, ev));

        Button policeReportBtn = createSoftButton("محضر", "\uD83D\uDC6E", "-status-danger-strong");
        policeReportBtn.setOnAction(ev -> policeReportButtonClicked(currentStage, ev));

        Button draftBtn = createSoftButton("صياغة مستند", "\uD83D\uDCC4", "-primary-color");
        draftBtn.setOnAction(ev -> draftDocumentButtonClicked(currentStage, ev));

        Button attachBtn = createSoftButton("ربط مستند", "\uD83D\uDD17", "-primary-color");
        attachBtn.setOnAction(ev -> attachDocumentButtonClicked(currentStage, ev));

        Button appealBtn = createSoftButton("ترقية / طعن", "⏫", "-primary-color");
        appealBtn.setOnAction(ev -> appealButtonClicked(currentStage, ev));

        toolbarPane.getChildren().addAll(info, sessionBtn, judgmentBtn, taskBtn, expertBtn, investigationBtn, executionProcBtn,
                policeReportBtn, draftBtn, attachBtn, appealBtn);
        return toolbarPane;
    }

    /** يحوّل نسق "-status-success-strong" إلى وصف لوني addressable من الثيم الامتدادي. */
    private static String toneFromStyle(String suffix) {
        // Checks run in this order and the first match wins. For example, "-status-success-strong"
        // gives "ok", "-secondary-color" gives "violet", and "-primary-color" falls through to
        // "accent", as does null.
        if (suffix == null) return "accent";
        if (suffix.contains("success"))  return "ok";
        if (suffix.contains("warning"))  return "warn";
        if (suffix.contains("danger") || suffix.contains("error")) return "bad";
        if (suffix.contains("info"))     return "info";
        if (suffix.contains("secondary")) return "violet";
        return "accent";
    }

    private Button createSoftButton(String text, String icon, String accentStyle) {
        // The icon comes before the text, separated by two spaces. The tone class comes from the
        // mapping above; for example, "-status-danger-strong" produces `ld-tone-bad`.
        Button button = new Button(icon + "  " + text);
        button.getStyleClass().addAll("ld-soft-btn", "ld-tone-" + toneFromStyle(accentStyle));
        return button;
    }

    /**
     * Opens the session form as a modal window and blocks until it closes. It returns on save, on
     * cancel, or at once if the FXML fails to load.
     */
    private void openAddSessionDialog(int targetStageId) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("add-judicial-session-form.fxml"));
            Parent root = loader.load();

            AddJudicialSessionFormController controller =
                    loader.getController();

            controller.setStageIdReadOnly(targetStageId);
            controller.setLawsuitId(lawsuit.getId());

            controller.setListener(new AddJudicialSessionFormController.SessionFormListener() {
                @Override
                public void onSave(JudicialSession session) {
                    try {
                        // A positive id means the form is editing an existing session; any other
                        // id is treated as new and inserted under this lawsuit.
                        if (session.getId() > 0) {
                            lawsuitDao.updateSession(session);
                        } else {
                            lawsuitDao.addSession(session, lawsuit.getId());
                        }
                        // Runs after the insert or update, so it receives `session.getId()` as it
                        // stands after that call. It is tagged "SESSION" with the lawsuit id and
                        // the session's own stage id.
                        AttachmentUtils.saveAttachments(lawsuitDao, controller.getAttachments(), controller.getPendingAttachments(), "SESSION", session.getId(), lawsuit.getId(), session.getStageId());
                        Stage stage = (Stage) root.getScene().getWindow();
                        stage.close();
                        reloadLawsuit();
                        logger.info("Session saved successfully");
                    } catch (SQLException e) {
                        logger.error("Error saving session", e);
                        showError("خطأ", "حدث خطأ أثناء حفظ الجلسة: " + e.getMessage());
                    }
                }

                @Override
                public void onCancel() {
                    Stage stage = (Stage) root.getScene().getWindow();
                    stage.close();
                }
            });

            Stage stage = new Stage();
            stage.setTitle("إضافة جلسة قضائية");
            // JavaFX requires the modality and owner to be set before the window is first shown.
            // These calls must stay ahead of `showResponsiveDialog` and `showAndWait`.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());

            showResponsiveDialog(stage, root, 700, 650);

            stage.showAndWait();
        } catch (IOException e) {
            logger.error("Error opening add session dialog", e);
            showError("خطأ", "حدث خطأ أثناء فتح نافذة إضافة الجلسة");
        }
    }

    /**
     * Same flow as the session dialog, but for the judgment form. It sets the lawsuit and target
     * stage ids on the controller before any save can happen.
     */
    private void openAddJudgmentDialog(int targetStageId) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("add-judgment-form.fxml"));
            Parent root = loader.load();

            AddJudgmentController controller = loader.getController();

            controller.setLawsuitId(lawsuit.getId());
            controller.setStageId(targetStageId);

            controller.setListener(new AddJudgmentController.JudgmentSaveListener() {
                @Override
                public void onJudgmentSaved(Judgment judgment) {
                    try {
                        // Update when the judgment already has a positive id, insert otherwise.
                        // Here the insert is not passed the lawsuit id separately.
                        if (judgment.getId() > 0) {
                            lawsuitDao.updateJudgment(judgment);
                        } else {
                            lawsuitDao.addJudgment(judgment);
                        }
                        // Attachments are stored under the "JUDGMENT" type, using the judgment's
                        // own stage id rather than `targetStageId`.
                        AttachmentUtils.saveAttachments(lawsuitDao, controller.getAttachments(), controller.getPendingAttachments(), "JUDGMENT", judgment.getId(), lawsuit.getId(), judgment.getStageId());
                        Stage stage = (Stage) root.getScene().getWindow();
                        stage.close();
                        reloadLawsuit();
                        logger.info("Judgment saved successfully");
                    } catch (SQLException e) {
                        logger.error("Error saving judgment", e);
                        showError("خطأ", "حدث خطأ أثناء حفظ الحكم: " + e.getMessage());
                    }
                }

                @Override
                public void onCancelled() {
                    Stage stage = (Stage) root.getScene().getWindow();
                    stage.close();
                }
            });

            Stage stage = new Stage();
            stage.setTitle("إضافة حكم قضائي");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());

            showResponsiveDialog(stage, root, 700, 650);

            stage.showAndWait();
        } catch (IOException e) {
            logger.error("Error opening add judgment dialog", e);
            showError("خطأ", "حدث خطأ أثناء فتح نافذة إضافة الحكم");
        }
    }

    /**
     * Same load, configure, save, attach, close and reload sequence, here for administrative
     * tasks.
     */
    private void openAddTaskDialog(int targetStageId) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("add-administrative-task-form.fxml"));
            Parent root = loader.load();

            AddAdministrativeTaskFormController controller = loader.getController();
            controller.setLawsuitId(lawsuit.getId());
            controller.setStageId(targetStageId);

            controller.setListener(new AddAdministrativeTaskFormController.TaskFormListener() {
                @Override
                public void onSaved(AdministrativeTask task) {
                    try {
                        if (task.getId() > 0) {
                            lawsuitDao.updateAdministrativeTask(task);
                        } else {
                            lawsuitDao.addAdministrativeTask(task);
                        }
                        // Attachments are tagged "TASK". They are saved only after the task row
                        // has been inserted or updated.
                        AttachmentUtils.saveAttachments(lawsuitDao, controller.getAttachments(), controller.getPendingAttachments(), "TASK", task.getId(), lawsuit.getId(), task.getStageId());
                        Stage stage = (Stage) root.getScene().getWindow();
                        stage.close();
                        reloadLawsuit();
                        logger.info("Administrative task saved successfully");
                    } catch (SQLException e) {
                        logger.error("Error saving administrative task", e);
                        // Only `SQLException` is caught here. On failure the task window stays
                        // open and the error text includes the exception message.
                        showError("خطأ", "حدث خطأ أثناء حفظ المهمة: " + e.getMessage());
                    }
                }

                @Override
                public void onCancelled() {
                    Stage stage = (Stage) root.getScene().getWindow();
                    stage.close();
                }
            });

            Stage stage = new Stage();
            stage.setTitle("إضافة مهمة إدارية");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());

            showResponsiveDialog(stage, root, 700, 650);

            // Blocks this handler until the task window closes, so any reload triggered by a save
            // has finished before the toolbar action returns.
            stage.showAndWait();
        } catch (IOException e) {
            logger.error("Error opening add task dialog", e);
            showError("خطأ", "حدث خطأ أثناء فتح نافذة إضافة المهمة");
        }
    }

}
