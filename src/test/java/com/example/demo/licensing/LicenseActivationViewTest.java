/*
 * Loads the license activation view from its FXML on the JavaFX thread, fires its
 * #googleActivateButton, and waits for the status label to turn red and show the refusal text.
 */
package com.example.demo.licensing;

import static com.example.demo.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.FxTestSupport;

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
        FxTestSupport.startToolkit();
    }

    @Test
    void activationViewLoadsAndShowsTheRefusalInRed() throws Exception {
        Parent root = onFx(() -> {
            FXMLLoader loader = new FXMLLoader(
                    LicenseActivationController.class.getResource("/com/example/demo/license-activation.fxml"));
            Parent loaded = loader.load();
            // The FXML must create a LicenseActivationController as its controller.
            assertInstanceOf(LicenseActivationController.class, loader.getController());
            new Scene(loaded);
            ((Button) loaded.lookup("#googleActivateButton")).fire();
            return loaded;
        });
        Label status = (Label) root.lookup("#statusLabel");
        // The refusal may arrive later, so the label's style is polled with waitUntil instead of
        // read once; its text is then read through onFx on the JavaFX thread.
        assertTrue(FxTestSupport.waitUntil(() -> status.getStyle().contains("red")));
        assertEquals("لم يكتمل التفعيل بحساب Google.", onFx(status::getText));
    }
}
