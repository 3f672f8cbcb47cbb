/*
 * Asks, over the main window, before closing the program: onConfirm runs only when the user
 * presses OK. With notifications on and the tray installed (TrayManager.install), the window is
 * hidden to the tray instead and nothing is asked. Called on the JavaFX thread from the main
 * window's close request.
 */
package com.example.demo;

import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.TrayManager;

import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public final class AppPreferences {

    private AppPreferences() {
    }

    public static void confirmExit(Stage stage, Runnable onConfirm) {
        // While notifications are on, an installed tray takes the window instead of closing.
        if (SettingsStore.isNotificationsEnabled()) {
            TrayManager.getInstance().minimizeToTray();
            if (TrayManager.getInstance().isInTray()) return;
        }
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "هل تريد إغلاق البرنامج؟");
        alert.setTitle("تأكيد الخروج");
        alert.setHeaderText(null);
        alert.initOwner(stage);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        if (alert.showAndWait().filter(button -> button == ButtonType.OK).isPresent()) {
            onConfirm.run();
        }
    }
}
