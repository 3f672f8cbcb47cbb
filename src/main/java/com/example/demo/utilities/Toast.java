/*
 * Shows a short-lived notice in a borderless transparent stage near the owner's window, green for
 * success and blue for info, each prefixed with an emoji. Both public entry points call showToast,
 * which builds the label and stage on the JavaFX thread, fades the notice in, waits, fades it out
 * and closes it, so callers need no cleanup.
 */
package com.example.demo.utilities;

import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Toast {
    private static final Logger LOG = LoggerFactory.getLogger(Toast.class);

    private Toast() {
    }

    public static void showSuccess(Node owner, String message) {
        showToast(owner, "\u2705 " + message, true);
    }

    public static void showInfo(Node owner, String message) {
        showToast(owner, "\u2139\ufe0f " + message, false);
    }

    private static void showToast(Node owner, String message, boolean isSuccess) {
        // Stages may only be created on the JavaFX application thread, so calls from other threads
        // are queued there and return at once.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showToast(owner, message, isSuccess));
            return;
        }

        try {
            // A null owner, or one not yet in a scene, leaves no target window; the stage then has
            // no owner and opens wherever JavaFX places it by default.
            Window targetWindow = owner != null && owner.getScene() != null ? owner.getScene().getWindow() : null;

            Label toastLabel = new Label(message);
            toastLabel.setWrapText(true);
            toastLabel.setMaxWidth(360);
            toastLabel.setStyle(
                    "-fx-text-fill: white; " +
                            "-fx-font-size: 13px; " +
                            "-fx-font-weight: bold; " +
                            "-fx-font-family: 'Segoe UI', 'Tahoma';");

            StackPane container = new StackPane(toastLabel);
            container.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT); // Arabic RTL support
            container.setAlignment(Pos.CENTER);
            container.setPadding(new Insets(12, 20, 12, 20));

            String backgroundColor = isSuccess ? "rgba(16,122,87,0.95)" : "rgba(30,58,138,0.95)";
            container.setStyle(
                    "-fx-background-color: " + backgroundColor + "; " +
                            "-fx-background-radius: 12; " +
                            "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.35), 12, 0, 0, 3);");

            Scene toastScene = new Scene(container);
            toastScene.setFill(Color.TRANSPARENT);

            Stage toastStage = new Stage(StageStyle.TRANSPARENT);
            toastStage.setScene(toastScene);
            toastStage.setAlwaysOnTop(false);

            if (targetWindow != null) {
                // An owned stage stays above its owner and closes along with it.
                toastStage.initOwner(targetWindow);
                double offsetX = 100;
                double offsetY = 70;
                // For a window at 0,0 that is 1000 wide and 700 high: x = 0 + max(0, (1000 - 100 -
                // 300) / 2) = 300 and y = 0 + max(60, 700 - 70 - 60) = 570; in small windows the
                // toast stays at least 60 below the top.
                double posX = targetWindow.getX() + Math.max(0, (targetWindow.getWidth() - offsetX - 300) / 2);
                double posY = targetWindow.getY() + Math.max(60, targetWindow.getHeight() - offsetY - 60);
                toastStage.setX(posX);
                toastStage.setY(posY);
            }

            // The size is fixed whatever the message length; the label wraps at 360 inside the
            // 400-wide stage.
            toastStage.setWidth(400);
            toastStage.setHeight(70);
            toastStage.setResizable(false);

            // Start invisible, then fade in
            container.setOpacity(0.0);
            toastStage.show();

            FadeTransition fadeIn = new FadeTransition(Duration.millis(250), container);
            fadeIn.setToValue(1.0);
            fadeIn.play();

            // Auto close after delay
            PauseTransition wait = new PauseTransition(Duration.millis(2200));
            wait.setOnFinished(e -> {
                FadeTransition fadeOut = new FadeTransition(Duration.millis(300), container);
                fadeOut.setToValue(0.0);
                fadeOut.setOnFinished(ev -> toastStage.close());
                fadeOut.play();
            });
            wait.play();

        } catch (Exception e) {
            // Only the exception message is logged, and no toast appears.
            LOG.warn("تعذر عرض التنبيه العابر: {}", e.getMessage());
        }
    }
}
