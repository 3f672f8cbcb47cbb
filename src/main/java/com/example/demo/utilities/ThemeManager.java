/*
 * Keeps one application-wide light or dark theme in static state and applies it to JavaFX scenes
 * as stylesheets plus a root style class. initialize reads the saved mode, then hooks the window
 * list once, so every existing or later window, and every scene set on it, passes through
 * applyThemeToScene. That method also hooks each scene's root property, so a replaced root is
 * restyled as well. toggleTheme and setTheme change the shared mode, persist its label through
 * SettingsStore and reapply it to every open window; a scene is restyled only when one of these
 * calls or a listener runs.
 */
package com.example.demo.utilities;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.ListChangeListener;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Window;

/**
 * إدارة تصميم واجهة المستخدم - الوضعان الفاتح والمظلم
 * Theme management for the application UI with light and dark modes
 */
public class ThemeManager {
    private static final Logger LOG = Logger.getLogger(ThemeManager.class.getName());

    /**
     * أنماط CSS الأساسية
     */
    private static final String CORE_CSS = "/com/example/demo/css/core/core.css";
    /**
     * The two theme sheets exclude each other: applyThemeToScene removes either one by file name
     * before it adds the sheet for the current mode.
     */
    private static final String DARK_THEME_CSS = "/com/example/demo/css/core/dark-theme.css";
    private static final String LIGHT_THEME_CSS = "/com/example/demo/css/core/light-theme.css";

    /**
     * مكونات واجهة المستخدم المختلفة
     */
    private static final String[] COMPONENT_CSS = {
        "/com/example/demo/css/components/layout.css",
        "/com/example/demo/css/components/buttons.css",
        "/com/example/demo/css/components/theme-toggle.css",
        "/com/example/demo/css/components/forms.css",
        "/com/example/demo/css/components/cards.css",
        "/com/example/demo/css/components/tables.css",
        "/com/example/demo/css/components/tabs.css",
        "/com/example/demo/css/components/lists.css",
        "/com/example/demo/css/components/dialogs.css",
        "/com/example/demo/css/components/navigation.css",
        "/com/example/demo/css/components/status.css",
        "/com/example/demo/css/components/utility.css"
    };

    /**
     * The label is the lower-case text that is saved in preferences; initialize upper-cases it to
     * get the constant back, so "dark" becomes DARK.
     */
    public enum ThemeMode {
        LIGHT("light"),
        DARK("dark");

        private final String value;

        ThemeMode(String value) {
            this.value = value;
        }

        public String getLabel() {
            return value;
        }
    }

    /**
     * This value is shared by every scene and starts as LIGHT until initialize reads the saved
     * choice; only initialize, toggleTheme and setTheme change it.
     */
    private static ThemeMode currentTheme = ThemeMode.LIGHT;
    /**
     * This flag guards registerGlobalListeners, so a second initialize call does not attach a
     * second set of window listeners that would restyle each scene twice per event.
     */
    private static boolean globalListenersRegistered = false;

    /**
     * تهيئة نظام إدارة السمات
     */
    public static void initialize() {
        // Load saved theme preference
        String savedTheme = SettingsStore.getTheme();
        try {
            // Any stored value other than the two constant names, ignoring case, throws
            // IllegalArgumentException and falls back to LIGHT below.
            currentTheme = ThemeMode.valueOf(savedTheme.toUpperCase());
            LOG.info("Loaded theme preference: " + currentTheme.getLabel());
        } catch (IllegalArgumentException e) {
            // If invalid theme in preferences, use light as default
            currentTheme = ThemeMode.LIGHT;
            LOG.warning("Invalid theme preference, using light theme");
        }

        // Register global listeners to automatically apply theme to new scenes
        registerGlobalListeners();
    }

    /**
     * Register global listeners to apply theme to any new scene/window
     */
    private static void registerGlobalListeners() {
        if (globalListenersRegistered) {
            return;
        }
        // The flag is set before the work is done, so if registration throws part way it is not
        // retried on a later call.
        globalListenersRegistered = true;

        try {
            // Listen for all existing windows
            for (Window window : Window.getWindows()) {
                if (window.getScene() != null) {
                    applyThemeToScene(window.getScene());
                }
                // Listen for scene changes in existing windows
                window.sceneProperty().addListener((obs, oldScene, newScene) -> {
                    if (newScene != null) {
                        applyThemeToScene(newScene);
                    }
                });
            }

            // Listen for new windows being added
            Window.getWindows().addListener((ListChangeListener<Window>) change -> {
                // One change event may carry several sub-changes, so all of them are walked and
                // only added windows are handled.
                while (change.next()) {
                    if (change.wasAdded()) {
                        for (Window window : change.getAddedSubList()) {
                            // Listen for scene changes in the new window
                            window.sceneProperty().addListener((obs, oldScene, newScene) -> {
                                if (newScene != null) {
                                    applyThemeToScene(newScene);
                                }
                            });
                            // Apply to current scene if any
                            if (window.getScene() != null) {
                                applyThemeToScene(window.getScene());
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Failed to register global theme listener", e);
        }
    }

    /**
     * Apply current theme to a scene
     */
    public static void applyThemeToScene(Scene scene) {
        if (scene == null) {
            LOG.warning("Cannot apply theme to null scene");
            return;
        }

        try {
            // Register per-scene root listener so we reapply theme classes on root replacement
            if (scene.getProperties().putIfAbsent("themeRootListenerRegistered", Boolean.TRUE) == null) {
                scene.rootProperty().addListener((obs, oldRoot, newRoot) -> {
                    if (newRoot != null) {
                        // The whole method runs again so the new root gets the style class and
                        // theme sheet; the marker stops it from adding another listener.
                        applyThemeToScene(scene);
                    }
                });
            }

            // Determine all parent candidates to tag with theme class (current root and original wrapped root)
            Parent currentRoot = scene.getRoot();
            // When ScreenFitter returns a node other than the current root, it is tagged too; the
            // identity check keeps the same node from being listed twice.
            Parent originalRoot = ScreenFitter.getOriginalRoot(scene);
            List<Parent> candidates = new ArrayList<>();
            if (currentRoot != null) {
                candidates.add(currentRoot);
            }
            if (originalRoot != null && originalRoot != currentRoot) {
                candidates.add(originalRoot);
            }

            // Apply/remove dark-theme class on all candidates
            for (Parent p : candidates) {
                if (currentTheme == ThemeMode.DARK) {
                    // A style class list accepts duplicates, so the contains check keeps repeated
                    // applications from stacking the class.
                    if (!p.getStyleClass().contains("dark-theme")) {
                        p.getStyleClass().add("dark-theme");
                    }
                } else {
                    // Removing a class that is absent does nothing, so applying light mode again
                    // leaves the list unchanged.
                    p.getStyleClass().remove("dark-theme");
                }
            }

            // Add core CSS at the start of the scene stylesheets
            URL coreCssResource = ThemeManager.class.getResource(CORE_CSS);
            if (coreCssResource != null) {
                String coreExternal = coreCssResource.toExternalForm();
                boolean coreRegistered = false;
                for (String s : scene.getStylesheets()) {
                    // Any sheet whose URL contains the core file name counts as present, so a core
                    // sheet loaded from another location also blocks this insert.
                    if (s.contains("core.css") || s.equals(coreExternal)) {
                        coreRegistered = true;
                        break;
                    }
                }
                if (!coreRegistered) {
                    // Index 0 puts core first; for equal selectors JavaFX gives later scene
                    // stylesheets priority, so component and theme rules can override it.
                    scene.getStylesheets().add(0, coreExternal);
                }
            } else {
                LOG.warning("Could not find core CSS resource at: " + CORE_CSS);
            }

            // Apply component CSS to scene stylesheets
            for (String cssPath : COMPONENT_CSS) {
                URL cssResource = ThemeManager.class.getResource(cssPath);
                if (cssResource != null) {
                    String cssExternal = cssResource.toExternalForm();
                    boolean alreadyRegistered = false;
                    for (String s : scene.getStylesheets()) {
                        // Matching by external form or path substring means reruns keep one copy
                        // of each component sheet, in the order it was first added.
                        if (s.equals(cssExternal) || s.contains(cssPath)) {
                            alreadyRegistered = true;
                            break;
                        }
                    }
                    if (!alreadyRegistered) {
                        scene.getStylesheets().add(cssExternal);
                    }
                } else {
                    LOG.warning("Could not find component CSS resource at: " + cssPath);
                }
            }

            // Remove old theme stylesheets from scene
            scene.getStylesheets().removeIf(s -> s.contains("dark-theme.css") || s.contains("light-theme.css"));

            // Apply appropriate theme CSS to scene
            String themePath = (currentTheme == ThemeMode.DARK) ? DARK_THEME_CSS : LIGHT_THEME_CSS;
            URL themeResource = ThemeManager.class.getResource(themePath);
            String installedThemeCss = null;

            if (themeResource != null) {
                installedThemeCss = themeResource.toExternalForm();
                scene.getStylesheets().add(installedThemeCss);
                LOG.info("Applied " + currentTheme.getLabel() + " theme to scene: " + installedThemeCss);
            } else {
                LOG.warning("Could not find theme CSS resource at: " + themePath);
            }

            // Apply theme directly to all candidate parents' stylesheets as well
            if (installedThemeCss != null) {
                for (Parent p : candidates) {
                    // Stylesheets on a parent take precedence over scene stylesheets, so the theme
                    // file is also put on each candidate root, replacing any earlier theme file
                    // there.
                    p.getStylesheets().removeIf(s -> s.contains("dark-theme.css") || s.contains("light-theme.css"));
                    p.getStylesheets().add(installedThemeCss);
                }
                LOG.info("Applied " + currentTheme.getLabel() + " theme to root node stylesheets");
            }
        } catch (Exception e) {
            // Failures are only logged; the scene keeps whatever changes were made before the
            // exception.
            LOG.log(Level.WARNING, "Error applying theme stylesheets to scene", e);
        }
    }

    /**
     * تغيير النمط إلى الوضع الآخر (فاتح ↔ مظلم)
     */
    public static void toggleTheme() {
        // The new mode is stored in the shared field before it is saved, so the listeners and
        // applyThemeToAllWindows read the new value.
        currentTheme = (currentTheme == ThemeMode.LIGHT) ? ThemeMode.DARK : ThemeMode.LIGHT;

        // Save preference
        SettingsStore.setTheme(currentTheme.getLabel());

        LOG.info("Switched to " + currentTheme.getLabel() + " theme");

        // Apply to all windows
        applyThemeToAllWindows();
    }

    /**
     * تعيين النمط بوضع محدد
     */
    public static void setTheme(ThemeMode theme) {
        // Setting the mode that is already active still saves and reapplies it, which leaves
        // scenes unchanged because every add step is guarded.
        currentTheme = theme;

        // Save preference
        SettingsStore.setTheme(theme.getLabel());

        LOG.info("Set theme to " + theme.getLabel());

        // Apply to all windows
        applyThemeToAllWindows();
    }

    /**
     * الحصول على النمط الحالي
     */
    public static ThemeMode getTheme() {
        return currentTheme;
    }

    /**
     * التحقق من كون الوضع الحالي مظلم
     */
    public static boolean isDark() {
        return currentTheme == ThemeMode.DARK;
    }

    /**
     * تطبيق التصميم على جميع النوافذ المفتوحة
     * Apply theme to all open windows
     */
    private static void applyThemeToAllWindows() {
        try {
            // Only windows that hold a scene are touched; windows opened later are styled by the
            // global listeners once initialize has run.
            for (Window window : Window.getWindows()) {
                Scene scene = window.getScene();
                if (scene != null) {
                    applyThemeToScene(scene);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Error applying theme to all windows", e);
        }
    }

    /**
     * Get the current theme label in Arabic
     * @return The theme label in Arabic
     */
    public static String getCurrentThemeLabel() {
        // Any mode other than DARK gives the light label.
        return currentTheme == ThemeMode.DARK ? "الوضع المظلم" : "الوضع الفاتح";
    }

    /**
     * Get theme label for specified theme mode
     * @param mode The theme mode
     * @return The theme label in Arabic
     */
    public static String getThemeLabel(ThemeMode mode) {
        // Any value that is not DARK, including null, gives the light label.
        return mode == ThemeMode.DARK ? "الوضع المظلم" : "الوضع الفاتح";
    }
}
