/*
 * A timer task that, when fired, sets a button's label back to the copy text, doing so on the
 * JavaFX application thread through Platform.runLater.
 */
package com.example.demo;

// Task helper to reset button text
class CopyButtonTask extends java.util.TimerTask {
        private final javafx.scene.control.Button button;

        CopyButtonTask(SettingsController controller, javafx.scene.control.Button button) {
            this.button = button;
        }

        @Override
        public void run() {
            javafx.application.Platform.runLater(() -> {
                button.setText("📋 نسخ");
            });
        }
    }
