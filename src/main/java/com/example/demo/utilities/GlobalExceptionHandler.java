/*
 * Sends uncaught exceptions from any thread to one JVM-wide handler. The handler logs them and,
 * when JavaFX is available, shows an error dialog on the FX application thread. install()
 * registers it once at startup. handleSilentException has the same (Thread, Throwable) shape and
 * only logs, without a dialog.
 */
package com.example.demo.utilities;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * معالج الاستثناءات العام — يلتقط الأخطاء غير المعالجة في جميع الخيوط.
 *
 * المسؤولية:
 *   1. تثبيت Thread.UncaughtExceptionHandler الافتراضي — يُشغَّل مرة واحدة عبر install().
 *   2. استخدام Platform.runLater لعرض الحوار في سياق JavaFX بأمان.
 */
public final class GlobalExceptionHandler {

    private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * volatile so that a flag set by install on one thread is seen by later calls on other
     * threads.
     */
    private static volatile boolean initialized = false;

    private GlobalExceptionHandler() { }

    /**
     * يُركّب معالج الاستثناءات مرة واحدة في بداية التطبيق.
     * الاستدعاءات المتكررة تُتجاهل بأمان.
     */
    public static void install() {
        if (initialized) {
            log.warn("GlobalExceptionHandler سبق تثبيته — تجاهل.");
            return;
        }
        initialized = true;

        // Becomes the default handler, used only for threads whose own handler and thread group
        // don't handle the exception themselves.
        Thread.setDefaultUncaughtExceptionHandler(GlobalExceptionHandler::handleUncaughtException);

        log.info("GlobalExceptionHandler مثبّت بنجاح.");
    }

    // ── داخلي ─────────────────────────────────────────────────────────────────

    private static void handleUncaughtException(Thread thread, Throwable throwable) {
        // Passing the throwable as the extra last argument makes SLF4J print its stack trace, even
        // though only two placeholders are filled.
        log.error("استثناء غير معالج في الخيط [{}]: {}",
                thread.getName(), throwable.getMessage(), throwable);

        // Wrapped in its own try so that a failing dialog can't throw again from inside the
        // uncaught-exception handler.
        Runnable showDialog = () -> {
            try {
                Dialogs.showUnexpectedError(throwable);
            } catch (Throwable t) {
                // إذا فشل الحوار نفسه — لا نُطلق استثناءً جديداً
                log.error("تعذّر عرض حوار الخطأ نفسه!", t);
            }
        };

        // On the FX thread the dialog runs at once. From other threads it is queued with runLater,
        // which throws IllegalStateException before the toolkit starts, and then only the log
        // entry remains.
        if (Platform.isFxApplicationThread()) {
            showDialog.run();
        } else {
            try {
                Platform.runLater(showDialog);
            } catch (IllegalStateException ignored) {
                // JavaFX لم يبدأ بعد — تم التسجيل في log أعلاه
                log.warn("JavaFX لم يبدأ بعد؛ تم تسجيل الخطأ فقط.");
            }
        }
    }

    /**
     * معالج يسجّل الاستثناء بدون عرض حوار.
     */
    public static void handleSilentException(Thread t, Throwable throwable) {
        log.error("استثناء صامت في الخيط [{}]: {}",
                t.getName(), throwable.getMessage(), throwable);
    }
}
