/*
 * Keeps windows usable on small screens. installGuard watches every stage the program opens; when
 * a shown scene's root wants more room than the screen's visual bounds, the root is moved into a
 * ScrollPane that becomes the scene root, and the stage is shrunk and moved back inside the
 * bounds. The moved root is remembered in the scene's properties, and getOriginalRoot hands it
 * back, so code that adds overlays or reads the layout keeps working with the root it built.
 */
package com.example.demo.utilities;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * يضمن ظهور النوافذ كاملة على الشاشات الصغيرة (تمرير بدل القصّ).
 */
public final class ScreenFitter {

    private static final String ORIGINAL_ROOT_KEY = "screenFitter.originalRoot";
    private static final String GUARDED_KEY = "screenFitter.guarded";

    private static boolean installed;

    private ScreenFitter() {
    }

    /** Call once on the FX thread; later calls do nothing. */
    public static void installGuard() {
        if (installed) return;
        installed = true;
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                for (Window w : change.getAddedSubList()) {
                    if (w instanceof Stage stage) guard(stage);
                }
            }
        });
        for (Window w : Window.getWindows()) {
            if (w instanceof Stage stage) guard(stage);
        }
    }

    /**
     * The root the program set on the scene: the one inside the fitting ScrollPane when the scene
     * was wrapped, otherwise the scene root itself.
     */
    public static Parent getOriginalRoot(Scene scene) {
        if (scene == null) return null;
        Object original = scene.getProperties().get(ORIGINAL_ROOT_KEY);
        if (original instanceof Parent p && scene.getRoot() instanceof ScrollPane sp && sp.getContent() == p) {
            return p;
        }
        return scene.getRoot();
    }

    private static void guard(Stage stage) {
        if (stage.getProperties().putIfAbsent(GUARDED_KEY, Boolean.TRUE) != null) return;
        stage.showingProperty().addListener((obs, was, showing) -> {
            if (showing) Platform.runLater(() -> fit(stage));
        });
        stage.sceneProperty().addListener((obs, oldScene, scene) -> {
            if (scene != null && stage.isShowing()) Platform.runLater(() -> fit(stage));
        });
        if (stage.isShowing()) Platform.runLater(() -> fit(stage));
    }

    private static void fit(Stage stage) {
        Scene scene = stage.getScene();
        if (scene == null || scene.getRoot() == null || !stage.isShowing()) return;
        Rectangle2D bounds = screenOf(stage).getVisualBounds();
        Parent root = scene.getRoot();
        boolean wrapped = getOriginalRoot(scene) != root;
        if (!wrapped && root.prefWidth(-1) <= bounds.getWidth() && root.prefHeight(-1) <= bounds.getHeight()) {
            return;
        }
        if (!wrapped) {
            ScrollPane scroller = new ScrollPane();
            scroller.setFitToWidth(true);
            scroller.setFitToHeight(true);
            scene.getProperties().put(ORIGINAL_ROOT_KEY, root);
            // The root has to leave the scene before it can become the scroller's content.
            scene.setRoot(scroller);
            scroller.setContent(root);
        }
        if (stage.getWidth() > bounds.getWidth()) stage.setWidth(bounds.getWidth());
        if (stage.getHeight() > bounds.getHeight()) stage.setHeight(bounds.getHeight());
        stage.setX(Math.max(bounds.getMinX(), Math.min(stage.getX(), bounds.getMaxX() - stage.getWidth())));
        stage.setY(Math.max(bounds.getMinY(), Math.min(stage.getY(), bounds.getMaxY() - stage.getHeight())));
    }

    private static Screen screenOf(Stage stage) {
        var screens = Screen.getScreensForRectangle(stage.getX(), stage.getY(),
                Math.max(1, stage.getWidth()), Math.max(1, stage.getHeight()));
        return screens.isEmpty() ? Screen.getPrimary() : screens.get(0);
    }
}
