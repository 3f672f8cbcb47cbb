/*
 * Drives a JavaFX form that creates or updates a commercial register record, stored as a Matter
 * for the client found in the session. initialize wires the combos, buttons, hover highlighting
 * and expiry listeners, then loads the client and that client's eligible establishment or
 * organization matters. If the session holds editCompanyId, it fills the form from that record on
 * a later pulse. The shared fields currentClient, currentCompany, editMode and attachments decide
 * what the header shows and whether a save inserts or updates. Saving validates the form, copies
 * each field onto a Matter property and persists it through DataAccess, copies attachments
 * through FileManager, then shows a success dialog and loads the page named by navigationOrigin.
 */
package com.example.demo;

import com.example.demo.dao.DatabaseFacade;
import com.example.demo.dao.DataAccess;
import com.example.demo.model.Client;
import com.example.demo.model.Matter;
import com.example.demo.utilities.FileManager;
import com.example.demo.utilities.SessionManager;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * تحكم صفحة إضافة سجل تجاري مستقل
 * Controller for standalone commercial register page
 */
public class AddCommercialRegisterController {

    private static final Logger logger = LoggerFactory.getLogger(AddCommercialRegisterController.class);

    // Header Bar - بطاقة معلومات الموكل
    @FXML
    private Label clientInfoLabel;
    
    /**
     * Each header box wraps one client attribute; showClientInfo makes a box visible and managed
     * only when that attribute is non-blank, and hideClientBoxes collapses all nine for an unknown
     * client.
     */
    @FXML
    private VBox clientTypeBox;
    
    @FXML
    private VBox phoneBox;
    
    @FXML
    private VBox secondaryPhoneBox;
    
    @FXML
    private VBox emailBox;
    
    @FXML
    private VBox nationalIdBox;
    
    @FXML
    private VBox commercialRegisterBox;
    
    @FXML
    private VBox taxCardBox;
    
    @FXML
    private VBox maritalStatusBox;
    
    @FXML
    private VBox addressBox;
    
    /**
     * Value labels are written through setLabelText, which turns null text into an empty string
     * and skips a label the FXML did not inject.
     */
    @FXML
    private Label clientTypeLabel;
    
    @FXML
    private Label phoneLabel;
    
    @FXML
    private Label secondaryPhoneLabel;
    
    @FXML
    private Label emailLabel;
    
    @FXML
    private Label nationalIdLabel;
    
    @FXML
    private Label commercialRegisterLabel;
    
    @FXML
    private Label taxCardLabel;
    
    @FXML
    private Label maritalStatusLabel;
    
    @FXML
    private Label addressLabel;

    /**
     * Timeline step rows; highlightStep keeps the style class step-active on at most one of them,
     * the one matching the section the pointer entered last.
     */
    @FXML
    private HBox step1Container;

    @FXML
    private HBox step2Container;

    @FXML
    private HBox step3Container;

    @FXML
    private HBox step4Container;

    // Main Content - من FXML
    @FXML
    private VBox section1;

    /**
     * section1 to section4 are the hover targets bound in bindSectionHover; entering section N
     * highlights step N.
     */
    @FXML
    private VBox section2;

    @FXML
    private VBox section3;

    @FXML
    private VBox section4;

    // Expiry Alerts Section
    @FXML
    private VBox alertsSection;

    /**
     * Holds one line per expired or soon-to-expire document, joined with newlines by
     * updateExpiryAlerts; alertsSection stays collapsed while there is no such line.
     */
    @FXML
    private Label alertsLabel;

    // ===== Section 1: ربط بعقد تأسيس =====
    @FXML
    private VBox linkingCard;

    /**
     * Lists only the client's matters for which isCompanyEstablishment or isOrganizationContract
     * is true; choosing one copies its data into the form and makes it the record that save
     * updates.
     */
    @FXML
    private ComboBox<Matter> establishedCompanyCombo;

    @FXML
    private Button unlinkCompanyButton;

    /**
     * Shows either the linked matter's display name on green or the standalone text on grey; only
     * showLinkedBadge and unlinkCompany write it.
     */
    @FXML
    private Label linkedStatusBadge;

    // Required stars
    @FXML
    private Label companyNameRequiredStar;

    /**
     * The stars are shown or collapsed by updateStatusDependentFields; the register number and
     * expiry stars are hidden only while the status is STATUS_UNDER_EXTRACTION, which matches the
     * checks in validateForm.
     */
    @FXML
    private Label registerNumberRequiredStar;

    @FXML
    private Label registerExpiryRequiredStar;

    // ===== Section 1: بيانات السجل التجاري =====
    @FXML
    private TextField registerNumberField;

    /**
     * Holds one of the STATUS_ constants, saved into the matter's registerStatus; when a record is
     * loaded, any stored text is set directly, even text that is not one of the six items.
     */
    @FXML
    private ComboBox<String> registerStatusCombo;

    @FXML
    private DatePicker registerIssueDatePicker;

    /**
     * Saved as the matter's closedDate; once bindExpiryListeners has run, each change recomputes
     * the alerts.
     */
    @FXML
    private DatePicker registerExpiryDatePicker;

    @FXML
    private TextField registerIssuerField;

    // ===== Section 2: بيانات المنشأة / الشركة =====
    @FXML
    private TextField companyNameField;

    /**
     * Saved as mainActivity, while addressField below is saved as headquarters;
     * buildCompanyFromForm and both fill methods use the same mapping, so a change to it must be
     * made in all three.
     */
    @FXML
    private TextField mainActivityField;

    @FXML
    private TextField addressField;

    // ===== Section 3: البطاقة الضريبية =====
    @FXML
    private TextField taxFileNumberField;

    /**
     * The tax file number maps to taxFileNumber and the tax card number to taxCardNumber; the tax
     * card issue and expiry pickers map to taxCardIssueDate and lastHearingDate, and the tax office
     * to taxOffice.
     */
    @FXML
    private TextField taxCardNumberField;

    @FXML
    private DatePicker taxCardIssueDatePicker;

    @FXML
    private DatePicker taxCardExpiryDatePicker;

    @FXML
    private TextField taxOfficeField;

    // ===== Section 4: العضوية في الغرفة التجارية =====
    @FXML
    private TextField chamberMembershipField;

    /**
     * The chamber membership number maps to chamberMembershipNumber, the chamber name to
     * chamberName and the chamber expiry picker to judgmentDate.
     */
    @FXML
    private TextField chamberNameField;

    @FXML
    private DatePicker chamberExpiryDatePicker;

    // ===== مرفقات + ملاحظات =====
    @FXML
    private Button addAttachmentButton;

    /**
     * Rebuilt from scratch by refreshAttachmentList; while attachments is empty it contains only
     * noAttachmentsLabel.
     */
    @FXML
    private VBox attachmentsContainer;

    @FXML
    private Label noAttachmentsLabel;

    @FXML
    private TextArea notesArea;

    /**
     * Besides its action, this button's window is the stage on which navigateBack replaces the
     * scene.
     */
    @FXML
    private Button exitButton;

    @FXML
    private Button clearButton;

    @FXML
    private Button saveButton;

    // Repository and managers
    private DataAccess companyRepository;
    /**
     * Creates the per-matter attachment folder and copies the chosen files into it during save.
     */
    private FileManager attachmentManager;
    /**
     * Process-wide singleton used to read the builder client and the currentClient, editCompanyId
     * and navigationOrigin entries.
     */
    private SessionManager sessionManager;

    // Current client from session
    private Client currentClient;

    // Currently active company (set when a record is selected from dropdown or edit mode)
    private Matter currentCompany;

    // Edit mode flag
    private boolean editMode = false;

    // Attachments list
    private List<File> attachments = new ArrayList<>();

    /**
     * FXMLLoader calls this after injection. The call order matters. setupStatusCombo runs before
     * any status is set. setupCompanyCombo installs the selection listener before
     * loadClientFromSession fills the combo. bindExpiryListeners runs after that initial fill, so
     * a record preselected there raises no alerts yet. loadCompanyForEdit runs last, and its
     * deferred fill overwrites values set earlier.
     */
    @FXML
    public void initialize() {
        logger.info("Initializing AddCommercialRegisterController");

        // Initialize repository and managers
        this.companyRepository = new DatabaseFacade();
        // DatabaseFacade is the DataAccess used for every lookup and write on this page.
        this.attachmentManager = new FileManager();
        this.sessionManager = SessionManager.getInstance();

        // Setup UI components
        setupStatusCombo();
        // The converter and listener must exist before loadClientFromSession fills the items,
        // because selecting a linked record there fills the form through that listener.
        setupCompanyCombo();
        bindButtonActions();
        // This sets currentClient first; a later edit fill may replace it with the matter's own
        // client.
        loadClientFromSession();

        // Sync timeline steps with hovered sections
        bindSectionHover();

        // Bind expiry date listeners for alerts
        bindExpiryListeners();

        // Load company for edit if editCompanyId is set
        loadCompanyForEdit();
    }

    /**
     * Load company from database for edit mode if editCompanyId is set
     */
    private void loadCompanyForEdit() {
        // Another page requests edit mode through the session key editCompanyId; without that key
        // the form stays empty, ready for a new record.
        Object editId = sessionManager.getData("editCompanyId");
        if (editId != null) {
            try {
                // The cast expects an Integer. Any other type throws ClassCastException, which the
                // catch below logs, and removeData is then skipped, so the key stays in the
                // session.
                int companyId = (Integer) editId;
                logger.info("Edit mode detected for company ID: {}", companyId);
                // A null result leaves the form in create mode; only a warning is logged.
                Matter company = companyRepository.getCompanyById(companyId);
                if (company != null) {
                    // setCompanyToEdit sets editMode and calls populateIfEditing
                    setCompanyToEdit(company);
                } else {
                    logger.warn("Company not found for edit: ID={}", companyId);
                }
                // Clean up session data
                sessionManager.removeData("editCompanyId");
            } catch (Exception e) {
                logger.error("Error loading company for edit", e);
            }
        }
    }

    /**
     * Setup status combo box with options
     */
    private void setupStatusCombo() {
        // setAll replaces any existing items, so the combo holds exactly these six statuses in
        // this order.
        registerStatusCombo.getItems().setAll(
                STATUS_ACTIVE,
                STATUS_UNDER_EXTRACTION,
                STATUS_EXPIRED,
                STATUS_SUSPENDED,
                STATUS_CANCELLED,
                STATUS_RENEWING
        );
        // This is the default for a new record; clearForm resets the combo to the same value.
        registerStatusCombo.setValue(STATUS_ACTIVE);
        // Update required markers and prompts per status
        registerStatusCombo.valueProperty().addListener((obs, oldVal, newVal) ->
                updateStatusDependentFields(newVal));
        // Initialize field states
        updateStatusDependentFields(registerStatusCombo.getValue());
    }

    // Status Constants - Clean Code principle: use named constants instead of magic strings
    private static final String STATUS_ACTIVE = "ساري";
    /**
     * These exact strings are written to the matter's registerStatus on save, and status checks
     * compare against them with equals, so a stored record with different text never counts as
     * under extraction.
     */
    private static final String STATUS_UNDER_EXTRACTION = "قيد الاستخراج";
    private static final String STATUS_EXPIRED = "منتهي";
    private static final String STATUS_SUSPENDED = "موقوف";
    private static final String STATUS_CANCELLED = "ملغي";
    private static final String STATUS_RENEWING = "قيد التجديد";

    /**
     * Update required stars and prompt texts based on status:
     * register number and expiry date are optional while the register is under extraction,
     * required otherwise. The company name is always required.
     */
    private void updateStatusDependentFields(String status) {
        // A null status does not count as under extraction, so the register number and expiry stay
        // required.
        boolean isUnderExtraction = STATUS_UNDER_EXTRACTION.equals(status);

        // Update required stars visibility
        if (registerNumberRequiredStar != null) {
            // setManaged(false) also takes the star out of layout, so no empty gap is left where
            // it stood.
            registerNumberRequiredStar.setVisible(!isUnderExtraction);
            registerNumberRequiredStar.setManaged(!isUnderExtraction);
        }
        if (registerExpiryRequiredStar != null) {
            registerExpiryRequiredStar.setVisible(!isUnderExtraction);
            registerExpiryRequiredStar.setManaged(!isUnderExtraction);
        }

        // Company name is always required
        if (companyNameRequiredStar != null) {
            companyNameRequiredStar.setVisible(true);
            companyNameRequiredStar.setManaged(true);
        }

        // Update prompt text
        if (registerNumberField != null) {
            // The prompt text tells the user the field is optional only while it really is
            // optional under validateForm.
            registerNumberField.setPromptText(isUnderExtraction
                    ? "أدخل رقم السجل (اختياري - قيد الاستخراج)"
                    : "أدخل رقم السجل");
        }
        if (registerExpiryDatePicker != null) {
            registerExpiryDatePicker.setPromptText(isUnderExtraction
                    ? "اختر التاريخ (اختياري - قيد الاستخراج)"
                    : "اختر التاريخ");
        }
    }

    /**
     * Setup company dropdown for linking records
     */
    private void setupCompanyCombo() {
        // Each linking control is null-checked, so the page still loads from a layout without the
        // linking card.
        if (establishedCompanyCombo != null) {
            // Converter to show readable names
            establishedCompanyCombo.setConverter(new StringConverter<Matter>() {
                @Override
                public String toString(Matter company) {
                    // Renders the display name with the matter type in parentheses, falling back
                    // to a fixed establishment label when the type is null or blank.
                    if (company == null) return "";
                    String matterType = company.getMatterType();
                    String typeLabel = (matterType != null && !matterType.trim().isEmpty())
                            ? matterType : "تأسيس شركة";
                    return company.getDisplayName() + " (" + typeLabel + ")";
                }

                @Override
                public Matter fromString(String string) {
                    return null; // Not needed for non-editable combo box
                }
            });

            // When a record is selected, fill the form fields
            establishedCompanyCombo.valueProperty().addListener((obs, oldVal, newVal) -> {
                // unlinkCompany sends null here; it is ignored, so unlinking does not wipe the
                // form.
                if (newVal != null) {
                    fillFormFromCompany(newVal);
                }
            });
        }

        // Setup unlink button
        if (unlinkCompanyButton != null) {
            unlinkCompanyButton.setOnAction(e -> unlinkCompany());
        }
    }

    /**
     * Load established companies for the current client into the dropdown
     */
    private void loadEstablishedCompanies() {
        // Without a client there is nothing to list, and the combo keeps its current items.
        if (currentClient == null || establishedCompanyCombo == null) return;

        try {
            // Every matter of the client is fetched, then filtered below; a null list leaves the
            // combo empty.
            List<Matter> allMatters = companyRepository.getCompaniesByClientId(currentClient.getId());

            List<Matter> eligible = new ArrayList<>();
            if (allMatters != null) {
                for (Matter m : allMatters) {
                    // Only show new company registrations or organization contracts
                    if (m.isCompanyFormation() || m.hasFinancialDetails()) {
                        eligible.add(m);
                    }
                }
            }

            // Replacing the items empties the combo even when no matter qualifies.
            establishedCompanyCombo.getItems().setAll(eligible);

            // If the current record is already linked, select it
            if (currentCompany != null
                    && (currentCompany.isCompanyFormation() || currentCompany.hasFinancialDetails())) {
                // Matches by id, so a different object for the same record still selects. Setting
                // the value also fires the selection listener, which fills the form from m.
                for (Matter m : eligible) {
                    if (m.getId() == currentCompany.getId()) {
                        establishedCompanyCombo.setValue(m);
                        showLinkedBadge(m);
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // Any failure is only logged; the combo keeps whatever items were set before the
            // error.
            logger.error("Error loading established companies for client: {}", currentClient.getId(), e);
        }
    }

    /**
     * Fill form fields from a selected company record
     */
    private void fillFormFromCompany(Matter company) {
        if (company == null) return;

        // The selected matter becomes the save target: with editMode true, handleSave updates this
        // record instead of inserting a new one.
        this.currentCompany = company;
        this.editMode = true;

        // Section 2: بيانات المنشأة / الشركة
        if (company.getTitle() != null && !company.getTitle().trim().isEmpty()) {
            companyNameField.setText(company.getTitle());
        } else {
            // A blank title falls back to the display name, so the required name field is filled
            // after linking.
            companyNameField.setText(company.getDisplayName());
        }
        // Blank source values are skipped, so text the user already typed in such a field stays
        // rather than being cleared.
        if (company.getMainActivity() != null && !company.getMainActivity().trim().isEmpty()) {
            mainActivityField.setText(company.getMainActivity());
        }
        if (company.getHeadquarters() != null && !company.getHeadquarters().trim().isEmpty()) {
            addressField.setText(company.getHeadquarters());
        }

        // Section 1: بيانات السجل التجاري
        if (company.getCommercialRegisterNumber() != null && !company.getCommercialRegisterNumber().trim().isEmpty()) {
            registerNumberField.setText(company.getCommercialRegisterNumber());
        }
        if (company.getRegisterStatus() != null && !company.getRegisterStatus().trim().isEmpty()) {
            // Stored text is set even if it is not one of the six statuses; the status listener
            // then recomputes the required stars from it.
            registerStatusCombo.setValue(company.getRegisterStatus());
        }
        // Dates are copied only when present; a null date leaves the picker's current value in
        // place.
        if (company.getRegisterIssueDate() != null) {
            registerIssueDatePicker.setValue(company.getRegisterIssueDate());
        }
        if (company.getClosedDate() != null) {
            registerExpiryDatePicker.setValue(company.getClosedDate());
        }
        if (company.getRegisterIssuer() != null && !company.getRegisterIssuer().trim().isEmpty()) {
            registerIssuerField.setText(company.getRegisterIssuer());
        }

        // Section 3: البطاقة الضريبية
        if (company.getTaxFileNumber() != null && !company.getTaxFileNumber().trim().isEmpty()) {
            taxFileNumberField.setText(company.getTaxFileNumber());
        }
        if (company.getTaxCardNumber() != null && !company.getTaxCardNumber().trim().isEmpty()) {
            taxCardNumberField.setText(company.getTaxCardNumber());
        }
        if (company.getTaxCardIssueDate() != null) {
            taxCardIssueDatePicker.setValue(company.getTaxCardIssueDate());
        }
        if (company.getLastHearingDate() != null) {
            taxCardExpiryDatePicker.setValue(company.getLastHearingDate());
        }
        if (company.getTaxOffice() != null && !company.getTaxOffice().trim().isEmpty()) {
            taxOfficeField.setText(company.getTaxOffice());
        }

        // Section 4: العضوية في الغرفة التجارية
        if (company.getChamberMembershipNumber() != null && !company.getChamberMembershipNumber().trim().isEmpty()) {
            chamberMembershipField.setText(company.getChamberMembershipNumber());
        }
        if (company.getChamberName() != null && !company.getChamberName().trim().isEmpty()) {
            chamberNameField.setText(company.getChamberName());
        }
        if (company.getJudgmentDate() != null) {
            chamberExpiryDatePicker.setValue(company.getJudgmentDate());
        }

        // Show linked badge
        showLinkedBadge(company);

        // Change button text to reflect linking/updating mode
        if (saveButton != null) {
            // The linked-record label is the same one populateFieldsLater uses for establishment
            // or organization matters.
            saveButton.setText("تحديث وحفظ السجل التجاري للشركة");
        }
    }

    /**
     * Show the linked status badge in the linking card
     */
    private void showLinkedBadge(Matter company) {
        // company must be non-null, since its display name is read for the badge text.
        if (linkedStatusBadge != null) {
            linkedStatusBadge.setText("✓ مرتبط بـ: " + company.getDisplayName());
            linkedStatusBadge.setStyle("-fx-background-color: #d4edda; -fx-text-fill: #155724; "
                    + "-fx-padding: 4 10; -fx-background-radius: 12; -fx-font-size: 12px; -fx-font-weight: bold;");
        }
        if (unlinkCompanyButton != null) {
            // The unlink button is visible only while a link is shown.
            unlinkCompanyButton.setVisible(true);
            unlinkCompanyButton.setManaged(true);
        }
    }

    /**
     * Unlink the current company — revert to standalone mode
     */
    private void unlinkCompany() {
        if (establishedCompanyCombo != null) {
            // Clearing the selection fires the listener with null, which it ignores, so the linked
            // data stays in the form as a standalone draft.
            establishedCompanyCombo.setValue(null);
        }
        if (linkedStatusBadge != null) {
            linkedStatusBadge.setText("سجل تجاري مستقل");
            linkedStatusBadge.setStyle("-fx-background-color: #e9ecef; -fx-text-fill: #495057; "
                    + "-fx-padding: 4 10; -fx-background-radius: 12; -fx-font-size: 12px; -fx-font-weight: bold;");
        }
        if (unlinkCompanyButton != null) {
            unlinkCompanyButton.setVisible(false);
            unlinkCompanyButton.setManaged(false);
        }
        // With the reference and the flag cleared, the next save inserts a new matter instead of
        // updating the one that was unlinked.
        currentCompany = null;
        editMode = false;

        // Reset save button text
        if (saveButton != null) {
            saveButton.setText("💾 حفظ السجل التجاري");
        }
    }


    /**
     * Bind button actions
     */
    private void bindButtonActions() {
        // These four buttons are not null-checked; if one is missing from the FXML, initialize
        // fails with NullPointerException, unlike the linking controls.
        addAttachmentButton.setOnAction(e -> handleAddAttachment());
        clearButton.setOnAction(e -> confirmClearForm());
        saveButton.setOnAction(e -> handleSave());
        exitButton.setOnAction(e -> handleExit());
    }

    /**
     * Load current client from session
     */
    private void loadClientFromSession() {
        // Try the active builder first
        if (sessionManager.hasActiveBuilder() && sessionManager.getBuilder() != null) {
            // A client from the active builder takes precedence over the currentClient session
            // entry.
            currentClient = sessionManager.getBuilder().getClient();
        }

        // Fall back to the client stored in the session
        if (currentClient == null) {
            // instanceof rejects both a missing entry and an object of another type.
            Object client = sessionManager.getData("currentClient");
            if (client instanceof Client) {
                currentClient = (Client) client;
            }
        }

        // Display client info if available
        if (currentClient != null) {
            showClientInfo(currentClient);
            // Load established companies for this client
            loadEstablishedCompanies();
            logger.info("Loaded client from session: {}", currentClient.getName());
        } else {
            // The header shows the placeholder and no attribute boxes; validateForm then blocks
            // saving until a client is set.
            showUnknownClient();
            logger.warn("Current client is null");
        }
    }

    /**
     * Helper method to safely set label text
     */
    private void setLabelText(Label label, String text) {
        if (label != null) {
            label.setText(text != null ? text : "");
        }
    }

    /**
     * Display client information in header bar with boxes
     */
    private void showClientInfo(Client client) {
        // Only the name is always written. Other boxes are revealed when their value is non-blank
        // but never hidden here, so a box shown for an earlier client stays visible.
        if (client == null) {
            showUnknownClient();
            return;
        }
        
        // الاسم - عرض دائماً
        String name = client.getName();
        setLabelText(clientInfoLabel, name != null && !name.trim().isEmpty() ? name : "غير محدد");
        
        // نوع الموكل
        String clientType = client.getClientType();
        if (clientType != null && !clientType.trim().isEmpty()) {
            setLabelText(clientTypeLabel, clientType);
            showClientBox(clientTypeBox);
        }
        
        // رقم الهاتف
        String phone = client.getPhone();
        if (phone != null && !phone.trim().isEmpty()) {
            setLabelText(phoneLabel, phone);
            showClientBox(phoneBox);
        }
        
        // رقم الهاتف الثانوي
        String secondaryPhone = client.getSecondaryPhone();
        if (secondaryPhone != null && !secondaryPhone.trim().isEmpty()) {
            setLabelText(secondaryPhoneLabel, secondaryPhone);
            showClientBox(secondaryPhoneBox);
        }
        
        // البريد الإلكتروني
        String email = client.getEmail();
        if (email != null && !email.trim().isEmpty()) {
            setLabelText(emailLabel, email);
            showClientBox(emailBox);
        }
        
        // الهوية الوطنية
        String nationalId = client.getNationalId();
        if (nationalId != null && !nationalId.trim().isEmpty()) {
            setLabelText(nationalIdLabel, nationalId);
            showClientBox(nationalIdBox);
        }
        
        // السجل التجاري
        String commercialRegister = client.getCommercialRegister();
        if (commercialRegister != null && !commercialRegister.trim().isEmpty()) {
            setLabelText(commercialRegisterLabel, commercialRegister);
            showClientBox(commercialRegisterBox);
        }
        
        // البطاقة الضريبية
        String taxCard = client.getTaxCard();
        if (taxCard != null && !taxCard.trim().isEmpty()) {
            setLabelText(taxCardLabel, taxCard);
            showClientBox(taxCardBox);
        }
        
        // الحالة الاجتماعية
        String maritalStatus = client.getMaritalStatus();
        if (maritalStatus != null && !maritalStatus.trim().isEmpty()) {
            setLabelText(maritalStatusLabel, maritalStatus);
            showClientBox(maritalStatusBox);
        }
        
        // العنوان
        String address = client.getAddress();
        if (address != null && !address.trim().isEmpty()) {
            setLabelText(addressLabel, address);
            showClientBox(addressBox);
        }
    }
    
    /**
     * Show unknown client
     */
    private void showUnknownClient() {
        setLabelText(clientInfoLabel, "غير محدد");
        hideClientBoxes();
    }
    
    /**
     * Helper method to show a client box
     */
    private void showClientBox(VBox box) {
        if (box != null) {
            box.setVisible(true);
            box.setManaged(true);
        }
    }
    
    /**
     * Helper method to hide client boxes
     */
    private void hideClientBoxes() {
        hideClientBox(clientTypeBox);
        hideClientBox(phoneBox);
        hideClientBox(secondaryPhoneBox);
        hideClientBox(emailBox);
        hideClientBox(nationalIdBox);
        hideClientBox(commercialRegisterBox);
        hideClientBox(taxCardBox);
        hideClientBox(maritalStatusBox);
        hideClientBox(addressBox);
    }
    
    /**
     * Helper method to hide a client box
     */
    private void hideClientBox(VBox box) {
        if (box != null) {
            box.setVisible(false);
            box.setManaged(false);
        }
    }
    
    /**
     * Set company to edit
     */
    public void setCompanyToEdit(Matter company) {
        // Public entry for callers that already hold a matter; loadCompanyForEdit also goes
        // through here.
        logger.info("setCompanyToEdit called with company ID: {}", company != null ? company.getId() : "null");
        // editMode becomes true even for null, but population is skipped and handleSave also
        // requires currentCompany, so a null still leads to an insert.
        this.currentCompany = company;
        this.editMode = true;
        
        if (company != null) {
            // Populate fields immediately
            populateIfEditing();
        }
    }
    
    /**
     * Populate fields if we're in edit mode
     */
    private void populateIfEditing() {
        if (currentCompany != null && editMode) {
            logger.info("Loading company data for edit mode: ID={}", currentCompany.getId());
            // Use Platform.runLater to ensure UI is ready
            populateFieldsLater(currentCompany);
        }
    }
    
    /**
     * Populate fields using Platform.runLater
     */
    private void populateFieldsLater(Matter company) {
        logger.info("populateFieldsWithCompanyData called for company ID: {}", company != null ? company.getId() : "null");
        // Deferred to a later pulse on the JavaFX application thread, so these values land after
        // initialize has returned and overwrite anything set during it. Exceptions inside are
        // caught in this lambda, not by the caller.
        Platform.runLater(() -> {
            // Unlike fillFormFromCompany, only null values are skipped here: an empty string still
            // overwrites the field. This path also loads notes and the client.
            try {
                // ===== Section 1: Commercial Register Info =====
                if (company.getCommercialRegisterNumber() != null) {
                    registerNumberField.setText(company.getCommercialRegisterNumber());
                }
                if (company.getRegisterStatus() != null) {
                    // Setting the status fires updateStatusDependentFields, so the required stars
                    // follow the stored status.
                    registerStatusCombo.setValue(company.getRegisterStatus());
                }
                if (company.getRegisterIssueDate() != null) {
                    registerIssueDatePicker.setValue(company.getRegisterIssueDate());
                }
                if (company.getClosedDate() != null) {
                    registerExpiryDatePicker.setValue(company.getClosedDate());
                }
                if (company.getRegisterIssuer() != null) {
                    registerIssuerField.setText(company.getRegisterIssuer());
                }
                
                // ===== Section 2: Company/Organization Data =====
                if (company.getTitle() != null) {
                    companyNameField.setText(company.getTitle());
                }
                if (company.getMainActivity() != null) {
                    mainActivityField.setText(company.getMainActivity());
                }
                if (company.getHeadquarters() != null) {
                    addressField.setText(company.getHeadquarters());
                }
                
                // ===== Section 3: Tax Card =====
                if (company.getTaxFileNumber() != null) {
                    taxFileNumberField.setText(company.getTaxFileNumber());
                }
                if (company.getTaxCardNumber() != null) {
                    taxCardNumberField.setText(company.getTaxCardNumber());
                }
                if (company.getTaxCardIssueDate() != null) {
                    taxCardIssueDatePicker.setValue(company.getTaxCardIssueDate());
                }
                if (company.getLastHearingDate() != null) {
                    taxCardExpiryDatePicker.setValue(company.getLastHearingDate());
                }
                if (company.getTaxOffice() != null) {
                    taxOfficeField.setText(company.getTaxOffice());
                }
                
                // ===== Section 4: Chamber Membership =====
                if (company.getChamberMembershipNumber() != null) {
                    chamberMembershipField.setText(company.getChamberMembershipNumber());
                }
                if (company.getChamberName() != null) {
                    chamberNameField.setText(company.getChamberName());
                }
                if (company.getJudgmentDate() != null) {
                    chamberExpiryDatePicker.setValue(company.getJudgmentDate());
                }
                
                // ===== Notes =====
                if (company.getNotes() != null) {
                    // Only this path loads notes; linking through the combo leaves notesArea
                    // unchanged.
                    notesArea.setText(company.getNotes());
                }
                
                // ===== Load Client Data =====
                // Load client from company's client reference
                if (company.getClient() != null) {
                    // The matter's own client replaces the session client, and the combo is
                    // reloaded for it. That reload may select this matter and fill the form a
                    // second time through the selection listener.
                    currentClient = company.getClient();
                    showClientInfo(currentClient);
                    loadEstablishedCompanies(); // Load companies for the same client
                } else if (company.getClientId() > 0) {
                    // Try to load client from repository
                    try {
                        // A failed lookup is ignored and currentClient keeps its earlier value,
                        // which is the session client if one was loaded.
                        currentClient = companyRepository.getClientById(company.getClientId());
                    } catch (Exception e) {
                        // Fall back to the session client below
                    }
                    if (currentClient != null) {
                        showClientInfo(currentClient);
                        loadEstablishedCompanies();
                    } else {
                        // Reached when the lookup returned null; the session is then searched
                        // again for a client.
                        loadClientFromSession();
                    }
                }
                
                // If the record is linked to a commercial register/organization, show linked badge
                if (company.isCompanyFormation() || company.hasFinancialDetails()) {
                    // The linked badge is shown only for establishment or organization matters; a
                    // standalone register keeps the badge as it was.
                    showLinkedBadge(company);
                    // Update save button text to reflect update mode
                    if (saveButton != null) {
                        saveButton.setText("تحديث وحفظ السجل التجاري للشركة");
                    }
                } else {
                    // Standalone record — just change button text for clarity
                    if (saveButton != null) {
                        saveButton.setText("تحديث السجل التجاري");
                    }
                }
                
                logger.info("Successfully populated fields with company data");
            } catch (Exception e) {
                logger.error("Error populating fields with company data", e);
                // A failure while filling the form is reported to the user here, because the
                // caller's try block has already returned by this point.
                showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء تحميل بيانات السجل التجاري");
            }
        });
    }
    
    /**
     * Bind section hover to step connection
     */
    private void bindSectionHover() {
        // Only mouse-enter is bound, so the last hovered section stays highlighted after the
        // pointer leaves.
        section1.setOnMouseEntered(e -> highlightStep(1));
        section2.setOnMouseEntered(e -> highlightStep(2));
        section3.setOnMouseEntered(e -> highlightStep(3));
        section4.setOnMouseEntered(e -> highlightStep(4));
    }

    /**
     * Highlight corresponding step in timeline
     */
    private void highlightStep(int step) {
        // Clear all active states
        step1Container.getStyleClass().removeAll("step-active");
        // removeAll drops every copy of the class, so repeated hovering never piles up duplicates.
        step2Container.getStyleClass().removeAll("step-active");
        step3Container.getStyleClass().removeAll("step-active");
        step4Container.getStyleClass().removeAll("step-active");

        // Set active state for hovered step
        switch (step) {
            case 1 -> step1Container.getStyleClass().add("step-active");
            case 2 -> step2Container.getStyleClass().add("step-active");
            case 3 -> step3Container.getStyleClass().add("step-active");
            case 4 -> step4Container.getStyleClass().add("step-active");
            default -> {
                // No action needed for invalid step
            }
        }
    }

    /**
     * Bind listeners to expiry date pickers for alerts
     */
    private void bindExpiryListeners() {
        // All three pickers share one handler that recomputes every alert, so the messages always
        // reflect all three current dates together.
        registerExpiryDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> updateExpiryAlerts());
        taxCardExpiryDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> updateExpiryAlerts());
        chamberExpiryDatePicker.valueProperty().addListener((obs, oldVal, newVal) -> updateExpiryAlerts());
    }

    /**
     * Update expiry alerts section
     */
    private void updateExpiryAlerts() {
        List<String> alerts = new ArrayList<>();
        // Read on each call, so the day counts use the date of the last picker change, not the
        // date the page opened.
        LocalDate today = LocalDate.now();
        // The limit is inclusive: an expiry 30 days away still warns, one 31 days away does not.
        int warnThreshold = 30; // 30 days warning

        // Check commercial register expiry
        if (registerExpiryDatePicker.getValue() != null) {
            // The value is positive when the date lies ahead. An expiry nine days in the past
            // gives -9, shown through Math.abs as expired nine days ago. An expiry today gives 0,
            // which falls in the warning branch.
            long daysUntilExpiry = ChronoUnit.DAYS.between(today, registerExpiryDatePicker.getValue());
            if (daysUntilExpiry < 0) {
                alerts.add("⛔ السجل التجاري منتهي منذ " + Math.abs(daysUntilExpiry) + " يوم");
            } else if (daysUntilExpiry <= warnThreshold) {
                alerts.add("⚠️ السجل التجاري سينتهي خلال " + daysUntilExpiry + " يوم");
            }
        }

        // Check tax card expiry
        if (taxCardExpiryDatePicker.getValue() != null) {
            long daysUntilExpiry = ChronoUnit.DAYS.between(today, taxCardExpiryDatePicker.getValue());
            if (daysUntilExpiry < 0) {
                alerts.add("⛔ البطاقة الضريبية منتهية منذ " + Math.abs(daysUntilExpiry) + " يوم");
            } else if (daysUntilExpiry <= warnThreshold) {
                alerts.add("⚠️ البطاقة الضريبية ستنتهي خلال " + daysUntilExpiry + " يوم");
            }
        }

        // Check chamber membership expiry
        if (chamberExpiryDatePicker.getValue() != null) {
            long daysUntilExpiry = ChronoUnit.DAYS.between(today, chamberExpiryDatePicker.getValue());
            if (daysUntilExpiry < 0) {
                alerts.add("⛔ عضوية الغرفة التجارية منتهية منذ " + Math.abs(daysUntilExpiry) + " يوم");
            } else if (daysUntilExpiry <= warnThreshold) {
                alerts.add("⚠️ عضوية الغرفة التجارية ستنتهي خلال " + daysUntilExpiry + " يوم");
            }
        }

        // Show/hide alerts section
        if (alerts.isEmpty()) {
            // setManaged(false) collapses the section so it takes no space while there are no
            // alerts.
            alertsSection.setVisible(false);
            alertsSection.setManaged(false);
        } else {
            alertsSection.setVisible(true);
            alertsSection.setManaged(true);
            alertsLabel.setText(String.join("\n", alerts));
        }
    }

    /**
     * Handle add attachment
     */
    private void handleAddAttachment() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("اختر ملفاً للإرفاق");
        // The first filter is the default, so every file type is accepted unless the user picks a
        // narrower filter.
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("جميع الملفات", "*.*"),
                new FileChooser.ExtensionFilter("PDF", "*.pdf"),
                new FileChooser.ExtensionFilter("صور", "*.png", "*.jpg", "*.jpeg")
        );

        // This page's window owns the dialog, so the dialog stays modal to it.
        Stage stage = (Stage) addAttachmentButton.getScene().getWindow();
        // Returns null when the dialog is cancelled, which the check below treats as nothing
        // chosen.
        List<File> selectedFiles = fileChooser.showOpenMultipleDialog(stage);

        if (selectedFiles != null && !selectedFiles.isEmpty()) {
            // Nothing checks for repeats, so the same file added twice appears twice and is passed
            // to save twice.
            attachments.addAll(selectedFiles);
            refreshAttachmentList();
        }
    }

    /**
     * Refresh attachment list display
     */
    private void refreshAttachmentList() {
        // Every change rebuilds all rows, so each row's index always matches its position in
        // attachments.
        attachmentsContainer.getChildren().clear();

        if (attachments.isEmpty()) {
            noAttachmentsLabel.setVisible(true);
            attachmentsContainer.getChildren().add(noAttachmentsLabel);
        } else {
            noAttachmentsLabel.setVisible(false);
            for (int i = 0; i < attachments.size(); i++) {
                HBox attachmentRow = createAttachmentRow(attachments.get(i), i);
                attachmentsContainer.getChildren().add(attachmentRow);
            }
        }
    }

    /**
     * Create attachment row with remove button
     */
    private HBox createAttachmentRow(File file, int index) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(8));
        row.setStyle("-fx-background-color: #e3f2fd; -fx-background-radius: 5;");

        Label fileLabel = new Label("📄 " + file.getName());
        fileLabel.setStyle("-fx-font-size: 13px;");
        HBox.setHgrow(fileLabel, Priority.ALWAYS);

        Button removeBtn = new Button("×");
        removeBtn.setStyle("-fx-background-color: #dc3545; -fx-text-fill: white; " +
                "-fx-font-size: 12px; -fx-padding: 2 8; -fx-background-radius: 3;");
        // The captured index stays correct because each removal rebuilds every row with fresh
        // indexes.
        removeBtn.setOnAction(e -> {
            attachments.remove(index);
            refreshAttachmentList();
        });

        row.getChildren().addAll(removeBtn, fileLabel);
        return row;
    }

    /**
     * Navigate back to the origin page
     */
    private void handleBack() {
        navigateBack();
    }

    /**
     * Handle exit button - navigate back with confirmation
     */
    private void handleExit() {
        try {
            // Check if form has unsaved changes
            if (hasUnsavedData()) {
                // Confirmation is asked only when hasUnsavedData finds text in one of its key
                // fields or a pending attachment.
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                confirm.setTitle("تأكيد الخروج");
                confirm.setHeaderText("هل تريد الخروج؟");
                confirm.setContentText("قد تفقد البيانات غير المحفوظة");

                ButtonType yesBtn = new ButtonType("نعم، خروج", ButtonBar.ButtonData.YES);
                ButtonType cancelBtn = new ButtonType("إلغاء", ButtonBar.ButtonData.NO);
                confirm.getButtonTypes().setAll(yesBtn, cancelBtn);

                Optional<ButtonType> result = confirm.showAndWait();
                // Closing the dialog without choosing gives an empty result, which also cancels
                // the exit.
                if (result.isEmpty() || result.get() != yesBtn) {
                    return;
                }
            }

            navigateBack();
            
        } catch (Exception e) {
            logger.error("Error in handleExit", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ في الانتقال");
        }
    }

    /**
     * Navigate back to origin page using SessionManager
     */
    private void navigateBack() {
        // The page that opened this one is expected to set this entry; an absent or unrecognised
        // value falls back to the main view.
        Object origin = sessionManager.getData("navigationOrigin");
        
        String fxmlFile;
        if ("CompaniesListViewController".equals(origin)) {
            fxmlFile = "companies-listview.fxml";
        } else if ("ClientSummaryController".equals(origin)) {
            fxmlFile = "client-summary.fxml";
        } else if ("ClientsListController".equals(origin) || "ClientListView".equals(origin)) {
            fxmlFile = "client-listview.fxml";
        } else if ("ClientProfileController".equals(origin)) {
            fxmlFile = "client-profile-view.fxml";
        } else if ("AddCompanyEstablishmentController".equals(origin)) {
            fxmlFile = "add-company-establishment.fxml";
        } else {
            // Default - go to main view
            fxmlFile = "main-view.fxml";
        }
        
        try {
            Stage stage = (Stage) exitButton.getScene().getWindow();
            // A relative name resolves against this class's package, so these FXML files must sit
            // beside it on the classpath.
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlFile));
            Parent root = loader.load();
            // The new scene replaces this page on the same stage; this page's controls are no
            // longer shown.
            stage.setScene(new Scene(root));
            stage.show();
            logger.info("Navigated back to origin: {}", fxmlFile);
        } catch (IOException e) {
            logger.error("Error navigating back to origin: {}", origin, e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ في العودة إلى الصفحة السابقة");
        }
    }

    /**
     * Check if form has unsaved data
     */
    private boolean hasUnsavedData() {
        // Only these five text fields and the attachment list are checked. Changes to dates,
        // status, notes or the other text fields exit without a prompt.
        return (registerNumberField.getText() != null && !registerNumberField.getText().trim().isEmpty()) ||
               (companyNameField.getText() != null && !companyNameField.getText().trim().isEmpty()) ||
               (taxFileNumberField.getText() != null && !taxFileNumberField.getText().trim().isEmpty()) ||
               (taxCardNumberField.getText() != null && !taxCardNumberField.getText().trim().isEmpty()) ||
               (chamberMembershipField.getText() != null && !chamberMembershipField.getText().trim().isEmpty()) ||
               !attachments.isEmpty();
    }

    /**
     * Confirm before clearing form
     */
    private void confirmClearForm() {
        // The default confirmation buttons are kept, so only the standard OK button clears the
        // form.
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد");
        confirm.setHeaderText("هل تريد مسح جميع الحقول؟");

        Optional<ButtonType> result = confirm.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            clearForm();
        }
    }

    /**
     * Clear all form fields
     */
    private void clearForm() {
        // Section 1
        registerNumberField.clear();
        // Resetting to STATUS_ACTIVE also restores the required stars through the status listener.
        registerStatusCombo.setValue(STATUS_ACTIVE);
        registerIssueDatePicker.setValue(null);
        // Clearing the expiry pickers also fires updateExpiryAlerts, which finds no dates.
        registerExpiryDatePicker.setValue(null);
        registerIssuerField.clear();

        // Section 2
        companyNameField.clear();
        mainActivityField.clear();
        addressField.clear();

        // Section 3
        taxFileNumberField.clear();
        taxCardNumberField.clear();
        taxCardIssueDatePicker.setValue(null);
        taxCardExpiryDatePicker.setValue(null);
        taxOfficeField.clear();

        // Section 4
        chamberMembershipField.clear();
        chamberNameField.clear();
        chamberExpiryDatePicker.setValue(null);

        // Attachments and notes
        attachments.clear();
        // With the list empty, the rebuild shows the no-attachments placeholder again.
        refreshAttachmentList();
        notesArea.clear();

        // Hide alerts
        alertsSection.setVisible(false);
        // The link state is untouched: currentCompany, editMode and the combo selection remain, so
        // a save after clearing still updates the linked record.
        alertsSection.setManaged(false);
    }

    /**
     * Handle save - save new or update existing
     */
    private void handleSave() {
        // validateForm shows its own warning, so a failed check simply ends the save here.
        if (!validateForm()) {
            return;
        }

        try {
            // In edit mode this writes onto currentCompany itself, so the object holds the new
            // values even if the update below fails.
            Matter commercialRegister = buildCompanyFromForm();
            
            if (editMode && currentCompany != null) {
                // Update existing company
                commercialRegister.setId(currentCompany.getId());
                // The first write stores the field values; a second update follows only when
                // attachments need a folder and a file list.
                companyRepository.updateCompany(commercialRegister);
                
                // Handle attachments if any
                if (!attachments.isEmpty()) {
                    // An existing folder path is reused; a new folder is created and recorded only
                    // when none is stored.
                    String existingFolder = commercialRegister.getAttachmentsFolder();
                    if (existingFolder == null || existingFolder.isEmpty()) {
                        String folderPath = attachmentManager.createCompanyFolder(commercialRegister);
                        commercialRegister.setAttachmentsFolder(folderPath);
                    }
                    attachmentManager.addCompanyAttachments(commercialRegister, attachments);
                    // The second update stores the folder path together with anything
                    // addCompanyAttachments recorded on the matter.
                    companyRepository.updateCompany(commercialRegister);
                }
                
                logger.info("Commercial register updated successfully: ID={}", commercialRegister.getId());
            } else {
                // Save as new company
                int companyId = companyRepository.addCompany(commercialRegister);
                
                // Handle attachments if any
                if (!attachments.isEmpty() && companyId > 0) {
                    // Runs only when addCompany returned a positive id; otherwise the attachments
                    // are skipped, yet success is still reported.
                    String folderPath = attachmentManager.createCompanyFolder(commercialRegister);
                    commercialRegister.setAttachmentsFolder(folderPath);
                    attachmentManager.addCompanyAttachments(commercialRegister, attachments);
                    companyRepository.updateCompany(commercialRegister);
                }
                
                logger.info("Commercial register saved successfully with ID: {}", companyId);
            }

            // Reached only when every write succeeded; it waits for the dialog to close and then
            // leaves the page.
            showSaveSuccessAndNavigate();

        } catch (SQLException e) {
            logger.error("Error saving commercial register", e);
            // The SQL error's message is appended to the text the user sees.
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء حفظ السجل التجاري: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Error saving commercial register", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ غير متوقع: " + e.getMessage());
        }
    }

    /**
     * Validate form before saving
     */
    private boolean validateForm() {
        // Always required: company/establishment name
        if (companyNameField.getText() == null || companyNameField.getText().trim().isEmpty()) {
            // Checks run in order and stop at the first failure, focusing the control that failed.
            showAlert(Alert.AlertType.WARNING, "تنبيه", "يرجى إدخال اسم المنشأة / الشركة");
            companyNameField.requestFocus();
            return false;
        }

        // Status-conditional required fields
        String currentStatus = registerStatusCombo.getValue();
        // This uses the same status test as updateStatusDependentFields, so the stars shown match
        // what is enforced.
        boolean isUnderExtraction = STATUS_UNDER_EXTRACTION.equals(currentStatus);

        if (!isUnderExtraction) {
            // Register number is required for every status except قيد الاستخراج
            if (registerNumberField.getText() == null || registerNumberField.getText().trim().isEmpty()) {
                showAlert(Alert.AlertType.WARNING, "تنبيه", "يرجى إدخال رقم السجل التجاري");
                registerNumberField.requestFocus();
                return false;
            }
            // Expiry date is required UNLESS status is قيد الاستخراج
            if (registerExpiryDatePicker.getValue() == null) {
                showAlert(Alert.AlertType.WARNING, "تنبيه", "يرجى إدخال تاريخ انتهاء السجل");
                registerExpiryDatePicker.requestFocus();
                return false;
            }
        }

        // Validate register dates
        if (registerIssueDatePicker.getValue() != null &&
            registerExpiryDatePicker.getValue() != null &&
            registerExpiryDatePicker.getValue().isBefore(registerIssueDatePicker.getValue())) {
            // Equal issue and expiry dates pass, because isBefore is strict.
            showAlert(Alert.AlertType.WARNING, "تنبيه", "تاريخ انتهاء السجل التجاري لا يمكن أن يكون قبل تاريخ الإصدار");
            registerExpiryDatePicker.requestFocus();
            return false;
        }

        // Validate tax card dates
        if (taxCardIssueDatePicker.getValue() != null &&
            taxCardExpiryDatePicker.getValue() != null &&
            taxCardExpiryDatePicker.getValue().isBefore(taxCardIssueDatePicker.getValue())) {
            showAlert(Alert.AlertType.WARNING, "تنبيه", "تاريخ انتهاء البطاقة الضريبية لا يمكن أن يكون قبل تاريخ الإصدار");
            taxCardExpiryDatePicker.requestFocus();
            return false;
        }

        // Validate client
        if (currentClient == null) {
            // Checked last, so field warnings appear before the missing-client warning.
            showAlert(Alert.AlertType.WARNING, "تنبيه", "لم يتم تحديد الموكل");
            return false;
        }

        return true;
    }

    /**
     * Build Matter entity from form fields
     */
    private Matter buildCompanyFromForm() {
        Matter matter;
        
        // Create new or use existing for edit mode
        if (editMode && currentCompany != null) {
            // Edits go onto currentCompany itself, so its id, client and type are kept.
            matter = currentCompany;
        } else {
            matter = new Matter();
            // Only a new record gets the client id and the fixed type label; an existing one keeps
            // its own.
            matter.setClientId(currentClient.getId());
            matter.setMatterType("سجل تجاري");
        }

        // Use company name as the matter title
        matter.setTitle(companyNameField.getText().trim());

        // Store key fields in matter fields
        matter.setMainActivity(mainActivityField.getText().trim());
        matter.setHeadquarters(addressField.getText().trim());
        // Text values are trimmed, so whitespace-only input is stored as an empty string.
        matter.setCommercialRegisterNumber(registerNumberField.getText().trim());
        matter.setRegisterStatus(registerStatusCombo.getValue());
        matter.setRegisterIssueDate(registerIssueDatePicker.getValue());
        // The register expiry goes to closedDate, where both fill methods read it back.
        matter.setClosedDate(registerExpiryDatePicker.getValue());
        matter.setRegisterIssuer(registerIssuerField.getText().trim());

        // Store tax card info in taxFileNumber and taxCardNumber
        matter.setTaxFileNumber(taxFileNumberField.getText().trim());
        matter.setTaxCardNumber(taxCardNumberField.getText().trim());
        matter.setTaxCardIssueDate(taxCardIssueDatePicker.getValue());
        matter.setLastHearingDate(taxCardExpiryDatePicker.getValue());

        // Store tax office and chamber info - use chamberName field for chamber name
        matter.setTaxOffice(taxOfficeField.getText().trim());
        matter.setChamberMembershipNumber(chamberMembershipField.getText().trim());
        matter.setChamberName(chamberNameField.getText().trim());
        matter.setJudgmentDate(chamberExpiryDatePicker.getValue());

        // Notes are always overwritten, so an empty notes area clears notes stored earlier.
        matter.setNotes(notesArea.getText().trim());

        return matter;
    }

    /**
     * Show success and navigate back
     */
    private void showSaveSuccessAndNavigate() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("نجاح");
        // editMode picks the wording, so a save after linking through the combo reports an edit.
        String message = editMode ? "تم تعديل السجل التجاري بنجاح" : "تم إضافة السجل التجاري بنجاح";
        alert.setHeaderText(message);
        alert.setContentText("تم حفظ البيانات بنجاح");
        alert.showAndWait();
        // Navigation happens only after the user closes the dialog, because showAndWait blocks.
        navigateBack();
    }

    /**
     * Show alert dialog
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // With a null header, the dialog shows only its title and the message.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
