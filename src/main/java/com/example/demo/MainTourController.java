/*
 * Walks the user through a fixed sequence of FXML screens: each screen is loaded on a single
 * background daemon thread and then shown on the JavaFX thread, where an OnboardingTour highlights
 * that screen's controls. Control runs start, then startTour, then showStep. Each screen tour's
 * completion calls advance, which shows the next step or, after the last one, returns to
 * main-view.fxml and shows a completion alert. A load failure, a display failure, a screen with no
 * usable targets or a skipped screen tour all go through endTour back to the main view. The static
 * instance marks a running tour and is cleared only once the main view is showing.
 */
package com.example.demo;

import com.example.demo.ArchiveGate.ArchiveBlocker;
import com.example.demo.ArchiveGate.TourScreen;
import com.example.demo.utilities.StageLayout;
import com.example.demo.utilities.ThemeManager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * يوجّه المستخدم عبر شاشات البرنامج بالترتيب، ويُشغّل داخل كل شاشة جولة
 * تظليل بخطواتها الخاصة.
 *
 * <p>
 * الخطوة الختامية: بعد انتهاء جولة آخر شاشة يُعاد تحميل الشاشة الرئيسية
 * ويُعرَض تنبيه إتمام الجولة.
 *
 * <p>
 * هذا المكوّن حالة ثابتة (singleton). عند فشل أي تحميل أو عرض تُنهى الجولة
 * ويعود التطبيق للشاشة الرئيسية.
 */
public final class MainTourController {

    private static final Logger logger = LoggerFactory.getLogger(MainTourController.class);

    /**
     * Non-null exactly while a tour runs. start refuses a second tour while it is set, isActive
     * reads it, and only clearInstance sets it back to null.
     */
    private static MainTourController instance;
    private final Stage stage;
    // خطوات الجولة الرئيسية (جزء لكل شاشة)
    private final List<TourScreen> steps;
    private int currentStep = -1;

    // مُنفِّذ تحميل الشاشات في خيط خلفي واحد.
    private ExecutorService executor;

    // التظليل الحالي — يُحرَّر عند انتهاء جولة الشاشة.
    private OnboardingTour spotlight;

    private MainTourController(Stage stage) {
        this.stage = stage;
        this.steps = ArchiveGate.loadScreens();
    }

    /** true عند وجود جولة جارية. */
    public static boolean isActive() {
        return instance != null;
    }

    /**
     * يبدأ الجولة الموجَّهة. ينشئ المحمّل الخيطي الخلفي (Thread) ويبدأ بأول شاشة. والنداءات المتكررة أثناء جولة جارية تُتجاهل.
     */
    public static void start(Stage stage) {
        if (instance != null) {
            logger.info("الزيارات الموجهة تعمل بالفعل — تجاهل الطلب");
            return;
        }
        if (stage == null || stage.getScene() == null) {
            logger.warn("لا يمكن بدء الزيارات الموجهة: النافذة/المشهد غير جاهز");
            return;
        }
        instance = new MainTourController(stage);
        instance.startTour();
    }

    private void startTour() {
        // One thread loads screens one at a time in submission order. It is a daemon so that a
        // pending load does not keep the JVM alive at exit.
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "guided-tour-loader");
            t.setDaemon(true);
            return t;
        });

        logger.info("بدء الزيارات الموجهة عبر {} شاشات", steps.size());
        showStep(0);
    }

    // ── عرض الشاشة ────────────────────────────────────────────────────────────

    private void showStep(int index) {
        currentStep = index;
        TourScreen cfg = steps.get(index);
        // The callback runs on the loader thread, so it hops to the JavaFX thread with
        // Platform.runLater before touching the stage.
        loadScreen(cfg.getFile(), loaded -> Platform.runLater(() -> showScreen(loaded, cfg)));
    }

    private void loadScreen(String fxmlFile, ScreenLoadCallback callback) {
        try {
            // If the executor has already been shut down or set to null, submit throws; the outer
            // catch logs the late request at debug level and drops it.
            executor.submit(() -> {
                try {
                    String fullPath = "/com/example/demo/" + fxmlFile;
                    URL resource = getClass().getResource(fullPath);

                    // A missing resource ends the tour instead of throwing. failLoad is posted to
                    // the JavaFX thread because this code runs on the loader thread.
                    if (resource == null) {
                        logger.error("[GUIDED_NAV_ERROR] ملف الشاشة غير موجود: {}", fullPath);
                        Platform.runLater(() -> failLoad(fxmlFile, "ملف الشاشة غير موجود: " + fxmlFile));
                        return;
                    }

                    Parent root = new FXMLLoader(resource).load();
                    callback.accept(root);

                } catch (IOException e) {
                    logger.error("[GUIDED_NAV_ERROR] فشل تحميل: {}", fxmlFile, e);
                    Platform.runLater(() -> failLoad(fxmlFile, "فشل تحميل الشاشة: " + fxmlFile));
                }
            });
        } catch (Exception ignored) {
            logger.debug("تم تجاهل طلب تحميل متأخر: {}", fxmlFile);
        }
    }

    private void showScreen(Parent root, TourScreen cfg) {
        try {
            Scene scene = new Scene(root);
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyThemeToScene(scene);

            stage.setScene(scene);
            StageLayout.maximize(stage);
            stage.show();

            // Highlights start in a later runLater, so the tour begins only after the new scene
            // has been set and the stage shown.
            Platform.runLater(() -> startHighlights(scene, cfg));

        } catch (Exception e) {
            logger.error("[GUIDED_NAV_ERROR] فشل عرض الشاشة: {}", cfg.getFile(), e);
            endTour("فشل عرض الشاشة: " + cfg.getFile());
        }
    }

    // ── التظليل: جولة الشاشة ──────────────────────────────────────────────────

    /**
     * يُشغّل OnboardingTour على عناصر الشاشة المحددة بمعرّفاتها. ويُخزَّن التظليل في
     * {@code spotlight} حتى انتهاء جولة الشاشة.
     *
     * <p>
     * عند الانتهاء الكامل: يتقدم للشاشة التالية. وعند التخطي: تُنهى الجولة
     * ويعود التطبيق للشاشة الرئيسية.
     */
    private void startHighlights(Scene scene, TourScreen cfg) {
        // A fresh tour is made for each screen. The listener clears spotlight before deciding, so
        // a finished tour object is not kept.
        spotlight = new OnboardingTour(stage);
        spotlight.setMarkCompletedOnEnd(false); // لا يُسجَّل إتمام تلقائي عند انتهاء جولة الشاشة
        spotlight.setCompletionListener(completed -> {
            spotlight = null;
            if (completed)
                advance(); // انتهت جولة الشاشة -> انتقل للتالي
            else
                endTour("تخطٍ من المستخدم");
        });

        boolean added = false;
        for (ArchiveBlocker step : cfg.getSteps()) {
            List<Node> targets = findTargets(scene, step.getTargets());
            // A step whose fx:ids all fail to resolve is skipped with a warning rather than shown
            // with nothing to point at.
            if (targets.isEmpty()) {
                logger.warn("خطوة بلا أهداف قابلة للحل في {}: '{}'", cfg.getFile(), step.getTitle());
                continue;
            }
            spotlight.addStep(targets, step.getTitle(), step.getBody(),
                    step.getNextLabel(), step.isSkippable(), step.getNotice());
            added = true;
        }

        if (!added) {
            endTour("لا أهداف صالحة في " + cfg.getFile());
            return;
        }

        spotlight.start(scene);
    }

    /** يبحث عن العقد بمعرّفات fx:id (مفصولة بـ "+") ويعيد الموجود منها. */
    private List<Node> findTargets(Scene scene, String fxIds) {
        List<Node> nodes = new ArrayList<>();
        // For "saveBtn + cancelBtn" this looks up #saveBtn and #cancelBtn under the scene root.
        // Ids that match nothing are dropped, so the list can be shorter than the id count or
        // empty.
        for (String id : fxIds.split("\\+")) {
            Node node = scene.getRoot().lookup("#" + id.trim());
            if (node != null)
                nodes.add(node);
        }
        return nodes;
    }

    private void advance() {
        // With three screens, finishing currentStep 2 gives next = 3, which is not below 3, so the
        // main view loads and the completion alert follows.
        int next = currentStep + 1;
        if (next < steps.size())
            showStep(next);
        else // انتهت الجولة الموجهة بأكملها -> التنبيه بعد تحميل الشاشة الرئيسية
            showMainView(this::showCompletionAlert);
    }

    // ── إنهاء الجولة والعودة للقائمة الرئيسية ─────────────────────────────────

    private void endTour(String reason) {
        // Every ending path, whether a skip or a failure, comes here and returns to the main view
        // without the completion alert.
        logger.info("إنهاء الزيارات الموجهة — {}", reason);
        showMainView(null);
    }

    private void failLoad(String fxmlFile, String reason) {
        // A failed main view load cannot return to the main view, so the tour is closed here.
        if ("main-view.fxml".equals(fxmlFile)) {
            shutdownExecutor();
            clearInstance();
        } else {
            endTour(reason);
        }
    }

    private void showMainView(Runnable afterShown) {
        // The main view is loaded through the same executor, so shutting the executor down must
        // wait until this load has delivered its root.
        loadScreen("main-view.fxml", loaded -> Platform.runLater(() -> {
            try {
                Scene scene = new Scene(loaded);
                scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
                ThemeManager.applyThemeToScene(scene);

                stage.setScene(scene);
                StageLayout.maximize(stage);
                stage.show();

                // The executor is shut down and the instance cleared only after the main view is
                // on the stage. isActive stays true until then, and a new start is accepted
                // afterwards.
                shutdownExecutor();
                clearInstance();

                // The alert is posted to a later pass so that it opens after the main view is
                // showing.
                if (afterShown != null) Platform.runLater(afterShown);

            } catch (Exception e) {
                logger.error("[GUIDED_NAV_ERROR] فشل العودة للشاشة الرئيسية", e);
                shutdownExecutor();
                clearInstance();
            }
        }));
    }

    /** تنبيه الإنهاء النهائي للجولة الموجهة -> شرح خريطة البداية. */
    private void showCompletionAlert() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("اكتملت الجولة 🎉");
        alert.setHeaderText("أصبحت جاهزاً لاستخدام البرنامج باحتراف");
        alert.setContentText(
                "خريطة البداية:\n"
                        + "1. أضف موكلك الأول من زر «إضافة موكل»\n"
                        + "2. أنشئ قضيتك الأولى وسجل جلساتها\n"
                        + "3. اضبط الإعدادات واختر دولتك إن لم تُكمل ذلك\n"
                        + "4. فعّل النسخ الاحتياطي على Google Drive\n\n"
                        + "يمكنك إعادة الجولة كاملة في أي وقت من:\n"
                        + "الإعدادات > بطاقة «الجولة التعريفية»");
        alert.showAndWait();
    }

    private void shutdownExecutor() {
        if (executor != null) {
            // shutdownNow interrupts any load still running. Setting the field to null makes any
            // later loadScreen call fail at submit, where the call is dropped.
            executor.shutdownNow();
            executor = null;
        }
    }

    private synchronized void clearInstance() {
        if (instance == this) {
            instance = null;
            logger.info("انتهت الزيارات الموجهة وعاد التطبيق للشاشة الرئيسية");
        }
    }

    // ── واجهة وظيفية داخلية ───────────────────────────────────────────────────

    private interface ScreenLoadCallback {
        /**
         * accept may throw IOException, so a callback can fail inside the loader task, where
         * loadScreen's IOException handler ends the tour.
         */
        void accept(Parent root) throws IOException;
    }

}
