package com.example.demo;

import com.example.demo.dao.CachingProxyHandler;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.LawsuitDao3;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Scale;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LawsuitDetailsController {

    private static final Logger logger = LoggerFactory.getLogger(LawsuitDetailsController.class);

    /**
     * DateTimeFormatter is immutable, so one static instance can be shared by every controller
     * without copying.
     */
    private static final DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy/MM/dd");

    /**
     * These are CSS looked-up color names; each alias holds the same string as its key, which is
     * legal because the key is declared earlier in the same declaration.
     */
    private static final String
            primaryColorKey = "-primary-color", primaryColorAlias = primaryColorKey,
            secondaryColorKey = "-secondary-color", successColorKey = "-status-success-strong",
            warningColorKey = "-status-warning-strong", dangerColorKey = "-status-danger-strong",
            mutedTextKey = "-text-muted", mainBackgroundKey = "-bg-main",
            cardBackgroundKey = "-bg-card", secondaryColorAlias = secondaryColorKey;

    @FXML private BorderPane rootPane;
    @FXML private Label  eyebrowLabel, titleLabel, subtitleLabel, stateChip;
    @FXML private Button backButton, editLawsuitButton, refreshButton, printButton;
    /** قائمة العمليات الإدارية (أرشفة/حذف) خلف «⋮». */
    @FXML private MenuButton moreMenuButton;
    @FXML private Button promoteStageButton, openExecutionStageButton;
    /** بنود أرشفة القضية وحذفها داخل القائمة المنسدلة {@link #moreMenuButton}. */
    @FXML private MenuItem archiveLawsuitButton, deleteLawsuitButton;
    @FXML private ToggleButton navOverview, navParties, navStages, navFinance;
    @FXML private Button addStageButton;
    @FXML private ProgressBar refreshBar;
    @FXML private ScrollPane mainScrollPane;
    @FXML private StackPane contentWrapper;
    @FXML private VBox contentContainer;
    @FXML private GridPane kpiRow;
    @FXML private VBox caseInfoSection, partiesSection;
    @FXML private VBox stagesSection;
    @FXML private HBox stagesHead;
    @FXML private TabPane  stagesTabPane;
    @FXML private VBox stageHost;
    @FXML private VBox financialSection, attachmentComponentHost;
    @FXML private VBox loadingContainer;
    @FXML private ProgressIndicator loadingIndicator;
    @FXML private Region statusDot;
    @FXML private Label  statusLabel, timestampLabel;
    /**
     * Each controller instance wraps its own new DatabaseFacade; the handler must be initialized
     * before lawsuitDao, because field initializers run in textual order and reordering them would
     * make getProxy run on a null field.
     */
    private final CachingProxyHandler daoFactory = CachingProxyHandler.forDatabaseFacade(new DatabaseFacade());
    private final LawsuitDao3 lawsuitDao = daoFactory.getProxy();
    private Lawsuit lawsuit;
    private Runnable backCallback;
    /** يُستدعى عند الضغط على «تعديل» بدلاً من فتح نافذة النموذج. */
    private Runnable onEditCallback;
    /**
     * Boxed Integer, so null can mean that no pending value has been set.
     */
    private Integer pendingTabData;
    private DetailsState viewState;
    private int cleanupCount;

    /**
     * Groups the per-view values around one lawsuit; the lawsuit reference is final, so showing a
     * different lawsuit takes a new state object, while statusText starts at a default label until
     * it is set.
     */
    private static final class DetailsState {
        final Lawsuit lawsuit;
        double totalFees, paidAmount, remainingAmount, bottomMargin, spacing, penaltyAmount, extraAmount;
        int pageIndex;
        String statusText = "غير محدد";
        boolean loaded;
        List<LawsuitAlert> items = new ArrayList<>();
        /**
         * The map reference is final but its contents stay mutable; rows are grouped under an
         * Integer key per stage.
         */
        final Map<Integer, List<Map<String, Object>>> rowsByStage = new HashMap<>();

        DetailsState(Lawsuit lawsuit) {
            this.lawsuit = lawsuit;
        }
    }
    private boolean detailsLoaded = false;
    /**
     * Both maps are keyed by the same Tab objects: one holds a Supplier that can build a node, the
     * other holds nodes already placed for a tab.
     */
    private final Map<Tab, Supplier<Node>> stageBuilders = new HashMap<>();
    private final Map<Tab, Node> stageContents = new HashMap<>();
    private boolean dataLoaded = false;
    /** عند عدم خلوّها تُجمَع فيها نصوص الفراغ بدل إنشاء صفوف فارغة. */
    private List<String> deferredEmptyLabels;
    private final ToggleGroup navToggleGroup = new ToggleGroup();
    /**
     * Despite its name, this is true only while a scroll animation from scrollToNode runs, so
     * updateActiveNav ignores the vvalue changes that the animation itself produces.
     */
    private boolean refreshing = false;
    /**
     * Kept so that a new scroll request can stop the one still in flight instead of having two
     * timelines fight over vvalue.
     */
    private Timeline animationTimeline;
    // =========================================================
    // أيقونات SVG: كل أيقونة Region مُرسَّم عبر -fx-shape بكلاس ld-icon.
    // =========================================================
    private static final String iconPathPrefix = "/com/example/demo/icons/";
    /**
     * Static, so one cache is shared by all controller instances; ConcurrentHashMap lets it be
     * read and written from more than one thread.
     */
    private static final Map<String, Image> iconCache = new ConcurrentHashMap<>();
    /**
     * Each string is passed verbatim into -fx-shape by createIcon; because JavaFX scales a shape
     * to its Region by default, the size given to createIcon decides how large the glyph is drawn.
     */
    private static final String
            iconBackPath = "M20 11H7.83l5.59-5.59L12 4l-8 8 8 8 1.41-1.41L7.83 13H20v-2z",
            iconEditPath = "M3 17.25V21h3.75L17.81 9.94l-3.75-3.75L3 17.25zM20.71 7.04a1 1 0 0 0 0-1.41l-2.34-2.34a1 1 0 0 0-1.41 0l-1.83 1.83 3.75 3.75 1.83-1.83z",
            iconRefreshPath = "M17.65 6.35A7.96 7.96 0 0 0 12 4a8 8 0 1 0 7.73 10h-2.08A6 6 0 1 1 12 6c1.66 0 3.14.69 4.22 1.78L13 11h7V4l-2.35 2.35z",
            iconPrintPath = "M19 8H5c-1.66 0-3 1.34-3 3v6h4v4h12v-4h4v-6c0-1.66-1.34-3-3-3zm-3 11H8v-5h8v5zm3-7c-.55 0-1-.45-1-1s.45-1 1-1 1 .45 1 1-.45 1-1 1zm-1-9H6v4h12V3z",
            iconTrendPath = "M16 6l2.29 2.29-4.88 4.88-4-4L2 16.59 3.41 18l6-6 4 4 6.3-6.29L22 12V6z",
            iconShieldPath = "M12 1L3 5v6c0 5.55 3.84 10.74 9 12 5.16-1.26 9-6.45 9-12V5l-9-4z",
            iconMorePath = "M6 10c-1.1 0-2 .9-2 2s.9 2 2 2 2-.9 2-2-.9-2-2-2zm12 0c-1.1 0-2 .9-2 2s.9 2 2 2 2-.9 2-2-.9-2-2-2zm-6 0c-1.1 0-2 .9-2 2s.9 2 2 2 2-.9 2-2-.9-2-2-2z",
            iconAddPath = "M19 13h-6v6h-2v-6H5v-2h6V5h2v6h6v2z";
    private Stage dialogStage;
    private static final int defaultSpacing = 8;
    private static final Locale ARABIC_LOCALE = Locale.forLanguageTag("ar");

    @FXML
    public void initialize() {
        // Sections are set up before the back button is bound; both run once, after injection.
        setUpSections();
        bindBackButton();
    }

    /**
     * يجهز الشبكة والتخطيط المتجاوب والأيقونات والتنقل وشريط الحالة.
     */
    private void setUpSections() {
        // بطاقات KPI: 4 أعمدة.
        bindResponsiveGrid(kpiRow, 4, 230.0);
        // تخطيط الرأس متجاوب بالكامل في {@link #applyResponsiveLayout}.
        bindResponsiveLayout();
        // This runs after bindResponsiveLayout has already set each button's content display; that
        // is harmless because GRAPHIC_ONLY takes effect as soon as a graphic is attached.
        setUpIcons();
        setUpNavigation();
        bindTabSelection();
        listenForSceneChanges();
        // A null type clears both status-dot classes, so the screen starts with a neutral dot.
        setStatus("جاهز", null);
        logger.debug("UI setup completed");
    }

    // =========================================================
    // أيقونات SVG
    // =========================================================
    /** أيقونة مربعة (أزرار الرأس/الأقسام). */
    private static Region createIcon(String svgPath, double size) {
        // Square case: the same value is used for width and height.
        return createIcon(svgPath, size, size);
    }

    /**
     * ينشئ أيقونة SVG بحجم ثابت عبر -fx-shape وكلاس ld-icon.
     *
     * @param svgPath مسار SVG
     * @param width العرض
     * @param height الارتفاع
     * @return {@link Region}
     */
    private static Region createIcon(String svgPath, double width, double height) {
        Region icon = new Region();
        // setStyle replaces the whole inline style, so the shape must be the only inline rule this
        // Region needs.
        icon.setStyle("-fx-shape: \"" + svgPath + "\";");
        icon.getStyleClass().add("ld-icon");
        // Setting min, pref and max to the same size stops parent layouts from stretching or
        // shrinking the icon.
        icon.setMinSize(width, height);
        icon.setPrefSize(width, height);
        icon.setMaxSize(width, height);
        icon.setMouseTransparent(true); // لا تعترض ضغطات الزر الأب
        return icon;
    }

    private void bindResponsiveLayout() {
        // Re-applies the layout on every width change so the header adapts while the window is
        // resized.
        rootPane.widthProperty().addListener((observable, oldValue, newValue) ->
                applyResponsiveLayout(newValue.doubleValue()));
        // The pane width is usually 0 before the first layout pass, so at least 1366 is used; that
        // gives full labels, padding 24 and none of the size classes until a real width arrives.
        applyResponsiveLayout(Math.max(rootPane.getWidth(), 1366));
    }

    /**
     * يبدل بين التسميات والأيقونات فقط عند تضييق منطقة الأزرار، ويغير
     * الهوامش حسب العرض.
     *
     * @param width width
     */
    private void applyResponsiveLayout(double width) {
        // Thresholds nest: below 900 is also below 1240, so a narrow width gets both ld-tiny and
        // ld-compact; for example 850 yields both classes and padding 10.
        boolean compactActions = width < 1240;
        boolean narrowSections = width < 900;
        ContentDisplay actionDisplay = compactActions ? ContentDisplay.GRAPHIC_ONLY : ContentDisplay.LEFT;
        editLawsuitButton.setContentDisplay(actionDisplay);
        promoteStageButton.setContentDisplay(actionDisplay);
        openExecutionStageButton.setContentDisplay(actionDisplay);

        java.util.List<String> styleClasses = rootPane.getStyleClass();
        // All three size classes are removed before re-adding, so repeated width changes never
        // pile up duplicates or leave a stale class behind.
        styleClasses.removeAll(java.util.List.of("ld-compact", "ld-tiny", "ld-wide"));
        if (narrowSections) styleClasses.add("ld-tiny");
        if (compactActions) styleClasses.add("ld-compact");
        if (width >= 1700) styleClasses.add("ld-wide");

        // The narrow case is tested first, so it wins over compact; for example 1000 gives 16 with
        // top 18, 1800 gives 32, and 1300 gives 24.
        double contentPadding = narrowSections ? 10 : compactActions ? 16 : width >= 1700 ? 32 : 24;
        contentWrapper.setPadding(new Insets(narrowSections ? 10 : 18, contentPadding, 28, contentPadding));
    }

    private void setUpIcons() {
        backButton.setGraphic(createIcon(iconBackPath, 18));
        editLawsuitButton.setGraphic(createIcon(iconEditPath, 15));
        // Non-square boxes such as 17 by 10.2 or 16 by 4 size the Region to those proportions, and
        // the scaled shape fills that box.
        promoteStageButton.setGraphic(createIcon(iconTrendPath, 17, 10.2));
        openExecutionStageButton.setGraphic(createIcon(iconShieldPath, 12.4, 15));
        refreshButton.setGraphic(createIcon(iconRefreshPath, 17));
        printButton.setGraphic(createIcon(iconPrintPath, 17, 15.3));
        moreMenuButton.setGraphic(createIcon(iconMorePath, 16, 4));
        addStageButton.setGraphic(createIcon(iconAddPath, 14));
        // Opens the admin menu below the button instead of on the default side.
        moreMenuButton.setPopupSide(Side.BOTTOM);
    }


    /**
     * يراقب دخول الجذر ضمن Scene.
     */
    private void listenForSceneChanges() {
        // The listener is attached but performs no action on scene changes.
        rootPane.sceneProperty().addListener((observable, oldValue, newValue) -> {
        });
    }

    @FXML
    private void handleRefresh() {
        reloadLawsuit();
    }

    @FXML
    private void handlePrintAction() {
        handlePrint();
    }

    @FXML
    private void handleEditLawsuit() {
        // يُفوِّض للصدفة حين تُحقَن؛ وإلا يفتح النموذج في نافذة.
        if (onEditCallback != null) { onEditCallback.run(); return; }
        if (lawsuit == null) return;
        try {
            // The form is loaded on each call, so every edit gets a fresh controller holding the
            // current lawsuit.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/edit-lawsuit-form.fxml"));
            Parent root = loader.load();
            EditLawsuitController ctrl = loader.getController();
            ctrl.setLawsuit(lawsuit);

            Stage stage = new Stage();
            ctrl.setListener(new EditLawsuitController.LawsuitEditListener() {
                @Override
                public void onLawsuitSaved(Lawsuit updated) {
                    // A save reloads this screen's data instead of using the returned object
                    // directly.
                    reloadLawsuit();
                }
                /** إلغاء التعديل لا يُحدِث شيئاً. */
                @Override
                public void onEditCancelled() { }
            });

            // The application-modal window blocks the other windows; it gets an owner only when
            // this view is already in a scene, otherwise it opens unowned.
            stage.initModality(Modality.APPLICATION_MODAL);
            if (rootPane.getScene() != null) {
                stage.initOwner(rootPane.getScene().getWindow());
            }
            stage.setTitle("تعديل القضية #" + lawsuit.getId());
            stage.setScene(new Scene(root));
            stage.setResizable(true);
            // show() returns at once, so this method ends before editing does; results arrive only
            // through the listener.
            stage.show();
        } catch (IOException ex) {
            // Only a failure to load the FXML is caught here; the error is logged and also shown
            // to the user.
            logger.error("فشل فتح نموذج تعديل القضية", ex);
            showError2("خطأ", "لا يمكن فتح نموذج تعديل القضية: " + ex.getMessage());
        }
    }
    // =========================================================
    // تنقل الأقسام (التمرير إلى قسم)
    // يربط كل زر تنقل بحاويته.
    // =========================================================
    private void setUpNavigation() {
        ToggleButton[] tabs = {navOverview, navParties, navStages, navFinance};
        // Overview has no target node: a null target means scrolling to the top of the content.
        Node[] targets = {null, partiesSection, stagesSection, financialSection};
        for (int i = 0; i < tabs.length; i++) {
            final ToggleButton tab = tabs[i];
            Node target = targets[i];
            tab.setToggleGroup(navToggleGroup);
            // The target section is stored as user data so the selection listener and
            // updateActiveNav can find it from the toggle alone.
            tab.setUserData(target);
            tab.setOnAction(e -> {
                // Only the overview button needs an action handler: it re-selects itself and
                // scrolls to the top, while the other buttons scroll through the selection
                // listener below.
                if (target == null) {
                    navToggleGroup.selectToggle(tab);
                    scrollToNode(null);
                }
            });
        }
        navToggleGroup.selectToggle(navOverview);
        // يُخفي أزرار التنقل التي أقسامها مخفية.
        navParties.visibleProperty().bind(partiesSection.visibleProperty());
        navParties.managedProperty().bind(partiesSection.visibleProperty());
        navFinance.visibleProperty().bind(financialSection.visibleProperty());
        navFinance.managedProperty().bind(financialSection.visibleProperty());
        // A cleared selection or a toggle without user data both scroll to the top.
        navToggleGroup.selectedToggleProperty().addListener((obs, oldValue, selected) ->
                scrollToNode(selected == null || selected.getUserData() == null
                        ? null : (Node) selected.getUserData()));
        // Every scroll change, from the user or from an animation, recomputes the active button.
        mainScrollPane.vvalueProperty().addListener((obs, oldValue, value) -> updateActiveNav());
    }

    /**
     * يحول موضع القسم إلى قيمة شريط التمرير ضمن الحدود ويمرّر إليها بحركة.
     */
    private void scrollToNode(Node target) {
        // Unmanaged sections take no layout space, so their bounds would give a meaningless
        // position.
        if (target != null && !target.isManaged()) return; // قسم مخفي: لا تمرير
        // Forces a layout pass so the heights and bounds read below are current, not left over
        // from before content changed.
        mainScrollPane.layout();
        // This is how far the content can scroll: content height minus the viewport height.
        double extra = contentWrapper.getBoundsInLocal().getHeight()
                - mainScrollPane.getViewportBounds().getHeight();
        // The section top is mapped into contentWrapper coordinates, lifted 12 px, and divided by
        // the scroll range, then clamped to [0,1]; for example content 3000, viewport 800 and a
        // top of 1112 give (1100)/2200 = 0.5. If the content fits, the target is 0.
        double targetV = target == null || extra <= 0 ? 0
                : Math.max(0, Math.min(1, (contentWrapper.sceneToLocal(target.localToScene(target.getBoundsInLocal())).getMinY() - 12) / extra));
        if (animationTimeline != null) {
            animationTimeline.stop();
        }
        // Set before playing, so the vvalue listener ignores intermediate frames until onFinished
        // clears the flag.
        refreshing = true;
        // easeBoth: تسارع لطيف من السكون + تباطؤ لطيف عند الوصول
        animationTimeline = new Timeline(new KeyFrame(Duration.millis(260),
                new KeyValue(mainScrollPane.vvalueProperty(), targetV, Interpolator.EASE_BOTH)));
        animationTimeline.setOnFinished(e -> refreshing = false);
        animationTimeline.play();
    }

    /**
     * يحدّد زر التنقل النشط حسب القسم الظاهر في منطقة العرض.
     */
    private void updateActiveNav() {
        if (refreshing || contentWrapper.getScene() == null) return;
        double line = -mainScrollPane.getViewportBounds().getMinY()
                + mainScrollPane.getViewportBounds().getHeight() * 0.3;
        ToggleButton active = navOverview;
        // Buttons are checked in page order, so the last section whose top has passed the line
        // wins.
        for (ToggleButton button : new ToggleButton[]{navParties, navStages, navFinance}) {
            Node section = (Node) button.getUserData();
            if (section == null || !section.isManaged()) continue;
            double top = contentWrapper.sceneToLocal(section.localToScene(section.getBoundsInLocal())).getMinY();
            if (top <= line) active = button;
        }
        // At the very bottom the last section may never reach the line, so Finance is forced while
        // that section is shown.
        if (mainScrollPane.getVvalue() >= 0.999 && financialSection.isManaged()) active = navFinance;
        // Selecting only on change avoids re-firing the selection listener on every scroll tick.
        if (navToggleGroup.getSelectedToggle() != active) navToggleGroup.selectToggle(active);
    }

    /**
     * يطبع المحتوى مصغّراً ليلائم عرض الصفحة.
     */
    private void handlePrint() {
        if (contentContainer == null || contentContainer.getScene() == null) return;
        PrinterJob printer = PrinterJob.createPrinterJob();
        // createPrinterJob returns null when no printer is available, so printing silently does
        // nothing.
        if (printer == null) return;
        if (!printer.showPrintDialog(contentContainer.getScene().getWindow())) {
            printer.cancelJob();
            return;
        }
        double width = printer.getJobSettings().getPageLayout().getPrintableWidth();
        // The factor only shrinks, never enlarges: a printable width of 540 with content 1080 wide
        // gives 0.5, while narrower content stays at 1; max(1, …) prevents division by zero.
        Scale scale = new Scale(Math.min(1, width / Math.max(1, contentContainer.getBoundsInParent().getWidth())),
                Math.min(1, width / Math.max(1, contentContainer.getBoundsInParent().getWidth())));
        contentContainer.getTransforms().add(scale);
        try {
            // The job is ended only when the page printed; otherwise it is left as is.
            if (printer.printPage(contentContainer)) printer.endJob();
        } finally {
            // Removing the scale in finally restores the on-screen size even if printing throws.
            contentContainer.getTransforms().remove(scale);
        }
    }

    // =========================================================
    // شريط الحالة
    // =========================================================
    private void setStatus(String message, String type) {
        if (statusLabel != null) statusLabel.setText(message);
        if (statusDot != null) {
            // Both classes are cleared first, so at most one of busy or error is ever shown; any
            // other type leaves a neutral dot.
            statusDot.getStyleClass().removeAll("ld-busy", "ld-error");
            if ("busy".equals(type)) statusDot.getStyleClass().add("ld-busy");
            if ("error".equals(type)) statusDot.getStyleClass().add("ld-error");
        }
    }

    private void updateTimestamp() {
        if (timestampLabel != null) {
            // The formatter uses hh with a, so the time is 12-hour with an AM/PM marker from the
            // default locale.
            timestampLabel.setText("آخر تحديث للبيانات: " + DateTimeFormatter.ofPattern("yyyy/MM/dd - hh:mm a").format(LocalDateTime.now()));
        }
    }

    /**
     * يُظهر مؤشر التحميل الكامل أو شريط التحديث ويحدّث الحالة.
     */
    private void setLoading(boolean loading, boolean fullReload) {
        // A full reload swaps the whole content for the loading indicator; a partial refresh
        // leaves the content visible and shows only the thin bar.
        if (fullReload && loadingContainer != null) {
            loadingContainer.setVisible(loading);
            loadingContainer.setManaged(loading);
            mainScrollPane.setVisible(!loading);
        }
        if (refreshBar != null)
            refreshBar.setVisible(loading && !fullReload);
        // Turning loading off leaves the status text untouched, so callers must set the final
        // status themselves.
        if (loading)
            setStatus(fullReload ? "جاري تحميل ملف القضية..." : "جاري تحديث البيانات...", "busy");
    }

    private VBox createCard() {
        VBox card = new VBox(14);
        // Cards are laid out right-to-left independently of the parent's orientation.
        card.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        card.setMaxWidth(Double.MAX_VALUE);
        card.getStyleClass().add("ld-card");
        return card;
    }

    /**
     * صف فارغ (أيقونة + نص) عند غياب محتوى القسم.
     */
    private HBox createEmptyBox(String message, String icon) {
        // تأجيل: يُسجِّل النص فقط ويُرجِع عقدة مخفية بلا ارتفاع.
        if (deferredEmptyLabels != null) {
            deferredEmptyLabels.add(message);
            HBox placeholder = new HBox();
            placeholder.setVisible(false);
            // Unmanaged as well as invisible, so the placeholder adds no height or spacing to its
            // parent.
            placeholder.setManaged(false);
            return placeholder;
        }
        HBox empty = new HBox(10);
        empty.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        empty.setMaxWidth(Double.MAX_VALUE);
        empty.getStyleClass().add("ld-empty");
        Label glyph = new Label(icon);
        glyph.getStyleClass().add("ld-empty-icon");
        Label text = new Label(message);
        text.getStyleClass().add("ld-empty-text");
        text.setWrapText(true);
        empty.getChildren().addAll(glyph, text);
        return empty;
    }

    /**
     * يعرض ما لم يُسجَّل بعد في هذه الدرجة كشارات.
     */
    private Node createMissingList(List<String> labels) {
        FlowPane row = new FlowPane(8, 8);
        row.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("ld-empty");
        Label lead = new Label("لم يُسجَّل بعد في هذه الدرجة:");
        lead.getStyleClass().add("ld-empty-text");
        row.getChildren().add(lead);
        for (String label : labels) {
            // Strips a leading negation prefix and the listed qualifier words, leaving the bare
            // noun that appears on each badge; an input without those words passes through
            // trimmed.
            String entity = label.replaceFirst("^لا (توجد|يوجد) ", "")
                    .replaceAll(" (مسجلة|مسجلون|مسجل|مرتبطة|مرتبطون|مرتبط|بعد)", "").trim();
            Label tag = new Label(entity);
            tag.getStyleClass().add("ld-badge");
            row.getChildren().add(tag);
        }
        return row;
    }

    private HBox createEmptyRow(String message, String icon) {
        // Uses -1 as the third argument to createSectionHeader, which takes the message as its
        // first argument and the icon as its second.
        return createSectionHeader(message, icon, -1);
    }

}
