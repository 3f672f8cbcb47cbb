/*
 * Backs a JavaFX settings screen whose controls are injected from FXML. initialize sets up the
 * case-type list and its buttons, the theme, calendar, logo and license widgets, then fills the
 * fields from SettingsStore and attaches change listeners last. Case types live in one observable
 * list shared with the list view, so changes to that list appear on screen directly. Turning on
 * automatic backup goes through ensureDriveAuthenticated, which can open a modal Google Drive
 * sign-in window and checks the credentials again after it closes. A caller can register a
 * completion handler through setCompletionHandler.
 */
package com.example.demo;

import com.example.demo.jurisdiction.JurisdictionResolver;
import com.example.demo.jurisdiction.JurisdictionSettings;
import com.example.demo.jurisdiction.ResolvedJurisdiction;
import com.example.demo.jurisdiction.JurisdictionRegistry;
import com.example.demo.licensing.cloud.CloudFacade;
import com.example.demo.model.LitigationStage;
import com.example.demo.utilities.BackgroundTask;
import com.example.demo.utilities.CaseTypeCatalog;
import com.example.demo.utilities.DateFormatter;
import com.example.demo.utilities.DesktopShortcut;
import com.example.demo.utilities.GoogleDriveService;
import com.example.demo.utilities.HijriDatePickers;
import com.example.demo.utilities.LogoManager;
import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.ThemeManager;
import com.example.demo.utilities.TrayManager;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.chrono.HijrahDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controls are injected by FXML. Only officeName, address, phone, pdfMessage, currency, the
 * notification and backup checkboxes, the backup time field and saveButton are used without a null
 * check, so those must exist in the layout.
 *
 * Controller for application settings management.
 */
public class SettingsController {
    /**
     * One logger shared by all instances; it records classification resets with the resulting
     * count.
     */
    private static final Logger logger = LoggerFactory.getLogger(SettingsController.class);

    @FXML
    private TextField officeNameField;
    @FXML
    private TextField officeAddressField;
    @FXML
    private TextField officePhoneField;
    @FXML
    private TextField pdfMessageField;
    @FXML
    private CheckBox notificationsEnabledCheckBox;
    /**
     * Receives the fallback currency text in initCountrySelection when the saved country is not
     * one of the catalog's countries.
     */
    @FXML
    private TextField currencyField;
    /**
     * Serves as the anchor for other windows: its scene's window becomes the owner of the license
     * stage, and its scene decides whether the info dialog gets themed.
     */
    @FXML
    private Button saveButton;
    @FXML
    private Button cancelButton;
    @FXML
    private Button resetButton;
    @FXML
    private Button bundledJavaInfoButton;
    @FXML
    private CheckBox autoBackupEnabledCheckBox;
    @FXML
    private TextField autoBackupTimeField;
    @FXML
    private CheckBox showCassationRoleCheckBox;
    @FXML
    private CheckBox loginEnabledCheckBox;
    @FXML
    private Button manageLawyersButton;
    @FXML
    private Button manageSecurityButton;

    // عناصر FXML لإدارة أنواع القضايا
    @FXML ListView<String> allCaseTypesListView;
    /**
     * Text source for addCaseType; it is trimmed before any check.
     */
    @FXML private TextField newCaseTypeField;
    /**
     * Holds the replacement name for editCaseType; clearCustomCaseTypes empties it after a clear.
     */
    @FXML private TextField editCaseTypeField;
    @FXML private Button addCaseTypeButton;
    /**
     * Enabled by updateCaseTypeButtonStates whenever a type is selected, default or not; editCaseType
     * itself rejects defaults.
     */
    @FXML private Button editCaseTypeButton;
    /**
     * Kept disabled by updateCaseTypeButtonStates unless the selection is a type the catalog does not
     * accept as a default.
     */
    @FXML private Button removeCaseTypeButton;
    @FXML private Button clearAllCaseTypesButton;
    @FXML private Button resetToDefaultsButton;
    @FXML private ComboBox<String> countrySelectionComboBox;
    @FXML private Label caseTypesCountLabel;
    /**
     * Shows the size of the catalog's default list for the country, not how many of those defaults
     * are currently in caseTypes.
     */
    @FXML private Label defaultTypesCountLabel;
    /**
     * Shows how many caseTypes entries are absent from the catalog defaults, as computed by
     * getCustomCaseTypes.
     */
    @FXML private Label customTypesCountLabel;
    @FXML private Label jurisdictionInfoLabel;
    @FXML private ListView<String> jurisdictionCourtsListView;
    @FXML private TextField newCourtField;
    @FXML private ComboBox<String> roleStageComboBox;
    @FXML private ListView<String> jurisdictionRolesListView;
    @FXML private TextField newRoleField;
    @FXML private javafx.scene.control.TextField vatRateField;
    @FXML private javafx.scene.control.Label vatDefaultLabel;
    @FXML private javafx.scene.control.Button replayOnboardingButton;
    /**
     * Displays the observable classifications list directly, so changes to the list appear without
     * a manual refresh; its selection model is also used to reselect items after add, edit and
     * remove.
     */
    @FXML ListView<String> caseClassificationsListView;
    @FXML private TextField newClassificationField;
    @FXML private TextField editClassificationField;
    @FXML private Button addClassificationButton;
    @FXML private Button editClassificationButton;
    @FXML private Button removeClassificationButton;
    @FXML private Button clearAllClassificationsButton;
    @FXML private Button resetClassificationsButton;
    @FXML private Label classificationsCountLabel;
    /**
     * Its selected state mirrors ThemeManager.isDark(), and its action handler is attached in
     * initThemeToggle.
     */
    @FXML private ToggleButton themeToggle;
    @FXML private Label themeStatusLabel;
    @FXML private ComboBox<String> calendarTypeComboBox;
    /**
     * Items are ordered so that the selected index minus two equals the stored Hijri day offset,
     * from -2 at index 0 to +2 at index 4.
     */
    @FXML private ComboBox<String> hijriOffsetComboBox;
    @FXML private Label datePreviewLabel;
    @FXML private Label hijriOffsetExplanationLabel;
    @FXML private ImageView horizontalLogoPreview;
    @FXML private ImageView verticalLogoPreview;
    /**
     * Also supplies the owner window for both logo file choosers, so it must be in a scene before
     * either upload runs.
     */
    @FXML private Button uploadHorizontalLogoButton;
    @FXML private Button uploadVerticalLogoButton;
    @FXML private Button resetHorizontalLogoButton;
    @FXML private Button resetVerticalLogoButton;
    @FXML private Label horizontalLogoStatusLabel;
    @FXML private Label verticalLogoStatusLabel;
    @FXML private Label settingsLicenseStatusBadge;
    @FXML private Label settingsLicenseRemainingLabel;
    @FXML private Button createDesktopShortcutBtn;
    @FXML private Label desktopShortcutStatusLabel;

    // قائمة بجميع أنواع القضايا
    /**
     * Both lists are null-checked before saving, and while either is null the matching stored list
     * is left as it was. classifications is copied into a new ArrayList on save.
     *
     * Backing list shared by every operation and edited in place. Add and edit re-sort it
     * alphabetically, while refresh and clear leave it in catalog order.
     *
     * Working list of case types that resetDefaultCaseTypes replaces; it must be assigned before
     * that method runs, because the method calls clear() on it directly.
     */
    private ObservableList<String> caseTypes;
    /**
     * Starts as null, meaning no case type is selected in allCaseTypesListView.
     *
     * Name of the entry that edit and remove act on; null means nothing is selected, which
     * disables both buttons.
     *
     * Holds the case type picked for editing; null means nothing is picked, which is also the
     * state after a reset.
     *
     * Holds the last value picked in the case-type selector. It is null until a selection arrives
     * and becomes null again when the selection is cleared, because onCaseTypeSelected stores
     * newValue unchanged.
     */
    private String selectedCaseType = null;
    /**
     * Set only through setCompletionHandler and stays null if no caller registers one.
     *
     * When null, replaying the onboarding tour falls back to setting the first-launch flag instead
     * of starting the tour now.
     */
    private Runnable completionHandler;
    // قائمة تصنيفات القضايا
    private ObservableList<String> caseClassifications;
    /**
     * Starts as null, meaning no classification is selected.
     *
     * Null means no item is chosen; updateButtonStates reads it to enable or disable edit and
     * remove, and clear-all or removing the last item resets it to null.
     *
     * Name of the classification picked for editing; null means nothing is selected, which is what
     * a reset restores.
     *
     * Holds the last picked classification and follows the same null rules as selectedCaseType,
     * set by onClassificationSelected.
     */
    private String selectedClassification = null;

    public void setCompletionHandler(Runnable runnable) {
        this.completionHandler = runnable;
    }

    /**
     * Acts only once saveButton belongs to a scene. While FXMLLoader is still calling initialize,
     * the controls are usually not yet in a scene, so the call made from initialize may do
     * nothing.
     */
    private void applySceneStyle() {
        if (saveButton != null && saveButton.getScene() != null) {
            ThemeManager.applyThemeToScene(saveButton.getScene());
        }
    }

    @FXML
    public void initialize() {
        // تطبيق المظهر الحالي
        ThemeManager.initialize();
        
        // تهيئة مكونات أنواع القضايا
        initCaseTypes();
        
        // ربط الأحداث
        bindListeners();

        // تهيئة ربط الأزرار بتغييرات الواجهة
        initBindings();

        // تهيئة أدوات مبدّل المظهر داخل الصفحة نفسها
        initThemeToggle();
        
        // تهيئة عناصر التقويم
        initCalendarControls();
        
        // تهيئة عناصر رفع الشعارات
        refreshLogos();
        
        // تهيئة شريط حالة الترخيص
        startLicenseCheck();
        updateDesktopShortcutStatus();
        
        // تحميل الإعدادات الحالية
        officeNameField.setText(SettingsStore.getOfficeName());
        officeAddressField.setText(SettingsStore.getOfficeAddress());
        officePhoneField.setText(SettingsStore.getOfficePhone());
        pdfMessageField.setText(SettingsStore.getPdfMessage());
        notificationsEnabledCheckBox.setSelected(SettingsStore.isNotificationsEnabled());
        // The auto-backup listener is added only at the end of initialize, so restoring the stored
        // state here does not run onAutoBackupSelectedChanged.
        autoBackupEnabledCheckBox.setSelected(SettingsStore.isAutoBackupEnabled());
        autoBackupTimeField.setText(SettingsStore.getAutoBackupTime());
        
        // تحميل إعداد إظهار دور التمييز
        if (showCassationRoleCheckBox != null) {
            // The checkbox state is set first, and then its label is chosen from whether
            // SettingsStore reports cassation-role support for the current country.
            showCassationRoleCheckBox.setSelected(SettingsStore.shouldShowCassationRole());
            updateCassationRoleText();
        }

        // ربط مستمع لتغيير الدولة
        if (countrySelectionComboBox != null) {
            // Attached after initCaseTypes has run, so a value placed in the combo box during
            // initCountrySelection does not trigger onCountrySelectionChanged.
            countrySelectionComboBox.valueProperty().addListener((obs, oldVal, newVal) -> onCountrySelectionChanged(obs, oldVal, newVal));
        }
        
        // تسجيل الدخول عند التشغيل معطل مؤقتاً
        if (loginEnabledCheckBox != null) {
            // The stored login setting is never read here. The box is always cleared and locked,
            // with a label marking the option as temporarily off.
            loginEnabledCheckBox.setSelected(false);
            loginEnabledCheckBox.setDisable(true);
            loginEnabledCheckBox.setText("تسجيل الدخول عند التشغيل (معطل مؤقتاً)");
        }
        // تحميل العملة
        String currency = SettingsStore.getCurrency();
        if (currency == null || currency.isEmpty()) {
            currency = "ج.م";
            SettingsStore.setCurrency(currency);
        }
        currencyField.setText(currency);

        // تطبيق نمط على المشهد الحالي
        applySceneStyle();
        
        // إضافة مستمع تغيير على حالة checkbox التلقائي
        autoBackupEnabledCheckBox.selectedProperty().addListener((obs, oldVal, newVal) -> onAutoBackupSelectedChanged(obs, oldVal, newVal));
    }

    /**
     * Returns true only when stored Google Drive credentials exist and SettingsStore marks them as
     * authenticated, either right away or after the user signs in through the window it opens.
     * Every false path also clears autoBackupEnabledCheckBox. Because that box has a listener on
     * its selected state, clearing it can run onAutoBackupSelectedChanged.
     */
    private boolean ensureDriveAuthenticated() {
        // فحص إذا كانت توجد بيانات اعتماد محفوظة
        if (GoogleDriveService.hasStoredCredentials()) {
            // فحص حالة المصادقة في الإعدادات
            if (!SettingsStore.isGoogleDriveAuthenticated()) {
                // Credentials exist but the stored flag says they are not valid. In that case the
                // user is only told to sign in again and is not offered the sign-in window here.
                showAlert(Alert.AlertType.ERROR, "مصادقة منتهية الصلاحية", 
                    "بيانات الاعتماد المحفوظة منتهية الصلاحية أو غير صالحة.\n\n" +
                    "يرجى إعادة المصادقة مع Google Drive أولاً.");
                autoBackupEnabledCheckBox.setSelected(false);
                return false;
            }
            return true;
        }

        // لا توجد بيانات اعتماد، طلب فتح صفحة المصادقة
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("مصادقة Google Drive مطلوبة");
        alert.setHeaderText("يجب المصادقة مع Google Drive أولاً");
        alert.setContentText("لتفعيل النسخ الاحتياطي التلقائي، يجب عليك المصادقة مع Google Drive أولاً.\n\n" +
                "هل تريد الانتقال إلى صفحة مصادقة Google Drive الآن؟");

        ButtonType openButton = new ButtonType("الانتقال إلى المصادقة");
        // This local ButtonType hides the cancelButton field inside this method. Marking it
        // CANCEL_CLOSE lets the dialog be closed from its window frame, and doing so yields this
        // button.
        ButtonType cancelButton = new ButtonType("إلغاء", ButtonBar.ButtonData.CANCEL_CLOSE);
        alert.getButtonTypes().setAll(openButton, cancelButton);

        Optional<ButtonType> result = alert.showAndWait();
        // The choice is compared by identity with the openButton instance created above. An empty
        // result or the cancel choice falls through to the else branch.
        if (result.isPresent() && result.get() == openButton) {
            try {
                FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/google-drive-backup-view.fxml"));
                Parent root = loader.load();

                Stage stage = new Stage();
                stage.setTitle("مصادقة Google Drive");
                stage.setScene(new Scene(root));
                // The sign-in window is owned by the settings window, which needs saveButton to be
                // in a shown scene. showAndWait then blocks here until the user closes that
                // window.
                stage.initOwner(saveButton.getScene().getWindow());
                stage.showAndWait();

                // فحص مرة أخرى بعد إغلاق صفحة المصادقة
                if (GoogleDriveService.hasStoredCredentials() && SettingsStore.isGoogleDriveAuthenticated()) {
                    return true;
                } else {
                    showAlert(Alert.AlertType.ERROR, "فشلت المصادقة", "لم تتم المصادقة بنجاح. لا يمكن تفعيل النسخ الاحتياطي التلقائي بدون مصادقة صالحة.");
                    autoBackupEnabledCheckBox.setSelected(false);
                    return false;
                }
            } catch (IOException ex) {
                // Reached when the sign-in FXML cannot be loaded. The error is logged and shown to
                // the user, and auto-backup is switched off.
                logger.error("فشل فتح صفحة مصادقة Google Drive", ex);
                showAlert(Alert.AlertType.ERROR, "خطأ", "فشل فتح صفحة المصادقة: " + ex.getMessage());
                autoBackupEnabledCheckBox.setSelected(false);
                return false;
            }
        } else {
            // The user declined or dismissed the dialog, so auto-backup stays off.
            autoBackupEnabledCheckBox.setSelected(false);
            return false;
        }
    }



    @FXML
    private void navigateToMainView() {
        // Any exception thrown by closeWindow is discarded, so this handler never reports a
        // failure to the user.
        try {
            closeWindow();
        } catch (Exception e) {
            // Ignore errors
        }
    }

    /**
     * تحديث نص checkbox دور التمييز حسب الدولة
     */
    private void updateCassationRoleText() {
        if (showCassationRoleCheckBox == null) return;
        
        // Only the label text changes. The checked state loaded from shouldShowCassationRole is
        // left as it is.
        if (SettingsStore.isCassationRoleSupportedByCountry()) {
            showCassationRoleCheckBox.setText("إظهار دور التمييز (افتراضي لهذه الدولة)");
        } else {
            showCassationRoleCheckBox.setText("إظهار دور التمييز");
        }
    }

    /**
     * تهيئة مكونات أنواع القضايا
     */
    private void initCaseTypes() {
        // تهيئة القائمة
        caseTypes = FXCollections.observableArrayList();

        // تهيئة القائمة المنسدلة للدول وأنواع القضايا
        initCountrySelection();
        // caseTypes is created before these two calls because they may work on it.
        refreshCaseTypes();

        // إعداد الأحداث لعناصر واجهة المستخدم
        if (allCaseTypesListView != null) {
            // The list view shares the same caseTypes instance, so later adds or removes on
            // caseTypes show up without calling setItems again.
            allCaseTypesListView.setItems(caseTypes);
            allCaseTypesListView.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldVal, newVal) -> onCaseTypeSelected(obs, oldVal, newVal));
        }

        // إعداد أحداث الأزرار
        if (addCaseTypeButton != null) {
            // Only addCaseTypeButton is checked for null. The other four buttons are assumed to be
            // injected whenever it is.
            addCaseTypeButton.setOnAction(e -> onAddCaseTypeButton(e));
            editCaseTypeButton.setOnAction(e -> onEditCaseTypeButton(e));
            removeCaseTypeButton.setOnAction(e -> onRemoveCaseTypeAction(e));
            clearAllCaseTypesButton.setOnAction(e -> onClearCaseTypesAction(e));
            resetToDefaultsButton.setOnAction(e -> onResetCaseTypesAction(e));
        }

        // إعداد أحداث إضافة نوع (إضافة بـ Enter)
        if (newCaseTypeField != null) {
            // Pressing Enter in a text field fires its action handler, which gives add and edit a
            // keyboard path alongside the buttons.
            newCaseTypeField.setOnAction(e -> onAddCaseTypeAction(e));
        }
        if (editCaseTypeField != null) {
            editCaseTypeField.setOnAction(e -> onEditCaseTypeAction(e));
        }

        // تحديث العدادات وحالة الأزرار
        updateCountLabels();
        // Counts and button states are refreshed after the list has been filled and the handlers
        // attached, so the screen opens in line with the loaded data.
        updateCaseTypeButtonStates();
    }

    /*
     * Runs a JavaFX settings dialog for office details, notifications, currency, auto backup, calendar
     * and country. On save, handleSave checks the form fields in a fixed order and stops at the first
     * failure. Only when every check passes does it write to SettingsStore. It then refreshes
     * DateFormatter and the Hijri date pickers, resyncs the tray icon, restarts AutoBackupService,
     * shows a summary and closes the window. handleReset restores the stored defaults, repopulates the
     * controls from SettingsStore and pushes the same refresh chain. Many controls are null-checked,
     * so the form can omit those widgets.
     */

    /**
     * The single in-memory copy of the classifications, null until initBindings runs; the list
     * view shows this list and saveClassifications persists snapshots of it.
     *
     * resetDefaultClassifications clears and refills this list in place rather than replacing it,
     * so listeners registered on the list see the new contents.
     */
    private ObservableList<String> classifications;

    @FXML
    private void handleSave() {
        // Validate office name
        String officeName = officeNameField.getText().trim();
        // Input is trimmed first, so a field holding only spaces counts as empty. Each check
        // returns at once, so the user sees one error at a time and nothing is stored.
        if (officeName.isEmpty()) {
            showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال اسم المكتب");
            return;
        }

        // Validate office address
        String officeAddress = officeAddressField.getText().trim();
        if (officeAddress.isEmpty()) {
            showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال عنوان المكتب");
            return;
        }

        // Validate office phone
        String officePhone = officePhoneField.getText().trim();
        if (officePhone.isEmpty()) {
            showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال رقم هاتف المكتب");
            return;
        }

        // Validate PDF message
        String pdfMessage = pdfMessageField.getText().trim();
        if (pdfMessage.isEmpty()) {
            showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال رسالة الفاتورة");
            return;
        }

        // Validate currency
        String currency = currencyField.getText().trim();
        if (currency.isEmpty()) {
            showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال العملة");
            return;
        }

        // Validate auto backup time format
        String autoBackupTime = autoBackupTimeField.getText().trim();
        // The time is checked only when backup is enabled and the field is not empty. For example,
        // "07:30" passes. If backup is disabled, the text is not checked but is still stored later
        // if it is non-empty.
        if (autoBackupEnabledCheckBox.isSelected() && !autoBackupTime.isEmpty()) {
            try {
                LocalTime.parse(autoBackupTime, DateTimeFormatter.ofPattern("HH:mm"));
            } catch (DateTimeParseException e) {
                showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى إدخال وقت النسخ الاحتياطي بصيغة صحيحة (HH:MM)");
                return;
            }
        }

        // Check Google Drive authentication if auto backup is enabled
        if (autoBackupEnabledCheckBox.isSelected() && !ensureDriveAuthenticated()) {
            return; // Don't save
        }

        // Validate calendar settings
        if (calendarTypeComboBox != null) {
            int calendarIndex = calendarTypeComboBox.getSelectionModel().getSelectedIndex();
            // A negative index means nothing is selected in the combo box.
            if (calendarIndex < 0) {
                showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى اختيار نوع التقويم (ميلادي أو هجري)");
                return;
            }
        }

        // Validate hijri offset
        if (hijriOffsetComboBox != null) {
            int offsetIndex = hijriOffsetComboBox.getSelectionModel().getSelectedIndex();
            if (offsetIndex < 0) {
                showAlert(Alert.AlertType.ERROR, "خطأ", "يرجى اختيار قيمة تصحيح التاريخ الهجري");
                return;
            }
            // Ensure offset is within valid range (-2 to +2)
            if (hijriOffsetComboBox != null && hijriOffsetComboBox.getSelectionModel().getSelectedIndex() >= 0) {
                // The combo index maps to the offset by subtracting 2: index 0 gives -2, index 2
                // gives 0 and index 4 gives +2. An index of 5 would give 3 and be rejected here.
                int offsetValue = hijriOffsetComboBox.getSelectionModel().getSelectedIndex() - 2;
                if (offsetValue < -2 || offsetValue > 2) {
                    showAlert(Alert.AlertType.ERROR, "خطأ", "قيمة تصحيح التاريخ الهجري يجب أن تكون بين -2 و +2");
                    return;
                }
            }
        }

        // Save settings to SettingsStore
        SettingsStore.setOfficeName(officeName);
        // The writes start only after every validation has passed, so a rejected form never leaves
        // a partly saved state behind.
        SettingsStore.setOfficeAddress(officeAddress);
        SettingsStore.setOfficePhone(officePhone);
        SettingsStore.setPdfMessage(pdfMessage);
        SettingsStore.setNotificationsEnabled(notificationsEnabledCheckBox.isSelected());
        SettingsStore.setCurrency(currency);
        SettingsStore.setAutoBackupEnabled(autoBackupEnabledCheckBox.isSelected());

        // An empty time field keeps whatever time is already stored instead of overwriting it.
        if (!autoBackupTime.isEmpty()) {
            SettingsStore.setAutoBackupTime(autoBackupTime);
        }

        // Save show cassation role setting
        if (showCassationRoleCheckBox != null) {
            SettingsStore.setShowCassationRole(showCassationRoleCheckBox.isSelected());
        }

        if (loginEnabledCheckBox != null) {
            // False is stored whenever this checkbox exists, without reading its selection.
            SettingsStore.setLoginEnabled(false);
        }

        // Save calendar settings
        if (calendarTypeComboBox != null) {
            int calendarIndex = calendarTypeComboBox.getSelectionModel().getSelectedIndex();
            // This repeats the index check from validation so the write is skipped when nothing is
            // selected.
            if (calendarIndex >= 0) {
                boolean isHijri = (calendarIndex == 1); // 0 = ميلادي, 1 = هجري
                SettingsStore.setHijriCalendar(isHijri);
            }
        }

        if (hijriOffsetComboBox != null) {
            int offsetIndex = hijriOffsetComboBox.getSelectionModel().getSelectedIndex();
            if (offsetIndex >= 0) {
                int offset = offsetIndex - 2; // Convert index to offset value (-2 to +2)
                SettingsStore.setHijriOffset(offset);
            }
        }

        // Update calendar formatting to apply new settings
        DateFormatter.getInstance().refresh();

        // Notify all HijriDatePickers to update their editors
        HijriDatePickers.notifySettingsChanged();

        // Save selected country
        if (countrySelectionComboBox != null && countrySelectionComboBox.getValue() != null) {
            // The country is written only when a value is chosen, so a cleared combo box keeps the
            // stored country.
            SettingsStore.setSelectedCountry(countrySelectionComboBox.getValue());
            logger.info("Saved selected country: " + countrySelectionComboBox.getValue());
        }

        // Save case types and classifications
        if (caseTypes != null) {
            // getCustomCaseTypes supplies the stored list. It is called again for the count in the
            // summary message.
            SettingsStore.setCustomCaseTypes(getCustomCaseTypes());
        }
        if (classifications != null) {
            SettingsStore.setCaseClassifications(new ArrayList<>(classifications));
        }

        // Update tray icon visibility immediately
        try {
            // A failure here is only logged, so the settings already saved stay saved and the
            // dialog still reports success.
            TrayManager.getInstance().syncTrayIcon();
        } catch (Exception e) {
            logger.error("Error updating tray icon visibility: " + e.getMessage());
        }

        // Update auto backup service
        try {
            com.example.demo.services.AutoBackupService backupService = com.example.demo.services.AutoBackupService.getInstance();
            // The service is stopped first so a changed backup time takes effect on restart. When
            // backup is now disabled, it is only stopped.
            backupService.stop();
            if (SettingsStore.isAutoBackupEnabled()) {
                backupService.start();
            }
        } catch (Exception e) {
            logger.error("Error updating auto backup service: " + e.getMessage());
        }

        // Show success message
        String notificationStatus = notificationsEnabledCheckBox.isSelected() ? "مفعلة" : "معطلة";
        String autoBackupStatus = autoBackupEnabledCheckBox.isSelected() ? "مفعل" : "معطل";
        String selectedCountry = countrySelectionComboBox != null ? countrySelectionComboBox.getValue() : "غير محدد";
        int classificationsCount = classifications != null ? classifications.size() : 0;

        // Drive authentication status
        String driveStatus = "غير متصل";
        // The Drive status is read back from SettingsStore, which reflects any sign-in done by
        // ensureDriveAuthenticated above.
        if (SettingsStore.isGoogleDriveAuthenticated()) {
            driveStatus = "متصل بـ: " + SettingsStore.getGoogleDriveUserEmail();
        }

        // Show cassation role status
        String cassationRoleStatus;
        // The wording compares the checkbox against the country's default. A checked box is called
        // the default when the country supports the role and a manual choice when it does not.
        boolean countrySupportsCassation = SettingsStore.isCassationRoleSupportedByCountry();
        if (countrySupportsCassation) {
            cassationRoleStatus = (showCassationRoleCheckBox != null && showCassationRoleCheckBox.isSelected())
                    ? "مفعل (افتراضي للدولة)" : "معطل (تم تعطيله يدوياً)";
        } else {
            cassationRoleStatus = (showCassationRoleCheckBox != null && showCassationRoleCheckBox.isSelected())
                    ? "مفعل (تم تفعيله يدوياً)" : "معطل (افتراضي للدولة)";
        }

        // Calendar settings status
        String calendarStatus = SettingsStore.isHijriCalendar() ? "هجري" : "ميلادي";
        int hijriOffset = SettingsStore.getHijriOffset();
        // Precedence attaches the day suffix only to the nonzero branch. For example, offset 1
        // gives "+1 يوم", -2 gives "-2 يوم" and 0 gives the no-correction text with no suffix.
        String offsetStatus = hijriOffset == 0 ? "بدون تصحيح" : (hijriOffset > 0 ? "+" + hijriOffset : String.valueOf(hijriOffset)) + " يوم";

        // showAndWait blocks until the summary is dismissed, and only then does closeWindow run.
        showAlert(Alert.AlertType.INFORMATION, "تم الحفظ",
                "تم حفظ الإعدادات بنجاح.\n" +
                "الدولة المختارة: " + selectedCountry + "\n" +
                "نوع التقويم: " + calendarStatus + "\n" +
                "تصحيح التاريخ الهجري: " + offsetStatus + "\n" +
                "حالة الإشعارات: " + notificationStatus + "\n" +
                "حالة النسخ الاحتياطي التلقائي: " + autoBackupStatus + "\n" +
                "حالة Google Drive: " + driveStatus + "\n" +
                "إظهار دور التمييز: " + cassationRoleStatus + "\n" +
                "عدد أنواع الدعاوى المخصصة: " + getCustomCaseTypes().size() + "\n" +
                "عدد تصنيفات القضايا: " + classificationsCount);
        closeWindow();
    }

    @FXML
    private void handleCancel() {
        closeWindow();
    }

    @FXML
    private void handleReset() {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.setTitle("تأكيد");
        alert.setHeaderText("استعادة الإعدادات الافتراضية");
        alert.setContentText("هل أنت متأكد من استعادة الإعدادات الافتراضية؟");

        // The block runs only on OK. Cancelling or closing the confirmation leaves both the store
        // and the form unchanged.
        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // Reset to defaults
                SettingsStore.resetToDefaults();

                // Update UI fields
                officeNameField.setText(SettingsStore.getOfficeName());
                // Each field is reloaded from SettingsStore after the reset, so the form shows
                // whatever defaults the store now holds.
                officeAddressField.setText(SettingsStore.getOfficeAddress());
                officePhoneField.setText(SettingsStore.getOfficePhone());
                pdfMessageField.setText(SettingsStore.getPdfMessage());
                notificationsEnabledCheckBox.setSelected(SettingsStore.isNotificationsEnabled());
                currencyField.setText(SettingsStore.getCurrency());
                autoBackupEnabledCheckBox.setSelected(SettingsStore.isAutoBackupEnabled());
                autoBackupTimeField.setText(SettingsStore.getAutoBackupTime());
                // Reset show cassation role - clear the setting and set to default
                SettingsStore.clearShowCassationRole();
                if (showCassationRoleCheckBox != null) {
                    // This is read after the stored choice is cleared, so it returns the selected
                    // country's default.
                    showCassationRoleCheckBox.setSelected(SettingsStore.shouldShowCassationRole());
                    updateCassationRoleText();
                }
                if (loginEnabledCheckBox != null) {
                    loginEnabledCheckBox.setSelected(false);
                }

                // Reset calendar settings
                if (calendarTypeComboBox != null) {
                    calendarTypeComboBox.getSelectionModel().select(0); // Select Gregorian (ميلادي)
                }
                if (hijriOffsetComboBox != null) {
                    hijriOffsetComboBox.getSelectionModel().select(2); // Select 0 offset (index 2)
                }

                // Update the date preview
                updateDatePreview();

                // Update calendar formatting to apply reset settings
                DateFormatter.getInstance().refresh();

                // Notify all HijriDatePickers to update their editors
                HijriDatePickers.notifySettingsChanged();

                // Reset case types and classifications
                refreshCaseTypes();
                // The case type lists and their count labels are rebuilt from the reset store.
                updateCountLabels();

                // Reset logos
                LogoManager.clearLogos();
                // Logos are cleared first so the previews redraw empty.
                refreshLogoPreviews();

                // Reset country selection
                if (countrySelectionComboBox != null) {
                    countrySelectionComboBox.setValue("مصر"); // Reset to default
                    // Unlike the other fields, the currency is written straight to the store here,
                    // which overrides the value from resetToDefaults.
                    currencyField.setText("ج.م"); // Reset currency
                    SettingsStore.setCurrency("ج.م"); // Save default currency
                    countrySelectionComboBox.setDisable(false); // Re-enable in case it was disabled
                }

                // Update tray icon visibility after reset
                try {
                    // As in save, errors are logged rather than shown, so the reset still
                    // completes.
                    TrayManager.getInstance().syncTrayIcon();
                } catch (Exception e) {
                    logger.error("Error updating tray icon visibility after reset: " + e.getMessage());
                }

                // Restart auto backup service with default settings
                try {
                    // The service is restarted so it picks up the default backup state and time.
                    com.example.demo.services.AutoBackupService backupService = com.example.demo.services.AutoBackupService.getInstance();
                    backupService.stop();
                    if (SettingsStore.isAutoBackupEnabled()) {
                        backupService.start();
                    }
                } catch (Exception e) {
                    logger.error("Error restarting auto backup service after reset: " + e.getMessage());
                }

                // The success message appears even if the tray or backup update above failed.
                showAlert(Alert.AlertType.INFORMATION, "تم", "تم استعادة الإعدادات الافتراضية");
            }
        });
    }

    private void closeWindow() {
        // The window is found through saveButton's scene, so the controller must be loaded into a
        // Stage.
        Stage stage = (Stage) saveButton.getScene().getWindow();
        stage.close();
    }

    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        // A null header leaves only the title and the message in the dialog.
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    @FXML
    private void handleTestBackup() {
        // The information alert shows only if runBackupNow returns without throwing. An exception
        // it raises is shown with its message in an error alert.
        try {
            com.example.demo.services.AutoBackupService.getInstance().runBackupNow();
            showAlert(Alert.AlertType.INFORMATION, "نسخ احتياطي", "تم بدء عملية النسخ الاحتياطي. تحقق من سجل الأحداث لمزيد من التفاصيل.");
        } catch (Exception e) {
            showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في بدء النسخ الاحتياطي: " + e.getMessage());
        }
    }

    /*
     * Manages the country-specific list of case types and the currency text. The country shown in the
     * combo box picks the default case types that CaseTypeCatalog supplies. If the combo box is
     * absent, the country stored in SettingsStore is used instead. Any entry in caseTypes that the
     * catalog does not list for that country counts as custom. Add, edit, remove and clear change
     * caseTypes in place, then recount the labels and reset the edit and remove buttons; edit and
     * remove refuse any type the catalog accepts for the country. Every list operation needs caseTypes
     * to be set first, since each returns early or finds nothing to do while it is null.
     */

    /**
     * Resolve common currency codes to country labels.
     */
    

    private String countryForCurrency(String currency) {
        // A null code gives null, the same result as an unrecognised code, so callers handle a
        // single null case.
        if (currency == null) {
            return null;
        }
        
        // Upper-casing first makes the lookup ignore case, so "egp" and "EGP" return the same
        // label.
        return switch (currency.toUpperCase()) {
            // Middle East & North Africa
            case "EGP" -> "مصر";
            case "SAR" -> "السعودية";
            case "AED" -> "الإمارات";
            case "KWD" -> "الكويت";
            case "QAR" -> "قطر";
            case "BHD" -> "البحرين";
            case "OMR" -> "عمان";
            case "JOD" -> "الأردن";
            case "LBP" -> "لبنان";
            case "SYP" -> "سوريا";
            case "IQD" -> "العراق";
            case "YER" -> "اليمن";
            case "LYD" -> "ليبيا";
            case "TND" -> "تونس";
            case "DZD" -> "الجزائر";
            case "MAD" -> "المغرب";
            case "SDG" -> "السودان";
            case "SOS" -> "الصومال";
            case "DJF" -> "جيبوتي";
            case "MRU" -> "موريتانيا";
            case "KMF" -> "جزر القمر";
            
            // Major World Currencies
            case "USD" -> "الولايات المتحدة";
            case "GBP" -> "المملكة المتحدة";
            case "EUR" -> "ألمانيا"; // Germany stands for the Eurozone
            case "CAD" -> "كندا";
            case "AUD" -> "أستراليا";
            case "JPY" -> "اليابان";
            case "CNY" -> "الصين";
            
            // South Asia
            case "INR" -> "الهند";
            case "PKR" -> "باكستان";
            case "BDT" -> "بنغلاديش";
            
            // European
            case "RUB" -> "روسيا";
            case "TRY" -> "تركيا";
            
            // Latin America
            case "BRL" -> "البرازيل";
            
            // Southeast Asia
            case "IDR" -> "إندونيسيا";
            case "MYR" -> "ماليزيا";
            case "THB" -> "تايلاند";
            case "SGD" -> "سنغافورة";
            case "PHP" -> "الفلبين";
            case "VND" -> "فيتنام";
            
            // Asia Pacific
            case "KRW" -> "كوريا الجنوبية";
            
            // Iran
            case "IRR" -> "إيران";
            
            // Africa
            case "ZAR" -> "جنوب أفريقيا";
            case "NGN" -> "نيجيريا";
            case "KES" -> "كينيا";
            case "ETB" -> "إثيوبيا";
            case "GHS" -> "غانا";
            
            // Codes not listed map to null rather than throwing.
            default -> null;
        };
    }

    /**
     * Initialize country selection dropdown
     */
    private void initCountrySelection() {
        // Without the combo box nothing is loaded and no handler is attached; the other methods
        // then read the country from SettingsStore.
        if (countrySelectionComboBox != null) {
            // Get list of all countries
            List<String> countries = new ArrayList<>(CaseTypeCatalog.getCountries());
            
            // Sort countries for better UX
            Collections.sort(countries);
            
            // The ArrayList copy is sorted, so the catalog's own collection keeps its order; the
            // items are appended to whatever the combo box already holds.
            countrySelectionComboBox.getItems().addAll(countries);
            
            // Load the saved selected country or default to Egypt
            String savedCountry = SettingsStore.getSelectedCountry();
            logger.info("Loading saved country: " + savedCountry);
            
            // Only an exact match against a catalog country name restores the saved choice; a null
            // or unknown value falls through to the default.
            if (countries.contains(savedCountry)) {
                countrySelectionComboBox.setValue(savedCountry);
            } else {
                // Default to Egypt if saved country not found
                countrySelectionComboBox.setValue("مصر");
                // This branch also overwrites the displayed and stored currency, so an unknown
                // saved country resets the currency setting as well.
                logger.info("Country not found, using default: مصر");
                
                // Also set default currency for Egypt
                currencyField.setText("ج.م");
                // Persisting here keeps SettingsStore in step with the text now shown in
                // currencyField.
                SettingsStore.setCurrency("ج.م");
            }
            
            // Enable country selection - user can change country
            countrySelectionComboBox.setDisable(false);
            
            // Refresh case types when country selection changes
            countrySelectionComboBox.setOnAction(e -> onRefreshCaseTypesAction(e));
        }
    }
    
    /**
     * Refresh case types based on selected country
     */
    private void refreshCaseTypes() {
        // Nothing is filled until the backing list exists.
        if (caseTypes == null) return;
        
        // The visible combo box value wins, and SettingsStore is read only when the combo box is
        // absent; the same fallback recurs wherever a method needs the country.
        String selectedCountry = countrySelectionComboBox != null ? 
            countrySelectionComboBox.getValue() : 
            SettingsStore.getSelectedCountry();
            
        // Get only the currently selected country's case types
        List<String> newCaseTypes = CaseTypeCatalog.getCaseTypes(selectedCountry);
        
        // Completely replace the list with only the selected country's types
        caseTypes.clear();
        // Replacing the contents rather than the list object keeps existing observers of caseTypes
        // attached. Custom types added under the previous country are dropped by this replacement.
        caseTypes.addAll(newCaseTypes);
        
        logger.info("Refreshed case types for country: " + selectedCountry + 
                   ", total types: " + newCaseTypes.size());
    }
    
    /**
     * Get custom (user-added) case types that are not in default list
     */
    private List<String> getCustomCaseTypes() {
        // An empty list rather than null lets callers count and iterate without checks.
        if (caseTypes == null) return new ArrayList<>();
        
        // Defaults are taken from getCaseTypesByCountry for the resolved country.
        List<String> defaultTypes = CaseTypeCatalog.getCaseTypesByCountry(
            countrySelectionComboBox != null ? countrySelectionComboBox.getValue() : SettingsStore.getSelectedCountry()
        );
        
        List<String> customTypes = new ArrayList<>();
        // The default-list lookup is exact and case-sensitive. If the catalog has "X" and the list
        // holds "x", then "x" is counted as custom.
        for (String type : caseTypes) {
            if (!defaultTypes.contains(type)) {
                customTypes.add(type);
            }
        }
        
        return customTypes;
    }
    
    /**
     * Update count label texts.
     */
    private void updateCountLabels() {
        // Labels keep their previous text until the backing list exists.
        if (caseTypes == null) return;
        
    List<String> defaultTypes = CaseTypeCatalog.getCaseTypesByCountry(
        countrySelectionComboBox != null ? countrySelectionComboBox.getValue() : SettingsStore.getSelectedCountry()
        );
        // The custom list is computed by a second catalog lookup inside getCustomCaseTypes,
        // separate from the one above.
        List<String> customTypes = getCustomCaseTypes();
        
        if (caseTypesCountLabel != null) {
            // The total counts defaults and custom types together: with all 10 catalog defaults
            // present plus 2 added types it shows 12.
            caseTypesCountLabel.setText("إجمالي الأنواع: " + caseTypes.size());
        }
        if (defaultTypesCountLabel != null) {
            defaultTypesCountLabel.setText("الأنواع الافتراضية: " + defaultTypes.size());
        }
        if (customTypesCountLabel != null) {
            customTypesCountLabel.setText("الأنواع المخصصة: " + customTypes.size());
        }
    }
    
    /**
     * Update button states based on selection.
     */
    private void updateCaseTypeButtonStates() {
        boolean hasSelection = selectedCaseType != null;
        // Short-circuiting skips the catalog call when nothing is selected. isValidCaseType
        // decides what counts as a default here, which is a different catalog call from the one
        // getCustomCaseTypes uses.
        boolean isDefaultType = hasSelection && CaseTypeCatalog.isValidCaseType(
            countrySelectionComboBox != null ? countrySelectionComboBox.getValue() : SettingsStore.getSelectedCountry(), 
            selectedCaseType
        );
        
        if (editCaseTypeButton != null) {
            editCaseTypeButton.setDisable(!hasSelection);
        }
        // Both conditions must be false to enable removal: a selection must exist, and it must not
        // be a catalog default.
        if (removeCaseTypeButton != null) {
            // Only allow removal of custom types
            removeCaseTypeButton.setDisable(!hasSelection || isDefaultType);
        }
    }

    /**
     * Add a new case type to the list
     */
    private void addCaseType() {
        // Without the input field or the backing list, the method returns with no message.
        if (newCaseTypeField == null || caseTypes == null) return;
        
        String newType = newCaseTypeField.getText().trim();
        // Input made only of whitespace trims to empty and is rejected here.
        if (newType.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال نوع الدعوى");
            newCaseTypeField.requestFocus();
            return;
        }
        
        // Check for duplicates (case-insensitive)
        boolean isDuplicate = caseTypes.stream()
            .anyMatch(type -> type.equalsIgnoreCase(newType));
            
        // The match ignores case, so adding "Civil" while "civil" exists is refused. Selecting the
        // text lets the user overwrite it at once.
        if (isDuplicate) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "نوع الدعوى موجود بالفعل");
            newCaseTypeField.selectAll();
            newCaseTypeField.requestFocus();
            return;
        }
        
        // Add the new type
        caseTypes.add(newType);
        
        // Sort the list alphabetically
        Collections.sort(caseTypes);
        
        // Clear the input field
        newCaseTypeField.clear();
        // Focus stays in the field so several types can be entered in a row.
        newCaseTypeField.requestFocus();
        
        // Find and select the newly added item
        allCaseTypesListView.getSelectionModel().select(newType);
        // Selection happens after the sort, so it lands on the item's new position; select(Object)
        // finds the item by value.
        allCaseTypesListView.scrollTo(newType);
        
        // Update UI
        updateCountLabels();
        // The labels are recounted before the success message, so they already show the new total
        // when the dialog appears.
        updateCaseTypeButtonStates();
        
        logger.info("Added custom case type: " + newType);
        
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم إضافة نوع الدعوى بنجاح");
    }

    /**
     * Edit the selected case type
     */
    private void editCaseType() {
        // With any of these null the edit is skipped silently, unlike removeCaseType, which warns.
        if (editCaseTypeField == null || caseTypes == null || selectedCaseType == null) return;
        
        // Trimming means a name padded with spaces is compared and stored without them.
        String newValue = editCaseTypeField.getText().trim();
        if (newValue.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال نوع الدعوى الجديد");
            editCaseTypeField.requestFocus();
            return;
        }
        
        // Only exact equality counts as unchanged. A case-only change such as "abc" to "ABC" goes
        // on to the checks below.
        if (newValue.equals(selectedCaseType)) {
            showAlert(Alert.AlertType.INFORMATION, "معلومة", "لم يتم تغيير نوع الدعوى");
            return;
        }
        
        // Check for duplicates (case-insensitive)
        boolean isDuplicate = caseTypes.stream()
            .anyMatch(type -> type.equalsIgnoreCase(newValue) && !type.equals(selectedCaseType));
            
        // The duplicate test skips the selected entry itself, so that case-only rename passes,
        // while a case-insensitive match with any other entry is refused.
        if (isDuplicate) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "نوع الدعوى الجديد موجود بالفعل");
            editCaseTypeField.selectAll();
            editCaseTypeField.requestFocus();
            return;
        }
        
        // Check if it's a default type that shouldn't be edited
        if (CaseTypeCatalog.isValidCaseType(
            countrySelectionComboBox != null ? countrySelectionComboBox.getValue() : SettingsStore.getSelectedCountry(), 
            selectedCaseType)) {
            // Defaults are rejected only after the text checks, so editing a default with empty or
            // duplicate text shows those warnings first.
            showAlert(Alert.AlertType.WARNING, "تحذير", "لا يمكن تعديل الأنواع الافتراضية. يمكنك إضافة نوع جديد بدلاً من ذلك.");
            return;
        }
        
        // Find the index of the selected item
        int index = caseTypes.indexOf(selectedCaseType);
        // A negative index means the selected name is no longer in the list, and the edit ends
        // without any message.
        if (index >= 0) {
            // The old name is kept before selectedCaseType is reassigned, so the log line can show
            // both names.
            String oldValue = selectedCaseType;
            
            // Update the item
            caseTypes.set(index, newValue);
            
            // Sort the list alphabetically
            Collections.sort(caseTypes);
            
            // Select the edited item
            allCaseTypesListView.getSelectionModel().select(newValue);
            // Scrolling follows the sort so the renamed entry is visible wherever it moved.
            allCaseTypesListView.scrollTo(newValue);
            
            // Update selected type
            selectedCaseType = newValue;
            
            // Update UI
            updateCountLabels();
            // selectedCaseType already holds the new name here, so the button states are computed
            // for the renamed entry.
            updateCaseTypeButtonStates();
            
            logger.info("Edited case type: " + oldValue + " -> " + newValue);
            
            showAlert(Alert.AlertType.INFORMATION, "نجح", "تم تعديل نوع الدعوى بنجاح");
        }
    }

    /**
     * Remove the selected case type
     */
    private void removeCaseType() {
        // A missing view, list or selection produces a warning here instead of a silent return.
        if (allCaseTypesListView == null || caseTypes == null || selectedCaseType == null) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى اختيار نوع الدعوى المراد حذفه");
            return;
        }
        
        // Check if it's a default type that shouldn't be removed
        if (CaseTypeCatalog.isValidCaseType(
            countrySelectionComboBox != null ? countrySelectionComboBox.getValue() : SettingsStore.getSelectedCountry(), 
            selectedCaseType)) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "لا يمكن حذف الأنواع الافتراضية. يمكن حذف الأنواع المخصصة فقط.");
            return;
        }
        
        // Confirm deletion
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد الحذف");
        confirmAlert.setHeaderText("حذف نوع الدعوى المخصص");
        // The prompt quotes the selected name so the user sees exactly which entry will be
        // deleted.
        confirmAlert.setContentText("هل أنت متأكد من حذف نوع الدعوى: \"" + selectedCaseType + "\"؟\n\nملاحظة: سيتم حذف هذا النوع من جميع القوائم في التطبيق.");
        
        // showAndWait blocks until the dialog closes; an empty result or any button other than OK
        // leaves the list untouched.
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // The name is captured for the log because the selection moves to another entry
                // below.
                String removedType = selectedCaseType;
                
                // Remember the index before removal
                int index = caseTypes.indexOf(selectedCaseType);
                
                // Remove the item
                caseTypes.remove(selectedCaseType);
                
                // Select the next item if available
                if (!caseTypes.isEmpty()) {
                    // The index is taken before removal, so the selection moves to the entry that
                    // slid into that place, or to the new last one. Removing index 4 from five
                    // entries leaves four and selects index 3.
                    int newIndex = Math.min(index, caseTypes.size() - 1);
                    allCaseTypesListView.getSelectionModel().select(newIndex);
                } else {
                    // Only an emptied list clears the field here; otherwise the selection moves by
                    // index to another entry.
                    selectedCaseType = null;
                }
                
                // Update UI
                updateCountLabels();
                updateCaseTypeButtonStates();
                
                logger.info("Removed custom case type: " + removedType);
                
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف نوع الدعوى بنجاح");
            }
        });
    }
    
    /**
     * Clear all custom case types (keep only defaults)
     */
    private void clearCustomCaseTypes() {
        // The current custom set gives the count shown in the dialog and lets the method skip
        // confirmation when there is nothing to clear.
        List<String> customTypes = getCustomCaseTypes();
        if (customTypes.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "معلومة", "لا توجد أنواع مخصصة لحذفها");
            return;
        }
        
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد حذف الكل");
        confirmAlert.setHeaderText("حذف جميع الأنواع المخصصة");
        // The dialog states the count taken before confirmation, so it matches what the clear will
        // drop.
        confirmAlert.setContentText("هل أنت متأكد من حذف جميع أنواع الدعاوى المخصصة؟\n" +
                                  "عددها: " + customTypes.size() + " نوع\n\n" +
                                  "ستبقى الأنواع الافتراضية للدولة المختارة فقط.");
        
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // Keep only default types for current country
                List<String> defaultTypes = CaseTypeCatalog.getCaseTypesByCountry(
                    countrySelectionComboBox != null ? countrySelectionComboBox.getValue() : SettingsStore.getSelectedCountry()
                );
                
                // The list becomes exactly the catalog defaults for the country, in catalog order
                // and not re-sorted.
                caseTypes.clear();
                caseTypes.addAll(defaultTypes);
                
                // The selection and edit text are reset, since the selected entry may have been
                // one of the dropped custom types.
                selectedCaseType = null;
                if (editCaseTypeField != null) {
                    editCaseTypeField.clear();
                }
                
                updateCountLabels();
                updateCaseTypeButtonStates();
                
                logger.info("Cleared all custom case types, kept " + defaultTypes.size() + " defaults");
                
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف جميع الأنواع المخصصة بنجاح");
            }
        });
    }

    /*
     * Backs a settings screen where the user edits, for one country at a time, the case types, courts,
     * litigant roles per court level and VAT rate. Each edit first finds the active country code, from
     * the country combo box or else from SettingsStore. It then writes the change into the shared
     * JurisdictionSettings singleton. Finally it resolves a fresh Jurisdiction through
     * JurisdictionResolver and repaints the affected controls. refreshJurisdiction repaints the whole
     * jurisdiction section, while refreshRoles and refreshVatRate are narrower repaints reused after
     * role and VAT edits. Injected controls may be null, so almost every method checks them before
     * use.
     */

    private void resetDefaultCaseTypes() {
        // This falls back to the saved preference only when the combo box itself is absent, not
        // when it exists with no value, unlike getSelectedCountry.
        String country = (countrySelectionComboBox != null)
                ? countrySelectionComboBox.getValue()
                : SettingsStore.getSelectedCountry();

        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("استعادة الافتراضية");
        confirm.setHeaderText("استعادة الأنواع الافتراضية");
        confirm.setContentText(
            "هل أنت متأكد من استعادة الأنواع الافتراضية لدولة: " + country + "؟\n\n" +
            "سيتم حذف جميع الأنواع المخصصة واستعادة الأنواع الافتراضية فقط."
        );

        // showAndWait blocks until the dialog closes; closing it without a button yields an empty
        // Optional, so only an explicit OK replaces anything.
        confirm.showAndWait().ifPresent(result -> {
            if (result == ButtonType.OK) {
                List<String> defaultTypes = CaseTypeCatalog.getCaseTypesByCountry(country);
                // Clearing and refilling keeps the same ObservableList instance, so anything
                // observing it sees the new contents without being rebound.
                caseTypes.clear();
                caseTypes.addAll(defaultTypes);
                // The previously picked type may no longer exist after the reset, so the selection
                // and both text fields are dropped.
                selectedCaseType = null;
                if (editCaseTypeField != null) editCaseTypeField.clear();
                if (newCaseTypeField != null) newCaseTypeField.clear();
                updateCountLabels();
                updateCaseTypeButtonStates();
                logger.info("Reset to default case types for " + country + ", total: " + defaultTypes.size());
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم استعادة الأنواع الافتراضية بنجاح");
            }
        });
    }

    /**
     * Binds the jurisdiction section's listeners (role stage, field actions).
     */
    private void bindListeners() {
        // Picking a different court level must repaint the role list, because roles are stored per
        // LitigationStage.
        if (roleStageComboBox != null) {
            roleStageComboBox.valueProperty().addListener((o, oldVal, newVal) -> onRolesChanged(o, oldVal, newVal));
        }
        if (newCourtField != null) {
            newCourtField.setOnAction(e -> onAddCourtAction(e));
        }
        if (newRoleField != null) {
            newRoleField.setOnAction(e -> onAddRoleAction(e));
        }
        // Filling the section here means the tab shows the current country's data as soon as the
        // listeners are in place.
        refreshJurisdiction();
    }

    // ==================== إعدادات النظام القضائي ====================

    private String getSelectedCountry() {
        // Both checks are needed: a present but empty combo box falls through to the saved
        // preference rather than returning null.
        if (countrySelectionComboBox != null && countrySelectionComboBox.getValue() != null) {
            return countrySelectionComboBox.getValue();
        }
        return SettingsStore.getSelectedCountry();
    }

    /**
     * Refreshes every element of the "jurisdiction" tab (country label, courts,
     * role stages, roles and VAT) for the currently selected country.
     */
    private void refreshJurisdiction() {
        String code = getSelectedCountry();
        // Resolving on every refresh, rather than caching, means the view reflects edits just
        // written into the singleton.
        ResolvedJurisdiction jurisdiction = JurisdictionResolver.resolve(code, JurisdictionSettings.getInstance());

        if (jurisdictionInfoLabel != null) {
            jurisdictionInfoLabel.setText("الدولة الحالية: " + code);
        }

        if (jurisdictionCourtsListView != null) {
            // Sorting a copy leaves the list returned by getCourts in its own order.
            List<String> courts = new ArrayList<>(jurisdiction.getCourts());
            Collections.sort(courts);
            jurisdictionCourtsListView.getItems().setAll(courts);
        }

        if (roleStageComboBox != null) {
            // The stage labels come from the jurisdiction and can differ between countries. The
            // old choice is restored only if the same label still exists; otherwise the first
            // entry (PRIMARY) is selected.
            String previousValue = roleStageComboBox.getValue();
            roleStageComboBox.getItems().setAll(
                JurisdictionResolver.roleLabel(jurisdiction, LitigationStage.PRIMARY),
                JurisdictionResolver.roleLabel(jurisdiction, LitigationStage.APPEAL),
                JurisdictionResolver.roleLabel(jurisdiction, LitigationStage.CASSATION)
            );
            if (previousValue != null && roleStageComboBox.getItems().contains(previousValue)) {
                roleStageComboBox.setValue(previousValue);
            } else {
                roleStageComboBox.getSelectionModel().selectFirst();
            }
        }
        // Roles are refreshed after the stage combo box is set, because refreshRoles reads its
        // selected index.
        refreshRoles();
        refreshVatRate();
        logger.debug("تحديث قسم النظام القضائي للدولة {}", code);
    }

    private LitigationStage getSelectedRoleStage() {
        if (roleStageComboBox == null) return LitigationStage.PRIMARY;
        // Relies on the item order set in refreshJurisdiction: index 0 is PRIMARY, 1 APPEAL, 2
        // CASSATION. An index of -1 (no selection) also maps to PRIMARY.
        return switch (roleStageComboBox.getSelectionModel().getSelectedIndex()) {
            case 1 -> LitigationStage.APPEAL;
            case 2 -> LitigationStage.CASSATION;
            default -> LitigationStage.PRIMARY;
        };
    }

    private void refreshRoles() {
        if (jurisdictionRolesListView == null || roleStageComboBox == null) return;
        String code = getSelectedCountry();
        ResolvedJurisdiction jurisdiction = JurisdictionResolver.resolve(code, JurisdictionSettings.getInstance());
        // A stage with no entry in the map shows an empty list instead of failing.
        List<String> roles = jurisdiction.getLitigantRoles()
                .getOrDefault(getSelectedRoleStage(), new ArrayList<>());
        List<String> sorted = new ArrayList<>(roles);
        Collections.sort(sorted);
        jurisdictionRolesListView.getItems().setAll(sorted);
    }

    private void refreshVatRate() {
        if (vatRateField == null || vatDefaultLabel == null) return;
        String code = getSelectedCountry();
        ResolvedJurisdiction jurisdiction = JurisdictionResolver.resolve(code, JurisdictionSettings.getInstance());
        // The label shows the official default from JurisdictionRegistry, while the field shows the
        // jurisdiction's effective rate, which may be a user override. Both are stored as
        // fractions and shown as percentages.
        double officialRate = JurisdictionRegistry.forCode(code).getDefaultRate();
        vatDefaultLabel.setText(String.format("الافتراضي الرسمي: %.0f%%", officialRate * 100));
        vatRateField.setText(formatRate(jurisdiction.getDefaultRate() * 100));
    }

    static String formatRate(double percent) {
        // Whole values drop the decimal part: 5.0 gives "5", while 7.5 stays "7.5". The infinity
        // check is needed because floor(Infinity) equals Infinity, and a cast to long would turn
        // it into Long.MAX_VALUE. Rounding first drops the binary noise of rate * 100, so a stored
        // 0.14 shows as "14" and not "14.000000000000002".
        if (!Double.isInfinite(percent)) percent = Math.round(percent * 1e6) / 1e6;
        if (percent == Math.floor(percent) && !Double.isInfinite(percent)) {
            return String.valueOf((long) percent);
        }
        return String.valueOf(percent);
    }

    @FXML
    private void handleAddCourt() {
        if (newCourtField == null) return;
        String court = newCourtField.getText().trim();
        if (court.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال اسم المحكمة");
            newCourtField.requestFocus();
            return;
        }
        // The duplicate check compares against the displayed list, which is the resolved set of
        // courts, using exact, case-sensitive string equality.
        if (jurisdictionCourtsListView != null && jurisdictionCourtsListView.getItems().contains(court)) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "هذه المحكمة موجودة بالفعل");
            newCourtField.selectAll();
            return;
        }
        String code = getSelectedCountry();
        JurisdictionSettings.getInstance().addCourt(code, court);
        newCourtField.clear();
        newCourtField.requestFocus();
        // The view is repainted before the new court is selected, because select and scrollTo only
        // find items already in the list.
        refreshJurisdiction();
        if (jurisdictionCourtsListView != null) {
            jurisdictionCourtsListView.getSelectionModel().select(court);
            jurisdictionCourtsListView.scrollTo(court);
        }
        logger.info("إضافة محكمة «{}» للدولة {} من الإعدادات", court, code);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تمت إضافة المحكمة بنجاح");
    }

    @FXML
    private void handleRemoveCourt() {
        if (jurisdictionCourtsListView == null) return;
        // Removal works on whatever court is selected; unlike roles, this controller makes no
        // distinction between default and added courts.
        String selected = jurisdictionCourtsListView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى اختيار المحكمة المراد حذفها");
            return;
        }
        String code = getSelectedCountry();
        JurisdictionSettings.getInstance().removeCourt(code, selected);
        refreshJurisdiction();
        logger.info("حذف محكمة «{}» من الدولة {} من الإعدادات", selected, code);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف المحكمة بنجاح");
    }

    @FXML
    private void handleAddRole() {
        if (newRoleField == null || roleStageComboBox == null) return;
        String role = newRoleField.getText().trim();
        if (role.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال الصفة الجديدة");
            newRoleField.requestFocus();
            return;
        }
        LitigationStage stage = getSelectedRoleStage();
        String code = getSelectedCountry();
        JurisdictionSettings.getInstance().addRole(code, stage, role);
        newRoleField.clear();
        newRoleField.requestFocus();
        refreshRoles();
        // The new role can only be selected once refreshRoles has put it back into the list.
        jurisdictionRolesListView.getSelectionModel().select(role);
        jurisdictionRolesListView.scrollTo(role);
        logger.info("إضافة صفة «{}» لدرجة {} للدولة {} من الإعدادات", role, stage, code);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تمت إضافة الصفة بنجاح");
    }

    @FXML
    private void handleRemoveRole() {
        if (jurisdictionRolesListView == null || roleStageComboBox == null) return;
        String selected = jurisdictionRolesListView.getSelectionModel().getSelectedItem();
        if (selected == null) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى اختيار الصفة المراد حذفها");
            return;
        }
        LitigationStage stage = getSelectedRoleStage();
        String code = getSelectedCountry();
        JurisdictionSettings s = JurisdictionSettings.getInstance();
        // Only roles added by the user can be removed, not the country's defaults
        List<String> customRoles = s.getAddedRoles(code, stage);
        // Added roles are looked up for the selected stage only, so a role added under APPEAL
        // cannot be removed while PRIMARY is selected.
        if (!customRoles.contains(selected)) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "لا يمكن حذف الصفات الافتراضية للدولة — يمكنك حذف الصفات المضافة فقط.");
            return;
        }
        s.removeRole(code, stage, selected);
        refreshRoles();
        logger.info("حذف صفة «{}» من درجة {} للدولة {} من الإعدادات", selected, stage, code);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف الصفة بنجاح");
    }

    @FXML
    private void handleSaveVat() {
        if (vatRateField == null) return;
        String raw = vatRateField.getText().trim();
        double percent;
        try {
            // Input is a percentage such as "15" or "7.5"; an empty or non-numeric field throws
            // and is reported to the user instead of being saved.
            percent = Double.parseDouble(raw);
        } catch (NumberFormatException ex) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال نسبة صحيحة (مثال: 15)");
            vatRateField.selectAll();
            vatRateField.requestFocus();
            return;
        }
        // Both ends are inclusive, so 0 and 100 are accepted.
        if (percent < 0 || percent > 100) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يجب أن تكون النسبة بين 0 و 100");
            vatRateField.selectAll();
            vatRateField.requestFocus();
            return;
        }
        String code = getSelectedCountry();
        // Stored as a fraction: an input of 15 is saved as 0.15, matching the scale that
        // refreshVatRate multiplies back by 100.
        JurisdictionSettings.getInstance().setVatRate(code, percent / 100.0);
        refreshVatRate();
        logger.info("حفظ نسبة VAT {}% للدولة {} من الإعدادات", percent, code);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حفظ نسبة الضريبة بنجاح");
    }

    @FXML
    private void handleRestoreVat() {
        String code = getSelectedCountry();
        // After the override is cleared, the repaint shows the effective rate that the resolver
        // now returns for the country.
        JurisdictionSettings.getInstance().resetVatRate(code);
        refreshVatRate();
        logger.info("استعادة VAT الافتراضي للدولة {} من الإعدادات", code);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تمت استعادة النسبة الافتراضية الرسمية");
    }

    @FXML
    private void handleResetJurisdiction() {
        String code = getSelectedCountry();
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("استعادة الإعدادات الرسمية");
        confirm.setHeaderText("استعادة إعدادات الدولة الرسمية بالكامل");
        confirm.setContentText(
            "هل أنت متأكد من استعادة الإعدادات الرسمية لدولة: " + code + "؟\n\n" +
            "سيتم حذف جميع التخصيصات: أنواع القضايا والمحاكم وصفات الأطراف ونسبة الضريبة.\n" +
            "ملاحظة: القضايا والبيانات المسجلة لن تتأثر إطلاقاً."
        );

        confirm.showAndWait().ifPresent(result -> {
            if (result == ButtonType.OK) {
                // The settings are reset before any refresh, so every view below reads the
                // restored state; case types and the jurisdiction section are both repainted
                // because the reset covers both.
                JurisdictionSettings.getInstance().resetToDefaults(code);
                refreshCaseTypes();
                updateCountLabels();
                updateCaseTypeButtonStates();
                refreshJurisdiction();
                logger.info("استعادة الإعدادات الرسمية الكاملة للدولة {} من الإعدادات", code);
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تمت استعادة الإعدادات الرسمية بنجاح");
            }
        });
    }

    /*
     * Backs a JavaFX settings dialog: it exports and imports settings packages as zip files through
     * SettingsBackup, replays the onboarding tour, and maintains the list of case classifications. The
     * classifications live in one observable list that initBindings fills from SettingsStore and binds
     * to the list view. Every add, edit, remove and clear changes that list and then writes a full
     * snapshot back to SettingsStore at once, so there is no separate save step.
     * selectedClassification mirrors the user's choice and enables or disables the edit and remove
     * buttons. initBindings must run first, because the classification operations do nothing or only
     * warn while the list is still null.
     */

    /**
     * Exports the current settings to a chosen .zip file.
     */
    @FXML
    private void handleExportSettings() {
        try {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setTitle("تصدير حزمة الإعدادات");
            chooser.getExtensionFilters().add(
                    new javafx.stage.FileChooser.ExtensionFilter("حزمة الإعدادات (zip)", "*.zip"));
            // The suggested file name includes today's date in ISO form, so repeated exports on
            // different days do not propose the same name.
            chooser.setInitialFileName("almohamy-settings-" + java.time.LocalDate.now() + ".zip");
            // The save button's window becomes the dialog owner when it is injected; otherwise the
            // chooser opens without an owner.
            java.io.File file = chooser.showSaveDialog(saveButton != null ? saveButton.getScene().getWindow() : null);
            // A null file means the user cancelled the dialog, so nothing is written and no alert
            // is shown.
            if (file == null) return;

            com.example.demo.utilities.SettingsBackup.exportDefaultBackup(file);
            logger.info("تصدير حزمة الإعدادات إلى {}", file.getAbsolutePath());
            showAlert(Alert.AlertType.INFORMATION, "نجح التصدير",
                    "تم حفظ حزمة الإعدادات في:\n" + file.getAbsolutePath());
        } catch (Exception e) {
            logger.error("فشل تصدير حزمة الإعدادات", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "فشل تصدير الإعدادات: " + e.getMessage());
        }
    }

    /**
     * Imports settings from a .zip file after confirmation, replacing the current settings.
     * Requires an application restart to take full effect.
     */
    @FXML
    private void handleImportSettings() {
        try {
            javafx.stage.FileChooser chooser = new javafx.stage.FileChooser();
            chooser.setTitle("استيراد حزمة الإعدادات");
            chooser.getExtensionFilters().add(
                    new javafx.stage.FileChooser.ExtensionFilter("حزمة الإعدادات (zip)", "*.zip"));
            // Uses the same owner-window rule as export, but with an open dialog because the
            // chosen file must already exist.
            java.io.File file = chooser.showOpenDialog(saveButton != null ? saveButton.getScene().getWindow() : null);
            if (file == null) return;

            javafx.scene.control.Alert confirm = new javafx.scene.control.Alert(
                    Alert.AlertType.CONFIRMATION);
            confirm.setTitle("استيراد الإعدادات");
            confirm.setHeaderText("استبدال الإعدادات الحالية");
            confirm.setContentText(
                    "سيتم استبدال إعدادات التطبيق وتخصيصات النظام القضائي بمحتوى الحزمة.\n" +
                    "تتطلب التغييرات إعادة تشغيل البرنامج. هل تريد المتابعة؟");
            // showAndWait blocks until the dialog closes; an empty result or any button other than
            // OK leaves the current settings untouched.
            confirm.showAndWait().ifPresent(result -> {
                if (result == javafx.scene.control.ButtonType.OK) {
                    // This inner try gives import failures their own log entry and message, while
                    // the outer catch covers failures in the chooser or the confirmation dialog.
                    try {
                        // The returned count is the number of settings files replaced and is shown
                        // to the user; nothing is reloaded here, which is why a restart is
                        // requested.
                        int count = com.example.demo.utilities.SettingsBackup.importBackup(file);
                        logger.info("استيراد حزمة الإعدادات: {} ملفاً من {}", count, file.getName());
                        showAlert(Alert.AlertType.INFORMATION, "تم الاستيراد",
                                "تم استبدال " + count + " ملف إعدادات.\nأعد تشغيل البرنامج لتطبيق الإعدادات المستوردة.");
                    } catch (Exception e) {
                        logger.error("فشل استيراد حزمة الإعدادات", e);
                        showAlert(Alert.AlertType.ERROR, "خطأ", "فشل استيراد الحزمة: " + e.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            logger.error("خطأ في نافذة استيراد الإعدادات", e);
            showAlert(Alert.AlertType.ERROR, "خطأ", "تعذر فتح الحزمة: " + e.getMessage());
        }
    }

    /**
     * Replays the onboarding tour after confirmation: immediately when a
     * completionHandler is set, otherwise on the next launch.
     */
    @FXML
    private void handleReplayOnboarding() {
        javafx.scene.control.Alert confirm = new javafx.scene.control.Alert(
                javafx.scene.control.Alert.AlertType.CONFIRMATION);
        confirm.setTitle("إعادة الجولة التعريفية");
        confirm.setHeaderText("إعادة تشغيل الجولة التعريفية");
        confirm.setContentText(
                "ستُغلق نافذة الإعدادات وتبدأ الجولة التعريفية فوراً.\n" +
                "هل تريد المتابعة؟");
        confirm.showAndWait().ifPresent(result -> {
            if (result == javafx.scene.control.ButtonType.OK) {
                if (completionHandler != null) {
                    // Run the onboarding immediately on the current session
                    logger.info("إعادة تشغيل الجولة التعريفية فوراً من الإعدادات");
                    // Navigation happens first and the handler runs afterwards, so the tour starts
                    // once the main view is showing.
                    navigateToMainView();
                    completionHandler.run();
                } else {
                    // Fallback: set the first-launch flag so the tour starts on next launch.
                    com.example.demo.utilities.SettingsStore.setFirstLaunch(true);
                    logger.info("تم تفعيل إعادة الجولة التعريفية — ستبدأ في التشغيل القادم");
                    showAlert(Alert.AlertType.INFORMATION, "تم",
                            "ستبدأ الجولة التعريفية تلقائياً عند إعادة تشغيل البرنامج");
                }
            }
        });
    }

    /**
     * Sets up bindings, event handlers for classifications
     */
    private void initBindings() {
        // A fresh list is created on every call, so calling this again rebinds the view to a newly
        // loaded copy of the stored classifications.
        classifications = FXCollections.observableArrayList();

        // Load classifications from SettingsStore
        List<String> storedClassifications = SettingsStore.getCaseClassifications();
        classifications.addAll(storedClassifications);

        // Setup ListView
        if (caseClassificationsListView != null) {
            caseClassificationsListView.setItems(classifications);
            // The listener fires on every selection change, including those made in code by the
            // select calls in add, edit and remove.
            caseClassificationsListView.getSelectionModel().selectedItemProperty().addListener(
                    (value, oldValue, newValue) -> onClassificationSelected(value, oldValue, newValue)
            );
        }

        // Setup button handlers
        if (addClassificationButton != null) {
            addClassificationButton.setOnAction(event -> onAddClassificationButton(event));
            editClassificationButton.setOnAction(event -> onEditClassificationButton(event));
            removeClassificationButton.setOnAction(event -> onRemoveClassificationAction(event));
            clearAllClassificationsButton.setOnAction(event -> onClearClassificationsAction(event));
            resetClassificationsButton.setOnAction(event -> onResetClassificationsAction(event));
        }

        // Setup text field handlers
        if (newClassificationField != null) {
            newClassificationField.setOnAction(event -> onAddClassificationAction(event));
        }
        if (editClassificationField != null) {
            editClassificationField.setOnAction(event -> onEditClassificationAction(event));
        }

        // Update UI
        updateCountLabel();
        // Because selectedClassification starts as null, edit and remove begin disabled until the
        // user picks an item.
        updateButtonStates();
    }

    /**
     * Updates the classifications count label
     */
    private void updateCountLabel() {
        // Before initBindings runs, the list is null and the label is left unchanged.
        if (classificationsCountLabel != null && classifications != null) {
            classificationsCountLabel.setText("عدد التصنيفات: " + classifications.size());
        }
    }

    /**
     * Saves classifications to the settings store
     */
    private void saveClassifications() {
        if (classifications != null) {
            // The list is copied into a plain ArrayList, so the store receives a snapshot rather
            // than the observable list that the view is bound to.
            List<String> classificationsList = new ArrayList<>(classifications);
            SettingsStore.setCaseClassifications(classificationsList);
            logger.info("Saved " + classificationsList.size() + " classifications to settings: " + classificationsList);
        }
    }

    /**
     * Updates button states based on selection
     */
    private void updateButtonStates() {
        // Only edit and remove depend on the selection; add, clear-all and reset stay enabled
        // regardless.
        boolean hasSelection = selectedClassification != null;

        if (editClassificationButton != null) {
            editClassificationButton.setDisable(!hasSelection);
        }
        if (removeClassificationButton != null) {
            removeClassificationButton.setDisable(!hasSelection);
        }
    }

    /**
     * Adds a new classification
     */
    private void addClassification() {
        if (newClassificationField == null || classifications == null) return;

        // Trimming means "  Civil " is stored as "Civil" and input made only of whitespace counts
        // as empty.
        String newClassification = newClassificationField.getText().trim();
        if (newClassification.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال اسم التصنيف");
            newClassificationField.requestFocus();
            return;
        }

        // Check for duplicates (case insensitive)
        if (classifications.stream().anyMatch(existing ->
                existing.equalsIgnoreCase(newClassification))) {
            // The match ignores case, so entering "civil" while "Civil" exists is rejected; the
            // text is selected so the user can retype it.
            showAlert(Alert.AlertType.WARNING, "تحذير", "التصنيف موجود بالفعل");
            newClassificationField.selectAll();
            newClassificationField.requestFocus();
            return;
        }

        // Add to observable list
        classifications.add(newClassification);

        // Sort for better UX
        Collections.sort(classifications);

        // Clear field and focus
        newClassificationField.clear();
        // Collections.sort just above uses String natural order, which is case-sensitive, so
        // "Zoning" sorts before "appeals".
        newClassificationField.requestFocus();

        // Select the new item
        caseClassificationsListView.getSelectionModel().select(newClassification);
        // The new item is selected by value rather than by index because sorting may have moved
        // it; scrollTo keeps it visible.
        caseClassificationsListView.scrollTo(newClassification);

        // AUTO-SAVE after adding
        saveClassifications();
        // Every successful add writes the whole list to the store before the label and buttons are
        // refreshed.
        updateCountLabel();
        updateButtonStates();

        logger.info("Added and saved classification: " + newClassification);
        showAlert(Alert.AlertType.INFORMATION, "نجح", "تم إضافة التصنيف وحفظه بنجاح");
    }

    /**
     * Edits the selected classification
     */
    private void editClassification() {
        // With no selection this returns without a message; the edit button is disabled in that
        // state anyway.
        if (editClassificationField == null || classifications == null || selectedClassification == null) return;

        String newValue = editClassificationField.getText().trim();
        if (newValue.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى إدخال اسم التصنيف الجديد");
            editClassificationField.requestFocus();
            return;
        }

        // This is an exact comparison, so changing only the letter case does not count as
        // unchanged and continues to the checks below.
        if (newValue.equals(selectedClassification)) {
            showAlert(Alert.AlertType.INFORMATION, "معلومة", "لم يتم تغيير التصنيف");
            return;
        }

        // Check for duplicates (case insensitive), excluding current classification
        if (classifications.stream().anyMatch(existing ->
                existing.equalsIgnoreCase(newValue) && !existing.equals(selectedClassification))) {
            // Matches that equal the selected item itself are excluded, so renaming "civil" to
            // "Civil" passes, while renaming it to "Criminal" when "criminal" exists is rejected.
            showAlert(Alert.AlertType.WARNING, "تحذير", "التصنيف الجديد موجود بالفعل");
            editClassificationField.selectAll();
            editClassificationField.requestFocus();
            return;
        }

        // Replace the old item in place
        int index = classifications.indexOf(selectedClassification);
        // If the selected value is no longer in the list, indexOf returns -1 and the edit is
        // dropped with no change and no message.
        if (index >= 0) {
            String oldValue = selectedClassification;
            classifications.set(index, newValue);

            // Sort and select the edited item
            Collections.sort(classifications);
            caseClassificationsListView.getSelectionModel().select(newValue);
            caseClassificationsListView.scrollTo(newValue);
            // Kept in step with the renamed item so that later edits and removals target the new
            // value.
            selectedClassification = newValue;

            // AUTO-SAVE after editing
            saveClassifications();
            updateCountLabel();
            updateButtonStates();

            logger.info("Edited and saved classification: " + oldValue + " -> " + newValue);
            showAlert(Alert.AlertType.INFORMATION, "نجح", "تم تعديل التصنيف وحفظه بنجاح");
        }
    }

    /**
     * Removes the selected classification
     */
    private void removeClassification() {
        // Unlike edit, a missing selection or an uninitialised list produces a warning here.
        if (caseClassificationsListView == null || classifications == null || selectedClassification == null) {
            showAlert(Alert.AlertType.WARNING, "تحذير", "يرجى اختيار التصنيف المراد حذفه");
            return;
        }

        // Confirm deletion
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد الحذف");
        confirmAlert.setHeaderText("حذف التصنيف");
        confirmAlert.setContentText("هل أنت متأكد من حذف التصنيف: \"" + selectedClassification + "\"؟");

        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // The removed value is kept for the log because selectedClassification may change
                // once the list and the selection change below.
                String removedItem = selectedClassification;

                // Find index before removal
                int removedIndex = classifications.indexOf(selectedClassification);

                // Remove from list
                classifications.remove(selectedClassification);

                // Select next item if available
                if (!classifications.isEmpty()) {
                    // The neighbouring item at the same position is selected, clamped to the new
                    // end: removing C at index 2 from [A, B, C] gives min(2, 1) = 1, which selects
                    // B, and removing A at index 0 selects B at index 0.
                    int newIndex = Math.min(removedIndex, classifications.size() - 1);
                    caseClassificationsListView.getSelectionModel().select(newIndex);
                } else {
                    // With the list empty there is nothing left to select, so the selection is
                    // cleared by hand to disable edit and remove.
                    selectedClassification = null;
                }

                // AUTO-SAVE after removal
                saveClassifications();
                updateCountLabel();
                updateButtonStates();

                logger.info("Removed and saved classification: " + removedItem);
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف التصنيف وحفظه بنجاح");
            }
        });
    }

    /**
     * Clears all classifications
     */
    private void clearAllClassifications() {
        // Whether the list is empty or not yet loaded, the user gets an informational message and
        // no confirmation dialog is shown.
        if (classifications == null || classifications.isEmpty()) {
            showAlert(Alert.AlertType.INFORMATION, "معلومة", "لا توجد تصنيفات لحذفها");
            return;
        }

        // Confirm deletion
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("تأكيد حذف الكل");
        confirmAlert.setHeaderText("حذف جميع التصنيفات");
        confirmAlert.setContentText("هل أنت متأكد من حذف جميع التصنيفات؟\n" +
                "عددها: " + classifications.size() + " تصنيف");

        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                classifications.clear();
                selectedClassification = null;

                // The edit field is cleared so that a stale name cannot be submitted against a
                // selection that no longer exists.
                if (editClassificationField != null) {
                    editClassificationField.clear();
                }

                // AUTO-SAVE after clearing all
                saveClassifications();
                // The emptied list is saved as well, so the stored classifications become an empty
                // list rather than keeping their old values.
                updateCountLabel();
                updateButtonStates();

                logger.info("Cleared all classifications and saved");
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم حذف جميع التصنيفات وحفظها بنجاح");
            }
        });
    }

    /*
     * Backs a settings screen whose FXML-injected controls cover classification names, the theme
     * toggle, the Gregorian or Hijri date display with a day offset, logo uploads, and two child
     * windows for lawyers and account security. Stored values are read and written through the static
     * SettingsStore, ThemeManager and LogoManager helpers, so this controller keeps only the
     * classification list and the current selection as its own state. The init helpers load stored
     * values into controls before attaching change listeners. The refresh methods rebuild the UI from
     * those helpers rather than from cached copies. Error alerts and child windows are right-to-left
     * and themed through ThemeManager.
     */

    /**
     * Resets to default classifications and saves them immediately.
     */
    private void resetDefaultClassifications() {
        // Nothing changes unless the user presses OK; closing the alert or cancelling leaves the
        // list and the saved data as they were.
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("استعادة الافتراضية");
        confirmAlert.setHeaderText("استعادة التصنيفات الافتراضية");
        confirmAlert.setContentText("هل أنت متأكد من استعادة التصنيفات الافتراضية؟\n\nسيتم حذف جميع التصنيفات الحالية واستعادة التصنيفات الافتراضية.");
        
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // Splitting the joined string on commas yields five names, copied into an
                // ArrayList that is independent of the split array.
                List<String> defaults = new ArrayList<>(Arrays.asList(
                        ("قضايا متداولة," +
                                "قضايا منتهية," +
                                "قضايا حديثة," +
                                "قضايا مستعجلة," +
                                "قضايا مؤجلة")
                                .split(",")));
                // The old selection and both text fields are cleared because the previous names
                // may no longer exist after the list is replaced.
                classifications.clear();
                classifications.addAll(defaults);
                selectedClassification = null;
                if (editClassificationField != null) {
                    editClassificationField.clear();
                }
                if (newClassificationField != null) {
                    newClassificationField.clear();
                }
                saveClassifications();
                updateCountLabel();
                updateButtonStates();
                logger.info("Reset to default classifications and saved, total: " + defaults.size());
                showAlert(Alert.AlertType.INFORMATION, "نجح", "تم استعادة التصنيفات الافتراضية وحفظها بنجاح");
            }
        });
    }
    


    private void initThemeToggle() {
        // The whole step is skipped when the toggle was not injected, which leaves no theme
        // handler installed.
        if (themeToggle != null) {
            boolean dark = ThemeManager.isDark();
            // The initial state comes from ThemeManager so the toggle and label reflect the theme
            // already in effect when the screen opens.
            themeToggle.setSelected(dark);
            updateThemeStatus(dark);
            themeToggle.setOnAction(this::onThemeToggled);
        }
    }

    private void updateThemeStatus(boolean dark) {
        if (themeStatusLabel != null) {
            // Maps the toggle's boolean onto ThemeManager's mode so the label text comes from
            // ThemeManager; the bullet prefix separates it from neighbouring text.
            ThemeManager.ThemeMode mode = dark ? ThemeManager.ThemeMode.DARK : ThemeManager.ThemeMode.LIGHT;
            themeStatusLabel.setText("  •  " + ThemeManager.getThemeLabel(mode));
        }
    }

    /**
     * Initializes Hijri calendar controls.
     */
    private void initCalendarControls() {
        if (calendarTypeComboBox != null) {
            // Index 0 is Gregorian and index 1 is Hijri; updateDatePreview relies on index 1
            // meaning Hijri.
            calendarTypeComboBox.getItems().addAll("ميلادي", "هجري");
            
            // The saved choice is restored before the listener is added, so loading it does not
            // fire onCalendarTypeChanged.
            if (SettingsStore.isHijriCalendar()) {
                calendarTypeComboBox.getSelectionModel().select(1);
            } else {
                calendarTypeComboBox.getSelectionModel().select(0);
            }
            
            calendarTypeComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
                onCalendarTypeChanged(obs, oldVal, newVal);
            });
        }
        
        if (hijriOffsetComboBox != null) {
            hijriOffsetComboBox.getItems().addAll(
                    "-2 (يومان قبل)",
                    "-1 (يوم قبل)",
                    "0 (بدون تصحيح)",
                    "+1 (يوم بعد)",
                    "+2 (يومان بعد)"
            );
            
            int currentOffset = SettingsStore.getHijriOffset();
            // Shifts the stored offset into a list index: an offset of -1 selects index 1, 0
            // selects index 2, and +2 selects index 4.
            hijriOffsetComboBox.getSelectionModel().select(currentOffset + 2);
            
            // As with the calendar combo, the listener is attached only after the stored offset is
            // selected.
            hijriOffsetComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
                onHijriOffsetChanged(obs, oldVal, newVal);
            });
        }
        
        // Runs once after both combos are filled, so the preview matches the restored settings
        // even though no listener fired.
        updateDatePreview();
    }
    
    private void updateDatePreview() {
        if (datePreviewLabel == null) return;
        
        // Reads the on-screen selection rather than SettingsStore, so the preview shows unsaved
        // choices; a missing calendar combo counts as Gregorian.
        boolean isHijri = calendarTypeComboBox != null && 
                          calendarTypeComboBox.getSelectionModel().getSelectedIndex() == 1;
        int offset = 0;
        // Index -1 means nothing is selected and leaves the offset at 0; otherwise index 4 becomes
        // +2 and index 0 becomes -2.
        if (hijriOffsetComboBox != null && hijriOffsetComboBox.getSelectionModel().getSelectedIndex() >= 0) {
            offset = hijriOffsetComboBox.getSelectionModel().getSelectedIndex() - 2;
        }
        
        LocalDate today = LocalDate.now();
        
        // Both dates come from the same LocalDate, and the offset shifts only the Hijri one, so
        // with +1 the Hijri day moves forward while the Gregorian day stays.
        HijrahDate hijriDate = HijrahDate.from(today);
        if (offset != 0) {
            hijriDate = hijriDate.plus(offset, java.time.temporal.ChronoUnit.DAYS);
        }
        
        String[] hijriMonths = {"محرم", "صفر", "ربيع الأول", "ربيع الثاني", "جمادى الأولى", "جمادى الآخرة",
                "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"};
        String[] gregorianMonths = {"يناير", "فبراير", "مارس", "أبريل", "مايو", "يونيو",
                "يوليو", "أغسطس", "سبتمبر", "أكتوبر", "نوفمبر", "ديسمبر"};
        
        // MONTH_OF_YEAR runs from 1 to 12, so subtracting one indexes the month-name arrays from 0
        // to 11.
        String hijriDateStr = String.format("%d %s %d هـ",
                hijriDate.get(java.time.temporal.ChronoField.DAY_OF_MONTH),
                hijriMonths[hijriDate.get(java.time.temporal.ChronoField.MONTH_OF_YEAR) - 1],
                hijriDate.get(java.time.temporal.ChronoField.YEAR));
        
        String gregorianDateStr = String.format("%d %s %d",
                today.getDayOfMonth(),
                gregorianMonths[today.getMonthValue() - 1],
                today.getYear());
        
        // The selected calendar's date goes on the first line and the other calendar's date goes
        // in parentheses on the second.
        if (isHijri) {
            datePreviewLabel.setText("اليوم: " + hijriDateStr + "\n(الموافق: " + gregorianDateStr + ")");
        } else {
            datePreviewLabel.setText("اليوم: " + gregorianDateStr + "\n(الموافق: " + hijriDateStr + ")");
        }
    }

    @FXML
    private void handleManageLawyers() {
        try {
            // The FXML name is resolved relative to this class's package.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("lawyers-listview.fxml"));
            Parent root = loader.load();

            javafx.scene.Scene scene = new javafx.scene.Scene(root);
            // Orientation and theme are applied to the scene before the stage is shown, so the
            // window opens already styled.
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyThemeToScene(scene);

            Stage stage = new Stage();
            stage.setTitle("إدارة المحامين");
            stage.setScene(scene);
            // The owner is taken from resetButton's window, so resetButton must already be in a
            // shown scene; the window is not modal, and show returns at once.
            stage.initOwner(resetButton.getScene().getWindow());
            stage.setMaximized(true);
            stage.show();

        } catch (IOException e) {
            // Only load failures are caught, and the IOException message is appended to the error
            // text.
            showError("خطأ", "فشل في فتح صفحة المحامين: " + e.getMessage());
        }
    }

    @FXML
    private void handleManageSecurity() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("security-settings-dialog.fxml"));
            Parent root = loader.load();
            
            javafx.scene.Scene scene = new javafx.scene.Scene(root);
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            ThemeManager.applyThemeToScene(scene);
            
            Stage stage = new Stage();
            stage.setTitle("إدارة أمان الحساب وكلمة المرور ومفتاح الطوارئ");
            // initOwner and initModality must run before the stage is shown; APPLICATION_MODAL
            // blocks input to every other window until this one closes.
            stage.initOwner(saveButton.getScene().getWindow());
            stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            stage.setScene(scene);
            stage.setResizable(false);
            stage.centerOnScreen();
            
            // The controller exists only after load, and it receives its stage before showAndWait
            // blocks this handler until the window closes.
            SecuritySettingsDialogController ctrl = loader.getController();
            ctrl.setDialogStage(stage);
            
            stage.showAndWait();
            
        } catch (IOException e) {
            showError("خطأ", "فشل في فتح نافذة أمان الحساب: " + e.getMessage());
        }
    }

    /**
     * Prompts for the account password in a themed right-to-left dialog; returns false on cancel,
     * on empty input, or on a failed check, which also shows an error.
     */
    private boolean confirmPasswordToDisableLogin() {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle("تأكيد تعطيل تسجيل الدخول");
        dialog.setHeaderText("لحماية بيانات المكتب، يرجى إدخال كلمة مرور الحساب للتأكيد:");
        dialog.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyThemeToScene(dialog.getDialogPane().getScene());

        // The result converter compares against this exact ButtonType instance, and OK_DONE marks
        // it as the dialog's confirm action.
        ButtonType confirmButtonType = new ButtonType("تأكيد التعطيل", javafx.scene.control.ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(confirmButtonType, ButtonType.CANCEL);

        PasswordField passwordField = new PasswordField();
        passwordField.setPromptText("كلمة المرور الحالية");

        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        content.getChildren().addAll(new Label("كلمة المرور:"), passwordField);
        dialog.getDialogPane().setContent(content);

        // Ensure password field is focused
        javafx.application.Platform.runLater(passwordField::requestFocus);

        // Cancel or closing the window converts to null, which showAndWait reports as an empty
        // Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == confirmButtonType) {
                return passwordField.getText();
            }
            return null;
        });

        Optional<String> result = dialog.showAndWait();
        // An empty password is handled like a cancel, so no verification is attempted.
        if (result.isEmpty() || result.get().isEmpty()) return false;

        String typed = result.get();
        // Prefers the logged-in lawyer and falls back to the first admin from the DAO; any
        // exception during that lookup is swallowed and leaves lawyer null.
        com.example.demo.model.User lawyer = com.example.demo.utilities.LawyerAuth.getCurrentLawyer();
        if (lawyer == null) {
            try {
                java.util.List<com.example.demo.model.User> admins = com.example.demo.dao.impl.LawyerDaoImpl.getInstance().getAdminLawyers();
                if (!admins.isEmpty()) lawyer = admins.get(0);
            } catch (Exception ignored) {}
        }

        if (lawyer == null) return true; // No account to verify against

        boolean verified;
        // The value in getCommercialRegister picks the scheme: a value recognised as PBKDF2 goes
        // to verifyPbkdf2, and anything else goes to verifySha256Password with getPostalCode as
        // the extra argument.
        if (com.example.demo.utilities.LawyerAuth.isPbkdf2Hash(lawyer.getCommercialRegister())) {
            verified = com.example.demo.utilities.LawyerAuth.verifyPbkdf2(typed, lawyer.getCommercialRegister());
        } else {
            verified = com.example.demo.utilities.LawyerAuth.verifySha256Password(typed, lawyer.getPostalCode(), lawyer.getCommercialRegister());
        }

        if (!verified) {
            showError("خطأ", "كلمة المرور غير صحيحة. تم إلغاء تعطيل تسجيل الدخول للحفاظ على أمان النظام.");
            return false;
        }

        return true;
    }

    /**
     * The header is set to null so only the title and message appear; showAndWait blocks until the
     * alert is dismissed.
     */
    private void showError(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.getDialogPane().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyThemeToScene(alert.getDialogPane().getScene());
        alert.showAndWait();
    }

    private void refreshLogos() {
        refreshLogoPreviews();
    }

    /**
     * When LogoManager returns null bytes, the view keeps whatever image it already shows.
     */
    private void refreshLogoPreviews() {
        if (horizontalLogoPreview != null) {
            byte[] horizontalBytes = com.example.demo.utilities.LogoManager.getHorizontalLogoBytes();
            if (horizontalBytes != null) {
                horizontalLogoPreview.setImage(new javafx.scene.image.Image(new java.io.ByteArrayInputStream(horizontalBytes)));
            }
            if (horizontalLogoStatusLabel != null) {
                // The status label is updated only when its preview view is present, because it
                // sits inside the preview's null check.
                horizontalLogoStatusLabel.setText(SettingsStore.isLogoHorizontalPathValid() ? "شعار مخصص" : "الشعار الافتراضي");
            }
        }

        if (verticalLogoPreview != null) {
            byte[] verticalBytes = com.example.demo.utilities.LogoManager.getVerticalLogoBytes();
            if (verticalBytes != null) {
                verticalLogoPreview.setImage(new javafx.scene.image.Image(new java.io.ByteArrayInputStream(verticalBytes)));
            }
            if (verticalLogoStatusLabel != null) {
                verticalLogoStatusLabel.setText(SettingsStore.isLogoVerticalPathValid() ? "شعار مخصص" : "الشعار الافتراضي");
            }
        }
        
        // Each reset button is enabled only while SettingsStore reports a valid custom path for
        // that logo, so it is disabled while the default logo is shown.
        if (resetHorizontalLogoButton != null) resetHorizontalLogoButton.setDisable(!SettingsStore.isLogoHorizontalPathValid());
        if (resetVerticalLogoButton != null) resetVerticalLogoButton.setDisable(!SettingsStore.isLogoVerticalPathValid());
    }

    @FXML
    private void handleUploadHorizontalLogo() {
        uploadLogo(true);
    }

    @FXML
    private void handleUploadVerticalLogo() {
        uploadLogo(false);
    }

    /**
     * Shared by both upload handlers; isHorizontal picks the chooser title and which LogoManager
     * save method receives the file.
     */
    private void uploadLogo(boolean isHorizontal) {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(isHorizontal ? "اختر الشعار الأفقي" : "اختر الشعار العمودي");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("صور الشعارات", "*.png", "*.jpg", "*.jpeg", "*.svg"),
                new FileChooser.ExtensionFilter("جميع الملفات", "*.*")
        );

        // The owner is always the horizontal upload button's window, even for vertical uploads; a
        // cancelled chooser returns null and nothing else happens.
        File selectedFile = fileChooser.showOpenDialog(uploadHorizontalLogoButton.getScene().getWindow());
        if (selectedFile != null) {
            try {
                if (isHorizontal) {
                    com.example.demo.utilities.LogoManager.saveHorizontalLogo(selectedFile);
                } else {
                    com.example.demo.utilities.LogoManager.saveVerticalLogo(selectedFile);
                }
                // Previews refresh only after a successful save; on IOException the previous
                // preview and status stay, and the error alert carries the exception message.
                refreshLogoPreviews();
                showAlert(Alert.AlertType.INFORMATION, "تم", "تم رفع الشعار بنجاح");
            } catch (IOException e) {
                showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في حفظ الشعار: " + e.getMessage());
            }
        }
    }

    @FXML
    private void handleResetHorizontalLogo() {
        // The refresh rereads LogoManager and SettingsStore, so the label and this reset button
        // follow whatever state the clear left behind.
        com.example.demo.utilities.LogoManager.clearHorizontalLogo();
        refreshLogoPreviews();
        showAlert(Alert.AlertType.INFORMATION, "تم", "تم إزالة الشعار الأفقي والعودة للافتراضي");
    }

    @FXML
    private void handleResetVerticalLogo() {
        // Same sequence as the horizontal reset, applied to the vertical logo's preview, label and
        // reset button.
        com.example.demo.utilities.LogoManager.clearVerticalLogo();
        refreshLogoPreviews();
        showAlert(Alert.AlertType.INFORMATION, "تم", "تم إزالة الشعار العمودي والعودة للافتراضي");
    }

    /*
     * Drives the license section and the information dialogs of a settings window. License status
     * comes from CloudFacade.collectLicenseStatus wrapped in a BackgroundTask. The success or error
     * result is written into a badge label and a remaining-time label, and the badge's style classes
     * are swapped to match. The license management window opens as a modal stage, and the status is
     * fetched again once it closes. The purchase handlers open fixed links, and the system info
     * handler builds a plain-text report of runtime, OS and app folders and shows it in a read-only
     * dialog.
     */

	/**
	 * Shows a provisional warn-level "checking" badge first, so the old status does not stay
	 * visible while the lookup is pending.
	 */
	private void startLicenseCheck() {
		setStatusBadge("جاري فحص الترخيص...", "license-badge-warn");
		checkLicenseStatus();
	}

	private void checkLicenseStatus() {
		// The success result goes to showLicenseStatus. Any error gives an error badge plus a hint
		// to reopen the window, since nothing here retries on its own.
		BackgroundTask.of(() -> CloudFacade.collectLicenseStatus())
			.setName("فحص الترخيص")
			.onSuccess(this::showLicenseStatus)
			.onError(e -> {
				// Only the exception message is logged, not the stack trace.
				logger.error("Error collecting license status: " + e.getMessage());
				setStatusBadge("تعذر فحص الترخيص", "license-badge-error");
				// Guarded because this FXML-injected label may not be present in the loaded
				// layout.
				if (settingsLicenseRemainingLabel != null) {
					settingsLicenseRemainingLabel.setText("يرجى إعادة فتح النافذة للمحاولة مرة أخرى");
				}
			})
			.run();
	}

	/**
	 * A null status means no license, shown as a warn badge with a prompt to activate from the
	 * management entry.
	 */
	private void showLicenseStatus(CloudFacade.LicenseStatus status) {
		if (status != null) {
			String text = status.getStatusText();
			String cssClass;
			// Level "ok" maps to the ok class and "warn" to the warn class. Any other string falls
			// to the error class, so an unexpected level still shows as an error.
			switch(status.getLevel()) {
				case "ok": cssClass = "license-badge-ok"; break;
				case "warn": cssClass = "license-badge-warn"; break;
				default: cssClass = "license-badge-error";
			}
			setStatusBadge(text, cssClass);
			settingsLicenseRemainingLabel.setText(status.getRemainingText());
		} else {
			setStatusBadge("غير مفعّل", "license-badge-warn");
			settingsLicenseRemainingLabel.setText("فعّل بحساب Google من «تفعيل / إدارة الترخيص»");
		}
	}

	/**
	 * Does nothing if the badge was not injected, which is why callers can call it
	 * unconditionally.
	 */
	private void setStatusBadge(String text, String cssClass) {
		if (settingsLicenseStatusBadge == null) return;
		settingsLicenseStatusBadge.setText(text);
		// Removes every class starting with "license-badge", including the base class itself. It
		// then re-adds the base plus one variant, so exactly one variant stays. For example, going
		// from warn to ok leaves license-badge and license-badge-ok.
		settingsLicenseStatusBadge.getStyleClass().removeIf(style -> style.startsWith("license-badge"));
		settingsLicenseStatusBadge.getStyleClass().addAll("license-badge", cssClass);
	}

	/**
	 * Unlike startLicenseCheck, this does not reset the badge, so the previous text stays until
	 * the new result arrives.
	 */
	private void reloadLicenseStatus() {
		checkLicenseStatus();
	}

	@FXML
	private void handleOpenLicenseManagement() {
		try {
			// A missing or malformed FXML raises IOException, which the catch below logs and
			// reports in an error alert.
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/example/demo/licensing/license-renewal.fxml"));
			Parent root = loader.load();

			Stage stage = new Stage();
			stage.setTitle("إدارة الترخيص - AlMohamy");
			stage.setResizable(true);
			// The window starts at 580x720 and can be resized, but not below 520x680.
			stage.setMinWidth(520);
			stage.setMinHeight(680);
			stage.setWidth(580);
			stage.setHeight(720);

			Scene scene = new Scene(root);
			// Right-to-left orientation and the shared theme are applied before the scene is
			// attached.
			scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
			com.example.demo.utilities.ThemeManager.applyThemeToScene(scene);

			stage.setScene(scene);
			// Modality and owner must be set before the stage is shown. The owner comes from
			// saveButton, so that button must already be in a displayed scene.
			stage.initModality(Modality.APPLICATION_MODAL);
			stage.initOwner(saveButton.getScene().getWindow());
			stage.centerOnScreen();
			// Blocks until the management window closes, and only then reloads the status, so any
			// change made there shows up in the badge.
			stage.showAndWait();

			reloadLicenseStatus();
		} catch (IOException e) {
			logger.error("Error opening license management: " + e.getMessage());
			showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في فتح نافذة إدارة الترخيص: " + e.getMessage());
		}
	}

	@FXML
	private void handleWhatsAppPurchase() {
		openUrl("https://chat.example/0000000000");
	}

	@FXML
	private void handleWebsitePurchase() {
		openUrl("https://shop.example/");
	}

	/**
	 * Uses the Desktop browse API when it is available. Otherwise it falls back to "cmd /c start".
	 * Any failure, including a malformed URI, is logged and the link is shown in an error alert.
	 */
	private void openUrl(String url) {
		try {
			if (Desktop.isDesktopSupported()) {
				Desktop.getDesktop().browse(new URI(url));
			} else {
				Runtime.getRuntime().exec(new String[]{"cmd", "/c", "start", url});
			}
		} catch (Exception e) {
			logger.error("Error opening URL: " + e.getMessage());
			showAlert(Alert.AlertType.ERROR, "خطأ", "فشل في فتح الرابط: " + url);
		}
	}

	@FXML
	private void handleShowSystemInfo() {
		// ✅ جمع معلومات النظام وJava
		String javaVersion = System.getProperty("java.version", "غير معروف");
		// Each property has a readable fallback, so a missing property shows in the report instead
		// of null.
		String javaHome = System.getProperty("java.home", "غير معروف");
		String javaVendor = System.getProperty("java.vendor", "غير معروف");
		String javaFxVersion = System.getProperty("javafx.version", "غير معروف");
		String osName = System.getProperty("os.name", "غير معروف");
		String osArch = System.getProperty("os.arch", "غير معروف");
		String osVersion = System.getProperty("os.version", "غير معروف");
		String userDir = System.getProperty("user.dir", "غير معروف");

		// 🔑 كشف وضع الإنتاج: JRE مدمج (Bundled JRE)
		java.nio.file.Path appDir = java.nio.file.Paths.get(userDir);
		java.nio.file.Path jreFolder = appDir.resolve("jre");
		java.nio.file.Path targetJreDir = appDir.resolve("target").resolve("AlMohamy").resolve("jre");

		// A bundled JRE means a jre folder exists under the working directory and java.home lies
		// inside that directory. Both paths are compared after turning backslashes into slashes
		// and lowercasing. For example, user.dir C:\App and java.home C:\App\jre give
		// "c:/app/jre", which contains "c:/app", so the result is true.
		boolean isBundledJre = java.nio.file.Files.isDirectory(jreFolder)
				&& javaHome.replace("\\", "/").toLowerCase().contains(
						appDir.toString().replace("\\", "/").toLowerCase());

		// Checked separately because the development branch below applies only when the bundled
		// test fails but the built jre under target exists.
		boolean isTargetJreExists = java.nio.file.Files.isDirectory(targetJreDir);

		// ✅ بناء رسالة المعلومات (RTL format)
		StringBuilder info = new StringBuilder();
		info.append("══════════════════════════════════════\n");
		info.append("   حول البرنامج - AlMohamy Pro\n");
		info.append("══════════════════════════════════════\n\n");

		// معلومات التطبيق
		info.append("📋 معلومات التطبيق:\n");
		info.append("────────────────────────────\n");
		info.append("  الاسم: ").append("AlMohamy").append("\n");
		info.append("  الإصدار: ").append("4.9.4").append("\n");
		info.append("  الحقوق: Example Works\n\n");

		// معلومات Java
		info.append("☕ بيئة Java:\n");
		info.append("────────────────────────────\n");
		info.append("  إصدار Java: ").append(javaVersion).append("\n");
		info.append("  الموزع: ").append(javaVendor).append("\n");
		info.append("  مسار Java Home: ").append(javaHome).append("\n");

		// 🔑 عرض حالة الـ JRE المدمج (Production Mode)
		if (isBundledJre) {
			info.append("  نوع JRE: ✅ JRE مدمج (Bundled OpenJDK JRE)\n");
			info.append("  الحالة: 🚀 مستقل تماماً عن جافا النظام (يعمل على أجهزة العملاء بدون تثبيت جافا)\n");
		} else if (isTargetJreExists) {
			info.append("  نوع JRE: ℹ وضع التطوير (IDE Developer Mode)\n");
			info.append("  الحالة: ⚙ الجافا الحالية هي جافا المطور (IDE).\n");
			info.append("  ✅ تم التحقق من JRE المدمج المولد بنجاح في: target/AlMohamy/jre\n");
			info.append("  🚀 عند تسليم مجلد target/AlMohamy للعملاء، يعمل البرنامج عبر jre/bin/javaw.exe (الموقّع من Oracle) مع AlMohamy.jar — بدون جافا النظام ودون تحذيرات الحماية من Windows.\n");
		} else {
			info.append("  نوع JRE: ⚠ JRE النظام (قم بتشغيل mvn clean package لإنشاء JRE المدمج)\n");
		}

		info.append("  إصدار JavaFX: ").append(javaFxVersion).append("\n\n");

		// معلومات نظام التشغيل
		info.append("💻 نظام التشغيل:\n");
		info.append("────────────────────────────\n");
		info.append("  النظام: ").append(osName).append(" (").append(osArch).append(")\n");
		info.append("  إصدار النظام: ").append(osVersion).append("\n");
		info.append("  مجلد العمل: ").append(userDir).append("\n\n");

		// 📦 معلومات المكتبات Java (lib/jars)
		info.append("📦 مكتبات Java (lib/):\n");
		info.append("────────────────────────────\n");
		java.nio.file.Path libDir = appDir.resolve("lib");
		if (java.nio.file.Files.isDirectory(libDir)) {
			try (java.util.stream.Stream<java.nio.file.Path> listing = java.nio.file.Files.list(libDir)) {
				// Only .jar files are listed, sorted by path. Each size is in whole KB by integer
				// division and is shown only when it is at least 1. So a 900-byte jar shows no
				// size, and 2,560,000 bytes shows as "(2,500 KB)" with grouping.
				java.util.List<java.nio.file.Path> jars = listing
					.filter(p -> p.toString().endsWith(".jar"))
					.sorted()
					.collect(java.util.stream.Collectors.toList());
				info.append("  عدد المكتبات: ").append(jars.size()).append("\n");
				for (java.nio.file.Path jar : jars) {
					String sizeStr = "";
					try {
						long sizeKb = java.nio.file.Files.size(jar) / 1024;
						if (sizeKb > 0) {
							sizeStr = " (" + String.format("%,d", sizeKb) + " KB)";
						}
					} catch (Exception ignored) {}
					info.append("  • ").append(jar.getFileName().toString()).append(sizeStr).append("\n");
				}
			} catch (Exception e) {
				info.append("  ❌ خطأ في قراءة المكتبات: ").append(e.getMessage()).append("\n");
			}
		} else {
			info.append("  ⚠ مجلد lib/ غير موجود (وضع التطوير)\n");
			// Without a lib folder, the report lists the classpath entries instead, split on the
			// platform path separator and reduced to their file names.
			String classpath = System.getProperty("java.class.path", "");
			if (!classpath.isEmpty()) {
				String[] cpEntries = classpath.split(java.io.File.pathSeparator);
				info.append("  عدد عناصر Classpath: ").append(cpEntries.length).append("\n");
				for (String entry : cpEntries) {
					java.nio.file.Path p = java.nio.file.Paths.get(entry);
					info.append("  • ").append(p.getFileName().toString()).append("\n");
				}
			}
		}
		info.append("\n");

		// 🔐 معلومات ملفات التكوين
		info.append("🔐 ملفات التكوين (conf/):\n");
		info.append("────────────────────────────\n");
		java.nio.file.Path confDir = appDir.resolve("conf");
		if (java.nio.file.Files.isDirectory(confDir)) {
			try (java.util.stream.Stream<java.nio.file.Path> listing = java.nio.file.Files.list(confDir)) {
				// Every entry in conf is listed, whatever its type, using the same whole-KB size
				// rule as the jars.
				listing
					.sorted()
					.forEach(f -> {
						String sizeStr = "";
						try {
							long sizeKb = java.nio.file.Files.size(f) / 1024;
							if (sizeKb > 0) {
								sizeStr = " (" + String.format("%,d", sizeKb) + " KB)";
							}
						} catch (Exception ignored) {}
						info.append("  • ").append(f.getFileName().toString()).append(sizeStr).append("\n");
					});
			} catch (Exception e) {
				info.append("  ❌ خطأ في قراءة التكوين: ").append(e.getMessage()).append("\n");
			}
		} else {
			info.append("  ⚠ مجلد conf/ غير موجود\n");
		}
		info.append("\n");

		// 🔧 معلومات JRE المدمج
		info.append("🔧 محتويات JRE المدمج:\n");
		info.append("────────────────────────────\n");
		if (java.nio.file.Files.isDirectory(jreFolder)) {
			try (java.util.stream.Stream<java.nio.file.Path> listing = java.nio.file.Files.list(jreFolder)) {
				// Lists only the top level of the jre folder, marking folders and files with
				// different icons.
				listing
					.sorted()
					.forEach(f -> {
						String icon = java.nio.file.Files.isDirectory(f) ? "📁" : "📄";
						info.append("  ").append(icon).append(" ").append(f.getFileName().toString()).append("\n");
					});

				// عرض محتويات release إن وُجد
				java.nio.file.Path releaseFile = jreFolder.resolve("release");
				if (java.nio.file.Files.exists(releaseFile)) {
					info.append("\n  محتوى ملف release:\n");
					try {
						// If the release file cannot be read, that section is silently left
						// without lines.
						java.util.List<String> lines = java.nio.file.Files.readAllLines(releaseFile);
						for (String line : lines) {
							info.append("    ").append(line).append("\n");
						}
					} catch (Exception ignored) {}
				}
			} catch (Exception e) {
				info.append("  ❌ خطأ في قراءة JRE: ").append(e.getMessage()).append("\n");
			}
		} else {
			info.append("  ⚠ JRE مدمج غير موجود (يستخدم JRE النظام)\n");
		}

		// إنشاء نافذة حوار مخصصة
		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setTitle("حول البرنامج - AlMohamy v4.9.4");
		dialog.setHeaderText("معلومات النظام ومصادر Java");

		// إنشاء TextArea لعرض المعلومات
		TextArea textArea = new TextArea(info.toString());
		textArea.setEditable(false);
		textArea.setWrapText(false);
		textArea.setPrefSize(700, 550);
		textArea.setStyle("-fx-font-family: 'Courier New', 'Consolas', monospace; -fx-font-size: 13px;");

		// أزرار مخصصة
		ButtonType copyButton = new ButtonType("📋 نسخ", ButtonBar.ButtonData.LEFT);
		ButtonType closeButton = new ButtonType("إغلاق", ButtonBar.ButtonData.CANCEL_CLOSE);

		dialog.getDialogPane().getButtonTypes().addAll(copyButton, closeButton);

		// معالجة زر النسخ
		Button nodeCopy = (Button) dialog.getDialogPane().lookupButton(copyButton);
		// An event filter sees the action before the dialog pane's own button handling. This lets
		// copySystemInfo receive the event together with the report text and the button.
		nodeCopy.addEventFilter(javafx.event.ActionEvent.ACTION, event -> {
			copySystemInfo(info, nodeCopy, event);
		});

		dialog.getDialogPane().setContent(textArea);

		// ضبط الاتجاه من اليمين إلى اليسار
		dialog.getDialogPane().getScene().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

		// السماح بتغيير حجم النافذة
		dialog.setResizable(true);

		// تطبيق الثيم
		if (saveButton != null && saveButton.getScene() != null) {
			// The theme is applied only when saveButton is in a scene, matching the owner window
			// this controller belongs to.
			com.example.demo.utilities.ThemeManager.applyThemeToScene(dialog.getDialogPane().getScene());
		}

		// عرض النافذة
		dialog.showAndWait();
	}

    /*
     * Backs a settings screen. FXML-injected controls drive handlers that inspect the bundled Java
     * runtime, create a desktop shortcut and switch the theme, and that pass classification,
     * case-type, role, court, drive and cassation events to helper methods. Slow work runs off the
     * JavaFX thread: the runtime check goes through BackgroundTask and shortcut creation uses its own
     * daemon thread. Controls are updated only in the callbacks that follow, and the shortcut path
     * returns through Platform.runLater. The runtime report is built once as plain text, shown in a
     * right-to-left dialog and copied to the clipboard on request. The selection listeners keep the
     * chosen case type and classification in fields.
     */

    /**
     * إظهار حوار توضيحي بأن ملفات Java المصدرية غير ضرورية
     */
    @FXML
    private void handleShowBundledJavaInfo() {
        // The label is captured before it is replaced so that both callbacks can restore it. It is
        // null when the button isn't injected, and the null checks below then skip every button
        // update.
        String originalText = bundledJavaInfoButton == null ? null : bundledJavaInfoButton.getText();
        if (bundledJavaInfoButton != null) {
            bundledJavaInfoButton.setDisable(true);
            bundledJavaInfoButton.setText("جارٍ التحقق...");
        }

        // CloudFacade::inspectRuntime is the background work. Both the success and the error
        // callback re-enable the button and restore its text, so a failed inspection never leaves
        // the button disabled.
        BackgroundTask.of(CloudFacade::inspectRuntime)
                .setName("فحص بيئة Java المضمّنة")
                .onSuccess(status -> {
                    if (bundledJavaInfoButton != null) {
                        bundledJavaInfoButton.setDisable(false);
                        bundledJavaInfoButton.setText(originalText);
                    }
                    // The dialog opens only after the button is restored, and showRuntimeInfoDialog
                    // blocks in showAndWait until the user closes it.
                    showRuntimeInfoDialog(status);
                })
                .onError(ex -> {
                    if (bundledJavaInfoButton != null) {
                        bundledJavaInfoButton.setDisable(false);
                        bundledJavaInfoButton.setText(originalText);
                    }
                    com.example.demo.utilities.Dialogs.showUnexpectedError(ex);
                })
                .run();
    }

    /**
     * إظهار حوار معلومات Java والمكتبات المضمّنة.
     *
     * @param status معلومات البيئة المضمّنة
     */
    private void showRuntimeInfoDialog(CloudFacade.LicenseStatus status) {
        // The report text is built once and shared by the text area and the copy action, so the
        // copied text always matches what is shown.
        String info = buildRuntimeInfoText(status);

        Dialog<Void> dialog = new Dialog<>();
        dialog.setTitle("بيئة Java المضمّنة");
        dialog.setHeaderText("مصدر Java والمكتبات التي تعتمد عليها النسخة");
        dialog.setResizable(true);
        dialog.getDialogPane().getStyleClass().add("runtime-info-dialog");

        // status.isComplete() chooses both the message and the CSS class, ready or missing, so the
        // text and the styling always agree.
        Label statusLabel = new Label(status.isComplete()
            ? "✓ النسخة المكتملة متاحة داخل مجلد AlMohamy"
            : "! بعض ملفات النسخة الموزعة غير موجودة");
        statusLabel.getStyleClass().addAll("runtime-info-status",
            status.isComplete() ? "runtime-info-status-ready" : "runtime-info-status-missing");
        statusLabel.setWrapText(true);

        Label explanationLabel = new Label("لا يحتاج جهاز المستخدم إلى ملفات Java المصدرية (.java). التشغيل يعتمد على JRE المضمّن وملفات JAR الموجودة داخل مجلد AlMohamy.");
        explanationLabel.getStyleClass().add("runtime-info-explanation");
        explanationLabel.setWrapText(true);

        TextArea textArea = new TextArea(info);
        textArea.setEditable(false);
        // Wrapping is off and the area is about 84 columns wide, so long paths stay on one line
        // and scroll sideways instead of breaking.
        textArea.setWrapText(false);
        textArea.setPrefColumnCount(84);
        textArea.setPrefRowCount(24);
        textArea.getStyleClass().add("runtime-info-text");

        VBox content = new VBox(12, statusLabel, explanationLabel, textArea);
        content.getStyleClass().add("runtime-info-content");
        // Vgrow lets the text area take the extra height when the user enlarges the resizable
        // dialog.
        VBox.setVgrow(textArea, Priority.ALWAYS);
        dialog.getDialogPane().setContent(content);

        // LEFT button data places the copy button apart from the close button in the button bar.
        ButtonType copyButtonType = new ButtonType("نسخ التفاصيل", ButtonBar.ButtonData.LEFT);
        ButtonType closeButtonType = new ButtonType("إغلاق", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(copyButtonType, closeButtonType);

        Button copyButton = (Button) dialog.getDialogPane().lookupButton(copyButtonType);
        // An event filter runs before the dialog's own button handling. copyRuntimeInfo consumes
        // the event, so pressing copy leaves the dialog open.
        copyButton.addEventFilter(javafx.event.ActionEvent.ACTION, event ->
            copyRuntimeInfo(info, copyButton, event));

        // The dialog has its own scene, separate from the main window, so right-to-left
        // orientation and the current theme must be applied to it here.
        dialog.getDialogPane().getScene().setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
        ThemeManager.applyThemeToScene(dialog.getDialogPane().getScene());
        dialog.showAndWait();
    }

    /**
     * ينشئ نص معلومات Java المضمّنة والمكتبات.
     */
    private String buildRuntimeInfoText(CloudFacade.LicenseStatus status) {
        StringBuilder info = new StringBuilder();
        info.append("بيئة Java والمكتبات المضمّنة في AlMohamy\n");
        info.append("================================================\n\n");
        // An incomplete package shows a hint to rebuild with mvn clean package instead of the
        // ready message.
        info.append("حالة الحزمة: ").append(status.isComplete()
            ? "مكتملة وجاهزة للتشغيل" : "تحتاج إلى إعادة بناء عبر mvn clean package").append("\n");
        info.append("مجلد AlMohamy: ").append(status.appDirectory()).append("\n");
        info.append("مجلد التشغيل الحالي: ").append(status.workingDirectory()).append("\n\n");

        info.append("مصدر Java المستخدم عند التشغيل\n");
        info.append("------------------------------------------------\n");
        info.append("JRE المضمّن: ").append(status.bundledJreDirectory()).append("\n");
        // Files.isRegularFile is checked when the text is built, so the present or absent notes
        // show the state at the moment the dialog opened. A missing path or a directory reads as
        // absent.
        info.append("مشغّل Java بدون نافذة: ").append(status.bundledJavawPath())
            .append(Files.isRegularFile(status.bundledJavawPath()) ? " (موجود)" : " (غير موجود)").append("\n");
        info.append("Java النشط الآن: ").append(status.activeJavaVersion()).append(" — ")
            .append(status.activeJavaVendor()).append("\n");
        info.append("Java المضمّن: ").append(status.bundledJavaVersion()).append(" — ")
            .append(status.bundledJavaVendor()).append("\n");
        // A negative answer is labelled as development mode or an external launch.
        info.append("هل التشغيل الحالي يستخدم JRE المضمّن؟ ")
            .append(status.isRunningOnBundledJre() ? "نعم" : "لا، هذا وضع التطوير أو تشغيل خارجي")
            .append("\n\n");

        info.append("ملف التطبيق\n");
        info.append("------------------------------------------------\n");
        info.append(status.applicationJar()).append(" — ")
            .append(Files.isRegularFile(status.applicationJar()) ? "موجود" : "غير موجود").append("\n\n");

        // The lib and conf sections share appendFileSection, so both list files in the same
        // format.
        appendFileSection(info, "المكتبات التابعة (lib)", status.libDirectory(), status.libFiles());
        info.append("\n");
        appendFileSection(info, "ملفات التكوين والترخيص (conf)", status.confDirectory(), status.confFiles());

        return info.toString();
    }

    /**
     * Appends a title, an underline, the directory, the file count and one bullet per file with
     * its formatted size. An empty list gives a count of 0 and no bullets.
     */
    private void appendFileSection(StringBuilder info, String title, Path directory, List<CloudFacade.FileEntry> files) {
        info.append(title).append("\n");
        info.append("------------------------------------------------\n");
        info.append("المسار: ").append(directory).append("\n");
        info.append("العدد: ").append(files.size()).append("\n");
        for (CloudFacade.FileEntry file : files) {
            info.append("• ").append(file.fileName())
                .append(" (").append(formatByteSize(file.size())).append(")\n");
        }
    }

    /**
     * Uses binary units with one decimal place, and Locale.ROOT keeps the separator a dot under
     * any default locale. For example, 1023 gives "1023 B", 1536 gives 1536/1024.0 = 1.5 and so
     * "1.5 KB", and 5242880 gives "5.0 MB". Sizes of 1024 MB or more stay in MB, so 2 GiB shows as
     * "2048.0 MB".
     */
    private String formatByteSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(java.util.Locale.ROOT, "%.1f KB", bytes / 1024.0);
        }
        return String.format(java.util.Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /**
     * تحديث حالة الاختصار المكتبي
     */
    private void updateDesktopShortcutStatus() {
        // Returns without doing anything when the label isn't injected. Otherwise it shows whether
        // DesktopShortcut finds an existing shortcut, in green when one is present and in grey
        // when not.
        if (desktopShortcutStatusLabel == null) return;
        if (DesktopShortcut.desktopShortcutExists()) {
            desktopShortcutStatusLabel.setText("أيقونة البرنامج موجودة على سطح المكتب ✓");
            desktopShortcutStatusLabel.setStyle("-fx-text-fill: #16a34a;"); // green-600
        } else {
            desktopShortcutStatusLabel.setText("لم يتم العثور على اختصار لسطح المكتب بعد");
            desktopShortcutStatusLabel.setStyle("-fx-text-fill: #64748b;"); // slate-500
        }
    }

    /**
     * معالج زر إنشاء اختصار سطح المكتب (JavaFX FXML)
     */
    @FXML
    private void handleCreateDesktopShortcut() {
        // The button stays disabled until the result comes back, so a second creation can't start
        // while one is running.
        if (createDesktopShortcutBtn != null) {
            createDesktopShortcutBtn.setDisable(true);
        }
        if (desktopShortcutStatusLabel != null) {
            desktopShortcutStatusLabel.setText("جارٍ إنشاء الأيقونة...");
            desktopShortcutStatusLabel.setStyle("-fx-text-fill: #0284c7;"); // sky-600
        }

        // createDesktopShortcut runs off the JavaFX thread so the window stays responsive. Its
        // boolean result is passed to Platform.runLater because controls may only be changed on
        // the JavaFX thread.
        Thread backgroundThread = new Thread(() -> {
            boolean success = DesktopShortcut.createDesktopShortcut();

            Platform.runLater(() -> {
                if (createDesktopShortcutBtn != null) {
                    createDesktopShortcutBtn.setDisable(false);
                }
                if (desktopShortcutStatusLabel != null) {
                    if (success) {
                        desktopShortcutStatusLabel.setText("تم إنشاء أيقونة سطح المكتب بنجاح ✅");
                        desktopShortcutStatusLabel.setStyle("-fx-text-fill: #16a34a; -fx-font-weight: bold;");
                    } else {
                        // The failure message asks the user to try again as administrator. No
                        // exception detail reaches this point, only the false result.
                        desktopShortcutStatusLabel.setText("تعذر إنشاء الأيقونة تلقائياً، يرجى المحاولة كمسؤول ⚠️");
                        desktopShortcutStatusLabel.setStyle("-fx-text-fill: #dc2626;"); // red-600
                    }
                }
            });
        }, "Settings-CreateDesktopShortcut-Thread");
        // A daemon thread means a pending shortcut creation does not keep the JVM running when the
        // application exits.
        backgroundThread.setDaemon(true);
        backgroundThread.start();
    }

    private static void copyRuntimeInfo(String text, Button copyButton, javafx.event.ActionEvent event) {
        // Consuming the event stops the dialog button's default action of closing the dialog. The
        // button label changes to confirm the copy and is never changed back.
        event.consume();
        ClipboardContent content = new ClipboardContent();
        content.putString(text);
        Clipboard.getSystemClipboard().setContent(content);
        copyButton.setText("تم النسخ");
    }

    /**
     * نسخ النص بالكامل إلى الحافظة
     */
    private void copySystemInfo(StringBuilder logText, Button copyButton, javafx.event.ActionEvent event) {
        // Consumes the event for the same reason as copyRuntimeInfo, then copies the current
        // contents of the builder at the moment of the click.
        event.consume();
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(logText.toString());
        clipboard.setContent(content);
        copyButton.setText("✅ تم النسخ!");

        // After 2000 ms the label goes back to its original text. Platform.runLater is needed
        // because the TimerTask runs on the Timer's own thread.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                javafx.application.Platform.runLater(() -> copyButton.setText("📋 نسخ"));
            }
        }, 2000);
    }

    /**
     * يعيد كلمة المرور المدخلة إذا كان الزر المضغوط هو زر التأكيد، وإلا null
     */
    private static String passwordIfConfirmed(ButtonType bt, PasswordField pwd, ButtonType okButtonType) {
        // The buttons are compared by identity, so only the exact okButtonType instance returns
        // the password. Any other button, including close, gives null.
        if (bt == okButtonType) {
            return pwd.getText();
        }
        return null;
    }

    // ================= UI METHOD REFERENCES =================

    private void onHijriOffsetChanged(ObservableValue value, String oldValue, String newValue) {
        // Both date listeners ignore the old and new values and rebuild the preview from the
        // current state.
        updateDatePreview();
    }

    private void onCalendarTypeChanged(ObservableValue value, String oldValue, String newValue) {
        updateDatePreview();
    }

    // ================= Theme Management =================

    private void onThemeToggled(ActionEvent event) {
        // A selected toggle means dark mode and an unselected one means light.
        boolean isDark = themeToggle.isSelected();
        ThemeManager.ThemeMode newTheme = isDark ? ThemeManager.ThemeMode.DARK : ThemeManager.ThemeMode.LIGHT;

        // setTheme runs only when the mode actually changes, but the status display is updated
        // either way.
        if (ThemeManager.getTheme() != newTheme) {
            ThemeManager.setTheme(newTheme);
        }
        updateThemeStatus(isDark);
    }

    /**
     * Each ...Action handler and its ...Button twin call the same method, so either wiring gives
     * identical behaviour.
     */
    private void onEditClassificationAction(ActionEvent event) {
        editClassification();
    }

    private void onAddClassificationAction(ActionEvent event) {
        addClassification();
    }

    private void onResetClassificationsAction(ActionEvent event) {
        resetDefaultClassifications();
    }

    private void onClearClassificationsAction(ActionEvent event) {
        clearAllClassifications();
    }

    private void onRemoveClassificationAction(ActionEvent event) {
        removeClassification();
    }

    private void onEditClassificationButton(ActionEvent event) {
        editClassification();
    }

    private void onAddClassificationButton(ActionEvent event) {
        addClassification();
    }

    /**
     * A null newValue (selection cleared) still clears selectedClassification but leaves the edit
     * field's text as it was. Button states are then recalculated.
     */
    private void onClassificationSelected(ObservableValue value, String oldValue, String newValue) {
        selectedClassification = newValue;
        if (editClassificationField != null && newValue != null) {
            editClassificationField.setText(newValue);
        }
        updateButtonStates();
    }

    private void onAddRoleAction(ActionEvent event) {
        handleAddRole();
    }

    private void onAddCourtAction(ActionEvent event) {
        handleAddCourt();
    }

    private void onRolesChanged(ObservableValue value, String previous, String current) {
        refreshRoles();
    }

    /**
     * The count labels are updated after the refresh, so they are computed from the reloaded list.
     */
    private void onRefreshCaseTypesAction(ActionEvent event) {
        refreshCaseTypes();
        updateCountLabels();
    }

    private void onEditCaseTypeAction(ActionEvent event) {
        editCaseType();
    }

    private void onAddCaseTypeAction(ActionEvent event) {
        addCaseType();
    }

    private void onResetCaseTypesAction(ActionEvent event) {
        resetDefaultCaseTypes();
    }

    private void onClearCaseTypesAction(ActionEvent event) {
        clearCustomCaseTypes();
    }

    private void onRemoveCaseTypeAction(ActionEvent event) {
        removeCaseType();
    }

    private void onEditCaseTypeButton(ActionEvent event) {
        editCaseType();
    }

    private void onAddCaseTypeButton(ActionEvent event) {
        addCaseType();
    }

    /**
     * Works like onClassificationSelected: it caches the value, fills the edit field only when the
     * value is not null, and then updates the case-type buttons.
     */
    private void onCaseTypeSelected(ObservableValue value, String oldValue, String newValue) {
        selectedCaseType = newValue;
        if (editCaseTypeField != null && newValue != null) {
            editCaseTypeField.setText(newValue);
        }
        updateCaseTypeButtonStates();
    }

    private void onAutoBackupSelectedChanged(ObservableValue value, Boolean oldVal, Boolean newVal) {
        // Only a change to true starts authentication, and a change to false does nothing here.
        if (newVal) {
            ensureDriveAuthenticated();
        }
    }

    private void onCountrySelectionChanged(ObservableValue value, String oldVal, String newVal) {
        // The cassation role text is updated before the jurisdiction is refreshed.
        updateCassationRoleText();
        refreshJurisdiction();
    }
}
