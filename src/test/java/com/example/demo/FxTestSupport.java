/*
 * Test support for screen tests: starts the JavaFX toolkit once per JVM, runs work on the JavaFX
 * thread and waits for its result, and waits for a condition that background tasks make true.
 */
package com.example.demo;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

public final class FxTestSupport {

    private FxTestSupport() {
    }

    public static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // another test class started the toolkit
        }
        Platform.setImplicitExit(false);
    }

    public static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(20, TimeUnit.SECONDS);
    }

    public static void runFx(Runnable work) throws Exception {
        onFx(() -> { work.run(); return null; });
    }

    /** Polls the condition on the JavaFX thread for up to ten seconds. */
    public static boolean waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (onFx(condition)) return true;
            Thread.sleep(100);
        }
        return false;
    }
}
