package com.example.demo;

import com.example.demo.dao.CachingProxyHandler;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.Attachment;
import com.example.demo.model.CalendarEvent;
import com.example.demo.model.CaseStage;
import com.example.demo.model.CaseStatus;
import com.example.demo.model.Expert;
import com.example.demo.model.Fee;
import com.example.demo.model.Installment;
import com.example.demo.model.CollectionReceipt;
import com.example.demo.model.ExecutionPayment;
import com.example.demo.model.Judgment;
import com.example.demo.model.JudicialSession;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.LawsuitAlert;
import com.example.demo.model.LawsuitLifecycleStatus;
import com.example.demo.model.LegalCase;
import com.example.demo.model.ExecutionProcedure;
import com.example.demo.model.Litigant;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.model.PaymentInstallment;
import com.example.demo.model.PaymentPlan;
import com.example.demo.model.PoliceReport;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.model.ProsecutionInvestigation;
import com.example.demo.model.Receivable;
import com.example.demo.model.SeizedProperty;
import com.example.demo.model.ExecutionObjection;
import com.example.demo.service.AuditLogService;
import com.example.demo.service.CaseEventBuilder;
import com.example.demo.service.DeadlineAlertService;
import com.example.demo.service.ExecutionStageService;
import com.example.demo.service.InstallmentCalculator;
import com.example.demo.service.LawsuitService;
import com.example.demo.service.PermissionGuard;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.StageLayout;
import com.example.demo.utilities.Toast;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.geometry.Side;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.transform.Scale;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Covers the unchecked casts of the wildcard party list to List of Client or List of Litigant in
 * buildPartyGroup.
 * <p>
 * Controller for displaying lawsuit details.
 * <p>
 * buildSnapshot and its helpers run inside the BackgroundTask. Apart from clearing the daoFactory
 * cache, they write only to the DetailsState they build; controller fields change only in the task
 * callbacks and in applySnapshot.
 * <p>
 * Controller for displaying detailed information about a single lawsuit.
 * Styling uses "ld-" prefixed style classes.
 * <p>
 * Controller for the lawsuit details screen.
 * <p>
 * متحكم شاشة تفاصيل القضية.
 * <p>
 * Read-only details screen for a single Lawsuit (القضية).
 * <p>
 * وحدة التحكم لعرض التفاصيل الكاملة لدعوى.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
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

    /**
     * Injected from FXML; its scene's window serves as the owner for child dialogs and is the
     * window closed after a delete when no back callback is set.
     */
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
    /**
     * renderAlerts inserts its banner at the position right after this node. If the node is not a
     * child of contentContainer, indexOf returns -1 and the banner goes first.
     */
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
    private final CachingProxyHandler daoFactory = CachingProxyHandler.create(new DatabaseFacade());
    /**
     * Calls made through lawsuitDao go through the caching handler that wraps the DatabaseFacade,
     * while recordObjectionRuling passes daoFactory.getTarget(), the wrapped facade itself, to
     * InstallmentCalculator.
     */
    private final DataAccess lawsuitDao = daoFactory.getProxy();
    /**
     * Current lawsuit, or null before one is loaded; getCurrentLawsuit exposes the same reference.
     */
    private Lawsuit lawsuit;
    /**
     * Optional; when it is null, the back action closes the window that holds rootPane instead.
     */
    private Runnable backCallback;
    /** يُستدعى عند الضغط على «تعديل» بدلاً من فتح نافذة النموذج. */
    private Runnable onEditCallback;
    /**
     * Boxed Integer, so null can mean that no pending value has been set.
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
     * Groups the per-view values around one lawsuit; the lawsuit reference is final, so showing a
     * different lawsuit takes a new state object, while statusText starts at a default label until
     * it is set.
     */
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
        double extraAmount;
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
     * Becomes true only after a successful apply and is never reset here. A failed first load
     * therefore still resets position on the next attempt.
     */
    private boolean detailsLoaded = false;
    /**
     * Both maps are keyed by the same Tab objects: one holds a Supplier that can build a node, the
     * other holds nodes already placed for a tab.
     */
    private final Map<Tab, Supplier<Node>> stageBuilders = new HashMap<>();
    private final Map<Tab, Node> stageContents = new HashMap<>();
    /**
     * While this stays false, onTabChanged forwards every newly selected tab to showTab; once it
     * is true, tab switches no longer trigger showTab.
     */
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
    /**
     * The one non-blocking form dialog: showFormDialog replaces it and closes any copy still
     * showing. The judgment editor uses its own Stage instead.
     */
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
        // Each new scene gets the F5 (reload) and Shortcut+P (print) accelerators.
        rootPane.sceneProperty().addListener(this::onSceneChanged);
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
            showErrorAndWait("خطأ", "لا يمكن فتح نموذج تعديل القضية: " + ex.getMessage());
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
        // A cleared selection restores the previous toggle; a toggle without user data scrolls to the top.
        navToggleGroup.selectedToggleProperty().addListener((obs, oldValue, selected) -> {
            if (selected == null) { onNavToggleChanged(obs, oldValue, selected); return; }
            scrollToNode(selected.getUserData() == null ? null : (Node) selected.getUserData());
        });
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

    /*
     * Builds a lawsuit's details view in JavaFX, right-to-left throughout. populateCaseInfo fills
     * caseInfoSection with a tile grid of case fields, an optional full-width subject tile and an
     * optional power-of-attorney box. populateParties fills partiesSection with client cards in one
     * panel and litigant and opposing-counsel cards in another. Every grid is made by createGridPane,
     * whose listeners rerun layoutGridColumns whenever the grid's width or child list changes. Role
     * lookups on the party cards read the lawsuit field rather than the argument, so that field should
     * be set before populateParties runs.
     */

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
                String clientAppealStatus = lawsuit != null ? lawsuit.getClientRolePart2(client.getId()) : null;
                String clientCassationStatus = lawsuit != null ? lawsuit.getClientRolePart4(client.getId()) : null;
                VBox clientBox = buildClientCard(client, clientRole);
                addAppealAndCassationLabels(clientBox, clientRole, clientAppealStatus, clientCassationStatus);
                cardsBox.getChildren().add(clientBox);
            }
        } else {
            for (Litigant lit : (java.util.List<Litigant>) parties) {
                String litigantRole = lawsuit != null ? lawsuit.getLitigantRole(lit.getId()) : "غير محدد";
                String litigantAppealStatus = lawsuit != null ? lawsuit.getLitigantRolePart2(lit.getId()) : null;
                String litigantCassationStatus = lawsuit != null ? lawsuit.getLitigantRolePart4(lit.getId()) : null;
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

        Label nameLabel = new Label(client.getName());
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
        if (hasText(client.getIdIssuingAuthority())) rows.add(new DetailRow("جهة الإصدار", client.getIdIssuingAuthority(), null));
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

    /*
     * Builds the right-to-left JavaFX detail views for a legal case: a power-of-attorney box, a card
     * of judicial sessions and a card of prosecution investigations, each assembled from labelled
     * field boxes placed in grids or vertical stacks. Blank values are dropped before layout, so grids
     * and stacks never show empty fields. Sessions are copied, sorted newest first and numbered by
     * chronological position through an identity map; only the first eight are rendered up front, and
     * the rest are handed to the show-more handler together with the same list, map and card. Date and
     * locale formatting are shared through two static constants.
     */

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
        Region mark = new Region();
        mark.getStyleClass().add("ld-section-mark");
        // An inline style overrides the section-mark colour for this header only.
        mark.setStyle("-fx-background-color: -ld-gold;");
        Label hl = new Label("التوكيل");
        hl.getStyleClass().add("ld-field-label");
        hl.setStyle("-fx-font-size: 13.5px; -fx-text-fill: -ld-ink-2;");
        head.getChildren().addAll(mark, hl);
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
            showMore.setOnAction(ev -> loadMoreSessions(visibleCount, sortedSessions, sessionList, sessionNumbers, card, showMore, ev));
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
        appendField(leftCol, "رقم المحضر", inv.getPoliceReportNumber());
        appendField(leftCol, "الرقم المحلي", inv.getInvestigationNumber());
        appendField(leftCol, "الرقم الكلي", inv.getProsecutionCentralNumber());
        appendField(leftCol, "وكيل النيابة", inv.getProsecutorName());
        appendField(leftCol, "مكتب النيابة", inv.getProsecutionOffice());
        grid.add(leftCol, 0, 0);

        VBox rightCol = new VBox(8);
        rightCol.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        rightCol.setMaxWidth(Double.MAX_VALUE);
        if (hasText(inv.getCharges()))
            rightCol.getChildren().add(createFieldBox("الاتهامات", inv.getCharges(), "⚠️", "#ffcdd2"));
        if (hasText(inv.getDefendantStatement()))
            rightCol.getChildren().add(createFieldBox("أقوال المتهم", inv.getDefendantStatement(), "🗣️", "#f8bbd0"));
        if (hasText(inv.getVictimStatement()))
            rightCol.getChildren().add(createFieldBox("أقوال المجني عليه", inv.getVictimStatement(), "💬", "#c5cae9"));
        grid.add(rightCol, 1, 0);

        ctr.getChildren().add(grid);

        if (hasText(inv.getWitnesses()) || hasText(inv.getEvidence())) {
            GridPane secondBox = createDefaultGrid(2);
            // Evidence takes column 1 only if witnesses filled column 0; with no witnesses it
            // moves to column 0, so the row never starts with a gap.
            int col = 0;
            if (hasText(inv.getWitnesses()))
                secondBox.add(createFieldBox("الشهود", inv.getWitnesses(), "👥", "#dcedc8"), col++, 0);
            if (hasText(inv.getEvidence()))
                secondBox.add(createFieldBox("الأدلة", inv.getEvidence(), "📎", "#fff9c4"), col, 0);
            ctr.getChildren().add(secondBox);
        }

        if (hasText(inv.getInvestigationResult()))
            ctr.getChildren().add(createFieldBox("نتيجة التحقيق", inv.getInvestigationResult(), "✅", "#c8e6c9"));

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

    /*
     * Builds right-to-left JavaFX panels for one execution stage of a lawsuit. The first part is a
     * summary card with the stage's fields and its payment and procedure counts. The second is a
     * payments panel with the claimed, collected and remaining figures, a progress bar, a short
     * preview of recent payments with receipt links, and action buttons. fillExecutionDetails is the
     * entry point: it appends the card and then the panel built by buildExecutionPanel to the given
     * box. Every stage query goes through lawsuitDao, and each failure is logged so the affected part
     * shrinks or disappears instead of aborting the render.
     */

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
            List<ExecutionPayment> payments = this.lawsuitDao.getExecutionPaymentsByStageId(stage.getId());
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
        // Client role and opponent role are joined with " / ", with a dash standing in for
        // either one that is null.
        fields.add(new DetailRow("صفة الموكل / الخصم", (stage.getClientRole() != null ? stage.getClientRole() : "-")
                + " / "
                + (stage.getOpponentRole() != null ? stage.getOpponentRole() : "-"), null));
        GridPane grid = createDefaultGrid(2);
        // Lays the rows out two per line, starting at grid row 0.
        addFieldGrid(grid, fields, 2, 0);
        section.getChildren().add(grid);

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
        CaseStatus status = stage.getState() != null ? stage.getState() : CaseStatus.UNDER_STUDY;

        HBox header = createEmptyRow("مدفوعات درجة التنفيذ", "💵");
        Region gap = new Region();
        HBox.setHgrow(gap, Priority.ALWAYS);
        header.getChildren().add(gap);
        // Starts with the info style; only OPEN, CLOSED and SUSPENDED override it, so every other
        // state keeps the info look.
        String badgeStyle = "-status-info-bg";
        if (status == CaseStatus.OPEN) {
            badgeStyle = "-status-success-strong";
        }
        else if (status == CaseStatus.CLOSED) {
            badgeStyle = "-text-muted";
        }
        else if (status == CaseStatus.SUSPENDED) {
            badgeStyle = "-status-warning-strong";
        }
        header.getChildren().add(createBadge(status.getDisplayName(), badgeStyle));
        section.getChildren().add(header);

        // Tests the raw state rather than status; the result is the same, since a null state is
        // not CLOSED either way.
        if (stage.getState() == CaseStatus.CLOSED) {
            List<DetailRow> settlementFields = new ArrayList<>();
            if (stage.getExecClosedDate() != null) {
                settlementFields.add(new DetailRow("تاريخ الإقفال", stage.getExecClosedDate().format(dateFormatter), null));
            }
            // The close reason is always added, even when null, while the closed date row
            // appears only if a date is set.
            settlementFields.add(new DetailRow("سبب الإقفال/التسوية", stage.getExecCloseReason(), null));
            GridPane grid = createDefaultGrid(2);
            addFieldGrid(grid, settlementFields, 2, 0);
            section.getChildren().add(grid);
        }

        double claim = stage.getExecClaimedAmount();
        // Remaining is clamped at zero and the ratio capped at 1. A claim of 1000 with 250
        // collected gives 750 and 0.25, shown as "25.0%". A zero claim yields a ratio of 0 without
        // dividing.
        double remaining = Math.max(0.0, claim - collected);
        double ratio = claim > 0.0 ? Math.min(1.0, collected / claim) : 0.0;

        String currency = SettingsStore.getCurrency();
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
            List<ExecutionPayment> previewPayments = this.lawsuitDao.getExecutionPaymentsByStageId(stage.getId());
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
                for (ExecutionPayment installment : previewPayments) {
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
                        List<Attachment> receipts = this.lawsuitDao
                                .getAttachmentsByEntity("EXECUTION_PAYMENT", installment.getId());
                        if (receipts != null && !receipts.isEmpty()) {
                            Attachment first = receipts.get(0);
                            HBox receiptLine = new HBox(4.0);
                            receiptLine.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                            receiptLine.setAlignment(Pos.CENTER_RIGHT);

                            Hyperlink link = new Hyperlink(first.getFileName());
                            link.setOnAction(event -> onOpenDocumentAttachment(first, event));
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
        boolean locked = status == CaseStatus.CLOSED;

        javafx.scene.layout.FlowPane actions = new FlowPane();
        actions.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        actions.setHgap(10.0);
        actions.setVgap(10.0);
        actions.setAlignment(Pos.CENTER_RIGHT);

        Button payButton = createSoftButton("تسجيل دفعة", "💵", "-status-success-strong");
        payButton.setDisable(locked);
        payButton.setOnAction(event -> onRecordPayment(stage, event));

        Button logButton = createSoftButton("سجل الدفعات", "📋", "-secondary-color");
        logButton.setOnAction(event -> onShowExecutionPayments(stage, event));

        // The label switches to a closed caption when locked, alongside the disabled state.
        Button closeButton = createSoftButton(locked ? "مغلق" : "إقفال / تسوية", "🔒",
                "-status-warning-strong");
        closeButton.setDisable(locked);
        closeButton.setOnAction(event -> onCloseExecutionFile(stage, event));

        Button editButton = createSoftButton("تعديل المطلوب", "✏️", "-secondary-color");
        editButton.setDisable(locked);
        editButton.setOnAction(event -> onEditRequiredAmount(stage, event));

        actions.getChildren().addAll(payButton, logButton, editButton, closeButton);
        section.getChildren().add(actions);
        return section;
    }

    /*
     * Builds the execution block for one litigation stage of a lawsuit details screen and handles the
     * actions launched from it. buildStageBox reads a stage summary, objections, seizures with their
     * auctions and repayment plans through lawsuitDao, then wires each row's button to a handler. The
     * save and record handlers open a dialog, write the result through the DAO, show a toast on
     * financialSection and call reloadDetails, so the view is rebuilt from stored data after each
     * change. The lawsuit field is state shared by all handlers: reloads do nothing until it has been
     * set.
     */

    /** يبني كتلة التنفيذ (الإشكالات والحجوزات وخطط السداد) لدرجة التقاضي المحددة. */
    private VBox buildStageBox(LegalCase stage) {
        VBox box = new VBox(8);
        box.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        box.setMaxWidth(Double.MAX_VALUE);
        box.getStyleClass().add("ld-attachments");
        Label title = new Label("الإشكالات والحجوزات والأقساط");
        title.getStyleClass().add("ld-session-title");
        box.getChildren().add(title);
        // One try covers the summary and every list below it, so a failure stops further rows from
        // being added. The add buttons after the catch are still appended.
        try {
            InstallmentCalculator.StageSummary sum = InstallmentCalculator.summarizeStage(lawsuitDao, stage.getId());
            // Amounts use Locale.US with "%,.2f", giving comma thousands separators and two
            // decimals whatever the default locale, e.g. 12345.6 becomes "12,345.60".
            Label kpis = new Label("إشكالات: " + sum.getObjectionCount()
                    + "  •  حجوزات: " + sum.getSeizureCount() + " (مزادات: " + sum.getAuctionCount() + ")"
                    + "  •  خطط سداد جارية: " + sum.getActivePlanCount()
                    + "  •  أقساط مسددة: " + String.format(java.util.Locale.US, "%,.2f", sum.getInstallmentsPaid())
                    + " من " + String.format(java.util.Locale.US, "%,.2f", sum.getInstallmentsTotal()));
            kpis.getStyleClass().add("ld-session-meta");
            kpis.setWrapText(true);
            box.getChildren().add(kpis);
            // The overdue badge is added only when at least one installment is late, so a count of
            // zero adds no label.
            if (sum.getOverdueInstallmentCount() > 0) {
                Label late = new Label("أقساط متأخرة: " + sum.getOverdueInstallmentCount() + " — تابع التحصيل.");
                late.getStyleClass().addAll("ld-badge", "ld-tone-bad");
                late.setWrapText(true);
                box.getChildren().add(late);
            }
            java.util.List<ExecutionObjection> objections = lawsuitDao.getObjectionsByStageId(stage.getId());
            // عرض أول إشكالين فقط.
            int oc = 0;
            for (ExecutionObjection o : objections) {
                if (oc++ >= 2) break;
                HBox row = createBulletRow("إشكال: " + o.getObjectionType()
                        + " — " + (o.getStatus() != null ? o.getStatus() : "جارٍ")
                        + (o.isStayGranted() ? " (وقف ممنوح)" : "")
                        + (o.getSessionDate() != null ? " — الجلسة: " + o.getSessionDate().format(dateFormatter) : ""));
                Button rule = createSoftButton("تسجيل الحكم", "⚖️", "-secondary-color");
                // The lambda captures both the stage and this objection, so each row's button acts
                // on its own objection.
                rule.setOnAction(e -> onRecordObjectionRuling(stage, o, e));
                row.getChildren().add(rule);
                box.getChildren().add(row);
            }
            java.util.List<SeizedProperty> seizures = lawsuitDao.getSeizuresByStageId(stage.getId());
            int sc = 0;
            for (SeizedProperty s : seizures) {
                // Applies the same two-row cap to seizures as the objection loop above.
                if (sc++ >= 2) break;
                // A null property type falls back to a default label, and the valuation is shown
                // only when estimatedValue is above zero, so zero or negative values are hidden.
                HBox row = createBulletRow("حجز [" + (s.getPropertyType() != null ? s.getPropertyType() : "منقول")
                        + "]: " + s.getDescription()
                        + (s.getEstimatedValue() > 0 ? " — التقييم: " + String.format(java.util.Locale.US, "%,.2f", s.getEstimatedValue()) : ""));
                Button addAuction = createSoftButton("مزاد جديد", "🔨", "-secondary-color");
                addAuction.setOnAction(e -> onSaveAuction(s, e));
                row.getChildren().add(addAuction);
                box.getChildren().add(row);
                // A separate try means a failure loading one seizure's auctions is only logged,
                // and the loop goes on to the next seizure instead of dropping the rest of the
                // box.
                try {
                    for (PaymentInstallment a : lawsuitDao.getAuctionsBySeizureId(s.getId())) {
                        HBox aRow = createBulletRow("مزاد: "
                                + (a.getAuctionDate() != null ? a.getAuctionDate().format(dateFormatter) : "-")
                                + " — " + (a.getStatus() != null ? a.getStatus() : "مجدول")
                                + ("راسٍ".equals(a.getStatus()) ? " على " + a.getWinner() + " بـ " + String.format(java.util.Locale.US, "%,.2f", a.getFinalPrice()) : ""));
                        Button result = createSoftButton("النتيجة", "📝", "-secondary-color");
                        result.setOnAction(e -> onRecordAuctionResult(a, e));
                        aRow.getChildren().add(result);
                        box.getChildren().add(aRow);
                    }
                } catch (Exception ex) {
                    logger.warn("تعذر تحميل مزادات الحجز {}", s.getId(), ex);
                }
            }
            // Unlike objections and seizures, every plan of the stage is listed with no cap.
            java.util.List<PaymentPlan> plans = lawsuitDao.getRepaymentPlansByStageId(stage.getId());
            for (PaymentPlan plan : plans) {
                HBox row = createBulletRow("خطة سداد: " + String.format(java.util.Locale.US, "%,.2f", plan.getTotalAmount())
                        + " على " + plan.getInstallmentCount() + " قسط"
                        + " — مسدد " + String.format(java.util.Locale.US, "%,.2f", plan.getTotalPaid())
                        + " — متأخر " + plan.countOverdueInstallments()
                        + " (" + (plan.getStatus() != null ? plan.getStatus() : "جارية") + ")");
                // The pay button appears only when the plan still has an unpaid installment, and
                // it always targets the first one in list order.
                Installment due = findUnpaidInstallment(plan);
                if (due != null) {
                    Button pay = createSoftButton("تسديد قسط", "💵", "-status-success-strong");
                    pay.setOnAction(e -> onPayInstallment(due, e));
                    row.getChildren().add(pay);
                }
                box.getChildren().add(row);
            }
        } catch (Exception e) {
            logger.warn("تعذر تحميل تفاصيل التنفيذ للدرجة {}", stage.getId(), e);
        }
        // أزرار الإضافة — معطلة عندما تكون الدرجة مغلقة.
        javafx.scene.layout.FlowPane row = new javafx.scene.layout.FlowPane();
        row.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        row.setHgap(10);
        row.setVgap(10);
        // All three add buttons are disabled only for CaseStatus.CLOSED; every other state leaves
        // them enabled.
        boolean caseClosed = stage.getState() == CaseStatus.CLOSED;
        Button objection = createSoftButton("إشكال جديد", "🧾", "-status-warning-strong");
        objection.setDisable(caseClosed);
        objection.setOnAction(e -> onSaveObjection(stage, e));
        Button seizure = createSoftButton("حجز جديد", "🔒", "-secondary-color");
        seizure.setDisable(caseClosed);
        seizure.setOnAction(e -> onSaveSeizure(stage, e));
        Button plan = createSoftButton("خطة سداد", "📅", "-status-success-strong");
        plan.setDisable(caseClosed);
        plan.setOnAction(e -> onSaveRepaymentPlan(stage, e));
        row.getChildren().addAll(objection, seizure, plan);
        box.getChildren().add(row);
        return box;
    }

    /** يبني صف "نقطة + نص" باتجاه من اليمين إلى اليسار. */
    private HBox createBulletRow(String text) {
        HBox row = new HBox(8);
        row.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        row.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
        Label bullet = new Label("• " + text);
        bullet.getStyleClass().add("ld-session-meta");
        bullet.setWrapText(true);
        bullet.setMaxWidth(Double.MAX_VALUE);
        // Letting the label grow to fill the row lets its text wrap and keeps buttons added later
        // at the row's end.
        javafx.scene.layout.HBox.setHgrow(bullet, javafx.scene.layout.Priority.ALWAYS);
        row.getChildren().add(bullet);
        return row;
    }

    /** يُعيد أول قسط غير مسدد بالكامل في الخطة، أو {@code null} إن اكتملت كلها. */
    private Installment findUnpaidInstallment(PaymentPlan plan) {
        // A null installment list is treated like a fully paid plan: null is returned and no pay
        // button is shown.
        if (plan.getInstallments() == null) return null;
        for (Installment ins : plan.getInstallments()) {
            // An installment counts as unpaid only if its status is not the paid literal and
            // paidAmount is more than 0.01 below amount. For amount 100, paid 99.995 counts as
            // paid, while paid 99.98 is still unpaid.
            if (!"مسدد".equals(ins.getStatus())
                    && ins.getPaidAmount() < ins.getAmount() - 0.01) {
                return ins;
            }
        }
        return null;
    }

    /** يعيد تحميل تفاصيل الدعوى الحالية إن وُجدت. */
    private void reloadDetails() {
        // Reloads by id from the current lawsuit, so the whole details view is rebuilt and not
        // only this block.
        if (lawsuit != null) {
            loadLawsuitDetails(lawsuit.getId());
        }
    }

    // --- معالجات التنفيذ: تعيد تحميل التفاصيل بعد النجاح. ---

    private void saveObjection(LegalCase stage) {
        // An empty Optional means the dialog was cancelled and nothing is saved.
        DialogFactory.showNewViolationDialog().ifPresent(o -> {
            try {
                // The stage id is set before the insert so the new objection is linked to this
                // stage.
                o.setStageId(stage.getId());
                lawsuitDao.addExecutionObjection(o);
                // The toast is anchored on the FXML-injected financialSection, so these handlers
                // rely on the view having been loaded.
                Toast.showSuccess(financialSection, "تم حفظ الإشكال");
                reloadDetails();
            } catch (Exception e) {
                logger.error("فشل حفظ الإشكال", e);
                Dialogs.showExceptionDialog("خطأ أثناء حفظ الإشكال", e);
            }
        });
    }

    private void recordObjectionRuling(LegalCase stage, ExecutionObjection objection) {
        // The dialog edits the objection in place and returns false on cancel. The ruling, stay
        // flag and status passed on are then read back from that same object.
        if (!DialogFactory.editViolationVerdict(objection)) return;
        try {
            InstallmentCalculator.applyObjectionRuling(daoFactory.getTarget(), stage.getId(),
                    objection.getId(), objection.getRuling(), objection.isStayGranted(), objection.getStatus());
            Toast.showSuccess(financialSection, "تم تسجيل حكم الإشكال");
            reloadDetails();
        } catch (Exception e) {
            logger.error("فشل تسجيل حكم الإشكال", e);
            Dialogs.showExceptionDialog("خطأ أثناء تسجيل حكم الإشكال", e);
        }
    }

    private void saveSeizure(LegalCase stage) {
        DialogFactory.showNewReservationDialog().ifPresent(s -> {
            try {
                s.setStageId(stage.getId());
                lawsuitDao.addSeizure(s);
                Toast.showSuccess(financialSection, "تم حفظ الحجز");
                reloadDetails();
            } catch (Exception e) {
                logger.error("فشل حفظ الحجز", e);
                Dialogs.showExceptionDialog("خطأ أثناء حفظ الحجز", e);
            }
        });
    }

    private void saveAuction(SeizedProperty seizure) {
        // The dialog builds the auction from the chosen seizure; the returned auction is saved as
        // it is.
        DialogFactory.showAuctionSessionDialog(seizure).ifPresent(a -> {
            try {
                lawsuitDao.addAuction(a);
                Toast.showSuccess(financialSection, "تم حفظ المزاد");
                reloadDetails();
            } catch (Exception e) {
                logger.error("فشل حفظ المزاد", e);
                Dialogs.showExceptionDialog("خطأ أثناء حفظ المزاد", e);
            }
        });
    }

    private void recordAuctionResult(PaymentInstallment auction) {
        // The dialog writes status, winner and final price into the auction object, and those updated
        // values are what get persisted.
        if (!DialogFactory.showAuctionResultDialog(auction)) return;
        try {
            lawsuitDao.updateAuctionResult(auction.getId(), auction.getStatus(),
                    auction.getWinner(), auction.getFinalPrice());
            Toast.showSuccess(financialSection, "تم تسجيل نتيجة المزاد");
            reloadDetails();
        } catch (Exception e) {
            logger.error("فشل تسجيل نتيجة المزاد", e);
            Dialogs.showExceptionDialog("خطأ أثناء تسجيل نتيجة المزاد", e);
        }
    }

    private void saveRepaymentPlan(LegalCase stage) {
        double collected = collectedAmount(stage);
        // The amount offered to the dialog is never negative. For example, claimed 10000 with
        // 12000 collected gives 0, not -2000.
        double remaining = Math.max(0, stage.getExecClaimedAmount() - collected);
        DialogFactory.showInstallmentPlanDialog(remaining).ifPresent(plan -> {
            try {
                plan.setStageId(stage.getId());
                lawsuitDao.createRepaymentPlan(plan);
                Toast.showSuccess(financialSection, "تم حفظ خطة السداد (" + plan.getInstallmentCount() + " أقساط)");
                reloadDetails();
            } catch (Exception e) {
                logger.error("فشل حفظ خطة السداد", e);
                Dialogs.showExceptionDialog("خطأ أثناء حفظ خطة السداد", e);
            }
        });
    }

    private void payInstallment(Installment installment) {
        // A null amount means the dialog was cancelled. The payment date is always today's date.
        Double amount = DialogFactory.showInstallmentPaymentDialog(installment);
        if (amount == null) return;
        try {
            lawsuitDao.recordInstallmentPayment(installment.getId(), amount, LocalDate.now());
            Toast.showSuccess(financialSection, "تم تسديد القسط");
            reloadDetails();
        } catch (Exception e) {
            logger.error("فشل تسديد القسط", e);
            Dialogs.showExceptionDialog("خطأ أثناء تسديد القسط", e);
        }
    }

    private void editRequiredAmount(LegalCase stage) {
        javafx.scene.control.TextInputDialog dialog =
                new javafx.scene.control.TextInputDialog(String.valueOf(stage.getExecClaimedAmount()));
        dialog.setTitle("المبلغ المطلوب في التنفيذ");
        dialog.setHeaderText("تعديل إجمالي المبلغ المطلوب تحصيله");
        dialog.setContentText("المبلغ المطلوب:");
        dialog.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        java.util.Optional<String> result = dialog.showAndWait();
        // Cancelling yields an empty Optional and leaves the stage unchanged.
        if (result.isEmpty()) return;
        try {
            // Input is trimmed before parsing, and text that is not a number ends in the
            // NumberFormatException branch. Zero passes the check, and only negative values are
            // rejected.
            double requested = Double.parseDouble(result.get().trim());
            if (requested < 0) {
                showErrorAndWait("قيمة غير مقبولة", "المبلغ لا يمكن أن يكون سالباً.");
                return;
            }
            // The new amount is set on the stage object first, and updateLitigationStage then
            // persists that same object.
            stage.setExecClaimedAmount(requested);
            lawsuitDao.updateLitigationStage(stage);
            showSuccessNotice("تم", "حُدث المبلغ المطلوب.");
            reloadLawsuit();
        } catch (NumberFormatException e) {
            showErrorAndWait("قيمة غير صحيحة", "أدخل رقماً صحيحاً.");
        } catch (java.sql.SQLException e) {
            logger.error("تحديث المطلوب", e);
            showErrorAndWait("خطأ", "فشل الحفظ: " + e.getMessage());
        }
    }

    private void openAttachment(String filePath) {
        try {
            java.io.File file = new java.io.File(filePath);
            // A path with no file on disk is reported to the user and no open is attempted.
            if (!file.exists()) {
                showErrorAndWait("الملف غير موجود", "ملف المرفق غير موجود فيزيائياً.");
                return;
            }
            // When Desktop is not supported, the method returns without opening anything and
            // without a message.
            if (java.awt.Desktop.isDesktopSupported()) {
                // Failures from Desktop.open inside the task are only logged, so the user sees no
                // error dialog.
                BackgroundTask.ofRunnable(() -> {
                    try {
                        java.awt.Desktop.getDesktop().open(file);
                    } catch (Exception ex) {
                        logger.error("تعذر فتح المرفق", ex);
                    }
                }).run();
            }
        } catch (Exception e) {
            // Catches errors raised while checking the file or starting the task; these are logged
            // only.
            logger.error("تعذر فتح المرفق", e);
        }
    }

    /*
     * Builds the execution-stage part of a lawsuit details screen in JavaFX: recording, listing and
     * deleting execution payments, closing an execution file with a reason, switching the stage tab,
     * and rendering execution procedures as cards. Every database call goes through lawsuitDao, a
     * proxy made by CachingProxyHandler over one DatabaseFacade per controller, except closing, which
     * hands the unwrapped target to ExecutionStageService. Each action that changes data confirms with
     * the user first, then calls reloadLawsuit once it succeeds. Procedures are split by executionType, and
     * buildProcedureRow applies the same test again, so each row's layout matches the group it sits
     * in.
     */

    /* ═══════════════════ EXECUTION UI INTERACTIONS ═══════════════════ */

    /** Opens the record-payment dialog for an execution case. */
    private void openRecordPaymentDialog(LegalCase execCase) {
        // Only IOException from loading the FXML is caught here; other exceptions from the
        // controller calls propagate to the caller.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/record-execution-payment-dialog.fxml"));
            Parent root = loader.load();
            RecordExecutionPaymentDialogController controller = loader.getController();
            double remaining = collectedAmount(execCase);
            // Passing reloadLawsuit as a callback lets the dialog trigger a refresh of this screen
            // after it saves.
            controller.setExecutionData(execCase, remaining, this::reloadLawsuit);
            // When rootPane is not yet in a scene, the owner falls back to null and the stage
            // opens without an owner window.
            javafx.stage.Window owner = (rootPane != null && rootPane.getScene() != null) ? rootPane.getScene().getWindow() : null;
            StageLayout.showStage(root, owner, "تسجيل دفعة - ملف " + caseLabel(execCase), 520, 640);
        } catch (IOException e) {
            logger.error("تعذر فتح نافذة الدفعة", e);
            showErrorAndWait("خطأ", "لا يمكن فتح نافذة تسجيل الدفعة: " + e.getMessage());
        }
    }

    /**
     * A blank or whitespace-only case number gives the prefix plus the id, e.g. id 42 yields
     * "تنفيذ-42"; otherwise number 15 with year 1445 yields "15/1445", and a null year leaves just
     * "15".
     */
    private String caseLabel(LegalCase c) {
        if (c.getCaseNumber() == null || c.getCaseNumber().trim().isEmpty()) return "تنفيذ-" + c.getId();
        return c.getCaseNumber() + (c.getCaseYear() != null ? "/" + c.getCaseYear() : "");
    }

    /**
     * Shows the recorded payments of an execution stage with their receipt
     * ("إيصال") and attachments, each with a “حذف الدفعة” action.
     */
    private void showExecutionPayments(LegalCase execCase) {
        try {
            // Payments are looked up by the execution case's own id, which serves as the stage id.
            List<ExecutionPayment> payments = lawsuitDao.getExecutionPaymentsByStageId(execCase.getId());
            // With no payments the user gets a notice and no dialog is built.
            if (payments == null || payments.isEmpty()) {
                showSuccess("سجل الدفعات", "لا توجد دفعات مسجلة لهذه الدرجة حتى الآن.");
                return;
            }
            VBox box = new VBox(10);
            box.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            box.setPadding(new Insets(10));
            // Remaining is clamped at zero, so claimed 1000 with 1200 collected shows 0.00 rather
            // than -200.00; Locale.US keeps the output as "1,234.50" whatever the default locale
            // is.
            double collected = collectedAmount(execCase);
            Label total = new Label("إجمالي المحصل: " + String.format(Locale.US, "%,.2f", collected)
                    + " | المتبقي: " + String.format(Locale.US, "%,.2f", Math.max(0, execCase.getExecClaimedAmount() - collected)));
            total.setFont(Font.font("Segoe UI", FontWeight.BOLD, 14));
            box.getChildren().add(total);
            for (ExecutionPayment p : payments) {
                VBox row = new VBox(4);
                row.setPadding(new Insets(8));
                row.setStyle("-fx-background-color: -bg-card; -fx-border-color: -border-default; -fx-border-radius: 6; -fx-background-radius: 6;");
                // The date shows "-" when missing; the receipt reference is wrapped only when
                // non-empty, and notes follow a dash only when non-empty.
                Label info = new Label("• " + (p.getPaymentDate() != null ? p.getPaymentDate().format(dateFormatter) : "-")
                        + " | " + String.format(Locale.US, "%,.2f", p.getAmount())
                        + (p.getReceiptRef() != null && !p.getReceiptRef().isEmpty() ? " (إيصال: " + p.getReceiptRef() + ")" : "")
                        + (p.getNotes() != null && !p.getNotes().isEmpty() ? " — " + p.getNotes() : ""));
                info.setWrapText(true);
                row.getChildren().add(info);
                // Each payment's attachment lookup has its own try, so a failure for one payment
                // only logs a warning and its row still gets the delete button.
                try {
                    // The entity key "EXECUTION_PAYMENT" plus the payment id is the same pair
                    // deleteExecutionPayment uses to find attachments to clean up.
                    List<Attachment> atts = lawsuitDao.getAttachmentsByEntity("EXECUTION_PAYMENT", p.getId());
                    if (atts != null && !atts.isEmpty()) {
                        for (Attachment a : atts) {
                            HBox ar = new HBox(8);
                            ar.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                            ar.setAlignment(Pos.CENTER_RIGHT);
                            // A PDF check takes precedence over an image check; anything else gets
                            // the generic document icon.
                            Label icon = new Label(a.isPdf() ? "📕" : (a.isImage() ? "🖼️" : "📄"));
                            Hyperlink link = new Hyperlink(a.getFileName());
                            link.setOnAction(ev -> openAttachmentFromList(a, ev));
                            Button rm = new Button("🗑️");
                            rm.setOnAction(ev -> deleteExecutionPaymentAttachment(a, p, execCase, ev));
                            ar.getChildren().addAll(icon, link, rm);
                            row.getChildren().add(ar);
                        }
                    }
                } catch (Exception ex) {
                    logger.warn("مرفقات الدفعة {}", p.getId(), ex);
                }
                Button del = new Button("حذف الدفعة");
                del.setOnAction(ev -> onDeleteExecutionPayment(p, execCase, ev));
                row.getChildren().add(del);
                box.getChildren().add(row);
            }
            // Fit-to-width with a fixed preferred size keeps a long payment list scrollable
            // instead of growing the dialog.
            ScrollPane sp = new ScrollPane(box);
            sp.setFitToWidth(true);
            sp.setPrefSize(560, 420);
            Dialog<Void> dlg = new Dialog<>();
            dlg.setTitle("سجل الدفعات - ملف " + caseLabel(execCase));
            dlg.getDialogPane().setContent(sp);
            dlg.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
            dlg.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            dlg.showAndWait();
        } catch (Exception e) {
            logger.error("تعذر عرض سجل الدفعات", e);
            showErrorAndWait("خطأ", "فشل جلب سجل الدفعات: " + e.getMessage());
        }
    }

    private void deleteExecutionPayment(ExecutionPayment p, LegalCase execCase) {
        Optional<ButtonType> ok = showConfirmation("تأكيد الحذف",
                "حذف دفعة " + String.format(Locale.US, "%,.2f", p.getAmount()) + "؟ سيُعاد حساب المحصل تلقائياً.");
        // A dismissed dialog gives an empty Optional, and it is treated like Cancel.
        if (ok.isEmpty() || ok.get() != ButtonType.OK) return;
        try {
            // The payment row is deleted first; its attachments are then still found by the same
            // entity key and handed to the cleanup.
            lawsuitDao.deleteExecutionPayment(p.getId());
            // The cleanup is wrapped separately, so a failure there only warns, and the success
            // notice and reload still follow.
            try {
                List<Attachment> atts = lawsuitDao.getAttachmentsByEntity("EXECUTION_PAYMENT", p.getId());
                if (atts != null && !atts.isEmpty()) {
                    // The cleanup receives a fresh empty list and a copy of the found attachments,
                    // together with the payment, lawsuit and case ids.
                    AttachmentUtils.saveAttachments(lawsuitDao, new ArrayList<>(), new ArrayList<>(atts),
                            "EXECUTION_PAYMENT", p.getId(), this.lawsuit.getId(), execCase.getId());
                }
            } catch (Exception ex) {
                logger.warn("تنظيف مرفقات الدفعة المحذوفة", ex);
            }
            showSuccessNotice("تم", "حُذفت الدفعة وأُعيد حساب الرصيد.");
            reloadLawsuit();
        } catch (SQLException e) {
            logger.error("حذف الدفعة", e);
            showErrorAndWait("خطأ", "فشل حذف الدفعة: " + e.getMessage());
        }
    }

    /** Closes/settles an execution file with a reason. */
    private void closeExecutionFile(LegalCase execCase) {
        // The input is prefilled with the case's previous close reason, or with a default
        // settlement text when there is none.
        TextInputDialog reasonDialog = new TextInputDialog(
                execCase.getExecCloseReason() != null ? execCase.getExecCloseReason() : "سداد كامل");
        reasonDialog.setTitle("إقفال / تسوية ملف التنفيذ");
        reasonDialog.setHeaderText("إقفال الملف رقم: " + caseLabel(execCase));
        reasonDialog.setContentText("سبب الإقفال/التسوية:");
        reasonDialog.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        Optional<String> reason = reasonDialog.showAndWait();
        // Cancelling the reason dialog aborts; pressing OK with an empty field still returns a
        // present, empty string, which is passed on.
        if (reason.isEmpty()) return;
        Optional<ButtonType> ok = showConfirmation("تأكيد الإقفال",
                "إقفال الملف؟ لن يمكن تسجيل دفعات إضافية بعد الإقفال.");
        if (ok.isEmpty() || ok.get() != ButtonType.OK) return;
        try {
            // The service is built on getTarget(), the underlying facade rather than the
            // lawsuitDao proxy, and a new instance is made for each close.
            ExecutionStageService execService = new ExecutionStageService(daoFactory.getTarget());
            execService.closeExecutionStage(execCase, reason.get());
            showSuccessNotice("تم الإقفال", "تم إقفال ملف التنفيذ بنجاح.");
            reloadLawsuit();
        } catch (SQLException e) {
            logger.error("إقفال الملف", e);
            showErrorAndWait("خطأ", "فشل الإقفال: " + e.getMessage());
        }
    }

    /** Switches the stage tabs pane to the given stage tab. */
    private void selectStageTab(int stageId) {
        if (stagesTabPane == null) return;
        for (Tab tab : stagesTabPane.getTabs()) {
            Object ud = tab.getUserData();
            // Only tabs whose userData is an Integer are compared; the first match is selected,
            // and with no match the current selection stays.
            if (ud instanceof Integer && (Integer) ud == stageId) {
                stagesTabPane.getSelectionModel().select(tab);
                return;
            }
        }
    }

    /* ═══════════════════ END EXECUTION UI INTERACTIONS ═══════════════════ */

    private void addExecutionProcedures(LegalCase c, VBox container) {
        List<ExecutionProcedure> procedures = c.getExecutionProcedures();
        // A null or empty list shows the empty placeholder and adds no card.
        if (procedures == null || procedures.isEmpty()) {
            container.getChildren().add(createEmptyBox("لا توجد إجراءات تنفيذ مسجلة", "⚡"));
            return;
        }

        List<ExecutionProcedure> tickets = new ArrayList<>();
        List<ExecutionProcedure> actualProcs = new ArrayList<>();
        for (ExecutionProcedure p : procedures) {
            // Calling equalsIgnoreCase on the literal handles a null executionType, so null and every
            // non-MEASURE type land in tickets.
            if ("MEASURE".equalsIgnoreCase(p.getExecutionType())) {
                actualProcs.add(p);
            } else {
                tickets.add(p);
            }
        }

        VBox card = createCard();
        // The header count is the total of both groups, not either subsection alone.
        card.getChildren().add(createSectionHeader("إجراءات التنفيذ", "⚡", procedures.size()));
        Button manageBtn = createSoftButton("إدارة طلبات التنفيذ", "⚡", "-status-warning-strong");
        manageBtn.setOnAction(ev -> openExecutionProcedures());
        card.getChildren().add(manageBtn);

        // Each subsection heading and list is added only when its group is non-empty, so a card
        // can hold one or both.
        if (!tickets.isEmpty()) {
            Label subHead = new Label("طلبات التنفيذ المرفوعة (" + tickets.size() + ")");
            subHead.getStyleClass().add("ld-session-title");
            card.getChildren().add(subHead);
            VBox ticketsList = new VBox(8);
            ticketsList.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            ticketsList.setMaxWidth(Double.MAX_VALUE);
            for (ExecutionProcedure p : tickets) {
                ticketsList.getChildren().add(buildProcedureRow(p));
            }
            card.getChildren().add(ticketsList);
        }

        if (!actualProcs.isEmpty()) {
            Label subHead = new Label("إجراءات التنفيذ الفعلي (" + actualProcs.size() + ")");
            subHead.getStyleClass().add("ld-session-title");
            card.getChildren().add(subHead);
            VBox actualsList = new VBox(8);
            actualsList.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            actualsList.setMaxWidth(Double.MAX_VALUE);
            for (ExecutionProcedure p : actualProcs) {
                actualsList.getChildren().add(buildProcedureRow(p));
            }
            card.getChildren().add(actualsList);
        }

        container.getChildren().add(card);
    }

    /**
     * Opens the execution requests of this lawsuit (execution-procedure.fxml) in its own window;
     * its controller reads the lawsuit id from the session key currentLawsuitId.
     */
    private void openExecutionProcedures() {
        try {
            com.example.demo.utilities.SessionManager.getInstance().putData("currentLawsuitId", lawsuit.getId());
            Parent root = new FXMLLoader(getClass().getResource("execution-procedure.fxml")).load();
            StageLayout.showStage(root, rootPane.getScene().getWindow(), "طلبات التنفيذ", 900, 650)
                    .setOnHidden(e -> reloadLawsuit());
        } catch (IOException e) {
            logger.error("Error opening execution procedures", e);
            showError("خطأ", "فشل فتح طلبات التنفيذ: " + e.getMessage());
        }
    }

    private VBox buildProcedureRow(ExecutionProcedure p) {
        VBox row = new VBox(8);
        row.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        row.setMaxWidth(Double.MAX_VALUE);
        row.getStyleClass().add("ld-item");
        // This repeats the grouping test from addExecutionProcedures, so a row's labels always
        // match the subsection it is placed in.
        boolean isTicket = !"MEASURE".equalsIgnoreCase(p.getExecutionType());

        HBox headerBox = new HBox(10);
        headerBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        headerBox.setAlignment(Pos.CENTER_LEFT);

        String prefix = isTicket ? "طلب: " : "إجراء: ";
        // The ticket or measure prefix appears only with a procedure type; without one the title is a
        // generic procedure label.
        String titleText = p.getProcedureType() != null ? prefix + p.getProcedureType() : "إجراء تنفيذ";
        Label typeLabel = new Label(titleText);
        typeLabel.getStyleClass().add("ld-session-title");
        typeLabel.setWrapText(true);
        headerBox.getChildren().add(typeLabel);

        // Status is shown only for tickets, and only when it is non-null.
        if (p.getStatus() != null && isTicket) {
            headerBox.getChildren().add(createStatusLabel(p.getStatus()));
        }

        // The growing spacer pushes the edit and delete buttons to the far end of the header.
        Region spacer2 = new Region();
        HBox.setHgrow(spacer2, Priority.ALWAYS);
        headerBox.getChildren().add(spacer2);

        HBox actionBtns = new HBox(4);
        actionBtns.setAlignment(Pos.CENTER_LEFT);
        Button editBtn = createIconButton("edit.png", "تعديل الإجراء", "action-btn-edit");
        editBtn.setOnAction(ev -> onEditExecutionProcedure(p, ev));
        Button delBtn = createIconButton("delete.png", "حذف الإجراء", "action-btn-delete");
        delBtn.setOnAction(ev -> onDeleteExecutionProcedure(p, ev));

        actionBtns.getChildren().addAll(editBtn, delBtn);
        headerBox.getChildren().add(actionBtns);

        row.getChildren().add(headerBox);

        List<DetailRow> attributes = new ArrayList<>();

        if (isTicket) {
            // For tickets the submission method is always added, even when null; the request and
            // decision dates appear only when present.
            attributes.add(new DetailRow("طريقة التقديم", p.getSubmissionMethod(), null));
            if (p.getRequestDate() != null) {
                attributes.add(new DetailRow("تاريخ الطلب", p.getRequestDate().format(dateFormatter), null));
            }
            if (p.getDecisionDate() != null) {
                attributes.add(new DetailRow("تاريخ القرار", p.getDecisionDate().format(dateFormatter), null));
            }
        } else {
            if (p.getRequestDate() != null) {
                attributes.add(new DetailRow("تاريخ التنفيذ الفعلي", p.getRequestDate().format(dateFormatter), null));
            }
            // For measures the circular number, execution officer and grace period are shown; a
            // grace period of zero or less is omitted.
            if (hasText(p.getCircularNumber())) {
                attributes.add(new DetailRow("رقم التعميم/المحضر", p.getCircularNumber(), null));
            }
            if (hasText(p.getExecutionOfficer())) {
                attributes.add(new DetailRow("مأمور التنفيذ/المحضر", p.getExecutionOfficer(), null));
            }
            if (p.getGracePeriodDays() > 0) {
                attributes.add(new DetailRow("مهلة الوفاء بالأيام", String.valueOf(p.getGracePeriodDays()), null));
            }
        }

        // The two-column grid is added only when at least one attribute exists, e.g. a measure
        // with no date, blank circular number and officer, and zero grace period gets no grid.
        if (!attributes.isEmpty()) {
            GridPane grid = createDefaultGrid(2);
            addFieldGrid(grid, attributes, 2, 0);
            row.getChildren().add(grid);
        }

        // The result summary appears for both kinds of procedure, while the ruling text is shown
        // as decision text only for tickets.
        if (hasText(p.getResultSummary())) {
            VBox msgBox = createFieldBox("ملخص النتيجة", p.getResultSummary(), "📝", "#e1f5fe");
            row.getChildren().add(msgBox);
        }

        if (hasText(p.getRulingText()) && isTicket) {
            VBox decisionBox = createFieldBox("نص القرار/الحكم", p.getRulingText(), "⚖️", "#e0f2f1");
            row.getChildren().add(decisionBox);
        }

        return row;
    }

    /*
     * Builds the right-to-left JavaFX detail sections for a legal case: administrative tasks,
     * appointed experts, police reports, opposing counsel and judgments. Each add method reads one
     * list, either from the LegalCase or, for judgments, from the DataAccess. It then appends to the
     * caller's VBox either a card with a counted section header holding one item box per entry, or a
     * placeholder box when the list is null or empty. The item builders share the same layout: a
     * header row with title and badges, a two-column field grid, then optional text, date and amount
     * boxes, each added only when its value is present. The order in which the add methods are called
     * decides the order of the sections in the content.
     */

    /**
     * Reads the case's tasks and appends a counted card with one box per task. A null list and an
     * empty list both produce the same placeholder box, so the section is never missing from the
     * content.
     */
    private void addAdministrativeTasks(LegalCase legalCase, VBox content) {
        List<AdministrativeTask> tasks = legalCase.getAdministrativeTasks();
        if (tasks != null && !tasks.isEmpty()) {
            VBox taskSection = createCard();
            taskSection.getChildren().add(createSectionHeader("المهام الإدارية", "📋", tasks.size()));
            VBox tasksContainer = new VBox(8);
            // The container is set to RIGHT_TO_LEFT explicitly, and the task boxes inside inherit
            // it, so the right-to-left layout holds even if the card itself is oriented
            // differently.
            tasksContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            tasksContainer.setMaxWidth(Double.MAX_VALUE);
            for (AdministrativeTask task : tasks) {
                VBox taskBox = createTaskBox(task);
                tasksContainer.getChildren().add(taskBox);
            }
            taskSection.getChildren().add(tasksContainer);
            content.getChildren().add(taskSection);
        } else {
            content.getChildren().add(createEmptyBox("لا توجد مهام إدارية مسجلة", "📋"));
        }
    }

    /**
     * Builds one task item: a header row, an optional field grid, optional description and actions
     * boxes, and an expenses stat only when expenses are positive.
     */
    private VBox createTaskBox(AdministrativeTask task) {
        VBox taskBox = new VBox(8);
        taskBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        taskBox.setMaxWidth(Double.MAX_VALUE);
        // After the base "ld-item" class, at most one accent class is added, chosen by an exact
        // match on the three fixed priority strings. A null priority or any other value adds no
        // accent class, because equals is called on the literal.
        taskBox.getStyleClass().add("ld-item");
        
        // Priority-based styling
        if ("عالية".equals(task.getPriority())) {
            taskBox.getStyleClass().add("ld-accent-bad");
        } else if ("متوسطة".equals(task.getPriority())) {
            taskBox.getStyleClass().add("ld-accent-warn");
        } else if ("منخفضة".equals(task.getPriority())) {
            taskBox.getStyleClass().add("ld-accent-ok");
        }
        
        HBox headerRow = new HBox(10);
        headerRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        
        // Falls back to a fixed title when the task has none, so the header row always has a
        // label.
        Label titleLabel = new Label(task.getTitle() != null ? task.getTitle() : "مهمة إدارية");
        titleLabel.getStyleClass().add("ld-session-title");
        titleLabel.setWrapText(true);
        headerRow.getChildren().add(titleLabel);
        
        // Type, priority and status each add a header element only when they are non-null.
        // Priority therefore affects both the accent class and a separate label.
        if (task.getTaskType() != null) {
            headerRow.getChildren().add(createBadge(task.getTaskType(), "-secondary-color"));
        }
        
        if (task.getPriority() != null) {
            Label priorityLabel = createPriorityLabel(task.getPriority());
            headerRow.getChildren().add(priorityLabel);
        }
        
        if (task.getStatus() != null) {
            Label statusLabel = createStatusLabel(task.getStatus());
            headerRow.getChildren().add(statusLabel);
        }
        
        taskBox.getChildren().add(headerRow);
        
        // Grid layout for task details
        List<DetailRow> rows = new ArrayList<>();
        // Assignee and responsible person are always added as rows, even when null. The two dates
        // are added only when set, and they are formatted with the shared pattern.
        rows.add(new DetailRow("المعين إلى", task.getAssignee(), null));
        rows.add(new DetailRow("المسؤول", task.getResponsiblePerson(), null));
        if (task.getDueDate() != null) rows.add(new DetailRow("تاريخ الاستحقاق", task.getDueDate().format(dateFormatter), null));
        if (task.getCompletedDate() != null) rows.add(new DetailRow("تاريخ الإنجاز", task.getCompletedDate().format(dateFormatter), null));
        
        GridPane grid = createDefaultGrid(2);
        addFieldGrid(grid, rows, 2, 0);
        // The grid is attached only if addFieldGrid placed at least one node, so a task with
        // nothing to show gets no empty grid.
        if (!grid.getChildren().isEmpty()) {
            taskBox.getChildren().add(grid);
        }
        
        if (hasText(task.getDescription())) {
            taskBox.getChildren().add(createFieldBox("الوصف", task.getDescription(), "📝", "#f5f5f5"));
        }
        
        if (hasText(task.getActions())) {
            taskBox.getChildren().add(createFieldBox("الإجراءات", task.getActions(), "⚙️", "#e3f2fd"));
        }
        
        // Expenses of zero or less show no stat box; for example, 0.0 is skipped and 150.0 is
        // shown with the currency from SettingsStore.
        if (task.getExpenses() > 0) {
            taskBox.getChildren().add(createStatBox("المصاريف", task.getExpenses(), SettingsStore.getCurrency(), "ok", false));
        }
        
        return taskBox;
    }

    /**
     * Follows the same list, card and placeholder pattern as the task section, with one expert box
     * per entry.
     */
    private void addExperts(LegalCase legalCase, VBox content) {
        List<Expert> experts = legalCase.getExperts();
        if (experts != null && !experts.isEmpty()) {
            VBox expertSection = createCard();
            expertSection.getChildren().add(createSectionHeader("الخبراء المنتدبون", "👨‍🔬", experts.size()));
            VBox expertsContainer = new VBox(8);
            expertsContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            expertsContainer.setMaxWidth(Double.MAX_VALUE);
            for (Expert expert : experts) {
                VBox expertBox = createExpertBox(expert);
                expertsContainer.getChildren().add(expertBox);
            }
            expertSection.getChildren().add(expertsContainer);
            content.getChildren().add(expertSection);
        } else {
            content.getChildren().add(createEmptyBox("لا يوجد خبراء مسجلون", "👨‍🔬"));
        }
    }

    /**
     * Builds one expert item: a name and specialization block, an optional report status, edit and
     * delete buttons, a two-column contact and appointment grid, an optional mission box, an
     * optional dates strip, and a fees box that is always added.
     */
    private VBox createExpertBox(Expert expert) {
        VBox expertBox = new VBox(8);
        expertBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        expertBox.setMaxWidth(Double.MAX_VALUE);
        expertBox.getStyleClass().add("ld-item");
        
        // Header with name and actions
        HBox headerRow = new HBox(10);
        headerRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        headerRow.setMaxWidth(Double.MAX_VALUE);
        
        VBox nameBox = new VBox(3);
        nameBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        nameBox.setMaxWidth(Double.MAX_VALUE);
        // Both nameBox and headerSpacer grow with Priority.ALWAYS, so the header's spare width is
        // shared between them. This pushes the action buttons to the far end of the row.
        HBox.setHgrow(nameBox, Priority.ALWAYS);
        
        Label nameLabel = new Label(expert.getName() != null ? expert.getName() : "خبير");
        nameLabel.getStyleClass().add("ld-session-title");
        nameLabel.setWrapText(true);
        nameBox.getChildren().add(nameLabel);
        
        if (hasText(expert.getSpecialization())) {
            Label specLabel = new Label(expert.getSpecialization());
            specLabel.getStyleClass().add("ld-session-meta");
            specLabel.setWrapText(true);
            nameBox.getChildren().add(specLabel);
        }
        
        headerRow.getChildren().add(nameBox);
        
        if (hasText(expert.getReportStatus())) {
            Label statusLabel = createStrongStatusLabel(expert.getReportStatus());
            headerRow.getChildren().add(statusLabel);
        }
        
        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        headerRow.getChildren().add(headerSpacer);
        
        HBox actionsBox = new HBox(4);
        actionsBox.setAlignment(Pos.CENTER_LEFT);
        Button editButton = createIconButton("edit.png", "تعديل الخبير", "action-btn-edit");
        // Each handler's lambda captures this box's expert, so the buttons act on the entry they
        // are shown with, and the triggering event is passed along to the handler.
        editButton.setOnAction(e -> onEditExpert(expert, e));
        Button deleteButton = createIconButton("delete.png", "حذف الخبير", "action-btn-delete");
        deleteButton.setOnAction(e -> onDeleteExpert(expert, e));
        actionsBox.getChildren().addAll(editButton, deleteButton);
        headerRow.getChildren().add(actionsBox);
        
        expertBox.getChildren().add(headerRow);
        
        // Two-column grid for details
        GridPane grid = createDefaultGrid(2);
        
        // colR sits in grid column 0. The grid inherits the box's RIGHT_TO_LEFT orientation, so
        // column 0 is drawn on the right side.
        VBox colR = new VBox(8);
        colR.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        colR.setMaxWidth(Double.MAX_VALUE);
        appendField(colR, "الهاتف", expert.getPhoneNumber());
        appendField(colR, "العنوان", expert.getAddress());
        grid.add(colR, 0, 0);
        
        VBox colL = new VBox(8);
        colL.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        colL.setMaxWidth(Double.MAX_VALUE);
        appendField(colL, "رقم قرار الندب", expert.getAppointmentDecisionNumber());
        // The appointment date is formatted only when present, because calling format on a null
        // date would throw.
        if (expert.getAppointmentDate() != null) appendField(colL, "تاريخ الندب", expert.getAppointmentDate().format(dateFormatter));
        appendField(colL, "الجهة المصدرة", expert.getIssuingAuthority());
        grid.add(colL, 1, 0);
        
        expertBox.getChildren().add(grid);
        
        // Mission description
        if (hasText(expert.getAssignedTaskDescription())) {
            expertBox.getChildren().add(createFieldBox("وصف المأمورية", expert.getAssignedTaskDescription(), "📝", "#c5cae9"));
        }
        
        // Important dates section
        HBox datesBox = new HBox(10);
        datesBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        datesBox.setAlignment(Pos.CENTER_LEFT);
        datesBox.setMaxWidth(Double.MAX_VALUE);
        
        if (expert.getMeetingDate() != null) {
            datesBox.getChildren().add(createDateStat("🤝", "أول اجتماع", expert.getMeetingDate(), "-text-muted"));
        }
        
        if (expert.getReportDueDate() != null) {
            datesBox.getChildren().add(createDateStat("⏰", "أجل التسليم", expert.getReportDueDate(), "-status-danger-strong"));
        }
        
        if (expert.getReportSubmittedDate() != null) {
            datesBox.getChildren().add(createDateStat("✅", "تاريخ الإيداع", expert.getReportSubmittedDate(), "-status-success-strong"));
        }
        
        // The dates strip is attached only when at least one of the three dates exists, which
        // avoids an empty row.
        if (!datesBox.getChildren().isEmpty()) {
            expertBox.getChildren().add(datesBox);
        }
        
        // Unlike the other parts of the box, the fees box is appended for every expert with no
        // condition.
        expertBox.getChildren().add(createSessionFeesBox(expert));
        
        return expertBox;
    }

    /**
     * Follows the same list, card and placeholder pattern as the task and expert sections, with
     * one report box per entry.
     */
    private void addPoliceReports(LegalCase legalCase, VBox content) {
        List<PoliceReport> reports = legalCase.getPoliceReports();
        if (reports != null && !reports.isEmpty()) {
            VBox reportSection = createCard();
            reportSection.getChildren().add(createSectionHeader("المحاضر", "👮", reports.size()));
            VBox reportsContainer = new VBox(8);
            reportsContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            reportsContainer.setMaxWidth(Double.MAX_VALUE);
            for (PoliceReport report : reports) {
                VBox reportBox = createPoliceReportBox(report);
                reportsContainer.getChildren().add(reportBox);
            }
            reportSection.getChildren().add(reportsContainer);
            content.getChildren().add(reportSection);
        } else {
            content.getChildren().add(createEmptyBox("لا توجد محاضر مسجلة", "👮"));
        }
    }

    /**
     * Builds one police report item: a numbered title with an optional date badge, edit and delete
     * buttons, a six-field grid, an optional incident time badge, and optional description and
     * notes boxes.
     */
    private VBox createPoliceReportBox(PoliceReport report) {
        VBox reportBox = new VBox(8);
        reportBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        reportBox.setMaxWidth(Double.MAX_VALUE);
        reportBox.getStyleClass().add("ld-item");
        
        HBox headerRow = new HBox(10);
        headerRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        
        VBox titleBox = new VBox(3);
        titleBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        HBox.setHgrow(titleBox, Priority.ALWAYS);
        
        // The title is always a fixed prefix followed by either the report number or a
        // placeholder, so it is never blank.
        Label titleLabel = new Label("محضر رقم " + (report.getReportNumber() != null ? report.getReportNumber() : "غير محدد"));
        titleLabel.getStyleClass().add("ld-session-title");
        titleLabel.setWrapText(true);
        titleBox.getChildren().add(titleLabel);
        
        if (report.getReportDate() != null) {
            Label dateLabel = createBadge(report.getReportDate().format(dateFormatter), "-text-muted");
            titleBox.getChildren().add(dateLabel);
        }
        
        headerRow.getChildren().add(titleBox);
        
        Region headerSpacer = new Region();
        HBox.setHgrow(headerSpacer, Priority.ALWAYS);
        headerRow.getChildren().add(headerSpacer);
        
        HBox actionsBox = new HBox(4);
        actionsBox.setAlignment(Pos.CENTER_LEFT);
        Button editButton = createIconButton("edit.png", "تعديل المحضر", "action-btn-edit");
        editButton.setOnAction(e -> onEditPoliceReport(report, e));
        Button deleteButton = createIconButton("delete.png", "حذف المحضر", "action-btn-delete");
        deleteButton.setOnAction(e -> onDeletePoliceReport(report, e));
        actionsBox.getChildren().addAll(editButton, deleteButton);
        headerRow.getChildren().add(actionsBox);
        
        reportBox.getChildren().add(headerRow);
        
        // All six identifier rows are added without checking, even when a value is null. Any
        // filtering of empty values is left to addFieldGrid, and the check below then decides
        // whether the grid is shown at all.
        List<DetailRow> rows = new ArrayList<>();
        rows.add(new DetailRow("القسم", report.getPoliceStation(), null));
        rows.add(new DetailRow("الضابط المحرر", report.getOfficerName(), null));
        rows.add(new DetailRow("الرقم الأولي", report.getInitialReportNumber(), null));
        rows.add(new DetailRow("رقم الصادر", report.getDispatchNumber(), null));
        rows.add(new DetailRow("الرقم الإداري", report.getAdministrativeNumber(), null));
        rows.add(new DetailRow("رقم القضية الأساسي", report.getPrimaryCaseNumber(), null));
        
        GridPane grid = createDefaultGrid(2);
        addFieldGrid(grid, rows, 2, 0);
        if (!grid.getChildren().isEmpty()) {
            reportBox.getChildren().add(grid);
        }
        
        if (report.getIncidentDateTime() != null) {
            // Incident time uses its own pattern that includes hours and minutes; for example,
            // 14:05 on a given day shows as the slash-separated date followed by 14:05. A new
            // formatter is built each time this runs.
            Label timeLabel = new Label("وقت الحادث: " + report.getIncidentDateTime().format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm")));
            timeLabel.getStyleClass().addAll("ld-badge", "ld-tone-info");
            timeLabel.setWrapText(true);
            reportBox.getChildren().add(timeLabel);
        }
        
        if (hasText(report.getIncidentDescription())) {
            reportBox.getChildren().add(createFieldBox("وصف الواقعة", report.getIncidentDescription(), "📝", "#f8bbd0"));
        }
        
        if (hasText(report.getNotes())) {
            reportBox.getChildren().add(createFieldBox("ملاحظات", report.getNotes(), "📌", "#fce4ec"));
        }
        
        return reportBox;
    }

    /**
     * Builds one opposing counsel item: name and specialization, a fixed badge, a grid of contact
     * fields that have text, and optional notes. Unlike the expert and report boxes, it has no
     * edit or delete buttons.
     */
    private VBox createPartyBox(OpposingCounsel party) {
        VBox partyBox = new VBox(8);
        partyBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        partyBox.setMaxWidth(Double.MAX_VALUE);
        partyBox.getStyleClass().add("ld-item");
        
        HBox headerRow = new HBox(10);
        headerRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        headerRow.setAlignment(Pos.CENTER_LEFT);
        
        VBox nameBox = new VBox(3);
        nameBox.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        HBox.setHgrow(nameBox, Priority.ALWAYS);
        
        Label nameLabel = new Label(party.getName() != null ? party.getName() : "غير محدد");
        nameLabel.getStyleClass().add("ld-session-title");
        nameLabel.setWrapText(true);
        nameBox.getChildren().add(nameLabel);
        
        if (hasText(party.getSpecialization())) {
            Label specLabel = new Label(party.getSpecialization());
            specLabel.getStyleClass().add("ld-session-meta");
            specLabel.setWrapText(true);
            nameBox.getChildren().add(specLabel);
        }
        
        headerRow.getChildren().add(nameBox);
        
        Label typeLabel = createBadge("محامي الخصوم", "-text-muted");
        headerRow.getChildren().add(typeLabel);
        
        partyBox.getChildren().add(headerRow);
        
        List<DetailRow> rows = new ArrayList<>();
        // Each contact row is added only when hasText passes, so the row list can end up empty.
        if (hasText(party.getPhone())) rows.add(new DetailRow("الهاتف", party.getPhone(), null));
        if (hasText(party.getAltPhone())) rows.add(new DetailRow("هاتف إضافي", party.getAltPhone(), null));
        if (hasText(party.getEmail())) rows.add(new DetailRow("البريد", party.getEmail(), null));
        if (hasText(party.getAddress())) rows.add(new DetailRow("العنوان", party.getAddress(), null));
        if (hasText(party.getFirmName())) rows.add(new DetailRow("الشركة", party.getFirmName(), null));
        if (hasText(party.getFirmName())) rows.add(new DetailRow("المكتب", party.getFirmName(), null));
        
        // The grid is created and attached only when at least one contact row exists.
        if (!rows.isEmpty()) {
            GridPane grid = createDefaultGrid(2);
            addFieldGrid(grid, rows, 2, 0);
            partyBox.getChildren().add(grid);
        }
        
        if (hasText(party.getNotes())) {
            partyBox.getChildren().add(createFieldBox("ملاحظات", party.getNotes(), "📌", "#f5f5f5"));
        }
        
        return partyBox;
    }

    /**
     * Places a labeled field in the given cell only when the value has text. A blank value leaves
     * that cell empty instead of showing an empty field.
     */
    private void addGridCell(GridPane grid, int col, int row, String icon, String label, String value) {
        if (hasText(value)) {
            grid.add(createFieldBox(label, value, icon), col, row);
        }
    }


    /**
     * Judgments come from the DAO, looked up with the case's own id, not from the LegalCase
     * object. A null or empty result shows the placeholder; otherwise a counted card holds one
     * card per judgment.
     */
    private void addJudgments(LegalCase legalCase, VBox content) {
        try {
            List<Judgment> judgments = lawsuitDao.getJudgmentsByStageId(legalCase.getId());
            if (judgments == null || judgments.isEmpty()) {
                content.getChildren().add(createEmptyBox("لا توجد أحكام مسجلة", "📜"));
            } else {
                VBox judgmentSection = createCard();
                judgmentSection.getChildren().add(createSectionHeader("الأحكام القضائية", "⚖️", judgments.size()));

                VBox judgmentsContainer = new VBox(8);
                judgmentsContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                judgmentsContainer.setMaxWidth(Double.MAX_VALUE);

                for (Judgment judgment : judgments) {
                    VBox judgmentBox = buildJudgmentCard(judgment);
                    judgmentsContainer.getChildren().add(judgmentBox);
                }

                judgmentSection.getChildren().add(judgmentsContainer);
                content.getChildren().add(judgmentSection);
            }
        } catch (Exception e) {
            // Any exception thrown while loading or building the cards is logged, and content
            // keeps whatever was added before the failure. This can leave no judgment section at
            // all, not even the placeholder.
            logger.error("Error displaying judgments: {}", e.getMessage(), e);
        }
    }

    /*
     * Renders the detail view of a lawsuit's litigation stages as right-to-left JavaFX cards, and lets
     * the user link a saved library document to a stage. For each stage, document rows are taken from
     * the per-view cache in viewState when that cache holds the stage id, and otherwise loaded fresh.
     * Stage attachments are merged with the attachments of each session and judgment of that stage,
     * deduplicated by id, and each one is labelled with the kind of record it came from. Judgment
     * cards carry edit and delete buttons, the ruling text and an objection-deadline badge. Linking a
     * document writes the stage, lawsuit and client ids into legal_documents and then reloads the
     * details view.
     */

    /**
     * Appends a documents card to container only when the stage has at least one document. Any
     * exception is logged and the card is simply left out.
     */
    private void addStageDocuments(LegalCase stage, VBox container) {
        try {
            List<Map<String, Object>> docs;
            // A cached entry wins even when its list is empty. In that case the card is skipped
            // without querying storage again.
            if (viewState != null && viewState.rowsByStage.containsKey(stage.getId())) docs = viewState.rowsByStage.get(stage.getId()); else docs = loadLegalDocuments(stage.getId());
            if (docs.isEmpty()) return;
            VBox wrapper = createCard();
            wrapper.getChildren().add(createSectionHeader("المستندات والقرارات الصادرة", "📄", docs.size()));

            VBox docsList = new VBox(8);
            docsList.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            docsList.setMaxWidth(Double.MAX_VALUE);

            // Each row's lambdas capture that iteration's doc map, so Open and Edit act on the
            // document shown in the same row.
            for (Map<String, Object> doc : docs) {
                HBox row = new HBox(10);
                row.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                row.setAlignment(Pos.CENTER_LEFT);
                row.getStyleClass().add("ld-item");

                Label name = new Label((String) doc.get("title"));
                name.getStyleClass().add("ld-session-title");
                name.setWrapText(true);
                // The title label and the spacer both grow, so spare width is shared between them
                // and the buttons stay at the far end of the row.
                HBox.setHgrow(name, Priority.ALWAYS);

                Region sp = new Region(); HBox.setHgrow(sp, Priority.ALWAYS);

                Button openBtn = new Button("📂 فتح");
                openBtn.getStyleClass().add("ld-soft-btn");
                openBtn.setOnAction(e -> openDocument(doc, e));

                Button editBtn = new Button("✏️ تعديل");
                editBtn.getStyleClass().addAll("ld-soft-btn", "ld-tone-accent");
                // Edit receives container as well, so the handler can work on the same stage
                // section that this row belongs to.
                editBtn.setOnAction(e -> openDocumentForEditing(container, doc, e));

                // With right-to-left orientation the first child is placed at the right edge, so
                // the title starts the row and the Open button ends it.
                row.getChildren().addAll(name, sp, editBtn, openBtn);
                docsList.getChildren().add(row);
            }
            wrapper.getChildren().add(docsList);
            container.getChildren().add(wrapper);
        } catch (Exception e) { logger.error("Error loading stage documents: {}", e.getMessage(), e); }
    }

    /**
     * Builds one combined attachment list: the stage's own attachments, then those of each
     * session, then those of each judgment. A card is added only if the final list is not empty.
     */
    private void addStageAttachments(LegalCase stage, VBox container) {
        try {
            List<Attachment> attachments = lawsuitDao.getAttachmentsByStageId(stage.getId());
            // A null result from the DAO is treated as no attachments, so the merge below can
            // still add session and judgment attachments.
            if (attachments == null) attachments = new ArrayList<>();
            
            // Include session attachments
            if (stage.getSessions() != null) {
                for (JudicialSession session : stage.getSessions()) {
                    try {
                        // Each session is fetched inside its own try block. A failure drops only
                        // that session's attachments and is logged at debug level.
                        List<Attachment> sessionAtts = lawsuitDao.getAttachmentsByEntity("SESSION", session.getId());
                        if (sessionAtts != null) {
                            for (Attachment att : sessionAtts) {
                                // Skips any attachment whose id is already in the list. For
                                // example, a file returned for both the stage and a session is
                                // shown once. Each check scans the whole list.
                                if (!attachments.stream().anyMatch(existing -> existing.getId() == att.getId())) {
                                    attachments.add(att);
                                }
                            }
                        }
                    } catch (Exception e) {
                        logger.debug("Could not load attachments for session {}", session.getId());
                    }
                }
            }
            
            // Include judgment attachments for this stage
            try {
                // Judgments are loaded separately from sessions. If loading the judgment list
                // fails, stage and session attachments are still shown.
                List<Judgment> stageJudgments = lawsuitDao.getJudgmentsByStageId(stage.getId());
                if (stageJudgments != null) {
                    for (Judgment j : stageJudgments) {
                        try {
                            List<Attachment> judgmentAtts = lawsuitDao.getAttachmentsByEntity("JUDGMENT", j.getId());
                            if (judgmentAtts != null) {
                                for (Attachment att : judgmentAtts) {
                                    if (!attachments.stream().anyMatch(existing -> existing.getId() == att.getId())) {
                                        attachments.add(att);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.debug("Could not load attachments for judgment {}", j.getId());
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Failed to load stage judgments for attachments display", e);
            }

            // An empty merged list adds nothing to container, not even a header.
            if (attachments.isEmpty()) return;

            VBox wrapper = createCard();
            wrapper.getChildren().add(createSectionHeader("مرفقات ملف القضية", "📎", attachments.size()));

            VBox attachmentsList = new VBox(8);
            attachmentsList.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
            attachmentsList.setMaxWidth(Double.MAX_VALUE);

            for (Attachment att : attachments) {
                HBox row = new HBox(10);
                row.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                row.setAlignment(Pos.CENTER_LEFT);
                row.getStyleClass().add("ld-item");

                VBox info = new VBox(4);
                info.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                HBox.setHgrow(info, Priority.ALWAYS);

                Label name = new Label(att.getFileName());
                name.getStyleClass().add("ld-session-title");
                name.setWrapText(true);

                // Build descriptive source info
                String entityType = att.getEntityType();
                String sourceLabel;
                // The source label starts from a fixed text for each entity type. A detail such as
                // a date, number, title or name is appended when a lookup finds it, and a failed
                // lookup leaves the plain text.
                switch (entityType) {
                    case "SESSION":
                        sourceLabel = "جلسة قضائية";
                        // Try to find session date
                        if (stage.getSessions() != null) {
                            for (JudicialSession s : stage.getSessions()) {
                                // The session date is looked up only among this stage's already
                                // loaded sessions, so this case makes no extra DAO call.
                                if (s.getId() == att.getEntityId()) {
                                    String date = s.getSessionDate() != null ? s.getSessionDate().format(dateFormatter) : "";
                                    if (!date.isEmpty()) sourceLabel += " (" + date + ")";
                                    break;
                                }
                            }
                        }
                        break;
                    case "JUDGMENT":
                        sourceLabel = "حكم قضائي";
                        try {
                            // Each judgment attachment triggers its own DAO lookup by entity id,
                            // even though the stage's judgments were already loaded above.
                            Judgment j = lawsuitDao.getJudgmentById(att.getEntityId());
                            if (j != null && j.getDecisionDate() != null) {
                                sourceLabel += " (" + j.getDecisionDate().format(dateFormatter) + ")";
                            }
                        } catch (Exception ignored) {}
                        break;
                    case "INVESTIGATION":
                        sourceLabel = "تحقيق النيابة";
                        try {
                            com.example.demo.model.ProsecutionInvestigation inv = lawsuitDao.getProsecutionInvestigationById(att.getEntityId());
                            if (inv != null && inv.getInvestigationNumber() != null) {
                                sourceLabel += " رقم " + inv.getInvestigationNumber();
                            }
                        } catch (Exception ignored) {}
                        break;
                    case "TASK":
                        sourceLabel = "مهمة إدارية";
                        try {
                            com.example.demo.model.AdministrativeTask task = lawsuitDao.getAdministrativeTaskById(att.getEntityId());
                            if (task != null && task.getTitle() != null) {
                                sourceLabel += ": " + task.getTitle();
                            }
                        } catch (Exception ignored) {}
                        break;
                    case "EXPERT":
                        sourceLabel = "خبير";
                        try {
                            com.example.demo.model.Expert expert = lawsuitDao.getExpertById(att.getEntityId());
                            if (expert != null && expert.getName() != null) {
                                sourceLabel += ": " + expert.getName();
                            }
                        } catch (Exception ignored) {}
                        break;
                    case "EXECUTION":
                        sourceLabel = "إجراء تنفيذ";
                        try {
                            com.example.demo.model.ExecutionProcedure exec = lawsuitDao.getExecutionProcedureById(att.getEntityId());
                            if (exec != null && exec.getProcedureType() != null) {
                                sourceLabel += ": " + exec.getProcedureType();
                            }
                        } catch (Exception ignored) {}
                        break;
                    default:
                        // Any entity type without a case of its own is shown as its raw stored
                        // value.
                        sourceLabel = entityType;
                        break;
                }

                Label meta = new Label("الكيان: " + sourceLabel + " | الحجم: " + att.getFormattedFileSize());
                meta.getStyleClass().add("ld-session-meta");
                meta.setWrapText(true);
                info.getChildren().addAll(name, meta);

                Region sp = new Region(); HBox.setHgrow(sp, Priority.ALWAYS);

                HBox actions = new HBox(8);
                actions.setAlignment(Pos.CENTER_RIGHT);

                Button viewBtn = new Button("👁️ عرض");
                viewBtn.getStyleClass().addAll("ld-soft-btn", "ld-tone-violet");
                viewBtn.setOnAction(e -> onOpenAttachment(att, e));

                Button downloadBtn = new Button("💾 تنزيل");
                downloadBtn.getStyleClass().addAll("ld-soft-btn", "ld-tone-ok");
                // Download also receives container, while View needs only the attachment and the
                // event.
                downloadBtn.setOnAction(e -> downloadAttachment(att, container, e));

                actions.getChildren().addAll(viewBtn, downloadBtn);
                row.getChildren().addAll(info, sp, actions);
                attachmentsList.getChildren().add(row);
            }
            wrapper.getChildren().add(attachmentsList);
            container.getChildren().add(wrapper);
        } catch (Exception e) { logger.error("Error loading stage attachments in details view", e); }
    }

    /**
     * Lists the saved documents from the library and lets the user choose one. The chosen
     * document's row is then re-pointed to this stage, its lawsuit and the current client. With an
     * empty library, only an information alert is shown.
     */
    private void linkDocumentToStage(LegalCase stage) {
        try {
            List<Map<String, Object>> docs = com.example.demo.utilities.DocumentTemplates.listSavedDocuments();
            if (docs.isEmpty()) {
                new Alert(Alert.AlertType.INFORMATION, "لا توجد مستندات مسودة في المكتبة حالياً.", ButtonType.OK).showAndWait();
                return;
            }
            Dialog<Map<String, Object>> dialog = new Dialog<>();
            dialog.setTitle("ربط مستند موجود");
            dialog.setHeaderText("اختر مستنداً من مكتبة المستندات لربطه بدرجة التقاضي الحالية:");
            
            ButtonType linkButton = new ButtonType("ربط المستند", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().addAll(linkButton, ButtonType.CANCEL);

            VBox content = new VBox(10);
            content.setPadding(new Insets(15));
            content.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

            ComboBox<Map<String, Object>> docCombo = new ComboBox<>();
            docCombo.setPromptText("اختر مستنداً...");
            docCombo.setPrefWidth(350);
            docCombo.setItems(FXCollections.observableArrayList(docs));
            
            // The list cells and the button cell both show only the map's "title" entry. Without
            // the button cell, the closed combo box would show the map's default string form.
            docCombo.setCellFactory(lv -> new DocumentTitleCell());
            docCombo.setButtonCell(new DocumentTitleCell());

            content.getChildren().addAll(new Label("المستند:"), docCombo);
            dialog.getDialogPane().setContent(content);

            // Cancel, or clicking Link with nothing selected, gives a null result. Dialog then
            // returns an empty Optional, so nothing is updated.
            dialog.setResultConverter(b -> b == linkButton ? docCombo.getSelectionModel().getSelectedItem() : null);

            dialog.showAndWait().ifPresent(selectedDoc -> {
                if (selectedDoc == null) return;
                // The id must be stored as an Integer. Any other type throws here, and the outer
                // catch logs it without showing an alert.
                int docId = (int) selectedDoc.get("id");
                String sql = "UPDATE legal_documents SET lawsuit_id = ?, client_id = ?, stage_id = ? WHERE id = ?";
                try (java.sql.Connection conn = DatabaseManager.getConnection();
                     java.sql.PreparedStatement pst = conn.prepareStatement(sql)) {
                    // The lawsuit id comes from the stage, while the client id comes from the
                    // controller's lawsuit field. Both are expected to describe the same case.
                    pst.setInt(1, stage.getLawsuitId());
                    pst.setInt(2, lawsuit.getClientId());
                    pst.setInt(3, stage.getId());
                    pst.setInt(4, docId);
                    pst.executeUpdate();
                    new Alert(Alert.AlertType.INFORMATION, "تم ربط المستند بنجاح.", ButtonType.OK).showAndWait();
                    // The reload runs only after executeUpdate returns, so the newly linked
                    // document appears in the rebuilt stage sections.
                    loadLawsuitDetails(lawsuit.getId());
                } catch (Exception ex) {
                    logger.error("Error linking document to stage", ex);
                    new Alert(Alert.AlertType.ERROR, "فشل ربط المستند: " + ex.getMessage(), ButtonType.OK).showAndWait();
                }
            });
        } catch (Exception e) {
            logger.error("Error opening link document dialog", e);
        }
    }

    /**
     * Shows each map item's "title" entry as the cell text, and clears the text for empty cells so
     * reused cells do not keep stale titles.
     */
    private static class DocumentTitleCell extends ListCell<Map<String, Object>> {
        @Override
        protected void updateItem(Map<String, Object> item, boolean empty) {
            super.updateItem(item, empty);
            if (!empty && item != null) {
                setText((String) item.get("title"));
            } else {
                setText(null);
            }
        }
    }

    /**
     * Builds one self-contained judgment card: a header with the decision title, date badge and
     * edit/delete buttons; a two-column body; an optional deadline badge; and any attachments
     * linked to the judgment.
     */
    private VBox buildJudgmentCard(Judgment j) {
        VBox card = new VBox(8);
        card.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        card.setMaxWidth(Double.MAX_VALUE);
        card.getStyleClass().add("ld-item");
        
        String decision = j.getJudgmentType();
        // Only these four exact decision values get an accent class. A null or unrecognised
        // decision keeps the base item style.
        if ("قطعي".equals(decision)) card.getStyleClass().add("ld-accent-ok");
        else if ("تمهيدي".equals(decision)) card.getStyleClass().add("ld-accent-warn");
        else if ("تكميلي".equals(decision)) card.getStyleClass().add("ld-accent-info");
        else if ("وقف تعليقي".equals(decision)) card.getStyleClass().add("ld-accent-bad");

        // Header row
        HBox headerRow = new HBox(10);
        headerRow.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        // Decision as the bold title (RTL-aware)
        VBox titleCol = new VBox(3);
        titleCol.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        HBox.setHgrow(titleCol, Priority.ALWAYS);
        // A null decision falls back to a generic title, so the header label is never empty text.
        String displayTitle = decision != null ? decision : "حكم قضائي";
        Label decisionLabel = new Label(displayTitle);
        decisionLabel.getStyleClass().add("ld-session-title");
        decisionLabel.setWrapText(true);
        titleCol.getChildren().add(decisionLabel);
        if (hasText(j.getStageName())) {
            titleCol.getChildren().add(createBadge(j.getStageName(), "-secondary-color"));
        }
        headerRow.getChildren().add(titleCol);

        // Decision date badge
        if (j.getDecisionDate() != null) {
            headerRow.getChildren().add(createBadge(j.getDecisionDate().format(dateFormatter), "-text-muted"));
        }

        // Spacer
        Region hs = new Region(); HBox.setHgrow(hs, Priority.ALWAYS);
        headerRow.getChildren().add(hs);

        // Edit / Delete buttons
        HBox actions = new HBox(4);
        actions.setAlignment(Pos.CENTER_LEFT);
        Button editBtn = createIconButton("edit.png", "تعديل الحكم", "action-btn-edit");
        editBtn.setOnAction(e -> onEditJudgment(j, e));
        Button deleteBtn = createIconButton("delete.png", "حذف الحكم", "action-btn-delete");
        deleteBtn.setOnAction(e -> onDeleteJudgment(j, e));
        actions.getChildren().addAll(editBtn, deleteBtn);
        headerRow.getChildren().add(actions);

        card.getChildren().add(headerRow);

        // Body: dates and authority, ruling text
        GridPane grid = createDefaultGrid(2);
        VBox col1 = new VBox(8);
        col1.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        col1.setMaxWidth(Double.MAX_VALUE);
        if (j.getDecisionDate() != null) appendField(col1, "تاريخ الحكم", j.getDecisionDate().format(dateFormatter));
        // The authority field is always appended, even when the name is null. The other date
        // fields appear only when present.
        appendField(col1, "الجهة الصادرة", j.getAuthorityName());
        if (j.getReceptionDate() != null) appendField(col1, "تاريخ الاستلام", j.getReceptionDate().format(dateFormatter));
        if (j.getAppealDeadline() != null) appendField(col1, "آخر موعد للاعتراض", j.getAppealDeadline().format(dateFormatter));
        // Column 0 holds dates and authority, and column 1 holds the ruling text. Column 1 stays
        // empty when the verdict text is blank.
        grid.add(col1, 0, 0);

        VBox col2 = new VBox(8);
        col2.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        col2.setMaxWidth(Double.MAX_VALUE);
        if (hasText(j.getVerdictText())) {
            col2.getChildren().add(createFieldBox("منطوق الحكم", j.getVerdictText(), "📜", "#f1f8e9"));
        }
        grid.add(col2, 1, 0);
        card.getChildren().add(grid);

        // Objection deadline badge, warning tone within the next seven days
        if (j.getAppealDeadline() != null) {
            java.time.LocalDate today = java.time.LocalDate.now();
            java.time.LocalDate eDate = j.getAppealDeadline();
            // Deadlines that have already passed get no badge. A deadline falling today still
            // counts as open.
            if (!eDate.isBefore(today)) {
                // The warning tone applies to dates before today plus seven days, which is today
                // through day six. For example, if today is day 10 of a month, days 10 to 16 show
                // the warning and day 17 shows the ok tone.
                boolean isClose = eDate.isBefore(today.plusDays(7));
                Label enforceInfo = new Label("آخر موعد للاعتراض: " + eDate.format(dateFormatter));
                enforceInfo.getStyleClass().addAll("ld-badge", isClose ? "ld-tone-warn" : "ld-tone-ok");
                enforceInfo.setWrapText(true);
                card.getChildren().add(enforceInfo);
            }
        }

        // Judgment attachments (entityType=JUDGMENT)
        VBox attBox = buildAttachmentsBox("JUDGMENT", j.getId());
        if (attBox != null) card.getChildren().add(attBox);

        return card;
    }

    /*
     * Loads one lawsuit's details off the UI thread and renders them into FXML-bound JavaFX nodes.
     * loadLawsuitDetails captures the selected tab and scroll position first, then a BackgroundTask
     * runs buildSnapshot. buildSnapshot clears the DAO cache and gathers the lawsuit, its financial
     * totals, its alerts and per-stage data into one DetailsState. On success, applySnapshot stores
     * that snapshot in viewState and lawsuit and calls renderLawsuit, and renderKpis later reads
     * viewState for the fees card. cleanupCount serves as a load token, so only the newest request's
     * result or error reaches the screen.
     */

    /**
     * Builds a right-to-left list of hyperlinks for one entity's attachments. It returns null both
     * when there are none and when the query throws, so callers must treat null as nothing to
     * show. Each link hands its own attachment to openAttachmentAction.
     */
    private VBox buildAttachmentsBox(String entityType, int entityId) {
        VBox box = new VBox(4);
        box.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        box.setMaxWidth(Double.MAX_VALUE);
        box.getStyleClass().add("ld-attachments");
        try {
            List<Attachment> attachments = lawsuitDao.getAttachmentsByEntity(entityType, entityId);
            if (attachments == null || attachments.isEmpty()) {
                return null;
            }

            Label header = new Label("المرفقات المرتبطة (" + attachments.size() + "):");
            header.getStyleClass().add("ld-session-meta");
            box.getChildren().add(header);

            for (Attachment att : attachments) {
                HBox row = new HBox(8);
                row.setAlignment(Pos.CENTER_LEFT);
                row.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                Hyperlink link = new Hyperlink(att.getFileName());
                link.setOnAction(e -> openAttachmentAction(att, e));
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
            showErrorAndWait("خطأ في البيانات", "معرف القضية غير صحيح");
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
                        showErrorAndWait("خطأ في التحميل", errorMessage);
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
            // The balance is looked up by the trust account's fund id, not by the lawsuit id.
            if (trustAccount != null) {
                snapshot.spacing = lawsuitDao.getTrustFundBalance(trustAccount.getFundId());
            }

            // Awarded fees
            List<Receivable> awardedFees = lawsuitDao.getAwardedFeesByLawsuitId(id);
            if (awardedFees != null) {
                for (Receivable fee : awardedFees) {
                    snapshot.penaltyAmount += fee.getAmount();
                }
            }

            // Receipts
            List<CollectionReceipt> receipts = lawsuitDao.getCollectionReceiptsByLawsuitId(id);
            if (receipts != null) {
                for (CollectionReceipt r : receipts) {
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
            // getDisplayName is called.
            if (finState != null && finState.getStatus() != null) {
                snapshot.statusText = finState.getStatus().getDisplayName();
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
        List<Attachment> allAttachments = new ArrayList<>();
        List<Attachment> stageAttachments = runSafely(() -> lawsuitDao.getAttachmentsByStageId(stageId));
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
                List<Attachment> jAtts = runSafely(() -> lawsuitDao.getAttachmentsByEntity("JUDGMENT", j.getId()));
                if (jAtts != null) allAttachments.addAll(jAtts);
            }
        }
        // Preload the entities the attachments refer to
        for (Attachment att : allAttachments) {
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
        if (stage.getPowerOfAttorney() == null && stage.getPowerOfAttorneyId() != null && stage.getPowerOfAttorneyId() > 0) {
            // Runs only when the stage has no attorney object but a positive power of attorney id,
            // which is passed to the lookup.
            runSafely(() -> lawsuitDao.getPowerOfAttorneyById(stage.getPowerOfAttorneyId()));
        }

        // Execution stage data
        if (stage.getInstanceLevel() == LitigationStage.EXECUTION) {
            // Only execution-level stages query payments, collected amounts, installments,
            // objections, seizures with their auctions, and repayment plans.
            List<ExecutionPayment> payments = runSafely(() -> lawsuitDao.getExecutionPaymentsByStageId(stageId));
            if (payments != null) {
                for (ExecutionPayment p : payments) {
                    runSafely(() -> lawsuitDao.getAttachmentsByEntity("EXECUTION_PAYMENT", p.getId()));
                }
            }
            runSafely(() -> lawsuitDao.getCollectedAmountByStageId(stageId));
            runSafely(() -> InstallmentCalculator.summarizeStage(lawsuitDao, stageId));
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
        try (Connection cn = DatabaseManager.getConnection();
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
            // The last stage that is neither stored nor deleted becomes the current one, because
            // later matches overwrite earlier ones.
            if (!s.isStored() && !s.isDeleted()) {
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

    /*
     * Shows one lawsuit's details in a right-to-left JavaFX screen. It builds one tab for each
     * litigation stage, then a case summary tab and a timeline tab. Each tab's content is built only
     * when the tab is first shown, cached, and placed into a single host box. `populateTabs` must
     * clear the builder and content caches before it rebuilds the tabs. It then selects a tab, redraws
     * the header and shows the selected content. Each stage page has a toolbar whose buttons are bound
     * to that stage. The three add dialogs load an FXML form, save through `lawsuitDao`, store the
     * form's attachments, close, and call `reloadLawsuit`.
     */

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
        if (onClick != null) card.setOnMouseClicked(e -> runOnMouseClick(onClick, e));
        return card;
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
                // Keeps the last stage in list order that is neither stored nor deleted. For
                // stages [A open, B stored, C open], C becomes the default tab.
                if (!closed && !stage.isDeleted()) latestActiveTab = stageTab;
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
        sessionBtn.setOnAction(ev -> onAddSession(currentStage, ev));

        Button judgmentBtn = createSoftButton("حكم", "\uD83D\uDCDC", "-secondary-color");
        judgmentBtn.setOnAction(ev -> onAddJudgment(currentStage, ev));

        Button taskBtn = createSoftButton("مهمة", "\uD83D\uDCCB", "-primary-color");
        taskBtn.setOnAction(ev -> onAddTask(currentStage, ev));

        Button expertBtn = createSoftButton("خبير", "\uD83D\uDC68\u200D\uD83D\uDD2C", "-secondary-color");
        expertBtn.setOnAction(ev -> onAddExpert(currentStage, ev));

        Button investigationBtn = createSoftButton("تحقيق", "\uD83D\uDD0D", "-status-warning-strong");
        investigationBtn.setOnAction(ev -> onAddInvestigation(currentStage, ev));

        Button executionProcBtn = createSoftButton("إجراء تنفيذ", "⚡", "-status-warning-strong");
        executionProcBtn.setOnAction(ev -> onAddProcedure(currentStage, ev));

        Button policeReportBtn = createSoftButton("محضر", "\uD83D\uDC6E", "-status-danger-strong");
        policeReportBtn.setOnAction(ev -> onAddPoliceReport(currentStage, ev));

        Button draftBtn = createSoftButton("صياغة مستند", "\uD83D\uDCC4", "-primary-color");
        draftBtn.setOnAction(ev -> onGenerateDocument(currentStage, ev));

        Button attachBtn = createSoftButton("ربط مستند", "\uD83D\uDD17", "-primary-color");
        attachBtn.setOnAction(ev -> onLinkDocument(currentStage, ev));

        Button appealBtn = createSoftButton("ترقية / طعن", "⏫", "-primary-color");
        appealBtn.setOnAction(ev -> onPromotion(currentStage, ev));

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

            controller.setStageId(targetStageId);
            controller.setLawsuitId(lawsuit.getId());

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
                            // The form hands a new judgment's awarded fee over on it; it is
                            // stored against the judgment as LawsuitBuilder does for the wizard.
                            if (judgment.getAwardedFee() != null) {
                                Receivable receivable = judgment.getAwardedFee();
                                receivable.setLawsuitId(lawsuit.getId());
                                receivable.setStageId(judgment.getStageId());
                                receivable.setAssigneeId(judgment.getId());
                                lawsuitDao.addAwardedFee(receivable);
                            }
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
            controller.setStageId(targetStageId);
            controller.setLawsuitId(lawsuit.getId());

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

    /*
     * Drives the lawsuit details screen: it fills the header from a Lawsuit and its computed
     * ViewState, renders one card per legal stage with its power of attorney, and opens modal dialogs
     * that add or edit experts, investigations, execution procedures and police reports for a given
     * stage. Every dialog follows the same path: load its FXML, hand the form the lawsuit id and stage
     * id, and on save write the entity through lawsuitDao, store its attachments, close the window and
     * call reloadLawsuit so the view is rebuilt from the database. The lawsuit field must be set
     * before any dialog or reload runs, because every path reads its id.
     */

    // Computed per-lawsuit data backing the details view
    private static final class ViewState {
        final Lawsuit lawsuit;
        double totalAmount;
        double paidAmount;
        double remainingAmount;
        double expensesAmount;
        double feesAmount;
        double collectedAmount;
        double dueAmount;
        int stageCount;
        /**
         * Starts as the same placeholder that showLawsuitHeader treats as "no status", so the
         * status chip stays hidden until a real status is computed.
         */
        String statusText = "غير محدد";
        boolean statusFlag;
        List<LawsuitAlert> alerts = new ArrayList<>();
        /**
         * Per-stage row lists keyed by an integer; final, so entries are replaced inside the map
         * rather than by swapping the map.
         */
        final Map<Integer, List<Map<String, Object>>> rowsByStage = new HashMap<>();

        ViewState(Lawsuit lawsuit) {
            this.lawsuit = lawsuit;
        }
    }

    /**
     * Callable-like shape whose call may throw any checked exception, so a DAO call can be passed
     * as a lambda without wrapping SQLException.
     */
    @FunctionalInterface
    private interface ThrowingCall<T> {
        T call() throws Exception;
    }

    // ===== Stage-specific entity actions (expert / investigation / execution / police report) =====

    private void openAddExpertDialog(int stageId) {
        // Only a failed FXML load reaches the IOException handler below; database errors are
        // caught inside the save listener instead.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-expert-form.fxml"));
            Parent dialogRoot = loader.load();
            AddExpertFormController expertForm = loader.getController();
            // The ids are given to the form before it is shown, so they are already in place when
            // the user presses save.
            expertForm.setLawsuitId(lawsuit.getId());
            expertForm.setStageId(stageId);
            expertForm.setListener(new AddExpertFormController.FormListener() {
                @Override
                public void onSave(Expert expert) {
                    try {
                        // An id above zero marks an existing row, which is updated; zero or less
                        // means a new expert, which is inserted.
                        if (expert.getId() > 0) lawsuitDao.updateExpert(expert);
                        else lawsuitDao.addExpert(expert);
                        // Attachments are written only after the expert row, and are keyed by the
                        // type "EXPERT", the expert id, the lawsuit id and the expert's own stage
                        // id rather than the stageId argument.
                        AttachmentUtils.saveAttachments(lawsuitDao, expertForm.getAttachments(), expertForm.getNewAttachments(), "EXPERT", expert.getId(), lawsuit.getId(), expert.getStageId());
                        ((Stage) dialogRoot.getScene().getWindow()).close();
                        // Reloading after the window closes makes the new or changed expert appear
                        // in the rebuilt view.
                        reloadLawsuit();
                        logger.info("Expert saved successfully");
                    } catch (SQLException e) {
                        // On a database failure the dialog is left open, so the entered data stays
                        // available for another attempt.
                        logger.error("Error saving expert", e);
                        showError("خطأ", "حدث خطأ أثناء حفظ الخبير: " + e.getMessage());
                    }
                }
                @Override
                public void onCancel() {
                    ((Stage) dialogRoot.getScene().getWindow()).close();
                }
            });
            Stage stage = new Stage();
            stage.setTitle("إضافة خبير منتدب");
            // Application-modal with the details window as owner; showAndWait below blocks this
            // method until the dialog closes.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());
            // Sizing and scene setup are left to showResponsiveDialog, which must run before
            // showAndWait shows the stage.
            showResponsiveDialog(stage, dialogRoot, 700, 650);
            stage.showAndWait();
        } catch (IOException e) {
            logger.error("Error opening add expert dialog", e);
            showError("خطأ", "حدث خطأ أثناء فتح نافذة إضافة الخبير");
        }
    }

    private void openAddInvestigationDialog(int stageId) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-prosecution-investigation-form.fxml"));
            Parent dialogRoot = loader.load();
            AddProsecutionInvestigationFormController form = loader.getController();
            form.setLawsuitId(lawsuit.getId());
            form.setStageId(stageId);
            form.setListener(new AddProsecutionInvestigationFormController.ProsecutionInvestigationListener() {
                @Override
                public void onSaved(com.example.demo.model.ProsecutionInvestigation investigation) {
                    try {
                        // Same update-or-insert rule as experts: a positive id updates, anything
                        // else inserts.
                        if (investigation.getId() > 0) lawsuitDao.updateProsecutionInvestigation(investigation);
                        else lawsuitDao.addProsecutionInvestigation(investigation);
                        // Investigation attachments come from the form's pending list and are
                        // stored under the type "INVESTIGATION".
                        AttachmentUtils.saveAttachments(lawsuitDao, form.getAttachments(), form.getPendingAttachments(), "INVESTIGATION", investigation.getId(), lawsuit.getId(), investigation.getStageId());
                        ((Stage) dialogRoot.getScene().getWindow()).close();
                        reloadLawsuit();
                        logger.info("Investigation saved successfully");
                    } catch (SQLException e) {
                        logger.error("Error saving investigation", e);
                        showError("خطأ", "حدث خطأ أثناء حفظ التحقيق: " + e.getMessage());
                    }
                }
                @Override
                public void onCancelled() {
                    ((Stage) dialogRoot.getScene().getWindow()).close();
                }
            });
            Stage stage = new Stage();
            stage.setTitle("إضافة تحقيق");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());
            showResponsiveDialog(stage, dialogRoot, 700, 650);
            stage.showAndWait();
        } catch (IOException e) {
            logger.error("Error opening add investigation dialog", e);
            showError("خطأ", "حدث خطأ أثناء فتح نافذة إضافة التحقيق");
        }
    }

    private void openAddProcedureDialog(int stageId) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-execution-procedure-form.fxml"));
            Parent dialogRoot = loader.load();
            AddExecutionProcedureFormController form = loader.getController();
            form.setLawsuitId(lawsuit.getId());
            form.setStageId(stageId);
            form.setListener(new AddExecutionProcedureFormController.ExecutionProcedureFormListener() {
                @Override
                public void onSave(com.example.demo.model.ExecutionProcedure procedure) {
                    try {
                        // Execution procedures travel as ExecutionProcedure objects; the positive-id rule
                        // picks update or insert as in the other dialogs.
                        if (procedure.getId() > 0) lawsuitDao.updateExecutionProcedure(procedure);
                        else lawsuitDao.addExecutionProcedure(procedure);
                        // Stored under the type "EXECUTION", keyed by the procedure id and its own
                        // stage id.
                        AttachmentUtils.saveAttachments(lawsuitDao, form.getAttachments(), form.getPendingAttachments(), "EXECUTION", procedure.getId(), lawsuit.getId(), procedure.getStageId());
                        ((Stage) dialogRoot.getScene().getWindow()).close();
                        reloadLawsuit();
                        logger.info("Execution procedure saved successfully");
                    } catch (SQLException e) {
                        logger.error("Error saving execution procedure", e);
                        showError("خطأ", "حدث خطأ أثناء حفظ إجراء التنفيذ: " + e.getMessage());
                    }
                }
                @Override
                public void onCancel() {
                    ((Stage) dialogRoot.getScene().getWindow()).close();
                }
            });
            Stage stage = new Stage();
            stage.setTitle("إضافة إجراء تنفيذ");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());
            showResponsiveDialog(stage, dialogRoot, 700, 650);
            stage.showAndWait();
        } catch (IOException e) {
            logger.error("Error opening add procedure dialog", e);
            showError("خطأ", "حدث خطأ أثناء فتح نافذة إضافة إجراء التنفيذ");
        }
    }

    private void openAddPoliceReportDialog(int stageId) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-police-report-form.fxml"));
            Parent dialogRoot = loader.load();
            AddPoliceReportFormController form = loader.getController();
            form.setLawsuitId(lawsuit.getId());
            form.setStageId(stageId);
            form.setListener(new AddPoliceReportFormController.ReportFormListener() {
                @Override
                public void onSave(com.example.demo.model.PoliceReport report) {
                    try {
                        if (report.getId() > 0) lawsuitDao.updatePoliceReport(report);
                        else lawsuitDao.addPoliceReport(report);
                        // Unlike the other three dialogs, police-report attachments are uploaded
                        // by the form itself with the saved report, not through AttachmentUtils.
                        form.uploadAttachments(report);
                        ((Stage) dialogRoot.getScene().getWindow()).close();
                        reloadLawsuit();
                        logger.info("Police report saved successfully");
                    } catch (SQLException e) {
                        logger.error("Error saving police report", e);
                        showError("خطأ", "حدث خطأ أثناء حفظ المحضر: " + e.getMessage());
                    }
                }
                @Override
                public void onCancel() {
                    ((Stage) dialogRoot.getScene().getWindow()).close();
                }
            });
            Stage stage = new Stage();
            stage.setTitle("إضافة محضر");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());
            showResponsiveDialog(stage, dialogRoot, 700, 650);
            stage.showAndWait();
        } catch (IOException e) {
            logger.error("Error opening add report dialog", e);
            showError("خطأ", "حدث خطأ أثناء فتح نافذة إضافة المحضر");
        }
    }

    /**
     * Rebuilds the whole view from the database by id, so any in-memory edits not yet saved are
     * replaced.
     */
    private void reloadLawsuit() {
        if (lawsuit != null) loadLawsuitDetails(lawsuit.getId());
    }

    /**
     * Modal error alert owned by the details window; the header text is cleared so only the title
     * and message show, and the call blocks until dismissed.
     */
    private void showErrorAndWait(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.initOwner(rootPane.getScene().getWindow());
        alert.showAndWait();
    }

    /**
     * Builds one stage card, a heading with a status badge above a four-column grid of case
     * fields, and appends it to the given box.
     */
    private void addStageSection(LegalCase legalCase, VBox box) {
        VBox card = createCard();

        HBox head = new HBox(10);
        head.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        head.setAlignment(Pos.CENTER_LEFT);
        head.getStyleClass().add("ld-section-head");

        Region mark = new Region();
        mark.getStyleClass().add("ld-section-mark");
        Label title = new Label("بيانات الدرجة: " + legalCase.getInstanceLevelName());
        title.getStyleClass().add("ld-section-title");

        // A null or whitespace-only status falls back to the placeholder text on the badge.
        String status = (legalCase.getStatus() != null && !legalCase.getStatus().trim().isEmpty())
                ? legalCase.getStatus() : "غير محدد";
        Label badge = new Label(status);
        // Tone defaults to "ok"; a closed state or a finished/closed status clears it, and only a
        // cancelled status on an unfinished stage turns it "bad". Because the finished check runs
        // first, a finished stage whose status is cancelled gets no tone.
        String tone = "ld-tone-ok";
        if (legalCase.isClosed() || "منتهية".equals(legalCase.getStatus()) || "مغلقة".equals(legalCase.getStatus()))
            tone = null;
        else if ("ملغاة".equals(legalCase.getStatus())) tone = "ld-tone-bad";
        badge.getStyleClass().add("ld-badge");
        if (tone != null) badge.getStyleClass().add(tone);

        head.getChildren().addAll(mark, title, badge);

        List<DetailRow> rows = new ArrayList<>();
        // A number with year 2020, such as "123", shows as "123 / 2020"; with no year only the
        // number shows, and a null number gives an empty value even when a year exists.
        rows.add(new DetailRow("رقم القضية", (legalCase.getCaseNumber() != null
                ? legalCase.getCaseNumber() + (legalCase.getCaseYear() != null ? " / " + legalCase.getCaseYear() : "") : ""), "📊"));
        rows.add(new DetailRow("المحكمة", legalCase.getCourtName(), "🏛️"));
        rows.add(new DetailRow("الدائرة", legalCase.getCircuitName(), "🏢"));
        rows.add(new DetailRow("القاضي", legalCase.getJudgeName(), "👨‍⚖️"));
        // These two rows show the clientRole and opponentRole values under the client and
        // opponent capacity labels.
        rows.add(new DetailRow("صفة الموكل", legalCase.getClientRole(), "👤"));
        rows.add(new DetailRow("صفة الخصم", legalCase.getOpponentRole(), "👥"));
        PowerOfAttorney poa = legalCase.getPowerOfAttorney();
        // A power of attorney that is not yet attached is fetched by a positive id and
        // stored on the legal case, so later renders skip the query. A failed query is only
        // logged, and the card is drawn without the power-of-attorney rows.
        if (poa == null && legalCase.getPowerOfAttorneyId() != null && legalCase.getPowerOfAttorneyId() > 0) {
            try {
                poa = lawsuitDao.getPowerOfAttorneyById(legalCase.getPowerOfAttorneyId());
                legalCase.setPowerOfAttorney(poa);
            } catch (SQLException e) {
                logger.error("Failed to load POA on display for stage: {}", legalCase.getId(), e);
            }
        }
        if (poa != null) {
            // Number "55" with type "general" gives "55 (general)"; a null number with a type
            // gives just " (general)".
            String poaInfo = poa.getPoaNumber() != null ? poa.getPoaNumber() : "";
            if (poa.getPoaType() != null && !poa.getPoaType().isEmpty()) poaInfo += " (" + poa.getPoaType() + ")";
            rows.add(new DetailRow("التوكيل المرتبط", poaInfo, "📜"));
            if (poa.getLawyerName() != null && !poa.getLawyerName().isEmpty())
                rows.add(new DetailRow("محامي التوكيل", poa.getLawyerName(), "⚖️"));
        }
        // The stage rows are laid into a grid created with four columns, filled from row 0.
        GridPane grid = createDefaultGrid(4);
        addFieldGrid(grid, rows, 4, 0);

        card.getChildren().addAll(head, grid);
        box.getChildren().add(card);
    }

    // ===== Header: title, eyebrow, subtitle, status chip and window title =====
    private void showLawsuitHeader(Lawsuit l) {
        // A blank case number shows a placeholder, and the year is added only when it is positive,
        // so a year of 0 is left out.
        String num = hasText(l.getCaseNumber()) ? l.getCaseNumber() : "بدون رقم";
        Integer year = l.getCaseYear();
        titleLabel.setText("القضية رقم " + num + (year != null && year > 0 ? " لسنة " + year : ""));

        // Eyebrow: case file label + code + classification as soft trailing details
        StringBuilder eye = new StringBuilder("ملف القضية");
        if (hasText(l.getCaseCode())) {
            eye.append("  ·  كود ").append(l.getCaseCode());
        }
        if (hasText(l.getClassification())) {
            eye.append("  ·  ").append(l.getClassification());
        }
        eyebrowLabel.setText(eye.toString());

        // Court + case type (+ short subject) as the dimmed subtitle
        StringBuilder sub = new StringBuilder();
        if (hasText(l.getCourtName())) sub.append(l.getCourtName());
        if (hasText(l.getCaseType())) {
            if (sub.length() > 0) sub.append("  •  ");
            sub.append(l.getCaseType());
        }
        if (hasText(l.getCaseSubject())) {
            if (sub.length() > 0) sub.append("  •  ");
            // Line breaks are flattened and the subject is cut to 90 characters plus an ellipsis;
            // a 120-character subject shows its first 90, while the tooltip keeps the full text.
            String subject = l.getCaseSubject().replace('\n', ' ').trim();
            if (subject.length() > 90) subject = subject.substring(0, 90) + "…";
            sub.append(subject);
        }
        subtitleLabel.setText(sub.length() > 0 ? sub.toString() : "لا توجد بيانات تعريفية إضافية");
        // The tooltip is cleared when there is no subject, so one from an earlier load does not
        // stay attached.
        subtitleLabel.setTooltip(hasText(l.getCaseSubject())
                ? new Tooltip(l.getCaseSubject()) : null);

        // Status chip: lifecycle status (archived/suspended) wins; otherwise the computed lawsuit status
        LawsuitLifecycleStatus life = l.getLifecycleStatus();
        String statusText;
        String tone;
        // Archived and suspended lifecycle states override the computed status; archived gets no
        // tone and suspended gets "warn".
        if (life == LawsuitLifecycleStatus.ARCHIVED) {
            statusText = life.getDisplayName();
            tone = null;
        } else if (life == LawsuitLifecycleStatus.SUSPENDED) {
            statusText = life.getDisplayName();
            tone = "warn";
        } else {
            statusText = viewState != null ? viewState.statusText : "غير محدد";
            // Maps the computed status text to a tone suffix; any text not listed, including the
            // placeholder, gets no tone.
            switch (statusText) {
                case "نشطة", "نشط", "جارية" -> tone = "ok";
                case "كاسبة", "مكتسبة" -> tone = "info";
                case "منتهية بالصلح", "منتهية" -> tone = "warn";
                case "مرحلة التنفيذ" -> tone = "accent";
                case "وكالة ملغاة" -> tone = "bad";
                default -> tone = null;
            }
        }
        stateChip.setText("●  " + statusText);
        // Earlier tone classes are removed first, because this header is redrawn on every reload
        // and the classes would otherwise pile up.
        stateChip.getStyleClass().removeIf(c -> c.startsWith("ld-tone-"));
        if (tone != null) stateChip.getStyleClass().add("ld-tone-" + tone);
        // When the status is still the placeholder, the chip is hidden and unmanaged, so it takes
        // no space in the layout.
        boolean hasStatus = !"غير محدد".equals(statusText);
        stateChip.setVisible(hasStatus);
        stateChip.setManaged(hasStatus);

        // Archive-manager menu: label depends on lifecycle state
        archiveLawsuitButton.setText(life == LawsuitLifecycleStatus.ARCHIVED
                ? "القضية مؤرشفة — عرض بيانات الحفظ" : "حفظ وأرشفة القضية");

        // Window title: case number (and year)
        Object owner = rootPane.getScene() != null ? rootPane.getScene().getWindow() : null;
        // The scene can be null before the view is attached, and the title is set only when the
        // window is a Stage; number "77" with year 2023 gives "77/2023" in the title.
        if (owner instanceof Stage st) {
            st.setTitle("القضية " + num + (year != null && year > 0 ? "/" + year : "")
                    + " — تفاصيل القضية");
        }
    }

    /*
     * Drives a JavaFX screen that shows one lawsuit and lets the user go back, promote a litigation
     * stage, open the execution stage, or archive the lawsuit. Badge, status and fee widgets are built
     * here with "ld-" style classes, most of them laid out right-to-left. Action handlers work on the
     * lawsuit field and do nothing while it is null. They open dialog windows through FXMLLoader and
     * StageLayout.showStage and give those dialogs callbacks that reload the lawsuit on success. A
     * stage id to select is put in pendingTabData before a reload, and stage tabs carry their stage id
     * as Integer user data, which is how promotion finds the chosen stage.
     */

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

    private VBox createDateStat(String title, String label, LocalDate date, String tone) {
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
                showErrorAndWait("خطأ", "حدث خطأ أثناء العودة للشاشة السابقة");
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
                if (s.getPromotedToStageId() == null && !s.isClosed()) {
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
            showErrorAndWait("تنبيه", "لا توجد درجات تقاضي متاحة للترقية.");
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
            showErrorAndWait("خطأ", "تعذر فتح درجة التنفيذ: " + e.getMessage());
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
        if (lawsuit.getLifecycleStatus() == LawsuitLifecycleStatus.ARCHIVED) {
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
            showErrorAndWait("خطأ", "لا يمكن فتح نافذة الأرشفة: " + e.getMessage());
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
            showErrorAndWait("خطأ", "لا يمكن فتح نافذة ترقية الدرجة: " + e.getMessage());
        }
    }

    /*
     * Drives a JavaFX detail screen for one lawsuit, with handlers that delete it, add a litigation
     * stage, and edit or delete judicial sessions through a DataAccess instance. Every handler works
     * on the lawsuit held in the shared lawsuit field and returns early with an error dialog when it
     * is null. Changes that succeed call loadLawsuitDetails with the lawsuit id so the screen shows
     * the new data. Messages go through showAlert, which queues its dialog on the FX thread, while
     * confirmations block in place and return the user's choice.
     */

    /**
     * Values collected for one lawsuit's financial summary.
     */
    private static final class FeesSnapshot {
        /**
         * The lawsuit is fixed when the snapshot is built, while the amounts and itemCount start
         * at zero, hasData starts false, and the list and map start empty, so an unfilled snapshot
         * reads as having no data.
         */
        final Lawsuit lawsuit;
        double totalAmount;
        double paidAmount;
        double remainingAmount;
        double expensesAmount;
        double advanceAmount;
        double refundAmount;
        double balanceAmount;
        int itemCount;
        String statusLabel = "غير محدد";
        boolean hasData;
        List<LawsuitAlert> alerts = new ArrayList<>();
        final Map<Integer, List<Map<String, Object>>> rowsByStage = new HashMap<>();

        FeesSnapshot(Lawsuit lawsuit) {
            this.lawsuit = lawsuit;
        }
    }

    @FXML
    private void handleDeleteLawsuit() {
        // Guard comes first because every later step dereferences the lawsuit.
        if (lawsuit == null) {
            showError("خطأ", "لا توجد قضية محددة للحذف.");
            return;
        }

        // Only ARCHIVED lawsuits may be permanently deleted without the archive prompt
        if (lawsuit.getLifecycleStatus() != LawsuitLifecycleStatus.ARCHIVED) {
            Alert archivePrompt = new Alert(Alert.AlertType.CONFIRMATION);
            archivePrompt.setTitle("إدارة حالة القضية");
            archivePrompt.setHeaderText("القضية ما زالت نشطة");
            archivePrompt.setContentText(
                "يُوصى بأرشفة وحفظ القضية بدلاً من حذفها نهائياً لتفادي فقدان السجلات المالية والتقارير.\n\n"
                + "هل ترغب في أرشفة القضية أم متابعة الحذف النهائي؟"
            );
            archivePrompt.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

            ButtonType btnArchive = new ButtonType("📦 أرشفة القضية");
            ButtonType btnDelete  = new ButtonType("🗑️ حذف نهائي (خطر)", ButtonBar.ButtonData.OTHER);
            ButtonType btnCancel  = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
            archivePrompt.getButtonTypes().setAll(btnArchive, btnDelete, btnCancel);

            // Dismissing the dialog yields the cancel button (or an empty Optional); the check
            // below treats that like cancel and stops.
            Optional<ButtonType> response = archivePrompt.showAndWait();
            if (response.isPresent() && response.get() == btnArchive) {
                handleArchiveLawsuit();
                return;
            }
            // Only the explicit delete button lets a non-archived lawsuit continue to the
            // permission check.
            if (!response.isPresent() || response.get() != btnDelete) return;
        }

        // Enforce LAWSUIT_DELETE permission before a hard delete
        if (!PermissionGuard.requirePermission("LAWSUIT_DELETE", "حذف قضية نهائياً")) return;

        // Check for stages
        int stagesCount = lawsuit.getStages() != null ? lawsuit.getStages().size() : 0;
        
        // Count all related entities
        int totalSessions = 0;
        int totalJudgments = 0;
        int totalTasks = 0;
        int totalExperts = 0;
        
        // Counts are summed over all stages, skipping null collections; for example two stages
        // with 3 and 1 sessions give totalSessions 4.
        if (lawsuit.getStages() != null) {
            for (LegalCase stage : lawsuit.getStages()) {
                if (stage.getSessions() != null) totalSessions += stage.getSessions().size();
                if (stage.getJudgments() != null) totalJudgments += stage.getJudgments().size();
                if (stage.getAdministrativeTasks() != null) totalTasks += stage.getAdministrativeTasks().size();
                if (stage.getExperts() != null) totalExperts += stage.getExperts().size();
            }
        }

        StringBuilder warningMessage = new StringBuilder();
        warningMessage.append("سيتم حذف القضية رقم: ")
                     .append(lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "غير محدد");
        // The year is appended only when present, so the heading reads number/year or just the
        // number or its placeholder.
        if (lawsuit.getCaseYear() != null) {
            warningMessage.append("/").append(lawsuit.getCaseYear());
        }
        warningMessage.append("\n\n");
        warningMessage.append("سيتم حذف جميع البيانات المرتبطة بشكل نهائي:\n");
        
        // Each count line is added only when that count is above zero, so a lawsuit without stages
        // lists just the three fixed categories below.
        if (stagesCount > 0) {
            warningMessage.append("• درجات التقاضي: ").append(stagesCount).append("\n");
        }
        if (totalSessions > 0) {
            warningMessage.append("• الجلسات القضائية: ").append(totalSessions).append("\n");
        }
        if (totalJudgments > 0) {
            warningMessage.append("• الأحكام: ").append(totalJudgments).append("\n");
        }
        if (totalTasks > 0) {
            warningMessage.append("• المهام الإدارية: ").append(totalTasks).append("\n");
        }
        if (totalExperts > 0) {
            warningMessage.append("• الخبراء: ").append(totalExperts).append("\n");
        }
        
        warningMessage.append("• إجراءات التنفيذ والتحقيقات والمحاضر\n");
        warningMessage.append("• الرسوم والمدفوعات والمصروفات\n");
        warningMessage.append("• التقويم والأحداث المرتبطة\n\n");
        warningMessage.append("⚠️ هذا الإجراء لا يمكن التراجع عنه!");
        
        Alert confirmationAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmationAlert.setTitle("تأكيد حذف القضية");
        confirmationAlert.setHeaderText("⚠️ تحذير: حذف قضية بالكامل");
        confirmationAlert.setContentText(warningMessage.toString());
        confirmationAlert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        confirmationAlert.getDialogPane().setMinWidth(500);

        Optional<ButtonType> result = confirmationAlert.showAndWait();
        // Only OK deletes; Cancel or dismissing the dialog leaves the data untouched.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                lawsuitDao.deleteLawsuit(lawsuit.getId());
                logger.info("Lawsuit {} deleted successfully", lawsuit.getId());
                // Audit entry
                AuditLogService.getInstance().log(
                    "LAWSUIT_DELETE", "LAWSUIT", lawsuit.getId(),
                    "حذف القضية من شاشة التفاصيل: " + (lawsuit.getCaseNumber() != null ? lawsuit.getCaseNumber() : "#" + lawsuit.getId()));
                // showSuccess only queues its dialog through Platform.runLater, so the navigation
                // below runs first and the notice appears afterward.
                showSuccess("تم الحذف", "تم حذف القضية وجميع البيانات المرتبطة بها بنجاح.");

                // Navigate back, or close the window when no back callback is set
                if (backCallback != null) {
                    backCallback.run();
                } else {
                    // Reached only when no back callback was given, so a standalone window closes
                    // itself.
                    Stage stage = (Stage) rootPane.getScene().getWindow();
                    if (stage != null) stage.close();
                }
            } catch (SQLException e) {
                logger.error("Error deleting lawsuit", e);
                showError("خطأ في الحذف", "فشل في حذف القضية: " + e.getMessage());
            }
        }
    }

    @FXML
    private void handleAddStage() {
        logger.debug("Add stage button clicked");
        if (lawsuit == null) {
            showError("خطأ", "لا توجد قضية محددة");
            return;
        }

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-stage-dialog.fxml"));
            Parent root = loader.load();

            AddStageDialogController controller = loader.getController();
            // The dialog controller needs the lawsuit id before it is shown so that a new stage is
            // tied to this lawsuit.
            controller.setLawsuitId(lawsuit.getId());
            controller.setClientId(lawsuit.getClientId());

            Stage stage = new Stage();
            stage.setTitle("إضافة درجة تقاضي جديدة");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(rootPane.getScene().getWindow());
            showResponsiveDialog(stage, root, 600, 550);
            stage.setResizable(false);

            // The callback is registered before showAndWait blocks, so completing the dialog
            // closes it, refreshes this screen and queues a success notice.
            controller.setCompletionCallback(() -> {
                stage.close();
                loadLawsuitDetails(lawsuit.getId()); // Refresh
                showSuccessNotice("نجاح", "تم إضافة درجة التقاضي بنجاح");
            });

            // Blocks until the modal stage closes, whether through the completion callback or the
            // user.
            stage.showAndWait();

        } catch (IOException e) {
            logger.error("Failed to load add stage dialog", e);
            showError("خطأ", "فشل في تحميل نافذة إضافة درجة التقاضي");
        }
    }

    public void setOnBackCallback(Runnable callback) {
        this.backCallback = callback;
    }

    public void setOnEditCallback(Runnable callback) {
        this.onEditCallback = callback;
    }

    /**
     * Returns the live reference, null when nothing is loaded.
     */
    public Lawsuit getCurrentLawsuit() {
        return lawsuit;
    }

    private void showError(String title, String message) {
        showAlert(Alert.AlertType.ERROR, title, message, "-status-danger-strong");
    }

    private void showSuccess(String title, String message) {
        showAlert(Alert.AlertType.INFORMATION, title, message, "-status-success-strong");
    }

    /**
     * Every call is posted with Platform.runLater, so it is safe to call from any thread, and the
     * caller never waits for the dialog to close.
     */
    private void showAlert(Alert.AlertType type, String title, String message, String color) {
        Platform.runLater(() -> {
            try {
                Alert alert = new Alert(type);
                alert.setTitle(title);
                alert.setHeaderText(null);
                alert.setContentText(message);

                // Apply design styling
                DialogPane dialogPane = alert.getDialogPane();
                dialogPane.setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
                dialogPane.setStyle("-fx-background-color: -bg-card;" +
                                    "-fx-text-fill: -text-primary;" +
                                    "-fx-font-family: 'Segoe UI';" +
                                    "-fx-font-size: 14px;");

                // Style the OK button to match app theme
                dialogPane.lookupButton(ButtonType.OK)
                        .setStyle("-fx-background-color: " + color + ";" +
                                  "-fx-text-fill: white;" +
                                  "-fx-font-weight: bold;" +
                                  "-fx-background-radius: 6;" +
                                  "-fx-cursor: hand;");

                alert.showAndWait();
            } catch (Exception e) {
                logger.error("Error showing alert", e);
            }
        });
    }

    /**
     * Creates an icon-only action button; icon images are loaded once and cached.
     */
    private Button createIconButton(String iconName, String tooltip, String styleClass) {
        Button btn = new Button("");
        btn.getStyleClass().add("ld-card-action");

        // Cache icon Image objects, reused for all buttons
        Image icon = iconCache.computeIfAbsent(iconName, name -> {
            try (InputStream stream = getClass().getResourceAsStream("/com/example/demo/icons/" + name)) {
                if (stream != null) {
                    // Images are scaled to 18 by 18 pixels with preserved ratio and smoothing, so
                    // every button shares one small decoded copy.
                    return new Image(stream, 18, 18, true, true);
                }
            } catch (IOException e) {
                logger.debug("Could not load icon: {}", name);
            }
            return null;
        });
        // Without an icon the button keeps its empty text and shows nothing but its style.
        if (icon != null) {
            btn.setGraphic(new ImageView(icon));
        }

        // Tooltip and extra style class are optional; null skips them.
        if (tooltip != null) {
            Tooltip tt = new Tooltip(tooltip);
            btn.setTooltip(tt);
        }

        if (styleClass != null) {
            btn.getStyleClass().add(styleClass);
        }

        return btn;
    }

    /**
     * Shows an informational success notice.
     */
    private void showSuccessNotice(String title, String message) {
        showAlert(Alert.AlertType.INFORMATION, title, message, "-status-success-strong");
    }

    /**
     * Shows a confirmation dialog with message and returns the user's choice.
     */
    private Optional<ButtonType> showConfirmation(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.LEFT_TO_RIGHT);
        // An owner is set only when the whole scene and window chain exists, so this works before
        // the view is attached to a window.
        if (rootPane != null && rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
            alert.initOwner(rootPane.getScene().getWindow());
        }
        // Blocks until the user answers; callers compare the result with ButtonType.OK.
        return alert.showAndWait();
    }

    private void editSession(JudicialSession session) {
        // Both the session and the current lawsuit are required because onSave needs the lawsuit
        // id to sync attachments and refresh.
        if (session == null || lawsuit == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judicial-session-form.fxml"));
            VBox root = loader.load();
            AddJudicialSessionFormController controller = loader.getController();
            controller.setSession(session);
            controller.setListener(new AddJudicialSessionFormController.SessionFormListener() {
                @Override
                public void onSave(JudicialSession s) {
                    try {
                        // Attachments are synced only after updateSession succeeds; an
                        // SQLException skips the sync and the refresh.
                        lawsuitDao.updateSession(s);
                        // Attachments are linked to the owner type "SESSION", the session id, the
                        // lawsuit id and the session's stage id.
                        com.example.demo.utilities.AttachmentUtils.saveAttachments(lawsuitDao, controller.getAttachments(), controller.getPendingAttachments(), "SESSION", s.getId(), lawsuit.getId(), s.getStageId());
                        showSuccessNotice("نجاح", "تم تحديث بيانات الجلسة بنجاح.");
                        loadLawsuitDetails(lawsuit.getId());
                    } catch (SQLException e) {
                        logger.error("Error updating session", e);
                        showError("خطأ في قاعدة البيانات", "فشل تحديث بيانات الجلسة: " + e.getMessage());
                    }
                    // Runs after both success and failure, so the form closes even when the save
                    // fails.
                    closeDialog();
                }

                @Override
                public void onCancel() {
                    closeDialog();
                }
            });
            showFormDialog(root, "تعديل الجلسة");
        } catch (IOException e) {
            logger.error("Failed to load session form", e);
            showError("خطأ", "فشل في فتح نموذج تعديل الجلسة: " + e.getMessage());
        }
    }

    private void confirmDeleteSession(JudicialSession session) {
        // session must be non-null because it is dereferenced here; when it has no date, the
        // prompt shows its id instead.
        Optional<ButtonType> result = showConfirmation(
            "تأكيد الحذف",
            "هل أنت متأكد من حذف الجلسة بتاريخ " + (session.getSessionDate() != null ? session.getSessionDate().format(dateFormatter) : session.getId()) + "؟"
        );
        if (result.isPresent() && result.get() == ButtonType.OK) {
            try {
                lawsuitDao.deleteSession(session.getId());
                showSuccessNotice("نجاح", "تم حذف الجلسة بنجاح.");
                // The refresh is skipped when no lawsuit is loaded, though the session is still
                // deleted.
                if (lawsuit != null) {
                    loadLawsuitDetails(lawsuit.getId());
                }
            } catch (SQLException e) {
                logger.error("Error deleting session", e);
                showError("خطأ", "فشل حذف الجلسة: " + e.getMessage());
            }
        }
    }

    /*
     * Drives a lawsuit details screen: it holds the current Lawsuit and offers edit and delete actions
     * for its investigations, execution procedures, experts, police reports and judgments. All reads
     * and writes go through a DataAccess proxy that CachingProxyHandler builds around a
     * DatabaseFacade. An edit loads an FXML form, hands the record to the form's controller and
     * registers a listener; on save it updates the row, stores attachments and then calls
     * loadLawsuitDetails with the lawsuit id. A delete first asks for confirmation, and only an OK
     * answer removes the row and reloads. cleanup resets the shared state: the lawsuit, the callbacks,
     * the lazy stage-tab maps, the proxy cache and the single form dialog.
     */

    // ==================== OWNER ACTIONS ====================

    /**
     * Edit investigation
     */
    private void editInvestigation(ProsecutionInvestigation investigation) {
        // Both are needed later: onSaved reads lawsuit.getId() for the attachments and the reload,
        // so with either one missing the method returns without opening a form.
        if (investigation == null || lawsuit == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-prosecution-investigation-form.fxml"));

            VBox form = loader.load();
            AddProsecutionInvestigationFormController controller =
                    loader.getController();
            // Filled before the listener is set, so the form opens with the existing values.
            controller.setInvestigation(investigation);

            controller.setListener(new AddProsecutionInvestigationFormController.ProsecutionInvestigationListener() {
                @Override
                public void onSaved(ProsecutionInvestigation updated) {
                    try {
                        // The row is updated before the attachments are saved. An SQLException
                        // from either step skips the success notice and the reload, and only shows
                        // the error.
                        lawsuitDao.updateProsecutionInvestigation(updated);

                        AttachmentUtils.saveAttachments(lawsuitDao, controller.getAttachments(), controller.getPendingAttachments(), "INVESTIGATION", updated.getId(), lawsuit.getId(), updated.getStageId());

                        showSuccessNotice("نجاح", "تم تحديث بيانات التحقيق بنجاح.");
                        loadLawsuitDetails(lawsuit.getId());
                    } catch (SQLException e) {
                        logger.error("Error updating investigation", e);
                        showError("خطأ في قاعدة البيانات", "فشل تحديث بيانات التحقيق: " + e.getMessage());
                    }
                    // Outside the try, so the dialog closes after both a success and a failure.
                    closeDialog();
                }

                @Override
                public void onCancelled() {
                    closeDialog();
                }
            });

            // Opens the dialog without blocking; the save and cancel work happens later, in the
            // listener.
            showFormDialog(form, "تعديل التحقيق");
        } catch (IOException e) {
            logger.error("Failed to load investigation form", e);
            showError("خطأ", "فشل في فتح نموذج تعديل التحقيق: " + e.getMessage());
        }
    }

    /**
     * Delete investigation
     */
    private void deleteInvestigation(ProsecutionInvestigation investigation) {
        // The prompt shows the investigation number, or the id when the number is null.
        String msg = "هل أنت متأكد من حذف التحقيق رقم " + (investigation.getInvestigationNumber() != null
                ? investigation.getInvestigationNumber() : investigation.getId()) + "؟";
        Optional<ButtonType> res = showConfirmation("تأكيد الحذف", msg);
        // Any answer other than OK, including an empty Optional when the dialog is dismissed,
        // leaves the record untouched.
        if (res.isPresent() && res.get() == ButtonType.OK) {
            try {
                lawsuitDao.deleteProsecutionInvestigation(investigation.getId());
                showSuccessNotice("نجاح", "تم حذف التحقيق بنجاح.");
                // Reloads only while a lawsuit is still set.
                if (lawsuit != null) loadLawsuitDetails(lawsuit.getId());
            } catch (SQLException e) {
                logger.error("Error deleting investigation", e);
                showError("خطأ", "فشل حذف التحقيق: " + e.getMessage());
            }
        }
    }

    /**
     * Edit execution procedure
     */
    private void editExecutionProcedure(ExecutionProcedure procedure) {
        if (procedure == null || lawsuit == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-execution-procedure-form.fxml"));

            VBox form = loader.load();
            AddExecutionProcedureFormController ctrl = loader.getController();
            // Same flow as editInvestigation, but the form is filled through loadProcedure.
            ctrl.loadProcedure(procedure);

            ctrl.setListener(new AddExecutionProcedureFormController.ExecutionProcedureFormListener() {
                @Override
                public void onSave(ExecutionProcedure updated) {
                    try {
                        lawsuitDao.updateExecutionProcedure(updated);

                        // Attachments are stored under the EXECUTION kind with the procedure id,
                        // lawsuit id and stage id.
                        AttachmentUtils.saveAttachments(lawsuitDao, ctrl.getAttachments(), ctrl.getPendingAttachments(), "EXECUTION", updated.getId(), lawsuit.getId(), updated.getStageId());

                        showSuccessNotice("نجاح", "تم تحديث بيانات إجراء التنفيذ بنجاح.");
                        loadLawsuitDetails(lawsuit.getId());
                    } catch (SQLException e) {
                        logger.error("Error updating execution procedure", e);
                        showError("خطأ في قاعدة البيانات", "فشل تحديث بيانات إجراء التنفيذ: " + e.getMessage());
                    }
                    closeDialog();
                }

                @Override
                public void onCancel() {
                    closeDialog();
                }
            });

            showFormDialog(form, "تعديل إجراء التنفيذ");
        } catch (IOException e) {
            logger.error("Failed to load execution procedure form", e);
            showError("خطأ", "فشل في فتح نموذج تعديل إجراء التنفيذ: " + e.getMessage());
        }
    }

    /**
     * Delete execution procedure
     */
    private void deleteExecutionProcedure(ExecutionProcedure procedure) {
        // Unlike the other delete prompts, this one always names the procedure by its id.
        Optional<ButtonType> res = showConfirmation("تأكيد الحذف",
                "هل أنت متأكد من حذف إجراء التنفيذ رقم: " + procedure.getId() + "؟");
        if (res.isPresent() && res.get() == ButtonType.OK) {
            try {
                lawsuitDao.deleteExecutionProcedure(procedure.getId());
                showSuccessNotice("نجاح", "تم حذف إجراء التنفيذ بنجاح.");
                if (lawsuit != null) loadLawsuitDetails(lawsuit.getId());
            } catch (SQLException e) {
                logger.error("Error deleting execution procedure", e);
                showError("خطأ", "فشل حذف إجراء التنفيذ: " + e.getMessage());
            }
        }
    }

    /**
     * Edit expert
     */
    private void editExpert(Expert expert) {
        if (expert == null || lawsuit == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-expert-form.fxml"));

            VBox formContent = loader.load();
            AddExpertFormController controller = loader.getController();
            // The lawsuit id is handed over before the expert record.
            controller.setLawsuitId(lawsuit.getId());
            controller.setExpert(expert);

            controller.setListener(new AddExpertFormController.FormListener() {
                @Override
                public void onSave(Expert updated) {
                    try {
                        lawsuitDao.updateExpert(updated);

                        // Uses getNewAttachments where the investigation and procedure forms use
                        // getPendingAttachments.
                        AttachmentUtils.saveAttachments(lawsuitDao, controller.getAttachments(), controller.getNewAttachments(),  "EXPERT", updated.getId(), lawsuit.getId(), updated.getStageId());

                        showSuccessNotice("نجاح", "تم تحديث بيانات الخبير بنجاح.");
                        loadLawsuitDetails(lawsuit.getId());
                    } catch (SQLException e) {
                        logger.error("Error updating expert", e);
                        showError("خطأ في قاعدة البيانات", "فشل تحديث بيانات الخبير: " + e.getMessage());
                    }
                    closeDialog();
                }

                @Override
                public void onCancel() {
                    closeDialog();
                }
            });

            showFormDialog(formContent, "تعديل بيانات الخبير");
        } catch (IOException e) {
            logger.error("Failed to load expert form", e);
            showError("خطأ", "فشل في فتح نموذج تعديل الخبير: " + e.getMessage());
        }
    }

    /**
     * Delete expert
     */
    private void deleteExpert(Expert expert) {
        // Names the expert, or falls back to the id when the name is null.
        Optional<ButtonType> res = showConfirmation("تأكيد الحذف",
                "هل أنت متأكد من حذف الخبير: " + (expert.getName() != null ? expert.getName() : expert.getId()) + "؟");
        if (res.isPresent() && res.get() == ButtonType.OK) {
            try {
                lawsuitDao.deleteExpert(expert.getId());
                showSuccessNotice("نجاح", "تم حذف الخبير بنجاح.");
                if (lawsuit != null) loadLawsuitDetails(lawsuit.getId());
            } catch (SQLException e) {
                logger.error("Error deleting expert", e);
                showError("خطأ", "فشل حذف الخبير: " + e.getMessage());
            }
        }
    }

    /**
     * Edit police report
     */
    private void editPoliceReport(PoliceReport report) {
        if (report == null || lawsuit == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-police-report-form.fxml"));

            VBox form = loader.load();
            AddPoliceReportFormController ctrl = loader.getController();
            ctrl.loadReport(report);

            ctrl.setListener(new AddPoliceReportFormController.ReportFormListener() {
                @Override
                public void onSave(PoliceReport updated) {
                    try {
                        lawsuitDao.updatePoliceReport(updated);

                        // Police-report attachments are uploaded by the form controller itself for
                        // the updated report, not through AttachmentUtils. This runs after the row
                        // update succeeds.
                        ctrl.uploadAttachments(updated);

                        showSuccessNotice("نجاح", "تم تحديث بيانات المحضر بنجاح.");
                        loadLawsuitDetails(lawsuit.getId());
                    } catch (SQLException e) {
                        logger.error("Error updating police report", e);
                        showError("خطأ في قاعدة البيانات", "فشل تحديث بيانات المحضر: " + e.getMessage());
                    }
                    closeDialog();
                }

                @Override
                public void onCancel() {
                    closeDialog();
                }
            });

            showFormDialog(form, "تعديل المحضر");
        } catch (IOException e) {
            logger.error("Failed to load police report form", e);
            showError("خطأ", "فشل في فتح نموذج تعديل المحضر: " + e.getMessage());
        }
    }

    /**
     * Delete police report
     */
    private void deletePoliceReport(PoliceReport report) {
        // Uses the report number, or the id when the number is null.
        Optional<ButtonType> res = showConfirmation("تأكيد الحذف",
                "هل أنت متأكد من حذف المحضر رقم: " + (report.getReportNumber() != null ? report.getReportNumber() : report.getId()) + "؟");
        if (res.isPresent() && res.get() == ButtonType.OK) {
            try {
                lawsuitDao.deletePoliceReport(report.getId());
                showSuccessNotice("نجاح", "تم حذف المحضر بنجاح.");
                if (lawsuit != null) loadLawsuitDetails(lawsuit.getId());
            } catch (SQLException e) {
                logger.error("Error deleting police report", e);
                showError("خطأ", "فشل حذف المحضر: " + e.getMessage());
            }
        }
    }

    /**
     * Edit judgment
     */
    private void editJudgment(Judgment judgment) {
        if (judgment == null || lawsuit == null) return;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-judgment-form.fxml"));

            // Loaded as a Parent and shown in its own modal Stage rather than through
            // showFormDialog.
            Parent form = loader.load();
            AddJudgmentController controller = loader.getController();
            controller.setLawsuit(lawsuit);
            controller.setJudgment(judgment);
            // With a listener the form hands the edited judgment back instead of inserting it,
            // so the row it was opened with is updated.
            controller.setListener(new AddJudgmentController.JudgmentSaveListener() {
                @Override
                public void onJudgmentSaved(Judgment saved) {
                    try {
                        lawsuitDao.updateJudgment(saved);
                        controller.saveAttachments(saved);
                        ((Stage) form.getScene().getWindow()).close();
                    } catch (SQLException e) {
                        logger.error("Error updating judgment", e);
                        showError("خطأ", "فشل تحديث الحكم: " + e.getMessage());
                    }
                }

                @Override
                public void onCancelled() {
                    ((Stage) form.getScene().getWindow()).close();
                }
            });

            Stage newStage = new Stage();
            newStage.initModality(Modality.APPLICATION_MODAL);
            // Modality and owner are set before the stage is shown, because JavaFX rejects these
            // calls once a stage has been shown.
            newStage.initOwner(rootPane.getScene().getWindow());
            newStage.setTitle("تعديل الحكم");
            // Judgment dialog size is 700 by 650, versus 700 by 600 in showFormDialog.
            showResponsiveDialog(newStage, form, 700, 650);

            newStage.showAndWait();
            // Runs once showAndWait returns, so the details reload whether the judgment was saved
            // or the window was just closed.
            loadLawsuitDetails(lawsuit.getId());
        } catch (IOException e) {
            logger.error("Failed to load judgment form", e);
            showError("خطأ", "فشل في فتح نموذج تعديل الحكم: " + e.getMessage());
        }
    }

    /**
     * Delete judgment
     */
    private void deleteJudgment(Judgment judgment) {
        // A null stage name adds nothing, and the date part is added only when a decision date exists;
        // with both missing the prompt ends right after the fixed text.
        Optional<ButtonType> res = showConfirmation("تأكيد الحذف",
                "هل أنت متأكد من حذف الحكم " + (judgment.getStageName() != null ? judgment.getStageName() : "") +
                        (judgment.getDecisionDate() != null ? " بتاريخ " + judgment.getDecisionDate().format(dateFormatter) : "") + "؟");
        if (res.isPresent() && res.get() == ButtonType.OK) {
            try {
                lawsuitDao.deleteJudgment(judgment.getId());
                showSuccessNotice("نجاح", "تم حذف الحكم بنجاح.");
                if (lawsuit != null) loadLawsuitDetails(lawsuit.getId());
            } catch (SQLException e) {
                logger.error("Error deleting judgment", e);
                showError("خطأ", "فشل حذف الحكم: " + e.getMessage());
            }
        }
    }

    // ==================== UI HELPERS ====================

    public void cleanup() {
        logger.debug("Cleaning up LawsuitDetailsController");
        // Counts every call; nothing in this class reads it.
        cleanupCount++;
        // The references below are released after the timeline is stopped.
        if (animationTimeline != null) animationTimeline.stop();
        lawsuit = null;
        viewState = null;
        backCallback = null;
        onEditCallback = null;

        stageBuilders.clear();
        stageContents.clear();

        // Drops whatever the caching proxy holds, so the next lawsuit shown does not start from
        // entries loaded for this one.
        daoFactory.clearCache();

        if (stageHost != null) stageHost.getChildren().clear();

        if (stagesTabPane != null) stagesTabPane.getTabs().clear();

        // Closing the dialog comes last, after the state it could act on has been reset.
        closeDialog();

    }

    private void showFormDialog(VBox formContent, String title) {
        // Only one form dialog is kept: a previous one that is still showing is closed before the
        // field is overwritten.
        if (dialogStage != null && dialogStage.isShowing()) dialogStage.close();
        dialogStage = new Stage();
        dialogStage.initModality(Modality.APPLICATION_MODAL);
        dialogStage.initOwner(rootPane.getScene().getWindow());
        dialogStage.setTitle(title);

        // fitToWidth stretches the form to the dialog width, so tall forms scroll vertically
        // instead of being cut off.
        ScrollPane scroll = new ScrollPane(formContent);
        scroll.setFitToWidth(true);
        scroll.setStyle("-fx-background-color: transparent;");
        showResponsiveDialog(dialogStage, scroll, 700, 600);

        // show() returns at once; unlike the judgment editor, the outcome arrives later through
        // the form's listener.
        dialogStage.show();
    }

    /*
     * Builds the content of a JavaFX lawsuit details screen from a per-view DetailsState snapshot held
     * in viewState. renderFinancials rebuilds a financial card inside financialSection. renderAlerts
     * inserts a banner of urgent alerts directly after kpiRow inside contentContainer. Both renderers
     * read their data from viewState, and both clear their earlier output before drawing, so calling
     * them again replaces the old content instead of stacking it. showResponsiveDialog sizes a dialog
     * stage to the screen that holds the owner window, styles its scene and centres it, and
     * closeDialog later closes the stage kept in dialogStage.
     */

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
        g2.add(createStatBox("إجمالي المصروفات", s.bottomMargin, currency, "warn", false), 0, 0);
        g2.add(createStatBox("رصيد أمانات الخبراء", s.spacing, currency, "violet", false), 1, 0);
        g2.add(createStatBox("الأتعاب المحكوم بها", s.penaltyAmount, currency, "info", false), 2, 0);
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
            if (a.getPriority() == LawsuitAlert.Priority.CRITICAL || a.getPriority() == LawsuitAlert.Priority.HIGH) important.add(a);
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

            Label dot  = new Label(a.getAlertType().getEmoji());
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
            // event to navigateToStage.
            row.setOnMouseClicked(ev -> navigateToStage(a, ev));
            box.getChildren().add(row);
        }

        int idx = contentContainer.getChildren().indexOf(kpiRow);
        contentContainer.getChildren().add(idx + 1, box);
    }

    /*
     * Builds the read-only JavaFX details view for one lawsuit. populateCaseDetails empties a host
     * VBox and refills it with cards: elapsed time since registration, the last and next timeline
     * events, entity counts, expert fee totals, administrative task tallies and a list of stages. The
     * timeline comes from fetchTimeline, which wraps CaseEventBuilder and falls back to an empty
     * mutable list so the sort that follows still works. printNode prints any node after a print
     * dialog owned by rootPane's window and reports the outcome through alerts. Text is Arabic, so
     * most containers are set right-to-left.
     */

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
        // has one is used, whatever its deleted flag.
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

        // These tallies skip deleted stages, so their sessions, judgments and other records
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
                if (c.isDeleted()) continue;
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
        // This count uses the full stage list, so unlike the other cells it includes deleted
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

        // Fee sums cover only experts of non-deleted stages, adding each expert's estimated and
        // paid fees.
        double grandTotalFees = 0.0;
        double grandPaidFees = 0.0;
        if (l.getStages() != null) {
            for (LegalCase c : l.getStages()) {
                if (c.isDeleted()) continue;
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

        // Each non-deleted task is counted at most once. The completed and in-progress statuses
        // are matched by exact string; any other status counts as overdue only when it has a due
        // date before today and is not the cancelled status. A pending task due tomorrow, or one
        // with no due date, lands in no box, so the three numbers need not add up to the
        // administrative task count above.
        int completedTasks = 0;
        int inProgressTasks = 0;
        int overdueTasks = 0;
        if (l.getStages() != null) {
            for (LegalCase c : l.getStages()) {
                if (c.isDeleted()) continue;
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

        // Deleted stages are skipped here too; when every stage is deleted the list stays empty
        // and the placeholder is not shown, because it appears only for a null or empty stage
        // list.
        if (l.getStages() != null && !l.getStages().isEmpty()) {
            for (LegalCase c : l.getStages()) {
                if (c.isDeleted()) continue;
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
                showErrorAndWait("خطأ", "فشلت عملية الطباعة");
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

    /*
     * Builds the right-to-left event timeline tab for one lawsuit. It loads the events once, then adds
     * a statistics strip, a filter bar, a date-range bar and the container that holds the timeline.
     * Every filter control feeds one shared runnable that reads all the controls' current values and
     * calls renderTimeline again. renderTimeline filters and sorts the events, then lays them out in a
     * three-column grid: date badge, axis with dot and connector, and content card. The first 40
     * events are drawn at once, and a button handles the rest. Colour tones come from the event's date
     * relative to today, its title keywords and its reference colour.
     */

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
        prevBtn.setOnAction(e -> scrollToBottomOrTop(sortBtn, e));

        Button nextBtn = new Button("⏭️ أحدث");
        nextBtn.getStyleClass().add("ld-soft-btn");
        nextBtn.setOnAction(e -> scrollToTopOrBottom(sortBtn, e));

        VBox timelineContainer = new VBox(15);
        timelineContainer.setMaxWidth(Double.MAX_VALUE);
        timelineContainer.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        
        Button printBtn = new Button("🖨️ طباعة الخط الزمني");
        printBtn.getStyleClass().addAll("ld-soft-btn", "ld-tone-violet");
        // timelineContainer is declared above so this handler can capture the same container that
        // renderTimeline later fills.
        printBtn.setOnAction(e -> printBox(timelineContainer, e));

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
        clearDateBtn.setOnAction(e -> clearDates(fromDatePicker, toDatePicker, e));

        Button todayEventsBtn = new Button("📌 أحداث اليوم");
        todayEventsBtn.getStyleClass().addAll("ld-soft-btn", "ld-tone-violet");
        todayEventsBtn.setOnAction(e -> setTodayDates(fromDatePicker, toDatePicker, e));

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

        searchField.textProperty().addListener((o, oldV, newV) -> runOnTextChange(filterAndRender, o, oldV, newV));
        typeFilter.setOnAction(e -> runOnAction(filterAndRender, e));
        stageFilter.setOnAction(e -> runOnAction(filterAndRender, e));
        fromDatePicker.valueProperty().addListener((o, oldV, newV) -> refreshOnStartDateChange(filterAndRender, o, oldV, newV));
        toDatePicker.valueProperty().addListener((o, oldV, newV) -> refreshOnEndDateChange(filterAndRender, o, oldV, newV));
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
            loadMoreBtn.setOnAction(e -> loadRemainingItems(defaultVisible, filtered, renderEvent, timelineContainer, loadMoreBtn, e));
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

    /*
     * Backs a JavaFX screen that shows one lawsuit: it turns calendar events into a row of counter
     * cards, routes button, listener and mouse callbacks to the matching action methods, and opens,
     * downloads or deletes attachments and generated documents. Most private methods take the original
     * event or listener arguments last and ignore them, so each one matches a JavaFX handler or
     * ChangeListener signature while also carrying captured context such as the LegalCase or the row's
     * model. Shared mutable state is small: the current lawsuit, the dataLoaded and refreshing flags,
     * and one ToggleGroup that keeps the section navigation buttons mutually exclusive. Scene
     * accelerators tie F5 to reloadLawsuit and Shortcut+P to handlePrint.
     */

    /**
     * Builds seven cards in a right-to-left row: the event total, five category counts, and how
     * many events fall in the upcoming window.
     */
    private HBox buildStatistics(List<CalendarEvent> events) {
        HBox stats = new HBox(12);
        stats.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        stats.setAlignment(Pos.CENTER);
        stats.setMaxWidth(Double.MAX_VALUE);

        // The total counts every event, including those whose title matches no category, so the
        // five category cards may add up to less than it.
        int total = events.size();
        int sessions = 0;
        int judgments = 0;
        int tasks = 0;
        int experts = 0;
        int executions = 0;
        int upcoming = 0;
        LocalDate today = LocalDate.now();

        for (CalendarEvent e : events) {
            String t = e.getTitle();
            // Titles must be non-null. The if/else chain means the first matching keyword wins and
            // an event lands in at most one category; a title containing both "جلسة" and "حكم"
            // counts only as a session.
            if (t.contains("جلسة")) sessions++;
            else if (t.contains("حكم") || t.contains("استئناف")) judgments++;
            else if (t.contains("مهمة")) tasks++;
            else if (t.contains("خبير") || t.contains("تقرير")) experts++;
            else if (t.contains("تنفيذ")) executions++;

            // Both bounds are exclusive, so with today as day D the accepted dates run from D
            // through D+7 inclusive; an event on D-1 or D+8 is not counted. This check runs for
            // every event, whatever its category.
            if (e.getDate().isAfter(today.minusDays(1)) && e.getDate().isBefore(today.plusDays(8))) {
                upcoming++;
            }
        }

        stats.getChildren().addAll(
            createStatCard("إجمالي الأحداث", String.valueOf(total), "accent"),
            createStatCard("الجلسات", String.valueOf(sessions), "ok"),
            createStatCard("الأحكام والاستئناف", String.valueOf(judgments), "violet"),
            createStatCard("المهام الإدارية", String.valueOf(tasks), "info"),
            createStatCard("الخبراء", String.valueOf(experts), "warn"),
            createStatCard("التنفيذ", String.valueOf(executions), "warn"),
            createStatCard("قريبة (7 أيام)", String.valueOf(upcoming), upcoming > 0 ? "bad" : "accent")
        );
        return stats;
    }

    /**
     * The tone argument becomes part of a CSS class name, so "warn" yields "ld-tone-warn"; the
     * stylesheet must define a matching rule. Hgrow ALWAYS makes the cards in the row share the
     * spare width.
     */
    private VBox createStatCard(String label, String value, String tone) {
        VBox c = new VBox(4);
        c.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        c.setMaxWidth(Double.MAX_VALUE);
        c.getStyleClass().addAll("ld-stat", "ld-tone-" + tone);
        HBox.setHgrow(c, Priority.ALWAYS);
        Label v = new Label(value);
        v.getStyleClass().add("ld-stat-value");
        Label l = new Label(label);
        l.getStyleClass().add("ld-stat-label");
        l.setWrapText(true);
        c.getChildren().addAll(v, l);
        return c;
    }

    /**
     * Calls the loader for every index from startIdx to the end of the list, then removes the
     * "more" button, so the remaining items can only be appended once.
     */
    private static void loadRemainingItems(int startIdx, List<CalendarEvent> sorted, IntConsumer loader, VBox container, Button btn, ActionEvent e) {
        for (int i = startIdx; i < sorted.size(); i++) {
            loader.accept(i);
        }
        container.getChildren().remove(btn);
    }

    /**
     * The text is switched before load runs, so any code that reads the button label during load
     * already sees the new order.
     */
    private static void toggleSortOrder(Button btn, Runnable load, ActionEvent e) {
        btn.setText(btn.getText().contains("الأحدث") ? "ترتيب: الأقدم أولاً ⇅" : "ترتيب: الأحدث أولاً ⇅");
        load.run();
    }

    /**
     * Thin adapters that drop the listener or event arguments and only run the captured task or
     * set the pickers; clearDates sets both DatePickers to null rather than to a date.
     */
    private static void refreshOnStartDateChange(Runnable refresh, ObservableValue<? extends LocalDate> o, LocalDate old, LocalDate n) { refresh.run(); }
    private static void refreshOnEndDateChange(Runnable refresh, ObservableValue<? extends LocalDate> o, LocalDate old, LocalDate n) { refresh.run(); }
    private static void runOnClick(Runnable task, ActionEvent e) { task.run(); }
    private static void runOnAction(Runnable task, ActionEvent e) { task.run(); }
    private static void runOnTextChange(Runnable task, ObservableValue<? extends String> o, String old, String n) { task.run(); }
    private static void setTodayDates(DatePicker start, DatePicker end, ActionEvent e) { start.setValue(LocalDate.now()); end.setValue(LocalDate.now()); }
    private static void clearDates(DatePicker start, DatePicker end, ActionEvent e) { start.setValue(null); end.setValue(null); }
    private void printBox(VBox box, ActionEvent e) { printNode(box); }
    /**
     * The button's label decides the direction: a label containing "الأحدث" scrolls to the top
     * (Vvalue 0), anything else to the bottom. scrollToBottomOrTop below uses the same test with
     * the opposite result.
     */
    private void scrollToTopOrBottom(Button b, ActionEvent e) { boolean wantTop = b.getText().contains("الأحدث"); mainScrollPane.setVvalue(wantTop ? 0 : 1); }
    private void scrollToBottomOrTop(Button b, ActionEvent e) { boolean wantTop = b.getText().contains("الأحدث"); mainScrollPane.setVvalue(wantTop ? 1 : 0); }

    /**
     * Selects the first tab whose title contains the alert's detail text and scrolls to the stages
     * section in every case; with a null detail or no matching tab, only the scroll happens.
     */
    private void navigateToStage(LawsuitAlert alert, javafx.scene.input.MouseEvent e) {
        for (Tab tab : stagesTabPane.getTabs()) {
            if (alert.getDetail() != null && tab.getText() != null && tab.getText().contains(alert.getDetail())) {
                stagesTabPane.getSelectionModel().select(tab);
                break;
            }
        }
        scrollToNode(stagesSection);
    }

    private void onBack(ActionEvent e) { handleBack(); }
    private void onPromotion(LegalCase lc, ActionEvent e) { openPromotionDialog(lc); }
    private void onLinkDocument(LegalCase lc, ActionEvent e) { linkDocumentToStage(lc); }
    private void onGenerateDocument(LegalCase lc, ActionEvent e) { DocumentGeneratorDialogController.showDialog((Stage) stagesTabPane.getScene().getWindow(), lawsuit, null, lc); }
    private void onAddPoliceReport(LegalCase lc, ActionEvent e) { openAddPoliceReportDialog(lc.getId()); }
    private void onAddProcedure(LegalCase lc, ActionEvent e) { openAddProcedureDialog(lc.getId()); }
    private void onAddInvestigation(LegalCase lc, ActionEvent e) { openAddInvestigationDialog(lc.getId()); }
    private void onAddExpert(LegalCase lc, ActionEvent e) { openAddExpertDialog(lc.getId()); }
    private void onAddTask(LegalCase lc, ActionEvent e) { openAddTaskDialog(lc.getId()); }
    private void onAddJudgment(LegalCase lc, ActionEvent e) { openAddJudgmentDialog(lc.getId()); }
    private void onAddSession(LegalCase lc, ActionEvent e) { openAddSessionDialog(lc.getId()); }

    private void onTabChanged(ObservableValue<? extends Tab> o, Tab old, Tab n) {
        if (!dataLoaded) showTab(n);
    }

    private static void runOnMouseClick(Runnable task, javafx.scene.input.MouseEvent e) { task.run(); }
    /**
     * Does nothing when Desktop is unsupported. A missing file produces an error alert, built
     * inside Platform.runLater because JavaFX dialogs must be created on the FX application
     * thread; other failures are only logged.
     */
    private static void openAttachmentAction(Attachment attachment, ActionEvent e) {
        if (Desktop.isDesktopSupported()) {
            BackgroundTask.ofRunnable(() -> {
                try {
                    File file = new File(attachment.getFilePath());
                    if (file.exists()) Desktop.getDesktop().open(file);
                    else Platform.runLater(() -> {
                        Alert warn = new Alert(Alert.AlertType.ERROR);
                        warn.setTitle("خطأ");
                        warn.setContentText("الملف المرفق غير موجود أو تم حذفه فيزيائياً.");
                        warn.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
                        warn.showAndWait();
                    });
                } catch (Exception ex) { logger.error("Error opening attachment", ex); }
            }).run();
        }
    }
    private void onDeleteJudgment(Judgment j, ActionEvent e) { deleteJudgment(j); }
    private void onEditJudgment(Judgment j, ActionEvent e) { editJudgment(j); }
    /**
     * Dialog result converter: returns the combo box's current value only when the pressed button
     * is confirmButton, and null for any other button, including cancel.
     */
    private static Map<String, Object> resolveSelectedMap(ButtonType confirmButton, ComboBox<Map<String, Object>> combo, ButtonType pressed) { if (pressed == confirmButton) return combo.getValue(); return null; }
    /**
     * Shows the case number followed by the document title; the fallback text is used only when
     * the "case_number" key is absent from the map.
     */
    private ListCell<Map<String, Object>> createCell(ListView<Map<String, Object>> lv) { return new ListCell<>() { @Override protected void updateItem(Map<String, Object> item, boolean b) { super.updateItem(item, b); if (b || item == null) setText(null); else setText((String) item.getOrDefault("case_number", "مستند بلا رقم") + " - " + item.get("doc_title")); } }; }
    /**
     * Offers a filter for the attachment's own extension only when it is non-empty, and always
     * offers "All Files". Cancelling the save dialog returns null and nothing happens. An existing
     * target is overwritten, and the success alert is shown only when the source file existed and
     * the copy finished without an exception.
     */
    private static void downloadAttachment(Attachment attachment, VBox box, ActionEvent e) { FileChooser fc = new FileChooser(); fc.setTitle("تنزيل المرفق"); fc.setInitialFileName(attachment.getFileName()); String ext = attachment.getFileExtension(); if (!ext.isEmpty()) fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(ext.toUpperCase() + " Files", "*." + ext)); fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*")); File target = fc.showSaveDialog((Stage) box.getScene().getWindow()); if (target != null) { BackgroundTask.ofRunnable(() -> { try { File src = new File(attachment.getFilePath()); if (src.exists()) { java.nio.file.Files.copy(src.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING); Platform.runLater(() -> { Alert success = new Alert(Alert.AlertType.INFORMATION); success.setTitle("تم التنزيل"); success.setContentText("تم حفظ الملف بنجاح."); success.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT); success.showAndWait(); }); } } catch (Exception ex) { logger.error("Error downloading file", ex); } }).run(); } }
    /**
     * Same flow as openAttachmentAction: the file is opened with the desktop application, or an
     * FX-thread error alert appears when it is missing.
     */
    private static void openAttachmentFromList(Attachment attachment, ActionEvent e) { if (Desktop.isDesktopSupported()) { BackgroundTask.ofRunnable(() -> { try { File file = new File(attachment.getFilePath()); if (file.exists()) Desktop.getDesktop().open(file); else Platform.runLater(() -> { Alert warn = new Alert(Alert.AlertType.ERROR); warn.setTitle("خطأ"); warn.setContentText("الملف المرفق غير موجود أو تم حذفه فيزيائياً."); warn.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT); warn.showAndWait(); }); } catch (Exception ex) { logger.error("Error opening attachment", ex); } }).run(); } }
    /**
     * Replaces the whole scene of the window that holds box with the document library view.
     * editDocument is deferred with runLater so it runs after the new scene has been set and
     * shown. If the FXML resource is missing, nothing changes.
     */
    private void openDocumentForEditing(VBox box, Map<String, Object> data, ActionEvent e) { try { URL url = getClass().getResource("document-library.fxml"); if (url != null) { FXMLLoader loader = new FXMLLoader(url); Parent root = loader.load(); DocumentLibraryController ctrl = loader.getController(); Scene scene = new Scene(root); Stage stage = (Stage) box.getScene().getWindow(); stage.setScene(scene); stage.show(); Platform.runLater(() -> ctrl.editDocument(data)); } } catch (Exception ex) { logger.error("Error navigating to document library for editing document", ex); } }
    private static void openDocument(Map<String, Object> data, ActionEvent e) {
        String path = (String) data.get("file_path");
        if (path != null) {
            try {
                // Stored paths are relative to the legal-documents folder under
                // AppPaths.reportsDir.
                File f = com.example.demo.utilities.AppPaths.reportsDir.resolve("مستندات_قانونية").resolve(path).toFile();
                if (f.exists()) {
                    Desktop.getDesktop().open(f);
                } else {
                    // When the stored file is gone, the saved html_content is written to a fresh
                    // temporary .html file and that copy is opened; a null file_path skips
                    // everything.
                    File temp = File.createTempFile("document_", ".html");
                    java.nio.file.Files.writeString(temp.toPath(), (String) data.get("html_content"), StandardCharsets.UTF_8);
                    Desktop.getDesktop().open(temp);
                }
            } catch (Exception ex) {
                logger.error("Error opening document", ex);
            }
        }
    }
    private void onDeletePoliceReport(PoliceReport pr, ActionEvent e) { deletePoliceReport(pr); }
    private void onEditPoliceReport(PoliceReport pr, ActionEvent e) { editPoliceReport(pr); }
    private void onDeleteExpert(Expert ex, ActionEvent e) { deleteExpert(ex); }
    private void onEditExpert(Expert ex, ActionEvent e) { editExpert(ex); }
    private void onDeleteExecutionProcedure(ExecutionProcedure p, ActionEvent e) { deleteExecutionProcedure(p); }
    private void onEditExecutionProcedure(ExecutionProcedure p, ActionEvent e) { editExecutionProcedure(p); }
    private void onDeleteExecutionPayment(ExecutionPayment ip, LegalCase lc, ActionEvent e) { deleteExecutionPayment(ip, lc); }
    /**
     * Sends a one-element removal list and an empty addition list to
     * AttachmentUtils.saveAttachments, keyed by "EXECUTION_PAYMENT" and the payment id, with the
     * case id or null when no LegalCase is given. Success is reported and the lawsuit reloaded
     * only if no exception is thrown; failures are only logged.
     */
    private void deleteExecutionPaymentAttachment(Attachment attachment, ExecutionPayment ip, LegalCase lc, ActionEvent e) {
        try {
            List<Attachment> removed = new ArrayList<>();
            removed.add(attachment);
            AttachmentUtils.saveAttachments(
                lawsuitDao, new ArrayList<>(), removed,
                "EXECUTION_PAYMENT", ip.getId(),
                lawsuit.getId(), lc != null ? lc.getId() : null);
            showSuccess("تم", "حُذف مرفق الدفعة.");
            reloadLawsuit();
        } catch (Exception ex) { logger.error("حذف مرفق الدفعة", ex); }
    }
    private void onOpenAttachment(Attachment attachment, ActionEvent e) { openAttachment(attachment.getFilePath()); }
    private void onSaveRepaymentPlan(LegalCase lc, ActionEvent e) { saveRepaymentPlan(lc); }
    private void onSaveSeizure(LegalCase lc, ActionEvent e) { saveSeizure(lc); }
    private void onSaveObjection(LegalCase lc, ActionEvent e) { saveObjection(lc); }
    private void onPayInstallment(Installment inst, ActionEvent e) { payInstallment(inst); }
    private void onRecordAuctionResult(PaymentInstallment pi, ActionEvent e) { recordAuctionResult(pi); }
    private void onSaveAuction(SeizedProperty sp, ActionEvent e) { saveAuction(sp); }
    private void onRecordObjectionRuling(LegalCase lc, ExecutionObjection t, ActionEvent e) { recordObjectionRuling(lc, t); }
    private void onEditRequiredAmount(LegalCase lc, ActionEvent e) { editRequiredAmount(lc); }
    private void onCloseExecutionFile(LegalCase lc, ActionEvent e) { closeExecutionFile(lc); }
    private void onShowExecutionPayments(LegalCase lc, ActionEvent e) { showExecutionPayments(lc); }
    private void onRecordPayment(LegalCase lc, ActionEvent e) { openRecordPaymentDialog(lc); }
    private void onOpenDocumentAttachment(Attachment attachment, ActionEvent e) { openAttachment(attachment.getFilePath()); }
    private void onDeleteInvestigation(ProsecutionInvestigation pi, ActionEvent e) { deleteInvestigation(pi); }
    private void onEditInvestigation(ProsecutionInvestigation pi, ActionEvent e) { editInvestigation(pi); }
    private void onEditSession(JudicialSession s, ActionEvent e) { editSession(s); }
    private void onDeleteSession(JudicialSession s, ActionEvent e) { confirmDeleteSession(s); }
    /**
     * Appends a row for every session from start onward, numbered by orderMap, then removes the
     * button so the same sessions cannot be added twice.
     */
    private void loadMoreSessions(int start, List<JudicialSession> sessions, VBox sessionsBox, Map<JudicialSession, Integer> orderMap, VBox container, Button moreBtn, ActionEvent e) { for (int i = start; i < sessions.size(); i++) { JudicialSession sess = sessions.get(i); sessionsBox.getChildren().add(createSessionRow(sess, orderMap.get(sess))); } container.getChildren().remove(moreBtn); }

    private static void runOnNumberChange(Runnable task, ObservableValue<? extends Number> o, Number old, Number n) { task.run(); }
    private void clearRefreshing(ActionEvent e) { refreshing = false; }
    private void onNavStateChanged(ObservableValue<? extends Number> obs, Number old, Number n) { updateActiveNav(); }
    /**
     * A click on the already-selected ToggleButton clears the group, so the new value is null
     * while old is the button that was selected; selecting old again undoes that.
     */
    private void onNavToggleChanged(ObservableValue<? extends Toggle> obs, Toggle old, Toggle n) {
        // keep one navigation button always selected
        if (n == null && old != null) navToggleGroup.selectToggle(old);
    }
    /**
     * The group is set explicitly before scrolling, so the clicked button is highlighted even when
     * the scroll itself does not change the active section.
     */
    private void onNavButtonClick(ToggleButton btn, Node target, ActionEvent e) {
        navToggleGroup.selectToggle(btn);
        scrollToNode(target);
    }
    /**
     * Runs whenever the node's scene changes; a null scene, when the node is detached, is ignored.
     * put replaces any earlier binding for the same key combination, so repeated calls do not
     * stack handlers.
     */
    private void onSceneChanged(ObservableValue<? extends javafx.scene.Scene> obs, javafx.scene.Scene old, javafx.scene.Scene scene) {
        if (scene == null) return;
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.F5), this::reloadLawsuit);
        scene.getAccelerators().put(new KeyCodeCombination(KeyCode.P, KeyCombination.SHORTCUT_DOWN), this::handlePrint);
    }
    /**
     * Each width change passes the new width, as a double, to applyResponsiveLayout.
     */
    private void onWidthChanged(ObservableValue<? extends Number> obs, Number old, Number w) { applyResponsiveLayout(w.doubleValue()); }
}
