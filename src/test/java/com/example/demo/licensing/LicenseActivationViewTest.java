package com.example.demo.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicenseActivationViewTest {

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyRunning) {
            // another test class started the toolkit
        }
        Platform.setImplicitExit(false);
    }

    @Test
    void activationViewLoadsAndShowsTheRefusalInRed() throws Exception {
        Parent root = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(LicenseActivationController.class.getResource("/com/example/demo/license-activation.fxml"));
            Parent loaded = loader.load();
            assertInstanceOf(LicenseActivationController.class, loader.getController());
            new Scene(loaded);
            ((Button) loaded.lookup("#googleActivateButton")).fire();
            return loaded;
        });
        Label status = (Label) root.lookup("#statusLabel");
        for (int i = 0; i < 300 && !onFx(() -> status.getStyle().contains("red")); i++) {
            Thread.sleep(100);
        }
        assertEquals("لم يكتمل التفعيل بحساب Google.", onFx(status::getText));
        assertTrue(onFx(() -> status.getStyle().contains("red")));
    }

    private static <T> T onFx(java.util.concurrent.Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }
}
