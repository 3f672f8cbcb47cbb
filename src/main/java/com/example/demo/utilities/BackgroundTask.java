/*
 * Runs a Supplier on a shared fixed thread pool and hands its result or error back on the JavaFX
 * application thread through optional callbacks set by chained setters. run() shows an optional
 * indicator node and submits the work. On completion it calls onSuccess or onError, then always
 * hides the indicator and runs onFinally. runSync executes on the caller's thread instead, posting
 * callbacks to the FX thread and rethrowing failures. The pool is static, so shutdownPool stops it
 * for every instance.
 */
package com.example.demo.utilities;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.application.Platform;
import javafx.scene.Node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BackgroundTask<T> {

    private static final Logger log = LoggerFactory.getLogger(BackgroundTask.class);

    private static final ExecutorService executor;

    static {
        // Clamps the pool to between 2 and 8 threads: 1 processor gives 2, 4 give 4, and 16 give
        // 8.
        int poolSize = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors(), 8));
        executor = Executors.newFixedThreadPool(poolSize, r -> {
            Thread t = new Thread(r, "bg-task-pool");
            // Daemon threads do not keep the JVM alive at exit.
            t.setDaemon(true);
            t.setUncaughtExceptionHandler(GlobalExceptionHandler::handleSilentException);
            return t;
        });
        log.info("BackgroundTask pool بدأ ({} خيوط).", poolSize);
    }

    // ── الحقول ────────────────────────────────────────────────────────────

    private final Supplier<T>      supplier;
    /**
     * The callbacks are read when the result is delivered, not when run() is called, so set them
     * before run().
     */
    private       Consumer<T>      onSuccess;
    private       Consumer<Throwable> onError;
    private       Runnable         onFinally;
    private       Node             indicatorNode;
    private       String           taskName;

    // ── بناء ──────────────────────────────────────────────────────────────

    private BackgroundTask(Supplier<T> supplier) {
        this.supplier = supplier;
        this.taskName = "unnamed";
    }

    public static <T> BackgroundTask<T> of(Supplier<T> supplier) {
        return new BackgroundTask<>(supplier);
    }

    public static BackgroundTask<Void> ofRunnable(Runnable task) {
        // onSuccess receives null for tasks built this way.
        return new BackgroundTask<>(() -> { task.run(); return null; });
    }

    // ── ضبط ───────────────────────────────────────────────────────────────

    public BackgroundTask<T> setName(String name) {
        this.taskName = name;
        return this;
    }

    public BackgroundTask<T> onSuccess(Consumer<T> callback) {
        this.onSuccess = callback;
        return this;
    }

    public BackgroundTask<T> onError(Consumer<Throwable> handler) {
        this.onError = handler;
        return this;
    }

    public BackgroundTask<T> onFinally(Runnable callback) {
        this.onFinally = callback;
        return this;
    }

    public BackgroundTask<T> withIndicator(Node indicator) {
        this.indicatorNode = indicator;
        return this;
    }

    // ── تشغيل ─────────────────────────────────────────────────────────────

    public void run() {
        // إظهار مؤشر التحميل
        if (indicatorNode != null) {
            // This touches the scene graph, so run() must be called on the JavaFX thread when an
            // indicator is attached.
            indicatorNode.setVisible(true);
            indicatorNode.setManaged(true);
        }

        log.debug("[BG-Task] بدء: {}", taskName);

        executor.submit(() -> {
            T result = null;
            Throwable error = null;

            try {
                result = supplier.get();
            } catch (Throwable t) {
                error = t;
            }

            final T finalResult      = result;
            final Throwable finalErr = error;

            Platform.runLater(() -> {
                try {
                    if (finalErr != null) {
                        log.error("[BG-Task] فشل: {} — {}", taskName, finalErr.getMessage(), finalErr);
                        if (onError != null) {
                            onError.accept(finalErr);
                        } else {
                            // Without an onError handler, failures are shown through
                            // Dialogs.showUnexpectedError.
                            Dialogs.showUnexpectedError(finalErr);
                        }
                    } else {
                        log.debug("[BG-Task] نجح: {}", taskName);
                        if (onSuccess != null) onSuccess.accept(finalResult);
                    }
                } finally {
                    // إخفاء مؤشر التحميل دائماً
                    if (indicatorNode != null) {
                        // Because this runs in finally, the indicator is hidden and onFinally runs
                        // even if a callback throws.
                        indicatorNode.setVisible(false);
                        indicatorNode.setManaged(false);
                    }
                    if (onFinally != null) onFinally.run();
                }
            });
        });
    }

    // ── تشغيل متزامن ──────────────────────────────────────────────────────

    public T runSync() throws Exception {
        // Ignores the indicator and onFinally, and blocks the calling thread until the supplier
        // returns.
        log.debug("[BG-Task] بدء (متزامن): {}", taskName);
        try {
            T result = supplier.get();
            if (onSuccess != null) Platform.runLater(() -> onSuccess.accept(result));
            return result;
        } catch (Throwable t) {
            log.error("[BG-Task] فشل (متزامن): {} — {}", taskName, t.getMessage(), t);
            if (onError != null) Platform.runLater(() -> onError.accept(t));
            // The original throwable is rethrown after onError is scheduled, so the caller also
            // sees it.
            throw t;
        }
    }

    // ── إيقاف الـ pool ────────────────────────────────────────────────────

    public static void shutdownPool() {
        log.info("إيقاف BackgroundTask pool...");
        // After this call the executor rejects further submissions from run().
        executor.shutdown();
        try {
            // Waits up to 5 seconds for running tasks before interrupting them with shutdownNow.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
