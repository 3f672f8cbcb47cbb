/*
 * Asks, over the main window, before closing the program: onConfirm runs only when the user
 * presses OK. Called on the JavaFX thread from the main window's close request.
 */
package com.example.demo;

import javafx.geometry.NodeOrientation;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.stage.Stage;

public final class AppPreferences {

    private AppPreferences() {
    }

    public static void confirmExit(Stage stage, Runnable onConfirm) {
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
