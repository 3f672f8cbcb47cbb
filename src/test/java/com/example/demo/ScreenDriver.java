/*
 * Test support for the client, power-of-attorney and litigant screens: shows a view in a stage,
 * finds nodes by fx:id, fires buttons later on the FX thread (so a dialog they open with
 * showAndWait does not block the test) and presses a button in the dialog that then shows.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static com.example.demo.FxTestSupport.waitUntil;

import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

final class ScreenDriver {

    final Stage stage;

    private ScreenDriver(Stage stage) {
        this.stage = stage;
    }

    /** Loads the view into a new shown stage; the controller is returned through the loader. */
    static ScreenDriver show(String fxml) throws Exception {
        return onFx(() -> {
            Parent root = new FXMLLoader(ScreenDriver.class.getResource(fxml)).load();
            Stage stage = new Stage();
            stage.setScene(new Scene(root, 1200, 800));
            stage.show();
            return new ScreenDriver(stage);
        });
    }

    @SuppressWarnings("unchecked")
    <T extends Node> T node(String id) throws Exception {
        return onFx(() -> (T) stage.getScene().getRoot().lookup("#" + id));
    }

    void type(String id, String text) throws Exception {
        TextInputControl field = node(id);
        onFx(() -> { field.setText(text); return null; });
    }

    /** Fires the button on a later pulse and returns at once. */
    void fire(String id) throws Exception {
        ButtonBase button = node(id);
        Platform.runLater(button::fire);
    }

    /** Fires the first visible button of this stage whose text contains the given text. */
    void fireText(String text) throws Exception {
        Button button = onFx(() -> find(stage.getScene().getRoot(), text));
        if (button == null) throw new AssertionError("no button " + text);
        Platform.runLater(button::fire);
    }

    /**
     * Waits for a dialog window and presses its button: the one whose text contains the given
     * text, or its OK/Yes button when the text is null. Returns the dialog's content text.
     */
    static String answer(String text) throws Exception {
        String[] content = new String[1];
        boolean pressed = waitUntil(() -> {
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (!w.isShowing() || w.getScene() == null || !(w.getScene().getRoot() instanceof DialogPane)) continue;
                DialogPane pane = (DialogPane) w.getScene().getRoot();
                Button button = null;
                if (text != null) {
                    button = find(pane, text);
                } else {
                    for (ButtonType type : pane.getButtonTypes()) {
                        if (type.getButtonData().isDefaultButton() || type == ButtonType.YES) {
                            button = (Button) pane.lookupButton(type);
                        }
                    }
                }
                if (button == null) continue;
                content[0] = pane.getContentText();
                Platform.runLater(button::fire);
                return true;
            }
            return false;
        });
        if (!pressed) throw new AssertionError("no dialog with button " + text);
        return content[0];
    }

    static Button find(Node node, String text) {
        if (node instanceof Button b && b.getText() != null && b.getText().contains(text) && b.isVisible()) return b;
        if (node instanceof ScrollPane s && s.getContent() != null) {
            Button found = find(s.getContent(), text);
            if (found != null) return found;
        }
        if (node instanceof Parent p) {
            for (Node child : p.getChildrenUnmodifiable()) {
                Button found = find(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Closes every window the test left open, dialogs included. */
    static void closeAll() throws Exception {
        onFx(() -> {
            for (Window w : new ArrayList<>(Window.getWindows())) {
                if (w instanceof Stage s) s.close(); else w.hide();
            }
            return null;
        });
    }

    /** The first column of every row the query returns, as text. */
    static List<String> column(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection c = DatabaseManager.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) values.add(rs.getString(1));
        }
        return values;
    }

    static boolean rows(String sql, int count) throws Exception {
        return waitUntil(() -> column(sql).size() == count);
    }
}
