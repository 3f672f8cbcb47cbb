/*
 * Drives a splash window. On FXML load it shows the logo, the labels and the progress bar at full
 * opacity right away, then decodes the logo bytes on a daemon thread and hands the Image back to
 * the JavaFX thread. Worker threads report startup progress through the public update methods,
 * which all queue their changes with Platform.runLater. Closing shuts the Stage passed to setStage
 * and counts down the latch passed to setLatch, so code awaiting that latch resumes only after the
 * splash is gone. Both setters must be called before closing, or those steps are skipped.
 */
package com.example.demo;

import com.example.demo.utilities.LogoManager;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;

import javafx.animation.FadeTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * وحدة تحكم شاشة البداية - تعرض الشعار بشكل ثابت بدون رسوم متحركة.
 * * الميزات:
 * - شعار ثابت مع ظل خفيف
 * - تحميل الشعار في خيط منفصل
 * - التعامل الآمن مع وحدات الرسوم المتحركة في حال عدم وجودها
 * - تحديث نص الحالة وشريط التقدم من أي خيط مع سجلات SLF4J
 */
public class SplashController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(SplashController.class);

    // ==========================================================
    // عناصر FXML
    // ==========================================================
    @FXML private StackPane splashRoot;
    @FXML private ImageView logoImage;
    @FXML private ImageView logoShadowImage;
    @FXML private Label appSubtitleLabel;
    @FXML private Label versionLabel;
    @FXML private ProgressBar progressBar;
    @FXML private Label statusLabel;

    // ==========================================================
    // المتغيرات الداخلية المحلية
    // ==========================================================
    private Stage stage;
    /**
     * Whoever waits on this latch is released when the splash closes; if setLatch was never called
     * it stays null and nothing is counted down.
     */
    private CountDownLatch latch;
    private Timeline logoTimeline;
    private Timeline shadowTimeline;

    /**
     * تعيين مرجع نافذة المرحلة (Stage) للتحكم بها عند الإغلاق النهائي
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * تعيين CountDownLatch الذي يُخفَّض عند إغلاق شاشة البداية
     */
    public void setLatch(CountDownLatch latch) {
        this.latch = latch;
    }

    /**
     * نقطة دخول JavaFX لتهيئة العناصر المرئية فور التحميل
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        logger.info("بدء تهيئة شاشة البداية...");

        // تهيئة العناصر المرئية
        initLayout();

        // تعيين نص الإصدار
        versionLabel.setText("4.9.4");
    }

    /**
     * إعداد العناصر المرئية وبدء تحميل الشعار وإظهار العناصر بوضوح تام
     */
    private void initLayout() {
        // إظهار الشعار بوضوح تام وبدون رسوم متحركة
        logoImage.setOpacity(1.0);

        // The shadow view is optional in the FXML, so every use of it is null-checked.
        if (logoShadowImage != null) {
            logoShadowImage.setOpacity(0.3); // ظل خفيف جداً
        }

        // تحميل الصور في خيط منفصل لتفادي تجميد الواجهة
        loadLogoAsync();

        // إظهار النصوص والعناصر التابعة فوراً
        appSubtitleLabel.setOpacity(1.0);
        versionLabel.setOpacity(1.0);
        progressBar.setOpacity(1.0);
        // Gives the bar a visible fill before any caller reports real progress; ProgressBar uses
        // 0.0 to 1.0, so 0.15 draws about 15 percent.
        progressBar.setProgress(0.15); // يبدأ شريط التقدم في الـ 15% رمزياً
        statusLabel.setOpacity(1.0);
        statusLabel.setText("أهلاً بك 👋 جاري تجهيز مساحة عملك...");
    }

    /**
     * تحميل الشعار في خيط خلفي ثم عرضه على خيط JavaFX
     */
    private void loadLogoAsync() {
        // Decoding runs off the JavaFX thread so the window can render while the bytes are read;
        // only the setImage calls are posted back, because scene nodes must be changed on the
        // JavaFX thread.
        Thread loader = new Thread(() -> {
            try {
                byte[] logoBytes = LogoManager.getVerticalLogoBytes();
                // A null byte array, or an image that fails to decode, leaves both views empty
                // without logging; only thrown exceptions reach the warning below.
                if (logoBytes != null) {
                    Image logo = new Image(new ByteArrayInputStream(logoBytes));
                    if (!logo.isError()) {
                        Platform.runLater(() -> {
                            logoImage.setImage(logo);
                            if (logoShadowImage != null) {
                                logoShadowImage.setImage(logo);
                            }
                        });
                    }
                }
            } catch (Exception e) {
                logger.warn("Failed to load logo on splash screen: {}", e.getMessage());
            }
        }, "SplashLogoLoader");
        // As a daemon, the loader never keeps the JVM alive if the application exits before
        // decoding finishes.
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * تحديث نص الحالة
     */
    private void setStatusText(String message) {
        statusLabel.setText(message);
    }

    /**
     * تحديث قيمة شريط التقدم (Progress Bar)
     */
    private void setProgressValue(double value) {
        progressBar.setProgress(value);
    }

    /**
     * إخفاء شاشة البداية تدريجياً ثم إغلاقها وتخفيض CountDownLatch
     */
    private void fadeOutAndClose() {
        logger.info("بدء الرسوم المتحركة المبسطة للخروج.");

        // إيقاف الأنيميشن إن وُجد
        if (logoTimeline != null) {
            logoTimeline.stop();
        }
        if (shadowTimeline != null) {
            shadowTimeline.stop();
        }

        // Fades the whole root from opaque to transparent over 400 ms; the stage is closed and the
        // latch released only in the finish handler, so waiters resume after the fade ends.
        FadeTransition fadeRoot = new FadeTransition(Duration.millis(400), splashRoot);
        fadeRoot.setFromValue(1.0);
        fadeRoot.setToValue(0.0);

        fadeRoot.setOnFinished(e -> {
            if (stage != null) {
                logger.debug("إغلاق stage شاشة البداية.");
                stage.close();
            }
            if (latch != null) {
                logger.debug("إرسال إشارة اكتمال التهيئة.");
                latch.countDown();
            }
        });
        fadeRoot.play();
    }

    /**
     * إغلاق شاشة البداية فوراً على خيط JavaFX وتخفيض CountDownLatch
     */
    public void forceClose() {
        logger.warn("تم استدعاء الإغلاق القسري لشاشة البداية.");
        
        // إيقاف جميع الرسوم المتحركة
        if (logoTimeline != null) {
            logoTimeline.stop();
        }
        if (shadowTimeline != null) {
            shadowTimeline.stop();
        }
        
        // Close and countDown are queued on the JavaFX thread, so this can be called from any
        // thread, and the latch drops only after the stage has closed.
        javafx.application.Platform.runLater(() -> {
            if (stage != null) {
                stage.close();
            }
            if (latch != null) {
                latch.countDown();
            }
        });
    }

    /**
     * Callable from a worker thread; the label change is applied later on the JavaFX thread, in
     * the order it was queued with other updates.
     */
    public void updateStatus(String message) {
        javafx.application.Platform.runLater(() -> {
            setStatusText(message);
        });
    }

    /**
     * Expects 0.0 to 1.0 for a determinate bar, so 0.5 fills half; ProgressBar shows negative
     * values as indeterminate.
     */
    public void updateProgress(double value) {
        javafx.application.Platform.runLater(() -> {
            setProgressValue(value);
        });
    }

    /**
     * إيقاف الرسوم المتحركة مؤقتاً
     */
    public void pauseAnimations() {
        if (logoTimeline != null) logoTimeline.pause();
        if (shadowTimeline != null) shadowTimeline.pause();
    }

    /**
     * استئناف تشغيل الرسوم المتحركة بعد إلغاء التعليق
     */
    public void resumeAnimations() {
        if (logoTimeline != null) logoTimeline.play();
        if (shadowTimeline != null) shadowTimeline.play();
    }

    /**
     * تحديث نص الحالة والتقدم معاً على خيط JavaFX
     */
    public void updateStatusAndProgress(String message, double value) {
        // Both changes run in one queued task, so no frame shows the new text with the old bar
        // value.
        javafx.application.Platform.runLater(() -> {
            setStatusText(message);
            setProgressValue(value);
        });
    }
}
