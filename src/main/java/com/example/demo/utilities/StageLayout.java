/*
 * Sets up modal dialog stages so they fit on the screen that holds their owner window.
 * configureStage picks that screen, limits the scene size to a share of its visual bounds, applies
 * modality, owner, title and size limits, then centers the stage over the owner or the screen and
 * clamps it inside the bounds. A handler that runs once the stage is shown repeats the clamp with
 * the real window size, which may be larger than the scene. The two show helpers create a fresh
 * Stage, configure it, and show it without or with blocking.
 */
package com.example.demo.utilities;

import javafx.collections.ObservableList;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Helper utilities for configuring stages so dialogs remain fully visible.
 */
public final class StageLayout {

    private StageLayout() {
    }

    /**
     * Configure the given stage so that the provided root is always visible,
     * centered relative to the owner (when provided) and bounded to the current
     * screen's visual area. The stage is also made resizable so users can adjust
     * it if needed.
     *
     * @param stage the stage to configure
     * @param root the root node to display
     * @param owner optional owner window for modality
     * @param title window title
     * @param prefWidth preferred width
     * @param prefHeight preferred height
     * @return the configured stage (for chaining)
     */
    public static Stage configureStage(Stage stage, Parent root, Window owner, String title, double prefWidth, double prefHeight) {
        // Starts from the primary screen and switches to the first screen overlapping a showing
        // owner, so dialogs open on the monitor the user is working on.
        Screen targetScreen = Screen.getPrimary();
        if (owner != null && owner.isShowing()) {
            ObservableList<Screen> screens = Screen.getScreensForRectangle(
                    owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight());
            if (!screens.isEmpty()) {
                targetScreen = screens.get(0);
            }
        }

        Rectangle2D visualBounds = targetScreen.getVisualBounds();
        // Caps the scene at 94% of the screen width and 88% of its height; on 1920×1040 visual
        // bounds that is 1804.8×915.2.
        double maxAllowedWidth = visualBounds.getWidth() * 0.94;
        double maxAllowedHeight = visualBounds.getHeight() * 0.88;

        // Non-positive preferred sizes fall back to 640×650 before the cap is applied.
        double sceneWidth = Math.min(prefWidth > 0 ? prefWidth : 640, maxAllowedWidth);
        double sceneHeight = Math.min(prefHeight > 0 ? prefHeight : 650, maxAllowedHeight);

        // JavaFX allows modality and owner to be set only before a stage is first shown, so this
        // method must receive a stage that has never been shown.
        stage.initModality(Modality.APPLICATION_MODAL);
        if (owner != null && owner.isShowing()) {
            stage.initOwner(owner);
        }
        stage.setTitle(title != null ? title : "");
        stage.setResizable(true);
        // The minimum never exceeds the scene size: a 400-wide scene gets minimum width 400, not
        // 420.
        stage.setMinWidth(Math.min(420, sceneWidth));
        stage.setMinHeight(Math.min(350, sceneHeight));
        stage.setMaxWidth(visualBounds.getWidth() * 0.98);
        stage.setMaxHeight(visualBounds.getHeight() * 0.94);

        Scene scene = new Scene(root, sceneWidth, sceneHeight);
        // A theming failure is swallowed so the dialog still appears, just without the theme.
        try {
            ThemeManager.applyThemeToScene(scene);
        } catch (Exception ignored) {
        }
        stage.setScene(scene);

        double desiredX;
        double desiredY;
        if (owner != null && owner.isShowing() && owner.getWidth() > 0 && owner.getHeight() > 0) {
            // Centers the scene over the owner; for an owner at x=1700 that is 400 wide and a
            // 640-wide scene, desiredX is 1700 + (400 − 640)/2 = 1580.
            desiredX = owner.getX() + (owner.getWidth() - sceneWidth) / 2.0;
            desiredY = owner.getY() + (owner.getHeight() - sceneHeight) / 2.0;
        } else {
            desiredX = visualBounds.getMinX() + (visualBounds.getWidth() - sceneWidth) / 2.0;
            desiredY = visualBounds.getMinY() + (visualBounds.getHeight() - sceneHeight) / 2.0;
        }

        // Keeps a 10-pixel margin from every screen edge; with the example above on a 1920-wide
        // screen starting at 0, maxX is 1920 − 640 − 10 = 1270, so x is clamped from 1580 to 1270.
        double minX = visualBounds.getMinX() + 10;
        double minY = visualBounds.getMinY() + 10;
        double maxX = visualBounds.getMaxX() - sceneWidth - 10;
        double maxY = visualBounds.getMaxY() - sceneHeight - 10;

        desiredX = Math.max(minX, Math.min(desiredX, maxX));
        desiredY = Math.max(minY, Math.min(desiredY, maxY));

        stage.setX(desiredX);
        stage.setY(desiredY);

        // After showing, ensure full visibility on the target screen
        stage.setOnShown(event -> {
            // The shown window includes decorations, so its height is capped at 92% of the screen
            // and its position is then re-clamped using the actual window size.
            if (stage.getHeight() > visualBounds.getHeight() * 0.92) {
                stage.setHeight(visualBounds.getHeight() * 0.92);
            }
            if (stage.getY() < visualBounds.getMinY()) {
                stage.setY(visualBounds.getMinY() + 10);
            } else if (stage.getY() + stage.getHeight() > visualBounds.getMaxY()) {
                stage.setY(Math.max(visualBounds.getMinY() + 10, visualBounds.getMaxY() - stage.getHeight() - 10));
            }
            if (stage.getX() < visualBounds.getMinX()) {
                stage.setX(visualBounds.getMinX() + 10);
            } else if (stage.getX() + stage.getWidth() > visualBounds.getMaxX()) {
                stage.setX(Math.max(visualBounds.getMinX() + 10, visualBounds.getMaxX() - stage.getWidth() - 10));
            }
        });

        return stage;
    }

    /**
     * Convenience helper that configures and shows the stage without blocking
     * the caller. Returns the created stage for additional customization.
     */
    public static Stage showStage(Parent root, Window owner, String title, double prefWidth, double prefHeight) {
        Stage stage = new Stage();
        configureStage(stage, root, owner, title, prefWidth, prefHeight);
        // show returns at once, so the caller keeps running while the dialog is open.
        stage.show();
        return stage;
    }

    /**
     * Convenience helper that configures the stage and shows it, blocking until it is closed.
     */
    public static void showStageAndWait(Parent root, Window owner, String title, double prefWidth, double prefHeight) {
        Stage stage = new Stage();
        configureStage(stage, root, owner, title, prefWidth, prefHeight);
        // showAndWait blocks until the dialog closes, which suits callers that read results from
        // it afterwards.
        stage.showAndWait();
    }
}
