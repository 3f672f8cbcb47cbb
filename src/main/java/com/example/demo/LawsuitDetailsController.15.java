/*
 * Builds the content of a JavaFX lawsuit details screen from a per-view DetailsState snapshot held
 * in viewState. renderFinancials rebuilds a financial card inside financialSection. renderAlerts
 * inserts a banner of urgent alerts directly after kpiRow inside contentContainer. Both renderers
 * read their data from viewState, and both clear their earlier output before drawing, so calling
 * them again replaces the old content instead of stacking it. showResponsiveDialog sizes a dialog
 * stage to the screen that holds the owner window, styles its scene and centres it, and
 * closeDialog later closes the stage kept in dialogStage.
 */
package com.example.demo;

import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.utilities.SettingsStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * متحكم شاشة تفاصيل القضية.
 */
public class LawsuitDetailsController {
    /**
     * Used when the dialog stylesheets fail to load.
     */
    private static final Logger logger = LoggerFactory.getLogger(LawsuitDetailsController.class);

    // ======= عناصر الـ FXML =======
    @FXML private BorderPane rootPane;  // BorderPane root في FXML

    // محتوى الصفحة
    @FXML private VBox contentContainer;
    /**
     * renderAlerts inserts its banner at the position right after this node. If the node is not a
     * child of contentContainer, indexOf returns -1 and the banner goes first.
     */
    @FXML private GridPane kpiRow;         // ضمن contentContainer
    /**
     * Emptied on every renderFinancials call and hidden whenever there is no loaded state to show.
     */
    @FXML private VBox financialSection;

    // ======= حالة داخلية =======
    private DetailsState viewState;

    /**
     * The dialog currently open. closeDialog sets it to null, so a second close does nothing.
     */
    private Stage dialogStage;

    /**
     * اغلاق النافذة الحالية
     */
    private void closeDialog() {
        // The null check lets closeDialog be called repeatedly or before any dialog has been
        // opened.
        if (dialogStage != null) {
            dialogStage.close();
            dialogStage = null;
        }
    }

    /**
     * Mutable snapshot for one lawsuit. lawsuit and rowsByStage are final, while items can be
     * replaced by a new list. The flag loaded decides whether the financial card is drawn at all.
     */
    private static final class DetailsState {
        final Lawsuit lawsuit;
        List<LawsuitAlert> items = new ArrayList<>();
        final Map<Integer, List<Map<String, Object>>> rowsByStage = new HashMap<>();
        boolean loaded;
        /**
         * renderFinancials shows this value as the number of fee contracts.
         */
        int pageIndex;
        String statusText = "غير محدد";
        double totalFees, paidAmount, remainingAmount;
        /**
         * spacing, bottomMargin and amountG are shown as their own stat boxes, and bottomMargin
         * minus amountG also feeds the net total.
         */
        double penaltyAmount, spacing, bottomMargin, amountG;
        DetailsState(Lawsuit l) { this.lawsuit = l; }
    }

    /**
     * يجهّز نافذة منبثقة (Dialog) بحجم متجاوب (Responsive) وموسطة.
     * يحدد حجماً مناسباً لها (85٪ من الشاشة كحد أقصى)،
     * وموضعها في منتصف النافذة الرئيسية، ويطبّق تنسيقات CSS (Bootstrap و Add-Client).
     * @param dialogStage النافذة المنبثقة (يجب إنشاؤها قبل الاستدعاء).
     * @param root مكوّن الجذر (Root Node) الذي سيُعرض في النافذة المنبثقة.
     * @param preferredWidth العرض المفضل للنافذة المنبثقة.
     * @param preferredHeight الارتفاع المفضل للنافذة المنبثقة.
     */
    private void showResponsiveDialog(Stage dialogStage, Parent root, double preferredWidth, double preferredHeight) {
        // 1. إيجاد الشاشة المناسبة انطلاقاً من النافذة الرئيسية
        Window owner = rootPane.getScene().getWindow();

        // Stays null when the owner is missing or its centre lies outside every screen's visual
        // bounds. The primary screen is used in that case.
        Screen targetScreen = null;
        if (owner != null) {
            // إيجاد الشاشة التي تحتوي على مركز النافذة الرئيسية
            double ownerCenterX = owner.getX() + owner.getWidth() / 2.0;
            double ownerCenterY = owner.getY() + owner.getHeight() / 2.0;
            for (Screen screen : Screen.getScreens()) {
                // Visual bounds leave out areas such as a taskbar, so a centre point inside such
                // an area matches no screen here.
                if (screen.getVisualBounds().contains(ownerCenterX, ownerCenterY)) {
                    targetScreen = screen;
                    break;
                }
            }
        }

        // نستخدم الشاشة الأساسية كحل بديل
        if (targetScreen == null) targetScreen = Screen.getPrimary();
        Rectangle2D bounds = targetScreen.getVisualBounds();

        // 2. تحديد أبعاد متجاوبة (Responsive size)
        double desiredWidth  = Math.min(preferredWidth, bounds.getWidth() * 0.85);
        // Each side is capped at 85% of the visual bounds. For example, a preferred size of
        // 1200x900 on 1920x1040 bounds gives min(1200,1632)=1200 by min(900,884)=884.
        double desiredHeight = Math.min(preferredHeight, bounds.getHeight() * 0.85);

        // ضمان أبعاد معقولة دنيا
        double width  = Math.max(desiredWidth, 400);
        // The floors are applied after the cap, so on a screen narrower than about 470 pixels the
        // dialog can exceed 85% of the screen.
        double height = Math.max(desiredHeight, 350);

        // 3. إنشاء المشهد (Scene) وإعداده
        Scene scene = new Scene(root, width, height);
        // Any failure, such as getResource returning null and toExternalForm throwing, is only
        // logged. The scene keeps the stylesheets added before the failure.
        try {
            // تطبيق ستايلات Bootstrap العامة
            scene.getStylesheets().add(org.kordamp.bootstrapfx.BootstrapFX.bootstrapFXStylesheet());
            // تطبيق ستايلات القوائم (lists.css)
            String lists = getClass().getResource("/com/example/demo/css/components/lists.css").toExternalForm();
            if (!scene.getStylesheets().contains(lists)) scene.getStylesheets().add(lists);
            // تطبيق ستايلات إضافة العميل/النماذج (add-client.css)
            String addClient = getClass().getResource("/com/example/demo/css/add-client.css").toExternalForm();
            if (!scene.getStylesheets().contains(addClient)) scene.getStylesheets().add(addClient);
        } catch (Exception e) {
            logger.error("Failed to load stylesheets for responsive dialog scene", e);
        }

        // The scene is attached before positioning, and the computed width and height are reused
        // for centring.
        dialogStage.setScene(scene);

        // ضبط حجم النافذة الأدنى للحفاظ على قابلية الاستخدام
        dialogStage.setMinWidth(400);
        dialogStage.setMinHeight(350);

        // 4. حساب الموضع (Positioning) - توسيط النافذة المنبثقة
        double x, y;
        // Example: an owner at x=100 with width 1000 and a dialog 600 wide gives x = 100 +
        // (1000-600)/2 = 300.
        if (owner != null) {
            // توسيط بالنسبة للنافذة الرئيسية
            x = owner.getX() + (owner.getWidth() - width) / 2.0;
            y = owner.getY() + (owner.getHeight() - height) / 2.0;
        } else {
            // توسيط بالنسبة للشاشة (Fallback)
            x = bounds.getMinX() + (bounds.getWidth() - width) / 2.0;
            y = bounds.getMinY() + (bounds.getHeight() - height) / 2.0;
        }

        // التأكد من أن النافذة لا تخرج عن حدود الشاشة
        x = Math.max(bounds.getMinX(), Math.min(x, bounds.getMaxX() - width));
        // Clamps the position so the dialog stays inside the visual bounds. When the dialog is
        // larger than the screen, the outer max wins and the dialog is pinned to the top-left
        // edge.
        y = Math.max(bounds.getMinY(), Math.min(y, bounds.getMaxY() - height));

        dialogStage.setX(x);
        dialogStage.setY(y);
    }

    // ===============================
    // المالية: KPIs
    // ===============================
    private void renderFinancials(Lawsuit l) {
        DetailsState s = viewState;
        financialSection.getChildren().clear();
        // The section has already been cleared above, so a null or unloaded state leaves it empty
        // as well as hidden.
        if (s == null || !s.loaded) { hideBox(financialSection); return; }
        showBox(financialSection);
        String currency = SettingsStore.getCurrency();

        // بطاقة مالية كاملة داخل قالب موحد
        VBox finCard = createCard();

        HBox head = createEmptyRow("الحسابات المالية للقضية", "💰");
        // The growing spacer pushes the status badge to the far end of the header row.
        Region spacer = new Region(); HBox.setHgrow(spacer, Priority.ALWAYS);
        Label statusBadge = new Label("الحالة المالية: " + s.statusText);
        statusBadge.getStyleClass().addAll("ld-badge", "ld-tone-accent");
        head.getChildren().addAll(spacer, statusBadge);
        finCard.getChildren().add(head);

        // إجماليات الأتعاب
        GridPane g1 = createDefaultGrid(3);
        g1.add(createStatBox("إجمالي الأتعاب", s.totalFees, currency, "accent", true), 0, 0);
        g1.add(createStatBox("المدفوع", s.paidAmount, currency, "ok", true), 1, 0);
        // Any positive remaining amount gets the "bad" tone, while zero or negative gets "ok".
        g1.add(createStatBox("المتبقي", s.remainingAmount, currency, (s.remainingAmount > 0 ? "bad" : "ok"), true), 2, 0);
        finCard.getChildren().add(g1);

        // شريط تقدّم السداد
        if (s.totalFees > 0) {
            double paidRatio = Math.min(1.0, s.paidAmount / s.totalFees);
            HBox progRow = new HBox(10); progRow.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            progRow.setAlignment(Pos.CENTER_LEFT);
            ProgressBar pb = new ProgressBar(paidRatio); pb.getStyleClass().add("ld-kpi-progress");
            pb.setMaxWidth(Double.MAX_VALUE); HBox.setHgrow(pb, Priority.ALWAYS);
            Label percentLabel = new Label("نسبة السداد " + Math.round(paidRatio * 100) + "٪");
            percentLabel.getStyleClass().add("ld-field-label");
            progRow.getChildren().addAll(percentLabel, pb);
            finCard.getChildren().add(progRow);
        }

        // المصروفات والتسويات
        GridPane g2 = createDefaultGrid(4);
        g2.add(createStatBox("إجمالي المصروفات", s.penaltyAmount, currency, "warn", false), 0, 0);
        g2.add(createStatBox("رصيد أمانات الخبراء", s.spacing, currency, "violet", false), 1, 0);
        g2.add(createStatBox("الأتعاب المحكوم بها", s.bottomMargin, currency, "info", false), 2, 0);
        g2.add(createStatBox("المحصل", s.amountG, currency, "info", false), 3, 0);
        finCard.getChildren().add(g2);

        // الإجمالي الصافي + عدد العقود
        double net = s.remainingAmount + (s.bottomMargin - s.amountG);
        String netTone = net > 0 ? "bad" : (net < 0 ? "ok" : "accent");
        String netLabel = net > 0 ? "صافي المستحق على الموكل" : (net < 0 ? "فائض لصالح الموكل" : "الحساب متعادل");
        GridPane g3 = createDefaultGrid(2);
        g3.add(createStatBox(netLabel, Math.abs(net), currency, netTone, true), 0, 0);
        VBox contractsCard = new VBox(4); contractsCard.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        contractsCard.getStyleClass().add("ld-stat"); contractsCard.setMaxWidth(Double.MAX_VALUE);
        Label lcT = new Label("عقود الأتعاب"); lcT.getStyleClass().add("ld-stat-label");
        // 0 gives the no-contracts text, 1 gives the singular suffix, and any other count gives
        // the plural suffix.
        Label lcV = new Label(s.pageIndex == 0 ? "لا توجد عقود" : s.pageIndex + (s.pageIndex == 1 ? " عقد" : " عقود"));
        lcV.getStyleClass().add("ld-stat-value");
        contractsCard.getChildren().addAll(lcT, lcV);
        g3.add(contractsCard, 1, 0);
        finCard.getChildren().add(g3);

        financialSection.getChildren().add(finCard);
    }

    private VBox createStatBox(String title, double amount, String currency, String tone, boolean hero) {
        VBox box = new VBox(4);
        box.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        box.setMaxWidth(Double.MAX_VALUE);
        // The tone is appended to "ld-tone-", producing classes such as ld-tone-bad that the
        // stylesheets can target.
        box.getStyleClass().addAll("ld-stat", "ld-tone-" + tone);
        if (hero) box.getStyleClass().add("ld-stat-hero");
        Label t = new Label(title); t.getStyleClass().add("ld-stat-label");
        // Locale.US fixes comma grouping, a dot decimal and two places whatever the default locale
        // is, so 12345.5 becomes "12,345.50" followed by the currency.
        Label v = new Label(String.format(Locale.US, "%,.2f %s", amount, currency));
        v.getStyleClass().add("ld-stat-value");
        box.getChildren().addAll(t, v);
        return box;
    }

    /** بانر تنبيه واحد يجمع التنبيهات المهمة (الحرجة + العاجلة). يختفي عند عدم وجودها. */
    private void renderAlerts(Lawsuit l) {
        // The previous banner is removed by its id before the empty check. This way the banner
        // also disappears when no important alerts remain.
        contentContainer.getChildren().removeIf(n -> "alertsContainer".equals(n.getId()));
        // A null viewState is treated as having no alerts.
        List<LawsuitAlert> items = (viewState != null ? viewState.items : List.of());
        List<LawsuitAlert> important = new ArrayList<>();
        for (LawsuitAlert a : items) {
            // Only CRITICAL and HIGH alerts are kept, in their original order.
            if (a.getPriority() == LawsuitAlert.Priority2.CRITICAL || a.getPriority() == LawsuitAlert.Priority2.HIGH) important.add(a);
        }
        if (important.isEmpty()) return;

        VBox box = new VBox(8);
        box.setId("alertsContainer");
        box.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        box.getStyleClass().add("ld-alerts");

        Label title = new Label("تنبيهات تحتاج متابعة (" + important.size() + ")");
        title.getStyleClass().add("ld-alerts-title");
        box.getChildren().add(title);

        for (LawsuitAlert a : important) {
            HBox row = new HBox(10);
            row.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            row.getStyleClass().add("ld-alert-row");

            Label dot  = new Label(a.getAlertType().getIcon());
            // The detail is appended after a dash only when hasText accepts it.
            Label msg  = new Label(a.getMessage() + (hasText(a.getDetail()) ? "  —  " + a.getDetail() : ""));
            msg.getStyleClass().add("ld-alert-text");
            msg.setWrapText(true);
            msg.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(msg, Priority.ALWAYS);
            Label days = new Label(a.getRemainingText());
            days.getStyleClass().add("ld-alert-days");
            // The remaining-time label keeps its preferred width, while the message grows and
            // wraps to fill the rest of the row.
            days.setMinWidth(Region.USE_PREF_SIZE);

            row.getChildren().addAll(dot, msg, days);
            // Each row's handler captures its own alert, so a click passes that alert and the
            // event to handleAlertClick.
            row.setOnMouseClicked(ev -> handleAlertClick(a, ev));
            box.getChildren().add(row);
        }

        int idx = contentContainer.getChildren().indexOf(kpiRow);
        contentContainer.getChildren().add(idx + 1, box);
    }

}
