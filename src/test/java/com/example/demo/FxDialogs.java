/*
 * Test support for screens that open blocking dialogs: the test fires the button with
 * Platform.runLater, then answers the dialog that shows (its content may be set first) by pressing
 * one of its buttons.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;

import java.util.function.Consumer;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.stage.Window;

public final class FxDialogs {

    private FxDialogs() {
    }

    /**
     * Waits for the next dialog, runs act on it, presses the button whose text contains button
     * (the first button when null) and returns the dialog's content text.
     */
    public static String answer(Consumer<DialogPane> act, String button) throws Exception {
        for (int i = 0; i < 100; i++) {
            String text = onFx(() -> {
                for (Window w : Window.getWindows()) {
                    if (!w.isShowing() || w.getProperties().containsKey("answered")
                            || !(w.getScene().getRoot() instanceof DialogPane pane)) continue;
                    w.getProperties().put("answered", true);
                    act.accept(pane);
                    for (ButtonType type : pane.getButtonTypes()) {
                        if (button == null || type.getText().contains(button)) {
                            ((Button) pane.lookupButton(type)).fire();
                            break;
                        }
                    }
                    return String.valueOf(pane.getContentText());
                }
                return null;
            });
            if (text != null) return text;
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog showed");
    }

    public static String answer(String button) throws Exception {
        return answer(pane -> { }, button);
    }

    /** The first button under root whose text is exactly text. */
    public static Button button(Parent root, String text) {
        for (Node n : root.lookupAll(".button")) {
            if (n instanceof Button b && text.equals(((Labeled) b).getText())) return b;
        }
        throw new AssertionError("no button " + text);
    }
}
