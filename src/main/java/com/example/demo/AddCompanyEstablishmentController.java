/*
 * Collects a company establishment for a client: company details, governance, addresses, manager
 * data, partners with share percentages, attachments and notes. It stores them through the DAO and
 * file storage. initialize wires the services, fills the drop-downs, binds handlers and takes the
 * client from the session. When the session holds "editCompanyId", it loads that record into the
 * form in edit mode. Partners and attachments live in in-memory lists whose rows are rebuilt after
 * every change. buildCompany writes form fields into Matter properties that populateForm reads
 * back, so the two mappings must change together. After saving, the user returns to the screen
 * named by "navigationOrigin" or continues to the commercial register screen.
 */
package com.example.demo;

import com.example.demo.dao.DataAccess;
import com.example.demo.dao.DatabaseFacade;
import com.example.demo.model.CompanyPartner;
import com.example.demo.model.Matter;
import com.example.demo.model.Client;
import com.example.demo.utilities.LawyerSelector;
import com.example.demo.utilities.SessionManager;
import com.example.demo.utilities.CurrencyFormats;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.FileManager;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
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
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for Add Company Establishment screen
 * Handles company establishment data collection and form management
 */
public class AddCompanyEstablishmentController {
    
    private static final Logger logger = LoggerFactory.getLogger(AddCompanyEstablishmentController.class);
    
    // ========== FXML Injected Components ==========
    
    // Header
    @FXML private Label clientInfoLabel;
    
    // Step Navigation
    @FXML private HBox step1Container;
    @FXML private HBox step2Container;
    @FXML private HBox step3Container;
    @FXML private HBox step4Container;
    
    // Sections
    @FXML private VBox section1;
    @FXML private VBox section2;
    @FXML private VBox section3;
    @FXML private VBox section4;
    
    // Section 1: Basic Company Information
    @FXML private TextField proposedNameField;
    @FXML private ComboBox<String> legalFormCombo;
    @FXML private TextField capitalField;
    @FXML private ComboBox<String> currencyCombo;
    @FXML private TextField paidCapitalField;
    @FXML private TextField mainActivityField;
    
    // Section 2: Governance
    @FXML private ComboBox<String> governmentAuthorityCombo;
    @FXML private TextArea purposeArea;
    
    // Section 3: Company Addresses
    @FXML private TextField headquartersField;
    @FXML private TextField governorateField;
    @FXML private TextField cityField;
    
    // Section 4: Company Partners
    @FXML private TextField managerNameField;
    @FXML private ComboBox<String> managerTitleCombo;
    @FXML private TextField managerNationalIdField;
    @FXML private TextField managerPhoneField;
    @FXML private TextField managerEmailField;
    
    // Partners List
    @FXML private Button addPartnerButton;
    @FXML private VBox partnersContainer;
    @FXML private Label noPartnersLabel;
    /**
     * Shows the summed share percentage of all partners, formatted and coloured by
     * refreshPartnerList.
     */
    @FXML private Label totalSharesLabel;
    /**
     * Optional in the layout: refreshPartnerList checks it for null and then falls back to
     * colouring totalSharesLabel alone.
     */
    @FXML private Label sharesStatusBadge;
    
    // Attachments
    @FXML private Button addAttachmentButton;
    @FXML private VBox attachmentsContainer;
    @FXML private Label noAttachmentsLabel;
    
    // Notes
    @FXML private TextArea notesArea;
    
    // Action Buttons
    @FXML private Button backButton;
    @FXML private Button clearButton;
    @FXML private Button saveButton;
    /**
     * bindActions wires this button only when the layout injects it, so the screen also loads
     * without it.
     */
    @FXML private Button saveAndContinueRegisterButton;
    @FXML private Button exitButton;

    
    // ========== Instance Variables ==========
    
    private DataAccess companyDao;
    /**
     * Used only at save time, to create the company's attachment folder and add the chosen files
     * to it.
     */
    private FileManager documentStorage;
    private SessionManager session;
    /**
     * Owner of a new company. It is set from the session in initialize and replaced by the stored
     * record's client in edit mode, and validateForm refuses to save while it is null.
     */
    private Client client;
    private LawyerSelector viewHelper;
    
    // Partners and Attachments
    private List<CompanyPartner> partners = new ArrayList<>();
    /**
     * Files picked on this screen, kept as File references until a save passes them to
     * documentStorage. It starts empty in edit mode, so only newly chosen files are sent;
     * partners, by contrast, are reloaded from the database.
     */
    private List<File> attachments = new ArrayList<>();
    
    // Edit mode
    private boolean editMode = false;
    /**
     * Paired with editMode, which only setCompany turns on. When both are set, saves update this
     * record instead of inserting, and buildCompany writes form values straight into this object,
     * so it keeps its ID and any properties the form does not show.
     */
    private Matter editingCompany;
    
    // ========== Initialization ==========
    
    @FXML
    public void initialize() {
        logger.info("Initializing AddCompanyEstablishmentController");
        
        // Initialize services
        companyDao = new DatabaseFacade();
        // Services are set up before anything else because loadEditCompany, called last, needs
        // companyDao to fetch the record.
        documentStorage = new FileManager();
        session = SessionManager.getInstance();
        
        // Initialize components
        populateComboBoxes();
        bindActions();
        // The session client is loaded before edit mode is checked, so the stored company's
        // client, set later by populateForm, replaces it. The combos are already filled when
        // populateForm selects values among them.
        loadClientFromSession();
        bindSectionHovers();
        
        // Check if we're in edit mode
        loadEditCompany();
    }
    
    /**
     * Populate all combo boxes with options
     */
    private void populateComboBoxes() {
        // Legal Forms
        legalFormCombo.getItems().addAll(
            "شركة ذات مسؤولية محدودة",
            "شركة مساهمة",
            "شركة تضامنية",
            "شركة توصية بسيطة",
            "شركة توصية بالأسهم",
            "شركة الشخص الواحد",
            "مؤسسة فردية"
        );
        
        // The currency list is rebuilt from scratch. The symbol from CurrencyFormats is put first
        // when missing and then selected; when it is null or blank, the first listed symbol is
        // selected instead.
        currencyCombo.getItems().clear();
        java.util.List<String> currencies = java.util.Arrays.asList("ج.م", "ر.س", "د.إ", "د.ك", "ر.ع", "د.ب", "ر.ق", "د.أ", "د.ل", "$", "€");
        currencyCombo.getItems().addAll(currencies);
        String currentCurrency = CurrencyFormats.getCurrentSymbol();
        if (currentCurrency != null && !currentCurrency.trim().isEmpty()) {
            if (!currencyCombo.getItems().contains(currentCurrency)) {
                currencyCombo.getItems().add(0, currentCurrency);
            }
            currencyCombo.setValue(currentCurrency);
        } else {
            currencyCombo.setValue("ج.م");
        }
        
        // Government Authorities
        governmentAuthorityCombo.getItems().addAll(
            "وزارة التجارة",
            "وزارة الاستثمار",
            "هيئة المنشآت الصغيرة والمتوسطة",
            "الهيئة العامة للاستثمار",
            "أخرى"
        );
        
        // Manager Titles
        managerTitleCombo.getItems().addAll(
            "مدير عام",
            "مدير تنفيذي",
            "رئيس مجلس الإدارة",
            "عضو مجلس إدارة منتدب",
            "شريك مدير",
            "مدير"
        );
    }
    
    /**
     * Bind button actions
     */
    private void bindActions() {
        // Passing null for both arguments opens the dialog in add mode; editPartner passes the
        // partner and its list index instead.
        addPartnerButton.setOnAction(e -> showPartnerDialog(null, null));
        addAttachmentButton.setOnAction(e -> handleAddAttachment());
        
        backButton.setOnAction(e -> handleBack());
        clearButton.setOnAction(e -> confirmClearForm());
        saveButton.setOnAction(e -> handleSave());
        if (saveAndContinueRegisterButton != null) {
            saveAndContinueRegisterButton.setOnAction(e -> saveAndContinueRegister());
        }
        exitButton.setOnAction(e -> handleExit());
        
        // Numeric-only for Capitals
        capitalField.textProperty().addListener((obs, oldVal, newVal) -> {
            // Each change is checked against digits with at most one dot, and a change that breaks
            // the pattern is undone by restoring the old text, which fires the listener again with
            // a valid value. For example "12.5" is kept, while typing a second dot into it reverts
            // to "12.5". A lone "." passes here, but buildCompany ignores it when parsing.
            if (!newVal.matches("\\d*\\.?\\d*")) {
                capitalField.setText(oldVal);
            }
        });
        paidCapitalField.textProperty().addListener((obs, oldVal, newVal) -> {
            if (!newVal.matches("\\d*\\.?\\d*")) {
                paidCapitalField.setText(oldVal);
            }
        });
    }
    
    /**
     * Load client from session
     */
    private void loadClientFromSession() {
        // Try to get client from SessionManager builder
        if (session.hasActiveBuilder() && session.getBuilder() != null) {
            // The client held by the session builder takes priority; the "currentClient" entry is
            // read only when the builder yields none.
            client = session.getBuilder().getClient();
        }
        
        // Fallback: Try to get from session data
        if (client == null) {
            Object clientObj = session.getData("currentClient");
            if (clientObj instanceof Client) {
                client = (Client) clientObj;
            }
        }
        
        // With no client the screen still opens, but validateForm blocks saving until one is
        // supplied, for example by an edited record's client.
        if (client != null) {
            clientInfoLabel.setText("الموكل: " + client.getName());
            logger.info("Loaded client from session: {}", client.getName());
        } else {
            clientInfoLabel.setText("الموكل: غير محدد");
            logger.warn("No client found in session");
        }
    }
    
    /**
     * Bind hover events to sections for step highlighting
     */
    private void bindSectionHovers() {
        section1.setOnMouseEntered(e -> highlightStep(1));
        section2.setOnMouseEntered(e -> highlightStep(2));
        section3.setOnMouseEntered(e -> highlightStep(3));
        section4.setOnMouseEntered(e -> highlightStep(4));
    }
    
    /**
     * Highlight the active step
     */
    private void highlightStep(int step) {
        // Remove active class from all steps
        step1Container.getStyleClass().removeAll("step-active");
        // removeAll drops every copy of the class, so repeated hovers never stack it. A step
        // outside 1 to 4 leaves no step highlighted.
        step2Container.getStyleClass().removeAll("step-active");
        step3Container.getStyleClass().removeAll("step-active");
        step4Container.getStyleClass().removeAll("step-active");
        
        // Add active class to current step
        switch (step) {
            case 1 -> step1Container.getStyleClass().add("step-active");
            case 2 -> step2Container.getStyleClass().add("step-active");
            case 3 -> step3Container.getStyleClass().add("step-active");
            case 4 -> step4Container.getStyleClass().add("step-active");
        }
    }
    
    // ========== Partner Management ==========
    
    /**
     * Show dialog to add or edit a partner
     */
    private void showPartnerDialog(CompanyPartner partnerToEdit, Integer index) {
        // Builds a fresh modal form each time it opens. With partnerToEdit set, the fields are
        // prefilled and the result replaces the entry at index; otherwise a new CompanyPartner is
        // appended. In both cases the partner rows and totals are then redrawn.
        Dialog<CompanyPartner> dialog = new Dialog<>();
        dialog.setTitle(partnerToEdit == null ? "إضافة شريك جديد" : "تعديل بيانات الشريك");
        dialog.initModality(Modality.APPLICATION_MODAL);
        
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setStyle("-fx-background-color: white;");
        
        GridPane grid = new GridPane();
        grid.setHgap(15);
        grid.setVgap(10);
        
        TextField nameField = new TextField();
        nameField.setPromptText("اسم الشريك");
        
        ComboBox<String> typeCombo = new ComboBox<>();
        typeCombo.getItems().addAll("فرد", "شركة");
        typeCombo.setValue("فرد");
        
        TextField idField = new TextField();
        idField.setPromptText("رقم الهوية / السجل التجاري");
        
        TextField sharesField = new TextField();
        sharesField.setPromptText("نسبة الحصة %");
        
        TextField valueField = new TextField();
        valueField.setPromptText("قيمة الحصة");
        
        TextField phoneField = new TextField();
        phoneField.setPromptText("رقم الهاتف");
        
        TextField emailField = new TextField();
        emailField.setPromptText("البريد الإلكتروني");
        
        // The identification number is read from a different property depending on the stored
        // party type, matching how the result converter below stores it.
        if (partnerToEdit != null) {
            nameField.setText(partnerToEdit.getName());
            typeCombo.setValue(partnerToEdit.getPartyType());
            if ("فرد".equals(partnerToEdit.getPartyType())) {
                idField.setText(partnerToEdit.getNationalId()); // ID Number is stored in nationalId for individuals
            } else {
                idField.setText(partnerToEdit.getCommercialRegister()); // CR Number is stored in commercialRegister for companies
            }
            sharesField.setText(String.valueOf(partnerToEdit.getPercentage()));
            // A zero or negative share value shows as an empty field, matching the converter,
            // which stores 0 when the field is left empty.
            valueField.setText(partnerToEdit.getShareValue() > 0 ? String.valueOf(partnerToEdit.getShareValue()) : "");
            phoneField.setText(partnerToEdit.getPhone());
            emailField.setText(partnerToEdit.getEmail());
        }
        
        grid.add(new Label("اسم الشريك *"), 0, 0);
        grid.add(nameField, 1, 0);
        grid.add(new Label("نوع الشريك"), 0, 1);
        grid.add(typeCombo, 1, 1);
        grid.add(new Label("رقم الهوية / السجل"), 0, 2);
        grid.add(idField, 1, 2);
        grid.add(new Label("نسبة الحصة % *"), 0, 3);
        grid.add(sharesField, 1, 3);
        grid.add(new Label("قيمة الحصة"), 0, 4);
        grid.add(valueField, 1, 4);
        grid.add(new Label("رقم الهاتف"), 0, 5);
        grid.add(phoneField, 1, 5);
        grid.add(new Label("البريد الإلكتروني"), 0, 6);
        grid.add(emailField, 1, 6);
        
        content.getChildren().add(grid);
        
        dialog.getDialogPane().setContent(content);
        
        ButtonType saveButtonType = new ButtonType("حفظ", ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(saveButtonType, cancelButtonType);
        
        // Returning null from the converter closes the dialog with no result. So after a warning,
        // or on cancel, nothing is added to or replaced in partners.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == saveButtonType) {
                if (nameField.getText().trim().isEmpty() || sharesField.getText().trim().isEmpty()) {
                    showAlert(Alert.AlertType.WARNING, "تنبيه", "يرجى إدخال اسم الشريك ونسبة الحصة");
                    return null;
                }
                
                // In edit mode the existing object is updated in place, so the list entry and the
                // returned result are the same instance.
                // The share must parse as a number: "25" becomes 25.0, while "25%" fails and
                // yields no result. No range check applies, so totals above 100 are only reported
                // by refreshPartnerList, not blocked.
                double percentage;
                try {
                    percentage = Double.parseDouble(sharesField.getText().trim());
                } catch (NumberFormatException ex) {
                    showAlert(Alert.AlertType.WARNING, "تنبيه", "يرجى إدخال نسبة صحيحة");
                    return null;
                }
                CompanyPartner partner = partnerToEdit != null ? partnerToEdit : new CompanyPartner();
                partner.setName(nameField.getText().trim());
                partner.setPartyType(typeCombo.getValue());
                // Store ID Number consistently - use idField as the source of truth
                if ("فرد".equals(typeCombo.getValue())) {
                    // For individuals, store in nationalId
                    partner.setNationalId(idField.getText().trim());
                    // Clearing the other property keeps only one ID slot filled, so switching a
                    // partner between individual and company does not leave the old number behind.
                    partner.setCommercialRegister(null);
                } else {
                    // For companies, store in commercialRegister
                    partner.setCommercialRegister(idField.getText().trim());
                    partner.setNationalId(null);
                }
                partner.setPercentage(percentage);
                
                // The share value is optional. An unparsable entry leaves the object's current
                // value untouched, while an empty field stores 0.
                if (!valueField.getText().trim().isEmpty()) {
                    try {
                        partner.setShareValue(Double.parseDouble(valueField.getText().trim()));
                    } catch (NumberFormatException ignored) {}
                } else {
                    partner.setShareValue(0);
                }
                
                partner.setPhone(phoneField.getText().trim());
                partner.setEmail(emailField.getText().trim());
                
                return partner;
            }
            return null;
        });
        
        // showAndWait blocks until the dialog closes, and only a non-null result changes the list.
        dialog.showAndWait().ifPresent(result -> {
            if (partnerToEdit == null) {
                partners.add(result);
            } else {
                partners.set(index, result);
            }
            refreshPartnerList();
        });
    }
    
    /**
     * Refresh the partners list UI
     */
    private void refreshPartnerList() {
        // Emptying the container also removes noPartnersLabel, so the empty case must add it back.
        partnersContainer.getChildren().clear();
        
        if (partners.isEmpty()) {
            noPartnersLabel.setVisible(true);
            partnersContainer.getChildren().add(noPartnersLabel);
            totalSharesLabel.setText("0%");
            if (sharesStatusBadge != null) {
                sharesStatusBadge.setText("⚠️ لم يتم إضافة شركاء بعد");
                sharesStatusBadge.setStyle("-fx-background-color: #f8d7da; -fx-text-fill: #721c24; -fx-background-radius: 12; -fx-padding: 4 12; -fx-font-weight: bold;");
                totalSharesLabel.setStyle("-fx-text-fill: #dc3545; -fx-font-weight: bold;");
            }
            return;
        }
        
        noPartnersLabel.setVisible(false);
        
        // The total is the plain sum of partner percentages and counts as complete within 0.01 of
        // 100. For example, 33.33 + 33.33 + 33.34 shows complete, 50 + 30 = 80 shows 20.0
        // remaining, and 60 + 50 = 110 shows 10.0 over.
        double totalShares = 0;
        for (int i = 0; i < partners.size(); i++) {
            CompanyPartner partner = partners.get(i);
            totalShares += partner.getPercentage();
            
            // Each row is built with its current list index. The index stays valid because every
            // add, edit or delete rebuilds all rows.
            HBox partnerRow = createPartnerRow(partner, i);
            partnersContainer.getChildren().add(partnerRow);
        }
        
        // "%%" is the format escape for a literal percent sign, so a total of 80 renders as
        // "80.00%".
        totalSharesLabel.setText(String.format("%.2f%%", totalShares));
        
        // Update shares status badge
        if (sharesStatusBadge != null) {
            if (Math.abs(totalShares - 100) < 0.01) {
                sharesStatusBadge.setText("✓ مكتمل 100%");
                sharesStatusBadge.setStyle("-fx-background-color: #d4edda; -fx-text-fill: #155724; -fx-background-radius: 12; -fx-padding: 4 12; -fx-font-weight: bold;");
                totalSharesLabel.setStyle("-fx-text-fill: #28a745; -fx-font-weight: bold;");
            } else if (totalShares < 100) {
                sharesStatusBadge.setText(String.format("⚠️ غير مكتمل (المتبقي: %.1f%%)", 100 - totalShares));
                sharesStatusBadge.setStyle("-fx-background-color: #fff3cd; -fx-text-fill: #856404; -fx-background-radius: 12; -fx-padding: 4 12; -fx-font-weight: bold;");
                totalSharesLabel.setStyle("-fx-text-fill: #e0a800; -fx-font-weight: bold;");
            } else {
                sharesStatusBadge.setText(String.format("⚠️ تجاوز 100%% (زيادة: %.1f%%)", totalShares - 100));
                sharesStatusBadge.setStyle("-fx-background-color: #f8d7da; -fx-text-fill: #721c24; -fx-background-radius: 12; -fx-padding: 4 12; -fx-font-weight: bold;");
                totalSharesLabel.setStyle("-fx-text-fill: #dc3545; -fx-font-weight: bold;");
            }
        } else {
            // Without the badge, only the label colour signals completeness: green within 0.01 of
            // 100 and red otherwise.
            totalSharesLabel.setStyle(Math.abs(totalShares - 100) < 0.01 ? "-fx-text-fill: #28a745;" : "-fx-text-fill: #dc3545;");
        }
    }

    
    /**
     * Create a partner row widget
     */
    private HBox createPartnerRow(CompanyPartner partner, int index) {
        // Shows the name plus the party type and raw percentage; a share of 25 prints as "25.0%",
        // unlike the two-decimal total. The edit and delete buttons close over index, so the row
        // must be rebuilt after any list change.
        HBox row = new HBox(15);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(12));
        row.setStyle("-fx-background-color: #f8f9fa; -fx-background-radius: 8; -fx-border-color: #dee2e6; -fx-border-radius: 8;");
        
        VBox info = new VBox(3);
        info.setAlignment(Pos.CENTER_RIGHT);
        HBox.setHgrow(info, Priority.ALWAYS);
        
        Label nameLabel = new Label(partner.getName());
        nameLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #2c3e50;");
        
        Label typeAndSharesLabel = new Label(partner.getPartyType() + " | " + partner.getPercentage() + "%");
        typeAndSharesLabel.setStyle("-fx-font-size: 12px; -fx-text-fill: #6c757d;");
        
        info.getChildren().addAll(nameLabel, typeAndSharesLabel);
        
        Button editBtn = new Button("تعديل");
        editBtn.setStyle("-fx-background-color: #ffc107; -fx-text-fill: #212529; -fx-font-size: 11px; -fx-padding: 5 10; -fx-background-radius: 4;");
        editBtn.setOnAction(e -> editPartner(index));
        
        Button deleteBtn = new Button("حذف");
        deleteBtn.setStyle("-fx-background-color: #dc3545; -fx-text-fill: white; -fx-font-size: 11px; -fx-padding: 5 10; -fx-background-radius: 4;");
        deleteBtn.setOnAction(e -> deletePartner(index));
        
        row.getChildren().addAll(deleteBtn, editBtn, info);
        
        return row;
    }
    
    /**
     * Edit a partner
     */
    private void editPartner(int index) {
        // Reads the partner at the index captured when the row was built; the dialog then writes
        // its result back to the same list position.
        CompanyPartner partner = partners.get(index);
        showPartnerDialog(partner, index);
    }
    
    /**
     * Delete a partner
     */
    private void deletePartner(int index) {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد الحذف");
        confirm.setHeaderText("هل تريد حذف هذا الشريك؟");
        confirm.setContentText(partners.get(index).getName());
        
        Optional<ButtonType> result = confirm.showAndWait();
        // Only an explicit OK removes the partner, and closing the alert leaves it. Removal shifts
        // later partners down one index, which the following redraw picks up.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            partners.remove(index);
            refreshPartnerList();
        }
    }
    
    // ========== Attachment Management ==========
    
    /**
     * Handle adding attachments
     */
    private void handleAddAttachment() {
        // The first filter accepts any file; the others only narrow what the chooser lists.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("اختر ملفاً للإرفاق");
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("جميع الملفات", "*.*"),
            new FileChooser.ExtensionFilter("PDF", "*.pdf"),
            new FileChooser.ExtensionFilter("صور", "*.png", "*.jpg", "*.jpeg"),
            new FileChooser.ExtensionFilter("مستندات", "*.doc", "*.docx")
        );
        
        // The chooser is owned by this screen's window. A cancelled chooser returns null, and a
        // file picked twice is stored twice because the list keeps duplicates.
        List<File> selectedFiles = fileChooser.showOpenMultipleDialog(
            (Stage) addAttachmentButton.getScene().getWindow()
        );
        
        if (selectedFiles != null && !selectedFiles.isEmpty()) {
            attachments.addAll(selectedFiles);
            refreshAttachmentList();
        }
    }
    
    /**
     * Refresh the attachments list UI
     */
    private void refreshAttachmentList() {
        // As with partners, clearing removes the placeholder label, which is re-added when the
        // list is empty.
        attachmentsContainer.getChildren().clear();
        
        if (attachments.isEmpty()) {
            noAttachmentsLabel.setVisible(true);
            attachmentsContainer.getChildren().add(noAttachmentsLabel);
            return;
        }
        
        noAttachmentsLabel.setVisible(false);
        
        for (int i = 0; i < attachments.size(); i++) {
            File file = attachments.get(i);
            HBox attachmentRow = createAttachmentRow(file, i);
            attachmentsContainer.getChildren().add(attachmentRow);
        }
    }
    
    /**
     * Create an attachment row widget
     */
    private HBox createAttachmentRow(File file, int index) {
        HBox row = new HBox(10);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(8));
        row.setStyle("-fx-background-color: #e3f2fd; -fx-background-radius: 5;");
        
        Label nameLabel = new Label("📄 " + file.getName());
        nameLabel.setStyle("-fx-font-size: 13px;");
        HBox.setHgrow(nameLabel, Priority.ALWAYS);
        
        Button deleteBtn = new Button("×");
        deleteBtn.setStyle("-fx-background-color: #dc3545; -fx-text-fill: white; -fx-font-size: 12px; -fx-padding: 2 8; -fx-background-radius: 3;");
        // Removes by the index captured at build time, then rebuilds every row so the remaining
        // rows get fresh indices. Only the pending list changes; the file itself is not touched.
        deleteBtn.setOnAction(e -> {
            attachments.remove(index);
            refreshAttachmentList();
        });
        
        row.getChildren().addAll(deleteBtn, nameLabel);
        return row;
    }
    
    // ========== Form Actions ==========
    
    /**
     * Handle back navigation.
     * Uses the same logic as the exit button: navigates back to the correct origin screen.
     */
    private void handleBack() {
        // Unlike handleExit, this goes back at once without checking for unsaved data.
        navigateBack();
    }
    
    /**
     * Handle exit - navigate back to the correct origin screen
     */
    private void handleExit() {
        try {
            // Check if there's unsaved data
            boolean hasUnsavedData = hasUnsavedData();

            // Only the fields checked by hasUnsavedData count, so an otherwise empty form exits
            // without asking.
            if (hasUnsavedData) {
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                confirm.setTitle("تأكيد الخروج");
                confirm.setHeaderText("هل تريد الخروج؟");
                confirm.setContentText("قد تفقد البيانات غير المحفوظة");

                ButtonType exitBtn = new ButtonType("نعم، خروج", ButtonBar.ButtonData.YES);
                ButtonType cancelBtn = new ButtonType("إلغاء", ButtonBar.ButtonData.NO);
                confirm.getButtonTypes().setAll(exitBtn, cancelBtn);

                Optional<ButtonType> result = confirm.showAndWait();
                // The custom buttons replace OK and Cancel, so only the explicit exit button
                // continues. Closing the alert gives an empty result and keeps the user here.
                if (result.isEmpty() || result.get() != exitBtn) {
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
     * Navigate back to the correct screen based on navigation origin.
     * Shared by back button and exit button.
     *
     * Mapping:
     * - CompaniesListViewController → companies-listview.fxml
     * - ClientSummaryController → client-summary.fxml
     * - ClientsListController or ClientListView → client-listview.fxml
     * - ClientProfileController → client-profile-view.fxml
     * - Default → main-view.fxml
     */
    private void navigateBack() {
        // The origin is a plain string stored in the session by whichever screen opened this one.
        // An unknown or missing value falls back to the main view.
        Object origin = session.getData("navigationOrigin");
        String targetFxml;

        if ("CompaniesListViewController".equals(origin)) {
            targetFxml = "companies-listview.fxml";
        } else if ("ClientSummaryController".equals(origin)) {
            targetFxml = "client-summary.fxml";
        } else if ("ClientsListController".equals(origin) || "ClientListView".equals(origin)) {
            targetFxml = "client-listview.fxml";
        } else if ("ClientProfileController".equals(origin)) {
            targetFxml = "client-profile-view.fxml";
        } else {
            // Default fallback to main-view.fxml
            targetFxml = "main-view.fxml";
        }

        try {
            // The FXML name is resolved relative to this class's package, and a fresh Scene
            // replaces the current one on the same stage. A load failure is logged and reported,
            // and the user stays on this screen.
            Stage stage = (Stage) backButton.getScene().getWindow();
            FXMLLoader loader = new FXMLLoader(getClass().getResource(targetFxml));
            Parent root = loader.load();
            stage.setScene(new Scene(root));
            stage.show();
            logger.info("Navigated back to origin: {}", targetFxml);
        } catch (IOException e) {
            logger.error("Error navigating back to origin: {}", origin, e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ في العودة إلى الصفحة السابقة");
        }
    }
    
    /**
     * Check if there's unsaved data in the form
     */
    private boolean hasUnsavedData() {
        // Only the proposed name, capital, main activity, manager name, partners and attachments
        // are checked, each null-checked before reading. Text in the other fields alone does not
        // trigger the exit prompt.
        return (proposedNameField != null && proposedNameField.getText() != null && !proposedNameField.getText().trim().isEmpty()) ||
               (capitalField != null && capitalField.getText() != null && !capitalField.getText().trim().isEmpty()) ||
               (mainActivityField != null && mainActivityField.getText() != null && !mainActivityField.getText().trim().isEmpty()) ||
               (managerNameField != null && managerNameField.getText() != null && !managerNameField.getText().trim().isEmpty()) ||
               (partners != null && !partners.isEmpty()) ||
               (attachments != null && !attachments.isEmpty());
    }
    
    /**
     * Confirm clearing form
     */
    private void confirmClearForm() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("تأكيد");
        confirm.setHeaderText("هل تريد مسح جميع الحقول؟");
        Optional<ButtonType> result = confirm.showAndWait();
        // The alert keeps its default buttons, so ButtonType.OK is the value to compare against.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            clearForm();
        }
    }
    
    /**
     * Clear all form fields
     */
    private void clearForm() {
        // Resets every input except the currency choice. The lists are emptied and redrawn so the
        // placeholders and the 0% total reappear. Edit mode and editingCompany are left as they
        // are, so a later save still updates the loaded record.
        proposedNameField.clear();
        legalFormCombo.setValue(null);
        capitalField.clear();
        // Keep currency as is
        paidCapitalField.clear();
        mainActivityField.clear();
        governmentAuthorityCombo.setValue(null);
        purposeArea.clear();
        headquartersField.clear();
        governorateField.clear();
        cityField.clear();
        
        // Manager Info
        managerNameField.clear();
        managerTitleCombo.setValue(null);
        managerNationalIdField.clear();
        managerPhoneField.clear();
        managerEmailField.clear();
        
        partners.clear();
        refreshPartnerList();
        attachments.clear();
        refreshAttachmentList();
        notesArea.clear();
    }
    
    /**
     * Handle form submission
     */
    private void handleSave() {
        // validateForm shows its own warning, so nothing more is reported when it fails.
        if (!validateForm()) {
            return;
        }
        
        try {
            // In edit mode buildCompany returns editingCompany itself, so copying the ID and
            // folder from it below keeps the values the object already holds.
            Matter company = buildCompany();
            
            // Check if we're in edit mode
            if (editMode && editingCompany != null) {
                // Update existing company
                company.setId(editingCompany.getId());
                // Preserve existing attachments
                company.setAttachmentsFolder(editingCompany.getAttachmentsFolder());
                // The record is updated before its partners are replaced. All partners stored for
                // the company are then deleted and the in-memory list is inserted again, so
                // partners removed in the dialog disappear and edited ones are rewritten.
                companyDao.updateCompany(company);
                
                // Sync partners: delete old partners and add new ones
                // First, delete all existing partners for this company
                try (Connection conn = DatabaseManager.getConnection();
                     PreparedStatement pstmt = conn.prepareStatement(
                         "DELETE FROM partners WHERE company_id = ?")) {
                    // The DELETE uses its own connection from DatabaseManager, closed by
                    // try-with-resources before the inserts start. It matches rows whose
                    // company_id equals the loaded record's ID.
                    pstmt.setInt(1, editingCompany.getId());
                    pstmt.executeUpdate();
                }
                
                // Then add current partners
                for (CompanyPartner partner : partners) {
                    // Each partner is stamped with the company ID through setCompanyId before
                    // addPartner stores it.
                    partner.setCompanyId(editingCompany.getId());
                    companyDao.addPartner(partner);
                }
                
                // Handle new attachments if any
                if (!attachments.isEmpty()) {
                    // Create folder if needed
                    String folderPath = company.getAttachmentsFolder();
                    // A folder is created only when the record has none yet; otherwise the new
                    // files go into the existing folder. The second updateCompany stores any new
                    // folder path.
                    if (folderPath == null || folderPath.isEmpty()) {
                        folderPath = documentStorage.createCompanyFolder(company);
                        company.setAttachmentsFolder(folderPath);
                    }
                    documentStorage.addCompanyAttachments(company, attachments);
                    // Update folder path in database
                    companyDao.updateCompany(company);
                }
                
                logger.info("Company updated successfully: ID={}", company.getId());
                showSaveSuccess();
            } else {
                // Save new company
                int companyId = companyDao.addCompany(company);
                
                // Save partners
                for (CompanyPartner partner : partners) {
                    // companyId is the value addCompany returned, and partners are stored with it
                    // before the attachment step runs.
                    partner.setCompanyId(companyId);
                    companyDao.addPartner(partner);
                }
                
                // Save attachments if any
                if (!attachments.isEmpty() && companyId > 0) {
                    // This runs only when addCompany returned a positive ID. The folder is created
                    // from the company object, and its path is written back with a further
                    // updateCompany.
                    String folderPath = documentStorage.createCompanyFolder(company);
                    company.setAttachmentsFolder(folderPath);
                    documentStorage.addCompanyAttachments(company, attachments);
                    // Update folder path in database
                    companyDao.updateCompany(company);
                }
                
                logger.info("Company saved successfully with ID: {}", companyId);
                showSaveSuccess();
            }
            
        } catch (SQLException e) {
            // A database error keeps the user on the form and shows the exception's message; any
            // other failure is reported the same way under a generic text.
            logger.error("Error saving company", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء حفظ بيانات الشركة: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Error saving company", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ غير متوقع: " + e.getMessage());
        }
    }
    
    /**
     * Validate form fields
     */
    private boolean validateForm() {
        // Checks run in a fixed order and stop at the first failure, which is reported and
        // focused. Only name, legal form and main activity are required here; capital, addresses,
        // manager data and partners may be empty, and the share total is not checked.
        if (proposedNameField.getText().trim().isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تنبيه", "يرجى إدخال اسم الشركة المقترح");
            proposedNameField.requestFocus();
            return false;
        }
        
        if (legalFormCombo.getValue() == null) {
            showAlert(Alert.AlertType.WARNING, "تنبيه", "يرجى اختيار الشكل القانوني");
            legalFormCombo.requestFocus();
            return false;
        }
        
        if (mainActivityField.getText().trim().isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تنبيه", "يرجى إدخال النشاط الرئيسي");
            mainActivityField.requestFocus();
            return false;
        }
        
        // The client check comes last and has no field to focus, since the client comes from the
        // session or from the edited record.
        if (client == null) {
            showAlert(Alert.AlertType.WARNING, "تنبيه", "لم يتم تحديد الموكل");
            return false;
        }
        
        return true;
    }
    
    /**
     * Build company object from form 
     */
    private Matter buildCompany() {
        Matter company;
        
        // Check if we are editing an existing company
        if (editMode && editingCompany != null) {
            company = editingCompany; // Use the original object to preserve ID and other hidden state
        } else {
            // Only new records get the client ID and the fixed matter type; in edit mode the
            // stored values stay.
            company = new Matter();
            company.setClientId(client.getId());
            company.setMatterType("تأسيس شركة");
        }
        
        // Company data is stored in Matter fields
        company.setTitle(proposedNameField.getText().trim());  // Company Name
        // Each form field is stored in the Matter property named after it: legal form in
        // legalForm, main activity in mainActivity, authority in governmentAuthority, purpose in
        // purpose, and so on. populateForm reads the same properties back.
        company.setLegalForm(legalFormCombo.getValue());       // Company Type
        
        // Numeric values
        try {
            // An empty or unparsable capital leaves capital as it was, so in edit mode
            // clearing the field keeps the stored value. A lone "." passes the input filter but
            // fails parsing and is ignored.
            if (!capitalField.getText().trim().isEmpty()) {
                company.setCapital(Double.parseDouble(capitalField.getText().trim()));
            }
        } catch (NumberFormatException ignored) {}
        company.setCurrency(currencyCombo.getValue()); // Save currency
        
        try {
            // Paid capital follows the same rule, going into paidCapital.
            if (!paidCapitalField.getText().trim().isEmpty()) {
                company.setPaidCapital(Double.parseDouble(paidCapitalField.getText().trim()));
            }
        } catch (NumberFormatException ignored) {}
        company.setMainActivity(mainActivityField.getText().trim());
        company.setGovernmentAuthority(governmentAuthorityCombo.getValue());
        company.setPurpose(purposeArea.getText().trim());
        
        // Addresses
        company.setHeadquarters(headquartersField.getText().trim());
        // The address parts go into headquarters, governorate and city as plain trimmed text.
        company.setGovernorate(governorateField.getText().trim());
        company.setCity(cityField.getText().trim());
        
        // Manager Info
        company.setManagerName(managerNameField.getText().trim());
        // Manager data fills managerName, managerTitle, managerNationalId, managerPhone and
        // managerEmail, in the order name, title, national ID, phone, email.
        company.setManagerTitle(managerTitleCombo.getValue()); // Store Manager Title
        company.setManagerNationalId(managerNationalIdField.getText().trim());
        company.setManagerPhone(managerPhoneField.getText().trim());
        company.setManagerEmail(managerEmailField.getText().trim());
        
        // Notes
        company.setNotes(notesArea.getText().trim());
        
        return company;
    }
    
    /**
     * Save company and continue to register screen
     */
    private void saveAndContinueRegister() {
        // Repeats the save steps of handleSave. Instead of showing the success alert and going
        // back, it hands the saved company to the commercial register screen.
        if (!validateForm()) {
            return;
        }
        
        try {
            Matter company = buildCompany();
            int companyId;
            
            // Save or update company first
            if (editMode && editingCompany != null) {
                // companyId comes from the loaded record in edit mode and from addCompany
                // otherwise. It is reused for partners, the session entry and logging.
                companyId = editingCompany.getId();
                company.setId(companyId);
                company.setAttachmentsFolder(editingCompany.getAttachmentsFolder());
                companyDao.updateCompany(company);
                
                // Sync partners
                try (Connection conn = DatabaseManager.getConnection();
                     PreparedStatement pstmt = conn.prepareStatement(
                         "DELETE FROM partners WHERE company_id = ?")) {
                    pstmt.setInt(1, companyId);
                    pstmt.executeUpdate();
                }
                
                for (CompanyPartner partner : partners) {
                    partner.setCompanyId(companyId);
                    companyDao.addPartner(partner);
                }
                
                if (!attachments.isEmpty()) {
                    String folderPath = company.getAttachmentsFolder();
                    if (folderPath == null || folderPath.isEmpty()) {
                        folderPath = documentStorage.createCompanyFolder(company);
                        company.setAttachmentsFolder(folderPath);
                    }
                    documentStorage.addCompanyAttachments(company, attachments);
                    companyDao.updateCompany(company);
                }
                
                logger.info("Company updated successfully before continuing to register: ID={}", companyId);
                
            } else {
                companyId = companyDao.addCompany(company);
                // The new ID is written back into the object because that same object is handed to
                // the next controller.
                company.setId(companyId);
                
                for (CompanyPartner partner : partners) {
                    partner.setCompanyId(companyId);
                    companyDao.addPartner(partner);
                }
                
                if (!attachments.isEmpty() && companyId > 0) {
                    String folderPath = documentStorage.createCompanyFolder(company);
                    company.setAttachmentsFolder(folderPath);
                    documentStorage.addCompanyAttachments(company, attachments);
                    companyDao.updateCompany(company);
                }
                
                logger.info("Company saved successfully before continuing to register: ID={}", companyId);
            }
            
            // Now navigate to register screen with the saved company ID
            session.putData("editCompanyId", companyId);
            // The ID is left in the session under "editCompanyId", with this screen recorded as
            // the origin, for the screen that reads them next. loadEditCompany in this class
            // consumes the same key.
            session.putData("navigationOrigin", "AddCompanyEstablishmentController");
            
            Stage stage = (Stage) saveAndContinueRegisterButton.getScene().getWindow();
            // The controller is taken from the loader after load, so setCompanyToEdit runs before the
            // new scene is shown.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("add-commercial-register.fxml"));
            Parent root = loader.load();
            
            // Pass the company to the next controller
            AddCommercialRegisterController registerController = loader.getController();
            registerController.setCompanyToEdit(company);
            
            stage.setScene(new Scene(root));
            stage.show();
            
            logger.info("Navigated to add-commercial-register.fxml with company ID: {}", companyId);
            
        } catch (SQLException e) {
            // Failures after the save, such as a missing FXML, land in the general handler, so the
            // record may already be stored when that message appears.
            logger.error("Error saving company before register transition", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء حفظ بيانات الشركة: " + e.getMessage());
        } catch (Exception e) {
            logger.error("Error transitioning to commercial register", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "حدث خطأ أثناء الانتقال إلى السجل التجاري: " + e.getMessage());
        }
    }
    
    /**
     * Show success message and navigate back
     */
    private void showSaveSuccess() {
        // The header reflects edit or add mode. Once the alert is dismissed, the user is sent back
        // to the origin screen.
        Alert success = new Alert(Alert.AlertType.INFORMATION);
        success.setTitle("نجاح");
        success.setHeaderText(editMode ? "تم تعديل بيانات الشركة بنجاح" : "تم حفظ بيانات الشركة بنجاح");
        success.setContentText("تم حفظ بيانات الشركة بنجاح");
        success.showAndWait();
        navigateBack();
    }
    
    /**
     * Show alert dialog
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // A null header keeps the alert to the title and message only.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
    
    /**
     * Load company for edit mode
     */
    private void loadEditCompany() {
        Object editCompanyIdObj = session.getData("editCompanyId");
        if (editCompanyIdObj != null) {
            try {
                // The session value must be an Integer for this cast. Anything else throws, is
                // caught and logged, and the form stays in add mode.
                int companyId = (int) editCompanyIdObj;
                logger.info("Edit mode detected for company ID: {}", companyId);
                
                Matter company = companyDao.getCompanyById(companyId);
                if (company != null) {
                    setCompany(company);
                } else {
                    logger.warn("Company not found for edit: ID={}", companyId);
                }
                
                // The key is removed after the lookup, whether or not a record was found, so
                // reopening the screen starts a new company.
                session.removeData("editCompanyId");

            } catch (Exception e) {
                logger.error("Error loading company for edit", e);
            }
        }
    }
    
    /**
     * Set company object for editing
     */
    public void setCompany(Matter company) {
        // Public so another screen can load a record directly. It turns on edit mode even when
        // company is null, in which case the form stays empty.
        this.editingCompany = company;
        this.editMode = true;
        if (company != null) {
            populateForm(company);
        }
    }
    
    /**
     * Populate form with company data
     */
    private void populateForm(Matter company) {
        // The work is queued with Platform.runLater, so the fields are filled after the current UI
        // event finishes; when reached from initialize, that is after the screen's setup
        // completes.
        Platform.runLater(() -> {
            // Basic Information
            proposedNameField.setText(company.getTitle());
            
            legalFormCombo.setValue(company.getLegalForm());
            
            // Numeric fields
            if (company.getCapital() > 0) {
                // Zero or negative amounts show as an empty field; a stored 50000 is shown as
                // "50000.0" through String.valueOf.
                capitalField.setText(String.valueOf(company.getCapital()));
            } else {
                capitalField.setText("");
            }
            
            // Currency dropdown override
            if (company.getCurrency() != null && !company.getCurrency().trim().isEmpty()) {
                // A stored currency missing from the list is appended at the end so it can be
                // selected. With none stored, the current default symbol is chosen, or the first
                // listed one when that is blank.
                if (!currencyCombo.getItems().contains(company.getCurrency())) {
                    currencyCombo.getItems().add(company.getCurrency());
                }
                currencyCombo.setValue(company.getCurrency());
            } else {
                String currentCurrency = CurrencyFormats.getCurrentSymbol();
                currencyCombo.setValue(currentCurrency != null && !currentCurrency.trim().isEmpty() ? currentCurrency : "ج.م");
            }
            
            if (company.getPaidCapital() > 0) {
                paidCapitalField.setText(String.valueOf(company.getPaidCapital()));
            } else {
                paidCapitalField.setText("");
            }
            
            mainActivityField.setText(company.getMainActivity());
            
            // Governance
            governmentAuthorityCombo.setValue(company.getGovernmentAuthority());
            purposeArea.setText(company.getPurpose());
            
            // Addresses
            headquartersField.setText(company.getHeadquarters());
            governorateField.setText(company.getGovernorate());
            cityField.setText(company.getCity());
            
            // Manager Info
            managerNameField.setText(company.getManagerName());
            managerTitleCombo.setValue(company.getManagerTitle());
            managerNationalIdField.setText(company.getManagerNationalId());
            managerPhoneField.setText(company.getManagerPhone());
            managerEmailField.setText(company.getManagerEmail());
            
            // Notes
            notesArea.setText(company.getNotes());
            
            // Client
            if (company.getClientId() > 0) {
                // The client is reloaded from the record's client ID, replacing any session
                // client, so saving keeps the record's owner. A lookup failure is only logged, and
                // the earlier client stays.
                try {
                    Client loadedClient = companyDao.getClientById(company.getClientId());
                    if (loadedClient != null) {
                        this.client = loadedClient;
                        clientInfoLabel.setText("الموكل: " + this.client.getName());
                    }
                } catch (SQLException e) {
                    logger.error("Error loading client for company edit", e);
                }
            }
            
            // Partners
            try {
                // A new ArrayList copy of the stored partners replaces the list, so later edits
                // here do not change the list the DAO returned.
                this.partners = new ArrayList<>(companyDao.getPartnersByCompanyId(company.getId()));
                refreshPartnerList();
            } catch (SQLException e) {
                logger.error("Error loading partners for edit", e);
                saveButton.setDisable(true);
                if (saveAndContinueRegisterButton != null) {
                    saveAndContinueRegisterButton.setDisable(true);
                }
                showAlert(Alert.AlertType.ERROR, "خطأ", "تعذر تحميل بيانات الشركاء، لا يمكن حفظ التعديلات");
            }
            
            // Adjust buttons for edit mode if necessary
            if (saveButton != null) {
                // Only the label changes; the handler is still handleSave, which checks editMode.
                saveButton.setText("تحديث بيانات الشركة");
            }
        });
    }
}
