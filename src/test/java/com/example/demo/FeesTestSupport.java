/*
 * Test support for the fee screens: seeds a client with a lawsuit and a company, loads a view into
 * a stage, presses buttons the way a user does, finds dialogs the screens open and dismisses their
 * alerts, and reads single values back from the database.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;

import com.example.demo.service.FreshDatabase;
import com.example.demo.utilities.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

public final class FeesTestSupport {

    private FeesTestSupport() {
    }

    /** Client 1 with lawsuit 1 (case 15/2024) and company 1. */
    public static void seedLawsuitAndCompany() throws Exception {
        FreshDatabase.exec(
                "INSERT INTO clients(id, name) VALUES(1, 'أحمد علي')",
                "INSERT INTO lawsuits(id, client_id, case_number, case_subject, court_name) VALUES(1, 1, '15/2024', 'مطالبة', 'محكمة القاهرة')",
                "INSERT INTO companies(id, client_id, company_type, proposed_name) VALUES(1, 1, 'مساهمة', 'النور')");
    }

    /** Loads a view into a shown stage with this title and returns its controller. */
    public static <T> T show(String fxml, String title) throws Exception {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(FeesTestSupport.class.getResource(fxml));
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setTitle(title);
            stage.setScene(new Scene(root));
            stage.show();
            return loader.getController();
        });
    }

    /** Presses the visible button with this text in the stage titled so, without waiting for it. */
    public static void press(String stageTitle, String buttonText) throws Exception {
        Button b = onFx(() -> find(stage(stageTitle).getScene().getRoot(), buttonText));
        Platform.runLater(b::fire);
    }

    /** Waits for a shown stage with this title (alerts excluded). */
    public static Stage waitStage(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            Stage s = onFx(() -> stage(title));
            if (s != null) return s;
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + title);
    }

    /** The node with this fx:id in the window titled so. */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T lookup(String stageTitle, String id) throws Exception {
        Stage s = waitStage(stageTitle);
        return onFx(() -> (T) s.getScene().lookup("#" + id));
    }

    /** Waits for an alert, presses OK and returns its text. */
    public static String dismissAlert() throws Exception {
        for (int i = 0; i < 100; i++) {
            String text = onFx(() -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w.getScene().getRoot() instanceof DialogPane pane) {
                        ((Button) pane.lookupButton(ButtonType.OK)).fire();
                        return pane.getContentText();
                    }
                }
                return null;
            });
            if (text != null) return text;
            Thread.sleep(100);
        }
        throw new AssertionError("no alert");
    }

    public static double number(String sql) throws Exception {
        try (Connection c = DatabaseManager.getConnection(); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getDouble(1) : Double.NaN;
        }
    }

    /** The newest shown stage with exactly this title. */
    private static Stage stage(String title) {
        List<Window> windows = new ArrayList<>(Window.getWindows());
        Collections.reverse(windows);
        for (Window w : windows) {
            if (w instanceof Stage s && s.isShowing() && title.equals(s.getTitle())
                    && !(s.getScene().getRoot() instanceof DialogPane)) return s;
        }
        return null;
    }

    private static Button find(Node node, String text) {
        if (node instanceof Button b && text.equals(b.getText()) && b.isVisible()) return b;
        if (node instanceof Parent p) {
            for (Node child : p.getChildrenUnmodifiable()) {
                Button found = find(child, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
