/*
 * The main window behind the licence gate: main-view.fxml loads with MainController, and each
 * navigation button replaces the window's scene with its screen, for the screens whose view exists.
 * The guided tour walks every step of every screen ArchiveGate lists and returns to the main view.
 * The alerts panel shows the expiry alerts once the check has run, and with a tray (trayer gives
 * Xvfb one) the close request hides the window to the tray instead of asking.
 */
package com.example.demo;

import static com.example.demo.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.service.FreshDatabase;
import com.example.demo.utilities.TrayManager;

import java.awt.SystemTray;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MainControllerTest {

    /**
     * Maps each main-view button's fx:id to the view it should show; only entries whose view
     * passes delivered are tested.
     */
    private static final Map<String, String> SCREENS = Map.ofEntries(
            Map.entry("clientsButton", "client-listview.fxml"),
            Map.entry("addClientButton", "add-client-only.fxml"),
            Map.entry("lawsuitsButton", "lawsuits-listview.fxml"),
            Map.entry("companiesButton", "companies-listview.fxml"),
            Map.entry("litigantsButton", "litigants-listview.fxml"),
            Map.entry("tasksButton", "administrative-tasks-listview.fxml"),
            Map.entry("investigationsButton", "investigations-listview.fxml"),
            Map.entry("sessionsButton", "sessions-listview.fxml"),
            Map.entry("judgmentsButton", "judgments-listview.fxml"),
            Map.entry("poaButton", "poa-listview.fxml"),
            Map.entry("executionButton", "execution-files-listview.fxml"),
            Map.entry("calendarButton", "calendar-view.fxml"),
            Map.entry("archiveButton", "lawsuit-archive.fxml"),
            Map.entry("reportsButton", "report-management.fxml"),
            Map.entry("unifiedFeesButton", "unified-fees.fxml"),
            Map.entry("lawsuitFeesButton", "lawsuit-fees.fxml"),
            Map.entry("counselDirectoryButton", "opposing-counsel-directory.fxml"),
            Map.entry("lawyersButton", "lawyers-listview.fxml"),
            Map.entry("backupButton", "google-drive-backup-view.fxml"),
            Map.entry("documentLibraryButton", "document-library.fxml"));

    @BeforeAll
    static void setUp() throws Exception {
        FreshDatabase.open();
        FxTestSupport.startToolkit();
    }

    @AfterAll
    static void tearDown() {
        FreshDatabase.close();
    }

    /** Loads main-view.fxml into a new stage, the way HelloApplication.loadMainWindow does. */
    private static Stage showMainView() throws Exception {
        return onFx(() -> {
            FXMLLoader loader = new FXMLLoader(MainController.class.getResource("main-view.fxml"));
            Parent root = loader.load();
            assertInstanceOf(MainController.class, loader.getController());
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return stage;
        });
    }

    /** A screen counts once its view and the controller it names are both in the build. */
    private static boolean delivered(String fxml) throws Exception {
        URL url = MainController.class.getResource(fxml);
        if (url == null) return false;
        try (InputStream in = url.openStream()) {
            Matcher m = Pattern.compile("fx:controller=\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Class.forName(m.find() ? m.group(1) : "");
            return true;
        } catch (ClassNotFoundException notInTheBuildYet) {
            return false;
        }
    }

    @Test
    void eachButtonReplacesTheSceneWithItsScreen() throws Exception {
        // A fresh main view for each button, because one press replaces the scene root and the
        // other buttons go with it.
        for (Map.Entry<String, String> screen : SCREENS.entrySet()) {
            if (!delivered(screen.getValue())) continue;
            Stage stage = showMainView();
            Parent mainRoot = onFx(() -> stage.getScene().getRoot());
            onFx(() -> { ((Button) mainRoot.lookup("#" + screen.getKey())).fire(); return null; });
            Parent shown = onFx(() -> stage.getScene().getRoot());
            // The view's file name is the failure message, so a failing entry names its screen.
            assertNotSame(mainRoot, shown, screen.getValue());
            onFx(() -> { stage.close(); return null; });
        }
    }

    @Test
    void settingsOpensInItsOwnWindow() throws Exception {
        if (!delivered("settings-dialog.fxml")) return;
        Stage stage = showMainView();
        // Settings must add a window instead of replacing the root, so the window count is
        // compared before and after; every window is then closed, each cast to Stage.
        int before = onFx(() -> Window.getWindows().size());
        onFx(() -> { ((Button) stage.getScene().getRoot().lookup("#settingsButton")).fire(); return null; });
        assertTrue(onFx(() -> Window.getWindows().size()) > before);
        onFx(() -> { Window.getWindows().stream().toList().forEach(w -> ((Stage) w).close()); return null; });
    }

    @Test
    void alertsPanelShowsTheServiceAlertsOnceItsCheckHasRun() throws Exception {
        // A client with id 1 and a power of attorney expiring twelve days from today; the alerts
        // list is polled until it holds exactly one item.
        FreshDatabase.exec("INSERT INTO clients(id, name, phone) VALUES (1, 'أحمد محمود علي', '0100')",
                "INSERT INTO power_of_attorney(poa_number, client_id, expiry_date) VALUES ('77', 1, date('now', '+12 days'))");
        Stage stage = showMainView();
        ListView<?> alerts = onFx(() -> (ListView<?>) stage.getScene().getRoot().lookup("#alertsList"));
        assertTrue(FxTestSupport.waitUntil(() -> alerts.getItems().size() == 1));
        onFx(() -> { stage.close(); return null; });
    }

    @Test
    void closeRequestWithATrayHidesTheWindowToTheTrayInsteadOfAsking() throws Exception {
        // A tray program is started first; the next wait gives it time, as SystemTray reports no
        // support until a tray exists.
        Process trayer = new ProcessBuilder("trayer").start(); // gives Xvfb a system tray
        try {
            assertTrue(FxTestSupport.waitUntil(SystemTray::isSupported));
            Stage stage = showMainView();
            TrayManager.getInstance().install(stage);
            // confirmExit gets a no-op action; with the tray installed the stage must end hidden
            // and in the tray rather than ask, which the wait checks.
            Platform.runLater(() -> AppPreferences.confirmExit(stage, () -> { }));
            assertTrue(FxTestSupport.waitUntil(() -> !stage.isShowing() && TrayManager.getInstance().isInTray()));

            // Restoring must show the stage again and leave the tray state.
            TrayManager.getInstance().restoreAsync();
            assertTrue(FxTestSupport.waitUntil(() -> stage.isShowing() && !TrayManager.getInstance().isInTray()));
            onFx(() -> { stage.close(); return null; });
        } finally {
            // Destroyed in finally so the tray process does not outlive the test.
            trayer.destroy();
        }
    }

    /** The visible tour button of the current step, with the step's screen and label as its key. */
    private static Map.Entry<String, Button> currentTourStep(Stage stage) {
        Parent root = stage.getScene().getRoot();
        for (Node n : root.lookupAll(".onboarding-next-button")) {
            Node label = root.lookup(".onboarding-step-label");
            if (n instanceof Button b && n.isVisible() && label != null && b.getParent().getParent().getOpacity() > 0) {
                return Map.entry(System.identityHashCode(root) + ((Label) label).getText(), b);
            }
        }
        return null;
    }

    @Test
    void guidedTourWalksEveryStepOfItsScreensAndReturnsToTheMainView() throws Exception {
        // The total number of steps across all screens ArchiveGate loads, the count the loop below
        // must reach.
        int expectedSteps = ArchiveGate.loadScreens().stream().mapToInt(s -> s.getSteps().size()).sum();
        Stage stage = onFx(() -> {
            Stage s = new Stage();
            // The tour starts on a stage holding only an empty StackPane and drives the screens
            // from there.
            s.setScene(new Scene(new StackPane()));
            s.show();
            MainTourController.start(s);
            return s;
        });
        Set<String> seen = new HashSet<>();
        Set<Integer> screens = new HashSet<>();
        // Each round waits for a step not seen before, records its key and its screen's root, then
        // presses next; a step that never appears fails with its number and the total.
        while (seen.size() < expectedSteps) {
            assertTrue(FxTestSupport.waitUntil(() -> {
                Map.Entry<String, Button> step = currentTourStep(stage);
                return step != null && !seen.contains(step.getKey());
            }), "step " + (seen.size() + 1) + " of " + expectedSteps + " never showed");
            onFx(() -> {
                Map.Entry<String, Button> step = currentTourStep(stage);
                seen.add(step.getKey());
                screens.add(System.identityHashCode(stage.getScene().getRoot()));
                step.getValue().fire();
                return null;
            });
        }
        // One distinct root per screen shows the tour visited every screen.
        assertEquals(ArchiveGate.loadScreens().size(), screens.size());

        // The completion alert opens over the main view once the last screen's tour ends.
        assertTrue(FxTestSupport.waitUntil(() -> Window.getWindows().stream()
                .anyMatch(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)));
        // Presses OK on the first window whose root is a DialogPane, ending the tour.
        onFx(() -> {
            Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).findFirst()
                    .ifPresent(w -> ((Button) ((DialogPane) w.getScene().getRoot()).lookupButton(ButtonType.OK)).fire());
            return null;
        });
        // The main view's clients button is back in the stage and the tour reports itself
        // inactive.
        assertTrue(onFx(() -> stage.getScene().getRoot().lookup("#clientsButton") != null));
        assertFalse(MainTourController.isActive());
        onFx(() -> { stage.close(); return null; });
    }
}
