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
import com.example.demo.utilities.GoogleDriveService;
import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.ThemeManager;
import java.io.IOException;
import java.util.Optional;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingsController {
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
    @FXML
    private TextField currencyField;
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
    @FXML private TextField newCaseTypeField;
    @FXML private TextField editCaseTypeField;
    @FXML private Button addCaseTypeButton;
    @FXML private Button editCaseTypeButton;
    @FXML private Button removeCaseTypeButton;
    @FXML private Button clearAllCaseTypesButton;
    @FXML private Button resetToDefaultsButton;
    @FXML private ComboBox<String> countrySelectionComboBox;
    @FXML private Label caseTypesCountLabel;
    @FXML private Label defaultTypesCountLabel;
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
    @FXML ListView<String> caseClassificationsListView;
    @FXML private TextField newClassificationField;
    @FXML private TextField editClassificationField;
    @FXML private Button addClassificationButton;
    @FXML private Button editClassificationButton;
    @FXML private Button removeClassificationButton;
    @FXML private Button clearAllClassificationsButton;
    @FXML private Button resetClassificationsButton;
    @FXML private Label classificationsCountLabel;
    @FXML private ToggleButton themeToggle;
    @FXML private Label themeStatusLabel;
    @FXML private ComboBox<String> calendarTypeComboBox;
    @FXML private ComboBox<String> hijriOffsetComboBox;
    @FXML private Label datePreviewLabel;
    @FXML private Label hijriOffsetExplanationLabel;
    @FXML private ImageView horizontalLogoPreview;
    @FXML private ImageView verticalLogoPreview;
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
    private ObservableList<String> caseTypes;
    /**
     * Starts as null, meaning no case type is selected in allCaseTypesListView.
     */
    private String selectedCaseType = null;
    /**
     * Set only through setCompletionHandler and stays null if no caller registers one.
     */
    private Runnable completionHandler;
    // قائمة تصنيفات القضايا
    private ObservableList<String> caseClassifications;
    /**
     * Starts as null, meaning no classification is selected.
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
                .addListener((obs, oldVal, newVal) -> onCaseTypeSelectionChanged(obs, oldVal, newVal));
        }

        // إعداد أحداث الأزرار
        if (addCaseTypeButton != null) {
            // Only addCaseTypeButton is checked for null. The other four buttons are assumed to be
            // injected whenever it is.
            addCaseTypeButton.setOnAction(e -> onAddCaseType(e));
            editCaseTypeButton.setOnAction(e -> onEditCaseType(e));
            removeCaseTypeButton.setOnAction(e -> onRemoveCaseType(e));
            clearAllCaseTypesButton.setOnAction(e -> onClearAllCaseTypes(e));
            resetToDefaultsButton.setOnAction(e -> onResetToDefaultsCaseTypes(e));
        }

        // إعداد أحداث إضافة نوع (إضافة بـ Enter)
        if (newCaseTypeField != null) {
            // Pressing Enter in a text field fires its action handler, which gives add and edit a
            // keyboard path alongside the buttons.
            newCaseTypeField.setOnAction(e -> onNewCaseTypeFieldAction(e));
        }
        if (editCaseTypeField != null) {
            editCaseTypeField.setOnAction(e -> onEditCaseTypeFieldAction(e));
        }

        // تحديث العدادات وحالة الأزرار
        updateCountLabels();
        // Counts and button states are refreshed after the list has been filled and the handlers
        // attached, so the screen opens in line with the loaded data.
        updateButtonStates2();
    }

}
