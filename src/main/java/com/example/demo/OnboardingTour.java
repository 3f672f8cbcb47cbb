/*
 * Runs a step-by-step guided tour over a JavaFX window. Steps are queued with addStep. start then
 * drops steps whose nodes are null or detached, attaches a full-scene overlay to the scene's root
 * pane and fades it in before showing the first step. A step with targets scrolls them into view
 * and unions their scene bounds. It then animates a padded spotlight rectangle there, rebuilds and
 * places the tooltip, and pulses a circle for important steps; a step without targets hides the
 * spotlight and centres the tooltip. Buttons, progress dots and a scene key filter all route into
 * fadeOutAndAdvance, goToStep or finish, which share currentIndex and the active and transitioning
 * flags. finish runs once: it detaches listeners, may clear the first-launch flag, and after the
 * fade-out runs any deferred final-step action and then the completion listener.
 */
package com.example.demo;

import com.example.demo.utilities.PopupPlacement;
import com.example.demo.utilities.ScreenFitter;
import com.example.demo.utilities.SettingsStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.Timeline;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <h2>جولة تعريفية تفاعلية - Onboarding Tour</h2>
 *
 * <h3>المزايا:</h3>
 * <ul>
 *   <li>🎯 إبراز بصري (spotlight) للهدف الحالي مع تعتيم الباقي</li>
 *   <li>✨ حركة نبض حول العناصر المهمة لجذب الانتباه</li>
 *   <li>🎆 انتقال انسيابي بين الخطوات (تلاشي + تحجيم)</li>
 *   <li>🗺 Union Bounds لعدة عقد (Multi-Target)</li>
 *   <li>📜 تمرير تلقائي لإظهار الهدف داخل ScrollPane</li>
 *   <li>🔄 إعادة حساب الموقع عند تغيير حجم النافذة</li>
 *   <li>⌨️ تنقل بلوحة المفاتيح (Enter/Space/← للتالي, → للسابق, Esc للخروج)</li>
 *   <li>🖯 التنقل بالنقر على نقاط الخطوات</li>
 *   <li>🎨 شريط تقدم مع شارة "مهم جداً"</li>
 *   <li>🔒 خطوة نهائية بأزرار "الإعدادات" و"استكشاف"</li>
 *   <li>❗ تأكيد قبل التخطي</li>
 *   <li>🧹 إزالة مستمعات المشهد عند الإغلاق</li>
 *   <li>🚦 يُتخطّى الهدف تلقائياً عند تعذّر حساب حدوده</li>
 * </ul>
 *
 * <p><b>ملاحظة:</b> {@link #start(Scene)} تحذف الخطوات التي تحوي عقداً فارغة أو
 * غير مضافة إلى مشهد؛ لذا عند استخدام {@code addStep(Node, …)} مرر العقدة
 * بعد إضافتها إلى المشهد، واستخدم {@code addStep(List.of(), …)} لخطوة نصية
 * عامة بدون هدف.</p>
 */
public class OnboardingTour {

    private static final Logger logger = LoggerFactory.getLogger(OnboardingTour.class);

    /**
     * Only the starting radius; once a pulse runs, showPulse drives the radius through its own
     * timeline.
     */
    private static final double PULSE_RADIUS = 30;
    /**
     * Added on every side of the target bounds, so the spotlight is 30 wider and 30 taller than
     * the target; twice this value is also handed to PopupPlacement when placing the tooltip.
     */
    private static final double SPOTLIGHT_PADDING = 15;
    private static final double TOOLTIP_MARGIN = 20;
    /**
     * Length of the spotlight's slide between two targeted steps; the first appearance uses its
     * own 400 ms fade and scale instead.
     */
    private static final double MOVE_DURATION_MS = 380;

    /**
     * يحدّد ما إذا كان يجب إظهار الجولة التعريفية.
     */
    public static boolean isEnabled() {
        // Tied directly to the first-launch flag, which finish and an empty start clear when
        // markCompletedOnEnd is true.
        return SettingsStore.isFirstLaunch();
    }

    /**
     * One tour step; an empty targets list makes it a text-only step that is shown centred with no
     * spotlight and no pulse.
     */
    public static class Step {
        public final List<Node> targets;
        public final String title;
        public final String description;
        public final String buttonText;
        public final boolean important;
        public final String icon;

        public Step(List<Node> targets, String title, String description,
                String buttonText, boolean important, String icon) {
            this.targets = targets;
            this.title = title;
            this.description = description;
            this.buttonText = buttonText;
            this.important = important;
            this.icon = icon;
        }

        /** إنشاء خطوة بعقدة واحدة (اختصار) */
        public Step(Node target, String title, String description,
                String buttonText, boolean important, String icon) {
            // A null node becomes an empty list, so the step counts as targetless and passes
            // start's filter; List.of would reject a null element.
            this(target == null ? List.of() : List.of(target),
                    title, description, buttonText, important, icon);
        }
    }

    /**
     * Its current scene supplies the sizes for tooltip positioning and is the scene that finish
     * detaches listeners from.
     */
    private final Stage stage;
    private final List<Step> steps = new ArrayList<>();
    /**
     * Index of the step on screen; fadeOutAndAdvance may set it to steps.size() just before
     * calling finish.
     */
    private int currentIndex = 0;

    private AnchorPane overlay;
    private VBox tooltipBox;
    private Rectangle spotlight;
    private Circle pulse;
    private Timeline pulseTimeline;
    /**
     * Kept so that a new spotlight move can stop the one still running before it animates the same
     * properties.
     */
    private Timeline moveTimeline;

    /**
     * هل ظهر الـ spotlight؛ عند {@code false} يظهر بحركة تلاشي وتحجيم بدل
     * الانتقال من موضعه السابق.
     */
    private boolean spotlightShown = false;

    /**
     * True from a successful start until finish; every navigation entry point and the key filter
     * check it, and finish uses it to run only once.
     */
    private boolean active = false;
    /**
     * Set during the 250 ms tooltip fade in fadeOutAndAdvance, so repeated keys or clicks can't
     * advance twice or jump through goToStep mid-fade.
     */
    private boolean transitioning = false;
    private Rectangle dimmer;

    /** إجراء الإعدادات المضمّن في الخطوة النهائية (يُستدعى بعد انتهاء الجولة) */
    private Runnable settingsAction;

    /** إجراء استكشاف الشاشات المضمّن في الخطوة النهائية */
    private Runnable exploreAction;

    /** يُستدعى عند الانتهاء: {@code true} إن أُكملت الجولة حتى النهاية */
    private Consumer<Boolean> completionListener;

    /**
     * {@code false} للجولات الإرشادية المجزأة التي لا يجب أن تُعلّم الجولة
     * التعريفية بأنها عُرضت.
     */
    private boolean markCompletedOnEnd = true;

    /** الإجراء المؤجل بعد طيّ الجولة. */
    private Runnable endAction;

    /**
     * Kept so removeSceneListeners can detach exactly the instances that were added.
     */
    private ChangeListener<Number> widthListener;
    private ChangeListener<Number> heightListener;
    private EventHandler<KeyEvent> keyFilter;

    /**
     * Builds the overlay nodes once; they are reused across runs, and start re-attaches the
     * overlay after finish has removed it.
     */
    public OnboardingTour(Stage stage) {
        this.stage = stage;
        buildUi();
    }

    /**
     * Children are added in paint order: dimmer at the bottom, then spotlight and pulse, with the
     * tooltip on top so the dim layer never covers it.
     */
    private void buildUi() {
        overlay = new AnchorPane();
        // With picking on bounds turned off, the overlay receives clicks only where one of its
        // children is, not in its empty area.
        overlay.setPickOnBounds(false);
        // Unmanaged, so a VBox or other flowing root doesn't lay the overlay out as one more row.
        overlay.setManaged(false);
        overlay.setVisible(false);

        dimmer = new Rectangle();
        dimmer.getStyleClass().add("onboarding-dim");
        // The dimmer catches mouse clicks over the area it covers, so controls beneath it can't be
        // clicked while the tour shows; start and the size listeners keep it at the scene's size.
        dimmer.setMouseTransparent(false);

        spotlight = new Rectangle();
        spotlight.getStyleClass().add("onboarding-spotlight");
        spotlight.setFill(Color.TRANSPARENT);
        // Spotlight and pulse are only decoration; being mouse-transparent, they let clicks fall
        // through to whatever lies below them.
        spotlight.setMouseTransparent(true);

        pulse = new Circle(PULSE_RADIUS);
        pulse.getStyleClass().add("onboarding-pulse");
        pulse.setFill(Color.TRANSPARENT);
        pulse.setVisible(false);
        pulse.setMouseTransparent(true);

        tooltipBox = new VBox(14);
        tooltipBox.getStyleClass().add("onboarding-tooltip");
        tooltipBox.setMaxWidth(460);
        tooltipBox.setAlignment(Pos.CENTER);

        overlay.getChildren().addAll(dimmer, spotlight, pulse, tooltipBox);
    }

    /** إضافة خطوة بأهداف متعددة (يعالج scroll/visibility/union bounds) */
    public void addStep(List<Node> targets, String title, String description,
            String buttonText, boolean important, String icon) {
        steps.add(new Step(targets, title, description, buttonText, important, icon));
    }

    /** إضافة خطوة بعقدة واحدة مع كل الخيارات */
    public void addStep(Node target, String title, String description,
            String buttonText, boolean important, String icon) {
        steps.add(new Step(target, title, description, buttonText, important, icon));
    }

    /** إضافة خطوة عادية (اختصار) */
    public void addStep(Node target, String title, String description, String buttonText) {
        // Defaults to a step that is not important and has no icon: no badge, no pulse, and a skip
        // button is offered.
        addStep(target, title, description, buttonText, false, null);
    }

    /** إجراء فتح الإعدادات عند الخطوة النهائية */
    public void setSettingsAction(Runnable settingsAction) {
        this.settingsAction = settingsAction;
    }

    /** إجراء استكشاف الشاشات عند الخطوة النهائية */
    public void setExploreAction(Runnable exploreAction) {
        this.exploreAction = exploreAction;
    }

    /** مستمع لحظة انتهاء الجولة */
    public void setCompletionListener(Consumer<Boolean> completionListener) {
        this.completionListener = completionListener;
    }

    /** {@code false} لمنع تعليم الجولة الإرشادية بأنها عُرضت (افتراضي: {@code true}). */
    public void setMarkCompletedOnEnd(boolean markCompletedOnEnd) {
        this.markCompletedOnEnd = markCompletedOnEnd;
    }

    /** يبدأ الجولة من المشهد الحالي للنافذة. */
    public void startFromScene() {
        // Uses whatever scene the stage shows at call time; start handles a null scene.
        start(stage.getScene());
    }

    public void start(Scene scene) {
        // A second call while the tour runs is ignored, so steps aren't refiltered and listeners
        // aren't added twice.
        if (active) {
            logger.info("Onboarding tour is already active");
            return;
        }
        // The overlay becomes a child of the root reported by ScreenFitter, so that root must be a
        // Pane; otherwise nothing changes and the first-launch flag stays set.
        if (scene == null || !(ScreenFitter.getOriginalRoot(scene) instanceof Pane)) {
            logger.warn("Cannot start onboarding: scene not ready yet. Will retry next launch.");
            return;
        }

        int before = steps.size();
        // Steps that reference a null or detached node are dropped from the list for good;
        // targetless steps have no nodes to test and always stay. For example, 5 steps with one
        // detached target leave 4 and log 1 removed.
        steps.removeIf(s -> s.targets.stream().anyMatch(n -> n == null || n.getScene() == null));
        if (steps.size() != before) {
            logger.warn("Removed {} invalid onboarding steps ({} valid remain)",
                    before - steps.size(), steps.size());
        }

        if (steps.isEmpty()) {
            logger.warn("No valid onboarding steps defined");
            // With nothing to show, the tour still counts as seen when markCompletedOnEnd is true,
            // so it isn't retried on every launch.
            if (markCompletedOnEnd) {
                SettingsStore.setFirstLaunch(false);
            }
            return;
        }

        active = true;
        currentIndex = 0;
        // Forces the first targeted step to fade and scale the spotlight in, rather than slide it
        // from where an earlier run left it.
        spotlightShown = false;

        Pane rootPane = (Pane) ScreenFitter.getOriginalRoot(scene);
        // Sized once here; the width and height listeners keep it in step with the scene
        // afterwards.
        dimmer.setWidth(scene.getWidth());
        dimmer.setHeight(scene.getHeight());

        addSceneListeners(scene);

        // Guards against adding the overlay twice; the root does not lay it out, its children are
        // placed in scene-sized coordinates.
        if (!rootPane.getChildren().contains(overlay)) {
            rootPane.getChildren().add(overlay);
            AnchorPane.setTopAnchor(overlay, 0.0);
            AnchorPane.setBottomAnchor(overlay, 0.0);
            AnchorPane.setLeftAnchor(overlay, 0.0);
            AnchorPane.setRightAnchor(overlay, 0.0);
        }
        overlay.setVisible(true);
        overlay.toFront();

        FadeTransition fadeIn = new FadeTransition(Duration.millis(500), overlay);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        // showStep reads currentIndex when the 500 ms fade ends, not when the fade starts.
        fadeIn.setOnFinished(e -> showStep(currentIndex));
        fadeIn.play();

        logger.info("Onboarding tour started on scene '{}' with {} steps",
                rootPane.getClass().getSimpleName(), steps.size());
    }

    /* ─────────── مستمعات النافذة ─────────── */

    private void addSceneListeners(Scene scene) {
        // A width change resizes the dimmer and re-runs showStep, so the spotlight and tooltip
        // follow the target's new scene position; on a text-only step only the dimmer changes.
        widthListener = (obs, oldW, newW) -> {
            dimmer.setWidth(newW.doubleValue());
            if (active && !isCurrentStepTargetless()) {
                showStep(currentIndex);
            }
        };
        // A height change always re-runs showStep, which also rebuilds the tooltip and fades it in
        // again.
        heightListener = (obs, oldH, newH) -> {
            dimmer.setHeight(newH.doubleValue());
            if (active) {
                showStep(currentIndex);
            }
        };
        scene.widthProperty().addListener(widthListener);
        scene.heightProperty().addListener(heightListener);

        // Installed as a filter on the scene, so it sees key presses before the focused control;
        // consuming them keeps that control from also reacting.
        keyFilter = e -> {
            if (!active) {
                return;
            }
            KeyCode c = e.getCode();
            // Left arrow advances and Right arrow goes back, the same mapping the tooltip hint
            // shows.
            if (c == KeyCode.ENTER || c == KeyCode.SPACE || c == KeyCode.LEFT) {
                nextStep();
                e.consume();
            } else if (c == KeyCode.RIGHT) {
                // On the first step this gives 0, which goToStep ignores because it equals
                // currentIndex.
                int prev = Math.max(0, currentIndex - 1);
                goToStep(prev);
                e.consume();
            } else if (c == KeyCode.ESCAPE) {
                // Opens a modal confirmation; the tour ends only if the user confirms.
                confirmSkip();
                e.consume();
            }
        };
        scene.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
    }

    /**
     * Each listener is removed only if present and is then nulled, so a repeated call does
     * nothing.
     */
    private void removeSceneListeners(Scene scene) {
        if (scene == null) {
            return;
        }
        if (widthListener != null) {
            scene.widthProperty().removeListener(widthListener);
            widthListener = null;
        }
        if (heightListener != null) {
            scene.heightProperty().removeListener(heightListener);
            heightListener = null;
        }
        if (keyFilter != null) {
            scene.removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
            keyFilter = null;
        }
    }

    /* ─────────── عرض الخطوة ─────────── */

    private void showStep(int index) {
        // Deferred callbacks such as the fade-in or a resize can arrive after finish; they do
        // nothing then.
        if (!active) {
            return;
        }
        // An index past the last step ends the tour as completed.
        if (index >= steps.size()) {
            finish(true);
            return;
        }

        Step step = steps.get(index);

        if (hasNoTargets(step)) {
            showStepAt(step, index);
            return;
        }

        // Scrolling has to come first, because it changes the scene coordinates that
        // computeTargetBounds reads next.
        scrollTargetsIntoView(step.targets);

        Bounds targetBounds = computeTargetBounds(step.targets);
        // If no target has a positive-size box in the scene, the step is skipped forward with the
        // usual fade instead of highlighting empty space.
        if (targetBounds == null || targetBounds.getWidth() <= 0
                || targetBounds.getHeight() <= 0) {
            logger.warn("Invalid bounds for target in step {}", index);
            fadeOutAndAdvance(true);
            return;
        }

        moveSpotlight(targetBounds);
        // The tooltip content is rendered before positioning, because positionTooltip measures its
        // laid-out size.
        renderTooltip(step, index);
        positionTooltip(targetBounds);
        showPulse(step.important, targetBounds);
    }

    private static boolean hasNoTargets(Step step) {
        return step.targets.isEmpty();
    }

    private boolean isCurrentStepTargetless() {
        // The bounds check stops a resize from indexing past the list while currentIndex sits at
        // steps.size().
        return currentIndex < steps.size() && hasNoTargets(steps.get(currentIndex));
    }

    /** يحسب Bounding Box موحّد لعدة عقد في إحداثيات المشهد */
    private Bounds computeTargetBounds(List<Node> targets) {
        // Nodes that are null, detached or zero-sized are skipped; the result is null when none
        // remain.
        Bounds union = null;
        for (Node node : targets) {
            if (node == null || node.getScene() == null) {
                continue;
            }
            // Scene coordinates give every target a common space, whichever parent each one sits
            // in; they are then taken into the overlay's space, which a right-to-left root mirrors.
            Bounds local = overlay.sceneToLocal(node.localToScene(node.getBoundsInLocal()));
            if (local == null || local.getWidth() <= 0 || local.getHeight() <= 0) {
                continue;
            }
            union = (union == null) ? local : unionBounds(union, local);
        }
        return union;
    }

    /**
     * Smallest box enclosing both. For example, (0,0,10,10) and (20,5,10,10) give minX 0, minY 0,
     * maxX 30 and maxY 15, so the result is (0,0,30,15).
     */
    private static Bounds unionBounds(Bounds a, Bounds b) {
        double minX = Math.min(a.getMinX(), b.getMinX());
        double minY = Math.min(a.getMinY(), b.getMinY());
        double maxX = Math.max(a.getMaxX(), b.getMaxX());
        double maxY = Math.max(a.getMaxY(), b.getMaxY());
        return new BoundingBox(minX, minY, maxX - minX, maxY - minY);
    }

    /* ─────────── spotlight ─────────── */

    private void moveSpotlight(Bounds target) {
        // Grows the target box by the padding on each side: a target at (100,50) sized 200x40
        // gives a spotlight at (85,35) sized 230x70.
        double x = target.getMinX() - SPOTLIGHT_PADDING;
        double y = target.getMinY() - SPOTLIGHT_PADDING;
        double w = target.getWidth() + (SPOTLIGHT_PADDING * 2);
        double h = target.getHeight() + (SPOTLIGHT_PADDING * 2);

        spotlight.setVisible(true);

        // First appearance, after start or after a text-only step: the rectangle is placed
        // instantly at its final size and revealed by fading from 0 and scaling up from 0.8.
        if (!spotlightShown) {
            spotlight.setX(x);
            spotlight.setY(y);
            spotlight.setWidth(w);
            spotlight.setHeight(h);
            spotlight.setOpacity(0);

            FadeTransition ft = new FadeTransition(Duration.millis(400), spotlight);
            ft.setFromValue(0);
            ft.setToValue(1);

            ScaleTransition st = new ScaleTransition(Duration.millis(400), spotlight);
            st.setFromX(0.8);
            st.setFromY(0.8);
            st.setToX(1.0);
            st.setToY(1.0);

            new ParallelTransition(ft, st).play();
            spotlightShown = true;
            return;
        }

        // Stopping the running move keeps two timelines from driving the same properties; the new
        // move starts from wherever the rectangle currently is.
        if (moveTimeline != null) {
            moveTimeline.stop();
        }
        moveTimeline = new Timeline(
                new KeyFrame(Duration.millis(MOVE_DURATION_MS),
                        new KeyValue(spotlight.xProperty(), x, Interpolator.EASE_BOTH),
                        new KeyValue(spotlight.yProperty(), y, Interpolator.EASE_BOTH),
                        new KeyValue(spotlight.widthProperty(), w, Interpolator.EASE_BOTH),
                        new KeyValue(spotlight.heightProperty(), h, Interpolator.EASE_BOTH)));
        moveTimeline.play();
    }

    /** يخفي الإبراز ويعيد تهيئته ليظهر من جديد بحركة عند الخطوة التالية ذات الهدف. */
    private void hideSpotlight() {
        if (moveTimeline != null) {
            moveTimeline.stop();
        }
        spotlightShown = false;
        spotlight.setVisible(false);
    }

    /* ─────────── tooltip ─────────── */

    private void renderTooltip(Step step, int index) {
        // Content is rebuilt from scratch for every step, so no label or button from the previous
        // step remains.
        tooltipBox.getChildren().clear();

        HBox progressBar = buildProgressBar(index);

        HBox headerRow = new HBox(12);
        headerRow.setAlignment(Pos.CENTER_LEFT);

        if (step.icon != null) {
            Label iconLabel = new Label(step.icon);
            iconLabel.getStyleClass().add("onboarding-icon");
            headerRow.getChildren().add(iconLabel);
        }

        VBox titleBox = new VBox(5);
        Label title = new Label(step.title);
        title.getStyleClass().add("onboarding-title");
        title.setWrapText(true);

        if (step.important) {
            Label importantBadge = new Label("مهم جداً");
            importantBadge.getStyleClass().add("onboarding-important-badge");
            titleBox.getChildren().addAll(title, importantBadge);
        } else {
            titleBox.getChildren().add(title);
        }
        headerRow.getChildren().add(titleBox);

        Label desc = new Label(step.description);
        desc.getStyleClass().add("onboarding-desc");
        desc.setWrapText(true);
        desc.setMaxWidth(400);

        tooltipBox.getChildren().addAll(progressBar, headerRow, desc);

        // On the last step the final buttons replace Previous, Skip and Next.
        HBox bottom = isLastStep(index)
                ? buildFinalButtons(step)
                : buildNavButtons(index);
        tooltipBox.getChildren().add(bottom);

        Label hint = new Label("Enter / ← للتالي · → للسابق · Esc للخروج");
        hint.getStyleClass().add("onboarding-hint");
        tooltipBox.getChildren().add(hint);

        // Every render starts shrunk and invisible, which also takes over from the fade to 0 that
        // fadeOutAndAdvance left on the box.
        tooltipBox.setScaleX(0.85);
        tooltipBox.setScaleY(0.85);
        tooltipBox.setOpacity(0);

        // Only end values are given, so the 350 ms animation starts from the 0.85 scale and 0
        // opacity set just above.
        ScaleTransition st = new ScaleTransition(Duration.millis(350), tooltipBox);
        st.setToX(1.0);
        st.setToY(1.0);

        FadeTransition ft = new FadeTransition(Duration.millis(350), tooltipBox);
        ft.setToValue(1);

        new ParallelTransition(st, ft).play();
    }

    private HBox buildProgressBar(int index) {
        HBox progressBar = new HBox(10);
        progressBar.setAlignment(Pos.CENTER);

        // One-based counting: index 2 of 5 steps reads 3 of 5.
        Label stepLabel = new Label(
                String.format("خطوة %d من %d", index + 1, steps.size()));
        stepLabel.getStyleClass().add("onboarding-step-label");
        progressBar.getChildren().add(stepLabel);

        HBox dots = new HBox(5);
        dots.setAlignment(Pos.CENTER);
        for (int i = 0; i < steps.size(); i++) {
            Region dot = new Region();
            // The current step's dot gets the active style; clicking any dot jumps straight to
            // that step through goToStep, with no fade-out.
            dot.getStyleClass().add(i == index ? "onboarding-dot-active" : "onboarding-dot");
            dot.setPrefSize(9, 9);
            dot.setMinSize(9, 9);
            dot.setMaxSize(9, 9);
            final int idx = i;
            dot.setOnMouseClicked(e -> goToStep(idx));
            dots.getChildren().add(dot);
        }
        progressBar.getChildren().add(dots);
        return progressBar;
    }

    private boolean isLastStep(int index) {
        // Also true for any index beyond the end, so such an index would render the final buttons.
        return index >= steps.size() - 1;
    }

    /** أزرار التنقل للخطوات غير الأخيرة */
    private HBox buildNavButtons(int index) {
        HBox buttons = new HBox(12);
        buttons.setAlignment(Pos.CENTER);
        buttons.setPadding(new Insets(10, 0, 0, 0));

        // Previous appears from the second step on and goes back through goToStep.
        if (index > 0) {
            Button prevBtn = new Button("السابق");
            prevBtn.getStyleClass().add("onboarding-prev-button");
            prevBtn.setOnAction(e -> goToStep(index - 1));
            buttons.getChildren().add(prevBtn);
        }

        // Important steps leave out the skip button, although Esc still offers skipping.
        if (!steps.get(index).important) {
            Button skipBtn = new Button("تخطي الجولة");
            skipBtn.getStyleClass().add("onboarding-skip-button");
            skipBtn.setOnAction(e -> confirmSkip());
            buttons.getChildren().add(skipBtn);
        }

        Button nextBtn = new Button(steps.get(index).buttonText);
        nextBtn.getStyleClass().add("onboarding-next-button");
        nextBtn.setDefaultButton(true);
        nextBtn.setOnAction(e -> nextStep());
        buttons.getChildren().add(nextBtn);

        return buttons;
    }

    /** أزرار الخطوة النهائية */
    private HBox buildFinalButtons(Step step) {
        HBox buttons = new HBox(12);
        buttons.setAlignment(Pos.CENTER);
        buttons.setPadding(new Insets(10, 0, 0, 0));

        // The settings and explore buttons appear only when their actions are set; each one defers
        // its action until the overlay is gone.
        if (settingsAction != null) {
            Button settingsBtn = new Button("فتح الإعدادات الآن ⚙️");
            settingsBtn.getStyleClass().add("onboarding-next-button");
            settingsBtn.setDefaultButton(true);
            settingsBtn.setOnAction(e -> runSegment(settingsAction));
            buttons.getChildren().add(settingsBtn);
        }

        if (exploreAction != null) {
            Button explore = new Button("🗺️ استكشف أهم الشاشات");
            explore.getStyleClass().add("onboarding-secondary-button");
            explore.setOnAction(e -> runSegment(exploreAction));
            buttons.getChildren().add(explore);
        }

        Button doneBtn = new Button(step.buttonText);
        // When a settings button exists it takes the primary style and the default role, so the
        // done button gets the secondary prev style.
        doneBtn.getStyleClass()
                .add(settingsAction == null ? "onboarding-next-button" : "onboarding-prev-button");
        if (settingsAction == null) {
            doneBtn.setDefaultButton(true);
        }
        // Done ends the tour as completed, and nothing deferred runs because endAction is still
        // null.
        doneBtn.setOnAction(e -> finish(true));
        buttons.getChildren().add(doneBtn);

        return buttons;
    }

    /**
     * يحفظ الإجراء المطلوب (فتح الإعدادات/استكشاف الشاشات) ثم ينهي الجولة؛
     * يُنفَّذ الإجراء بعد اختفاء طبقة الجولة.
     */
    private void runSegment(Runnable action) {
        // Stored rather than run now, so it executes only after finish's fade-out has removed the
        // overlay; finish runs it only for completed tours, which this always is.
        endAction = action;
        finish(true);
    }

    /* ─────────── التموضع الذكي للـ tooltip ─────────── */

    /**
     * يضع الـ tooltip في موضع يحسب بالنسبة لحدود الهدف وأبعاد المشهد.
     */
    private void positionTooltip(Bounds targetBounds) {
        Scene scene = stage.getScene();
        double sw = scene.getWidth();
        double sh = scene.getHeight();

        // Forces CSS and sizes the freshly rebuilt box to its preferred size, so it reports its real
        // size rather than the previous step's; the 440x300 fallback covers a zero size.
        tooltipBox.applyCss();
        tooltipBox.autosize();
        double tw = tooltipBox.getWidth() > 0 ? tooltipBox.getWidth() : 440;
        double th = tooltipBox.getHeight() > 0 ? tooltipBox.getHeight() : 300;

        // PopupPlacement gets the target bounds, the tooltip and scene sizes, twice the spotlight
        // padding and the margin; its first two entries become the tooltip's left and top anchors.
        double[] position = PopupPlacement.findFreePosition(
                targetBounds, tw, th, sw, sh, SPOTLIGHT_PADDING * 2, TOOLTIP_MARGIN);

        AnchorPane.setLeftAnchor(tooltipBox, position[0]);
        AnchorPane.setTopAnchor(tooltipBox, position[1]);
    }

    /** يضع الـ tooltip للخطوات بدون هدف بحسب أبعاد المشهد */
    private void positionTooltipCentered() {
        Scene scene = stage.getScene();
        tooltipBox.applyCss();
        tooltipBox.autosize();

        double tw = tooltipBox.getWidth() > 0 ? tooltipBox.getWidth() : 440;
        double th = tooltipBox.getHeight() > 0 ? tooltipBox.getHeight() : 300;
        // Only the scene and tooltip sizes are passed, since there is no target to keep clear of.
        double[] position = PopupPlacement.clampedSize(tw, th, scene.getWidth(), scene.getHeight());

        AnchorPane.setLeftAnchor(tooltipBox, position[0]);
        AnchorPane.setTopAnchor(tooltipBox, position[1]);
    }

    private void showStepAt(Step step, int index) {
        // Hiding the spotlight resets spotlightShown, so the next targeted step fades it in again
        // instead of sliding it from this step's old place.
        hideSpotlight();
        hidePulse();
        renderTooltip(step, index);
        positionTooltipCentered();
    }

    /* ─────────── نبضة (Pulse) ─────────── */

    private void showPulse(boolean important, Bounds target) {
        // Stopping any earlier pulse first keeps a single timeline running, even when showStep
        // re-runs on a resize.
        hidePulse();

        if (!important) {
            pulse.setVisible(false);
            return;
        }
        pulse.setVisible(true);

        double cx = target.getMinX() + target.getWidth() / 2;
        double cy = target.getMinY() + target.getHeight() / 2;
        pulse.setCenterX(cx);
        pulse.setCenterY(cy);

        // Pulse size follows half the target's larger side, capped at 70. A 200x40 target gives
        // 70, so the radius loops from 35 to 70 while fading out; a 40x30 target gives 20 and
        // loops from 10 to 20.
        double maxRadius = Math.min(70, Math.max(target.getWidth(), target.getHeight()) / 2);
        pulseTimeline = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(pulse.radiusProperty(), maxRadius / 2),
                        new KeyValue(pulse.opacityProperty(), 1)),
                new KeyFrame(Duration.seconds(1.5),
                        new KeyValue(pulse.radiusProperty(), maxRadius),
                        new KeyValue(pulse.opacityProperty(), 0)));
        // Runs until hidePulse stops it, at the next step, a text-only step or finish.
        pulseTimeline.setCycleCount(Animation.INDEFINITE);
        pulseTimeline.play();
    }

    private void hidePulse() {
        if (pulseTimeline != null) {
            pulseTimeline.stop();
            pulseTimeline = null;
        }
        pulse.setVisible(false);
    }

    /* ─────────── التنقل ─────────── */

    private void nextStep() {
        fadeOutAndAdvance(true);
    }

    private void fadeOutAndAdvance(boolean forward) {
        // Ignored while a fade is already running or after finish, so rapid input advances one
        // step at a time.
        if (!active || transitioning) {
            return;
        }
        transitioning = true;

        FadeTransition ft = new FadeTransition(Duration.millis(250), tooltipBox);
        ft.setToValue(0);

        ParallelTransition pt = new ParallelTransition(ft);
        pt.setOnFinished(e -> {
            // Cleared first so that showStep below may start another fade, for instance when it
            // skips a step with invalid bounds.
            transitioning = false;
            if (!active) {
                return; /* أُغلقت الجولة أثناء الانتقال */
            }
            int next = forward ? currentIndex + 1 : currentIndex - 1;
            if (next < 0) {
                return;
            }
            currentIndex = next;
            // Moving past the last step ends the tour as completed.
            if (currentIndex < steps.size()) {
                showStep(currentIndex);
            } else {
                finish(true);
            }
        });
        pt.play();
    }

    private void goToStep(int index) {
        // Jumps without the fade-out, relying on renderTooltip's own fade-in; ignored during a
        // fade, after finish, or for the step already shown.
        if (!active || transitioning || index == currentIndex) {
            return;
        }
        // Out-of-range indexes are dropped without changing currentIndex.
        if (index < 0 || index >= steps.size()) {
            return;
        }
        currentIndex = index;
        showStep(currentIndex);
    }

    private void confirmSkip() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تخطي الجولة التعريفية");
        alert.setHeaderText("هل أنت متأكد من تخطي الجولة؟");
        alert.setContentText("يمكنك إعادة تشغيل الجولة لاحقاً من الإعدادات");

        // showAndWait blocks until the dialog closes; cancelling leaves the tour where it was.
        // Skipping passes false, so no deferred action runs.
        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                finish(false);
            }
        });
    }

    /* ─────────── الإغلاق ─────────── */

    private void finish(boolean completedAll) {
        // Runs at most once per start; later calls from buttons, keys or pending fades return
        // here.
        if (!active) {
            return;
        }
        active = false;
        /* نُخزّن endAction الحالي محليًا قبل تصفيره كي لا ينفَّذ متكررًا. */
        Runnable followUp = endAction;
        endAction = null;

        // Stops animations that would otherwise keep running on the hidden overlay.
        hidePulse();
        if (moveTimeline != null) {
            moveTimeline.stop();
            moveTimeline = null;
        }

        // With the listeners detached now, keys and resizes are ignored during the 500 ms
        // fade-out.
        removeSceneListeners(stage.getScene());

        /* تُعلَّم الجولة كمعروضة عند الإنهاء (إكمالاً أو تخطياً) ما لم يُعطَّل
         * ذلك عبر markCompletedOnEnd. */
        if (markCompletedOnEnd) {
            logger.info("Ending onboarding tour - marking as completed (completedAll={})", completedAll);
            // Clears the first-launch flag for both completion and skipping, so isEnabled then
            // returns false.
            SettingsStore.setFirstLaunch(false);
        } else {
            logger.info("Ending guided tour segment (completedAll={})", completedAll);
        }

        FadeTransition fadeOut = new FadeTransition(Duration.millis(500), overlay);
        fadeOut.setToValue(0);
        fadeOut.setOnFinished(e -> {
            overlay.setVisible(false);
            // Removing the overlay lets a later start add it again; its opacity stays at 0 until
            // start's fade-in runs from 0.
            if (overlay.getParent() instanceof Pane parentPane) {
                parentPane.getChildren().remove(overlay);
            }

            /* ينفَّذ الإجراء المؤجل بعد طيّ الجولة تمامًا */
            if (completedAll && followUp != null) {
                followUp.run();
            }

            if (completionListener != null) {
                completionListener.accept(completedAll);
            }

            logger.info("Onboarding segment removed from scene");
        });
        fadeOut.play();
    }

    /** يحاول تمرير كل ScrollPane أب ليظهر لكل هدف ضمنه */
    private void scrollTargetsIntoView(List<Node> targets) {
        // Only the nearest ScrollPane ancestor of each target is scrolled.
        for (Node target : targets) {
            if (target == null || target.getScene() == null) {
                continue;
            }
            ScrollPane scrollPane = findScrollPane(target);
            if (scrollPane == null || scrollPane.getContent() == null) {
                continue;
            }
            scrollToNode(scrollPane, target);
        }
        /* تحديث CSS والتخطيط قبل حساب الإحداثيات */
        for (Node target : targets) {
            if (target == null || target.getScene() == null) {
                continue;
            }
            target.applyCss();
            // Reapplies CSS and lays out the target's direct parent, so its bounds reflect current
            // styles before computeTargetBounds reads them.
            if (target.getParent() instanceof Pane parent) {
                parent.applyCss();
                parent.layout();
            }
        }
    }

    private ScrollPane findScrollPane(Node node) {
        // Walks up from the parent and returns the first ScrollPane found, or null when the node
        // isn't inside one.
        Node current = node.getParent();
        while (current != null) {
            if (current instanceof ScrollPane scrollPane) {
                return scrollPane;
            }
            current = current.getParent();
        }
        return null;
    }

    /** يُحرّك ScrollPane ليظهر العقدة المستهدفة بتموضعها في مركز الإطار قدر الإمكان */
    private void scrollToNode(ScrollPane scrollPane, Node node) {
        Node content = scrollPane.getContent();
        // The position inside the content node is needed because scroll values are relative to the
        // content size, not the scene.
        Bounds nodeInContent = boundsRelativeTo(content, node);
        if (nodeInContent == null) {
            return;
        }

        double contentHeight = content.getBoundsInLocal().getHeight();
        double viewportHeight = scrollPane.getViewportBounds().getHeight();
        // Scrolls only when the content is taller than the viewport; the free travel extra maps
        // onto ScrollPane's default 0 to 1 range. For example, content 1000, viewport 400, node
        // top 700 and height 50 give centeredTop 700+25-200=525 and a value of 525/600=0.875.
        if (viewportHeight > 0 && contentHeight > viewportHeight) {
            double extra = contentHeight - viewportHeight;
            double targetTopInContent = nodeInContent.getMinY();
            double centeredTop = targetTopInContent + nodeInContent.getHeight() / 2 - viewportHeight / 2;
            // clamp01 pins nodes near the edges: a node with top 50 gives a negative ratio, which
            // becomes 0.
            double vValue = clamp01(centeredTop / extra);
            scrollPane.setVvalue(vValue);
        }

        double contentWidth = content.getBoundsInLocal().getWidth();
        double viewportWidth = scrollPane.getViewportBounds().getWidth();
        // The same centring horizontally, using widths.
        if (viewportWidth > 0 && contentWidth > viewportWidth) {
            double extra = contentWidth - viewportWidth;
            double targetLeftInContent = nodeInContent.getMinX();
            double centeredLeft = targetLeftInContent + nodeInContent.getWidth() / 2
                    - viewportWidth / 2;
            double hValue = clamp01(centeredLeft / extra);
            scrollPane.setHvalue(hValue);
        }
    }

    /** يحسب bounds العقدة بإطار إحداثيات العقدة الأب (محتوى ScrollPane) */
    private static Bounds boundsRelativeTo(Node ancestor, Node target) {
        Bounds bounds = target.getBoundsInLocal();
        Node current = target;
        // Applies each node's local-to-parent transform from the target up to the ancestor; null
        // if the ancestor is never reached on the way to the root.
        while (current != null && current != ancestor) {
            bounds = current.localToParent(bounds);
            current = current.getParent();
        }
        return current == ancestor ? bounds : null;
    }

    private static double clamp01(double v) {
        // Restricts a ratio to 0..1, so 1.3 becomes 1 and -0.2 becomes 0.
        return Math.max(0, Math.min(1, v));
    }

    /**
     * True between a successful start and finish, including while tooltip fades run.
     */
    public boolean isActive() {
        return active;
    }
}
