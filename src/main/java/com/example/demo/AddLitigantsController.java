/*
 * Drives the lawsuit-creation step where the user reviews the current client, sets the client's
 * role for the primary, appeal and cassation stages, and adds opposing litigants and at most one
 * opposing counsel. On start it reads the client id from StepTracker and the in-progress
 * LawsuitBuilder from SessionManager. It then renders cards from the litigants list, the
 * litigantRoles map and the opposingCounsel field, and every add, delete or restore refreshes them
 * through updateView. New litigants pass a conflict-of-interest check and are saved immediately;
 * Continue re-checks the whole list, saves again on a single background thread, writes client
 * roles and litigants into the session and AppState, and opens the basic-info page. Skip writes
 * only the client roles, and the submitting flag keeps these background steps from overlapping.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.jurisdiction.JurisdictionResolver;
import com.example.demo.model.Client;
import com.example.demo.model.ClientRole;
import com.example.demo.model.Lawsuit;
import com.example.demo.model.Litigant;
import com.example.demo.model.LitigantRoles;
import com.example.demo.model.LitigationStage;
import com.example.demo.model.OpposingCounsel;
import com.example.demo.service.ConflictChecker;
import com.example.demo.utilities.AppState;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.FileManager;
import com.example.demo.utilities.LawsuitBuilder;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.StepTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLitigantsController {

    private static final Logger logger = LoggerFactory.getLogger(AddLitigantsController.class);
    /**
     * Static, so every instance of this controller shares one worker thread; save and skip tasks
     * therefore run strictly one after another in submission order.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set with compareAndSet before a background task is queued and reset only in that task's
     * success or failure handler, or when validation stops early. A second click on Continue or
     * Skip while a task is pending is therefore ignored.
     */
    private final AtomicBoolean submitting = new AtomicBoolean(false);

    // ===== Client Information Display =====
    @FXML
    private Label clientAvatarIcon;
    @FXML
    private Label clientNameDisplay;
    @FXML
    private Label clientTypeDisplay;
    @FXML
    private Label clientPhoneDisplay;
    @FXML
    private Label clientIdDisplay;
    @FXML
    private Label clientIdIconDisplay;
    @FXML
    private Label clientIdTypeDisplay;
    @FXML
    private Label clientEmailDisplay;
    @FXML
    private Label clientAddressDisplay;
    @FXML
    private HBox clientEmailRow;
    @FXML
    private HBox clientAddressRow;

    // ===== Client Role Information Labels =====
    @FXML
    private Label clientNameLabel;
    @FXML
    private Label clientTypeLabel;
    @FXML
    private Label clientPhoneLabel;
    @FXML
    private Label clientAddressLabel;

    // ===== Client Role Information =====
    @FXML
    private javafx.scene.control.TextField clientRoleField;
    @FXML
    private Button clientRoleMenuButton;
    @FXML
    private javafx.scene.control.TextField clientAppealRoleField;
    @FXML
    private Button clientAppealRoleMenuButton;
    @FXML
    private javafx.scene.control.TextField clientCassationRoleField;
    @FXML
    private Button clientCassationRoleMenuButton;
    @FXML
    private VBox clientCassationRoleContainer;

    // ===== Navigation Buttons =====
    @FXML
    private Button backButton;
    @FXML
    private Button continueButton;
    @FXML
    private Button skipButton;

    // ===== View Layout Containers =====
    @FXML
    private VBox emptyLitigantState;
    @FXML
    private VBox litigantContentArea;
    @FXML
    private StackPane formOverlayContainer;
    @FXML
    private VBox formContentContainer;

    /**
     * Replaced every time a form is opened, because each opening loads a new FXML tree with its
     * own controller; only the most recently opened form's controller is held.
     */
    private LitigantFormController litigantFormController;
    private CounselFormController counselFormController;

    // ===== Litigant Cards Display =====
    @FXML
    private VBox litigantCardsContainer;
    @FXML
    private Label litigantCountFooter;
    @FXML
    private Label counselCountFooter;

    @FXML
    private final DataAccess legalDAO = new DatabaseFacade();
    private final FileManager attachmentManager = new FileManager();

    // Core data collections
    private final ObservableList<Litigant> litigants = FXCollections.observableArrayList();
    /**
     * Keyed by the Litigant object itself and filled only by addLitigant. Litigants restored from
     * the session have no entry here, so their card roles come from resolveRole instead. Entries
     * are removed together with the list element in removeLitigant.
     */
    private final java.util.Map<Litigant, LitigantRoles> litigantRoles = new java.util.HashMap<>(); // Store role split
                                                                                                   // data per
                                                                                                   // litigant
    private OpposingCounsel opposingCounsel;
    private List<File> attachments = new ArrayList<>();

    // Lawsuit wiring (optional)
    private Integer lawsuitId = null;
    private Client client = null; // resolved Client record (may be null if not found)

    @FXML
    private Button addOpposingCounselButton;

    /**
     * True exactly while opposingCounsel is set; the add-counsel button is bound to its negation,
     * so only one counsel can be added until the current one is deleted.
     */
    private final javafx.beans.property.BooleanProperty hasOpposingCounsel = new javafx.beans.property.SimpleBooleanProperty(
            false);

    /**
     * Initialize the controller after FXML loading
     */
    @FXML
    public void initialize() {
        logger.info("Initializing AddLitigantsController");

        // Deferred to a later pulse because FXML calls initialize before the root is attached to a
        // Scene, and the stylesheet steps need that scene. getScene() is still checked for null
        // below. Any exception is logged and the rest of the setup is skipped.
        Platform.runLater(() -> {
            try {
                // 1. Apply Global Stylesheet
                Scene scene = backButton.getScene();
                // Without a scene the stylesheet steps are skipped, but data loading and the UI
                // setup below still run.
                if (scene != null) {
                    scene.getStylesheets().add(org.kordamp.bootstrapfx.BootstrapFX.bootstrapFXStylesheet());

                    // Load local CSS via Scene
                    try {
                        String sceneCssPath = getClass().getResource("/com/example/demo/css/add-client.css")
                                .toExternalForm();
                        // The contains check keeps repeated initialization on the same Scene from
                        // stacking duplicate entries for this stylesheet.
                        if (!scene.getStylesheets().contains(sceneCssPath)) {
                            scene.getStylesheets().add(sceneCssPath);
                        }
                    } catch (Exception e) {
                        logger.error("Failed to load add-client.css at Scene level", e);
                    }

                    // Core Layout Classes
                    if (scene.getRoot() != null) {
                        scene.getRoot().getStyleClass().add("main-border-pane");
                    }
                }

                // Load session data first to populate client
                loadSessionData();

                // Initialize UI state
                hideFormOverlay();
                configureCardsContainer();

                // Initialize Role Menu Fields with Standardized Lists
                initRoleFields();
                // Hiding the cassation container leaves the field's text in place, so buildRoles
                // still reads a cassation role even when the container is hidden.
                updateCassationVisibility();

                // Update labels safely
                updateClientLabels();

                // Bind ActionBar button visibility
                addOpposingCounselButton.visibleProperty().bind(hasOpposingCounsel.not());
                // Binding managed as well as visible makes the hidden button give up its layout
                // space too. Because these are bindings, later code must change
                // hasOpposingCounsel; setting a bound button property directly would throw.
                addOpposingCounselButton.managedProperty().bind(hasOpposingCounsel.not());

                // Refresh view (respecting session data)
                updateView();

                logger.info("AddLitigantsController initialized successfully");

            } catch (Exception e) {
                logger.error("Error during initialization", e);
            }
        });
    }

    // ===== Dialog Handlers =====

    /**
     * Opens an embedded form to add a new litigant
     */
    @FXML
    private void showAddLitigantForm() {
        try {
            // Loads a fresh form on every click; the previous form's nodes are discarded when
            // showForm clears the content container.
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/add-litigant-form.fxml"));
            VBox root = loader.load();
            litigantFormController = loader.getController();

            // Set up form listener
            litigantFormController.setListener(new LitigantFormController.FormListener() {
                @Override
                public void onSave(Litigant litigant, String defaultRole, List<File> filesToUpload) {
                    // The overlay closes after addLitigant returns, whatever it decided: added,
                    // refused by the conflict check, declined by the user or failed to save. Any
                    // outcome is reported only through addLitigant's own dialogs.
                    addLitigant(litigant, defaultRole, filesToUpload);
                    closeFormOverlay();
                }

                @Override
                public void onCancel() {
                    closeFormOverlay();
                }
            });

            showForm(root);

        } catch (IOException e) {
            logger.error("Error loading litigant form", e);
            showMessage("خطأ", "حدث خطأ في تحميل نموذج الخصم");
        }
    }

    /**
     * Opens an embedded form to add opposing counsel
     */
    @FXML
    private void showAddCounselForm() {
        try {
            // The relative name resolves against this class's package, com/example/demo, which is
            // the same folder the litigant form above names with an absolute path.
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("add-counsel-form.fxml"));
            VBox root = loader.load();
            counselFormController = loader.getController();

            // Set up form listener
            counselFormController.setListener(new CounselFormController.CounselFormListener() {
                @Override
                public void onSave(OpposingCounsel counsel) {
                    // A newly saved counsel replaces any existing one, since the controller holds
                    // a single counsel.
                    setOpposingCounsel(counsel);
                    closeFormOverlay();
                }

                @Override
                public void onCancel() {
                    closeFormOverlay();
                }
            });

            showForm(root);

        } catch (IOException e) {
            logger.error("Error loading counsel form", e);
            showMessage("خطأ", "حدث خطأ في تحميل نموذج المحامي");
        }
    }

    // ===== CRUD Operations =====

    /**
     * Add a litigant after a conflict check, persist it and store its roles.
     */
    private void addLitigant(Litigant litigant, String defaultRole, List<File> filesToUpload) {
        try {
            // 1. Run Conflict of Interest Audit
            if (!checkConflict(litigant, null)) {
                return; // Blocked or declined due to conflict
            }

            // 2. Persist data
            persistLitigant(litigant, filesToUpload);

            // 3. Update Local UI Lists
            litigants.add(litigant);

            // Store role split data for this litigant (parse from defaultRole if in split
            // format)
            if (defaultRole != null && !defaultRole.trim().isEmpty()) {
                // Each stage defaults to the not-specified label. A blank or null defaultRole
                // skips this block entirely and leaves no map entry, so the card later falls back
                // to resolveRole.
                String primaryRole = "غير محدد";
                String appealRole = "غير محدد";
                String cassationRole = "غير محدد";
                // The form may send one role or a pipe-joined triple primary|appeal|cassation.
                // split takes a regex, hence the escaped pipe, and it drops trailing empty pieces.
                // "A|B" gives primary A, appeal B and the default cassation; "A||" yields only
                // [A]; "A||C" gives an empty appeal string and cassation C.
                if (defaultRole.contains("|")) {
                    String[] parts = defaultRole.split("\\|");
                    if (parts.length > 0)
                        primaryRole = parts[0];
                    if (parts.length > 1)
                        appealRole = parts[1];
                    if (parts.length > 2)
                        cassationRole = parts[2];
                } else {
                    primaryRole = defaultRole;
                }
                LitigantRoles roles = new LitigantRoles(primaryRole, appealRole, cassationRole);
                litigantRoles.put(litigant, roles);
            }

            // 4. Refresh UI
            updateView();

        } catch (Exception e) {
            // Reached when persistLitigant rethrows a save failure. That happens before
            // litigants.add, so a litigant that failed to save never appears in the list or the
            // roles map.
            logger.error("Error saving litigant", e);
            showMessage("خطأ", "حدث خطأ أثناء حفظ بيانات الخصم");
        }
    }

    /**
     * Called only from the counsel form's save callback. Setting the property hides the
     * add-counsel button through its binding before the view is rebuilt.
     */
    private void setOpposingCounsel(OpposingCounsel counsel) {
        this.opposingCounsel = counsel;
        this.hasOpposingCounsel.set(true);
        updateView();
    }

    // ===== View Update Logic =====

    private void updateView() {
        // All view work is queued on the FX thread, so this may be called from any thread, and
        // several quick calls each queue their own full rebuild. An IOException from loading a
        // card is logged and rethrown unchecked inside the queued runnable, so the counters and
        // state toggle below are not reached for that run.
        Platform.runLater(() -> {
            populateClientInfo();
            try {
                rebuildCards();
            } catch (IOException e) {
                logger.error("Error updating cards view", e);
                throw new RuntimeException(e);
            }

            // Update counters
            litigantCountFooter.setText(String.valueOf(litigants.size()));
            // The counsel counter is only ever 0 or 1 because a single counsel is held.
            counselCountFooter.setText(opposingCounsel != null ? "1" : "0");

            // Toggle States
            boolean hasData = !litigants.isEmpty() || opposingCounsel != null;
            // The content area is shown when there is at least one litigant or a counsel; removing
            // the last of both returns to the empty-state panel.
            if (hasData) {
                showContentState();
            } else {
                showEmptyState();
            }
        });
    }

    /**
     * Rebuild all cards ensuring consistent width via layout binding
     */
    private void rebuildCards() throws IOException {
        // Every card is discarded and rebuilt from the current list, so card indices always match
        // positions in litigants at the moment of the rebuild.
        litigantCardsContainer.getChildren().clear();

        // Rebuild Litigant Cards
        for (int i = 0; i < litigants.size(); i++) {
            Litigant litigant = litigants.get(i);
            // Each card loads its own FXML and controller. A load failure propagates out and stops
            // the rebuild, leaving only the cards added so far.
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("litigant-card.fxml"));
            Parent cardNode = loader.load();
            LitigantCardController controller = loader.getController();

            // Only the primary role is shown on the card
            String primaryRole = "غير محدد";
            String appealRole = "غير محدد";
            String cassationRole = "غير محدد";
            // Roles set in this session through addLitigant take priority; restored litigants have
            // no map entry and go to resolveRole.
            LitigantRoles roles = litigantRoles.get(litigant);
            if (roles != null) {
                primaryRole = roles.getPrimaryRole();
                appealRole = roles.getAppealRole();
                cassationRole = roles.getCassationRole();
            } else {
                // Fallback to resolveRole if not in map
                String resolvedRole = resolveRole(litigant);
                // Uses the same parsing as addLitigant: a pipe-joined triple is split by position,
                // any other non-null string becomes the primary role, and null keeps all three
                // defaults. The appeal and cassation values are parsed, but only the primary role
                // reaches the card.
                if (resolvedRole != null && resolvedRole.contains("|")) {
                    String[] parts = resolvedRole.split("\\|");
                    if (parts.length > 0)
                        primaryRole = parts[0];
                    if (parts.length > 1)
                        appealRole = parts[1];
                    if (parts.length > 2)
                        cassationRole = parts[2];
                } else if (resolvedRole != null) {
                    primaryRole = resolvedRole;
                }
            }

            controller.bindWithRole(litigant, i, primaryRole);

            controller.setListener(new LitigantCardController.CardListener() {
                @Override
                public void onEdit(Litigant litigant, int index) {
                    // Editing is not supported here
                }

                @Override
                public void onDelete(Litigant litigant, int index) {
                    // The index captured here is the card's position at rebuild time.
                    // removeLitigant bounds-checks it and triggers a rebuild that renumbers the
                    // remaining cards. A null or blank name appears as an empty string in the
                    // confirmation text.
                    confirmDelete("خصم", valueOrDefault(litigant.getName(), ""), () -> removeLitigant(index));
                }
            });

            // Only Region roots have a preferred width to bind; other root types are added at
            // their natural size.
            if (cardNode instanceof Region) {
                bindCardWidth((Region) cardNode);
            }
            litigantCardsContainer.getChildren().add(cardNode);
        }

        // Rebuild Opposing Counsel Card (single card)
        if (opposingCounsel != null) {
            // A failure loading the counsel card is caught here, so the litigant cards already
            // built stay on screen.
            try {
                FXMLLoader loader = new FXMLLoader(
                        getClass().getResource("counsel-card.fxml"));
                Parent cardNode = loader.load();
                CounselCardController controller = loader.getController();
                // The index is always 0 because only one counsel card exists.
                controller.bindCounsel(opposingCounsel, 0);
                controller.setListener(new CounselCardController.CounselListener() {
                    @Override
                    public void onEdit(OpposingCounsel counsel, int index) {
                        logger.info("Edit action triggered for counsel: " + counsel.getName());
                    }

                    @Override
                    public void onDelete(OpposingCounsel counsel, int index) {
                        // Confirming clears both the counsel and the flag, which shows the
                        // add-counsel button again, then rebuilds the view.
                        confirmDelete("محامي الخصم", counsel.getName(), () -> {
                            opposingCounsel = null;
                            hasOpposingCounsel.set(false);
                            updateView();
                        });
                    }
                });
                if (cardNode instanceof Region) {
                    bindCardWidth((Region) cardNode);
                }
                litigantCardsContainer.getChildren().add(cardNode);
            } catch (IOException e) {
                logger.error("فشل في تحميل بطاقة محامي الخصم counsel-card.fxml", e);
            }
        }
    }

    /**
     * Shows the given form inside the overlay
     */
    private void showForm(VBox formContent) {
        // Any previous form is removed first, so the overlay holds one form at a time.
        if (formContentContainer != null) {
            formContentContainer.getChildren().clear();
            formContentContainer.getChildren().add(formContent);
        }

        // Setup click-outside-to-close
        if (formOverlayContainer != null) {
            formOverlayContainer.setOnMouseClicked(event -> {
                // A click inside the form has a descendant node as its target, so only a click on
                // the bare overlay backdrop closes it.
                if (event.getTarget() == formOverlayContainer) {
                    closeFormOverlay();
                }
            });
        }

        showFormOverlay();
    }

    /**
     * Hides the embedded form overlay using FXML visibility
     */
    private void hideFormOverlay() {
        // Hides at once, without the fade used by closeFormOverlay, and leaves the form content in
        // place. It also forces the empty state, which updateView later switches if data exists.
        if (formOverlayContainer != null) {
            formOverlayContainer.setVisible(false);
            formOverlayContainer.setManaged(false);
        }
        showEmptyState();
    }

    /**
     * Loads the current client and restores litigants and counsel from the session
     */
    private void loadSessionData() {
        // Prefer session context client id if available
        Integer clientId = StepTracker.getCurrentClient();
        // Without a current client id, client stays null, the client labels keep their FXML text,
        // and Continue or Skip later refuse to proceed.
        if (clientId != null) {
            try {
                client = legalDAO.getClientById(clientId);
                if (client != null) {
                    logger.info("Loaded client data: {}", client.getName());
                    // lawsuitId is only ever null in this class. resolveRole therefore never
                    // reaches its database step, and storeSessionData builds a Lawsuit without an
                    // id.
                    lawsuitId = null;
                    // populateClientInfo queues its label updates on the FX thread, so the labels
                    // change after the current setup pass finishes.
                    populateClientInfo(); // Update UI with client data
                } else {
                    logger.warn("Client with ID {} not found in database", clientId);
                }
            } catch (Exception e) {
                logger.error("Error loading client data for ID: {}", clientId, e);
            }
        } else {
            logger.warn("No current client ID found in StepStatusManager");
        }

        // Restore litigants and opposing counsel from session if available
        try {
            SessionManager sm = SessionManager.getInstance();
            // Failures while reading the session are logged as warnings and do not stop
            // initialization; the client loaded above is kept.
            if (sm.hasActiveBuilder()) {
                LawsuitBuilder builder = sm.getBuilder();
                if (builder != null) {
                    java.util.List<Litigant> sessionLitigants = builder.getLitigants();
                    if (sessionLitigants != null && !sessionLitigants.isEmpty()) {
                        // setAll replaces the list instead of appending, so calling this again
                        // does not duplicate litigants. Their roles are not copied into
                        // litigantRoles.
                        litigants.setAll(sessionLitigants);
                        logger.info("Restored {} litigants from session", litigants.size());
                    }

                    // Restore opposing counsel from session
                    OpposingCounsel sessionCounsel = builder.getOpposingCounsel();
                    // Because the flag is set here, the add-counsel button starts hidden once its
                    // binding is created later in initialize.
                    if (sessionCounsel != null) {
                        this.opposingCounsel = sessionCounsel;
                        hasOpposingCounsel.set(true);
                        logger.info("Restored opposing counsel from session: {}", sessionCounsel.getName());
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("Could not restore litigants/counsel from session: {}", e.getMessage());
        }
    }

    /**
     * Show empty state view
     */
    private void showEmptyState() {
        // Both containers must be injected. If either is missing, neither is changed, so this
        // method never leaves the two panels both visible.
        if (emptyLitigantState != null && litigantContentArea != null) {
            emptyLitigantState.setVisible(true);
            emptyLitigantState.setManaged(true);
            litigantContentArea.setVisible(false);
            litigantContentArea.setManaged(false);
        }
    }

    /**
     * Show content state view
     */
    private void showContentState() {
        if (emptyLitigantState != null && litigantContentArea != null) {
            emptyLitigantState.setVisible(false);
            emptyLitigantState.setManaged(false);
            litigantContentArea.setVisible(true);
            litigantContentArea.setManaged(true);
        }
    }

    /**
     * Shows the embedded form overlay with FADE animation
     */
    private void showFormOverlay() {
        if (formOverlayContainer != null) {
            formOverlayContainer.setVisible(true);
            formOverlayContainer.setManaged(true);
            // A computed preferred size and an unbounded maximum let the parent layout stretch the
            // overlay, so its backdrop can receive the outside clicks that showForm listens for.
            formOverlayContainer.setPrefWidth(Region.USE_COMPUTED_SIZE);
            formOverlayContainer.setPrefHeight(Region.USE_COMPUTED_SIZE);
            formOverlayContainer.setMaxWidth(Double.MAX_VALUE);
            formOverlayContainer.setMaxHeight(Double.MAX_VALUE);

            // Fade In Animation (300ms)
            formOverlayContainer.setOpacity(0);
            // Opacity was set to zero first, so the overlay does not flash at full opacity before
            // the 300 ms fade from 0 to 1 starts.
            javafx.animation.Timeline timeline = new javafx.animation.Timeline(
                    new javafx.animation.KeyFrame(javafx.util.Duration.ZERO,
                            new javafx.animation.KeyValue(formOverlayContainer.opacityProperty(), 0)),
                    new javafx.animation.KeyFrame(javafx.util.Duration.millis(300),
                            new javafx.animation.KeyValue(formOverlayContainer.opacityProperty(), 1)));
            timeline.play();
        }
    }

    /**
     * Closes the embedded form overlay with FADE animation
     */
    private void closeFormOverlay() {
        // Does nothing when the overlay was not injected. The fade always starts from 1, even if a
        // fade-in is still running.
        if (formOverlayContainer != null) {
            // Fade Out Animation
            javafx.animation.Timeline timeline = new javafx.animation.Timeline(
                    new javafx.animation.KeyFrame(javafx.util.Duration.ZERO,
                            new javafx.animation.KeyValue(formOverlayContainer.opacityProperty(), 1)),
                    new javafx.animation.KeyFrame(javafx.util.Duration.millis(200),
                            new javafx.animation.KeyValue(formOverlayContainer.opacityProperty(), 0)));

            // Hiding and clearing wait until the 200 ms fade ends, so the form stays visible while
            // it fades. Clearing removes the form nodes, so the next showForm starts empty.
            timeline.setOnFinished(e -> {
                formOverlayContainer.setVisible(false);
                formOverlayContainer.setManaged(false);
                if (formContentContainer != null) {
                    formContentContainer.getChildren().clear();
                }
            });
            timeline.play();
        }
    }

    /**
     * Returns string or fallback value
     */
    private String valueOrDefault(String value, String fallback) {
        // A whitespace-only value counts as missing: "  " returns the fallback, while " A " is
        // returned untrimmed.
        return (value == null || value.trim().isEmpty()) ? fallback : value;
    }

    private void configureCardsContainer() {
        if (litigantCardsContainer != null) {
            litigantCardsContainer.setAlignment(Pos.TOP_CENTER);
            litigantCardsContainer.setSpacing(15);
            // fillWidth lets each card grow to the container width; together with bindCardWidth
            // this keeps all cards the same width.
            litigantCardsContainer.setFillWidth(true);
        }
    }

    private void bindCardWidth(Region cardNode) {
        // A zero minimum lets the card shrink below its content's natural width when the container
        // narrows, instead of forcing overflow.
        cardNode.setMinWidth(0);
        cardNode.setMaxWidth(Double.MAX_VALUE);
        // Bind to container width minus padding
        cardNode.prefWidthProperty().bind(
                Bindings.createDoubleBinding(
                        () -> {
                            Insets pad = litigantCardsContainer.getPadding();
                            double horizontalPadding = pad != null ? (pad.getLeft() + pad.getRight()) : 0;
                            // The binding listens to both width and padding, so it recomputes on
                            // either change. Example: width 800 with 20 left and 20 right padding
                            // gives 760. Width 30 with the same padding would give -10, which is
                            // clamped to 0.
                            return Math.max(0, litigantCardsContainer.getWidth() - horizontalPadding);
                        },
                        litigantCardsContainer.widthProperty(),
                        litigantCardsContainer.paddingProperty()));
    }

    /**
     * Populate client information in the form
     */
    private void populateClientInfo() {
        // Without a loaded client nothing is written, and the labels keep their FXML text.
        if (client == null)
            return;

        // Label writes are deferred to the FX thread; client is read when the runnable runs, not
        // when it is queued.
        Platform.runLater(() -> {
            // Populate Phone, Name, Type
            if (clientNameDisplay != null)
                clientNameDisplay.setText(client.getName() != null ? client.getName() : "غير محدد");
            if (clientTypeDisplay != null)
                clientTypeDisplay.setText(client.getClientType() != null ? client.getClientType() : "غير محدد");
            if (clientPhoneDisplay != null)
                clientPhoneDisplay.setText(client.getPhone() != null ? client.getPhone() : "-");

            // Email and Address
            if (clientEmailDisplay != null && clientEmailRow != null) {
                String email = client.getEmail();
                if (email != null && !email.trim().isEmpty()) {
                    clientEmailDisplay.setText(email);
                    clientEmailRow.setVisible(true);
                    clientEmailRow.setManaged(true);
                } else {
                    clientEmailRow.setVisible(false);
                    clientEmailRow.setManaged(false);
                }
            }
            if (clientAddressDisplay != null && clientAddressRow != null) {
                String address = client.getAddress();
                if (address != null && !address.trim().isEmpty()) {
                    clientAddressDisplay.setText(address);
                    clientAddressRow.setVisible(true);
                    clientAddressRow.setManaged(true);
                } else {
                    clientAddressRow.setVisible(false);
                    clientAddressRow.setManaged(false);
                }
            }

            // Dynamic ID Logic
            String idValue = "-";
            String idTypeLabel = "";
            String iconText = "";
            String typeText = "";

            // The type string is compared exactly. The one matching value selects the national ID
            // and the person icon. Every other type, null included, selects the commercial
            // register and the building icon, with "-" when that value is missing.
            if ("فرد".equals(client.getClientType())) {
                idValue = client.getNationalId() != null ? client.getNationalId() : "-";
                idTypeLabel = "الهوية الوطنية";
                iconText = "🆔"; // Identity Card Emoji
                typeText = "👤";
                if (clientIdIconDisplay != null)
                    clientIdIconDisplay.setText(iconText);
                if (clientAvatarIcon != null)
                    clientAvatarIcon.setText(typeText);
            } else {
                idValue = client.getCommercialRegister() != null ? client.getCommercialRegister() : "-";
                idTypeLabel = "السجل التجاري";
                iconText = "🏢"; // Building Emoji
                typeText = "🏢";
                if (clientIdIconDisplay != null)
                    clientIdIconDisplay.setText(iconText);
                if (clientAvatarIcon != null)
                    clientAvatarIcon.setText(typeText);
            }

            if (clientIdDisplay != null)
                clientIdDisplay.setText(idValue);
            if (clientIdTypeDisplay != null)
                clientIdTypeDisplay.setText(idTypeLabel);
        });
    }

    private void removeLitigant(int index) {
        // Out-of-range indices are ignored, which covers a card whose index no longer exists in
        // the list.
        if (index < 0 || index >= litigants.size())
            return;
        Litigant removed = litigants.get(index);
        litigants.remove(index);
        // Removing the map entry with the element taken from the list keeps the roles map in step
        // with litigants.
        litigantRoles.remove(removed);
        updateView();
    }

    private void confirmDelete(String targetLabel, String name, Runnable onConfirm) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تأكيد الحذف");
        alert.setHeaderText("حذف " + targetLabel);
        alert.setContentText("هل تريد حذف " + targetLabel + ": " + name + "؟");
        ButtonType deleteBtn = new ButtonType("حذف", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelBtn = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(deleteBtn, cancelBtn);
        // showAndWait blocks until the dialog closes. Closing it with Cancel or the window control
        // yields a non-delete result or an empty Optional, so onConfirm does not run.
        alert.showAndWait().ifPresent(btn -> {
            if (btn == deleteBtn) {
                onConfirm.run();
            }
        });
    }

    /**
     * Show success dialog
     */
    private void showSuccessDialog(String title, String message, Runnable onSuccess) {
        // Queued on the FX thread, so it may be called from a worker. The dialog is non-modal and
        // owned by this window, closes itself after about 2.5 seconds and only then runs
        // onSuccess. If building the dialog throws, onSuccess runs at once, so the caller's next
        // step still happens.
        Platform.runLater(() -> {
            try {
                Stage ownerStage = (Stage) backButton.getScene().getWindow();

                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(title);
                alert.setHeaderText(title);
                alert.setContentText(message);
                alert.setResizable(false);
                alert.getDialogPane().setPrefWidth(450);
                alert.getDialogPane().setPrefHeight(280);

                // Initialize with owner but don't block
                alert.initOwner(ownerStage);
                // Modality.NONE matches the show() call below, which returns immediately instead
                // of waiting for a button.
                alert.initModality(Modality.NONE); // Non-modal for auto-dismiss

                // Get dialog pane for styling
                javafx.scene.control.DialogPane dialogPane = alert.getDialogPane();

                if (dialogPane != null) {
                    // Add success styling
                    dialogPane.setStyle(
                            "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif; " +
                                    "-fx-font-size: 14px; " +
                                    "-fx-background-color: #f8fff9; " +
                                    "-fx-border-color: #28a745; " +
                                    "-fx-border-width: 2px; " +
                                    "-fx-border-radius: 12px; " +
                                    "-fx-background-radius: 12px; " +
                                    "-fx-effect: dropshadow(gaussian, rgba(40, 167, 69, 0.3), 10, 0, 0, 0);");

                    // Style the header
                    if (dialogPane.getHeader() != null) {
                        dialogPane.getHeader().setStyle(
                                "-fx-font-weight: bold; " +
                                        "-fx-font-size: 18px; " +
                                        "-fx-text-fill: #28a745; " +
                                        "-fx-padding: 15px;");
                    }

                    // Add success icon
                    Label iconLabel = new Label("✅");
                    iconLabel.setStyle(
                            "-fx-font-size: 48px; " +
                                    "-fx-text-fill: #28a745; " +
                                    "-fx-effect: dropshadow(gaussian, rgba(40, 167, 69, 0.5), 5, 0, 0, 0);");
                    alert.setGraphic(iconLabel);

                    // Hide OK button since we'll auto-dismiss
                    Button okButton = (Button) dialogPane.lookupButton(ButtonType.OK);
                    // The OK button is hidden and unmanaged because the timeline below closes the
                    // dialog.
                    if (okButton != null) {
                        okButton.setVisible(false);
                        okButton.setManaged(false);
                    }
                }

                // Show dialog without blocking
                alert.setOnShowing(event -> {
                    // Scaling starts only once the dialog's window exists; otherwise the dialog
                    // appears without animation.
                    if (alert.getDialogPane().getScene() != null &&
                            alert.getDialogPane().getScene().getWindow() != null) {
                        // Ensure focus stays on main window
                        alert.getDialogPane().getScene().getWindow().requestFocus();

                        // Add entrance animation
                        javafx.animation.ScaleTransition scaleIn = new javafx.animation.ScaleTransition(
                                Duration.millis(300), dialogPane);
                        scaleIn.setFromX(0.7);
                        scaleIn.setFromY(0.7);
                        scaleIn.setToX(1.05);
                        scaleIn.setToY(1.05);

                        javafx.animation.ScaleTransition scaleBack = new javafx.animation.ScaleTransition(
                                Duration.millis(150), dialogPane);
                        scaleBack.setFromX(1.05);
                        scaleBack.setFromY(1.05);
                        scaleBack.setToX(1.0);
                        scaleBack.setToY(1.0);

                        // Chained so the pane overshoots from 0.7 to 1.05 over 300 ms, then
                        // settles back to 1.0 over 150 ms.
                        scaleIn.setOnFinished(e -> scaleBack.play());
                        scaleIn.play();

                        // Pulse the success icon
                        if (alert.getGraphic() != null) {
                            javafx.animation.ScaleTransition pulse = new javafx.animation.ScaleTransition(
                                    Duration.millis(600), alert.getGraphic());
                            pulse.setFromX(1.0);
                            pulse.setFromY(1.0);
                            pulse.setToX(1.2);
                            pulse.setToY(1.2);
                            // Two cycles with auto-reverse mean one grow to 1.2 and one shrink
                            // back, 1200 ms in all.
                            pulse.setCycleCount(2);
                            pulse.setAutoReverse(true);
                            pulse.play();
                        }
                    }
                });

                // Show non-blocking
                alert.show();

                // Auto-dismiss after 2 seconds with fade out animation
                javafx.animation.Timeline timeline = new javafx.animation.Timeline(
                        new javafx.animation.KeyFrame(
                                Duration.seconds(2),
                                e -> {
                                    // Add fade out animation before closing
                                    javafx.animation.FadeTransition fadeOut = new javafx.animation.FadeTransition(
                                            Duration.millis(500),
                                            dialogPane);
                                    fadeOut.setFromValue(1.0);
                                    fadeOut.setToValue(0.0);
                                    fadeOut.setOnFinished(finished -> {
                                        // The callback runs only after the 2-second wait plus the
                                        // 500 ms fade, so whatever it does happens after the
                                        // dialog is gone.
                                        alert.close();
                                        // Execute success callback after dialog closes
                                        if (onSuccess != null) {
                                            onSuccess.run();
                                        }
                                    });
                                    fadeOut.play();
                                }));
                timeline.play();

                logger.info("Auto-dismissing success dialog shown: {}", title);

            } catch (Exception e) {
                logger.error("Error showing success dialog", e);
                // Execute success callback even if dialog fails
                if (onSuccess != null) {
                    onSuccess.run();
                }
            }
        });
    }

    /**
     * Get role for a litigant from local roles, session or lawsuit data.
     * Local roles are returned as "primary|appeal|cassation".
     */
    private String resolveRole(Litigant litigant) {
        // Lookup order: first the local map, returned as a pipe-joined triple, then the session
        // builder's role map, then the stored lawsuit. Any exception yields null. rebuildCards
        // calls this only after a map miss, so from there the lookup effectively starts at the
        // session builder.
        try {
            // 1) Try local roles map first (cached)
            LitigantRoles localRoles = litigantRoles.get(litigant);
            if (localRoles != null) {
                return localRoles.getPrimaryRole() + "|" + localRoles.getAppealRole() + "|" + localRoles.getCassationRole();
            }

            // 2) Try transient session builder as fallback
            SessionManager sm = SessionManager.getInstance();
            if (sm.hasActiveBuilder()) {
                LawsuitBuilder builder = sm.getBuilder();
                // With an active builder and a positive id, the builder's answer is returned even
                // when it is null. The database step is reached only when there is no active
                // builder or the id is not positive.
                if (builder != null && litigant.getId() > 0) {
                    return builder.getLitigantRoles().get(litigant.getId());
                }
            }

            // 3) Try to get role from database if lawsuit exists
            if (lawsuitId != null && litigant.getId() > 0) {
                // A database failure is logged and yields null instead of propagating.
                try {
                    DatabaseFacade dao = new DatabaseFacade();
                    Lawsuit lawsuit = dao.getLawsuitById(lawsuitId);
                    if (lawsuit != null) {
                        return lawsuit.getLitigantRole(litigant.getId());
                    }
                } catch (Exception e) {
                    logger.warn("Failed to get litigant role from lawsuit: {}", e.getMessage());
                }
            }

            return null; // No role data found
        } catch (Exception e) {
            logger.error("Error getting litigant role: {}", e.getMessage());
            return null;
        }
    }

    // ===== Navigation Handlers =====

    /**
     * Handle back button - return to the page indicated by the navigation origin
     */
    @FXML
    private void handleBackButton(javafx.event.ActionEvent event) {
        // Check where the user came from using navigation origin
        SessionManager session = SessionManager.getInstance();
        // The origin is a string key kept in the session. Any value not matched below, null
        // included, leads back to the client-only page.
        Object navigationOrigin = session.getData("navigationOrigin");

        if ("AddLawsuitBasicInfoController".equals(navigationOrigin)) {
            // If came from basic info view, return to basic info view
            navigateToBasicInfo();
        } else if ("ClientListView".equals(navigationOrigin)) {
            // If came from client-list view, return to client-list view
            navigateToClientList();
        } else if ("ClientSummaryController".equals(navigationOrigin)) {
            // If came from client-summary page, return to client-summary page
            navigateToClientSummary();
        } else {
            // Default: return to client-only page
            navigateToClientOnly();
        }

    }

    private void navigateToClientSummary() {
        // Loads main-view.fxml into a new Scene with the BootstrapFX sheet and swaps it onto the
        // current stage. A load failure leaves this page showing and tells the user.
        try {
            // Load the client-summary page
            FXMLLoader loader = new FXMLLoader(
                    getClass().getResource("/com/example/demo/main-view.fxml"));
            Parent root = loader.load();

            // Get the current stage and set the new scene
            Stage stage = (Stage) backButton.getScene().getWindow();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(org.kordamp.bootstrapfx.BootstrapFX.bootstrapFXStylesheet());
            stage.setScene(scene);

            logger.info("Successfully navigated to client summary page");

        } catch (IOException e) {
            logger.error("Failed to navigate to client summary", e);
            showMessage("خطأ", "حدث خطأ أثناء العودة لصفحة ملخص الموكل");
        }
    }

    private void navigateToClientList() {
        try {
            // Cancel current session
            SessionManager.getInstance().cancelSession();

            // The session is cancelled before the view is loaded, so even when loading fails the
            // lawsuit in progress is already discarded.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/client-listview.fxml"));
            Parent root = loader.load();
            Stage stage = (Stage) backButton.getScene().getWindow();
            stage.setScene(new Scene(root));
            stage.setTitle("قائمة الموكلين");
        } catch (Exception e) {
            logger.error("Failed to navigate to client list view", e);
            showMessage("خطأ", "فشل في العودة إلى قائمة الموكلين.");
        }
    }

    /**
     * Handle continue button - save litigants and move to basic info
     */
    @FXML
    private void handleContinue(javafx.event.ActionEvent event) {
        // Move to next step: save, then navigate to basic info page
        proceedToNextStep();
    }

    /**
     * Handle skip button - skip litigants and move to next step
     */
    @FXML
    private void handleSkip(javafx.event.ActionEvent event) {
        // Skip litigants and move to next step
        skipLitigants();
    }

    // ===== Data Management =====

    /**
     * Skip litigants step - move to next step without saving litigants
     * Similar to proceedToNextStep but with empty litigants list
     */
    private void skipLitigants() {
        // A client must be loaded with a positive id; the message tells the user to go back and
        // save the client first.
        if (client == null || client.getId() <= 0) {
            showMessage("خطأ", "لم يتم تحديد الموكل. الرجاء العودة وحفظ الموكل أولاً.");
            return;
        }

        // Returns silently if a save or skip task is still pending.
        if (!submitting.compareAndSet(false, true)) {
            return;
        }

        // Runs on the shared worker thread. Nothing about litigants is written: only the client
        // with the roles read from the three role fields goes into the active builder, plus the
        // counsel when one is set.
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                // Save empty litigants to session (no litigants saved)
                SessionManager sm = SessionManager.getInstance();
                if (sm.hasActiveBuilder()) {
                    // Use structured client-role model
                    ClientRole newClientRole = buildRoles();
                    if (sm.getBuilder() != null && client != null) {
                        sm.getBuilder().setClientWithRoles(client, newClientRole);
                        logger.info("Skipping litigants - Set client '{}' with roles: {}", client.getName(), newClientRole);
                    }
                    // Save opposing counsel if exists
                    if (opposingCounsel != null) {
                        sm.addOpposingCounsel(opposingCounsel);
                        logger.info("Saved opposing counsel to session: {}", opposingCounsel.getName());
                    }
                }

                // Update shared AppState
                AppState.settings = client;
                // AppState.items is emptied, so the next page sees no litigants even if some were
                // added on this page.
                AppState.items.clear();
                // Don't add any litigants - this is the skip behavior

                logger.info("Successfully skipped litigants step - Client: {}",
                        client != null ? client.getName() : "null");
                return null;
            }
        };

        // Success and failure both reset submitting before anything else, so the user can retry
        // after an error.
        task.setOnSucceeded(e -> Platform.runLater(() -> {
            submitting.set(false);
            logger.info("تم تخطي خطوة الخصوم بنجاح، الانتقال إلى صفحة البيانات الأساسية");
            navigateToBasicInfo();
        }));

        task.setOnFailed(e -> Platform.runLater(() -> {
            submitting.set(false);
            logger.error("خطأ أثناء تخطي خطوة الخصوم", e.getSource().getException());
            showMessage("خطأ", "حدث خطأ أثناء الانتقال إلى صفحة درجات التقاضي");
        }));

        // Returns immediately; navigation happens later, from the success handler.
        executor.submit(task);
    }

    /**
     * Proceed to next step: validate, save, then navigate to basic info
     */
    private void proceedToNextStep() {
        // Same client precondition as skipLitigants, checked before the guard, so a missing client
        // never sets submitting.
        if (client == null || client.getId() <= 0) {
            showMessage("خطأ", "لم يتم تحديد الموكل. الرجاء العودة وحفظ الموكل أولاً.");
            return;
        }

        if (!submitting.compareAndSet(false, true)) {
            return;
        }

        // Conflict checks run here on the FX thread because they may show dialogs. A block or a
        // declined warning releases the guard and stops before any save.
        if (!validateLitigants()) {
            submitting.set(false);
            return;
        }

        // The save task passes every listed litigant to legalDAO.saveLitigant, one after another.
        Task<Void> task = createSaveTask();

        // Session and AppState are written only after every save succeeded; a failure leaves them
        // unchanged and shows the exception's message.
        task.setOnSucceeded(e -> Platform.runLater(() -> {
            submitting.set(false);

            // Store data in session and AppState for next step
            storeSessionData();

            // Navigate to basic info
            navigateToBasicInfo();
        }));

        task.setOnFailed(e -> Platform.runLater(() -> {
            submitting.set(false);
            showMessage("خطأ", "حدث خطأ أثناء حفظ بيانات الخصوم: " + e.getSource().getException().getMessage());
        }));

        executor.submit(task);
    }

    /**
     * Save litigants only
     */
    private void submitSave() {
        // Same guard and validation as proceedToNextStep, but with no client precondition. On
        // success it writes nothing to the session, queues a success message and goes to the main
        // view.
        if (!submitting.compareAndSet(false, true)) {
            return;
        }

        if (!validateLitigants()) {
            submitting.set(false);
            return;
        }

        Task<Void> task = createSaveTask();

        task.setOnSucceeded(e -> Platform.runLater(() -> {
            submitting.set(false);
            showMessage("نجاح", "تم حفظ جميع البيانات بنجاح");
            navigateToMainView();
        }));

        task.setOnFailed(e -> Platform.runLater(() -> {
            submitting.set(false);
            showMessage("خطأ", "حدث خطأ أثناء حفظ بيانات الخصوم");
        }));

        executor.submit(task);
    }

    /**
     * Create background task for data persistence
     */
    private Task<Void> createSaveTask() {
        // An empty list makes the task succeed immediately. The first exception from saveLitigant
        // fails the task and skips the remaining litigants.
        final List<Litigant> snapshot = new ArrayList<>(litigants);
        return new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Save litigants
                if (!snapshot.isEmpty()) {
                    for (Litigant litigant : snapshot) {
                        legalDAO.saveLitigant(litigant);
                    }
                }
                return null;
            }
        };
    }

    /**
     * Store data in session and AppState for next steps
     */
    private void storeSessionData() {
        // Every failure inside is logged and swallowed, so the caller goes on to navigate even if
        // the session or AppState was only partly written.
        try {
            SessionManager sm = SessionManager.getInstance();
            if (sm.hasActiveBuilder()) {
                // Store client
                ClientRole newClientRole = buildRoles();
                // Client roles are read from the three role fields at this moment, after the save
                // task has finished, not when Continue was pressed.
                if (sm.getBuilder() != null && client != null) {
                    sm.getBuilder().setClientWithRoles(client, newClientRole);
                    logger.info("Set client '{}' with roles: {}", client.getName(), newClientRole);
                }

                // Store litigants with their default role info
                for (Litigant litigant : litigants) {
                    // Litigants with a null or blank name are left out of the session, but they
                    // still go into AppState.items below.
                    if (litigant.getName() != null && !litigant.getName().trim().isEmpty()) {
                        LitigantRoles roles = litigantRoles.get(litigant);
                        String roleToAdd;

                        // Stored roles are joined as primary|appeal|cassation. A litigant with no
                        // entry keeps the role resolveRole finds, or else gets a fixed fallback
                        // triple whose appeal and cassation parts are the not-specified label.
                        if (roles != null) {
                            // Store as split roles format
                            roleToAdd = roles.getPrimaryRole() + "|" + roles.getAppealRole() + "|" + roles.getCassationRole();
                        } else {
                            // Use the resolved role, default if not found
                            String resolved = resolveRole(litigant);
                            roleToAdd = resolved != null ? resolved : "مدعى عليه|غير محدد|غير محدد";
                            if (resolved == null) {
                                logger.warn("Role not found for litigant ID {}, using default.", litigant.getId());
                            }
                        }

                        // The litigant and its joined role string go to the session through
                        // sm.addLitigant.
                        sm.addLitigant(litigant, roleToAdd.trim());

                        logger.info("Added litigant '{}' (ID: {}) with role '{}' to session",
                                litigant.getName(),
                                litigant.getId(),
                                roleToAdd);
                    }
                }
                // Set once from the page, so a counsel deleted here is cleared from the session.
                sm.addOpposingCounsel(opposingCounsel);
            }

            // Update shared AppState
            AppState.settings = client;
            // Cleared and refilled so AppState.items mirrors the current list exactly, without
            // duplicates from an earlier pass.
            AppState.items.clear();
            AppState.items.addAll(litigants);

            // Set temporary lawsuit if we have an ID
            if (lawsuitId != null) {
                // Both branches replace AppState.records with a new Lawsuit carrying the client;
                // only this branch also sets the id and a copy of the litigant list.
                AppState.records = new Lawsuit();
                AppState.records.setId(lawsuitId);
                AppState.records.setClient(client);
                AppState.records.setLitigants(new ArrayList<>(litigants));
            } else {
                AppState.records = new Lawsuit();
                AppState.records.setClient(client);
            }

            logger.info("Successfully passed data to CommonObjects - Client: {}, Litigants: {}",
                    client != null ? client.getName() : "null", litigants.size());

        } catch (Exception e) {
            logger.error("Error passing data to CommonObjects", e);
        }
    }

    // ===== Navigation Methods =====

    private void navigateToClientOnly() {
        // Failures are only logged here, so the user stays on this page without a message.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-client-only.fxml"));
            Parent root = loader.load();
            Stage stage = (Stage) backButton.getScene().getWindow();
            stage.setScene(new Scene(root));
        } catch (Exception e) {
            logger.error("Failed to navigate to client only view", e);
        }
    }

    /**
     * Used after submitSave. As in navigateToClientOnly, failures are only logged.
     */
    private void navigateToMainView() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/main-view.fxml"));
            Parent root = loader.load();
            Stage stage = (Stage) backButton.getScene().getWindow();
            stage.setScene(new Scene(root));
        } catch (Exception e) {
            logger.error("Failed to navigate to main view", e);
        }
    }

    /**
     * Navigate to add lawsuit
     */
    private void navigateToAddLawsuit() {
        try {
            // Set navigation origin to this controller
            SessionManager sm = SessionManager.getInstance();
            // The origin key is written before the load, so it is already set even when loading
            // then fails.
            sm.putData("navigationOrigin", "AddLitigantsController");

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawsuit-basic-info.fxml"));
            // getResource returns null for a missing file. Checking the loader's location gives a
            // specific message instead of the generic load failure below.
            if (loader.getLocation() == null) {
                logger.error("ملف الواجهة مفقود: add-lawsuit-basic-info.fxml");
                showMessage("خطأ", "ملف الواجهة مفقود: add-lawsuit-basic-info.fxml — أعد تثبيت البرنامج");
                return;
            }
            Parent root = loader.load();
            Stage stage = (Stage) backButton.getScene().getWindow();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(org.kordamp.bootstrapfx.BootstrapFX.bootstrapFXStylesheet());
            stage.setScene(scene);
            stage.show();
            logger.info("Successfully navigated to AddLawsuitController with navigation origin set");
        } catch (Exception e) {
            logger.error("Failed to navigate to add lawsuit view", e);
            showMessage("خطأ", "حدث خطأ أثناء الانتقال إلى صفحة إضافة القضية");
        }
    }

    /**
     * Navigate to basic info
     */
    private void navigateToBasicInfo() {
        try {
            SessionManager sm = SessionManager.getInstance();
            // Mark navigation origin for next step
            sm.putData("navigationOrigin", "AddLitigantsController");

            // No null-location check is made here, so a missing file ends in the generic error
            // message below.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawsuit-basic-info.fxml"));
            Parent root = loader.load();
            AddLawsuitBasicInfoController controller = loader.getController();

            // Pass session builder if available
            LawsuitBuilder builder = sm.getBuilder();
            // The builder is passed only when present; without one the next controller receives
            // nothing from this page.
            if (builder != null) {
                controller.setSession(builder);
            }

            Stage stage = (Stage) backButton.getScene().getWindow();
            stage.setScene(new Scene(root));
            stage.setTitle("إنشاء دعوى - البيانات الأساسية");
        } catch (Exception e) {
            logger.error("Failed to navigate to basic info", e);
            showMessage("خطأ", "حدث خطأ أثناء العودة إلى صفحة البيانات الأساسية");
        }
    }

    /**
     * Navigate to stages/degrees
     */
    private void navigateToStages() {
        try {
            SessionManager sm = SessionManager.getInstance();
            // Mark navigation origin for next step
            sm.putData("navigationOrigin", "AddLitigantsController");

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-lawsuit-stages.fxml"));
            Parent root = loader.load();
            AddLawsuitStagesController controller = loader.getController();

            // Pass lawsuit, client, litigants, and session
            LawsuitBuilder builder = sm.getBuilder();
            // Without a builder, the stages page gets an empty Lawsuit, this controller's client
            // and an empty litigant list; with one, all three come from the builder.
            Lawsuit lawsuit = builder != null ? builder.getLawsuit() : new Lawsuit();
            Client clientParam = builder != null ? builder.getClient() : client;
            ObservableList<Litigant> litigantList = builder != null
                    ? FXCollections.observableArrayList(builder.getLitigants())
                    : FXCollections.observableArrayList(new ArrayList<>());
            controller.initData(lawsuit, clientParam, litigantList, builder);

            Stage stage = (Stage) backButton.getScene().getWindow();
            stage.setScene(new Scene(root));
            stage.setTitle("إنشاء دعوى - درجات التقاضي");
        } catch (Exception e) {
            logger.error("Failed to navigate to stages", e);
            showMessage("خطأ", "حدث خطأ أثناء الانتقال إلى صفحة درجات التقاضي");
        }
    }

    // ===== Utility Methods =====

    private void showMessage(String title, String message) {
        // Queued on the FX thread so background tasks and handlers may call it. showAndWait inside
        // the queued runnable blocks that later pulse, not the caller.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }

    // ===== Cleanup =====

    public void dispose() {
        // Stops the shared worker thread from taking new tasks and empties the litigant list.
        // Tasks already queued still run, because shutdown does not interrupt them.
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
        if (litigants != null) {
            litigants.clear();
        }
        if (attachments != null) {
            attachments.clear();
        }
    }

    // ==================== Conflict of Interest audit & persistence ====================

    /**
     * Checks a litigant for conflicts of interest and logs every outcome:
     * - blocked: saving is refused with a warning.
     * - warning: the user must confirm before continuing.
     * - clear: saving may continue.
     * If the check itself fails, the error is logged, the user is warned and
     * saving continues. Returns true if saving may continue.
     */
    private boolean checkConflict(Litigant litigant, Integer lawsuitIdForAudit) {
        // A null litigant is tolerated: name and national id become null and are still checked and
        // logged.
        String name = litigant == null ? null : litigant.getName();
        String nationalId = litigant == null ? null : litigant.getNationalId();
        ConflictChecker.ConflictResult r;
        try {
            // Every path below writes one audit record through logResult with an outcome code, so
            // each attempt leaves a trace whatever the result.
            r = ConflictChecker.check(name, nationalId, lawsuitIdForAudit);
        } catch (Exception ex) {
            logger.error("تعذر فحص التعارض — متابعة مع توثيق العطل", ex);
            ConflictChecker.logResult(name, nationalId, lawsuitIdForAudit,
                    "CHECK_ERROR",
                    "تعذر الفحص تقنياً: " + ex.getMessage(), null);
            Dialogs.showWarning(
                    "تعذر فحص التعارض",
                    "تعذر فحص تعارض المصالح تقنياً. تم توثيق العطل — تابع بحذر وراجع التعارض يدوياً.");
            // When the check itself fails, the save goes on after the warning; a block, by
            // contrast, stops it.
            return true;
        }

        // A block takes precedence over everything else, and no confirmation is offered.
        if (r.isBlocked()) {
            ConflictChecker.logResult(name, nationalId, lawsuitIdForAudit,
                    "BLOCKED", r.getMessage(), null);
            Dialogs.showWarning(
                    "تعارض مصالح — حفظ محظور",
                    "لا يجوز تسجيل هذا الخصم:\n" + r.getMessage() + "\n\n"
                            + "تم توثيق الفحص في سجل التعارض.");
            return false;
        }
        // Any result that is neither blocked nor clear is treated as a possible match. The audit
        // code records the user's answer as WARNING_ACK or DECLINED.
        if (!r.isClear()) {
            // Possible conflict: requires the user's acknowledgement
            boolean proceed = Dialogs.showConfirmation(
                    "تحذير تعارض محتمل",
                    r.getMessage()
                            + "\n\nالتشابه اسمي فقط (الأسماء الشائعة تُنتج إيجابيات كاذبة).\n"
                            + "هل تقر — تحت مسؤوليتك المهنية — بعدم وجود تعارض حقيقي وتريد المتابعة؟");
            ConflictChecker.logResult(name, nationalId, lawsuitIdForAudit,
                    proceed ? "WARNING_ACK" : "DECLINED",
                    r.getMessage(), null);
            return proceed;
        }

        ConflictChecker.logResult(name, nationalId, lawsuitIdForAudit,
                "CLEAR", r.getMessage(), null);
        return true;
    }

    /**
     * Checks all listed litigants for conflicts before saving. A blocked
     * litigant stops the save; warnings are collected and confirmed once.
     * Returns true if saving may continue.
     */
    private boolean validateLitigants() {
        // Warnings are gathered across the whole list, so the user confirms them once. The first
        // blocked litigant ends the loop at once, so later litigants are not checked or logged.
        StringBuilder warnings = new StringBuilder();
        for (Litigant litigant : litigants) {
            String name = litigant != null ? litigant.getName() : null;
            String nationalId = litigant != null ? litigant.getNationalId() : null;
            ConflictChecker.ConflictResult r;
            try {
                // A failed check here shows no dialog: it is logged with CHECK_ERROR and the loop
                // moves on to the next litigant.
                r = ConflictChecker.check(name, nationalId, null);
            } catch (Exception ex) {
                logger.error("تعذر فحص التعارض للدفعة — متابعة مع توثيق", ex);
                ConflictChecker.logResult(name, nationalId, null,
                        "CHECK_ERROR",
                        "تعذر الفحص تقنياً: " + ex.getMessage(), null);
                continue;
            }

            if (r.isBlocked()) {
                ConflictChecker.logResult(name, nationalId, null,
                        "BLOCKED", r.getMessage(), null);
                Dialogs.showWarning(
                        "تعارض مصالح — حفظ محظور",
                        "الخصم «" + (name != null ? name : "") + "» لا يجوز تسجيله:\n"
                                + r.getMessage()
                                + "\n\nأزل الخصم من القائمة أولاً.");
                return false;
            }
            if (!r.isClear()) {
                ConflictChecker.logResult(name, nationalId, null,
                        "WARNING_SEEN", r.getMessage(), null);
                // Line breaks in a message are replaced with spaces, so each litigant stays on one
                // bullet line, such as "• name: text".
                warnings.append("• ").append(name != null ? name : "").append(": ")
                        .append(r.getMessage().replace("\n", " ")).append('\n');
                continue;
            }
            ConflictChecker.logResult(name, nationalId, null,
                    "CLEAR", r.getMessage(), null);
        }

        // The per-litigant WARNING_SEEN records are already written. A single batch WARNING_ACK is
        // added only when the user accepts; declining returns false with no extra record.
        if (warnings.length() > 0) {
            if (!Dialogs.showConfirmation(
                    "تحذير تعارض محتمل (دفعة)",
                    warnings.toString()
                            + "\nالتشابه اسمي فقط.\nهل تقر بعدم وجود تعارض حقيقي وتتحمل المسؤولية المهنية؟")) {
                return false;
            }
            ConflictChecker.logResult("(دفعة خصوم)", null, null,
                    "WARNING_ACK", warnings.toString(), null);
        }
        return true;
    }

    /**
     * Saves the litigant, then copies the attachments into the litigant's
     * folder. Attachment failures are only logged; a save failure is rethrown
     * as a RuntimeException with a clear message.
     */
    private void persistLitigant(Litigant litigant, List<File> attachmentFiles) {
        // Attachments need a positive id after saving and a non-blank name. If either is missing,
        // the files are not copied and nothing is logged about it.
        try {
            legalDAO.saveLitigant(litigant);

            logger.info("تم حفظ الخصم بنجاح مع الرقم التعريفي: {}", litigant.getId());

            // حفظ المرفقات بعد الحفظ الأساسي
            if (attachmentFiles != null && !attachmentFiles.isEmpty() && litigant.getId() > 0) {
                try {
                    // Ensure litigant has a valid name for folder creation
                    if (litigant.getName() != null && !litigant.getName().trim().isEmpty()) {
                        // The folder path is stored on the litigant before copying, so it stays
                        // set even if copying the files then fails.
                        String folderPath = attachmentManager.createLitigantFolder(litigant);
                        litigant.setAttachmentsFolder(folderPath);
                        attachmentManager.addLitigantAttachments(litigant, attachmentFiles);
                        logger.info("تم إضافة {} مرفقات إلى مجلد الخصم", attachmentFiles.size());
                    }
                } catch (Exception attachmentErr) {
                    logger.error("خطأ في إنشاء مجلد الخصم أو إضافة المرفقات", attachmentErr);
                    // لن نوقف العملية الأساسية بسبب فشل المرفقات
                }
            }
        } catch (Exception e) {
            logger.error("خطأ في حفظ الخصم مع المرفقات", e);
            // Only the message text is carried. addLitigant catches this and shows its own error
            // dialog.
            throw new RuntimeException("حدث خطأ أثناء حفظ بيانات الخصم: " + e.getMessage());
        }
    }

    // ==================== Standardized Split Role System ====================

    private void initRoleFields() {
        // Role lists are fetched once per initialization and kept by the menu handlers below, so
        // changes in the jurisdiction data show up only on the next initialization.
        java.util.List<String> primaryRoles = JurisdictionResolver.currentLitigantRoles(LitigationStage.PRIMARY);
        java.util.List<String> appealRoles = com.example.demo.jurisdiction.JurisdictionResolver.currentLitigantRoles(LitigationStage.APPEAL);
        java.util.List<String> cassationRoles = JurisdictionResolver.currentLitigantRoles(LitigationStage.CASSATION);

        if (clientRoleField != null) {
            // The primary field starts at the first available role, or at a fixed fallback when
            // the list is empty; appeal and cassation start at the not-specified label.
            clientRoleField.setText(primaryRoles.isEmpty() ? "مدعي" : primaryRoles.get(0));
            if (clientRoleMenuButton != null) {
                clientRoleMenuButton.setOnAction(e -> showRoleMenu(clientRoleField, primaryRoles));
            }
        }

        if (clientAppealRoleField != null) {
            clientAppealRoleField.setText("غير محدد");
            if (clientAppealRoleMenuButton != null) {
                // The appeal and cassation menus list the not-specified option first, so the user
                // can reset those stages; the primary menu has no such option.
                java.util.List<String> appealRolesWithNone = new java.util.ArrayList<>();
                appealRolesWithNone.add("غير محدد");
                appealRolesWithNone.addAll(appealRoles);
                clientAppealRoleMenuButton.setOnAction(e -> showRoleMenu(clientAppealRoleField, appealRolesWithNone));
            }
        }

        if (clientCassationRoleField != null) {
            clientCassationRoleField.setText("غير محدد");
            if (clientCassationRoleMenuButton != null) {
                java.util.List<String> cassationRolesWithNone = new java.util.ArrayList<>();
                cassationRolesWithNone.add("غير محدد");
                cassationRolesWithNone.addAll(cassationRoles);
                clientCassationRoleMenuButton.setOnAction(e -> showRoleMenu(clientCassationRoleField, cassationRolesWithNone));
            }
        }
        logger.info("Client role fields initialized in AddLitigantsController");
    }

    private void showRoleMenu(javafx.scene.control.TextField field, java.util.List<String> roles) {
        // A new menu is built on each click and anchored below the field; picking an item only
        // overwrites the field's text.
        ContextMenu menu = new ContextMenu();
        for (String role : roles) {
            MenuItem item = new MenuItem(role);
            item.setOnAction(e -> field.setText(role));
            item.setStyle("-fx-font-size: 13px; -fx-background-color: white; -fx-text-fill: #1e293b;");
            menu.getItems().add(item);
        }
        menu.setStyle("-fx-background-color: white; -fx-border-color: #dee2e6; -fx-border-width: 1px; -fx-background-radius: 8px; -fx-border-radius: 8px; -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.2), 10, 0, 0, 2);");
        menu.show(field, Side.BOTTOM, 0, 0);
    }

    private void updateCassationVisibility() {
        // The setting is read once per initialization. Setting managed to false with visible
        // removes the container's space as well.
        boolean showCassation = com.example.demo.utilities.SettingsStore.shouldShowCassationRole();
        if (clientCassationRoleContainer != null) {
            clientCassationRoleContainer.setVisible(showCassation);
            clientCassationRoleContainer.setManaged(showCassation);
        }
        logger.info("Cassation role visibility updated: {}", showCassation);
    }

    /**
     * Update client labels with current client data
     */
    private void updateClientLabels() {
        // Fills the second set of client labels, using "-" for missing values; populateClientInfo
        // uses its own fallbacks for its labels.
        if (client == null) return;
        Platform.runLater(() -> {
            if (clientNameLabel != null) {
                clientNameLabel.setText(client.getName() != null ? client.getName() : "-");
            }
            if (clientTypeLabel != null) {
                clientTypeLabel.setText(client.getClientType() != null ? client.getClientType() : "-");
            }
            if (clientPhoneLabel != null) {
                clientPhoneLabel.setText(client.getPhone() != null ? client.getPhone() : "-");
            }
            if (clientAddressLabel != null) {
                clientAddressLabel.setText(client.getAddress() != null ? client.getAddress() : "-");
            }
            logger.info("Client info display updated for: {}", client.getName());
        });
    }

    /**
     * Build ClientRole from input fields
     */
    private ClientRole buildRoles() {
        // Fields that were not injected fall back to the defaults initRoleFields would have
        // written; otherwise the current text of each field is used.
        String primary = clientRoleField != null ? clientRoleField.getText() : "مدعي";
        String appeal = clientAppealRoleField != null ? clientAppealRoleField.getText() : "غير محدد";
        String cassation = clientCassationRoleField != null ? clientCassationRoleField.getText() : "غير محدد";
        return new ClientRole(primary, appeal, cassation);
    }
}
