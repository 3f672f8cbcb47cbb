/*
 * Static helpers that size and place stages in three ways. One fills the primary screen's visual
 * bounds. One fixes a 500×550 window near the screen's center. One shows a scene at a desired
 * size, clamped to a reference screen and centered on the owner window or on that screen. Visual
 * bounds exclude areas such as taskbars, so windows are fitted to the usable desktop.
 */
package com.example.demo;

import com.example.demo.utilities.ThemeManager;

import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

public class StageLayout {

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
}
