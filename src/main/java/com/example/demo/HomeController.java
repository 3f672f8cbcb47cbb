/*
 * Controller for the main dashboard view. After FXML injection, initialize styles the view from
 * ThemeManager's current mode, fills the title, welcome and statistics labels (the welcome text
 * uses SettingsStore's office name), and wires the theme toggle and navigation buttons.
 * ThemeManager is the shared source of theme state: the toggle writes to it, and the indicator
 * label and icon are read back from it after every toggle and after the settings dialog closes.
 * Settings and backup open new themed windows loaded from FXML, while the other buttons show
 * themed information alerts.
 */
package com.example.demo;

import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.ThemeManager;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class HomeController implements Initializable {

    private static final Logger LOGGER = Logger.getLogger(HomeController.class.getName());

    /**
     * Root of the view; whether it is attached to a scene decides if applyTheme and the alert
     * helpers apply theme styles.
     */
    @FXML
    private BorderPane rootPane;
    @FXML
    private Label titleLabel;
    @FXML
    private HBox navigationBar;
    @FXML
    private VBox dashboardContent;
    @FXML
    private Button settingsButton;
    @FXML
    private Button clientsButton;
    @FXML
    private Button lawsuitsButton;
    @FXML
    private Button sessionsButton;
    @FXML
    private Button reportsButton;
    @FXML
    private Button backupButton;
    @FXML
    private Label welcomeLabel;
    @FXML
    private Label quickStatsLabel;
    @FXML
    private Label themeIndicator;
    /**
     * Selected means dark mode; applyTheme and the toggle handler both rely on this mapping.
     */
    @FXML
    private ToggleButton themeToggle;
    @FXML
    private Label themeIcon;

    /**
     * Order matters: applyTheme writes the bare theme label into themeIndicator, then initLabels
     * ends with refreshThemeIndicator, which replaces it with the prefixed form, and handlers are
     * bound only after the controls hold their initial state.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        applyTheme();
        initLabels();
        bindActions();
        LOGGER.info("HomeController initialized with dark theme");
    }

    private void applyTheme() {
        // The root may not be attached to a scene yet while initialize runs; in that case only the
        // indicator and toggle below are updated here.
        if (rootPane.getScene() != null) {
            ThemeManager.applyThemeToScene(rootPane.getScene());
        }
        if (themeIndicator != null) {
            themeIndicator.setText(ThemeManager.getCurrentThemeLabel());
            // Removing both classes first leaves exactly one of dark or light, so repeated calls
            // don't pile up classes.
            themeIndicator.getStyleClass().removeAll("dark", "light");
            themeIndicator.getStyleClass().add(ThemeManager.isDark() ? "dark" : "light");
        }
        if (themeToggle != null) {
            boolean dark = ThemeManager.isDark();
            themeToggle.setSelected(dark);
            updateThemeIcon(dark);
        }
    }
    
    /**
     * Shows a moon symbol for dark and a sun for light; does nothing when the icon label is absent
     * from the layout.
     */
    private void updateThemeIcon(boolean isDark) {
        if (themeIcon != null) {
            themeIcon.setText(isDark ? "☾" : "☀");
        }
    }

    /**
     * Every injected label is null-checked, so a layout that omits one still loads; the statistics
     * line is fixed text with zero counts.
     */
    private void initLabels() {
        if (titleLabel != null) {
            titleLabel.setText("لوحة التحكم الرئيسية");
            titleLabel.getStyleClass().add("dashboard-title");
        }

        if (welcomeLabel != null) {
            // The office name is read only here, so a name changed later in settings does not
            // reach this label through any code in this class.
            String officeName = SettingsStore.getOfficeName();
            welcomeLabel.setText("مرحباً بك في " + officeName);
            welcomeLabel.getStyleClass().add("welcome-message");
        }

        if (quickStatsLabel != null) {
            quickStatsLabel.setText("إحصائيات سريعة: 0 قضايا، 0 موكلين، 0 جلسات قادمة");
            quickStatsLabel.getStyleClass().add("quick-stats");
        }

        refreshThemeIndicator();
    }

    private void bindActions() {
        if (themeToggle != null) {
            // Maps the new selection to a ThemeMode and calls setTheme only when it differs from
            // the current mode, e.g. selecting while already DARK skips the call; icon and
            // indicator text are then refreshed either way.
            themeToggle.setOnAction(e -> {
                boolean isDark = themeToggle.isSelected();
                ThemeManager.ThemeMode mode = isDark ? ThemeManager.ThemeMode.DARK : ThemeManager.ThemeMode.LIGHT;
                if (ThemeManager.getTheme() != mode) {
                    ThemeManager.setTheme(mode);
                }
                updateThemeIcon(isDark);
                refreshThemeIndicator();
            });
        }

        if (settingsButton != null) {
            settingsButton.setOnAction(e -> openSettings());
        }

        if (clientsButton != null) {
            clientsButton.setOnAction(e -> openClientsList());
        }

        if (lawsuitsButton != null) {
            lawsuitsButton.setOnAction(e -> openLawsuitsList());
        }

        if (sessionsButton != null) {
            sessionsButton.setOnAction(e -> openSessionsList());
        }

        if (reportsButton != null) {
            reportsButton.setOnAction(e -> openReports());
        }

        if (backupButton != null) {
            backupButton.setOnAction(e -> openBackup());
        }
    }

    /**
     * Loads the settings layout into a new stage, themes it, and blocks in showAndWait until it
     * closes, so the indicator refresh afterwards sees any theme chosen in the dialog. An
     * IOException from loading is logged at SEVERE and reported in an error alert carrying its
     * message.
     */
    @FXML
    private void openSettings() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/settings-dialog.fxml"));
            Parent root = loader.load();

            Stage currentStage = (Stage) settingsButton.getScene().getWindow();
            Stage dialog = new Stage();
            dialog.setTitle("إعدادات التطبيق");
            Scene scene = new Scene(root);
            dialog.setScene(scene);

            ThemeManager.applyThemeToScene(dialog.getScene());
            dialog.showAndWait();

            applyTheme();
            refreshThemeIndicator();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error opening settings dialog", e);
            showErrorAlert("خطأ في فتح الإعدادات", "فشل في فتح نافذة الإعدادات: " + e.getMessage());
        }
    }

    /**
     * Each of the list and report actions only shows an information alert with a fixed title and
     * message.
     */
    @FXML
    private void openClientsList() {
        showInfoAlert("قائمة الموكلين", "سيتم فتح قائمة الموكلين قريباً");
    }

    @FXML
    private void openLawsuitsList() {
        showInfoAlert("قائمة القضايا", "سيتم فتح قائمة القضايا قريباً");
    }

    @FXML
    private void openSessionsList() {
        showInfoAlert("قائمة الجلسات", "سيتم فتح قائمة الجلسات قريباً");
    }

    @FXML
    private void openReports() {
        showInfoAlert("التقارير", "سيتم فتح التقارير قريباً");
    }

    /**
     * Unlike openSettings, the backup window is opened with show(), which returns at once, so
     * nothing here runs after that window closes.
     */
    @FXML
    private void openBackup() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/google-drive-backup-view.fxml"));
            Parent root = loader.load();

            Stage currentStage = (Stage) backupButton.getScene().getWindow();
            Stage backupStage = new Stage();
            backupStage.setTitle("النسخ الاحتياطي");
            Scene scene = new Scene(root);
            backupStage.setScene(scene);

            ThemeManager.applyThemeToScene(backupStage.getScene());
            backupStage.show();
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Error opening backup view", e);
            showErrorAlert("خطأ في فتح النسخ الاحتياطي", "فشل في فتح نافذة النسخ الاحتياطي: " + e.getMessage());
        }
    }

    /**
     * Rewrites only the indicator's text, adding a prefix; the dark or light style class set in
     * applyTheme is left as it was.
     */
    private void refreshThemeIndicator() {
        if (themeIndicator != null) {
            themeIndicator.setText("الثيم الحالي: " + ThemeManager.getCurrentThemeLabel());
        }
    }

    /**
     * A null header leaves only the title and message; the alert's own scene is themed only when
     * the home root is in a scene, and showAndWait blocks until the alert is dismissed.
     */
    private void showInfoAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        if (rootPane.getScene() != null) {
            ThemeManager.applyThemeToScene(alert.getDialogPane().getScene());
        }
        alert.showAndWait();
    }

    /**
     * Same as showInfoAlert but with the error type; used by the load failures in openSettings and
     * openBackup.
     */
    private void showErrorAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        if (rootPane.getScene() != null) {
            ThemeManager.applyThemeToScene(alert.getDialogPane().getScene());
        }
        alert.showAndWait();
    }
}
