/*
 * Shows the application's message dialogs: error, warning, information, confirmation and a
 * detailed exception dialog, all in right-to-left layout. Every dialog is built by buildAlert.
 * Except for showConfirmation, each dialog is posted through runOnFxThread, so callers on any
 * thread can use them, but a call from a background thread returns before the dialog appears.
 * showExceptionDialog also logs the throwable and places a readable stack trace in the dialog's
 * expandable area.
 */
package com.example.demo.utilities;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unified dialog helper for error, warning, info messages, and unexpected exceptions.
 */
public final class Dialogs {

    private static final Logger logger = LoggerFactory.getLogger(Dialogs.class);

    private Dialogs() {
    }

    public static void showError(String title, String message) {
        showAlert(Alert.AlertType.ERROR, title, message);
    }

    public static void showUnexpectedError(Throwable ex) {
        String title = "حدث خطأ غير متوقع";
        showExceptionDialog(title, ex);
    }

    public static void showExceptionDialog(String title, Throwable ex) {
        // Logging happens on the calling thread before the dialog is queued, so the error is
        // recorded even if the dialog never shows.
        logger.error("{}: {}", title, ex.getMessage(), ex);

        runOnFxThread(() -> {
            Alert alert = buildAlert(
                    Alert.AlertType.ERROR,
                    title,
                    "حدث خطأ غير متوقع أثناء تنفيذ العملية.\n"
                            + "يرجى المحاولة مرة أخرى، وإن تكرر الخطأ فتواصل مع الدعم الفني مع نسخ التفاصيل أدناه."
            );

            String exceptionText = stackTraceText(ex);

            Label label = new Label("تفاصيل تقنية (للدعم الفني):");
            TextArea textArea = new TextArea(exceptionText);
            textArea.setEditable(false);
            textArea.setWrapText(true);
            textArea.setMaxWidth(Double.MAX_VALUE);
            // The height cap keeps a long stack trace from making the dialog taller than the
            // screen; the text area scrolls instead.
            textArea.setMaxHeight(200);
            textArea.setStyle("-fx-font-family: monospace; -fx-font-size: 11px;");

            GridPane.setVgrow(textArea, javafx.scene.layout.Priority.ALWAYS);
            GridPane.setHgrow(textArea, javafx.scene.layout.Priority.ALWAYS);

            GridPane expandable = new GridPane();
            expandable.setMaxWidth(Double.MAX_VALUE);
            expandable.add(label, 0, 0);
            expandable.add(textArea, 0, 1);

            alert.getDialogPane().setExpandableContent(expandable);
            alert.showAndWait();
        });
    }

    public static void showWarning(String title, String message) {
        showAlert(Alert.AlertType.WARNING, title, message);
    }

    public static void showInfo(String title, String message) {
        showAlert(Alert.AlertType.INFORMATION, title, message);
    }

    public static boolean showConfirmation(String title, String message) {
        // This one does not go through runOnFxThread because it must return the user's answer;
        // Alert.showAndWait throws if called off the FX application thread, so callers must
        // already be on it. Closing the dialog or pressing Cancel both return false.
        Alert alert = buildAlert(Alert.AlertType.CONFIRMATION, title, message);
        return alert.showAndWait()
                .filter(response -> response == ButtonType.OK)
                .isPresent();
    }

    private static void showAlert(Alert.AlertType type, String title, String message) {
        runOnFxThread(() -> {
            Alert alert = buildAlert(type, title, message);
            alert.showAndWait();
        });
    }

    private static Alert buildAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        // Right-to-left orientation on the dialog pane mirrors the layout so the Arabic text and
        // buttons read in the right order.
        alert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

        VBox container = new VBox();
        container.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        // With no content node, the DialogPane displays the contentText set above.
        alert.getDialogPane().setContent(null);

        try {
            // A newly built alert may have no scene yet, in which case theming is skipped; any
            // error from the theme step is ignored so it never blocks showing the message.
            if (alert.getDialogPane().getScene() != null) {
                com.example.demo.utilities.ThemeManager.applyThemeToScene(alert.getDialogPane().getScene());
            }
        } catch (Exception ignored) {
        }

        return alert;
    }

    private static void runOnFxThread(Runnable task) {
        // Running directly when already on the FX thread keeps the dialog modal for the caller;
        // otherwise Platform.runLater queues it and returns at once.
        if (Platform.isFxApplicationThread()) {
            task.run();
        } else {
            Platform.runLater(task);
        }
    }

    private static String stackTraceText(Throwable ex) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);
        String stacktrace = sw.toString();

        StringBuilder builder = new StringBuilder();
        builder.append("النوع: ").append(ex.getClass().getName()).append("\n");
        // A null message is replaced with a placeholder, so the details block always has a type
        // line, a message line and then the full trace.
        builder.append("الرسالة: ").append(ex.getMessage() != null ? ex.getMessage() : "(بدون رسالة)").append("\n\n");
        builder.append("تتبع المكدس:\n").append(stacktrace);
        return builder.toString();
    }
}
