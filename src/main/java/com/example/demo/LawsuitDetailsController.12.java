/*
 * Drives a JavaFX screen that shows one lawsuit and lets the user go back, promote a litigation
 * stage, open the execution stage, or archive the lawsuit. Badge, status and fee widgets are built
 * here with "ld-" style classes, most of them laid out right-to-left. Action handlers work on the
 * lawsuit field and do nothing while it is null. They open dialog windows through FXMLLoader and
 * StageLayout.showStage and give those dialogs callbacks that reload the lawsuit on success. A
 * stage id to select is put in pendingTabData before a reload, and stage tabs carry their stage id
 * as Integer user data, which is how promotion finds the chosen stage.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.CachingProxyHandler;
import com.example.demo.model.Judgment;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.LawsuitStatus2;
import com.example.demo.model.LegalCase;
import com.example.demo.model.Expert;
import com.example.demo.service.ExecutionStageService;
import com.example.demo.utilities.StageLayout;
import com.example.demo.utilities.SettingsStore;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TabPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for displaying detailed information about a single lawsuit.
 * Styling uses "ld-" prefixed style classes.
 */
public class LawsuitDetailsController {

    private static final Logger logger = LoggerFactory.getLogger(LawsuitDetailsController.class);
    /**
     * Formats dates as four-digit year, two-digit month and two-digit day joined by slashes;
     * DateTimeFormatter is immutable, so one static instance serves every stat box.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    @FXML
    private BorderPane rootPane;
    @FXML
    private Button backButton;

    @FXML
    private TabPane stagesTabPane;

    /**
     * Each controller wraps its own new DatabaseFacade in a CachingProxyHandler when it is
     * constructed; handleOpenExecutionStage gives its service the object returned by getTarget
     * rather than the proxy itself.
     */
    private final CachingProxyHandler daoFactory = CachingProxyHandler.create(new DatabaseFacade());
    /**
     * The lawsuit currently shown; every action handler returns early or does nothing while it is
     * null.
     */
    private Lawsuit lawsuit;
    /**
     * Optional; when it is null, the back action closes the window that holds rootPane instead.
     */
    private Runnable backCallback;
    /**
     * Stage id to select on the next load; the two-argument loadLawsuitDetails overwrites it on
     * every call, so passing null clears an earlier request.
     */
    private Integer pendingTabData = null;

    private static final class DetailsState {
        final Lawsuit lawsuit;
        double totalFees;
        double paidAmount;
        double remainingAmount;
        double bottomMargin;
        double spacing;
        double penaltyAmount;
        double amountG;
        int pageIndex;
        String statusText = "غير محدد";
        boolean loaded;
        List<LawsuitAlert> items = new ArrayList<>();
        final Map<Integer, List<Map<String, Object>>> rowsByStage = new HashMap<>();

        DetailsState(Lawsuit lawsuit) {
            this.lawsuit = lawsuit;
        }
    }

    private void bindBackButton() {
        backButton.setOnAction(event -> handleBack());
    }

    /**
     * Null, muted and secondary tones add no tone class, so the label keeps only the base ld-badge
     * look; any other tone adds "ld-tone-" plus the suffix toneFromStyle returns.
     */
    private Label createBadge(String text, String tone) {
        Label label = new Label(text);
        label.getStyleClass().add("ld-badge");
        if (tone != null && !tone.equals("-text-muted") && !tone.equals("-text-secondary")) {
            label.getStyleClass().add("ld-tone-" + toneFromStyle(tone));
        }
        return label;
    }

    private Label createPriorityLabel(String text) {
        String tone = "-text-muted";
        // Exact-match switch: any text other than the three listed priority values keeps the muted
        // tone and gets a plain badge.
        switch (text) {
            case "عالية" -> tone = "-status-danger";
            case "متوسطة" -> tone = "-status-warning";
            case "منخفضة" -> tone = "-status-success";
        }
        return createBadge(text, tone);
    }

    private Label createStatusLabel(String text) {
        String tone = "-text-muted";
        String lower = text.toLowerCase();
        // Checks run top to bottom on substrings, so the first group that matches wins; a status
        // containing both a success word and a cancellation word is shown with the success tone.
        if (lower.contains("مكتمل") || lower.contains("تم") || lower.contains("نشط")) {
            tone = "-status-success";
        } else if (lower.contains("جاري") || lower.contains("قيد")) {
            tone = "-secondary-color";
        } else if (lower.contains("معلق") || lower.contains("متأخر")) {
            tone = "-status-warning";
        } else if (lower.contains("ملغي") || lower.contains("مرفوض")) {
            tone = "-status-danger";
        }
        return createBadge(text, tone);
    }

    private Label createStrongStatusLabel(String text) {
        String tone = "-text-muted";
        String lower = text.toLowerCase();
        // Recognises fewer words than createStatusLabel and uses the strong tone variants;
        // anything unmatched stays muted and gets a plain badge.
        if (lower.contains("مكتمل") || lower.contains("تم")) {
            tone = "-status-success-strong";
        } else if (lower.contains("قيد") || lower.contains("جاري")) {
            tone = "-status-info-strong";
        } else if (lower.contains("متأخر")) {
            tone = "-status-danger-strong";
        }
        return createBadge(text, tone);
    }

    private VBox createStatBox(String title, String label, LocalDate date, String tone) {
        VBox box = new VBox(4);
        box.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        box.setMaxWidth(Double.MAX_VALUE);
        box.getStyleClass().add("ld-stat");
        if (tone != null && !tone.equals("-text-muted") && !tone.equals("-text-secondary")) {
            box.getStyleClass().add("ld-tone-" + toneFromStyle(tone));
        }

        Label t = new Label(label);
        t.getStyleClass().add("ld-stat-label");

        // The value label shows the date through the shared formatter and sits below the text
        // label in a column spaced by 4 pixels.
        Label v = new Label(date.format(dateFormatter));
        v.getStyleClass().add("ld-stat-value");

        box.getChildren().addAll(t, v);
        return box;
    }

    private VBox createSessionFeesBox(Expert session) {
        VBox container = new VBox(8);
        container.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        container.setMaxWidth(Double.MAX_VALUE);
        container.getStyleClass().add("ld-attachments");

        Label header = new Label("معلومات الأمانة");
        header.getStyleClass().add("ld-session-title");
        container.getChildren().add(header);

        GridPane grid = createDefaultGrid(3); // 3 columns: Estimated, Paid, Remaining
        grid.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        addFeeCell(grid, 0, "المقدر", session.getEstimatedFees(), "-text-primary");
        addFeeCell(grid, 1, "المسدد", session.getPaidFees(), "-status-success-strong");
        // Remaining fees above zero get the strong danger tone; zero or a negative remainder gets
        // strong success, so 0.00 is never flagged.
        addFeeCell(grid, 2, "المتبقي", session.getRemainingFees(),
                session.getRemainingFees() > 0 ? "-status-danger-strong" : "-status-success-strong");

        container.getChildren().add(grid);
        return container;
    }

    private void addFeeCell(GridPane grid, int colIndex, String label, double value, String color) {
        // Locale.US keeps a dot as the decimal separator whatever the default locale is, so 1500.5
        // becomes "1500.50 " followed by the currency from SettingsStore.
        Label val = new Label(String.format(Locale.US, "%.2f " + SettingsStore.getCurrency(), value));
        // Unlike createBadge, this adds the tone class for every colour, including
        // "-text-primary".
        val.getStyleClass().addAll("ld-badge", "ld-tone-" + toneFromStyle(color));
        val.setWrapText(true);
        Label lbl = new Label(label + ":");
        lbl.getStyleClass().add("ld-session-meta");
        javafx.scene.layout.HBox wrap = new javafx.scene.layout.HBox(8, lbl, val);
        wrap.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        wrap.setAlignment(javafx.geometry.Pos.CENTER_RIGHT);
        // Every cell goes into row 0, so the three fee figures sit side by side in the columns
        // given by colIndex.
        grid.add(wrap, colIndex, 0);
    }

    private boolean hasText(String text) {
        return text != null && !text.trim().isEmpty();
    }

    private void showBox(VBox box) {
        if (box != null) {
            // Visibility and managed are always set together: a hidden, unmanaged box takes no
            // layout space. A null box is ignored.
            box.setVisible(true);
            box.setManaged(true);
        }
    }

    private void hideBox(VBox box) {
        if (box != null) {
            box.setVisible(false);
            box.setManaged(false);
        }
    }

    @FXML
    private void handleBack() {
        logger.debug("Back button clicked");
        // A supplied callback always takes priority over closing the window; any exception it
        // throws is logged and shown in an error dialog instead of propagating.
        if (backCallback != null) {
            try {
                backCallback.run();
            } catch (Exception e) {
                logger.error("Error executing back callback", e);
                showError2("خطأ", "حدث خطأ أثناء العودة للشاشة السابقة");
            }
        } else {
            // Without a callback, the screen closes the Stage its root pane is displayed in.
            Stage stage = (Stage) rootPane.getScene().getWindow();
            if (stage != null) {
                stage.close();
            }
        }
    }

    @FXML
    private void handlePromoteStage() {
        if (lawsuit == null)
            return;

        LegalCase activeCase = null;

        // 1. Try to get the exact case from the selected tab's user data
        if (stagesTabPane != null && stagesTabPane.getSelectionModel().getSelectedItem() != null) {
            Object tabData = stagesTabPane.getSelectionModel().getSelectedItem().getUserData();
            if (tabData instanceof Integer) {
                int targetId = (Integer) tabData;
                if (lawsuit.getStages() != null) {
                    for (LegalCase s : lawsuit.getStages()) {
                        if (s.getId() == targetId) {
                            activeCase = s;
                            break;
                        }
                    }
                }
            }
        }

        // 2. Fallback if no data or not found: find first non-promoted/closed stage
        if (activeCase == null && lawsuit.getStages() != null && !lawsuit.getStages().isEmpty()) {
            // Example: with stages [closed, open, open] and no matching tab, the second stage is
            // picked; if every stage is promoted or closed, the last one in list order is used.
            for (LegalCase s : lawsuit.getStages()) {
                if (!s.isPromoted() && !s.isClosed()) {
                    activeCase = s;
                    break;
                }
            }
            // 3. Last resort: take the latest stage
            if (activeCase == null) {
                activeCase = lawsuit.getStages().get(lawsuit.getStages().size() - 1);
            }
        }

        // activeCase stays null only when the lawsuit has no stages, or its stage list is null,
        // and that case leads to the warning dialog.
        if (activeCase != null) {
            openPromotionDialog(activeCase);
        } else {
            showError2("تنبيه", "لا توجد درجات تقاضي متاحة للترقية.");
        }
    }

    @FXML
    private void handleOpenExecutionStage() {
        if (lawsuit == null) return;
        try {
            // getOrCreateExecutionStage returns the execution stage, and its id is passed to the
            // reload so that the stage's tab is requested for selection.
            ExecutionStageService executionStageService = new ExecutionStageService(daoFactory.getTarget());
            LegalCase executionStage = executionStageService.getOrCreateExecutionStage(lawsuit.getId(), null);
            loadLawsuitDetails(lawsuit.getId(), executionStage.getId());
        } catch (SQLException e) {
            logger.error("Failed to ensure execution stage: " + e.getMessage(), e);
            showError2("خطأ", "تعذر فتح درجة التنفيذ: " + e.getMessage());
        }
    }

    /**
     * Loads lawsuit details for the given case ID and selects the specific stage tab
     * using the passed stage ID.
     * 
     * @param lawsuitId ID of the lawsuit to load
     * @param selectedStageId ID of the legal case stage to select (optional)
     */
    public void loadLawsuitDetails(int lawsuitId, Integer selectedStageId) {
        // The id is stored first and the one-argument load is called after it; an earlier pending
        // id is replaced even when selectedStageId is null.
        this.pendingTabData = selectedStageId;
        loadLawsuitDetails(lawsuitId);
    }

    @FXML
    private void handleArchiveLawsuit() {
        if (lawsuit == null)
            return;

        // An already archived lawsuit gets only an information message with its archive date and
        // reason, each replaced by a placeholder when null, and no dialog opens.
        if (lawsuit.getLifecycleStatus() == LawsuitStatus2.ARCHIVED) {
            showSuccess("قضية مؤرشفة",
                    "هذه القضية محفوظة ومؤرشفة بالفعل بتاريخ: " +
                            (lawsuit.getArchivedDate() != null ? lawsuit.getArchivedDate().toString() : "غير محدد") +
                            "\nسبب الحفظ: " + (lawsuit.getArchiveReason() != null ? lawsuit.getArchiveReason().getDisplayName() : "غير محدد") +
                            "\nيمكنك استعادتها إلى القضايا المتداولة في أي وقت من شاشة (الأرشيف والحفظ).");
            return;
        }

        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(
                    getClass().getResource("/com/example/demo/archive-case-dialog.fxml"));
            javafx.scene.Parent root = loader.load();
            ArchiveCaseDialogController ctrl = loader.getController();

            // The callback reloads the lawsuit by id and then confirms success; it runs only if
            // the dialog controller invokes it.
            ctrl.setCase(lawsuit, () -> {
                loadLawsuitDetails(lawsuit.getId());
                showSuccess("تم الحفظ والأرشفة",
                        "تم نقل القضية إلى الأرشيف والحفظ بنجاح.\n" +
                                "حالة القضية الآن: محفوظة بالأرشيف.\n" +
                                "يمكنك عرضها أو استعادتها من شاشة (الأرشيف والحفظ).");
            });

            // The owner window is null when rootPane is not yet in a scene; the dialog opens at
            // 640 by 680.
            StageLayout.showStage(root, rootPane != null && rootPane.getScene() != null ? rootPane.getScene().getWindow() : null, "أرشفة وحفظ القضية #" + lawsuit.getId(), 640, 680);
        } catch (java.io.IOException e) {
            logger.error("Failed to open archive dialog: " + e.getMessage(), e);
            showError2("خطأ", "لا يمكن فتح نافذة الأرشفة: " + e.getMessage());
        }
    }

    private void openPromotionDialog(LegalCase legalCase) {
        if (lawsuit == null || legalCase == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/stage-promotion-dialog.fxml"));
            Parent root = loader.load();
            StagePromotionDialogController controller = loader.getController();

            Judgment originJudgment = null;
            if (legalCase.getJudgments() != null && !legalCase.getJudgments().isEmpty()) {
                // The origin judgment is the last entry of the stage's judgment list, or null when
                // the stage has none.
                originJudgment = legalCase.getJudgments().get(legalCase.getJudgments().size() - 1);
            }

            // The promotion result passed back is ignored; on success a message is shown and the
            // lawsuit is reloaded so the stage tabs are rebuilt.
            controller.setContext(lawsuit, legalCase, originJudgment, result -> {
                showSuccess("تمت الترقية بنجاح", "تم قيد الدرجة القضائية الجديدة بنجاح وإغلاق الدرجة السابقة.");
                loadLawsuitDetails(lawsuit.getId()); // Refresh lawsuit data and stages tabs
            });

            StageLayout.showStage(root, rootPane != null && rootPane.getScene() != null ? rootPane.getScene().getWindow() : null,
                "ترقية درجة التقاضي / الطعن - " + legalCase.getInstanceLevelName(), 640, 680);
        } catch (IOException e) {
            // If the dialog's FXML fails to load, the error is logged and reported, and the
            // current screen stays as it is.
            logger.error("Failed to open stage promotion dialog: " + e.getMessage(), e);
            showError2("خطأ", "لا يمكن فتح نافذة ترقية الدرجة: " + e.getMessage());
        }
    }

}
