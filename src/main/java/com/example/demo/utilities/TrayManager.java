/*
 * Keeps one shared tray icon for a JavaFX application and moves the main Stage between two states:
 * hidden with the icon in the system tray, or shown without it. install builds the icon and its
 * popup menu. minimizeToTray adds the icon and hides the Stage. A double click on the icon or the
 * open menu item calls restoreAsync, which runs restoreFromTray on a background thread; that hands
 * the window work to the JavaFX thread through performRestore and falls back to forceRestore if it
 * does not report success. The inTray flag, the restoring guard and primaryStage are read and
 * written from the AWT event thread, background threads and the JavaFX thread. install must run
 * first, because systemTray and trayIcon stay null until it succeeds.
 */
package com.example.demo.utilities;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * مدير System Tray للتطبيق
 * يوفر تصغير التطبيق إلى شريط النظام مع الإشعارات والقوائم المختصرة
 */
public class TrayManager {
    private static final Logger logger = LoggerFactory.getLogger(TrayManager.class);

    /**
     * Created lazily in getInstance; the synchronized getter stops two first callers from building
     * two managers.
     */
    private static TrayManager instance;
    private SystemTray systemTray;
    private TrayIcon trayIcon;
    private Stage primaryStage;
    /**
     * True only while this manager has added trayIcon to the tray. minimizeToTray checks it to
     * avoid a second add, and removeFromTray and syncTrayIcon check it to remove only an icon they
     * added.
     */
    private boolean inTray = false;

    // وسيلة لمنع الاستعادة المتزامنة
    private final AtomicBoolean restoring = new AtomicBoolean(false);

    /**
     * Private so that instances come only from getInstance.
     */
    private TrayManager() {}

    public static synchronized TrayManager getInstance() {
        if (instance == null) {
            instance = new TrayManager();
        }
        return instance;
    }

    /**
     * تثبيت System Tray في التطبيق
     * @param primaryStage النافذة الرئيسية للتطبيق
     */
    public void install(Stage primaryStage) {
        // Stored before the support check, so performRestore can still reach the window when the
        // tray is unsupported and install returns early.
        this.primaryStage = primaryStage;

        if (!SystemTray.isSupported()) {
            logger.warn("System Tray غير مدعوم في هذا النظام، سيتم تعطيل الميزة.");
            return;
        }

        try {
            systemTray = SystemTray.getSystemTray();

            Image image = loadTrayImage(); // فصل عملية تحميل الصورة
            PopupMenu menu = createTrayMenu(); // فصل عملية إنشاء القائمة

            // The icon is only built here; it appears in the tray only once minimizeToTray or
            // syncTrayIcon adds it.
            trayIcon = new TrayIcon(image, "المحامي - نظام إدارة القضايا القانونية", menu);
            trayIcon.setImageAutoSize(true);

            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // Single clicks are ignored. The listener runs on the AWT event thread, and
                    // restoreAsync returns at once, so that thread is not blocked during the
                    // restore.
                    if (e.getClickCount() == 2) {
                        logger.debug("تم النقر المزدوج على أيقونة Tray، بدء عملية الاستعادة.");
                        restoreAsync();
                    }
                }
            });

            logger.info("تم تهيئة System Tray بنجاح.");
            // استدعاء لتحديث الحالة بناءً على إعدادات الإشعارات عند التثبيت
            syncTrayIcon();

        } catch (Exception e) {
            // If the failure comes after systemTray is set but before trayIcon exists, trayIcon
            // stays null. minimizeToTray, showNotification and syncTrayIcon then return without
            // acting.
            logger.error("خطأ فادح في تهيئة System Tray.", e);
        }
    }

    /**
     * تحميل صورة الأيقونة
     */
    private Image loadTrayImage() {
        // Try-with-resources closes the stream on every path, including the early return with the
        // image.
        try (InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/logo1.png")) {
            if (iconStream != null) {
                logger.debug("تم العثور على أيقونة التطبيق في الموارد.");
                // The whole resource is read into memory before the image is created from its
                // bytes.
                return Toolkit.getDefaultToolkit().createImage(iconStream.readAllBytes());
            } else {
                logger.warn("لم يتم العثور على أيقونة التطبيق في المسار المحدد.");
            }
        } catch (Exception e) {
            logger.error("فشل تحميل أيقونة التطبيق من الموارد.", e);
        }
        // Reached when the resource is missing or reading fails, so the TrayIcon constructor still
        // receives a non-null Image.
        return Toolkit.getDefaultToolkit().createImage(new byte[0]);
    }

    /**
     * إنشاء قائمة سياق شريط النظام
     */
    private PopupMenu createTrayMenu() {
        PopupMenu menu = new PopupMenu();

        MenuItem openItem = new MenuItem("فتح التطبيق");
        // Menu listeners run on the AWT event thread; restoreAsync moves the slow restore work off
        // it.
        openItem.addActionListener(e -> {
            logger.info("تم اختيار 'فتح التطبيق' من قائمة Tray.");
            // هنا نستخدم الاستعادة الغير متزامنة
            restoreAsync();
        });
        menu.add(openItem);

        // The separators split the menu into three groups: open, the two notification items, and
        // exit.
        menu.addSeparator();

        MenuItem checkSessionsItem = new MenuItem("التحقق من الجلسات القادمة");
        checkSessionsItem.addActionListener(e -> checkUpcomingSessions());
        menu.add(checkSessionsItem);

        MenuItem testItem = new MenuItem("إشعار تجريبي");
        testItem.addActionListener(e -> showTestNotification());
        menu.add(testItem);

        menu.addSeparator();

        MenuItem exitItem = new MenuItem("الخروج من التطبيق");
        exitItem.addActionListener(e -> exitApplication());
        menu.add(exitItem);

        logger.debug("تم إنشاء قائمة السياق لـ Tray بنجاح.");
        return menu;
    }

    /**
     * تصغير التطبيق إلى System Tray
     */
    public void minimizeToTray() {
        if (systemTray == null || trayIcon == null) {
            logger.warn("لا يمكن التصغير إلى System Tray - النظام غير مهيأ.");
            return;
        }

        // التحقق من إعداد الإشعارات قبل التصغير
        if (!SettingsStore.isNotificationsEnabled()) {
            // In this branch no icon is added and inTray stays false; the window is only hidden.
            logger.debug("الإشعارات معطلة - سيتم إغلاق التطبيق بدلاً من التصغير إلى System Tray.");
            // إذا معطلة: سنقوم بإخفاء النافذة (hide) فقط — لا إضافة أيقونة إلى System Tray
            if (primaryStage != null && primaryStage.isShowing()) {
                primaryStage.hide();
                logger.debug("تم إخفاء النافذة الرئيسية (الإشعارات معطلة).");
            }
            return;
        }

        try {
            // The guard prevents a second add, because SystemTray.add throws
            // IllegalArgumentException for an icon already present.
            if (!inTray) {
                // Throws AWTException when the desktop tray is unavailable; the catch below logs
                // it and the window stays as it was.
                systemTray.add(trayIcon);
                inTray = true;
                logger.info("تم تصغير التطبيق إلى System Tray.");
            }

            Platform.setImplicitExit(false);
            if (primaryStage != null && primaryStage.isShowing()) {
                primaryStage.hide();
                logger.debug("تم إخفاء النافذة الرئيسية.");
            }

            // The balloon is posted after the hide, and trayIcon is checked again because the
            // lambda reads the field later on another thread.
            Platform.runLater(() -> {
                if (trayIcon != null) {
                    trayIcon.displayMessage(
                            "المحامي",
                            "تم تصغير التطبيق إلى شريط النظام.\nانقر مرتين لاستعادة التطبيق.",
                            TrayIcon.MessageType.INFO
                    );
                }
            });

        } catch (AWTException e) {
            logger.error("فشل في إضافة الأيقونة إلى System Tray.", e);
        }
    }

    /**
     * نقطة دخول عامة لاستعادة النافذة بطريقة غير متزامنة
     */
    public void restoreAsync() {
        // compareAndSet lets only one restore run at a time. A second double click during a
        // running restore is dropped, not queued.
        if (!restoring.compareAndSet(false, true)) {
            logger.warn("عملية استعادة أخرى قيد التنفيذ، تم تجاهل الطلب الحالي.");
            return;
        }

        logger.info("بدء عملية استعادة التطبيق غير المتزامنة...");

        // No executor is given, so this runs on the common pool. The caller returns without
        // waiting up to five seconds inside restoreFromTray.
        CompletableFuture.runAsync(() -> {
            try {
                restoreFromTray();
            } finally {
                // Cleared once restoreFromTray returns. forceRestore only schedules its work, so
                // the flag can be false before that fallback has shown any window.
                restoring.set(false);
                logger.debug("تم الانتهاء من محاولة الاستعادة، وتحرير القفل.");
            }
        });
    }

    /**
     * محاولة استعادة التطبيق من System Tray.
     * تستخدم الطرق القياسية أولاً، ثم تلجأ إلى الطريقة البديلة إذا فشلت.
     */
    private void restoreFromTray() {
        logger.debug("محاولة إعادة فتح التطبيق من System Tray.");
        try {
            // Turning implicit exit off keeps the JavaFX runtime alive while every window is
            // hidden, so the Stage can be shown again. This code never turns it back on.
            if (Platform.isImplicitExit()) {
                logger.debug("تعطيل الخروج التلقائي من JavaFX للحفاظ على التطبيق.");
                Platform.setImplicitExit(false);
            }

            // إجراء الاستعادة في خيط JavaFX وجلب النتيجة.
            boolean restored = CompletableFuture.supplyAsync(() -> {
                // Defaults to false, so a timeout or an exception inside performRestore counts as
                // a failed restore.
                AtomicBoolean result = new AtomicBoolean(false);
                Object lock = new Object(); // قفل لمراقبة إشعار الانتهاء

                // performRestore touches the Stage, so it is posted to the JavaFX thread. The
                // background thread meanwhile waits on lock for the notify in the finally block.
                Platform.runLater(() -> {
                    synchronized (lock) { // نبدأ كتلة متزامنة
                        try {
                            logger.debug("تنفيذ Platform.runLater للاستعادة.");
                            result.set(performRestore());
                        } catch (Exception e) {
                            logger.error("خطأ غير متوقع داخل Platform.runLater.", e);
                        } finally {
                            // إخبار الخيط الأساسي أن المهمة قد انتهت
                            lock.notify();
                        }
                    }
                });

                // ننتظر إشعار الانتهاء
                synchronized (lock) {
                    // wait releases lock, which lets the posted runnable enter its synchronized
                    // block. After at most 3000 ms, result is read whether or not the notify
                    // arrived; a restore still in progress then reads as false and forceRestore
                    // also runs.
                    try {
                        // ننتظر حتى 3 ثوانٍ لحصول الإشعار
                        lock.wait(3000);
                    } catch (InterruptedException e) {
                        logger.warn("تمت مقاطعة انتظار Platform.runLater.");
                        // Restores the interrupt flag that catching InterruptedException cleared.
                        Thread.currentThread().interrupt();
                    }
                }

                // The outer get waits five seconds in total. A TimeoutException from it lands in
                // the catch below and also ends in forceRestore.
                return result.get(); // الحصول على النتيجة بعد انتظار الإشعار
            }).get(5, TimeUnit.SECONDS); // مهلة إجمالية

            // Example: primaryStage is null, so performRestore returns false, restored is false,
            // and forceRestore searches every open window instead.
            if (restored) {
                logger.info("✅ تم استعادة التطبيق بنجاح!");
            } else {
                logger.warn("الطريقة العادية للاستعادة فشلت أو انتهى وقتها، سيتم تجربة الطريقة البديلة.");
                forceRestore();
            }
        } catch (Exception e) {
            logger.error("خطأ فادح في عملية الاستعادة الرئيسية، سيتم تجربة الطريقة البديلة.", e);
            forceRestore();
        }
    }
    /**
     * تنفيذ استعادة النافذة نفسها (يجب أن يتم استدعاؤها في Platform thread).
     */
    private boolean performRestore() {
        logger.debug("بدء performRestore().");
        if (primaryStage == null) {
            logger.error("لا يمكن الاستعادة، النافذة الرئيسية (primaryStage) هي null.");
            return false;
        }

        logger.debug("حالة النافذة قبل الاستعادة - isShowing: {}, isIconified: {}",
                primaryStage.isShowing(), primaryStage.isIconified());

        // The success check below requires a stage that is not iconified, so that state is cleared
        // before show.
        if (primaryStage.isIconified()) {
            primaryStage.setIconified(false);
            logger.debug("تم إلغاء تصغير النافذة (de-iconified).");
        }

        primaryStage.show();
        primaryStage.toFront();
        primaryStage.requestFocus();

        // The icon is removed only when the window is both showing and not iconified. If the
        // window did not come back, the tray entry stays as a way back.
        boolean restored = primaryStage.isShowing() && !primaryStage.isIconified();
        logger.debug("حالة النافذة بعد الاستعادة - isShowing: {}, isIconified: {}",
                primaryStage.isShowing(), primaryStage.isIconified());

        if (restored) removeFromTray();
        return restored;
    }

    /**
     * طريقة بديلة أقوى لاستعادة التطبيق عند فشل الطريقة الأساسية.
     * تبحث عن جميع النوافذ المفتوحة وتقوم بإظهارها.
     */
    public void forceRestore() {
        logger.info("استخدام الطريقة البديلة (force) لاستعادة التطبيق.");

        // runAsync here only posts a runnable to the JavaFX thread and ends, so forceRestore
        // returns before any window is shown.
        CompletableFuture.runAsync(() -> Platform.runLater(()->{

            try {
                boolean windowFound = false;
                // Every open Stage is shown and brought to front, not just the main one, so hidden
                // secondary stages reappear too.
                for (Window window : Window.getWindows()) {
                    if (window instanceof Stage) {
                        Stage stage = (Stage) window;
                        logger.debug("فحص نافذة: '{}'", stage.getTitle() != null ? stage.getTitle() : "بدون عنوان");

                        if (!stage.isShowing() || stage.isIconified()) {
                            if(stage.isIconified())stage.setIconified(false);
                            stage.show();
                        }
                        stage.toFront();
                        stage.requestFocus();

                        // تحديث المرجع للنافذة الرئيسية إذا لزم الأمر
                        if (this.primaryStage == null || !this.primaryStage.isShowing()) {
                            this.primaryStage = stage;
                            logger.debug("تم تحديث مرجع النافذة الرئيسية إلى النافذة المستعادة.");
                        }
                        windowFound = true;
                    }
                }

                // Any Stage counts, including one that was already showing, and any found Stage is
                // enough to remove the icon.
                if (windowFound) {
                    removeFromTray();
                    logger.info("✅ تم استعادة التطبيق بنجاح باستخدام الطريقة البديلة!");
                } else {
                    logger.error("⚠️ لم يتم العثور على أي نوافذ قابلة للاستعادة.");
                }

            } catch (Exception e) {
                logger.error("خطأ في الطريقة البديلة لاستعادة التطبيق.", e);
            }
        }));

    }

    /**
     * إزالة الأيقونة من System Tray
     */
    public void removeFromTray() {
        // All three conditions must hold, so calling this when the icon was never added does
        // nothing.
        if (systemTray != null && trayIcon != null && inTray) {
            systemTray.remove(trayIcon);
            inTray = false;
            logger.info("تم إزالة أيقونة التطبيق من System Tray.");
        }
    }

    /**
     * عرض إشعار من شريط النظام
     * @param title عنوان الإشعار
     * @param message نص الإشعار
     * @param type نوع الإشعار
     */
    public void showNotification(String title, String message, TrayIcon.MessageType type) {
        // احترام إعداد الإشعارات
        if (!SettingsStore.isNotificationsEnabled()) {
            logger.debug("الإشعارات معطلة في الإعدادات - تم تجاهل الإشعار: '{}'", title);
            return;
        }

        // The display is posted to the JavaFX thread, so the log line below is written before the
        // balloon appears.
        if (trayIcon != null) {
            Platform.runLater(() -> {
                trayIcon.displayMessage(title, message, type);
            });
            logger.info("تم إرسال إشعار: '{}' - '{}'", title, message);
        } else {
            logger.warn("لا يمكن إرسال الإشعار - TrayIcon غير مهيأ.");
        }
    }

    /**
     * عرض إشعار تذكير بجلسة قادمة
     */
    public void showSessionReminder(String sessionTitle, java.time.LocalDateTime sessionDate, String courtName) {
        // التحقق من إعداد الإشعارات
        if (!SettingsStore.isNotificationsEnabled()) {
            logger.debug("الإشعارات معطلة في الإعدادات - تم تجاهل إشعار الجلسة: '{}'", sessionTitle);
            return;
        }

        String title = "جلسة قادمة";
        // A null sessionDate makes format throw NullPointerException before any notification. A
        // null courtName is replaced with fixed placeholder text.
        String message = String.format(
                "لديك جلسة: %s\nالتاريخ: %s\nالمحكمة: %s",
                sessionTitle,
                sessionDate.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")),
                courtName != null ? courtName : "غير محدد"
        );

        // showNotification checks the same setting again and also needs trayIcon to be non-null.
        showNotification(title, message, TrayIcon.MessageType.WARNING);
    }

    /**
     * عرض إشعار تجريبي
     */
    private void showTestNotification() {
        logger.debug("إظهار إشعار تجريبي.");
        String testTitle = "قضية تجريبية - جلسة استئناف";
        // Set one hour ahead so that the sample reminder describes an upcoming session.
        java.time.LocalDateTime testDate = java.time.LocalDateTime.now().plusHours(1);
        String testCourt = "محكمة القاهرة الابتدائية";

        showSessionReminder(testTitle, testDate, testCourt);
    }

    /**
     * التحقق من الجلسات القادمة (وظيفة تجريبية)
     */
    private void checkUpcomingSessions() {
        logger.info("التحقق من الجلسات القادمة (وظيفة تجريبية).");
        // تطبيق فحص الإعدادات (تجنّب إظهار إشعارات عند تعطيلها)
        if (!SettingsStore.isNotificationsEnabled()) {
            logger.debug("الإشعارات معطلة في الإعدادات - تم تجاهل فحص الجلسات القادمة.");
            // The count in the message below is fixed text; no session data is read.
            return;
        }

        showNotification(
                "الجلسات القادمة",
                "لديك 2 جلسة قادمة خلال الأسبوع القادم.\nانقر مرتين لفتح التطبيق ومراجعة التفاصيل.",
                TrayIcon.MessageType.INFO
        );
    }

    /**
     * الخروج الكامل من التطبيق
     */
    private void exitApplication() {
        logger.info("بدء عملية الخروج الكامل من التطبيق.");
        removeFromTray();

        // Removing the icon before exit keeps a stale icon out of the tray. System.exit in the
        // finally block ends the JVM with status 0 even if Platform.exit throws.
        Platform.runLater(() -> {
            try {
                Platform.exit();
            } finally {
                System.exit(0); // ضمان الخروج بالكامل
            }
        });
    }

    /**
     * التحقق من دعم System Tray
     */
    public boolean isTraySupported() {
        // Reports platform support only, not whether install succeeded.
        return SystemTray.isSupported();
    }

    /**
     * التحقق من كون التطبيق في System Tray
     */
    public boolean isInTray() {
        // Tracks the icon, not the window: after a minimize with notifications disabled, the
        // window is hidden while this still returns false.
        return inTray;
    }

    /**
     * تحديث النافذة الرئيسية
     */
    public void setPrimaryStage(Stage primaryStage) {
        // Replaces the window that every hide and restore path uses. forceRestore may later
        // replace it again.
        this.primaryStage = primaryStage;
        logger.debug("تم تحديث مرجع النافذة الرئيسية: {}",
                primaryStage != null ? primaryStage.getTitle() : "null");
    }

    public boolean isRestoring() {
        // True from the moment restoreAsync accepts a request until restoreFromTray returns.
        return restoring.get();
    }

    /**
     * مزامنة أيقونة System Tray مع إعدادات الإشعارات:
     * - إذا كانت الإشعارات مفعلة: أعد إضافة الأيقونة إذا كانت معلَّمة في الشريط وغير موجودة فيه.
     * - إذا كانت معطلة: أزِل الأيقونة واعرض النافذة الرئيسية إذا كانت مخفية.
     */
    public void syncTrayIcon() {
        // Cases: enabled and inTray but the icon is missing from the tray re-adds it; enabled and
        // not inTray does nothing; disabled and inTray removes the icon, clears the flag and
        // reshows a hidden window.
        if (systemTray == null || trayIcon == null) {
            logger.debug("System Tray غير مهيأ - تم تجاهل تحديث رؤية الأيقونة.");
            return;
        }

        if (SettingsStore.isNotificationsEnabled()) {
            // الإشعارات مفعلة -> نتأكد أن الأيقونة مضافة
            if (inTray) {
                try {
                    boolean exists = false;
                    // Compared by identity against the tray's current icons, so the icon is
                    // re-added only if it was removed outside this class.
                    for (TrayIcon ti : systemTray.getTrayIcons()) {
                        if (ti == trayIcon) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        systemTray.add(trayIcon);
                        logger.info("تم إظهار أيقونة System Tray (الإشعارات مفعلة).");
                    }
                } catch (AWTException e) {
                    logger.error("فشل في إضافة أيقونة System Tray.", e);
                }
            }
        } else {
            // الإشعارات معطلة -> نزيل الأيقونة إن وُجدت
            if (inTray) {
                systemTray.remove(trayIcon);
                // Cleared so that a later minimizeToTray adds the icon again.
                inTray = false;
                logger.info("تم إخفاء أيقونة System Tray (الإشعارات معطلة).");

                // إذا كانت النافذة مخفية حالياً، نعيد إظهارها حتى لا يفقد المستخدم الوصول
                if (primaryStage != null && !primaryStage.isShowing()) {
                    // Posted with runLater because syncTrayIcon can be called from threads other
                    // than the JavaFX thread.
                    Platform.runLater(() -> {
                        primaryStage.show();
                        primaryStage.toFront();
                        logger.info("تم إظهار النافذة الرئيسية (تم إزالة أيقونة System Tray).");
                    });
                }
            }
        }
    }

}
