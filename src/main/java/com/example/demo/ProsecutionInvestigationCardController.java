/*
 * Renders one investigation record as a card and forwards its button clicks to a listener. FXML
 * injection fills the fields, and initialize then attaches the button handlers and hover scaling
 * once. The owner calls setInvestigation to store the record and its index and fill the labels,
 * and setListener to receive the actions. Click handlers read the stored record, index and
 * listener at click time, so these setters may run after initialize and later calls change what a
 * click reports. Optional nodes are skipped by null checks, but setInvestigation needs
 * investigationNumberLabel to be injected, since it is written without a check.
 */
package com.example.demo;

import com.example.demo.model.ProsecutionInvestigation;

import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;

import javafx.animation.FadeTransition;
import javafx.animation.ScaleTransition;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

/**
 * Controller for Prosecution Investigation List Cell
 * Displays investigation information in a card-style layout
 */
public class ProsecutionInvestigationCardController implements Initializable {

    // ==================== Card Elements ====================
    @FXML private VBox cardContainer;
    @FXML private Label investigationNumberLabel;
    @FXML private Label prosecutorNameLabel;
    @FXML private Label investigationDateLabel;
    @FXML private Label investigationTypeLabel;
    @FXML private Label investigationStatusLabel;
    @FXML private Label chargesPreviewLabel;
    @FXML private Label nextHearingLabel;

    // ==================== Action Buttons ====================
    @FXML private Button editButton;
    @FXML private Button deleteButton;
    @FXML private Button viewDetailsButton;

    // ==================== Status Badges ====================
    @FXML private HBox statusBadge;
    
    // ==================== Action Buttons Container ====================
    @FXML private HBox actionButtonsContainer;

    /**
     * Record from the last setInvestigation call; while it is null, refreshLabels changes nothing
     * and edit and view clicks pass null to the listener.
     */
    private ProsecutionInvestigation investigation;
    /**
     * Position reported to the listener on edit and delete; it is whatever the owner passed and is
     * not checked against any list here.
     */
    private int investigationIndex;
    /**
     * Receiver of the card's button actions; while it is null, every click is ignored.
     */
    private InvestigationCardListener listener;

    /**
     * Listener interface for card actions
     */
    public interface InvestigationCardListener {
        /**
         * onEdit receives both record and index, onDelete only the index, and onViewDetails only
         * the record, matching what each button handler passes.
         */
        void onEdit(ProsecutionInvestigation investigation, int index);
        void onDelete(int index);
        void onViewDetails(ProsecutionInvestigation investigation);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Both steps only attach handlers, so they need no investigation data and can run before
        // setInvestigation.
        bindButtonActions();
        bindHoverEffects();
    }

    /**
     * Bind button actions to listener callbacks
     */
    private void bindButtonActions() {
        // Each button is optional in the FXML; a missing one simply gets no handler.
        if (editButton != null) {
            editButton.setOnAction(e -> {
                if (listener != null) {
                    // The fields are read when the click happens, so the card reports the data
                    // from its most recent setInvestigation call.
                    listener.onEdit(investigation, investigationIndex);
                }
            });
        }

        if (deleteButton != null) {
            deleteButton.setOnAction(e -> {
                if (listener != null) {
                    listener.onDelete(investigationIndex);
                }
            });
        }

        if (viewDetailsButton != null) {
            viewDetailsButton.setOnAction(e -> {
                if (listener != null) {
                    listener.onViewDetails(investigation);
                }
            });
        }
    }

    /**
     * Add hover effects to the card
     */
    private void bindHoverEffects() {
        if (cardContainer != null) {
            cardContainer.setOnMouseEntered(e -> {
                // Only the target scale is set, so each hover animates from the card's current
                // scale to 2% larger over 200 ms.
                ScaleTransition st = new ScaleTransition(Duration.millis(200), cardContainer);
                st.setToX(1.02);
                st.setToY(1.02);
                st.play();
            });

            cardContainer.setOnMouseExited(e -> {
                ScaleTransition st = new ScaleTransition(Duration.millis(200), cardContainer);
                // Leaving shrinks the card back to normal size from whatever scale it has reached.
                st.setToX(1.0);
                st.setToY(1.0);
                st.play();
            });
        }
    }

    /**
     * Set the investigation data for this card
     * @param investigation The investigation object
     * @param index The index in the list
     */
    public void setInvestigation(ProsecutionInvestigation investigation, int index) {
        this.investigation = investigation;
        this.investigationIndex = index;

        // Labels are refreshed immediately, so calling this again with another record rewrites the
        // same card in place.
        refreshLabels();
    }

    /**
     * Refresh all labels with current investigation data
     */
    private void refreshLabels() {
        // With no record, the method returns early and the labels keep their earlier text.
        if (investigation == null) {
            return;
        }

        // Investigation Number / Memo Number
        String number = investigation.getPoliceReportNumber();
        // A null or blank police report number falls back to the investigation number; if both are
        // blank, the label shows the placeholder text.
        if (number == null || number.trim().isEmpty()) {
            number = investigation.getInvestigationNumber();
        }
        investigationNumberLabel.setText("محضر/تحقيق رقم: " + (number != null && !number.trim().isEmpty() ? number : "غير محدد"));

        // Prosecutor Name
        if (prosecutorNameLabel != null) {
            String prosecutor = investigation.getProsecutorName();
            // Only null is replaced by the placeholder; an empty name shows as empty text.
            prosecutorNameLabel.setText(prosecutor != null ? prosecutor : "غير محدد");
        }

        // Investigation Date
        if (investigationDateLabel != null) {
            // Dates print as day/month/year with two-digit day and month, so day 5 of month 3
            // becomes 05/03 followed by the four-digit year.
            if (investigation.getInvestigationDate() != null) {
                String formattedDate = investigation.getInvestigationDate()
                        .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
                investigationDateLabel.setText(formattedDate);
            } else {
                investigationDateLabel.setText("غير محدد");
            }
        }

        // Investigation Type
        if (investigationTypeLabel != null) {
            String type = investigation.getInvestigationType();
            investigationTypeLabel.setText(type != null ? type : "غير محدد");
        }

        // Investigation Status with color coding
        if (investigationStatusLabel != null) {
            String status = investigation.getInvestigationStatus();
            investigationStatusLabel.setText(status != null ? status : "غير محدد");
            
            // Apply status styling
            investigationStatusLabel.getStyleClass().removeAll("status-in-progress", "status-completed", "status-pending", "status-referred", "status-closed", "status-filed");
            // All known status classes were removed just above, so a reused card keeps no colour
            // from its previous status; a null status is left with no status class.
            if (status != null) {
                // Any unrecognised non-null status falls to the default branch and gets the
                // in-progress style.
                switch (status) {
                    case "قيد التحقيق":
                        investigationStatusLabel.getStyleClass().add("status-in-progress");
                        break;
                    case "تم الإحالة للمحاكمة":
                        investigationStatusLabel.getStyleClass().add("status-referred");
                        break;
                    case "تم الحفظ":
                        investigationStatusLabel.getStyleClass().add("status-filed");
                        break;
                    case "معلق":
                        investigationStatusLabel.getStyleClass().add("status-pending");
                        break;
                    case "تم الإغلاق":
                        investigationStatusLabel.getStyleClass().add("status-closed");
                        break;
                    default:
                        investigationStatusLabel.getStyleClass().add("status-in-progress");
                }
            }
        }

        // Charges Preview (show first 50 characters)
        if (chargesPreviewLabel != null) {
            String charges = investigation.getCharges();
            if (charges != null && !charges.trim().isEmpty()) {
                // Only text longer than 50 characters is cut: 51 characters become the first 50
                // plus "...", while exactly 50 is shown whole.
                String preview = charges.length() > 50 
                    ? charges.substring(0, 50) + "..." 
                    : charges;
                chargesPreviewLabel.setText(preview);
                chargesPreviewLabel.setVisible(true);
            } else {
                // Blank charges hide the label instead of showing a placeholder; its old text is
                // kept but not visible.
                chargesPreviewLabel.setVisible(false);
            }
        }

        // Next Hearing Date
        if (nextHearingLabel != null) {
            if (investigation.getNextHearingDate() != null) {
                String formattedNextHearing = investigation.getNextHearingDate()
                        .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
                nextHearingLabel.setText("الجلسة القادمة: " + formattedNextHearing);
                nextHearingLabel.setVisible(true);
            } else {
                // With no next hearing the label is hidden entirely rather than showing a
                // placeholder.
                nextHearingLabel.setVisible(false);
            }
        }
    }

    /**
     * Set the listener for card actions
     */
    public void setListener(InvestigationCardListener listener) {
        // Button handlers read this field at click time, so it may be set before or after
        // setInvestigation.
        this.listener = listener;
    }

    /**
     * Animate card entrance
     */
    public void playEntranceAnimation() {
        if (cardContainer != null) {
            // Starting values are applied at once so the card does not appear at full size and
            // opacity before the transitions begin.
            cardContainer.setOpacity(0);
            cardContainer.setScaleX(0.8);
            cardContainer.setScaleY(0.8);

            FadeTransition ft = new FadeTransition(Duration.millis(300), cardContainer);
            ft.setFromValue(0);
            ft.setToValue(1);

            ScaleTransition st = new ScaleTransition(Duration.millis(300), cardContainer);
            st.setFromX(0.8);
            st.setFromY(0.8);
            st.setToX(1);
            st.setToY(1);

            // The fade and the scale are two independent transitions started together, both
            // running over the same 300 ms.
            ft.play();
            st.play();
        }
    }
}
