/*
 * Modal utility window that shows a progress bar, a status message and a cancel button while a
 * javafx.concurrent.Task runs on its own daemon thread. runTask wires the task's progress, message
 * and end events to the window, then blocks in showAndWait until some path closes it, so it must
 * be called on the JavaFX thread. Both the cancel button and the window's close box go through a
 * confirmation. On OK, the confirmation marks the dialog cancelled, cancels the task and closes
 * the window. The setters and progressCallback let other code update the display from any thread.
 */
package com.example.demo;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressDialog {
    private static final Logger logger = LoggerFactory.getLogger(ProgressDialog.class);

    private final Stage stage;
    private final ProgressBar progressBar;
    private final Label messageLabel;
    private final Button cancelButton;
    /**
     * volatile because isCancelled may be read from the worker thread while the JavaFX thread sets
     * the flag.
     */
    private volatile boolean cancelled = false;
    private Task<?> task;

    public ProgressDialog(Stage owner, String title) {
        stage = new Stage();
        stage.initModality(Modality.WINDOW_MODAL);
        stage.initOwner(owner);
        stage.initStyle(StageStyle.UTILITY);
        stage.setTitle(title);
        stage.setResizable(false);
        stage.setOnCloseRequest(e -> {
            e.consume(); // Prevent closing without cancel confirmation
            handleCancel();
        });

        progressBar = new ProgressBar();
        progressBar.setPrefWidth(300);
        progressBar.setProgress(-1); // Indeterminate initially

        messageLabel = new Label("جاري المعالجة...");
        messageLabel.setWrapText(true);
        messageLabel.setPrefWidth(300);

        cancelButton = new Button("إلغاء");
        cancelButton.setOnAction(e -> handleCancel());

        VBox root = new VBox(15);
        root.setAlignment(Pos.CENTER);
        root.setPadding(new Insets(20));
        root.getChildren().addAll(messageLabel, progressBar, cancelButton);

        Scene scene = new Scene(root);
        stage.setScene(scene);
        stage.setMinWidth(350);
        stage.setMinHeight(150);
    }

    public <T> void runTask(Task<T> task) {
        this.task = task;

        // Listen to progress and message
        task.progressProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                // Negative values, such as the -1 a Task reports before any progress, are ignored,
                // so the bar keeps its last state.
                if (newVal.doubleValue() >= 0) {
                    progressBar.setProgress(newVal.doubleValue());
                }
            });
        });

        task.messageProperty().addListener((obs, oldVal, newVal) -> {
            Platform.runLater(() -> {
                // Null or empty messages leave the previous text on screen.
                if (newVal != null && !newVal.isEmpty()) {
                    messageLabel.setText(newVal);
                }
            });
        });

        // Handle completion
        task.setOnSucceeded(e -> {
            Platform.runLater(() -> {
                // After a user cancel the window is already being closed, so a later success or
                // failure does not close it again.
                if (!cancelled) {
                    close();
                }
            });
        });

        task.setOnFailed(e -> {
            Platform.runLater(() -> {
                if (!cancelled) {
                    close();
                }
            });
        });

        task.setOnCancelled(e -> {
            // Cancellation closes the window unconditionally, whether the cancel came from this
            // dialog or from elsewhere.
            Platform.runLater(this::close);
        });

        // Start the task in a background thread
        Thread thread = new Thread(task, "ProgressTask-Thread");
        thread.setDaemon(true);
        thread.start();

        // Show the dialog and wait
        stage.showAndWait();
    }

    /**
     * Updates the progress bar.
     * 
     * @param progress Progress value between 0.0 and 1.0, or -1 for indeterminate.
     */
    public void setProgress(double progress) {
        if (Platform.isFxApplicationThread()) {
            progressBar.setProgress(progress);
        } else {
            Platform.runLater(() -> progressBar.setProgress(progress));
        }
    }

    /**
     * Updates the status message.
     */
    public void setMessage(String message) {
        if (Platform.isFxApplicationThread()) {
            messageLabel.setText(message);
        } else {
            Platform.runLater(() -> messageLabel.setText(message));
        }
    }

    /**
     * Returns a Consumer callback that updates this dialog's progress.
     */
    public Consumer<Double> progressCallback(String baseMessage) {
        return progress -> {
            Platform.runLater(() -> {
                progressBar.setProgress(progress);
                // The cast truncates, so progress 0.456 with base "Saving" shows "Saving (45%)".
                int percent = (int)(progress * 100);
                messageLabel.setText(baseMessage + " (" + percent + "%)");
            });
        };
    }

    private void handleCancel() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد الإلغاء");
        confirm.setHeaderText("هل تريد إلغاء العملية الحالية؟");
        confirm.setContentText("قد يؤدي الإلغاء إلى فقدان التقدم المحرز.");
        
        // Only an OK answer cancels. Dismissing the confirmation any other way leaves the task
        // running and the window open.
        confirm.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                cancelled = true;
                // cancel(true) may interrupt the worker thread. A task that has already finished
                // is left as is, yet the window still closes.
                if (task != null && !task.isDone()) {
                    task.cancel(true);
                    logger.info("Task cancelled by user");
                }
                close();
            }
        });
    }

    public void close() {
        // Calls made off the JavaFX thread are posted with runLater, so close works from any
        // thread.
        if (Platform.isFxApplicationThread()) {
            stage.close();
        } else {
            Platform.runLater(() -> stage.close());
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
