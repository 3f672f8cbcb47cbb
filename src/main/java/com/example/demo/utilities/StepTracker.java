/*
 * Tracks progress through a fixed ten-step workflow separately for each client id, and restyles
 * JavaFX step rows to match. All state is static and is read through the active client id, so
 * setCurrentClient must be called before statuses can be changed. Completing or skipping a step
 * promotes the next pending step to CURRENT. refreshAll and refreshStepLabel then repaint the rows
 * from the stored statuses. Each client's map is kept for the life of the class, so switching back
 * to a client restores its earlier progress.
 */
package com.example.demo.utilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ============================================================
 * StepTracker — multi-client step status manager
 * ============================================================
 * Design:
 * • Each client ID has its own Map&lt;step, status&gt;.
 * • Statuses per step (10 steps):
 * PENDING — not yet reached (grey)
 * CURRENT — currently being worked on (blue)
 * COMPLETED — step finished (green)
 * SKIPPED — step skipped (amber)
 * • refreshStepLabel() updates BOTH the text AND the background color
 * of the step container every time.
 */
public class StepTracker {

    private static final Logger LOG = LoggerFactory.getLogger(StepTracker.class);

    // ── Statuses ──────────────────────────────────────────────────────────────
    public enum StepStatus {
        PENDING, CURRENT, COMPLETED, SKIPPED
    }

    // ── Per-client step storage ───────────────────────────────────────────────
    private static final Map<Integer, Map<Integer, StepStatus>> stepsByClient = new HashMap<>();

    // ── Currently active client ID ────────────────────────────────────────────
    private static Integer currentClientId = null;

    private static final String GREY_COLOR = "#6c757d";
    private static final String BLUE_COLOR = "#007bff";
    private static final String GREEN_COLOR = "#28a745";
    private static final String AMBER_COLOR = "#ffc107";

    // ── Status symbols ────────────────────────────────────────────────────────
    private static final String PENDING_SYMBOL = "○";
    private static final String CURRENT_SYMBOL = "▶";
    private static final String COMPLETED_SYMBOL = "✓";
    private static final String SKIPPED_SYMBOL = "—";

    // ── Client management ─────────────────────────────────────────────────────

    /**
     * Sets the currently active client and initializes their steps if needed.
     */
    public static void setCurrentClient(Integer clientId) {
        // A null id clears the active client; after that, writes are ignored with a warning and
        // reads fall back to PENDING or zero. A client seen before keeps its existing map and is
        // not reset.
        currentClientId = clientId;
        if (clientId != null && !stepsByClient.containsKey(clientId)) {
            initSteps(clientId);
        }
        LOG.info("Current client set to: {}", clientId);
    }

    /**
     * Gets the currently active client ID.
     */
    public static Integer getCurrentClient() {
        return currentClientId;
    }

    private static void initSteps(Integer clientId) {
        Map<Integer, StepStatus> map = new HashMap<>();
        for (int i = 1; i <= 10; i++)
            map.put(i, StepStatus.PENDING);
        // Step 1 starts as CURRENT so a new client always has a starting point, while steps 2 to
        // 10 stay PENDING.
        map.put(1, StepStatus.CURRENT);
        stepsByClient.put(clientId, map);
    }

    public static void setStepStatus(int step, StepStatus status) {
        if (currentClientId == null) {
            LOG.warn("No current client set. Cannot update step status.");
            return;
        }
        Map<Integer, StepStatus> map = stepsByClient.get(currentClientId);
        if (map == null) {
            initSteps(currentClientId);
            map = stepsByClient.get(currentClientId);
        }
        // Step numbers are not range-checked, so a value outside 1 to 10 adds a new key that
        // countCompleted and countSkipped then include.
        map.put(step, status);
        LOG.info("Step {} status set to {} for client {}", step, status, currentClientId);
    }

    public static StepStatus getStepStatus(int step) {
        if (currentClientId == null)
            return StepStatus.PENDING;
        Map<Integer, StepStatus> map = stepsByClient.get(currentClientId);
        if (map == null)
            return StepStatus.PENDING;
        // Steps that were never stored read as PENDING.
        return map.getOrDefault(step, StepStatus.PENDING);
    }

    /**
     * setStyle replaces the box's whole inline style string, so any other inline style on the
     * container is lost at each refresh.
     */
    private static void applyContainerStyle(HBox box, StepStatus status) {
        String style;
        switch (status) {
            case CURRENT:
                style = "-fx-background-color: rgba(0, 123, 255, 0.1); -fx-background-radius: 5;";
                break;
            case COMPLETED:
                style = "-fx-background-color: rgba(40, 167, 69, 0.1); -fx-background-radius: 5;";
                break;
            case SKIPPED:
                style = "-fx-background-color: rgba(255, 193, 7, 0.1); -fx-background-radius: 5;";
                break;
            default:
                style = "-fx-background-color: transparent;";
                break;
        }
        box.setStyle(style);
    }

    private static String symbolFor(StepStatus status) {
        switch (status) {
            case CURRENT:
                return CURRENT_SYMBOL;
            case COMPLETED:
                return COMPLETED_SYMBOL;
            case SKIPPED:
                return SKIPPED_SYMBOL;
            default:
                return PENDING_SYMBOL;
        }
    }

    private static String colorFor(StepStatus status) {
        switch (status) {
            case CURRENT:
                return BLUE_COLOR;
            case COMPLETED:
                return GREEN_COLOR;
            case SKIPPED:
                return AMBER_COLOR;
            default:
                return GREY_COLOR;
        }
    }

    /**
     * Row i of the list is shown as step i + 1, so the list must be in step order. Rows beyond the
     * tenth read as PENDING.
     */
    public static void refreshAll(List<HBox> steps) {
        for (int i = 0; i < steps.size(); i++) {
            refreshStepLabel(steps.get(i), i + 1);
        }
    }

    /**
     * Only a PENDING next step is promoted. For example, completing step 3 while step 4 is SKIPPED
     * leaves step 4 unchanged, and no step becomes CURRENT. Step 10 has no successor.
     */
    public static void completeStep(int step) {
        setStepStatus(step, StepStatus.COMPLETED);
        int next = step + 1;
        if (next <= 10 && getStepStatus(next) == StepStatus.PENDING) {
            setStepStatus(next, StepStatus.CURRENT);
        }
    }

    /**
     * Follows the same promotion rule as completeStep, so skipping step 10 promotes nothing.
     */
    public static void skipStep(int step) {
        setStepStatus(step, StepStatus.SKIPPED);
        int next = step + 1;
        if (next <= 10 && getStepStatus(next) == StepStatus.PENDING) {
            setStepStatus(next, StepStatus.CURRENT);
        }
    }

    /**
     * Replaces the active client's map with a new one, with step 1 CURRENT again; other clients
     * keep their progress.
     */
    public static void resetSteps() {
        if (currentClientId != null) {
            initSteps(currentClientId);
        }
    }

    public static int countCompleted() {
        if (currentClientId == null)
            return 0;
        Map<Integer, StepStatus> map = stepsByClient.get(currentClientId);
        if (map == null)
            return 0;
        return (int) map.values().stream().filter(v -> v == StepStatus.COMPLETED).count();
    }

    public static int countSkipped() {
        if (currentClientId == null)
            return 0;
        Map<Integer, StepStatus> map = stepsByClient.get(currentClientId);
        if (map == null)
            return 0;
        return (int) map.values().stream().filter(v -> v == StepStatus.SKIPPED).count();
    }

    public static void refreshStepLabel(HBox box, int step) {
        StepStatus status = getStepStatus(step);
        Label lbl = null;
        for (Node n : box.getChildren()) {
            if (n instanceof Label) {
                lbl = (Label) n;
                break;
            }
        }
        if (lbl == null) {
            LOG.warn("No label found in step container {}", step);
            return;
        }

        String text = lbl.getText();
        String symbol = symbolFor(status);
        String color = colorFor(status);
        // Strips one leading status symbol and the whitespace after it, so repeated refreshes do
        // not stack symbols. For example, "✓ Review" becomes "Review" and then "▶ Review". The
        // character class must list every symbol constant.
        String cleanText = text.replaceAll("^[○▶✓—]\\s*", "");

        lbl.setText(symbol + " " + cleanText);
        lbl.setTextFill(Color.web(color));

        if (status == StepStatus.COMPLETED || status == StepStatus.CURRENT) {
            // Keeps the label's font family and size and changes only the weight.
            lbl.setFont(Font.font(lbl.getFont().getFamily(), FontWeight.BOLD, lbl.getFont().getSize()));
        } else {
            lbl.setFont(Font.font(lbl.getFont().getFamily(), FontWeight.NORMAL, lbl.getFont().getSize()));
        }

        applyContainerStyle(box, status);
    }
}
