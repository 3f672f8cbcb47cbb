/*
 * Drives a two-step JavaFX dialog that creates a new litigation stage for a lawsuit or edits an
 * existing one. Step 1 is a set of five stage cards, and clicking one records the stage type and
 * moves to the Step 2 form. Step 2 holds court, case number, year, registration date, circuit,
 * party roles and a power-of-attorney choice. Saving either updates the edited stage or builds a
 * new LegalCase. The new stage goes to the database only when a positive lawsuit id is set;
 * otherwise it stays in memory for the caller. Callers must set the lawsuit or client id, or call
 * editStage, before the power-of-attorney list can fill; listener and completion callback run
 * after every successful save.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.jurisdiction.JurisdictionResolver;
import com.example.demo.model.AdministrativeTask;
import com.example.demo.model.LegalCase;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.utilities.HijriDatePicker;

import java.sql.SQLException;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two-step wizard controller for creating or editing a litigation stage:
 *  Step 1: Click a stage card (نزاع / ابتدائي / استئناف / تنفيذ / طعن)
 *  Step 2: Fill court, case numbers, party roles, registration date and power of attorney → Save
 */
public class AddStageDialogController {
    private static final Logger LOGGER = LoggerFactory.getLogger(AddStageDialogController.class);

    // ── Step containers ───────────────────────────────────────────────
    @FXML private javafx.scene.layout.VBox step1Container;
    @FXML private javafx.scene.layout.VBox step2Container;
    @FXML private javafx.scene.control.Label stepIndicatorLabel;
    @FXML private javafx.scene.layout.StackPane step2ProgressPill;

    // ── Step 1: Activation Cards ──────────────────────────────────────
    @FXML private javafx.scene.layout.VBox disputeCard;
    @FXML private javafx.scene.layout.VBox primaryCard;
    @FXML private javafx.scene.layout.VBox appealCard;
    @FXML private javafx.scene.layout.VBox executionCard;
    @FXML private javafx.scene.layout.VBox objectionCard;

    // ── Step 2: Metadata form ─────────────────────────────────────────
    @FXML private javafx.scene.control.Label selectedStageLabel;
    @FXML private TextField courtNameField;
    @FXML private TextField caseNumberField;
    @FXML private TextField caseYearField;
    @FXML private HijriDatePicker registrationDatePicker;
    @FXML private TextField circuitNameField;

    @FXML private javafx.scene.control.Button saveButton;
    @FXML private javafx.scene.control.Button cancelButton;

    // ── Party role fields ─────────────────────────────────────────────
    @FXML private TextField clientRoleField;
    @FXML private javafx.scene.control.Button clientRoleMenuButton;
    @FXML private TextField opponentRoleField;
    @FXML private javafx.scene.control.Button opponentRoleMenuButton;

    // ── Power of Attorney ─────────────────────────────────────────────
    @FXML private javafx.scene.control.ComboBox<com.example.demo.model.PowerOfAttorney> powerOfAttorneyComboBox;
    @FXML private javafx.scene.control.Button addPoaButton;

    /**
     * Receives onStageSaved after a successful save and onCancelled from handleCancel; null means
     * nobody is told.
     */
    private StageDialogListener listener;
    /**
     * Run right after the listener on every successful save, in both create and edit mode, before
     * the window hides.
     */
    private java.lang.Runnable completionCallback;
    /**
     * A value above zero makes create mode write the stage to the database at once. Zero keeps the
     * stage in memory, and offerSuggestedTasks then attaches tasks to it instead of saving them.
     */
    private int lawsuitId;
    /**
     * Power-of-attorney loading and adding work only when this is above zero; it is filled from
     * the lawsuit record or set directly through setClientId.
     */
    private int clientId; // client linked to the lawsuit
    /**
     * Holds the stage type string chosen on a card, or set by editStage. handleSave refuses to run
     * while it is null and converts it with LitigationStage.fromDisplayName.
     */
    private String stageName;
    /**
     * When true, together with a non-null editingStage, handleSave updates that object instead of
     * building a new one, and loadPowerOfAttorneys pre-selects its power of attorney.
     */
    private boolean editMode = false;
    private LegalCase editingStage;
    /**
     * A single DAO instance serves lawsuit lookups and power-of-attorney reads and writes; stage
     * inserts and updates in handleSave use fresh DatabaseFacade instances.
     */
    private final DataAccess litigationDao = new com.example.demo.dao.DatabaseFacade();

    /**
     * Role choices come from JurisdictionResolver for the PRIMARY stage, whichever card was
     * picked.
     */
    private java.util.List<String> getClientRoleOptions() {
        return JurisdictionResolver.currentLitigantRoles(LitigationStage.PRIMARY);
    }
    /**
     * Copies the client role list and swaps each adjacent pair so every opposite role comes first.
     * For [a, b, c, d, e] the loop swaps 0/1 and 2/3 and stops before index 4, giving [b, a, d, c,
     * e]. An odd last entry keeps its place.
     */
    private java.util.List<String> getOpponentRoleOptions() {
        java.util.List<String> roles = new java.util.ArrayList<>(getClientRoleOptions());
        // The i + 1 < size guard keeps the last swap inside the list; an empty or one-item list is
        // returned unchanged.
        for (int i = 0; i + 1 < roles.size(); i += 2) {
            java.util.Collections.swap(roles, i, i + 1);
        }
        return roles;
    }

    // CARD COLORS:
    // index order: 0=DISPUTE(نزاع), 1=PRIMARY(primary), 2=APPEAL(استئناف),
    //              3=EXECUTION(تنفيذ), 4=OBJECTION(طعن). Each stage has
    //              background + border colors.
    private static final String[][] STAGE_COLORS = {
        {"#f5e6ff", "#9C27B0"}, // Dispute (Purple)
        {"#e8f0fb", "#2a5298"}, // Primary (Deep Blue)
        {"#e8f5e9", "#388e3c"}, // Appeal (Forest Green)
        {"#fff3e0", "#f57c00"}, // Execution (Orange)
        {"#fef2f2", "#b91c1c"}  // Objection (Red)
    };

    // Card slots by index
    private final javafx.scene.layout.VBox[] stageCards = new javafx.scene.layout.VBox[5];

    @FXML
    private void initialize() {
        // Start at Step 1 always
        showStepOne();
        // The combo gets its converter and cells here even before any client id is known; the
        // items are filled later by loadPowerOfAttorneys.
        setupPowerOfAttorneyCombo();
    }

    // ─────────────────────────────────────────────────────────────────────
    // STEP NAVIGATION
    // ─────────────────────────────────────────────────────────────────────

    private void showStepOne() {
        // Show step 1, hide step 2, hide save button
        step1Container.setVisible(true);
        // setManaged(false) as well as setVisible(false) takes the hidden step out of layout, so
        // it leaves no blank space. The save button is hidden too, so handleSave cannot be reached
        // before a card is chosen.
        step1Container.setManaged(true);
        step2Container.setVisible(false);
        step2Container.setManaged(false);
        saveButton.setVisible(false);
        saveButton.setManaged(false);
        // Update progress pill (step 2 is inactive → gray)
        if (stepIndicatorLabel != null)
            stepIndicatorLabel.setText("الخطوة ١ من ٢ — اختر نوع الدرجة");
        // The indicator label and progress pill are null-checked, which lets the FXML leave them
        // out; the containers and save button have no such check and must be present.
        if (step2ProgressPill != null)
            step2ProgressPill.setStyle("-fx-background-color: #d2d9e8; -fx-background-radius: 3;");
    }

    /**
     * Mirror of showStepOne. Entering Step 2 also refills the role fields from stageName and
     * rebinds the role menu buttons, so it must run after stageName is set.
     */
    private void showStepTwo() {
        // Hide step 1, show step 2, show save button
        step1Container.setVisible(false);
        step1Container.setManaged(false);
        step2Container.setVisible(true);
        step2Container.setManaged(true);
        saveButton.setVisible(true);
        saveButton.setManaged(true);
        // Update progress pill (step 2 is now active → blue)
        if (stepIndicatorLabel != null)
            stepIndicatorLabel.setText("الخطوة ٢ من ٢ — أدخل بيانات الدرجة");
        if (step2ProgressPill != null)
            step2ProgressPill.setStyle("-fx-background-color: #2a5298; -fx-background-radius: 3;");
        // Pre-fill role fields based on selected stage
        fillRoleFields();
        // setOnAction replaces any earlier handler, so calling this on every entry to Step 2 does
        // not stack duplicate handlers.
        bindRoleMenus();
    }

    @FXML
    private void handleBackToStep1() {
        // Returns to the cards without clearing the form; stageName keeps its old value until
        // another card is clicked.
        showStepOne();
    }

    // ─────────────────────────────────────────────────────────────────────
    // STEP 1: STAGE CARD SELECTION HANDLERS
    // ─────────────────────────────────────────────────────────────────────

    @FXML
    private void selectDisputeStage() {
        // The first argument is the stored stage type, and it must match the strings in
        // fillRoleFields and what LitigationStage.fromDisplayName accepts. The second is display
        // text only.
        selectStage("نزاع", "📄 النزاع", "#6A1B9A", disputeCard);
    }

    @FXML
    private void selectPrimaryStage() {
        // Apart from the dispute card, labels are read from JurisdictionResolver each time, so
        // they follow the currently active jurisdiction; the objection card uses the CASSATION
        // label.
        selectStage("ابتدائي",
                "⚖️ " + JurisdictionResolver.currentRoleLabel(LitigationStage.PRIMARY),
                "#1a3c6e", primaryCard);
    }

    @FXML
    private void selectAppealStage() {
        selectStage("استئناف",
                "📋 " + JurisdictionResolver.currentRoleLabel(LitigationStage.APPEAL),
                "#2E7D32", appealCard);
    }

    @FXML
    private void selectExecutionStage() {
        selectStage("تنفيذ",
                "🔨 " + JurisdictionResolver.currentRoleLabel(LitigationStage.EXECUTION),
                "#E65100", executionCard);
    }

    @FXML
    private void selectObjectionStage() {
        selectStage("طعن",
                "🏛️ " + JurisdictionResolver.currentRoleLabel(LitigationStage.CASSATION),
                "#b91c1c", objectionCard);
    }

    /**
     * Select the stage type and move to Step 2 (metadata form).
     * Each card has a distinct color accent and visual feedback.
     */
    private void selectStage(String type, String label, String colorHex,
                              javafx.scene.layout.VBox selectedCard) {
        // stageName is set first because showStepTwo, called at the end, reads it in
        // fillRoleFields.
        this.stageName = type;

        // Update selected stage label in Step 2
        if (selectedStageLabel != null) {
            selectedStageLabel.setText(label);
            // The label takes the card's darker accent color, which is separate from the border
            // colors in STAGE_COLORS.
            selectedStageLabel.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + colorHex + ";");
        }

        // Tint the selected card
        highlightCard(selectedCard);

        // Advance to Step 2!
        showStepTwo();
    }

    /**
     * Give the selected card a colored border and un-selected cards faded styling.
     */
    private void highlightCard(javafx.scene.layout.VBox selected) {
        // The array order must match the STAGE_COLORS rows, since index i picks both the card and
        // its colors.
        javafx.scene.layout.VBox[] all = {
            disputeCard, primaryCard, appealCard, executionCard, objectionCard
        };

        // Every card is restyled on each call, so a card selected earlier loses its highlight. A
        // card missing from the FXML is skipped.
        for (int i = 0; i < all.length; i++) {
            if (all[i] == null) continue;
            String bg = STAGE_COLORS[i][0];
            String border = STAGE_COLORS[i][1];
            // Matching is by reference. Passing null, or a card not in the array, styles all cards
            // as unselected.
            boolean isSelected = (all[i] == selected);
            String baseStyle = "-fx-background-color: " + bg
                + "; -fx-background-radius: 14; -fx-border-color: " + border
                + "; -fx-border-radius: 14; -fx-padding: 22 16; -fx-cursor: hand; ";
            // The chosen card gets a 3px border, a drop shadow and a 4% scale-up. For the appeal
            // card, index 2, that is a light green background with a #388e3c border; the others
            // get a 2px border at 85% opacity.
            if (isSelected) {
                all[i].setStyle(baseStyle + "-fx-border-width: 3; "
                    + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.22), 14, 0, 0, 4); "
                    + "-fx-scale-x: 1.04; -fx-scale-y: 1.04;");
            } else {
                all[i].setStyle(baseStyle + "-fx-border-width: 2; -fx-opacity: 0.85;");
            }
        }
    }

    /**
     * Pre-fill the party role fields based on the selected stage.
     */
    private void fillRoleFields() {
        // Does nothing until a stage is chosen or while either role field is missing from the
        // FXML.
        if (stageName == null || clientRoleField == null || opponentRoleField == null) return;

        // Each stage type sets a fixed client and opponent role pair; this overwrites whatever the
        // fields held before.
        switch (stageName) {
            case "نزاع", "ابتدائي" -> {
                clientRoleField.setText("مدعي");
                opponentRoleField.setText("مدعى عليه");
            }
            case "استئناف" -> {
                clientRoleField.setText("مستأنف");
                opponentRoleField.setText("مستأنف ضده");
            }
            case "تنفيذ" -> {
                clientRoleField.setText("منفذ");
                opponentRoleField.setText("منفذ عليه");
            }
            case "طعن" -> {
                clientRoleField.setText("طاعن");
                opponentRoleField.setText("مطعون ضده");
            }
            // Any stageName that matches none of the five types, for example a different label set
            // by editStage, falls back to the same pair as the dispute and primary stages.
            default -> {
                clientRoleField.setText("مدعي");
                opponentRoleField.setText("مدعى عليه");
            }
        }
    }

    /**
     * Bind the dropdown menu buttons to the corresponding text fields.
     */
    private void bindRoleMenus() {
        if (clientRoleMenuButton != null) {
            // The option lists are built when the button is clicked, not when it is bound, so they
            // reflect the jurisdiction at click time.
            clientRoleMenuButton.setOnAction(e -> showRoleMenu(clientRoleField, getClientRoleOptions()));
        }
        if (opponentRoleMenuButton != null) {
            // The opponent button gets the pair-swapped list, so its items appear in the order of
            // the matching opposite roles.
            opponentRoleMenuButton.setOnAction(e -> showRoleMenu(opponentRoleField, getOpponentRoleOptions()));
        }
    }

    /**
     * Helper to spawn and show a ContextMenu listing roles on a text field.
     */
    private void showRoleMenu(TextField targetField, java.util.List<String> options) {
        // A new ContextMenu is built on every click; choosing an item only sets the field text,
        // and the user can still type a free value.
        javafx.scene.control.ContextMenu menu = new javafx.scene.control.ContextMenu();
        menu.setStyle("-fx-background-color: white; -fx-border-color: #d2d9e8; -fx-border-width: 1px; -fx-background-radius: 10; -fx-border-radius: 10; -fx-effect: dropshadow(gaussian, rgba(26,60,110,0.18), 12, 0, 0, 3);");

        for (String opt : options) {
            javafx.scene.control.MenuItem item = new javafx.scene.control.MenuItem(opt);
            item.setStyle("-fx-font-size: 13px; -fx-padding: 8 14; -fx-background-color: white; -fx-text-fill: #1e2a3a;");
            // Each handler captures its own opt value, so every item writes its own label into the
            // target field.
            item.setOnAction(e -> targetField.setText(opt));
            menu.getItems().add(item);
        }
        // Opens the menu directly under the text field rather than the button that was clicked.
        menu.show(targetField, javafx.geometry.Side.BOTTOM, 0, 0);
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    public void setListener(StageDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Set a callback to be called after stage is saved
     * @param callback Runnable to execute after save
     */
    public void setCompletionCallback(java.lang.Runnable callback) {
        // Stored as-is and run synchronously on the JavaFX thread inside handleSave.
        this.completionCallback = callback;
    }



    /**
     * A non-positive id only stores the value, which keeps create mode in memory. A positive id
     * looks up the lawsuit synchronously to learn its client.
     */
    public void setLawsuitId(int lawsuitId) {
        this.lawsuitId = lawsuitId;
        // Load client ID from lawsuit for POA loading
        if (lawsuitId > 0) {
            try {
                // A database error is only logged; clientId then keeps its previous value and the
                // power-of-attorney list stays as it was.
                com.example.demo.model.Lawsuit lawsuit = litigationDao.getLawsuitById(lawsuitId);
                if (lawsuit != null) {
                    this.clientId = lawsuit.getClientId();
                    // Runs only when the lawsuit exists, so an unknown id leaves the combo
                    // unfilled.
                    loadPowerOfAttorneys();
                }
            } catch (SQLException e) {
                LOGGER.error("Failed to load client ID from lawsuit: {}", lawsuitId, e);
            }
        }
    }
    
    /**
     * Set client ID for loading related Power of Attorneys.
     */
    public void setClientId(int clientId) {
        // Can be called after setLawsuitId to override the client taken from the lawsuit; a value
        // of zero or below stores the id without loading anything.
        this.clientId = clientId;
        if (clientId > 0) {
            loadPowerOfAttorneys();
        }
    }
    
    /**
     * Enter edit mode for an existing stage.
     * @param stage The existing stage to edit
     */
    public void editStage(LegalCase stage) {
        // A null stage is ignored and the dialog stays in create mode.
        if (stage == null) return;
        this.editMode = true;
        this.editingStage = stage;
        // The lawsuit id comes from the stage, so a positive id sends handleSave to the update
        // path. editStage does not call setLawsuitId.
        this.lawsuitId = stage.getLawsuitId();
        
        // Get client ID from lawsuit
        if (lawsuitId > 0) {
            try {
                // clientId is fetched before the runLater block, so loadPowerOfAttorneys inside
                // that block already sees it.
                com.example.demo.model.Lawsuit lawsuit = litigationDao.getLawsuitById(lawsuitId);
                if (lawsuit != null) {
                    this.clientId = lawsuit.getClientId();
                }
            } catch (SQLException e) {
                LOGGER.error("Failed to fetch lawsuit for stage editing", e);
            }
        }
        
        // All UI work is queued on the JavaFX thread and runs after the caller's current code
        // finishes. Field values and the Step 2 switch therefore land after the view is ready and
        // after initialize has shown Step 1.
        javafx.application.Platform.runLater(() -> {
            // Pre-select the stage type
            this.stageName = stage.getInstanceLevel() != null ? stage.getInstanceLevel().getLocalizedLabel() : "ابتدائي";
            
            // Highlight the correct card
            javafx.scene.layout.VBox selectedCard = null;
            // Defaults used when the stage's level matches none of the five cards: no card is
            // highlighted, the label is empty and the color is the primary blue.
            String label = "";
            String colorHex = "#1a3c6e";
            if (stage.getInstanceLevel() == LitigationStage.DISPUTE) {
                selectedCard = disputeCard; label = "📄 النزاع"; colorHex = "#6A1B9A";
            } else if (stage.getInstanceLevel() == LitigationStage.PRIMARY) {
                selectedCard = primaryCard;
                label = "⚖️ " + JurisdictionResolver.currentRoleLabel(LitigationStage.PRIMARY);
                colorHex = "#1a3c6e";
            } else if (stage.getInstanceLevel() == LitigationStage.APPEAL) {
                selectedCard = appealCard;
                label = "📋 " + JurisdictionResolver.currentRoleLabel(LitigationStage.APPEAL);
                colorHex = "#2E7D32";
            } else if (stage.getInstanceLevel() == LitigationStage.EXECUTION) {
                selectedCard = executionCard;
                label = "🔨 " + JurisdictionResolver.currentRoleLabel(LitigationStage.EXECUTION);
                colorHex = "#E65100";
            } else if (stage.getInstanceLevel() == LitigationStage.CASSATION) {
                selectedCard = objectionCard;
                label = "🏛️ " + JurisdictionResolver.currentRoleLabel(LitigationStage.CASSATION);
                colorHex = "#b91c1c";
            }
            
            // Without a match the cards keep their earlier styling.
            if (selectedCard != null) {
                highlightCard(selectedCard);
            }
            
            // Update the stage label
            if (selectedStageLabel != null) {
                selectedStageLabel.setText(label);
                selectedStageLabel.setStyle("-fx-font-size: 15px; -fx-font-weight: bold; -fx-text-fill: " + colorHex + ";");
            }
            
            // Go directly to Step 2 (metadata form); this runs before the fields are filled, so the
            // stored roles below replace the default pair that showStepTwo writes.
            showStepTwo();
            
            // Pre-fill Step 2 fields
            if (courtNameField != null) {
                courtNameField.setText(stage.getCourtName() != null ? stage.getCourtName() : "");
            }
            if (caseNumberField != null) {
                caseNumberField.setText(stage.getCaseNumber() != null ? stage.getCaseNumber() : "");
            }
            // Year and date are written only when the stage has them, so the field keeps its
            // previous contents when the stage has none.
            if (caseYearField != null && stage.getCaseYear() != null) {
                caseYearField.setText(String.valueOf(stage.getCaseYear()));
            }
            if (registrationDatePicker != null && stage.getCaseRegistrationDate() != null) {
                registrationDatePicker.setValue(stage.getCaseRegistrationDate());
            }
            if (circuitNameField != null) {
                circuitNameField.setText(stage.getCircuitName() != null ? stage.getCircuitName() : "");
            }
            if (clientRoleField != null) {
                // The stored client and opponent roles are read back from the clientRole and
                // opponentRole fields, the same fields handleSave writes them to.
                clientRoleField.setText(stage.getClientRole() != null ? stage.getClientRole() : "");
            }
            if (opponentRoleField != null) {
                opponentRoleField.setText(stage.getOpponentRole() != null ? stage.getOpponentRole() : "");
            }
            
            // Load POAs for the current clientId and select the stage's one
            loadPowerOfAttorneys();
            
            // Update save button text for edit mode
            if (saveButton != null) {
                // The changed button text is the only visible sign of edit mode; the back button
                // and cards still work as in create mode.
                saveButton.setText("حفظ التعديلات");
            }
        });
    }

    /**
     * Ignores null input and a missing field. Because showStepTwo refills the role fields, a value
     * set before Step 2 is shown gets overwritten.
     */
    public void setClientRole(String clientRole) {
        if (clientRoleField != null && clientRole != null) {
            clientRoleField.setText(clientRole);
        }
    }

    /**
     * Returns the live field text, or null when the field is not injected.
     */
    public String getClientRole() {
        return clientRoleField != null ? clientRoleField.getText() : null;
    }

    public String getOpponentRole() {
        return opponentRoleField != null ? opponentRoleField.getText() : null;
    }

    /**
     * Two paths: edit mode changes editingStage and updates it only when its id is positive;
     * create mode builds a new LegalCase. Both give the result to the listener and completion
     * callback, then hide the window.
     */
    @FXML
    private void handleSave() {
        // A guard for the case where no card was chosen; normally the hidden save button already
        // prevents it.
        if (stageName == null) {
            showError("خطأ", "يجب اختيار درجة التقاضي أولاً.");
            return;
        }

        // ─── EDIT MODE ──────────────────────────────────────
        if (editMode && editingStage != null) {
            // The stage level is re-derived from stageName, so choosing another card while editing
            // changes the stored level.
            editingStage.setInstanceLevel(LitigationStage.fromDisplayName(stageName));
            editingStage.setCourtName(courtNameField != null ? courtNameField.getText() : "");
            editingStage.setCaseNumber(caseNumberField != null ? caseNumberField.getText() : "");
            try {
                // An empty or whitespace-only year leaves the existing year untouched. " 1445 " is
                // trimmed and stored as 1445, while "abc" shows an error and returns without
                // saving.
                if (caseYearField != null && caseYearField.getText() != null && !caseYearField.getText().trim().isEmpty()) {
                    editingStage.setCaseYear(Integer.parseInt(caseYearField.getText().trim()));
                }
            } catch (NumberFormatException ex) {
                showError("خطأ", "سنة الدعوى يجب أن تكون رقماً صحيحاً.");
                return;
            }
            if (registrationDatePicker != null) {
                // Edit mode copies the date even when it is null; unlike create mode, it does not
                // require a registration date.
                editingStage.setCaseRegistrationDate(registrationDatePicker.getValue());
            }
            if (circuitNameField != null) {
                editingStage.setCircuitName(circuitNameField.getText());
            }
            
            // Save role texts
            String clientRole = (clientRoleField != null && !clientRoleField.getText().isBlank())
                ? clientRoleField.getText() : "مدعي";
            // A blank role field falls back to the default client or opponent role string, so the
            // stored roles are never empty.
            String opponentRole = (opponentRoleField != null && !opponentRoleField.getText().isBlank())
                ? opponentRoleField.getText() : "مدعى عليه";
            // Roles are stored in the clientRole and opponentRole fields; editStage reads
            // them back from the same place.
            editingStage.setClientRole(clientRole);
            editingStage.setOpponentRole(opponentRole);
            
            // Power of Attorney
            if (powerOfAttorneyComboBox != null && powerOfAttorneyComboBox.getValue() != null) {
                PowerOfAttorney selectedPoa = powerOfAttorneyComboBox.getValue();
                // Only a power of attorney with a positive id is linked through powerOfAttorneyId. The
                // placeholder clears the link, and a null combo value leaves the existing link as
                // it was.
                if (selectedPoa.getId() > 0) {
                    editingStage.setPowerOfAttorneyId(selectedPoa.getId());
                    editingStage.setPowerOfAttorney(selectedPoa);
                } else {
                    editingStage.setPowerOfAttorneyId(null);
                    editingStage.setPowerOfAttorney(null);
                }
            }
            
            try {
                // A stage whose id is zero or below was never inserted, so it is only changed in
                // memory and passed on to the listener.
                if (editingStage.getId() > 0) {
                    new DatabaseFacade().updateLitigationStage(editingStage);
                }
                
                // Reached only when the update did not throw; a SQLException skips the listener,
                // the callback and closing, and the dialog stays open.
                if (listener != null) listener.onStageSaved(editingStage);
                if (completionCallback != null) completionCallback.run();
                if (saveButton != null && saveButton.getScene() != null)
                    saveButton.getScene().getWindow().hide();
            } catch (SQLException e) {
                LOGGER.error("Failed to update litigation stage", e);
                showError("خطأ في قاعدة البيانات", "فشل تحديث درجة التقاضي:\n" + e.getMessage());
            }
            return;
        }

        // ─── CREATE MODE ────────────────────────────────────

        if (registrationDatePicker != null && registrationDatePicker.getValue() == null) {
            // Create mode requires a registration date and focuses the picker when it is missing;
            // if the picker is not injected, no check is made.
            showError("خطأ في الإدخال", "يجب تحديد تاريخ قيد الدرجة القضائية");
            registrationDatePicker.requestFocus();
            return;
        }

        // Create stage object
        LegalCase stage = new LegalCase();
        // Taken from the field, so the stage carries zero when no lawsuit id was set, which marks
        // it for in-memory wizard use.
        stage.setLawsuitId(lawsuitId);
        stage.setInstanceLevel(LitigationStage.fromDisplayName(stageName));
        stage.setCourtName(courtNameField != null ? courtNameField.getText() : "");
        stage.setCaseNumber(caseNumberField != null ? caseNumberField.getText() : "");
        try {
            if (caseYearField != null && caseYearField.getText() != null && !caseYearField.getText().trim().isEmpty()) {
                stage.setCaseYear(Integer.parseInt(caseYearField.getText().trim()));
            }
        } catch (NumberFormatException ex) {
            showError("خطأ", "سنة الدعوى يجب أن تكون رقماً صحيحاً.");
            return;
        }
        if (registrationDatePicker != null) {
            stage.setCaseRegistrationDate(registrationDatePicker.getValue());
        }
        if (circuitNameField != null) {
            stage.setCircuitName(circuitNameField.getText());
        }
        // Every new stage starts with the same fixed status string; edit mode leaves the status
        // alone.
        stage.setStatus("جارية");
        
        // Save custom role texts to clientRole and opponentRole fields
        String clientRole = (clientRoleField != null && !clientRoleField.getText().isBlank())
            ? clientRoleField.getText() : "مدعي";
        String opponentRole = (opponentRoleField != null && !opponentRoleField.getText().isBlank())
            ? opponentRoleField.getText() : "مدعى عليه";
        // Same fallback and storage rule as the edit path, so a newly created stage and an edited
        // one keep their roles in the same place.
        stage.setClientRole(clientRole);
        stage.setOpponentRole(opponentRole);
        
        // Save selected Power of Attorney
        if (powerOfAttorneyComboBox != null && powerOfAttorneyComboBox.getValue() != null) {
            PowerOfAttorney selectedPoa = powerOfAttorneyComboBox.getValue();
            // Only a real POA (ID > 0) is linked; the placeholder clears the link
            if (selectedPoa.getId() > 0) {
                // The power-of-attorney id is copied into powerOfAttorneyId, which loadPowerOfAttorneys
                // later compares against item ids to pre-select during editing.
                stage.setPowerOfAttorneyId(selectedPoa.getId());
                stage.setPowerOfAttorney(selectedPoa);
            } else {
                stage.setPowerOfAttorneyId(null);
                stage.setPowerOfAttorney(null);
            }
        }

        LOGGER.info("Saving stage: type={}, clientRole={}, opponentRole={}", stageName, clientRole, opponentRole);

        try {
            // Only a positive lawsuit id triggers an insert; otherwise nothing touches the
            // database and the caller gets the unsaved object through the listener.
            if (lawsuitId > 0) {
                // Normal mode: Save to DB immediately
                int litigationId = new com.example.demo.dao.DatabaseFacade().addLitigationStage(stage);
                // The returned key is stored on the stage, so offerSuggestedTasks can tie tasks to
                // this stage id; an in-memory stage keeps its default id.
                stage.setId(litigationId);
                LOGGER.info("Stage created ID={} | clientRole={} | opponentRole={}",
                        litigationId, clientRole, opponentRole);
            } else {
                // Wizard mode: Stage stays in memory, will be persisted when lawsuit is saved
                LOGGER.info("In-memory stage created for Wizard: type={}, clientRole={}, opponentRole={}",
                        stageName, clientRole, opponentRole);
            }

            // The listener runs before the task dialog, so the caller already holds the stage
            // when tasks are offered.
            if (listener != null) {
                listener.onStageSaved(stage);
            }
            
            // Offer suggested default tasks for the new stage
            if (stage.getInstanceLevel() != null) {
                offerSuggestedTasks(stage);
            }

            // The callback runs after the task dialog, so a caller that closes this window and
            // reloads does so with no dialog still to open and sees the tasks just added.
            if (completionCallback != null) {
                completionCallback.run();
            }

            // The window hides only after offerSuggestedTasks returns, because that method blocks
            // on showAndWait.
            if (saveButton != null && saveButton.getScene() != null) {
                saveButton.getScene().getWindow().hide();
            }

        } catch (SQLException e) {
            // An insert failure leaves the dialog open with the form intact, so the user can try
            // again.
            LOGGER.error("Failed to save litigation stage", e);
            showError("خطأ في قاعدة البيانات", "فشل حفظ درجة التقاضي:\n" + e.getMessage());
        }
    }

    /**
     * Offer suggested administrative tasks for the newly created stage.
     * Presents a themed selection dialog, then creates the selected tasks.
     */
    private void offerSuggestedTasks(LegalCase stage) {
        // All three values are read from the saved stage, not from the controller fields; the
        // local lawsuitId hides the field of the same name.
        LitigationStage stageType = stage.getInstanceLevel();
        int lawsuitId = stage.getLawsuitId();
        int stageId = stage.getId();

        // Get suggested task templates
        com.example.demo.services.TaskTemplateService templateService = 
            new com.example.demo.services.TaskTemplateService();
        
        // Template tasks are built for this stage type and stage before the user sees them;
        // nothing is saved at this point.
        java.util.List<AdministrativeTask> suggestedTasks = 
            templateService.createTasksFromTemplates(stageType, lawsuitId, stageId);
        
        // With no templates for the stage type, no dialog is shown at all.
        if (suggestedTasks.isEmpty()) return;

        // Build themed selection dialog with checkboxes
        javafx.scene.control.Dialog<javafx.scene.control.ButtonType> dialog = 
            new javafx.scene.control.Dialog<>();
        // The dialog text names the stage by its localized label and asks whether to add the
        // listed tasks.
        dialog.setTitle("مهام قياسية مقترحة");
        dialog.setHeaderText("تم إنشاء درجة «" + stageType.getLocalizedLabel() + "» بنجاح.\n"
            + "هل تريد إضافة المهام القياسية التالية؟");

        javafx.scene.layout.VBox content = new javafx.scene.layout.VBox(12);
        content.setPadding(new javafx.geometry.Insets(16));
        // Right-to-left orientation matches the Arabic labels; the success alerts below set the
        // same orientation.
        content.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

        // Track checkboxes for selection
        java.util.List<javafx.scene.control.CheckBox> checkboxes = new java.util.ArrayList<>();
        
        for (AdministrativeTask task : suggestedTasks) {
            javafx.scene.layout.VBox itemBox = new javafx.scene.layout.VBox(6);
            itemBox.setStyle("-fx-background-color: -bg-card; -fx-padding: 10 14; "
                + "-fx-background-radius: 8; -fx-border-color: -border-default; "
                + "-fx-border-width: 1px; -fx-border-radius: 8;");

            // Tasks whose priority equals the urgent priority string get that word appended in
            // brackets to their checkbox text.
            javafx.scene.control.CheckBox cb = new javafx.scene.control.CheckBox(
                task.getTitle() + (task.getPriority() != null && task.getPriority().equals("عاجل") ? " (عاجل)" : "")
            );
            // Every suggestion starts checked, so accepting straight away adds all of them.
            cb.setSelected(true); // Default: all selected
            cb.setWrapText(true);
            cb.setMaxWidth(Double.MAX_VALUE);
            cb.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: -text-primary; "
                + "-fx-graphic-text-gap: 8px;");
            
            // Description label
            if (task.getDescription() != null && !task.getDescription().isEmpty()) {
                javafx.scene.control.Label desc = new javafx.scene.control.Label(task.getDescription());
                desc.setWrapText(true);
                desc.setMaxWidth(Double.MAX_VALUE);
                desc.setStyle("-fx-font-size: 11px; -fx-text-fill: -text-muted; -fx-padding: 0 22 0 0;");
                itemBox.getChildren().addAll(cb, desc);
            } else {
                itemBox.getChildren().add(cb);
            }
            
            // Checkboxes are added in the same order as suggestedTasks, so index i in one list
            // matches index i in the other when the selection is filtered.
            checkboxes.add(cb);
            content.getChildren().add(itemBox);
        }

        dialog.getDialogPane().setContent(content);
        // YES and NO are standard ButtonTypes whose buttons are looked up and relabelled; YES is
        // the only result that adds tasks.
        dialog.getDialogPane().getButtonTypes().addAll(
            javafx.scene.control.ButtonType.YES, 
            javafx.scene.control.ButtonType.NO);
        // Relabel buttons to Arabic
        dialog.getDialogPane().lookupButton(javafx.scene.control.ButtonType.YES)
            .setStyle("-fx-font-weight: bold;");
        ((javafx.scene.control.Button) dialog.getDialogPane().lookupButton(javafx.scene.control.ButtonType.YES))
            .setText("✓ إضافة المحدد");
        ((javafx.scene.control.Button) dialog.getDialogPane().lookupButton(javafx.scene.control.ButtonType.NO))
            .setText("تخطي");
        
        // The theme is applied so the -bg-card, -border-default and -text-* lookup colors used
        // above resolve.
        com.example.demo.utilities.ThemeManager.applyThemeToScene(dialog.getDialogPane().getScene());
        
        // Blocks until the user answers; closing the dialog yields an empty or non-YES result and
        // adds nothing.
        java.util.Optional<javafx.scene.control.ButtonType> result = dialog.showAndWait();
        
        if (result.isPresent() && result.get() == javafx.scene.control.ButtonType.YES) {
            // Filter selected tasks
            java.util.List<AdministrativeTask> selected = new java.util.ArrayList<>();
            // Keeps only checked tasks, so unticking everything and pressing YES adds nothing and
            // shows no alert.
            for (int i = 0; i < suggestedTasks.size(); i++) {
                if (checkboxes.get(i).isSelected()) {
                    selected.add(suggestedTasks.get(i));
                }
            }
            
            if (!selected.isEmpty()) {
                // A zero lawsuit id means the stage is not persisted yet, so tasks join the
                // stage's in-memory list to be saved with it later; otherwise saveTasks writes
                // them now.
                if (lawsuitId == 0) {
                    // Wizard mode: Stage is in-memory, tasks will be saved when lawsuit is persisted
                    stage.getAdministrativeTasks().addAll(selected);
                    javafx.scene.control.Alert successAlert = new javafx.scene.control.Alert(
                        javafx.scene.control.Alert.AlertType.INFORMATION);
                    successAlert.setTitle("تم");
                    successAlert.setHeaderText(null);
                    successAlert.setContentText("تمت إضافة " + selected.size() 
                        + " مهمة قياسية لدرجة التقاضي مؤقتاً (سيتم حفظها مع القضية).");
                    successAlert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
                    com.example.demo.utilities.ThemeManager.applyThemeToScene(successAlert.getDialogPane().getScene());
                    successAlert.showAndWait();
                } else {
                    // Normal mode: Save to DB immediately
                    int count = templateService.saveTasks(selected);
                    // The alert reports the count returned by saveTasks, which may differ from the
                    // number of tasks selected.
                    javafx.scene.control.Alert successAlert = new javafx.scene.control.Alert(
                        javafx.scene.control.Alert.AlertType.INFORMATION);
                    successAlert.setTitle("تم");
                    successAlert.setHeaderText(null);
                    successAlert.setContentText("تم إنشاء " + count + " مهمة بنجاح.");
                    successAlert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
                    com.example.demo.utilities.ThemeManager.applyThemeToScene(successAlert.getDialogPane().getScene());
                    successAlert.showAndWait();
                }
            }
        }
    }

    /**
     * Notifies the listener before closing; nothing is saved and no completion callback runs.
     */
    @FXML
    private void handleCancel() {
        // The save button's scene is used to find the window even though the save button may be
        // hidden; it stays part of the scene.
        if (listener != null) {
            listener.onCancelled();
        }
        if (saveButton != null && saveButton.getScene() != null) {
            saveButton.getScene().getWindow().hide();
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // POWER OF ATTORNEY METHODS
    // ═══════════════════════════════════════════════════════════════════════════
    
    /**
     * Setup the POA ComboBox with proper formatting.
     */
    private void setupPowerOfAttorneyCombo() {
        // Skipped when the FXML has no combo; the other power-of-attorney methods check for this
        // too.
        if (powerOfAttorneyComboBox == null) return;
        
        powerOfAttorneyComboBox.setPromptText("اختر التوكيل...");
        // The converter and both cell types use describePowerOfAttorney, so the closed combo and
        // its popup list show the same text.
        powerOfAttorneyComboBox.setConverter(new javafx.util.StringConverter<PowerOfAttorney>() {
            @Override
            public String toString(PowerOfAttorney poa) {
                return describePowerOfAttorney(poa);
            }
            @Override
            public PowerOfAttorney fromString(String string) {
                // Typed text is never turned back into a PowerOfAttorney; choices come only from
                // the item list.
                return null;
            }
        });
        // The button cell is the closed combo display; an empty cell shows no text, which lets the
        // prompt text appear.
        powerOfAttorneyComboBox.setButtonCell(new javafx.scene.control.ListCell<PowerOfAttorney>() {
            @Override
            protected void updateItem(PowerOfAttorney poa, boolean empty) {
                super.updateItem(poa, empty);
                if (empty) {
                    setText(null);
                } else {
                    setText(describePowerOfAttorney(poa));
                }
                setGraphic(null);
            }
        });
        // Each popup row uses the same description; the graphic is cleared so recycled cells show
        // no leftover content.
        powerOfAttorneyComboBox.setCellFactory(listView -> new javafx.scene.control.ListCell<PowerOfAttorney>() {
            @Override
            protected void updateItem(PowerOfAttorney poa, boolean empty) {
                super.updateItem(poa, empty);
                if (empty) {
                    setText(null);
                } else {
                    setText(describePowerOfAttorney(poa));
                }
                setGraphic(null);
            }
        });
    }

    /**
     * Builds a display label from number, type and lawyer name, leaving out empty parts. Number
     * 12, type General and no lawyer give the prefix, 12 and (General).
     */
    final String describePowerOfAttorney(PowerOfAttorney poa) {
        // A null entry, or one whose id is 0 such as the placeholder, gets a fixed label; the
        // placeholder's own number text is never shown.
        if (poa == null || poa.getId() == 0) {
            return "بدون توكيل مرتبط";
        }

        // Null fields become empty strings, so a missing number still yields the prefix followed
        // by nothing.
        String poaNumber = poa.getPoaNumber() != null ? poa.getPoaNumber() : "";
        String poaType = poa.getPoaType() != null ? poa.getPoaType() : "";
        String lawyerName = poa.getLawyerName() != null ? poa.getLawyerName() : "";

        StringBuilder label = new StringBuilder();
        label.append("توكيل رقم ").append(poaNumber);
        if (!poaType.isEmpty()) {
            label.append(" (").append(poaType).append(")");
        }
        if (!lawyerName.isEmpty()) {
            label.append(" - ").append(lawyerName);
        }
        return label.toString();
    }
    
    /**
     * Load Power of Attorneys related to the client.
     */
    private void loadPowerOfAttorneys() {
        // Needs both the combo and a positive client id; otherwise the current items are left as
        // they are.
        if (powerOfAttorneyComboBox == null || clientId <= 0) return;
        
        try {
            java.util.List<PowerOfAttorney> poas = litigationDao.getPowerOfAttorneysByClientId(clientId);
            // Items are cleared only after the query succeeds, so a SQLException leaves the
            // previous list in place.
            powerOfAttorneyComboBox.getItems().clear();
            
            // The placeholder always comes first; handleSave treats an entry whose id is not above
            // zero as a request to clear the link.
            PowerOfAttorney noPoa = new PowerOfAttorney();
            noPoa.setPoaId(0);
            noPoa.setPoaNumber("بدون توكيل");
            powerOfAttorneyComboBox.getItems().add(noPoa);

            if (poas != null) {
                powerOfAttorneyComboBox.getItems().addAll(poas);
            }
            // The placeholder is selected first so the combo never keeps a stale value from an
            // earlier load.
            powerOfAttorneyComboBox.setValue(noPoa);
            
            // In edit mode the stage's saved power of attorney, kept in powerOfAttorneyId, is
            // pre-selected by id. If no item matches, the placeholder stays selected.
            if (editMode && editingStage != null && editingStage.getPowerOfAttorneyId() != null) {
                int selectedId = editingStage.getPowerOfAttorneyId();
                for (PowerOfAttorney poa : powerOfAttorneyComboBox.getItems()) {
                    if (poa.getId() == selectedId) {
                        powerOfAttorneyComboBox.setValue(poa);
                        break;
                    }
                }
            }
        } catch (SQLException e) {
            LOGGER.error("Failed to load Power of Attorneys for client ID: {}", clientId, e);
        }
    }
    
    /**
     * Handle adding a new Power of Attorney for the client.
     */
    @FXML
    private void handleAddNewPoa() {
        // A new power of attorney needs an owning client; without one the form is never opened.
        if (clientId <= 0) {
            showError("خطأ", "يجب تحديد الموكل أولاً أو تعيين معرف موكل صحيح لإضافة توكيل.");
            return;
        }
        
        try {
            // Load add-poa-form.fxml dynamically
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(getClass().getResource("/com/example/demo/add-poa-form.fxml"));
            // An IOException from loading the FXML is caught below and shown as an error; no
            // window opens.
            javafx.scene.Parent root = loader.load();
            AddPowerOfAttorneyFormController poaController = loader.getController();
            
            javafx.stage.Stage poaStage = new javafx.stage.Stage();
            poaStage.setTitle("إضافة توكيل جديد");
            poaStage.setScene(new javafx.scene.Scene(root));
            poaStage.setResizable(false);
            // addPoaButton must be injected here, since it gives the owner window.
            poaStage.initOwner(addPoaButton.getScene().getWindow());
            // The application-modal window blocks this dialog, so showAndWait below returns only
            // after the form closes.
            poaStage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            
            // The form hands back the entered object through this listener; saving, reloading and
            // selection all happen here, not in the form controller.
            poaController.setListener(new AddPowerOfAttorneyFormController.PowerOfAttorneyListener() {
                @Override
                public void save(PowerOfAttorney poa) {
                    // The client id is stamped on before the insert, so the new record belongs to
                    // the same client whose list is reloaded.
                    poa.setClientId(clientId);
                    try {
                        litigationDao.addPowerOfAttorney(poa);
                        // Attachments are saved after the record insert, so they can refer to the
                        // saved power of attorney.
                        poaController.saveAttachments(poa);
                        // Reload ComboBox
                        loadPowerOfAttorneys();
                        // Select the newly saved POA
                        for (PowerOfAttorney existing : powerOfAttorneyComboBox.getItems()) {
                            if (existing.getId() == poa.getId()) {
                                powerOfAttorneyComboBox.setValue(existing);
                                break;
                            }
                        }
                        LOGGER.info("Successfully saved and selected new POA: {}", poa.getPoaNumber());
                    } catch (SQLException e) {
                        LOGGER.error("Failed to save new POA", e);
                        showError("خطأ", "فشل في حفظ التوكيل في قاعدة البيانات: " + e.getMessage());
                    }
                    // The form closes after a save attempt whether it succeeded or failed; a
                    // failure is only reported by the error alert.
                    poaStage.close();
                }
                
                @Override
                public void cancel() {
                    poaStage.close();
                }
            });
            
            // Blocks until the form closes through save or cancel.
            poaStage.showAndWait();
        } catch (java.io.IOException e) {
            LOGGER.error("Failed to load add-poa-form.fxml", e);
            showError("خطأ في النظام", "لا يمكن فتح نموذج التوكيل: " + e.getMessage());
        }
    }
    
    /**
     * Helper to display alerts.
     */
    private void showError(String title, String message) {
        // Every error in this controller goes through this modal alert, which blocks until
        // dismissed; callers return right after it.
        javafx.scene.control.Alert alert = new javafx.scene.control.Alert(
            javafx.scene.control.Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Implemented by the opener. onStageSaved receives either the edited object or a new stage,
     * whose id is set only when it was inserted into the database.
     */
    public interface StageDialogListener {
        void onStageSaved(LegalCase stage);
        void onCancelled();
    }
}
