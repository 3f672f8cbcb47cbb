/*
 * Sizes and places stages so they fit on the screen. maximize fills the primary screen's visual
 * bounds, centerFixed fixes a 500×550 window near the screen's center, and showCenteredScene shows
 * a scene at a desired size, clamped to a reference screen and centered on the owner window or on
 * that screen. configureStage sets up modal dialog stages so they fit on the screen that holds
 * their owner window: it limits the scene size to a share of the visual bounds, applies modality,
 * owner, title and size limits, then centers the stage over the owner or the screen and clamps it
 * inside the bounds. A handler that runs once the stage is shown repeats the clamp with the real
 * window size, which may be larger than the scene. The two show helpers create a fresh Stage,
 * configure it, and show it without or with blocking. Visual bounds exclude areas such as
 * taskbars, so windows are fitted to the usable desktop.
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

    /** يكبّر النافذة لتملأ المساحة المرئية للشاشة الرئيسية (لا ملء الشاشة) */
    public static void maximize(Stage stage) {
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();

        stage.setX(bounds.getMinX());
        stage.setY(bounds.getMinY());
        stage.setWidth(bounds.getWidth());
        stage.setHeight(bounds.getHeight());
        stage.setMaximized(true);
    }

    private static final double FIXED_WIDTH = 500;
    private static final double FIXED_HEIGHT = 550;

    /** يضع النافذة بحجم ثابت في وسط الشاشة */
    public static void centerFixed(Stage stage) {
        Rectangle2D bounds = Screen.getPrimary().getVisualBounds();

        // Example: visual bounds of 1920×1040 give x = (1920 − 500) / 2 = 710 and y = (1040 − 550)
        // / 2 = 245.
        stage.setX((bounds.getWidth() - FIXED_WIDTH) / 2);
        stage.setY((bounds.getHeight() - FIXED_HEIGHT) / 2);
        stage.setWidth(FIXED_WIDTH);
        stage.setHeight(FIXED_HEIGHT);
        stage.setResizable(false);
    }

    /**
     * يعرض مشهداً في نافذة بحجم متجاوب (أصغر من الشاشة) في وسط نافذة المالك أو الشاشة المرجعية.
     *
     * الحجم = الأصغر بين الأبعاد المرغوبة (يُقيَّد بـ 90% من عرض الشاشة
     * و85% من ارتفاعها لترك هوامش)، مع حدّ أدنى ثابت 400×350. ويكون
     * {@code minWidth/minHeight} هذا الحدّ الأدنى، ويبقى {@code resizable=true}
     * للسماح بتغيير الحجم.
     *
     * @param stage         النافذة المستهدفة
     * @param root          جذر المشهد
     * @param desiredWidth  العرض المرغوب (قد يُقيَّد تلقائياً)
     * @param desiredHeight الارتفاع المرغوب (قد يُقيَّد تلقائياً)
     */
    public static void showCenteredScene(Stage stage, Parent root, double desiredWidth, double desiredHeight) {
        // تحديد الشاشة المرجعية: الشاشة التي تحوي مركز نافذة المالك إن وُجدت،
        // وإلا الشاشة الأساسية.
        Window owner = stage.getOwner();
        // The screen is chosen by the owner's center point. An owner whose center lies outside
        // every screen's visual bounds falls back to the primary screen.
        Screen targetScreen = null;
        if (owner != null) {
            double ownerCenterX = owner.getX() + owner.getWidth() / 2;
            double ownerCenterY = owner.getY() + owner.getHeight() / 2;
            for (Screen s : Screen.getScreens()) {
                if (s.getVisualBounds().contains(ownerCenterX, ownerCenterY)) {
                    targetScreen = s;
                    break;
                }
            }
        }
        if (targetScreen == null) {
            targetScreen = Screen.getPrimary();
        }
        Rectangle2D bounds = targetScreen.getVisualBounds();

        // تقييد الحجم لترك هوامش حول الشاشة
        double w = Math.min(desiredWidth, bounds.getWidth() * 0.90);
        // Example: desired 1200×900 on 1366×728 visual bounds gives w = min(1200, 1229.4) = 1200
        // and h = min(900, 618.8) = 618.8.
        double h = Math.min(desiredHeight, bounds.getHeight() * 0.85);

        // حدّ أدنى آمن (لا يقلّ عن 400×350 حتى لو الشاشة صغيرة)
        w = Math.max(w, 400);
        // The floor is applied after the cap, so on a screen narrower than about 445 pixels the
        // window is wider than 90% of the screen.
        h = Math.max(h, 350);

        Scene scene = new Scene(root, w, h);
        stage.setScene(scene);
        // تطبيق السمة الحالية فور ربط المشهد
        ThemeManager.applyThemeToScene(scene);

        // حدّ أدنى لحجم النافذة عند تصغيرها يدوياً
        stage.setMinWidth(400);
        stage.setMinHeight(350);
        stage.setResizable(true); // يسمح بتغيير الحجم لاحقاً

        // وضع النافذة في مركز نافذة المالك، أو مركز الشاشة المرجعية
        double x, y;
        // An owner with zero width or height cannot serve as a center, so the reference screen's
        // center is used instead.
        if (owner != null && owner.getWidth() > 0 && owner.getHeight() > 0) {
            // Centering uses the clamped w and h, so the window extends past the owner's edges
            // when it is larger than the owner.
            x = owner.getX() + (owner.getWidth() - w) / 2;
            y = owner.getY() + (owner.getHeight() - h) / 2;
        } else {
            x = bounds.getMinX() + (bounds.getWidth() - w) / 2;
            y = bounds.getMinY() + (bounds.getHeight() - h) / 2;
        }
        stage.setX(x);
        stage.setY(y);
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
