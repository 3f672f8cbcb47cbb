/*
 * Runs a JavaFX form that records a client, either an individual or a company, together with
 * pending powers of attorney and attached files. The same form can pick an existing client from a
 * paged list to edit it or to open a new file for it. Saving first runs on the FX thread through
 * required-field checks and a conflict check. It then hands a Task to one daemon worker, which
 * inserts or updates the client, stores each pending power of attorney, starts the session and
 * copies attachments. editingClient decides update over insert, and saveInProgress blocks a second
 * save or navigation meanwhile.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Client;
import com.example.demo.model.PowerOfAttorney;
import com.example.demo.service.ConflictChecker;
import com.example.demo.utilities.AppState;
import com.example.demo.utilities.AttachmentUtils;
import com.example.demo.utilities.CaseValidator;
import com.example.demo.utilities.Dialogs;
import com.example.demo.utilities.FileManager;
import com.example.demo.utilities.PhoneUtils;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.StepTracker;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.ScaleTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddClientOnlyController {
    private static final Logger logger = LoggerFactory.getLogger(AddClientOnlyController.class);
    /**
     * One worker thread is shared by all instances, so the icon load and every save task run one
     * after another in submit order. The thread is a daemon, so the JVM can exit without the
     * executor being shut down.
     */
    private static final ExecutorService workerExecutor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "AddClientOnly-Worker");
                t.setDaemon(true);
                return t;
            });

    // For thread safety and response time improvement
    private final AtomicBoolean saveInProgress = new AtomicBoolean(false);

    /**
     * Static cache of decoded icons, keyed by resource path and shared by all instances. loadImage
     * fills it through computeIfAbsent, which stores nothing when the loader returns null, so a
     * missing image is looked up again on every call.
     */
    private static final Map<String, Image> imageCache = new HashMap<>(8);

    // Step containers
    @FXML
    private HBox step1Container;
    /**
     * Step 2 header box. updateStep2Description animates it once the first power of attorney is
     * listed, and a click on it goes through navigateToStep.
     */
    @FXML
    private HBox step2Container;

    /**
     * Opens the paged client picker through handleSelectExistingClient. setupButtonActions wires
     * it only when it has been injected.
     */
    @FXML
    private Button selectExistingClientButton;

    // Progress bar
    @FXML
    private javafx.scene.control.ProgressBar progressBar;

    // Navigation
    @FXML
    private Button backButton;


    // Client form fields
    @FXML
    private TextField clientNameField;
    @FXML
    private TextField clientPhoneField;
    /**
     * Optional. buildClientFromForm stores null when it is blank, and losing focus normalizes it
     * like the primary phone.
     */
    @FXML
    private TextField clientSecondaryPhoneField;
    /**
     * Optional. It is stored as null when blank, and the save task checks it with
     * CaseValidator.isValidEmail only when it is not empty.
     */
    @FXML
    private javafx.scene.control.TextField clientEmailField;
    @FXML
    private TextField clientAddressField;
    /**
     * Shown only for individuals, and updateClientTypeFields clears it on a switch to company. Its
     * raw text is also handed to the conflict check.
     */
    @FXML
    private TextField clientNationalIdField;
    /**
     * Shown only for companies, and cleared on a switch back to individual.
     */
    @FXML
    private TextField clientCommercialRegisterField;

    // Client type radio buttons
    @FXML
    private RadioButton clientTypeIndividualRadio;
    @FXML
    private RadioButton clientTypeCompanyRadio;
    /**
     * Built in setupToggleGroups rather than in FXML. Its listener swaps the individual-only and
     * company-only containers through updateClientTypeFields.
     */
    private ToggleGroup clientTypeGroup;
    // Client status radio buttons
    @FXML
    private RadioButton clientStatusSingleRadio;
    @FXML
    private RadioButton clientStatusMarriedRadio;
    @FXML
    private RadioButton clientStatusDivorcedRadio;
    @FXML
    private RadioButton clientStatusWidowedRadio;
    /**
     * Groups the four marital status radios. It has no default selection, so buildClientFromForm
     * can produce a null marital status, and a switch to company deselects it.
     */
    private ToggleGroup clientStatusGroup;
    // Client source radio buttons
    @FXML
    private RadioButton clientSourceOfficeRadio;
    @FXML
    private RadioButton clientSourceExternalRadio;
    /**
     * Defaults to the office radio. Selecting the external radio reveals externalSourceContainer,
     * and any other selection clears externalSourceField.
     */
    private ToggleGroup clientSourceGroup;
    // Dynamic containers
    @FXML
    private VBox externalSourceContainer;
    /**
     * Read only while the external radio is selected; otherwise buildClientFromForm stores null
     * for the external source.
     */
    @FXML
    private TextField externalSourceField;
    @FXML
    private VBox nationalIdContainer;
    @FXML
    private VBox commercialRegisterContainer;
    @FXML
    private javafx.scene.control.Label nationalIdLabel;
    @FXML
    private javafx.scene.control.Label commercialRegisterLabel;
    @FXML
    private javafx.scene.control.Label maritalStatusLabel;
    /**
     * Hidden together with the status radios when the client type is company.
     */
    @FXML
    private VBox maritalStatusContainer;
    @FXML
    private TextArea notesField;
    @FXML
    private Button attachFileButton;
    /**
     * updateFileCounter rebuilds its text and tooltip from attachedFiles after every change to
     * that list.
     */
    @FXML
    private javafx.scene.control.Label fileCounterLabel;

    // Action buttons
    @FXML
    private Button saveClientButton;
    @FXML
    private Button cancelButton;
    // Power of Attorney
    @FXML
    private Button addPoaButton;

    @FXML
    private VBox poaContainer;
    /**
     * Made visible at start-up by showPoaSection, so entries can be added before the client
     * exists.
     */
    @FXML
    private VBox poaSectionContainer;

    @FXML
    private ScrollPane poaScrollPane;
    /**
     * Powers of attorney entered here but not yet stored. The save task gives each one the client
     * id, stores it, and then keeps only the entries that failed to store. handleClearFields also
     * discards the list.
     */
    private List<PowerOfAttorney> temporaryPoas = new ArrayList<>();
    /**
     * Files chosen by the user, kept free of duplicates by File equality. They are copied into the
     * client's folder only after the client row is written, and only when the list is not empty.
     */
    private List<File> attachedFiles = new ArrayList<>();

    /**
     * All database access goes through this one facade: picker paging and loading powers of
     * attorney on the FX thread, and the inserts and updates during a save on the worker thread.
     */
    private final DataAccess clientDao = new DatabaseFacade();
    /**
     * Builds the attachment folder path from a saved client, creates the folder and copies the
     * chosen files into it.
     */
    private final FileManager clientFolderManager = new FileManager();
    /**
     * Set by the save task to the client just written, and reset to null when the task fails.
     * navigateToStep and reloadClientPoas treat null as "nothing saved yet".
     */
    private Client client;
    /**
     * Powers of attorney already in the database. The save task appends each one it stores, and
     * choosing to update an existing client replaces the whole list with that client's rows.
     */
    private List<PowerOfAttorney> savedPoas = new ArrayList<>();
    // Track client being edited or linked
    private Client editingClient = null;

    /**
     * Completion flag per step number. initializeSteps seeds keys 1 to 10 with false,
     * markStepCompleted and updateStep2Description set them to true, and updateProgressBar counts
     * the true entries.
     */
    private final Map<Integer, Boolean> stepCompleted = new HashMap<>();
    private int currentStep = 1;
    /**
     * Step header boxes in step order, so index i in updateStepStyles stands for step i + 1.
     */
    private final List<HBox> stepContainers = new ArrayList<>();

    // Client selection dialog paging state
    private static final int PAGE_SIZE = 20;
    /**
     * Row offset of the page last requested from the database. It moves in steps of PAGE_SIZE and
     * is reset to 0 whenever the search text changes.
     */
    private int pageOffset = 0;
    /**
     * Guard against re-entering loadClientsPage; it is cleared in that method's finally block.
     */
    private boolean loadingClients = false;
    /**
     * True when the last page came back full, which is the only condition goToNextPage checks
     * before advancing.
     */
    private boolean hasMoreClients = true;
    /**
     * Search text, lower-cased and trimmed. Empty means the picker pages through all clients
     * instead of searching.
     */
    private String clientSearchText = "";
    /**
     * Backing list of the picker's ListView. Each load replaces its contents with the loaded page.
     */
    private final ObservableList<Client> clientSearchResults = FXCollections.observableArrayList();

    /**
     * Save button caption while a save runs. setSaveInProgress switches between this caption and
     * the default one below.
     */
    private static final String savingButtonText = "جاري الحفظ...";
    private static final String defaultSaveButtonText = "حفظ بيانات الموكل";

    /**
     * refreshPoaDisplay fills this box with one card per power of attorney; when it is null, the
     * refresh returns without doing anything.
     */
    @FXML
    private VBox poaSummaryContainer;

    @FXML
    private Label poaCountLabel;

    /**
     * Placeholder node that refreshPoaDisplay puts back into the summary container whenever both
     * lists are empty.
     */
    @FXML
    private VBox emptyPoaMessage;


    /**
     * FXMLLoader calls initialize after injection. Most of the setup is posted with
     * Platform.runLater, so it runs on a later FX pulse; if the caller has attached the root to a
     * scene by then, applyBootstrapStyling finds that scene directly. An exception in any step is
     * only logged, and the steps after it are skipped.
     */
    @FXML
    public void initialize() {
        logger.info("Initializing AddClientOnlyController with optimized performance and Bootstrap styling");

        // Apply optimized rendering settings immediately
        configureJavaFxProperties();

        // Apply Bootstrap styling first (defer non-essential styling)
        Platform.runLater(() -> {
            try {
                applyBootstrapStyling();
                // Initialize form components in order
                setupToggleGroups();
                setupButtonActions();
                // Runs after setupToggleGroups, once the type radios belong to clientTypeGroup. It
                // applies the individual layout and the empty file counter.
                initDefaultClientType();
                // Must run before anything reads stepCompleted, because it seeds steps 1 to 10 as
                // incomplete and fills stepContainers.
                initializeSteps();
                loadBackIconAsync();
                setupFieldValidation();
                // Apply Bootstrap-specific form styling
                applyFormStyles();

                // Show POA section immediately for users to add POAs before saving client
                showPoaSection();

                logger.info("AddClientOnlyController initialized successfully with Bootstrap styling");
            } catch (Exception e) {
                logger.error("Error during initialization", e);
            }
        });
    }

    /**
     * Show the POA section immediately for users to add POAs before saving client
     */
    private void showPoaSection() {
        // Both nodes may be null when the FXML lacks them, so each is checked before it is shown.
        if (poaSectionContainer != null) {
            poaSectionContainer.setVisible(true);
            poaSectionContainer.setManaged(true);
        }
        if (addPoaButton != null) {
            addPoaButton.setVisible(true);
            addPoaButton.setDisable(false);
        }
        // At start-up both lists are empty, so this shows the empty message and the zero-count
        // wording.
        refreshPoaDisplay();
    }

    /**
     * Open dialog to add a new POA
     */
    private void openAddPoaDialog(ActionEvent event) {
        if (saveInProgress.get()) {
            showAlertLater("تحذير", "يرجى انتظار انتهاء العملية الحالية");
            return;
        }
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-poa-form.fxml"));
            Parent root = loader.load();

            AddPowerOfAttorneyFormController controller = loader.getController();

            Stage stage = new Stage();
            stage.setTitle("إضافة توكيل جديد");
            stage.setScene(new Scene(root));
            stage.setResizable(false);
            // With an owner and application modality set, the form blocks input to the client
            // window, and showAndWait returns only after a listener callback has closed the stage.
            stage.initOwner(addPoaButton.getScene().getWindow());
            stage.initModality(Modality.APPLICATION_MODAL);

            // The callbacks close the stage themselves. A saved entry only goes into
            // temporaryPoas; the database sees it later, when the save task runs.
            controller.setListener(new AddPowerOfAttorneyFormController.PowerOfAttorneyListener() {
                @Override
                public void save(PowerOfAttorney poa) {
                    // Add to local list
                    temporaryPoas.add(poa);

                    // Refresh display
                    refreshPoaDisplay();

                    // showAlert blocks, so the confirmation appears first and the form closes only
                    // after the user dismisses it.
                    showAlert("تم الإضافة", "تم إضافة التوكيل. سيتم حفظه مع بيانات الموكل.");

                    stage.close();
                }

                @Override
                public void cancel() {
                    stage.close();
                }
            });

            stage.showAndWait();

        } catch (IOException e) {
            logger.error("Error loading POA form", e);
            showAlertLater("خطأ", "فشل في فتح نموذج التوكيل");
        }
    }

    /**
     * Create background task for client saving operations
     */
    private Task<Void> createSaveClientTask() {
        // call runs on the worker thread. Any exception that leaves it puts the Task in the failed
        // state, which fires the onFailed handler installed by handleSaveClient.
        return new Task<Void>() {
            @Override
            protected Void call() throws Exception {
                try {
                    // Create client from form
                    client = buildClientFromForm();

                    // Validate client data before saving
                    if (client.getName() == null || client.getName().trim().isEmpty()) {
                        throw new IllegalArgumentException("اسم الموكل مطلوب");
                    }

                    // Validate phone number if provided
                    if (client.getPhone() != null && !client.getPhone().trim().isEmpty()) {
                        // A valid phone is stored in the form returned by
                        // CaseValidator.cleanPhone, not as the focus-loss formatter left it
                        // in the field.
                        if (!CaseValidator.isValidPhone(client.getPhone())) {
                            throw new IllegalArgumentException("رقم الهاتف غير صحيح");
                        }
                        // Normalize phone number
                        client.setPhone(CaseValidator.cleanPhone(client.getPhone()));
                    }

                    // Validate email if provided
                    if (client.getEmail() != null && !client.getEmail().trim().isEmpty()) {
                        if (!CaseValidator.isValidEmail(client.getEmail())) {
                            throw new IllegalArgumentException("البريد الإلكتروني غير صحيح");
                        }
                    }

                    // Normalize name and address
                    client.setName(CaseValidator.cleanName(client.getName()));
                    if (client.getAddress() != null) {
                        client.setAddress(CaseValidator.cleanName(client.getAddress()));
                    }

                    logger.info("=== بدء عملية حفظ العميل ===");
                    logger.info("اسم العميل: {}", client.getName());
                    logger.info("هاتف العميل: {}", client.getPhone());
                    logger.info("عنوان العميل: {}", client.getAddress());

                    // Determine if this is an update or insert operation
                    int clientId;
                    // A positive id on editingClient means the form was loaded through the
                    // picker's update choice, so the row is updated. In every other case a new row
                    // is inserted.
                    if (editingClient != null && editingClient.getId() > 0) {
                        // Update existing client
                        client.setId(editingClient.getId());
                        clientDao.updateClient(client);
                        clientId = client.getId();
                        logger.info("✅ تم تحديث بيانات العميل - ID: {}", clientId);
                    } else {
                        // Insert new client
                        clientId = clientDao.addClient(client);
                        logger.info("نتيجة عملية الحفظ - Client ID: {}", clientId);

                        // addClient returns the generated id. A value of zero or below is raised
                        // as SQLException, so no power of attorney, session or folder work happens
                        // for a row that was not written.
                        if (clientId <= 0) {
                            logger.error("فشل في الحصول على Client ID صحيح: {}", clientId);
                            throw new SQLException("فشل في حفظ بيانات الموكل - لم يتم إنشاء ID صحيح");
                        }

                        // Update client object with the generated ID
                        client.setId(clientId);
                        logger.info("✅ تم حفظ العميل بنجاح - ID: {}", clientId);
                    }

                    // Save all POAs with client
                    List<PowerOfAttorney> failedPoas = new ArrayList<>();
                    for (PowerOfAttorney poa : temporaryPoas) {
                        poa.setClientId(clientId);
                        try {
                            clientDao.addPowerOfAttorney(poa);
                            savedPoas.add(poa);

                            // Attach POA documents if any
                            if (!poa.getParties().isEmpty() || !poa.getRelatedParties().isEmpty()) {
                                AttachmentUtils.saveAttachments(
                                        clientDao,
                                        poa.getParties(),
                                        poa.getRelatedParties(),
                                        "POWER_OF_ATTORNEY",
                                        poa.getId(),
                                        null,
                                        null,
                                        "توكيل " + (poa.getPoaNumber() != null ? poa.getPoaNumber() : "")
                                );
                            }

                            logger.info("Saved POA {} for client {}", poa.getPoaNumber(), clientId);
                        } catch (SQLException e) {
                            logger.error("Error saving POA", e);
                            // Handle individual POA save error but don't fail the entire operation
                            failedPoas.add(poa);
                            showAlertLater("خطأ", "فشل في حفظ التوكيل: " + (poa.getPoaNumber() != null ? poa.getPoaNumber() : ""));
                        }
                    }

                    // Keep only the temporary POAs that failed to save
                    temporaryPoas.retainAll(failedPoas);

                    // Initialize or update session
                    SessionManager session = SessionManager.getInstance();
                    // Both branches start a fresh session and seed its builder with the saved
                    // client. The null checks skip the seeding when the session has no builder.
                    if (editingClient != null && editingClient.getId() > 0) {
                        // For updates, restart session with updated client
                        session.startSession();
                        if (session.getBuilder() != null) {
                            session.getBuilder().withClient(client, null);
                        }
                        logger.info("Started session with existing client: {} (ID: {})",
                                client.getName(), client.getId());
                    } else {
                        // Start a new session with the client
                        session.startSession();
                        if (session.getBuilder() != null) {
                            session.getBuilder().withClient(client, null);
                        }
                        logger.info("Started new session with new client: {} (ID: {})",
                                client.getName(), client.getId());
                    }

                    // Track client for navigation
                    StepTracker.setCurrentClient(client.getId());

                    // Update app state
                    AppState.settings = client;

                    logger.info("Client saved successfully with ID: {} and {} POAs", client.getId(), savedPoas.size());

                    // Create client-specific folder and add attachments
                    if (!attachedFiles.isEmpty() && client != null) {
                        try {
                            // Ensure client has valid ID and name before creating folder
                            if (client.getName() != null && client.getId() > 0) {
                                // Generate and set folder path
                                String folderPath = clientFolderManager.generateClientFolderPath(client);
                                // The path is stored on the client and written back with a second
                                // updateClient. Only then is the folder created and the files
                                // copied into it.
                                client.setAttachmentsFolder(folderPath);
                                // Update client with folder path
                                clientDao.updateClient(client);
                                // Create the actual folder
                                clientFolderManager.createClientAttachmentFolder(client);
                                // Save attachments to client folder
                                clientFolderManager.addClientAttachments(client, attachedFiles);
                                logger.info("Client folder created at: {}", folderPath);
                            } else {
                                logger.warn("Cannot create client folder: Client ID or name is null");
                            }
                        } catch (Exception e) {
                            logger.error("Error creating client folder or adding attachments", e);
                            showAlertLater("خطأ", "تم حفظ الموكل ولكن فشل حفظ المرفقات: " + e.getMessage());
                            // Folder creation failure shouldn't block the save operation
                        }
                    }

                    return null;
                } catch (Exception e) {
                    // Resetting the field makes navigateToStep and reloadClientPoas treat the
                    // client as unsaved. Rethrowing keeps the original exception as the task's
                    // exception.
                    logger.error("Error saving client data", e);
                    // Reset the client to null if save fails
                    client = null;
                    throw e;
                }
            }
        };
    }

    /**
     * Refresh the POA display
     */
    private void refreshPoaDisplay() {
        if (poaSummaryContainer == null) {
            logger.warn("Cannot refresh POA display: summary container is null.");
            return;
        }
        // Clearing first also detaches emptyPoaMessage, so adding it back below cannot make it a
        // duplicate child, which JavaFX rejects.
        poaSummaryContainer.getChildren().clear();

        List<PowerOfAttorney> allPoas = new ArrayList<>();
        allPoas.addAll(temporaryPoas);
        allPoas.addAll(savedPoas);

        if (allPoas.isEmpty()) {
            if (emptyPoaMessage != null) {
                poaSummaryContainer.getChildren().add(emptyPoaMessage);
            }
        } else {
            // Pending entries come first, then stored ones, numbered from 1. For example, two
            // pending entries and one stored entry give cards #1 and #2 for the pending ones and
            // #3 for the stored one.
            for (int i = 0; i < allPoas.size(); i++) {
                PowerOfAttorney poa = allPoas.get(i);
                VBox poaCard = createPoaCard(poa, i + 1);
                poaSummaryContainer.getChildren().add(poaCard);
            }
        }

        updatePoaCountLabel(allPoas.size());

        // Update Step 2 description if POAs exist
        if (!allPoas.isEmpty()) {
            // updateStep2Description acts only the first time, because it marks step 2 as complete
            // and skips on every later call. Removing entries afterwards leaves the step shown as
            // complete.
            updateStep2Description(allPoas.size());
        }
    }
    /**
     * Create a POA card for display: index, type, POA number and date
     */
    private VBox createPoaCard(PowerOfAttorney poa, int index) {
        VBox card = new VBox(5);
        card.getStyleClass().addAll("poa-summary-card", "p-2", "mb-2");
        card.setStyle("");

        // Header with POA type and index
        HBox header = new HBox(10);
        header.setAlignment(javafx.geometry.Pos.CENTER_LEFT);

        // Use Bootstrap badge for index
        Label indexLabel = new Label("#" + index);
        indexLabel.getStyleClass().addAll("badge", "bg-success", "text-white");
        // The inline colour names a looked-up colour, which one of the scene's stylesheets has to
        // define.
        indexLabel.setStyle("-fx-background-color: -status-success; -fx-text-fill: white; -fx-padding: 2px 6px; -fx-background-radius: 3px;");

        Label typeLabel = new Label(poa.getPoaType() != null ? poa.getPoaType() : "توكيل");
        typeLabel.getStyleClass().add("fw-bold");
        typeLabel.setStyle("-fx-font-size: 13px;");

        header.getChildren().addAll(indexLabel, typeLabel);

        // Details
        Label poaNumberLabel = new Label("رقم: " + (poa.getPoaNumber() != null ? poa.getPoaNumber() : "غير محدد"));
        poaNumberLabel.getStyleClass().add("text-muted");
        poaNumberLabel.setStyle("-fx-font-size: 12px;");

        Label dateLabel = new Label("التاريخ: " + (poa.getIssueDate() != null ? poa.getIssueDate() : "غير محدد"));
        dateLabel.getStyleClass().add("text-muted");
        dateLabel.setStyle("-fx-font-size: 12px;");

        card.getChildren().addAll(header, poaNumberLabel, dateLabel);

        // Click handler
        card.setOnMouseClicked(e -> showPoaDetails(poa));
        card.setCursor(javafx.scene.Cursor.HAND);

        return card;
    }

    /**
     * Update POA count label with proper Arabic plural forms
     */
    private void updatePoaCountLabel(int count) {
        // The wording depends on the count: 0, 1 and 2 each have their own text, 3 to 10 use one
        // plural word after the number, and 11 or more use another. For example, 7 gives "7"
        // followed by the 3-to-10 word.
        if (poaCountLabel != null) {
            String text;
            if (count == 0) {
                text = "لا توجد توكيلات";
            } else if (count == 1) {
                text = "توكيل واحد";
            } else if (count == 2) {
                text = "توكيلان";
            } else if (count <= 10) {
                text = count + " توكيلات";
            } else {
                text = count + " توكيل";
            }
            poaCountLabel.setText(text);
        }
    }

    /**
     * Update Step 2 description with POA information
     */
    private void updateStep2Description(int poaCount) {
        // The body is posted with runLater, so it runs after the current refresh ends. The flag is
        // tested inside the posted code, so two quick refreshes still animate only once.
        Platform.runLater(() -> {
            if (step2Container != null && poaCount > 0) {
                if (!stepCompleted.getOrDefault(2, false)) {
                    // Only animate if not already completed
                    String text;
                    // Uses the same count bands as updatePoaCountLabel: 1, 2, 3 to 10, and more
                    // than 10.
                    if (poaCount == 1) {
                        text = "تم إضافة توكيل واحد";
                    } else if (poaCount == 2) {
                        text = "تم إضافة توكيلان";
                    } else if (poaCount <= 10) {
                        text = "تم إضافة " + poaCount + " توكيلات";
                    } else {
                        text = "تم إضافة " + poaCount + " توكيل";
                    }
                    animateStepCompletion(step2Container, text);
                    stepCompleted.put(2, true);
                    // The bar is refreshed after the flag is set, so step 2 is counted.
                    updateProgressBar();
                }
            }
        });
    }

    /**
     * Update progress bar based on completed steps
     */
    private void updateProgressBar() {
        // Progress is the number of completed flags over a fixed ten, matching the ten keys seeded
        // by initializeSteps. With steps 1 and 2 complete, the bar shows 0.2.
        int completedSteps = 0;
        for (Boolean completed : stepCompleted.values()) {
            if (completed) {
                completedSteps++;
            }
        }
        double progress = (double) completedSteps / 10.0; // 10 total steps
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }

    /**
     * Log POA counts for debugging
     */
    private void logPoaCounts() {
        int temporaryCount = temporaryPoas.size();
        int savedCount = savedPoas.size();
        logger.info("POAs: {} temporary, {} saved", temporaryCount, savedCount);
    }



    /**
     * Edit a POA
     */
    private void openEditPoaDialog(PowerOfAttorney poa, int index) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-poa-form.fxml"));
            Parent root = loader.load();
            AddPowerOfAttorneyFormController controller = loader.getController();
            // edit loads the given entry into the form before the listener is installed.
            controller.edit(poa);

            controller.setListener(new AddPowerOfAttorneyFormController.PowerOfAttorneyListener() {
                @Override
                public void save(PowerOfAttorney updatedPoa) {
                    // Only an index inside temporaryPoas is replaced. For a larger index nothing
                    // changes and no alert is shown.
                    if (index < temporaryPoas.size()) {
                        temporaryPoas.set(index, updatedPoa);
                        refreshPoaDisplay();
                        showAlert("تم التعديل", "تم تعديل التوكيل بنجاح");
                    }
                }

                @Override
                public void cancel() {
                    // No action needed
                }
            });

            Stage stage = new Stage();
            stage.setTitle("تعديل التوكيل");
            stage.setScene(new Scene(root));
            stage.setResizable(false);
            stage.initOwner(addPoaButton.getScene().getWindow());
            stage.showAndWait();

        } catch (IOException e) {
            logger.error("Error loading POA form for editing", e);
            showAlertLater("خطأ", "فشل في فتح نموذج التعديل");
        }
    }

    /**
     * Show POA details
     */
    private void showPoaDetails(PowerOfAttorney poa) {
        // String.format renders any null field as the text "null". The fourth value comes from
        // getIssuingAuthority.
        String details = String.format(
                "رقم التوكيل: %s\nتاريخ التوكيل: %s\nنوع التوكيل: %s\nالصلاحيات: %s",
                poa.getPoaNumber(),
                poa.getIssueDate(),
                poa.getPoaType(),
                poa.getIssuingAuthority()
        );

        showAlertLater("تفاصيل التوكيل", details);
    }

    /**
     * Wired to the cancel button. It is refused while a save runs, because the task still reads
     * the form fields and the pending list. It clears fields, notes, attachments and pending
     * entries, but keeps savedPoas, so the stored entries of a loaded client stay listed.
     */
    private void handleClearFields(ActionEvent event) {
        if (saveInProgress.get()) {
            showAlertLater("تحذير", "لا يمكن مسح الحقول أثناء المعالجة");
            return;
        }

        // Clear client form fields
        clearFormFields();

        // Clear attached files
        attachedFiles.clear();
        updateFileCounter();

        // Clear temporary POAs (POAs that haven't been saved yet)
        temporaryPoas.clear();
        refreshPoaDisplay();

        // Reset state
        if (notesField != null) {
            notesField.clear();
        }

        // With editingClient set to null, the next save inserts a new row instead of updating one.
        editingClient = null;
        setFormEditable(true);

        logger.info("All fields cleared including temporary POAs");
    }

    // Apply Bootstrap CSS to the scene, now or once it is attached
    private void applyBootstrapStyling() {
        try {
            // Get the stage and apply Bootstrap CSS
            if (backButton != null) {
                // backButton is used only to reach the scene. If the root is not in a scene yet,
                // the listener applies the sheets whenever a scene is set, including any later
                // one.
                Scene scene = backButton.getScene();
                if (scene != null) {
                    applyBootstrapToScene(scene);
                } else {
                    // If scene is not available yet, add listener
                    backButton.sceneProperty().addListener((obs, oldScene, newScene) -> {
                        if (newScene != null) {
                            applyBootstrapToScene(newScene);
                        }
                    });
                }
            }
        } catch (Exception e) {
            logger.error("Error applying Bootstrap styling: {}", e.getMessage(), e);
        }
    }

    /**
     * Adds the BootstrapFX sheet, then the optional right-to-left sheet, each only when the scene
     * does not already have it, so repeated listener calls do not stack copies. The order matters
     * because a later sheet wins when two rules are equally specific.
     */
    private void applyBootstrapToScene(Scene scene) {
        try {
            logger.info("=== BootstrapFX Application Status ===");
            logger.info("Scene found: {}", scene != null);
            logger.info("Current stylesheets before Bootstrap: {}", scene.getStylesheets().size());

            // Debug: Print existing stylesheets
            for (int i = 0; i < scene.getStylesheets().size(); i++) {
                logger.info("Existing stylesheet {}: {}", i, scene.getStylesheets().get(i));
            }

            // Add BootstrapFX stylesheet
            String bootstrapCss = BootstrapFX.bootstrapFXStylesheet();
            logger.info("BootstrapFX stylesheet URL: {}", bootstrapCss);

            if (!scene.getStylesheets().contains(bootstrapCss)) {
                scene.getStylesheets().add(bootstrapCss);
                logger.info("BootstrapFX stylesheet added successfully");
            }

            // Add custom RTL enhancements stylesheet for Arabic UI
            try {
                // getResource returns null when the file is absent. The NullPointerException from
                // toExternalForm is what the inner catch treats as the optional sheet being
                // missing.
                String rtlStylesheet = getClass().getResource("/com/example/demo/styles/bootstrap-rtl-enhancements.css").toExternalForm();
                if (!scene.getStylesheets().contains(rtlStylesheet)) {
                    scene.getStylesheets().add(rtlStylesheet);
                    logger.info("Custom RTL enhancements stylesheet added: {}", rtlStylesheet);
                }
            } catch (Exception e) {
                logger.warn("Custom RTL stylesheet not found (this is optional): {}", e.getMessage());
            }

            // Verify the stylesheet was added
            logger.info("Total stylesheets after Bootstrap: {}", scene.getStylesheets().size());

            // Debug: Print all stylesheets
            for (int i = 0; i < scene.getStylesheets().size(); i++) {
                logger.info("Final stylesheet {}: {}", i, scene.getStylesheets().get(i));
            }

            logger.info("=== BootstrapFX Application Complete ===");
        } catch (Exception e) {
            logger.error("Error applying Bootstrap styling to scene: {}", e.getMessage(), e);
        }
    }

    // Apply Bootstrap form styling
    private void applyFormStyles() {
        // Apply form control classes to text fields
        styleTextField(clientNameField);
        styleTextField(clientPhoneField);
        styleTextField(clientSecondaryPhoneField);
        styleTextField(clientEmailField);
        styleTextField(clientAddressField);
        styleTextField(clientNationalIdField);
        styleTextField(clientCommercialRegisterField);
        styleTextArea(notesField);

        // Apply form control classes to radio buttons
        styleRadioButton(clientTypeIndividualRadio);
        styleRadioButton(clientTypeCompanyRadio);
        styleRadioButton(clientStatusSingleRadio);
        styleRadioButton(clientStatusMarriedRadio);
        styleRadioButton(clientStatusDivorcedRadio);
        styleRadioButton(clientStatusWidowedRadio);

        // Apply button styling
        styleButton(saveClientButton, "btn-primary");
        styleButton(cancelButton, "btn-outline-secondary");
        styleButton(attachFileButton, "btn-warning");
        styleButton(backButton, "btn-outline-secondary");
    }

    /**
     * Replaces the older modern-text-field class with the Bootstrap form-control set. The contains
     * check keeps repeated calls from adding the classes twice, and a null field is skipped.
     */
    private void styleTextField(TextField field) {
        if (field != null) {
            // Remove modern-text-field class and add Bootstrap classes
            field.getStyleClass().removeAll("modern-text-field");
            if (!field.getStyleClass().contains("form-control")) {
                field.getStyleClass().addAll("form-control", "form-control-lg",
                        "enhanced-form-field");
            }
        }
    }

    private void styleTextArea(TextArea area) {
        if (area != null) {
            // Remove modern-text-field class and add Bootstrap classes
            area.getStyleClass().removeAll("modern-text-field");
            if (!area.getStyleClass().contains("form-control")) {
                area.getStyleClass().addAll("form-control", "form-control-lg",
                        "enhanced-form-field");
            }
        }
    }

    /**
     * Same pattern for combo boxes, keyed on form-select instead of form-control.
     */
    private void styleComboBox(ComboBox<String> combo) {
        if (combo != null) {
            // Remove modern-combo class and add Bootstrap classes
            combo.getStyleClass().removeAll("modern-combo");
            if (!combo.getStyleClass().contains("form-select")) {
                combo.getStyleClass().addAll("form-control", "form-select",
                        "enhanced-form-field");
            }
        }
    }

    /**
     * Each class is checked on its own, so a radio that already has one of them still gets the
     * other.
     */
    private void styleRadioButton(RadioButton radio) {
        if (radio != null) {
            // Remove modern-radio class and add Bootstrap classes
            radio.getStyleClass().removeAll("modern-radio");
            if (!radio.getStyleClass().contains("form-check-input")) {
                radio.getStyleClass().add("form-check-input");
            }
            if (!radio.getStyleClass().contains("enhanced-radio")) {
                radio.getStyleClass().add("enhanced-radio");
            }
        }
    }

    /**
     * The older button classes are removed first, so their rules stop applying next to the
     * Bootstrap ones.
     */
    private void styleButton(Button button, String bootstrapClass) {
        if (button != null) {
            // Remove modern button classes and add Bootstrap classes
            button.getStyleClass().removeAll("modern-back-button", "primary-button", "secondary-button", "attachment-button");
            if (!button.getStyleClass().contains("btn")) {
                button.getStyleClass().addAll("btn", bootstrapClass, "btn-lg",
                        "enhanced-btn");
            }
        }
    }

    /**
     * Sets JVM-wide system properties with prism and javafx prefixes. The method runs on every
     * load of this view, and the values apply to the whole process, not just this window.
     */
    private void configureJavaFxProperties() {
        // Performance optimizations
        System.setProperty("prism.order", "sw");
        System.setProperty("prism.text", "t2k");
        System.setProperty("prism.lcdtext", "false");
        System.setProperty("javafx.animation.fullspeed", "false");
        System.setProperty("prism.vsync", "false");
        System.setProperty("prism.maxTextureSize", "1024");
        System.setProperty("prism.threadcheck", "false");
        System.setProperty("prism.useDirectArena", "false");
    }

    /**
     * The groups exist only after this runs. Listeners are attached after the default selections
     * are made, so those selections do not fire them; initDefaultClientType applies the starting
     * layout instead.
     */
    private void setupToggleGroups() {
        // Client type toggle group
        clientTypeGroup = new ToggleGroup();
        if (clientTypeIndividualRadio != null && clientTypeCompanyRadio != null) {
            clientTypeIndividualRadio.setToggleGroup(clientTypeGroup);
            clientTypeCompanyRadio.setToggleGroup(clientTypeGroup);
            clientTypeIndividualRadio.setSelected(true);

            clientTypeGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal != null) {
                    if (newVal == clientTypeIndividualRadio) {
                        updateClientTypeFields("فرد");
                    } else if (newVal == clientTypeCompanyRadio) {
                        updateClientTypeFields("شركة");
                    }
                }
            });
        }

        // Client status toggle group
        clientStatusGroup = new ToggleGroup();
        // Only the single radio is tested, so the FXML has to provide all four status radios
        // together.
        if (clientStatusSingleRadio != null) {
            clientStatusSingleRadio.setToggleGroup(clientStatusGroup);
            clientStatusMarriedRadio.setToggleGroup(clientStatusGroup);
            clientStatusDivorcedRadio.setToggleGroup(clientStatusGroup);
            clientStatusWidowedRadio.setToggleGroup(clientStatusGroup);
        }

        // Client source toggle group
        clientSourceGroup = new ToggleGroup();
        if (clientSourceOfficeRadio != null && clientSourceExternalRadio != null) {
            clientSourceOfficeRadio.setToggleGroup(clientSourceGroup);
            clientSourceExternalRadio.setToggleGroup(clientSourceGroup);
            clientSourceOfficeRadio.setSelected(true);

            clientSourceGroup.selectedToggleProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal != null) {
                    // Any selected toggle other than the external radio counts as the office
                    // source.
                    boolean isExternal = newVal == clientSourceExternalRadio;
                    setVisibleManaged(externalSourceContainer, isExternal);
                    if (!isExternal && externalSourceField != null) {
                        externalSourceField.clear();
                    }
                }
            });
        }
    }

    /**
     * Handlers are set in code rather than in FXML, each one only when its button was injected.
     * The phone formatting listeners are added here as well, before any user input.
     */
    private void setupButtonActions() {
        if (backButton != null) {
            backButton.setOnAction(this::handleBackButton);
        }
        if (saveClientButton != null) {
            saveClientButton.setOnAction(this::handleSaveClient);
        }
        if (cancelButton != null) {
            cancelButton.setOnAction(this::handleClearFields);
        }
        if (addPoaButton != null) {
            addPoaButton.setOnAction(this::openAddPoaDialog);
        }
        if (attachFileButton != null) {
            attachFileButton.setOnAction(this::handleAttachFiles);
        }
        if (selectExistingClientButton != null) {
            selectExistingClientButton.setOnAction(this::handleSelectExistingClient);
        }

        // Setup auto-formatting for phone fields
        setupFieldFormatting();
    }

    /**
     * Setup input formatting for phone fields
     */
    private void setupFieldFormatting() {
        // Format client phone field
        if (clientPhoneField != null) {
            clientPhoneField.focusedProperty().addListener((obs, oldVal, newVal) -> {
                // newVal is the new focus state, so false means focus has just left the field.
                // Blank text is left untouched.
                if (!newVal) {
                    // Focus lost - format phone number
                    String phone = clientPhoneField.getText();
                    if (phone != null && !phone.trim().isEmpty()) {
                        String formattedPhone = PhoneUtils.normalizePhoneWithDefaultCode(phone);
                        clientPhoneField.setText(formattedPhone);
                    }
                }
            });
        }

        // Format secondary client phone field
        if (clientSecondaryPhoneField != null) {
            // The secondary number is normalized the same way on focus loss, but the save task
            // never validates it.
            clientSecondaryPhoneField.focusedProperty().addListener((obs, oldVal, newVal) -> {
                if (!newVal) {
                    // Focus lost - format phone number
                    String phone = clientSecondaryPhoneField.getText();
                    if (phone != null && !phone.trim().isEmpty()) {
                        String formattedPhone = PhoneUtils.normalizePhoneWithDefaultCode(phone);
                        clientSecondaryPhoneField.setText(formattedPhone);
                    }
                }
            });
        }
    }

    /**
     * Applies the individual layout and the empty file label directly, because the radio selection
     * made in setupToggleGroups happened before its listener existed.
     */
    private void initDefaultClientType() {
        updateClientTypeFields("فرد");
        updateFileCounter();
    }

    /**
     * Arrays.asList accepts nulls, so a step box absent from the FXML stays in the list as null.
     * The click setup and updateStepStyles both skip nulls.
     */
    private void initializeSteps() {
        // Store step containers in order
        stepContainers.addAll(Arrays.asList(step1Container, step2Container));

        // Initialize with current client if available
        if (client != null) {
            logger.info("Initialized controller for client ID: {}", client.getId());
        }

        // Initialize step completion status
        for (int i = 1; i <= 10; i++) {
            stepCompleted.put(i, false);
        }

        // Setup click handlers
        setupStepClickHandlers();
        updateStepStyles();
    }

    private void setupStepClickHandlers() {
        // Make steps clickable for navigation (optional feature)
        if (step1Container != null) {
            // Step 1 maps to the client-data name, for which loadStepView returns at once, since
            // this view is step 1.
            step1Container.setOnMouseClicked(e -> navigateToStep(1, "client-data"));
        }
        if (step2Container != null) {
            step2Container.setOnMouseClicked(e -> navigateToStep(2, "power-of-attorney"));
        }
    }

    /**
     * Checks in a fixed order: a running save blocks all navigation, then any step after 1 needs a
     * saved client in the client field; only then is the view loaded.
     */
    private void navigateToStep(int stepNumber, String stepName) {
        if (saveInProgress.get()) {
            showAlertLater("تحذير", "يرجى انتظار انتهاء العملية الحالية");
            return;
        }

        // Only allow navigation if client is saved (except for step 1)
        if (stepNumber > 1 && client == null) {
            showAlertLater("تنبيه", "يجب حفظ بيانات الموكل أولاً قبل الانتقال للخطوات التالية");
            return;
        }

        loadStepView(stepNumber, stepName);
    }

    private void loadStepView(int stepNumber, String stepName) {
        try {
            String fxmlPath = null;

            // Only the two report names replace the window's scene, and opposing-counsel falls
            // through to the police report view. client-data returns without doing anything, and
            // any other name shows an unknown-step alert.
            switch (stepName) {
                case "client-data":
                    // Stay in current view
                    return;
                case "opposing-counsel":
                case "police-report":
                    fxmlPath = "/com/example/demo/add-police-report.fxml";

                    if (fxmlPath != null) {
                        FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
                        Parent root = loader.load();
                        Stage stage = (Stage) backButton.getScene().getWindow();
                        stage.setScene(new Scene(root));
                        logger.info("Navigated to step {} - {}", stepNumber, stepName);
                    }
                    break;
                default:
                    showAlertLater("خطأ", "خطوة غير معروفة");
                    break;
            }
        } catch (IOException e) {
            logger.error("Failed to navigate to step {} - {}", stepNumber, stepName, e);
            showAlertLater("خطأ", "حدث خطأ أثناء الانتقال للخطوة المطلوبة");
        }
    }

    // Call this method when user completes a step
    public void markStepCompleted(int stepNumber) {
        // Public, so code holding this controller can mark a step. handleSaveClient calls it with
        // 1 after a successful save.
        stepCompleted.put(stepNumber, true);
        updateStepStyles();
    }

    /**
     * Only ever adds the completed look. An incomplete step keeps whatever classes it already has,
     * so setting a flag back to false does not change its box.
     */
    private void updateStepStyles() {
        for (int i = 0; i < stepContainers.size(); i++) {
            int stepNumber = i + 1;
            HBox container = stepContainers.get(i);

            if (container != null) {
                if (stepCompleted.getOrDefault(stepNumber, false)) {
                    // Completed step - show as completed
                    container.getStyleClass().removeAll("step-pending", "step-active");
                    if (!container.getStyleClass().contains("step-completed")) {
                        container.getStyleClass().add("step-completed");
                    }
                }

            }
        }
    }


    /**
     * The image is decoded on the worker thread, and only the scene graph change is posted to the
     * FX thread. A missing icon gives null and leaves the button without a graphic.
     */
    private void loadBackIconAsync() {
        workerExecutor.submit(() -> {
            try {
                Image backIcon = loadImage("/com/example/demo/icons/back-arrow.png");
                Platform.runLater(() -> {
                    if (backButton != null && backIcon != null) {
                        ImageView imageView = new ImageView(backIcon);
                        imageView.setFitHeight(18);
                        imageView.setFitWidth(18);
                        imageView.setSmooth(false); // Performance optimization
                        imageView.setCache(false); // Performance optimization
                        backButton.setGraphic(imageView);
                    }
                });
            } catch (Exception e) {
                logger.warn("Could not load back icon: " + e.getMessage());
            }
        });
    }

    /**
     * Marks the three required fields on every focus change. Leaving a field blank gives
     * is-invalid; any other change, including gaining focus, gives is-valid. These classes only
     * affect the look; validateRequiredFields does the real check on save.
     */
    private void setupFieldValidation() {
        // Add visual validation feedback for required fields using Bootstrap classes
        if (clientNameField != null) {
            clientNameField.focusedProperty().addListener((obs, oldVal, newVal) -> {
                if (!newVal && clientNameField.getText().trim().isEmpty()) {
                    // Required field is empty - add Bootstrap error styling
                    clientNameField.getStyleClass().removeAll("is-valid");
                    if (!clientNameField.getStyleClass().contains("is-invalid")) {
                        clientNameField.getStyleClass().add("is-invalid");
                    }
                } else {
                    // Use Bootstrap validation classes
                    clientNameField.getStyleClass().removeAll("is-invalid");
                    if (!clientNameField.getStyleClass().contains("is-valid")) {
                        clientNameField.getStyleClass().add("is-valid");
                    }
                }
            });
        }

        if (clientPhoneField != null) {
            clientPhoneField.focusedProperty().addListener((obs, oldVal, newVal) -> {
                if (!newVal && clientPhoneField.getText().trim().isEmpty()) {
                    clientPhoneField.getStyleClass().removeAll("is-valid");
                    if (!clientPhoneField.getStyleClass().contains("is-invalid")) {
                        clientPhoneField.getStyleClass().add("is-invalid");
                    }
                } else {
                    clientPhoneField.getStyleClass().removeAll("is-invalid");
                    if (!clientPhoneField.getStyleClass().contains("is-valid")) {
                        clientPhoneField.getStyleClass().add("is-valid");
                    }
                }
            });
        }

        if (clientAddressField != null) {
            clientAddressField.focusedProperty().addListener((obs, oldVal, newVal) -> {
                if (!newVal && clientAddressField.getText().trim().isEmpty()) {
                    clientAddressField.getStyleClass().removeAll("is-valid");
                    if (!clientAddressField.getStyleClass().contains("is-invalid")) {
                        clientAddressField.getStyleClass().add("is-invalid");
                    }
                } else {
                    clientAddressField.getStyleClass().removeAll("is-invalid");
                    if (!clientAddressField.getStyleClass().contains("is-valid")) {
                        clientAddressField.getStyleClass().add("is-valid");
                    }
                }
            });
        }
    }
    private void updateClientTypeFields(String clientType) {
        // Any value other than the individual string is treated as company. The fields of the type
        // being hidden are cleared, so a switch of type drops the other type's values from the
        // form.
        boolean isIndividual = "فرد".equals(clientType);

        setVisibleManaged(nationalIdContainer, isIndividual);
        setVisibleManaged(commercialRegisterContainer, !isIndividual);
        setVisibleManaged(maritalStatusContainer, isIndividual);

        // Clear hidden field values
        if (isIndividual) {
            if (clientCommercialRegisterField != null) {
                clientCommercialRegisterField.clear();
            }
        } else {
            if (clientNationalIdField != null) {
                clientNationalIdField.clear();
            }
            if (clientStatusGroup != null) {
                clientStatusGroup.selectToggle(null);
            }
        }
    }

    /**
     * Both flags change together: a node that is only invisible still takes layout space, and one
     * that is only unmanaged is still drawn.
     */
    private void setVisibleManaged(javafx.scene.Node node, boolean visibleAndManaged) {
        if (node != null) {
            node.setVisible(visibleAndManaged);
            node.setManaged(visibleAndManaged);
        }
    }
    /**
     * Refused while a save runs. The destination comes from navigationOrigin in the session: the
     * client list name returns to that list, and any other value, or no value, goes to the main
     * view.
     */
    private void handleBackButton(ActionEvent event) {
        if (saveInProgress.get()) {
            showAlertLater("تحذير", "يرجى انتظار انتهاء العملية الحالية");
            return;
        }

        // Check where we came from using SessionManager
        SessionManager session = SessionManager.getInstance();
        Object navigationOrigin = session.getData("navigationOrigin");

        if ("ClientListView".equals(navigationOrigin)) {
            // Return to client list view
            try {
                Parent root = FXMLLoader.load(getClass().getResource("/com/example/demo/client-listview.fxml"));
                Scene scene = new Scene(root);
                Stage stage = (Stage) backButton.getScene().getWindow();
                stage.setScene(scene);
                stage.setTitle("قائمة الموكلين");
            } catch (Exception e) {
                logger.error("Failed to navigate to client list view", e);
                showAlertLater("خطأ", "حدث خطأ أثناء العودة إلى قائمة الموكلين");
            }
        } else {
            // Default: Navigate to main view
            navigateToMainView();
        }
    }
    /**
     * saveInProgress is claimed with compareAndSet before anything else, so a second click during
     * validation or saving is refused. Every early return and every failure path sets it back to
     * false; without that, the form would stay locked.
     */
    private void handleSaveClient(ActionEvent event) {

        // حماية إضافية في الأعلى
        if (!saveInProgress.compareAndSet(false, true)) {
            showAlertLater("تحذير", "العملية قيد التنفيذ، يرجى الانتظار");
            return;
        }

        try {
            // Validation and the conflict dialogs run on the FX thread before any background work.
            // Both show their own messages, so this method only releases the flag.
            if (!validateRequiredFields()) {
                saveInProgress.set(false);
                return;
            }

            if (!checkConflicts()) {
                saveInProgress.set(false);
                return;
            }

            // Only changes the button's state and caption; the atomic flag is what guards against
            // a second save.
            setSaveInProgress(true);

            Task<Void> saveTask = createSaveClientTask();
            // Task handlers already run on the FX thread, and the runLater defers the work one
            // more pulse. On success, step 1 is marked and the follow-up dialog offers the next
            // screen.
            saveTask.setOnSucceeded(e -> {
                Platform.runLater(() -> {
                    setSaveInProgress(false);
                    saveInProgress.set(false);
                    markStepCompleted(1);
                    showSaveSuccessDialog("حفظ البيانات", "تم حفظ البيانات");
                });
            });

            saveTask.setOnFailed(e -> {
                Platform.runLater(() -> {
                    setSaveInProgress(false);
                    saveInProgress.set(false);
                    Throwable error = saveTask.getException();
                    logger.error("Save task failed", error);
                    showSaveError(error);
                });
            });

            // If the worker is still busy with the icon load or an earlier task, this task waits
            // in the queue.
            workerExecutor.submit(saveTask);

        } catch (Exception e) {
            saveInProgress.set(false);
            setSaveInProgress(false);
            logger.error("Error in handleSaveClient", e);
            showAlertLater("خطأ", "حدث خطأ غير متوقع");
        }
    }
    /**
     * Duplicates are found with List.contains, which uses File.equals and so compares path names.
     * The same file reached through a different path counts as a new one.
     */
    private void handleAttachFiles(ActionEvent event) {
        if (saveInProgress.get()) {
            showAlertLater("تحذير", "يرجى انتظار انتهاء العملية الحالية");
            return;
        }

        try {
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("اختر المرفقات");

            // Add all file types support
            fileChooser.getExtensionFilters().clear(); // Remove default filters

            // Add a general "All Files" filter first
            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("جميع الملفات", "*.*")
            );


            Stage stage = (Stage) attachFileButton.getScene().getWindow();
            // showOpenMultipleDialog returns null when the user cancels, and the check below
            // treats that like an empty choice.
            List<File> selectedFiles = fileChooser.showOpenMultipleDialog(stage);

            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                int newFilesCount = 0;
                int duplicateCount = 0;

                for (File file : selectedFiles) {
                    // Check for duplicate files by path
                    if (!attachedFiles.contains(file)) {
                        attachedFiles.add(file);
                        newFilesCount++;
                        logger.info("File attached: {} (Size: {} bytes)", file.getName(), file.length());
                    } else {
                        duplicateCount++;
                    }
                }

                updateFileCounter();

                // Provide detailed feedback
                if (newFilesCount > 0) {
                    // For example, choosing three files of which one is already attached adds two
                    // and reports one ignored duplicate.
                    String message = String.format("تم إضافة %d ملف(ات)", newFilesCount);
                    if (duplicateCount > 0) {
                        message += String.format(" (تم تجاهل %d ملف مكرر)", duplicateCount);
                    }
                    logger.info("Files attached: {}, Total: {}", newFilesCount, attachedFiles.size());
                    showAlertLater("إضافة ملفات", message);
                } else if (duplicateCount > 0) {
                    showAlertLater("تنبيه", "جميع الملفات المحددة موجودة مسبقاً");
                }
            }
        } catch (Exception e) {
            logger.error("Error attaching files", e);
            showAlertLater("خطأ", "حدث خطأ أثناء إرفاق الملفات: " + e.getMessage());
        }
    }

    /**
     * Show dialog to select an existing client
     */
    private void showSelectClientDialog() {
        try {
            // Create a custom dialog for client selection
            Dialog<Client> dialog = new Dialog<>();
            dialog.setTitle("اختر موكل موجود");
            dialog.setHeaderText("اختر موكل من القائمة لإضافة قضية جديدة");

            // Create dialog content
            VBox dialogContent = new VBox(15);
            dialogContent.setPadding(new Insets(20));
            dialogContent.setPrefWidth(500);

            // Simple search field
            TextField searchField = new TextField();
            searchField.setPromptText("البحث عن موكل...");
            searchField.setStyle("-fx-font-size: 14px; -fx-padding: 8px;");

            // Client list (shows the current page)
            ListView<Client> clientListView = new ListView<>();
            // The list view shows clientSearchResults itself, so loadClientsPage changes the
            // visible rows by changing that list.
            clientListView.setItems(clientSearchResults);
            clientListView.setPrefHeight(300);
            clientListView.setStyle("-fx-font-size: 14px;");

            // Custom cell factory for better display
            clientListView.setCellFactory(lv -> new ClientNamePhoneCell(this));

            // Simple pagination controls
            HBox paginationControls = new HBox(10);
            paginationControls.setAlignment(Pos.CENTER);

            Button prevButton = new Button("السابق");
            prevButton.setStyle("-fx-font-size: 12px;");

            Button nextButton = new Button("التالي");
            nextButton.setStyle("-fx-font-size: 12px;");

            Label pageLabel = new Label();
            pageLabel.setStyle("-fx-font-size: 12px;");

            paginationControls.getChildren().addAll(prevButton, pageLabel, nextButton);

            // Setup search functionality
            searchField.textProperty().addListener((obs, oldVal, newVal) -> {
                // Every change to the search text restarts from the first page: the offset is
                // reset and the list cleared before the database query, which runs on the FX
                // thread.
                if (newVal != null && !newVal.trim().isEmpty()) {
                    clientSearchText = newVal.toLowerCase().trim();
                } else {
                    clientSearchText = "";
                }
                pageOffset = 0;
                clientSearchResults.clear();
                hasMoreClients = true;
                loadClientsPage();
                updatePageLabel(pageLabel);
            });

            // Setup pagination buttons
            prevButton.setOnAction(e -> { goToPreviousPage(); updatePageLabel(pageLabel); });
            nextButton.setOnAction(e -> { goToNextPage(); updatePageLabel(pageLabel); });

            // Add components to dialog
            dialogContent.getChildren().addAll(
                    new Label("البحث عن موكل:"),
                    searchField,
                    new Separator(),
                    clientListView,
                    paginationControls
            );

            dialog.getDialogPane().setContent(dialogContent);

            // Add buttons
            ButtonType selectButtonType = new ButtonType("اختيار", ButtonBar.ButtonData.OK_DONE);

            dialog.getDialogPane().getButtonTypes().addAll(selectButtonType, ButtonType.CANCEL);

            // Enable/disable select button based on selection
            Button selectButton = (Button) dialog.getDialogPane().lookupButton(selectButtonType);
            // lookupButton returns the node created for that button type. It starts disabled, and
            // the selection listener enables it only while a client is selected.
            selectButton.setDisable(true);

            clientListView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
                selectButton.setDisable(newVal == null);
            });

            // Set result converter
            dialog.setResultConverter(dialogButton -> {
                // Only the select button produces a client. Cancel gives null, which showAndWait
                // turns into an empty Optional.
                if (dialogButton == selectButtonType) {
                    return clientListView.getSelectionModel().getSelectedItem();
                }
                return null;
            });

            // Load initial data
            pageOffset = 0;
            clientSearchText = "";
            hasMoreClients = true;
            loadClientsPage();
            updatePageLabel(pageLabel);

            // Show dialog and handle result
            Optional<Client> result = dialog.showAndWait();
            // showAndWait returns only after this dialog has closed, so the action dialog opens
            // after it.
            result.ifPresent(this::onClientSelected);

        } catch (Exception e) {
            logger.error("Error showing client selection dialog", e);
            showAlertLater("خطأ", "حدث خطأ أثناء فتح نافذة اختيار الموكل");
        }
    }

    /**
     * Load one page of clients from DB (or search results).
     */
    private void loadClientsPage() {

        // loadingClients stops a second load from starting while one is running, and finally
        // always clears it.
        if (loadingClients) return;

        loadingClients = true;

        try {
            // Always fetch paged data from DB
            List<Client> page;
            // Empty search text pages through all clients; otherwise the DAO searches with the
            // lower-cased text.
            if (clientSearchText.isEmpty()) {
                // ALL clients, paged
                page = clientDao.getClientsPage(pageOffset, PAGE_SIZE);
            } else {
                // SEARCH clients, paged
                page = clientDao.searchClients(clientSearchText, pageOffset, PAGE_SIZE);
            }

            // Filter out entries without a valid ID
            List<Client> validClients = page.stream()
                    .filter(c -> c.getId() > 0)
                    .collect(Collectors.toList());

            // Each page replaces the list
            clientSearchResults.setAll(validClients);

            // A full page is taken to mean more rows may follow. For example, 20 valid rows at
            // offset 40 let the next click load offset 60, while 7 rows stop paging.
            hasMoreClients = validClients.size() >= PAGE_SIZE;

        } catch (SQLException e) {
            logger.error("Error loading clients for dialog", e);
            showAlertLater("خطأ", "فشل في تحميل قائمة الموكلين");
        } finally {
            loadingClients = false;
        }
    }

    /**
     * Advances only when the last load was full. The loaded page replaces the shown list.
     */
    private void goToNextPage() {
        if (!hasMoreClients) return;
        pageOffset += PAGE_SIZE;
        loadClientsPage();
    }

    /**
     * Steps back one page and never below offset 0. The loaded page replaces the shown list.
     */
    private void goToPreviousPage() {
        if (pageOffset <= 0) return;
        pageOffset = Math.max(0, pageOffset - PAGE_SIZE);
        loadClientsPage();
    }

    /**
     * Page numbers start at 1: offset 0 shows page 1, and offset 40 with a page size of 20 shows
     * page 3.
     */
    private void updatePageLabel(Label pageLabel) {
        int currentPage = (pageOffset / PAGE_SIZE) + 1;
        pageLabel.setText("الصفحة " + currentPage);
    }

    /**
     * Handle selected client from dialog
     */
    private void onClientSelected(Client selectedClient) {
        if (selectedClient == null) return;

        showClientInfoDialog(selectedClient);
    }

    /**
     * Show popup with client information and options
     */
    private void showClientInfoDialog(Client selectedClient) {
        try {
            // The owner window is taken from backButton, so this needs the form to be showing in a
            // stage.
            Stage currentStage = (Stage) backButton.getScene().getWindow();

            Dialog<String> infoDialog = new Dialog<>();
            infoDialog.setTitle("بيانات الموكل");
            infoDialog.setHeaderText(null);
            infoDialog.initOwner(currentStage);
            infoDialog.initModality(Modality.APPLICATION_MODAL);

            // Main content
            VBox mainContent = new VBox(20);
            mainContent.setAlignment(Pos.CENTER);
            mainContent.setPadding(new Insets(30));
            mainContent.setStyle("-fx-background-color: -bg-main;");

            // Avatar/Icon
            Label avatarIcon = new Label("👤");
            avatarIcon.setStyle("-fx-font-size: 48px;");

            // Client Name
            Label nameLabel = new Label(selectedClient.getName() != null ? selectedClient.getName() : "غير محدد");
            nameLabel.setStyle("-fx-font-size: 22px; -fx-font-weight: bold; -fx-text-fill: -text-primary;");

            // Client Type Badge
            Label typeBadge = new Label(selectedClient.getClientType() != null ? selectedClient.getClientType() : "فرد");
            typeBadge.setStyle("-fx-font-size: 13px; -fx-text-fill: -text-on-primary; -fx-background-color: -primary-color; -fx-padding: 4px 14px; -fx-background-radius: 12px;");

            // Details Grid
            GridPane detailsGrid = new GridPane();
            detailsGrid.setHgap(20);
            detailsGrid.setVgap(12);
            detailsGrid.setPadding(new Insets(20));
            detailsGrid.setStyle("-fx-background-color: -bg-card; -fx-border-color: -border-default; -fx-border-radius: 10px; -fx-background-radius: 10px;");
            detailsGrid.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);

            // row advances only when a line is added. Phone and address always take a row and show
            // the fallback text when blank, while optional values are skipped, so the rows stay
            // contiguous.
            int row = 0;
            addInfoRow(detailsGrid, "📱 الهاتف:", selectedClient.getPhone(), row++);
            if (selectedClient.getSecondaryPhone() != null && !selectedClient.getSecondaryPhone().isEmpty()) {
                addInfoRow(detailsGrid, "📞 هاتف ثانوي:", selectedClient.getSecondaryPhone(), row++);
            }
            addInfoRow(detailsGrid, "📍 العنوان:", selectedClient.getAddress(), row++);
            if (selectedClient.getEmail() != null && !selectedClient.getEmail().isEmpty()) {
                addInfoRow(detailsGrid, "✉️ البريد:", selectedClient.getEmail(), row++);
            }
            if (selectedClient.getNationalId() != null && !selectedClient.getNationalId().isEmpty()) {
                addInfoRow(detailsGrid, "🪪 رقم الهوية:", selectedClient.getNationalId(), row++);
            }
            if (selectedClient.getCommercialRegister() != null && !selectedClient.getCommercialRegister().isEmpty()) {
                addInfoRow(detailsGrid, "📋 السجل التجاري:", selectedClient.getCommercialRegister(), row++);
            }
            if (selectedClient.getMaritalStatus() != null && !selectedClient.getMaritalStatus().isEmpty()) {
                addInfoRow(detailsGrid, "💍 الحالة الاجتماعية:", selectedClient.getMaritalStatus(), row++);
            }

            // Question label
            javafx.scene.control.Label questionLabel = new javafx.scene.control.Label("ماذا تريد أن تفعل؟");
            questionLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: #495057; -fx-font-weight: bold;");

            // Action buttons
            HBox buttonsRow = new HBox(12);
            buttonsRow.setAlignment(Pos.CENTER);

            Button updateButton = new Button("تحديث بيانات الموكل");
            updateButton.setStyle("-fx-background-color: #ffc107; -fx-text-fill: #212529; " +
                    "-fx-font-size: 14px; -fx-font-weight: bold; -fx-padding: 12px 20px; " +
                    "-fx-background-radius: 8px; -fx-cursor: hand;");
            // createIcon returns null when the image cannot be loaded, and the button then has no
            // graphic.
            updateButton.setGraphic(createIcon("@icons/edit.png"));
            updateButton.setOnAction(e -> {
                infoDialog.setResult("update");
                infoDialog.close();
            });

            Button addLawsuitBtn = new Button("إضافة قضية");
            addLawsuitBtn.setStyle("-fx-background-color: #0d6efd; -fx-text-fill: white; " +
                    "-fx-font-size: 14px; -fx-font-weight: bold; -fx-padding: 12px 20px; " +
                    "-fx-background-radius: 8px; -fx-cursor: hand;");
            addLawsuitBtn.setGraphic(createIcon("@icons/action.png"));
            addLawsuitBtn.setOnAction(e -> {
                infoDialog.setResult("lawsuit");
                infoDialog.close();
            });

            buttonsRow.getChildren().addAll(updateButton, addLawsuitBtn);

            // Second row for registration buttons
            HBox buttonsRow2 = new HBox(12);
            buttonsRow2.setAlignment(Pos.CENTER);

            Button addCommercialBtn = new Button("إضافة سجل تجاري");
            addCommercialBtn.setStyle("-fx-background-color: #6c757d; -fx-text-fill: white; " +
                    "-fx-font-size: 14px; -fx-font-weight: bold; -fx-padding: 12px 20px; " +
                    "-fx-background-radius: 8px; -fx-cursor: hand;");
            addCommercialBtn.setGraphic(createIcon("@icons/commercial.png"));
            addCommercialBtn.setOnAction(e -> {
                infoDialog.setResult("commercial");
                infoDialog.close();
            });

            Button addCompanyBtn = new Button("إضافة تأسيس شركة");
            addCompanyBtn.setStyle("-fx-background-color: #6c757d; -fx-text-fill: white; " +
                    "-fx-font-size: 14px; -fx-font-weight: bold; -fx-padding: 12px 20px; " +
                    "-fx-background-radius: 8px; -fx-cursor: hand;");
            addCompanyBtn.setGraphic(createIcon("@icons/company-establishment.png"));
            addCompanyBtn.setOnAction(e -> {
                infoDialog.setResult("company");
                infoDialog.close();
            });

            buttonsRow2.getChildren().addAll(addCommercialBtn, addCompanyBtn);

            // Assemble dialog
            mainContent.getChildren().addAll(
                    avatarIcon,
                    nameLabel,
                    typeBadge,
                    new Separator(),
                    detailsGrid,
                    new Separator(),
                    questionLabel,
                    buttonsRow,
                    buttonsRow2
            );

            DialogPane dialogPane = infoDialog.getDialogPane();
            dialogPane.setContent(mainContent);
            dialogPane.setPrefWidth(580);
            dialogPane.setStyle("-fx-background-color: #f8f9fa; -fx-border-color: #1a237e; " +
                    "-fx-border-width: 2px; -fx-border-radius: 12px; -fx-background-radius: 12px;");

            // Remove default buttons
            dialogPane.getButtonTypes().clear();

            // Show and handle result
            infoDialog.showAndWait().ifPresent(result -> {
                // update loads the client into this form and sets editingClient, so the next save
                // updates that row. The other three choices start a session for the client and
                // leave this screen.
                switch (result) {
                    case "update":
                        // Update client data - load client into form for editing
                        editingClient = selectedClient;
                        populateForm(selectedClient);
                        setFormEditable(true);
                        loadClientPoas(selectedClient);
                        logger.info("Client data loaded for editing: {} (ID: {})", selectedClient.getName(), selectedClient.getId());
                        break;
                    case "lawsuit":
                        // Add lawsuit - prepare session and navigate
                        prepareSession(selectedClient);
                        navigateToLitigants();
                        break;
                    case "commercial":
                        // Add commercial register
                        prepareSession(selectedClient);
                        navigateToCommercialRegister();
                        break;
                    case "company":
                        // Add company establishment
                        prepareSession(selectedClient);
                        navigateToCompanyEstablishment();
                        break;
                }
            });

        } catch (Exception e) {
            logger.error("Error showing client info dialog", e);
            showAlertLater("خطأ", "حدث خطأ أثناء عرض بيانات الموكل");
        }
    }

    /**
     * Add an info row to the details grid
     */
    private void addInfoRow(GridPane grid, String labelText, String value, int row) {
        // Null or empty values show the fixed placeholder. The label goes in column 0 and the
        // value in column 1; the grid's right-to-left orientation mirrors this on screen.
        Label label = new Label(labelText);
        label.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: -text-secondary;");

        Label valueLabel = new Label(value != null && !value.isEmpty() ? value : "غير محدد");
        valueLabel.setStyle("-fx-font-size: 14px; -fx-text-fill: -text-primary;");

        grid.add(label, 0, row);
        grid.add(valueLabel, 1, row);
    }

    /**
     * Populate form with client data immediately
     */
    private void populateForm(Client selectedClient) {
        // Populate basic client information
        clientNameField.setText(selectedClient.getName());
        clientPhoneField.setText(selectedClient.getPhone());
        clientAddressField.setText(selectedClient.getAddress());
        clientSecondaryPhoneField.setText(selectedClient.getSecondaryPhone());
        clientEmailField.setText(selectedClient.getEmail());

        // Set client type
        if ("فرد".equals(selectedClient.getClientType())) {
            // Selecting a type radio fires the group listener, which clears the other type's
            // fields. That is why the national id and register fields are filled only afterwards.
            clientTypeIndividualRadio.setSelected(true);
        } else if ("شركة".equals(selectedClient.getClientType())) {
            clientTypeCompanyRadio.setSelected(true);
        }

        // Set marital status
        if (clientStatusGroup != null) {
            if ("أعزب".equals(selectedClient.getMaritalStatus())) {
                clientStatusSingleRadio.setSelected(true);
            } else if ("متزوج".equals(selectedClient.getMaritalStatus())) {
                clientStatusMarriedRadio.setSelected(true);
            } else if ("مطلق".equals(selectedClient.getMaritalStatus())) {
                clientStatusDivorcedRadio.setSelected(true);
            } else if ("أرمل".equals(selectedClient.getMaritalStatus())) {
                clientStatusWidowedRadio.setSelected(true);
            }
        }

        // Set additional details
        clientNationalIdField.setText(selectedClient.getNationalId());
        clientCommercialRegisterField.setText(selectedClient.getCommercialRegister());

        // Set client source
        if (clientSourceOfficeRadio != null && clientSourceExternalRadio != null) {
            // The container is set directly as well as the radio, because the radio's listener
            // does not fire when the radio is already selected.
            if ("مصدر خارجي".equals(selectedClient.getClientSource())) {
                clientSourceExternalRadio.setSelected(true);
                setVisibleManaged(externalSourceContainer, true);
                if (externalSourceField != null) {
                    externalSourceField.setText(selectedClient.getExternalSource());
                }
            } else {
                clientSourceOfficeRadio.setSelected(true);
                setVisibleManaged(externalSourceContainer, false);
            }
        }
    }

    /**
     * Prepare session with client data
     */
    private void prepareSession(Client selectedClient) {
        // Sets the same three process-wide records as the save task, so the picked client becomes
        // the current one without being saved again.
        SessionManager session = SessionManager.getInstance();
        session.startSession();
        if (session.getBuilder() != null) {
            session.getBuilder().withClient(selectedClient, null);
        }

        StepTracker.setCurrentClient(selectedClient.getId());
        AppState.settings = selectedClient;

        logger.info("Session prepared for client: {} (ID: {})", selectedClient.getName(), selectedClient.getId());
    }

    /**
     * Load client POAs
     */
    private void loadClientPoas(Client selectedClient) {
        // Replaces savedPoas with the client's stored entries. On a database error the previous
        // list and display stay as they were.
        try {
            savedPoas = clientDao.getPowerOfAttorneysByClientId(selectedClient.getId());
            refreshPoaDisplay();
        } catch (SQLException e) {
            logger.error("Error loading client POAs", e);
        }
    }


    /**
     * Posts an information alert to the FX thread, so the caller can be on any thread and is never
     * blocked. showAndWait then runs inside the posted code.
     */
    private void showAlertLater(String title, String message) {
        Platform.runLater(() -> {
            try {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle(title);
                alert.setHeaderText(null);
                alert.setContentText(message);

                // Optimize dialog rendering
                DialogPane dialogPane = alert.getDialogPane();
                if (dialogPane != null && dialogPane.getScene() != null) {
                    dialogPane.getScene().getRoot().setStyle("-fx-effect: none;");
                }

                alert.showAndWait();
            } catch (Exception e) {
                logger.error("Error showing alert", e);
            }
        });
    }

    /**
     * Shows the alert and blocks the calling thread, so it has to be called on the FX thread. The
     * power of attorney dialog callbacks use it because they already run there.
     */
    private void showAlert(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    /**
     * Text fields become read-only through setEditable, and radios through setDisable. Notes and
     * attachments are not affected.
     */
    private void setFormEditable(boolean editable) {
        if (clientNameField != null) clientNameField.setEditable(editable);
        if (clientPhoneField != null) clientPhoneField.setEditable(editable);
        if (clientAddressField != null) clientAddressField.setEditable(editable);
        if (clientSecondaryPhoneField != null) clientSecondaryPhoneField.setEditable(editable);
        if (clientEmailField != null) clientEmailField.setEditable(editable);
        if (clientNationalIdField != null) clientNationalIdField.setEditable(editable);
        if (clientCommercialRegisterField != null) clientCommercialRegisterField.setEditable(editable);
        if (clientTypeIndividualRadio != null) clientTypeIndividualRadio.setDisable(!editable);
        if (clientTypeCompanyRadio != null) clientTypeCompanyRadio.setDisable(!editable);

        // Also disable radio buttons
        if (clientStatusSingleRadio != null) clientStatusSingleRadio.setDisable(!editable);
        if (clientStatusMarriedRadio != null) clientStatusMarriedRadio.setDisable(!editable);
        if (clientStatusDivorcedRadio != null) clientStatusDivorcedRadio.setDisable(!editable);
        if (clientStatusWidowedRadio != null) clientStatusWidowedRadio.setDisable(!editable);
        if (clientSourceOfficeRadio != null) clientSourceOfficeRadio.setDisable(!editable);
        if (clientSourceExternalRadio != null) clientSourceExternalRadio.setDisable(!editable);
        if (externalSourceField != null) externalSourceField.setEditable(editable);
    }

    private void handleSelectExistingClient(ActionEvent event) {
        // Redirect to the client selection dialog
        showSelectClientDialog();
    }

    // Helper method to format file size
    private String formatFileSize(long size) {
        // Uses binary units. 512 bytes prints as 512 B, 1536 bytes as 1.50 KB, and 3,145,728 bytes
        // as 3.00 MB. The format follows the default locale, so the decimal separator can vary.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2f KB", size / 1024.0);
        } else if (size < 1024 * 1024 * 1024) {
            return String.format("%.2f MB", size / (1024.0 * 1024));
        } else {
            return String.format("%.2f GB", size / (1024.0 * 1024 * 1024));
        }
    }

    // Method to clear form fields
    private void clearFormFields() {
        // Restores the start-up defaults: office source with the external box hidden, individual
        // type, and no marital status. If the company radio was selected, selecting individual
        // fires the type listener, which also clears the register field.
        if (clientNameField != null) clientNameField.clear();
        if (clientPhoneField != null) clientPhoneField.clear();
        if (clientSecondaryPhoneField != null) clientSecondaryPhoneField.clear();
        if (clientEmailField != null) clientEmailField.clear();
        if (clientAddressField != null) clientAddressField.clear();
        if (clientNationalIdField != null) clientNationalIdField.clear();
        if (clientCommercialRegisterField != null) clientCommercialRegisterField.clear();
        if (externalSourceField != null) externalSourceField.clear();

        // Reset radio buttons to default
        if (clientSourceOfficeRadio != null) {
            clientSourceOfficeRadio.setSelected(true);
        }

        // Hide external source field
        setVisibleManaged(externalSourceContainer, false);

        // Reset client type to default (فرد)
        if (clientTypeIndividualRadio != null) {
            clientTypeIndividualRadio.setSelected(true);
        }

        // Clear status group selection
        if (clientStatusGroup != null) {
            clientStatusGroup.selectToggle(null);
        }
    }

    /**
     * Changes only the button's state and caption; the saveInProgress AtomicBoolean is the real
     * guard, and this method leaves it alone.
     */
    private void setSaveInProgress(boolean inProgress) {
        if (saveClientButton != null) {
            saveClientButton.setDisable(inProgress);
            saveClientButton.setText(inProgress ? savingButtonText : defaultSaveButtonText);
        }
    }

    /**
     * Chooses the message by exception type. An SQLException, thrown directly or as the cause, gets
     * a database message with its text, a cause that is an IOException gets a file message with the
     * cause's text, and a direct IllegalArgumentException shows its own message. Anything else gets the general message plus the exception text.
     */
    private void showSaveError(Throwable error) {
        String errorTitle = "فشل في حفظ بيانات الموكل";
        String errorMessage = "حدث خطأ أثناء حفظ بيانات الموكل";
        String additionalInfo = "";

        if (error instanceof SQLException || error.getCause() instanceof SQLException) {
            errorTitle = "خطأ في قاعدة البيانات";
            errorMessage = "فشل في حفظ بيانات الموكل في قاعدة البيانات";
            additionalInfo = "تفاصيل الخطأ: " + (error instanceof SQLException ? error : error.getCause()).getMessage();
        } else if (error.getCause() instanceof IOException) {
            errorTitle = "خطأ في الملفات";
            errorMessage = "فشل في حفظ مرفقات الموكل";
            additionalInfo = "تفاصيل الخطأ: " + error.getCause().getMessage();
        } else if (error instanceof IllegalArgumentException) {
            errorTitle = "بيانات غير صحيحة";
            errorMessage = error.getMessage();
            additionalInfo = "يرجى التحقق من البيانات المدخلة وإعادة المحاولة";
        } else {
            additionalInfo = "تفاصيل الخطأ: " + error.getMessage();
        }

        showErrorAlert(errorTitle, errorMessage, additionalInfo);
    }

    /**
     * Calls File.length for every file each time, so sizes reflect the disk as it is now, and a
     * file that no longer exists counts as 0 bytes. For example, two files of 1,000 and 2,000
     * bytes show a total of 2.93 KB.
     */
    private void updateFileCounter() {
        if (fileCounterLabel != null) {
            int count = attachedFiles.size();
            String labelText;

            if (count == 0) {
                labelText = "لا توجد ملفات مرفقة";
            } else {
                long totalSize = attachedFiles.stream().mapToLong(File::length).sum();
                String sizeText = formatFileSize(totalSize);

                if (count == 1) {
                    labelText = String.format("ملف واحد مرفق (%s)", sizeText);
                } else if (count == 2) {
                    labelText = String.format("ملفان مرفقان (%s)", sizeText);
                } else if (count <= 10) {
                    labelText = String.format("%d ملفات مرفقة (%s)", count, sizeText);
                } else {
                    labelText = String.format("%d ملف مرفق (%s)", count, sizeText);
                }
            }

            fileCounterLabel.setText(labelText);

            // Add tooltip with file names if files are attached
            if (count > 0) {
                // The tooltip lists one file per line with its size. It is removed when the list
                // is empty, so no stale names remain.
                StringBuilder tooltipText = new StringBuilder("الملفات المرفقة:\n");
                for (File file : attachedFiles) {
                    tooltipText.append("• ").append(file.getName())
                            .append(" (").append(formatFileSize(file.length())).append(")\n");
                }
                fileCounterLabel.setTooltip(new Tooltip(tooltipText.toString()));
            } else {
                fileCounterLabel.setTooltip(null);
            }
        }
    }



    /**
     * A null field counts as empty, and so does text that is only whitespace.
     */
    private boolean isFieldEmpty(TextField field) {
        return field == null || field.getText().trim().isEmpty();
    }

    /**
     * Turns blank input into null rather than an empty string, so optional values are stored as
     * null. For example, three spaces give null, and "  abc " gives "abc".
     */
    private String getTrimmedText(TextField field) {
        if (field == null) return null;
        String text = field.getText();
        return text == null ? null : text.trim().isEmpty() ? null : text.trim();
    }

    /**
     * Returns the selected radio's label, or null when nothing is selected or the selected toggle
     * is not a RadioButton.
     */
    private String getSelectedRadioText(ToggleGroup group) {
        if (group != null && group.getSelectedToggle() != null) {
            if (group.getSelectedToggle() instanceof RadioButton) {
                return ((RadioButton) group.getSelectedToggle()).getText();
            }
        }
        return null;
    }

    /**
     * Decodes at 18 by 18, keeping the aspect ratio, with no smoothing, to match the back button's
     * fit size. A missing resource or an exception returns null, which computeIfAbsent does not
     * store.
     */
    private Image loadImage(String path) {
        return imageCache.computeIfAbsent(path, key -> {
            try (InputStream is = getClass().getResourceAsStream(key)) {
                if (is != null) {
                    return new Image(is, 18, 18, true, false);
                } else {
                    logger.warn("Image not found: " + key);
                    return null;
                }
            } catch (Exception e) {
                logger.error("Failed to load image: " + key, e);
                return null;
            }
        });
    }
    /**
     * headerText carries the main message and contentText the details. A fixed list of suggested
     * actions is always appended, after a blank line only when there are details.
     */
    private void showErrorAlert(String title, String headerText, String contentText) {
        Platform.runLater(() -> {
            try {
                Alert alert = new Alert(Alert.AlertType.ERROR);
                alert.setTitle(title);
                alert.setHeaderText(headerText);

                // Add additional helpful information
                String fullContent = contentText;
                if (!contentText.isEmpty()) {
                    fullContent += "\n\n";
                }
                fullContent += "الإجراءات المقترحة:\n" +
                        "• تحقق من صحة البيانات المدخلة\n" +
                        "• تأكد من اتصال قاعدة البيانات\n" +
                        "• حاول مرة أخرى بعد بضع ثوان\n" +
                        "• إذا استمر الخطأ، تواصل مع الدعم الفني";

                alert.setContentText(fullContent);

                // Professional styling for error alert
                alert.setResizable(true);
                alert.getDialogPane().setPrefWidth(550);
                alert.getDialogPane().setPrefHeight(350);

                // Apply professional error styling
                DialogPane dialogPane = alert.getDialogPane();
                if (dialogPane != null) {
                    // Set red background for error
                    dialogPane.setStyle(
                            "-fx-font-family: 'Segoe UI', 'Tahoma', sans-serif; " +
                                    "-fx-font-size: 14px; " +
                                    "-fx-background-color: #fff5f5; " +
                                    "-fx-border-color: #dc3545; " +
                                    "-fx-border-width: 3px; " +
                                    "-fx-border-radius: 10px; " +
                                    "-fx-background-radius: 10px; " +
                                    "-fx-effect: dropshadow(gaussian, rgba(220, 53, 69, 0.5), 15, 0, 0, 0);"
                    );

                    // Style the header
                    if (dialogPane.getHeader() != null) {
                        dialogPane.getHeader().setStyle(
                                "-fx-font-weight: bold; " +
                                        "-fx-font-size: 18px; " +
                                        "-fx-text-fill: #dc3545; " +
                                        "-fx-padding: 10px;"
                        );
                    }

                    // Style the content
                    if (dialogPane.getContentText() != null) {
                        dialogPane.setContentText(fullContent);
                        if (dialogPane.getContent() != null) {
                            dialogPane.getContent().setStyle(
                                    "-fx-font-size: 13px; " +
                                            "-fx-text-fill: #495057; " +
                                            "-fx-padding: 15px;"
                            );
                        }
                    }

                    // Add error icon if available
                    try {
                        // The icon is optional; when the resource is absent no graphic is set, and
                        // the alert keeps the standard one for its type.
                        InputStream iconStream = getClass().getResourceAsStream("/com/example/demo/icons/error-icon.png");
                        if (iconStream != null) {
                            Image errorIcon = new Image(iconStream);
                            javafx.scene.image.ImageView graphic = new javafx.scene.image.ImageView(errorIcon);
                            graphic.setFitWidth(64);
                            graphic.setFitHeight(64);
                            alert.setGraphic(graphic);
                        } else {
                            // Create a simple error symbol
                            javafx.scene.control.Label errorSymbol = new javafx.scene.control.Label("⚠");
                            errorSymbol.setStyle(
                                    "-fx-font-size: 48px; " +
                                            "-fx-text-fill: #dc3545; " +
                                            "-fx-font-weight: bold;"
                            );
                        }
                    } catch (Exception iconEx) {
                        logger.error("Error setting error icon", iconEx);
                    }
                }

                alert.showAndWait();
            } catch (Exception e) {
                logger.error("Error showing alert", e);
            }
        });
    }

    /**
     * Posted with runLater from the success handler. Each of the four buttons leads to another
     * screen, and any other non-null result falls back to the main view.
     */
    private void showSaveSuccessDialog(String title, String message) {
        Platform.runLater(() -> {
            try {
                Stage currentStage = (Stage) backButton.getScene().getWindow();

                Dialog<String> fileTypeDialog = new Dialog<>();
                fileTypeDialog.setTitle("تم حفظ الموكل بنجاح");
                fileTypeDialog.setHeaderText("اختر نوع الملف");
                fileTypeDialog.initOwner(currentStage);
                fileTypeDialog.initModality(Modality.APPLICATION_MODAL);

                // Main content container
                VBox content = new VBox(20);
                content.setAlignment(javafx.geometry.Pos.CENTER);
                content.setPadding(new Insets(30));
                content.setStyle("-fx-background-color: -bg-card;");

                // Success icon or header
                Label successIcon = new Label("✅");
                successIcon.setStyle("-fx-font-size: 48px; -fx-text-fill: -status-success;");

                // Success message
                Label successMessage = new Label("تم تسجيل الموكل بنجاح!");
                successMessage.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-text-fill: -status-success;");

                // Prompt
                Label separatorLabel = new Label("اختر نوع الملف للمتابعة:");
                separatorLabel.setStyle("-fx-font-size: 16px; -fx-text-fill: -text-primary;");

                // Buttons container
                HBox buttonsContainer = new HBox(15);
                buttonsContainer.setAlignment(javafx.geometry.Pos.CENTER);
                buttonsContainer.setPadding(new Insets(20, 0, 0, 0));

                // Lawsuit file button
                Button lawsuitFileBtn = new Button("ملف قضية");
                lawsuitFileBtn.getStyleClass().addAll("button","primary-button" );
                lawsuitFileBtn.setGraphic(createIcon("@icons/action.png"));
                lawsuitFileBtn.setOnAction(e -> {
                    fileTypeDialog.setResult("lawsuit");
                    fileTypeDialog.close();
                });

                // Company establishment button
                Button companyFileBtn = new Button("تأسيس شركة");
                companyFileBtn.getStyleClass().addAll("button","secondary-button" );
                companyFileBtn.setGraphic(createIcon("@icons/company-establishment.png"));
                companyFileBtn.setOnAction(e -> {
                    fileTypeDialog.setResult("company");
                    fileTypeDialog.close();
                });

                // Commercial register button
                Button commercialFileBtn = new Button("سجل تجاري");
                commercialFileBtn.getStyleClass().addAll("button","secondary-button" );
                commercialFileBtn.setGraphic(createIcon("@icons/commercial.png"));
                commercialFileBtn.setOnAction(e -> {
                    fileTypeDialog.setResult("commercial");
                    fileTypeDialog.close();
                });

                buttonsContainer.getChildren().addAll(lawsuitFileBtn, companyFileBtn, commercialFileBtn);

                // Save-only footer
                HBox footerContainer = new HBox();
                footerContainer.setAlignment(javafx.geometry.Pos.CENTER);
                footerContainer.setPadding(new Insets(10, 0, 0, 0));

                Button saveOnlyBtn = new Button("حفظ بيانات الموكل فقط والخروج");
                saveOnlyBtn.getStyleClass().addAll("button","button-success");
                saveOnlyBtn.setGraphic(createIcon("@icons/save.png"));
                saveOnlyBtn.setOnAction(e -> {
                    fileTypeDialog.setResult("save-only");
                    fileTypeDialog.close();
                });

                footerContainer.getChildren().add(saveOnlyBtn);

                // Add components to content
                content.getChildren().addAll(
                        successIcon,
                        successMessage,
                        separatorLabel,
                        buttonsContainer,
                        footerContainer
                );

                // Set up dialog pane
                DialogPane dialogPane = fileTypeDialog.getDialogPane();
                dialogPane.setContent(content);
                dialogPane.setPrefWidth(550);
                dialogPane.setPrefHeight(380);
                dialogPane.setStyle(
                        "-fx-background-color: -bg-card; " +
                                "-fx-border-color: -status-success; " +
                                "-fx-border-width: 2px; " +
                                "-fx-border-radius: 12px; " +
                                "-fx-background-radius: 12px;"
                );

                // Remove default buttons since we have custom ones
                dialogPane.getButtonTypes().clear();

                // Handle dialog result
                fileTypeDialog.showAndWait().ifPresent(result -> {
                    switch (result) {
                        case "lawsuit":
                            navigateToLitigants();
                            break;
                        case "company":
                            navigateToCompanyEstablishment();
                            break;
                        case "commercial":
                            navigateToCommercialRegister();
                            break;
                        case "save-only":
                            // Return to main view
                            navigateToMainView();
                            break;
                        default:
                            // Fallback to main window
                            navigateToMainView();
                            break;
                    }
                });

            } catch (Exception e) {
                logger.error("Error showing file type selection dialog", e);
            }
        });
    }

    private ImageView createIcon(String iconPath) {
        try {
            ImageView icon = new ImageView();
            icon.setFitHeight(20);
            icon.setFitWidth(20);
            // Resolve '@' to the resource root
            String path = iconPath.replace("@", "/com/example/demo/");
            try (InputStream is = getClass().getResourceAsStream(path)) {
                icon.setImage(new Image(is));
            }
            return icon;
        } catch (Exception e) {
            logger.warn("Could not load icon: " + iconPath);
            return null;
        }
    }

    /**
     * Replaces the current window's scene with the newly loaded view and adds the BootstrapFX
     * sheet to the new scene. If loading throws an IOException, the current scene stays and an
     * error alert is shown.
     */
    private void navigateToCompanyEstablishment() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-company-establishment.fxml"));
            Parent root = loader.load();

            Stage currentStage = (Stage) backButton.getScene().getWindow();
            Scene scene = new Scene(root);

            // Apply Bootstrap styling
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());

            currentStage.setScene(scene);
            logger.info("Successfully navigated to company establishment page");
        } catch (IOException e) {
            logger.error("Failed to navigate to company establishment", e);
            showAlertLater("خطأ", "حدث خطأ أثناء الانتقال لصفحة تأسيس الشركة");
        }
    }

    /**
     * The same scene swap as the company route, for the commercial register view.
     */
    private void navigateToCommercialRegister() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-commercial-register.fxml"));
            Parent root = loader.load();

            Stage currentStage = (Stage) backButton.getScene().getWindow();
            Scene scene = new Scene(root);

            // Apply Bootstrap styling
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());

            currentStage.setScene(scene);
            logger.info("Successfully navigated to commercial register page");
        } catch (IOException e) {
            logger.error("Failed to navigate to commercial register", e);
            showAlertLater("خطأ", "حدث خطأ أثناء الانتقال لصفحة السجل التجاري");
        }
    }
    /**
     * Reveal the POA container after the client has been saved
     * and reload existing POAs for that client.
     */
    private void showPoaContainer() {
        // Shows the container and the add button, then reloads the stored entries; the reload does
        // nothing while client is null.
        if (poaContainer != null) {
            poaContainer.setVisible(true);
            poaContainer.setManaged(true);
        }
        if (addPoaButton != null) {
            addPoaButton.setVisible(true);
            addPoaButton.setDisable(false);
        }
        // Reload POAs for the saved client
        reloadClientPoas();
    }

    /**
     * Setup hover effects for step containers
     */
    private void setupStepHoverEffects() {
        // Two transitions per box are built once and replayed on every enter and exit. The glow is
        // a new effect on each enter and is removed on exit.
        for (Node container : stepContainers) {
            ScaleTransition hoverIn = new ScaleTransition(Duration.millis(200), container);
            hoverIn.setToX(1.05);
            hoverIn.setToY(1.05);

            ScaleTransition hoverOut = new ScaleTransition(Duration.millis(200), container);
            hoverOut.setToX(1.0);
            hoverOut.setToY(1.0);

            container.setOnMouseEntered(e -> {
                hoverIn.play();
                DropShadow glow = new DropShadow();
                glow.setColor(Color.rgb(255, 255, 255, 0.6));
                glow.setRadius(20);
                container.setEffect(glow);
            });

            container.setOnMouseExited(e -> {
                hoverOut.play();
                container.setEffect(null);
            });
        }
    }

    /**
     * Animate progress bar
     */
    private void animateProgress(double targetProgress) {
        if (progressBar != null) {
            // Moves progress from its current value to the target over 500 ms with ease-in-out
            // interpolation.
            Timeline timeline = new Timeline(
                    new KeyFrame(Duration.ZERO,
                            new KeyValue(progressBar.progressProperty(), progressBar.getProgress())),
                    new KeyFrame(Duration.millis(500),
                            new KeyValue(progressBar.progressProperty(), targetProgress, Interpolator.EASE_BOTH))
            );
            timeline.play();

            // Convert progress from 0..1 to a percentage
            int startPercent = (int) (progressBar.getProgress() * 100);
            int endPercent = (int) (targetProgress * 100);

            Timeline numberAnimation = new Timeline();
            for (int i = startPercent; i <= endPercent; i++) {
                final int percent = i;
                KeyFrame frame = new KeyFrame(
                        Duration.millis((i - startPercent) * 10),
                        e -> {
                            progressBar.setProgress(percent);
                        }
                );
                numberAnimation.getKeyFrames().add(frame);
            }
            numberAnimation.play();
        }
    }
    /**
     * Reload POAs for the saved client and display them on Step 2
     */
    private void reloadClientPoas() {
        // Uses the id of the last saved client, and returns at once when nothing has been saved.
        if (client == null) return;
        try {
            savedPoas = clientDao.getPowerOfAttorneysByClientId(client.getId());
            refreshPoaDisplay();
        } catch (SQLException e) {
            logger.error("Error loading client POAs", e);
        }
    }

    /**
     * Animate step completion
     */
    private void animateStepCompletion(Node container, String text) {
        // Get current description label
        Label descLabel = (Label) container.lookup(".step-description");
        // lookup returns the first node in the container or its descendants that has the
        // step-description class. The cast throws if that node is not a Label.
        if (descLabel == null) {
            // Fallback to simple style change if animation fails
            container.getStyleClass().removeAll("step-pending", "step-active");
            container.getStyleClass().add("step-completed");
            return;
        }

        // Scale animation for container
        ScaleTransition scaleUp = new ScaleTransition(Duration.millis(200), container);
        // setByX with two cycles and auto-reverse grows the box by 0.05 and brings it back, 400 ms
        // in total.
        scaleUp.setByX(0.05);
        scaleUp.setByY(0.05);
        scaleUp.setCycleCount(2);
        scaleUp.setAutoReverse(true);
        scaleUp.setInterpolator(Interpolator.EASE_OUT);

        // Glow effect
        DropShadow glow = new DropShadow();
        glow.setColor(Color.rgb(40, 167, 69, 0.8));
        glow.setRadius(0);
        container.setEffect(glow);

        // The glow radius rises to 25 by 400 ms and falls back to 0 by 800 ms, after which the
        // effect is removed.
        Timeline glowAnimation = new Timeline(
                new KeyFrame(Duration.millis(400),
                        new KeyValue(glow.radiusProperty(), 25)),
                new KeyFrame(Duration.millis(800),
                        new KeyValue(glow.radiusProperty(), 0))
        );
        glowAnimation.setOnFinished(e -> container.setEffect(null));

        // Fade out, change text, fade in
        FadeTransition fadeOut = new FadeTransition(Duration.millis(250), descLabel);
        fadeOut.setFromValue(1.0);
        fadeOut.setToValue(0.0);
        // The text and classes change while the label is fully faded out, so the swap is not
        // visible.
        fadeOut.setOnFinished(e -> {
            descLabel.setText(text);
            container.getStyleClass().removeAll("step-pending", "step-active");
            container.getStyleClass().add("step-completed");
        });

        FadeTransition fadeIn = new FadeTransition(Duration.millis(250), descLabel);
        fadeIn.setFromValue(0.0);
        fadeIn.setToValue(1.0);

        SequentialTransition textAnimation = new SequentialTransition(fadeOut, fadeIn);

        // Play all animations
        ParallelTransition allAnimations = new ParallelTransition(scaleUp, glowAnimation, textAnimation);
        // The three animations run together. The fade pair lasts 500 ms, which ends inside the 800
        // ms glow.
        allAnimations.play();
    }
    /**
     * Builds a new Client from the controls on every save. Required fields are trimmed strings,
     * optional ones become null when blank, and the creation time is always set to now.
     */
    private Client buildClientFromForm() {
        Client tempClient = new Client();

        // Keep the ID when overwriting an existing client
        if (editingClient != null && editingClient.getId() > 0) {
            tempClient.setId(editingClient.getId());
        }

        tempClient.setName(clientNameField.getText().trim());
        tempClient.setPhone(clientPhoneField.getText().trim());
        tempClient.setAddress(clientAddressField.getText().trim());
        tempClient.setSecondaryPhone(getTrimmedText(clientSecondaryPhoneField));
        tempClient.setEmail(getTrimmedText(clientEmailField));

        String selectedType = "فرد"; // default
        // The type is individual unless the company radio is selected.
        if (clientTypeCompanyRadio.isSelected()) {
            selectedType = "شركة";
        }
        tempClient.setClientType(selectedType);

        // Set source-specific fields with null checks
        tempClient.setNationalId(getTrimmedText(clientNationalIdField));
        tempClient.setCommercialRegister(getTrimmedText(clientCommercialRegisterField));

        // Marital status from the selected radio button
        String maritalStatus = null;
        if (clientStatusSingleRadio != null && clientStatusSingleRadio.isSelected()) {
            maritalStatus = "أعزب";
        } else if (clientStatusMarriedRadio != null && clientStatusMarriedRadio.isSelected()) {
            maritalStatus = "متزوج";
        } else if (clientStatusDivorcedRadio != null && clientStatusDivorcedRadio.isSelected()) {
            maritalStatus = "مطلق";
        } else if (clientStatusWidowedRadio != null && clientStatusWidowedRadio.isSelected()) {
            maritalStatus = "أرمل";
        }
        tempClient.setMaritalStatus(maritalStatus);


        // Set client source
        String clientSource = "موكل مكتب"; // default
        if (clientSourceExternalRadio != null && clientSourceExternalRadio.isSelected()) {
            clientSource = "مصدر خارجي";
        }
        tempClient.setClientSource(clientSource);
        // The external source text is kept only when the external radio is selected; office
        // clients store null there.
        tempClient.setExternalSource("مصدر خارجي".equals(clientSource) && externalSourceField != null ? externalSourceField.getText().trim() : null);

        // Set created date
        tempClient.setCreatedDate(java.time.LocalDateTime.now());

        return tempClient;
    }
    // Method to navigate back to main view
    private void navigateToMainView() {
        // Loads the main view into the current window. Any exception, not only an IOException,
        // keeps this screen and shows an alert.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/main-view.fxml"));
            Parent mainViewRoot = loader.load();
            Scene scene = new Scene(mainViewRoot);
            Stage currentStage = (Stage) backButton.getScene().getWindow();
            currentStage.setScene(scene);
        } catch (Exception e) {
            logger.error("Failed to navigate to main view", e);
            showAlertLater("خطأ", "حدث خطأ أثناء التنقل");
        }
    }

    // Required field validation
    private boolean validateRequiredFields() {
        // Checks in a fixed order and stops at the first blank field: name, then phone, then
        // address, moving focus to that field. Secondary phone, email and the identity numbers are
        // optional.
        if (isFieldEmpty(clientNameField)) {
            showAlertLater("بيانات ناقصة", "الرجاء إدخال اسم الموكل");
            clientNameField.requestFocus();
            return false;
        }

        if (isFieldEmpty(clientPhoneField)) {
            showAlertLater("بيانات ناقصة", "الرجاء إدخال رقم هاتف الموكل");
            clientPhoneField.requestFocus();
            return false;
        }

        if (isFieldEmpty(clientAddressField)) {
            showAlertLater("بيانات ناقصة", "الرجاء إدخال عنوان الموكل");
            clientAddressField.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Conflict detection — flagged names require an explicit confirmation
     * acknowledging the professional duty of care. WARNING_ACK is audited.
     */
    private boolean checkConflicts() {
        // Passes the raw field texts, not the trimmed values saved later. For a company the
        // national id field has been cleared, so an empty string is passed.
        String name = clientNameField != null ? clientNameField.getText() : null;
        String nationalId = clientNationalIdField != null ? clientNationalIdField.getText() : null;

        ConflictChecker.ConflictResult check;
        try {
            check = ConflictChecker.check(name, nationalId);
        } catch (Exception ex) {
            logger.error("تعذر فحص التعارض للموكل الجديد — متابعة مع توثيق", ex);
            // A failed check is recorded and the save continues with a warning
            ConflictChecker.logResult(name, nationalId, null, "CHECK_ERROR",
                    "تعذر الفحص تقنياً: " + ex.getMessage(), null);
            showAlertLater("تعذر فحص التعارض",
                    "تعذر الفحص تقنياً وتم توثيق العطل — تابع بحذر وراجع يدوياً.");
            return true;
        }

        // Blocked is tested before clear. The checker's summary is both shown and recorded, and
        // the save stops.
        if (check.isBlocked()) {
            ConflictChecker.logResult(name, nationalId, null, "BLOCKED", check.getMessage(), null);
            Dialogs.showWarning("تعارض مصالح — حفظ محظور",
                    "لا يجوز تسجيل هذا الموكل:\n" + check.getMessage()
                            + "\n\nتم توثيق الفحص في سجل التعارض.");
            return false;
        }
        // Any result that is neither blocked nor clear counts as a possible conflict. The user's
        // answer becomes the return value and decides whether it is recorded as acknowledged or
        // declined.
        if (!check.isClear()) {
            boolean proceed = Dialogs.showConfirmation("تحذير تعارض محتمل",
                    check.getMessage()
                            + "\n\nالتشابه اسمي فقط.\nهل تقر بعدم وجود تعارض حقيقي وتتحمل المسؤولية المهنية؟");
            ConflictChecker.logResult(name, nationalId, null,
                    proceed ? "WARNING_ACK" : "DECLINED", check.getMessage(), null);
            return proceed;
        }
        ConflictChecker.logResult(name, nationalId, null, "CLEAR", check.getMessage(), null);
        return true;
    }

    private void navigateToLitigants() {
        try {

            SessionManager session = SessionManager.getInstance();
            // Stores navigationOrigin in the session before switching screens. handleBackButton
            // reads the same key to choose its return route.
            session.putData("navigationOrigin", "AddClientOnlyController");
            Stage currentStage = (Stage) backButton.getScene().getWindow();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/add-litigants.fxml"));
            Parent root = loader.load();
            Scene fullScreenScene = new Scene(root);
            fullScreenScene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            currentStage.setScene(fullScreenScene);
            logger.info("Successfully navigated to add litigants page with navigation origin set");
        } catch (IOException e) {
            logger.error("Failed to navigate to add litigants", e);
            showAlertLater("خطأ", "حدث خطأ أثناء الانتقال لصفحة الخصوم");
        }
    }
}
